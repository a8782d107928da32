/*
 * Builds an on-screen keyboard model from an XML layout resource. loadKeyboard walks the Keyboard,
 * Row and Key tags, creating LatinRow and LatinKey objects whose sizes are fractions of the target
 * width and height. It also records each key's pixel position and row number, plus the overall
 * keyboard size. setUp sets the target size before parsing and then calls resize, which stretches
 * row heights to reach the target. getNearestKeys answers touch lookups from a lazily built 10 by
 * 5 grid of candidate key indices, and applyImeOptions relabels the enter key for the editor's
 * action, keeping its original icon in keyIconBackUp so it can be restored.
 */
package com.selberio.ime;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.inputmethodservice.Keyboard;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.util.Xml;
import android.view.inputmethod.EditorInfo;

import com.selberio.util.KeyboardParams;

import java.util.ArrayList;
import java.util.List;

public class LatinKeyboard {

	/**
	 * Result codes for handleSpecialKey; this class always answers KEY_RESPONSE_USE_DEFAULT.
	 */
	public static final int KEY_RESPONSE_USE_DEFAULT = 2;
	public static final int KEY_RESPONSE_INVALIDATE_REAL_KEY = 0;
	public static final int KEY_RESPONSE_INVALIDATE_CACHE_KEY = 1;

	static private final String TAG_ROW = "Row";
	static private final String TAG_KEYBOARD = "Keyboard";
	static private final String TAG_KEY = "Key";
	/**
	 * The proximity grid has 10 columns and 5 rows, so 50 cells stored row by row in
	 * mGridNeighbors.
	 */
	static private final int GRID_HEIGHT = 5;
	static private final int GRID_WIDTH = 10;
	static private final int GRID_SIZE = GRID_WIDTH * GRID_HEIGHT;
	/**
	 * Search radius as a multiple of the default key width; parseKeyboardAttributes turns it into
	 * the squared mProximityThreshold.
	 */
	private static float SEARCH_DISTANCE = 1.8f;
	/**
	 * One array of key indices per grid cell, built by computeNearestNeighbors.
	 */
	private int[][] mGridNeighbors;

	protected int mDefaultHorizontalGap;
	protected int mDefaultKeyWidth;
	protected int mDefaultKeyHeight;

	public int currentKeyboardHeight;
	public int currentKeyboardWidth;
	/**
	 * Size requested by the caller: fractions in the XML are resolved against it, and resize
	 * brings currentKeyboardHeight to targetKeyboardHeight.
	 */
	public int targetKeyboardHeight;
	public int targetKeyboardWidth;
	public int verticalGap;

	public LatinKey[] keyArray;
	public LatinKey enterKey;
	public int screenHeight = 0;

	private int mProximityThreshold;
	private int mCellWidth;
	private int mCellHeight;
	protected int mDefaultVerticalGap;
	public int keyNumber = 0;
	/**
	 * Set by clear so that the next getNearestKeys call rebuilds the grid.
	 */
	private boolean mRecompute = false;

	public int bufferBitmapIndex = 0;

	public KeyboardManager.Language language = KeyboardManager.Language.LANG_EN;

	public int shiftState;

	public int id;

	public LatinKey spaceKey;
	public LatinKey shiftKey;
	public LatinKey candidateKey;

	public LatinKeyboard(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan) {
		// Width is the full screen width, and height comes from the shared KeyboardParams
		// instance.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.screenHeight = dm.heightPixels;
		setUp(context, xmlLayoutResId, lan, dm.widthPixels,
				KeyboardParams.getInstance().keyboardHeight);
	}

	public LatinKeyboard(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan, int width, int height) {
		this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		setUp(context, xmlLayoutResId, lan, width, height);
	}

	/**
	 * Returns true only when a height change was applied; width is not compared.
	 */
	public boolean resize() {
		boolean ret = false;
		if (this.targetKeyboardHeight != this.currentKeyboardHeight) {
			resizeHeight(this.targetKeyboardHeight);
			ret = true;
		}
		return ret;
	}

	public void resizeWidth(int width) {
	}

	public void showSymbolKeyboard() {

	}

	/**
	 * Spreads the height delta over four vertical slots, one per row 0 to 3. The delta is split
	 * into a quarter for every row plus a remainder of 0 to 3 pixels, given to one row each.
	 * Example: delta 11 gives quarter 2, extra1 1, extra2 1, extra3 1. Rows 1 to 3 also shift down
	 * by the growth of the rows above them. Keys in row 4 or higher only gain quarter and are not
	 * moved.
	 */
	public void resizeHeight(int height) {
		if (height != currentKeyboardHeight) {
			int len = keyArray.length;
			int heightDelta = height - currentKeyboardHeight;
			int quarter = heightDelta / 4;
			// For a remainder of 3, 2 or 1, exactly one of extra1, extra2 or extra3 is 1 and the
			// others are 0. A negative delta shrinks rows the same way, since Java division and
			// remainder keep the sign, e.g. -11 gives quarter -2 and extra1 -1.
			int extra1 = ((heightDelta % 4) / 3);
			int extra2 = ((heightDelta % 4) % 3) / 2;
			int extra3 = ((heightDelta % 4) % 3) % 2;

			LatinKey key;
			for (int i = 0; i < len; i++) {
				key = keyArray[i];
				key.height += quarter;

				switch (key.rowNumber) {
				case 1:
					key.y += quarter;
					key.height += extra1;
					break;
				case 2:
					key.y += (quarter * 2 + extra1);
					key.height += (extra1 + extra2);
					break;
				case 3:
					key.y += (quarter * 3 + extra1 * 2 + extra2);
					key.height += (extra1 + extra2 + extra3);
					break;
				default:
					break;
				}
			}

			// Only heights and y positions change here; the proximity grid is left as it was.
			currentKeyboardHeight = height;
		}
	}

	protected void setUp(Context context, int xmlLayoutResId,
			KeyboardManager.Language lan, int width, int height) {
		// Gaps are zeroed before parsing, and parseKeyboardAttributes overwrites them from the
		// Keyboard tag.
		mDefaultVerticalGap = 0;
		mDefaultHorizontalGap = 0;

		// Targets must be set before loadKeyboard, since every fraction in the layout is resolved
		// against them.
		targetKeyboardHeight = height;
		targetKeyboardWidth = width;

		loadKeyboard(context, context.getResources().getXml(xmlLayoutResId),
				xmlLayoutResId);

		// Stretches or shrinks rows from the height the XML produced to targetKeyboardHeight.
		resize();
		shiftState = KeyboardParams.SHIFT_STATE_UNSHIFT;
		this.language = lan;
	}

	public boolean isShifted() {
		return shiftState != KeyboardParams.SHIFT_STATE_UNSHIFT;
	}

	public boolean isChineseKeyboard() {
		return this.language == KeyboardManager.Language.LANG_ZH;
	}

	public void apply() {
		;
	}

	public int handleSpecialKey(final LatinKey key) {
		return KEY_RESPONSE_USE_DEFAULT;
	}

	public final void applyImeOptions(LatinKeyboardView parent,
			Resources res, int options) {
		if (this.enterKey != null) {
			// IME_FLAG_NO_ENTER_ACTION stays in the masked value, so when that flag is set no
			// action case matches and the default branch restores the icon.
			switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
			case EditorInfo.IME_ACTION_GO:
				// The icon is saved only when no backup exists yet. Switching from one action to
				// another therefore keeps the original icon rather than the null set by the
				// previous case.
				if (this.enterKey.keyIconBackUp == null
						&& this.enterKey.keyIcon != null) {
					this.enterKey.keyIconBackUp = this.enterKey.keyIcon;
				}
				this.enterKey.keyIcon = null;
				this.enterKey.normalText = res.getText(
						R.string.label_go_key).toString();
				parent.invalidateAllKeys();
				break;
			case EditorInfo.IME_ACTION_NEXT:
				if (this.enterKey.keyIconBackUp == null
						&& this.enterKey.keyIcon != null) {
					this.enterKey.keyIconBackUp = this.enterKey.keyIcon;
				}
				this.enterKey.keyIcon = null;
				this.enterKey.normalText = res.getText(
						R.string.label_next_key).toString();
				parent.invalidateAllKeys();
				break;
			case EditorInfo.IME_ACTION_SEARCH:
				if (this.enterKey.keyIconBackUp == null
						&& this.enterKey.keyIcon != null) {
					this.enterKey.keyIconBackUp = this.enterKey.keyIcon;
				}
				// Search keeps an icon and drops the label; the other actions show a text label
				// instead.
				this.enterKey.keyIcon = res.getDrawable(R.drawable.sym_keyboard_search);
				this.enterKey.normalText = null;
				parent.invalidateAllKeys();
				break;
			case EditorInfo.IME_ACTION_SEND:
				if (this.enterKey.keyIconBackUp == null
						&& this.enterKey.keyIcon != null) {
					this.enterKey.keyIconBackUp = this.enterKey.keyIcon;
				}
				this.enterKey.keyIcon = null;
				this.enterKey.normalText = res.getText(
						R.string.label_send_key).toString();
				parent.invalidateAllKeys();
				break;
			default:
				// Restores the saved icon and clears the backup so the next action change saves
				// afresh; the view is redrawn only when an icon was restored.
				if (this.enterKey.keyIconBackUp != null) {
					this.enterKey.keyIcon = this.enterKey.keyIconBackUp;
					this.enterKey.keyIconBackUp = null;
					parent.invalidateAllKeys();
				}
				this.enterKey.normalText = null;
				break;
			}
		}
	}

	protected LatinKey createKeyFromXml(Resources res, LatinRow parent, int x, int y,
			XmlResourceParser parser) {
		LatinKey key = new LatinKey(res, parent, x, y, parser);
		// Special keys are found by their first code, and a later key with the same code replaces
		// an earlier one.
		if (key.codes[0] == '\n') {
			enterKey = key;
		} else if (key.codes[0] == ' ') {
			spaceKey = key;
			// The space key keeps a copy of its layout icon in keyIconBackUp.
			key.keyIconBackUp = key.keyIcon;
		} else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
			shiftKey = key;
		}
		return key;
	}

	protected LatinRow createRowFromXml(Resources res, XmlResourceParser parser) {
		return new LatinRow(res, this, parser);
	}

	/**
	 * Resolves a fraction attribute against base, e.g. 10%p with base 720 gives 72. A missing
	 * attribute or any non-fraction value gives defValue.
	 */
	private static int getFraction(TypedArray a, int index, int base,
			int defValue) {
		TypedValue value = a.peekValue(index);
		return (value == null) ? defValue
				: ((value.type == TypedValue.TYPE_FRACTION) ? Math.round(a
						.getFraction(index, base, base, defValue)) : defValue);
	}

	private void loadKeyboard(Context context, XmlResourceParser parser,
			int xmlLayoutResId) {
		// inKey and inRow tell which element an END_TAG closes, since Key is nested in Row.
		boolean inKey = false;
		boolean inRow = false;

		int x = 0;
		int y = 0;
		// Starts at -1 so the first Row gets row number 0.
		int rn = -1;
		LatinKey key = null;
		LatinRow currentRow = null;
		Resources res = context.getResources();

		// The edge-alignment adjustments below apply only to these two layouts.
		boolean specialRow = (xmlLayoutResId == R.xml.zh_qwerty || xmlLayoutResId == R.xml.en_qwerty) ? true
				: false;

		LatinKey aKey = null;
		LatinKey backSpace = null;

		List<LatinKey> keyList = new ArrayList<LatinKey>(40);

		try {
			int event;

			while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG) {
					String tag = parser.getName();
					if (TAG_ROW.equals(tag)) {
						inRow = true;
						x = 0;
						rn++;
						currentRow = createRowFromXml(res, parser);
					} else if (TAG_KEY.equals(tag)) {
						inKey = true;
						key = createKeyFromXml(res, currentRow, x, y, parser);
						key.rowNumber = rn;
						keyList.add(key);
						// The a key and the delete key are remembered so later edge-aligned keys
						// can be sized from them; keys placed before them in the XML get no such
						// adjustment.
						if (key.codes[0] == 'a')
						{
							aKey = key;
						}
						if (key.codes[0] == Keyboard.KEYCODE_DELETE)
						{
							backSpace = key;
						}
						if (key.edgeAlign) {
							if (aKey != null && specialRow) {
								// Edge-aligned keys take the span of the a key, which is its width
								// plus its gap.
								key.width = aKey.width + aKey.gap;
							}
							if (key.codes[0] == '\n' && backSpace != null && specialRow) {
								// The enter key is moved to the x and gap of the delete key.
								key.x = backSpace.x;
								key.gap = backSpace.gap;
							}
							if (key.codes[0] == KeyCodes.KEYCODE_SYMBOL_SWITCH && backSpace != null && specialRow) {
								// Grows the symbol-switch key so its right edge ends at
								// backSpace.x - backSpace.gap. Example: delete at x 650 with gap 6
								// and this key at x 60 with width 70 gives a growth of 644 - 130 =
								// 514, for a width of 584.
								key.width += (backSpace.x - backSpace.gap)
										- (key.x + key.width);
							}
						}
					} else if (TAG_KEYBOARD.equals(tag)) {
						// Must come before the rows, since LatinRow reads the keyboard defaults
						// set here.
						parseKeyboardAttributes(res, parser);
					}
				} else if (event == XmlResourceParser.END_TAG) {
					if (inKey) {
						inKey = false;
						// The next key starts after this key's gap and width, and the widest row
						// becomes currentKeyboardWidth.
						x += key.gap + key.width;
						if (x > currentKeyboardWidth) {
							currentKeyboardWidth = x;
						}
					} else if (inRow) {
						inRow = false;
						// Rows stack by the keyboard vertical gap plus the row's default key
						// height, not by the heights of individual keys.
						y += currentRow.verticalGap;
						y += currentRow.defaultKeyHeight;
					}
				}
			}
		} catch (Exception e) {
			// A parse failure is only logged; the keys read up to that point are kept.
			e.printStackTrace();
		}
		// The gap after the last row is removed. Example: 4 rows of height 50 with gap 5 end at y
		// 220, giving a height of 215.
		currentKeyboardHeight = y - mDefaultVerticalGap;

		this.keyNumber = keyList.size();
		this.keyArray = keyList.toArray(new LatinKey[this.keyNumber]);
	}

	private void parseKeyboardAttributes(Resources res,
			XmlResourceParser parser) {
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
				R.styleable.LatinKeyboard);

		mDefaultKeyWidth = getFraction(a,
				R.styleable.LatinKeyboard_keyWidth, targetKeyboardWidth,
				targetKeyboardWidth / 10);
		mDefaultKeyHeight = getFraction(a,
				R.styleable.LatinKeyboard_keyHeight, targetKeyboardHeight, 50);
		mDefaultHorizontalGap = getFraction(a,
				R.styleable.LatinKeyboard_horizontalGap, targetKeyboardWidth, 0);

		// The vertical gap is a fraction of the screen height, not of the keyboard height.
		verticalGap = mDefaultVerticalGap = getFraction(a,
				R.styleable.LatinKeyboard_verticalGap, screenHeight, 0);

		// Example: a default key width of 72 gives 129 (129.6 truncated), which is squared to
		// 16641.
		mProximityThreshold = (int) (mDefaultKeyWidth * SEARCH_DISTANCE);
		mProximityThreshold = mProximityThreshold * mProximityThreshold; // Square
																			// it
																			// for
																			// comparison
		a.recycle();
	}

	public int[] getNearestKeys(int x, int y) {
		// The grid is built on first use and again after clear.
		if (mGridNeighbors == null || mRecompute)
			computeNearestNeighbors();
		if (x >= 0 && x < currentKeyboardWidth && y >= 0
				&& y < currentKeyboardHeight) {
			// Example: width 720 and height 215 give cells of 72 by 43, so a touch at (100, 90)
			// lands in cell 2 * 10 + 1 = 21.
			int index = (y / mCellHeight) * GRID_WIDTH + (x / mCellWidth);
			if (index < GRID_SIZE) {
				// Returns the array stored in the grid itself, so changes to it persist in later
				// lookups.
				return mGridNeighbors[index];
			}
		}
		// Touches outside the keyboard get an empty array, never null.
		return new int[0];
	}

	public void clear() {
		mRecompute = true;
	}

	private void computeNearestNeighbors() {
		// Round-up so we don't have any pixels outside the grid
		mCellWidth = (currentKeyboardWidth + GRID_WIDTH - 1) / GRID_WIDTH;
		mCellHeight = (currentKeyboardHeight + GRID_HEIGHT - 1) / GRID_HEIGHT;

		if (mGridNeighbors == null)
			mGridNeighbors = new int[GRID_SIZE][];

		// Scratch buffer sized for every key; each cell gets a trimmed copy of its first count
		// entries.
		int[] indices = new int[keyNumber];
		// The grid always covers the whole keyboard, e.g. width 715 gives cells of 72 and a grid
		// 720 wide.
		int gridWidth = GRID_WIDTH * mCellWidth;
		int gridHeight = GRID_HEIGHT * mCellHeight;

		for (int x = 0; x < gridWidth; x += mCellWidth) {
			for (int y = 0; y < gridHeight; y += mCellHeight) {
				int count = 0;
				for (int i = 0; i < keyNumber; i++) {
					LatinKey key = keyArray[i];
					// A key joins a cell when its centre is within the proximity radius of any of
					// the cell's four corners. Comparing squared distances avoids a square root.
					if (key.squaredDistanceFrom(x, y) < mProximityThreshold
							|| key.squaredDistanceFrom(x + mCellWidth - 1, y) < mProximityThreshold
							|| key.squaredDistanceFrom(x + mCellWidth - 1, y
									+ mCellHeight - 1) < mProximityThreshold
							|| key.squaredDistanceFrom(x, y + mCellHeight - 1) < mProximityThreshold) {
						indices[count++] = i;
					}
				}
				int[] cell = new int[count];
				System.arraycopy(indices, 0, cell, 0, count);
				mGridNeighbors[(y / mCellHeight) * GRID_WIDTH + (x / mCellWidth)] = cell;
			}
		}
		mRecompute = false;
	}

	/**
	 * Holds one key's geometry, codes and drawing attributes, read from a Key element.
	 */
	public static class LatinKey {

		/**
		 * Set from the edgeAlign attribute; loadKeyboard reads it to resize keys in the qwerty
		 * layouts.
		 */
		private boolean edgeAlign = false;
		private LatinKeyboard keyboard;

		public String normalText;

		public String smallText = null;
		// All the key codes (unicode or custom code) that this key could
		// represent
		public int[] codes;
		// Width and height in pixels
		public int height;
		public int width;
		// X and Y coordinates of the key in the keyboard layout
		public int x;
		public int y;
		// The current pressed state of this key
		public boolean pressed;
		// Flags that specify the anchoring to edges of the keyboard for
		// detecting touch events that are just out of the boundary of the
		// key.
		public int edgeFlags;
		public int gap;
		public boolean repeatable;
		public Drawable keyIcon;
		public Drawable keyIconBackUp = null;
		public int rowNumber;

		public boolean showPreview = true;
		public boolean isColorSpecial = false;

		public int smallKeyCode = 0;
		public float normalTextOffsetY = 0;
		public byte smallTextOffsetX = 0;
		public float smallTextOffsetY = 0;

		/** Create an empty key with no attributes. */
		public LatinKey(LatinRow parent) {
			keyboard = parent.parent;
			height = parent.defaultKeyHeight;
			width = parent.defaultKeyWidth;
			gap = parent.defaultHorizontalGap;
			edgeFlags = parent.rowEdgeFlags;
		}

		/** Create a key with the given top-left coordinate and extract its attributes from
		 * the XML parser. */
		public LatinKey(Resources res, LatinRow parent, int x, int y,
				XmlResourceParser parser) {
			// Starts from the row defaults, then overrides them with the key's own attributes.
			this(parent);
			this.x = x;
			this.y = y;
			this.mResources = res;

			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
					R.styleable.LatinKeyboard);

			// Width and gap are fractions of the keyboard's target width, and height is a fraction
			// of its target height.
			width = getFraction(a, R.styleable.LatinKeyboard_keyWidth,
					keyboard.targetKeyboardWidth, parent.defaultKeyWidth);
			height = getFraction(a, R.styleable.LatinKeyboard_keyHeight,
					keyboard.targetKeyboardHeight, parent.defaultKeyHeight);
			gap = getFraction(a, R.styleable.LatinKeyboard_horizontalGap,
					keyboard.targetKeyboardWidth, parent.defaultHorizontalGap);
			a.recycle();
			a = res.obtainAttributes(Xml.asAttributeSet(parser),
					R.styleable.LatinKey);
			// x marks the left edge of the visible key, after its leading gap.
			this.x += gap;
			TypedValue codesValue = new TypedValue();
			a.getValue(R.styleable.LatinKey_codes, codesValue);
			// Only a single integer code is read here; otherwise the code comes from the label
			// below.
			if (codesValue.type == TypedValue.TYPE_INT_DEC
					|| codesValue.type == TypedValue.TYPE_INT_HEX) {
				codes = new int[] { codesValue.data };
			}
			repeatable = a.getBoolean(R.styleable.LatinKey_isRepeatable, false);
			edgeFlags = a.getInt(R.styleable.LatinKey_keyEdgeFlags, 0);
			// Row edge flags are added to the key's own flags.
			edgeFlags |= parent.rowEdgeFlags;

			keyIcon = a.getDrawable(R.styleable.LatinKey_keyIcon);
			if (keyIcon instanceof RotateDrawable) {
				// Level 10000 is the top of the drawable level range, which puts a RotateDrawable
				// at its toDegrees angle.
				keyIcon.setLevel(10000);
			}
			CharSequence label = a.getText(R.styleable.LatinKey_keyLabel);
			if (label != null) {
				normalText = label.toString();
			}

			if (codes == null && !(TextUtils.isEmpty(normalText))) {
				// Choose the first letter of the label as the primary
				// keyCode.
				codes = new int[] { normalText.charAt(0) };
			}

			CharSequence hintLabel = a.getText(R.styleable.LatinKey_keyHintLabel);

			if (hintLabel != null)
				smallText = hintLabel.toString();

			showPreview = a.getBoolean(
					R.styleable.LatinKey_showPreview, true);
			isColorSpecial = a.getBoolean(
					R.styleable.LatinKey_isColorSpecial, false);

			this.smallKeyCode = a.getInt(
					R.styleable.LatinKey_smallKeyCode, 0);
			normalTextOffsetY = a.getFloat(
					R.styleable.LatinKey_normalTextOffsetY, 0f);
			smallTextOffsetX = (byte) a.getInt(
					R.styleable.LatinKey_smallTextOffsetX, 0);
			// When the attribute is absent, the hint label gets a vertical offset of 0.6.
			smallTextOffsetY = a.getFloat(
					R.styleable.LatinKey_smallTextOffsetY, 0.6f);

			this.edgeAlign = a.getBoolean(
					R.styleable.LatinKey_edgeAlign, false);
			a.recycle();
		}

		private Resources mResources = null;

		/**
		 * Loads a fresh space icon from the resources kept by the XML constructor; keys built with
		 * the row-only constructor hold no resources.
		 */
		public Drawable reLoadSpaceKey() {
			return mResources.getDrawable(R.drawable.sym_keyboard_space);
		}

		/** Returns the square of the distance between the center of the key and the
		 * given point.
		 * @param x the x-coordinate of the point
		 * @param y the y-coordinate of the point
		 * @return the square of the distance of the point from the center of the key
		 */
		public int squaredDistanceFrom(int x, int y) {
			// Uses the integer centre, e.g. a key at x 10 with width 71 has centre x 45.
			int xDist = this.x + width / 2 - x;
			int yDist = this.y + height / 2 - y;
			return xDist * xDist + yDist * yDist;
		}

		/** Returns whether the given point falls on the key, taking its edge flags into account. */
		public boolean isInside(int x, int y) {

			if (codes[0] == Keyboard.KEYCODE_CANCEL)
			{
				// For the cancel key the point is moved up 10 pixels, so its hit area sits 10
				// pixels below its drawn bounds.
				y -= 10;
			}

			boolean leftEdge = (edgeFlags & Keyboard.EDGE_LEFT) > 0;
			boolean rightEdge = (edgeFlags & Keyboard.EDGE_RIGHT) > 0;
			boolean topEdge = (edgeFlags & Keyboard.EDGE_TOP) > 0;
			boolean bottomEdge = (edgeFlags & Keyboard.EDGE_BOTTOM) > 0;
			// Each edge flag relaxes one bound. A left-edge key also accepts points left of its x
			// as long as they are before its right edge, and likewise for the other edges.
			if ((x >= this.x || (leftEdge && x <= this.x + width))
					&& (x < this.x + width || (rightEdge && x >= this.x))
					&& (y >= this.y || (topEdge && y <= this.y + height))
					&& (y < this.y + height || (bottomEdge && y >= this.y))) {
				return true;
			} else {
				return false;
			}

		}

	}

	/**
	 * Per-row defaults that keys inherit when their own attributes are absent.
	 */
	public static class LatinRow {
		private LatinKeyboard parent;

		public int rowEdgeFlags;

		public int mode;

		public int defaultHorizontalGap;

		public int verticalGap;

		ArrayList<LatinKey> mKeys = new ArrayList<LatinKey>();

		public int defaultKeyHeight;

		public int defaultKeyWidth;

		public LatinRow(LatinKeyboard parent) {
			this.parent = parent;
		}

		public LatinRow(Resources res, LatinKeyboard parent, XmlResourceParser parser) {
			this.parent = parent;
			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
					R.styleable.LatinKeyboard);
			// Row attributes fall back to the keyboard defaults parsed from the Keyboard tag.
			defaultKeyWidth = getFraction(a,
					R.styleable.LatinKeyboard_keyWidth,
					this.parent.targetKeyboardWidth, this.parent.mDefaultKeyWidth);
			defaultKeyHeight = getFraction(a,
					R.styleable.LatinKeyboard_keyHeight,
					this.parent.targetKeyboardHeight,
					this.parent.mDefaultKeyHeight);
			defaultHorizontalGap = getFraction(a,
					R.styleable.LatinKeyboard_horizontalGap,
					this.parent.targetKeyboardWidth,
					this.parent.mDefaultHorizontalGap);
			// Rows have no vertical gap of their own; every row uses the keyboard's.
			verticalGap = this.parent.mDefaultVerticalGap;
			a.recycle();
			a = res.obtainAttributes(Xml.asAttributeSet(parser),
					R.styleable.LatinRow);
			rowEdgeFlags = a.getInt(R.styleable.LatinRow_rowEdgeFlags, 0);
			a.recycle();
		}
	}

}
