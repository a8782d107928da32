/*
 * Parses a skin XML document into a SkinXml holding an index, two flags and two colour tables, one
 * for the keyboard and one for the candidate area. parse builds a DOM with external entities
 * disabled where the factory allows it, then walks the nodes through XmlUtils.traversalNodes. The
 * visitor reacts to three element names: tag sets the index, input-window reads the custom flag
 * and fills the keyboard table, and candidateview reads the head flag and fills the candidate
 * table. Colours are written as four comma-separated decimals, alpha first, and transformToARGB
 * turns them into packed ints. A missing required child raises XMLParseException, and a malformed
 * number raises an unchecked runtime exception.
 */
package com.selberio.skin;

import android.graphics.Color;

import com.selberio.util.XmlUtils;
import com.selberio.util.XmlUtils.XMLParseException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XML解析类
 * 
 * 
 */
public final class SkinXmlParser {

	// 皮肤属性
	private static final String KEY_INDEX = "tag";
	/**
	 * The id attribute of the tag element is read with Integer.parseInt into SkinXml.index. The
	 * same attribute name also carries the zero or nonzero custom flag on the customskin element.
	 */
	private static final String ATTR_ID = "id";

	// ----输入法按键相关的共有的key
	private static final String KEY_INPUT_WINDOW = "input-window";
	/**
	 * These are required children of input-window and candidateview respectively. Their id and
	 * is_have_head attributes become the isCustom and hasHead flags, with any nonzero integer
	 * meaning true.
	 */
	private static final String KEY_CUSTOM = "customskin";
	private static final String KEY_HEAD = "head";

	// -----输入法按键相关
	private static final String KEY_KEYBOARD_BORDER = "keyboardborder";
	/**
	 * Geometry attributes of keyboardborder: the two widths and key_angle parse as int, and
	 * list_angle parses as float.
	 */
	private static final String ATTR_T_B_BORDER_WIDTH = "top_and_bottom_border_width";
	private static final String ATTR_L_R_BORDER_WIDTH = "left_and_right_border_width";
	private static final String ATTR_QWERTY_BG = "full_key_background";
	private static final String ATTR_KEY_ANGLE = "key_angle";
	private static final String ATTR_LIST_ANGLE = "list_angle";

	private static final String KEY_LIGHT_KEYBOARD = "lightkeyboard";
	/**
	 * The light and deep keyboards share these four attribute names. The selectkeyboard group
	 * instead uses top_shadow_color and bottom_light_color for its top and bottom.
	 */
	private static final String ATTR_TOP_LIGHT_COLOR = "top_light_color";
	private static final String ATTR_CENTER_COLOR = "center_color";
	private static final String ATTR_BOTTOM_SHADOW_COLOR = "bottom_shadow_color";
	private static final String ATTR_TEXT_COLOR = "text_color";

	private static final String KEY_DEEP_KEYBOARD = "deepkeyboard";

	private static final String KEY_CE = "CEunselectcolor";
	private static final String ATTR_COLOR = "color";

	private static final String KEY_SMALL_TEXT = "smalltext";

	private static final String KEY_PRE_KEYBOARD = "prekeyboard";
	private static final String ATTR_BACKGROUND = "background_color";

	private static final String KEY_LONG_PRESS_HINT = "longpresshint";
	private static final String ATTR_KEY_COLOR = "key_color";
	private static final String ATTR_SYMBOL_COLOR = "symbol_color";

	private static final String KEY_SELECT_KEYBOARD = "selectkeyboard";
	private static final String ATTR_TOP_SHADOW_COLOR = "top_shadow_color";
	private static final String ATTR_BOTTOM_LIGHT_COLOR = "bottom_light_color";

	private static final String KEY_NINE_PATCH = "ninepatch";
	private static final String ATTR_PRESS_TEXT_BACKGROUND = "press_text_background";
	private static final String ATTR_PRESS_TEXT_COLOR = "press_text_color";
	private static final String ATTR_DIVIDER_COLOR = "divider_color";

	private static final String KEY_MODE = "keymode";
	private static final String ATTR_9_KEY_BG = "nine_key_background";

	private static final String KEY_SHIFT_SELECTED = "selectshiftkey";

	private static final String KEY_BACKGROUND = "background";

	// -----候选区相关
	private static final String KEY_CANDIDATE_VIEW = "candidateview";

	/**
	 * These are children of candidateview. Most of their attribute names are written inline in
	 * parseCandidateViewNode rather than as constants here.
	 */
	private static final String KEY_INFO = "info";

	private static final String KEY_FUNCTION_BAR = "functionbar";

	private static final String KEY_SELECT_PINYIN = "selectpinyin";

	private static final String KEY_SELECT_CAND_LIST = "selectcandidatelist";

	private static final String KEY_SYMBOL_LIST_VIEW = "symbollistview";

	private static final String KEY_POPUP_WINDOW = "popupwindow";

	private static final String KEY_TRACK = "track";

	/**
	 * Result of parse. Fields start as 0, false and fresh info objects, and each is set only when
	 * its element is visited, so a document without a tag element yields index 0.
	 */
	public static class SkinXml {
		int index;
		boolean isCustom;
		boolean hasHead;
		ImeKeyBoardSkinInfo mKeyboardInfo = new ImeKeyBoardSkinInfo();
		ImeCandidateSkinInfo mCandidateInfo = new ImeCandidateSkinInfo();
	}

	/**
	 * Builds the DOM from the whole stream, then lets the visitor fill one SkinXml. Any missing
	 * required child or bad number aborts the whole parse, so no partly filled SkinXml is ever
	 * returned to the caller.
	 */
	public static SkinXml parse(InputStream is)
			throws ParserConfigurationException, SAXException, IOException,
			XMLParseException {
		final SkinXml xml = new SkinXml();

		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 解析器不支持时保持默认设置
		}
		Element root = dbf.newDocumentBuilder().parse(is).getDocumentElement();

		// The visitor is called once per node with the node's name, and only three names do
		// anything. The tag check is a separate if, so it runs regardless of the input-window and
		// candidateview branch.
		XmlUtils.traversalNodes(root, new XmlUtils.ITraversalVisitor() {
			@Override
			public void visit(String name, Node node) throws XMLParseException {
				if (name.equals(KEY_INDEX)) {
					String attr = XmlUtils.getNodeAttribute(node, ATTR_ID);
					// A non-numeric id throws NumberFormatException, which is unchecked and so
					// escapes parse beside the declared exceptions.
					xml.index = Integer.parseInt(attr);
				}

				if (name.equals(KEY_INPUT_WINDOW)) {
					Node index = XmlUtils.getFirstChild(node, KEY_CUSTOM);
					if (index == null) {
						throw new XMLParseException("Can not find node "
								+ KEY_CUSTOM);
					}
					String attr = XmlUtils.getNodeAttribute(index, ATTR_ID);
					// The flag is set before the colour table is read. If parseInputWindowNode
					// then throws, parse fails as a whole and this value is never seen.
					xml.isCustom = (Integer.parseInt(attr) != 0);
					parseInputWindowNode(xml.mKeyboardInfo, node);
				} else if (name.equals(KEY_CANDIDATE_VIEW)) {
					Node index = XmlUtils.getFirstChild(node, KEY_HEAD);
					if (index == null) {
						throw new XMLParseException("Can not find node "
								+ KEY_HEAD);
					}
					String attr = XmlUtils.getNodeAttribute(index,
							"is_have_head");
					// Any nonzero integer counts as having a head; for example, "2" gives true and
					// "0" gives false.
					xml.hasHead = (Integer.parseInt(attr) != 0);
					parseCandidateViewNode(xml.mCandidateInfo, node);
				}
			}
		});

		return xml;
	}

	/**
	 * Splits on commas and reads the parts as alpha, red, green and blue in that order, so
	 * "255,0,128,64" gives Color.argb(255, 0, 128, 64) = 0xFF008040. Fewer than four parts throw
	 * ArrayIndexOutOfBoundsException, and parts beyond the fourth are ignored. Spaces around a
	 * number make parseInt throw, so "255, 0, 128, 64" fails. Each part is expected in 0..255.
	 */
	private static int transformToARGB(String attr) {
		int color = 0;
		String[] num = attr.split(",");

		color = Color.argb(Integer.parseInt(num[0]), Integer.parseInt(num[1]),
				Integer.parseInt(num[2]), Integer.parseInt(num[3]));

		return color;
	}

	/**
	 * Fills the keyboard table from fixed children of input-window. Each group is fetched with
	 * getFirstChild, so only the first child of that name counts. The checks run in this order, so
	 * the first missing group throws while earlier fields of info are already written.
	 */
	private static void parseInputWindowNode(ImeKeyBoardSkinInfo info,
			Node parent) throws XMLParseException {
		Node index = XmlUtils.getFirstChild(parent, KEY_BACKGROUND);
		if (index == null) {
			throw new XMLParseException("Can not find node " + KEY_BACKGROUND);
		}
		// The background, shift-selected, CE and small-text groups each keep their one colour
		// under the attribute color.
		String myColor = XmlUtils.getNodeAttribute(index, ATTR_COLOR);
		info.backGround = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_SHIFT_SELECTED);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_SHIFT_SELECTED);
		}
		myColor = XmlUtils.getNodeAttribute(index, ATTR_COLOR);
		info.selectShiftKey = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_CE);
		if (index == null) {
			throw new XMLParseException("Can not find node " + KEY_CE);
		}
		myColor = XmlUtils.getNodeAttribute(index, ATTR_COLOR);
		info.CEunselectcolor = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_SMALL_TEXT);
		if (index == null) {
			throw new XMLParseException("Can not find node " + KEY_SMALL_TEXT);
		}
		myColor = XmlUtils.getNodeAttribute(index, ATTR_COLOR);
		info.smallText = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_PRE_KEYBOARD);
		if (index == null) {
			throw new XMLParseException("Can not find node " + KEY_PRE_KEYBOARD);
		}
		// The prekeyboard and longpresshint groups take their background from background_color,
		// not from color.
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.prekeyBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TEXT_COLOR);
		info.preKeyTextColor = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_LONG_PRESS_HINT);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_LONG_PRESS_HINT);
		}
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.longPressHintBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_KEY_COLOR);
		info.longPressHintKeyColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_SYMBOL_COLOR);
		info.longPressHintSymbolColor = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_KEYBOARD_BORDER);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_KEYBOARD_BORDER);
		}
		// Border widths and key angle must be integer strings such as "4". A value like "4.5"
		// throws NumberFormatException there, whereas list_angle accepts it because it parses as
		// float.
		info.keyBoardTopAndBottomBorderWidth = Integer.parseInt(XmlUtils
				.getNodeAttribute(index, ATTR_T_B_BORDER_WIDTH));
		info.keyBoardLeftAndRightBorderWidth = Integer.parseInt(XmlUtils
				.getNodeAttribute(index, ATTR_L_R_BORDER_WIDTH));
		info.keyBoardKeyAngle = Integer.parseInt(XmlUtils.getNodeAttribute(
				index, ATTR_KEY_ANGLE));
		info.keyBoardListAngle = Float.parseFloat(XmlUtils.getNodeAttribute(
				index, ATTR_LIST_ANGLE));

		index = XmlUtils.getFirstChild(parent, KEY_LIGHT_KEYBOARD);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_LIGHT_KEYBOARD);
		}
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TOP_LIGHT_COLOR);
		info.lightKeyBoardTopColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_CENTER_COLOR);
		info.lightKeyBoardCenterColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BOTTOM_SHADOW_COLOR);
		info.lightKeyBoardBottomColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TEXT_COLOR);
		info.lightKeyBoardTextColor = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_DEEP_KEYBOARD);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_DEEP_KEYBOARD);
		}
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TOP_LIGHT_COLOR);
		info.deepKeyBoardTopColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_CENTER_COLOR);
		info.deepKeyBoardCenterColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BOTTOM_SHADOW_COLOR);
		info.deepKeyBoardBottomColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TEXT_COLOR);
		info.deepKeyBoardTextColor = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_SELECT_KEYBOARD);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_SELECT_KEYBOARD);
		}
		// The attribute roles are swapped against the light and deep groups: the top colour here
		// comes from top_shadow_color and the bottom from bottom_light_color.
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TOP_SHADOW_COLOR);
		info.selectKeyBoardTopColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_CENTER_COLOR);
		info.selectKeyBoardCenterColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BOTTOM_LIGHT_COLOR);
		info.selectKeyBoardBottomColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TEXT_COLOR);
		info.selectKeyBoardTextColor = transformToARGB(myColor);

		// ninepatch supplies five colours. Its plain text_color goes to the item colour, and
		// press_text_color goes to the pressed text.
		index = XmlUtils.getFirstChild(parent, KEY_NINE_PATCH);
		if (index == null) {
			throw new XMLParseException("Can not find node " + KEY_NINE_PATCH);
		}
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.ninePatchBackground = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_PRESS_TEXT_BACKGROUND);
		info.ninePatchPressBackground = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_PRESS_TEXT_COLOR);
		info.ninePatchPressTextColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TEXT_COLOR);
		info.ninePatchItemColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_DIVIDER_COLOR);
		info.ninePatchDividerColor = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_MODE);
		if (index == null) {
			throw new XMLParseException("Can not find node " + KEY_MODE);
		}
		// nine_key_background fills unselectedModeBackground, and full_key_background fills
		// selectedModeBackground.
		myColor = XmlUtils.getNodeAttribute(index, ATTR_9_KEY_BG);
		info.unselectedModeBackground = transformToARGB(myColor);

		myColor = XmlUtils.getNodeAttribute(index, ATTR_QWERTY_BG);
		info.selectedModeBackground = transformToARGB(myColor);

		myColor = XmlUtils.getNodeAttribute(index, ATTR_TEXT_COLOR);
		info.keyModeTextColor = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.keyModeBackgroud = transformToARGB(myColor);
	}

	/**
	 * Follows the same pattern as parseInputWindowNode for the candidate table. Seven required
	 * groups are read in order, the first missing one throws after earlier fields are set, and
	 * every attribute is a four-part colour.
	 */
	private static void parseCandidateViewNode(ImeCandidateSkinInfo info,
			Node parent) throws XMLParseException {
		Node index = XmlUtils.getFirstChild(parent, KEY_INFO);
		if (index == null) {
			throw new XMLParseException("Can not find node " + KEY_INFO);
		}
		// The info group holds nine colours, covering the candidate bar, its pressed phrase, the
		// pull-down button and the input text area.
		String myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.candidateBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "candidate_phrase_color");
		info.candidatePhraseCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "press_candidate_phrase_bg");
		info.pressCandidatePhraseBG = transformToARGB(myColor);
		myColor = XmlUtils
				.getNodeAttribute(index, "press_candidate_phrase_color");
		info.pressCandidatePhraseCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "pull_down_button");
		info.candidatePullDownButtonCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "input_bg");
		info.inputBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "input_text_color");
		info.inputTextCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "input_select_bg");
		info.inputSelectTextBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "first_text_color");
		info.candidatefirsttextCL = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_FUNCTION_BAR);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_FUNCTION_BAR);
		}
		// functionbar gives five colours; button_color and line_color feed the finctionBar fields.
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.functionBarBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "press_button_bg");
		info.functionBarPressBtnBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "press_button_color");
		info.functionBarPressBtnCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "button_color");
		info.finctionBarBtnCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "line_color");
		info.finctionBarLineCL = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_SELECT_PINYIN);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_SELECT_PINYIN);
		}
		// selectpinyin mixes shared constants (background_color, press_text_color, text_color)
		// with inline names, for seven colours in all.
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.selectPyBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "press_pinyin_bg");
		info.selectPyPressBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_PRESS_TEXT_COLOR);
		info.selectPyPressTextCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "first_text_color");
		info.selectPyFirstTextCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "bottom_btn");
		info.selectPyBottomBtn = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "table_line");
		info.selectPyTableLine = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, ATTR_TEXT_COLOR);
		info.selectPyTextCL = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_SELECT_CAND_LIST);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_SELECT_CAND_LIST);
		}
		// selectcandidatelist carries a single attribute, whose value fills selectCandidateListBG.
		myColor = XmlUtils.getNodeAttribute(index, "press_candidates_bg");
		info.selectCandidateListBG = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_SYMBOL_LIST_VIEW);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_SYMBOL_LIST_VIEW);
		}
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.symbolListViewBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "press_item_background");
		info.pressSymbolListViewItemBG = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_POPUP_WINDOW);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_POPUP_WINDOW);
		}
		// popupwindow gives four colours: its background, the bottom railing, and the normal and
		// highlighted bottom buttons.
		myColor = XmlUtils.getNodeAttribute(index, ATTR_BACKGROUND);
		info.popupwindowBG = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "bottom_railing");
		info.bottomRailing = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "bottom_button_normal");
		info.bottomButtonNormalCL = transformToARGB(myColor);
		myColor = XmlUtils.getNodeAttribute(index, "bottom_button_highlight");
		info.bottomButtonHighLightCL = transformToARGB(myColor);

		index = XmlUtils.getFirstChild(parent, KEY_TRACK);
		if (index == null) {
			throw new XMLParseException("Can not find node "
					+ KEY_TRACK);
		}
		// Like the keyboard background group, track stores its colour under plain color.
		myColor = XmlUtils.getNodeAttribute(index, ATTR_COLOR);
		info.trackColor = transformToARGB(myColor);
	}

}
