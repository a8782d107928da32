/*
 * Ties the keyboards, the engines and the IME together. The constructor reads the saved Chinese
 * and English layouts, builds the engines, and adds the nine-grid side list and bottom-left button
 * to the root; applyResources must then build the keyboards before any is shown. Each switch
 * through switchKeyboard shows the keyboard (view, DrawTool, KeyboardParams, side views, listener)
 * and hands the matching main engine and assist engines to the IME. mCurrentId indexes mKeyboards,
 * and mLanguage chooses between the two remembered language layouts.
 */
package com.selberio.ime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selberio.component.KeyboardListAdapter;
import com.selberio.component.KeyboardListView;
import com.selberio.engines.BaseMainEngine;
import com.selberio.engines.ChineseEngine;
import com.selberio.engines.EnglishEngine;
import com.selberio.engines.IAssistEngine;
import com.selberio.engines.SymbolsEngine;
import com.selberio.engines.UdpEngine;
import com.selberio.engines.UrlEngine;
import com.selberio.keyboard.NinegridEnKeyboard;
import com.selberio.keyboard.NinegridNumberKeyboard;
import com.selberio.keyboard.NinegridZhKeyboard;
import com.selberio.keyboard.QwertyEnKeyboard;
import com.selberio.keyboard.QwertyZhKeyboard;
import com.selberio.keyboard.SymbolAtNumKeyboard;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.skin.DrawTool;
import com.selberio.skin.SkinContext;
import com.selberio.util.KeyboardParams;
import com.selberio.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Owns the keyboards (ids 0-9 of KeyboardParams) and the engines, switches between them, and lays
 * the nine-grid side list and its bottom-left button over the keyboard view.
 */
public class KeyboardManager implements SkinContext.SkinEventListener {
	private static final String TAG = KeyboardManager.class.getSimpleName();

	public enum Language {
		LANG_ZH, LANG_EN
	}

	public interface KeyboardChangedListener {
		void onLanguageChanaged(Language language);

		void onKeyboardChanged(int keyboardId);
	}

	private final Context mContext;
	private final RootLayout mRoot;
	private final LatinKeyboardView mView;
	/**
	 * Indexed by KeyboardParams keyboard id; the slots are null after clearData until
	 * applyResources runs again.
	 */
	private final LatinKeyboard[] mKeyboards = new LatinKeyboard[KeyboardParams.KEYBOARD_TYPE_NUMBER];
	/**
	 * Starts as Chinese; it is changed by switchLanguage and by address or password fields.
	 */
	private Language mLanguage = Language.LANG_ZH;
	/**
	 * Always either the nine-grid or the QWERTY Chinese id; mEnKeyboardId is kept the same way for
	 * English.
	 */
	private int mZhKeyboardId;
	private int mEnKeyboardId;
	private int mCurrentId;
	private KeyboardChangedListener mListener;
	/**
	 * Set after construction through setComposingCandidateMgr. The input-view and language methods
	 * use it without a null check, so it must be set before they run.
	 */
	private ComposingCandidatesMgr mComposingCandidatesMgr;

	private final ChineseEngine mChineseEngine;
	private final EnglishEngine mEnglishEngine;
	private final SymbolsEngine mSymbolsEngine;
	private final List<IAssistEngine> mAssistEngines = new ArrayList<IAssistEngine>();

	private final KeyboardListView mListView;
	private final KeyboardListAdapter mListAdapter;
	private final KeyButtonTextView mBottomLeftButton;

	public KeyboardManager(Context appContext, RootLayout root, LatinKeyboardView view) {
		mContext = appContext;
		mRoot = root;
		mView = view;
		SettingMgr.SettingMgrImpl settings = SettingMgr.getInstance();
		// Any saved value other than the nine-grid id falls back to QWERTY; a value that is not a
		// number makes parseInt throw.
		mZhKeyboardId = Integer.parseInt(settings.getValue(SettingField.KEYBOARD_ZH)) == KeyboardParams.ID_NINEGRID_ZH
				? KeyboardParams.ID_NINEGRID_ZH : KeyboardParams.ID_QWERTY_ZH;
		mEnKeyboardId = Integer.parseInt(settings.getValue(SettingField.KEYBOARD_EN)) == KeyboardParams.ID_NINEGRID_EN
				? KeyboardParams.ID_NINEGRID_EN : KeyboardParams.ID_QWERTY_EN;
		mCurrentId = mZhKeyboardId;

		mChineseEngine = new ChineseEngine(appContext, this);
		mEnglishEngine = new EnglishEngine(appContext, this);
		mSymbolsEngine = new SymbolsEngine(appContext, this);
		// Candidates of assist engines carry their engine id, which indexes this list.
		mAssistEngines.add(new UdpEngine(appContext));
		mAssistEngines.add(new UrlEngine(appContext));
		// Ids follow the order of adding: 0 for UdpEngine, 1 for UrlEngine.
		for (int i = 0; i < mAssistEngines.size(); i++) {
			mAssistEngines.get(i).setEngineId(i);
		}

		mListView = new KeyboardListView(appContext);
		mListAdapter = new KeyboardListAdapter(appContext, new ArrayList<String>(),
				R.layout.dropdown_pinyin_textview, R.id.pinyin_text);
		mListAdapter.setClickCallback(new KeyboardListAdapter.OnItemClickCallback() {
			@Override
			public void onSymbolClick(TextView clickedChild) {
				// A symbol is trimmed and committed once through the candidates manager.
				mComposingCandidatesMgr.commitSymbols(clickedChild.getText().toString().trim(), 1);
			}

			@Override
			public void onPinyinClick(int position, String content) {
				mComposingCandidatesMgr.pickPinyinManually(position, content);
			}
		});
		mListView.setAdapter(mListAdapter);
		mListView.setId(R.id.ninegrid_list);
		mBottomLeftButton = new KeyButtonTextView(appContext);
		mBottomLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key code depends on the keyboard shown (layoutSideViews sets it), so it is
				// read at click time and sent as if that key had been pressed.
				int code = mBottomLeftButton.getKeyCode();
				SelbeRio.getImeInstance().handleKey(code, new int[] { code });
			}
		});
		// Zero-size params until layoutSideViews gives both views their real size and place.
		mRoot.addView(mListView, new RelativeLayout.LayoutParams(0, 0));
		mRoot.addView(mBottomLeftButton, new RelativeLayout.LayoutParams(0, 0));
		// Both views redraw themselves when the skin reloads.
		SkinContext.getInstance().registerSkinReloadListener(mListView);
		SkinContext.getInstance().registerSkinReloadListener(mBottomLeftButton);
	}

	public void setChangedListener(KeyboardChangedListener listener) {
		mListener = listener;
		// Sends the current keyboard and language right away, so a listener set late starts in
		// step.
		notifyChanged();
	}

	public void setComposingCandidateMgr(ComposingCandidatesMgr ccm) {
		mComposingCandidatesMgr = ccm;
	}

	/** Sizes change with the configuration, so the keyboards are built again. */
	public void clearData() {
		// getCurrentKeyboard returns null until applyResources fills the array again.
		Arrays.fill(mKeyboards, null);
	}

	/** Builds the keyboards; KeyboardParams holds valid sizes from here on. */
	public void applyResources() {
		Context c = mContext;
		mKeyboards[KeyboardParams.ID_QWERTY_EN] = new QwertyEnKeyboard(c, R.xml.en_qwerty, Language.LANG_EN);
		mKeyboards[KeyboardParams.ID_QWERTY_ZH] = new QwertyZhKeyboard(c, R.xml.zh_qwerty, Language.LANG_ZH);
		mKeyboards[KeyboardParams.ID_NUMBER] = new NinegridNumberKeyboard(c, R.xml.ninegrid_number);
		mKeyboards[KeyboardParams.ID_NINEGRID_EN] = new NinegridEnKeyboard(c, R.xml.ninegrid_en, Language.LANG_EN);
		mKeyboards[KeyboardParams.ID_NINEGRID_ZH] = new NinegridZhKeyboard(c, R.xml.ninegrid_zh, Language.LANG_ZH);
		mKeyboards[KeyboardParams.ID_SYMBOL_ATNUM_FIRST_EN] = new SymbolAtNumKeyboard(c, R.xml.atnum_en_1, Language.LANG_EN);
		mKeyboards[KeyboardParams.ID_SYMBOL_ATNUM_SECOND_EN] = new SymbolAtNumKeyboard(c, R.xml.atnum_en_2, Language.LANG_EN);
		mKeyboards[KeyboardParams.ID_SYMBOL_ATNUM_FIRST_ZH] = new SymbolAtNumKeyboard(c, R.xml.atnum_zh_1, Language.LANG_ZH);
		mKeyboards[KeyboardParams.ID_SYMBOL_ATNUM_SECOND_ZH] = new SymbolAtNumKeyboard(c, R.xml.atnum_zh_2, Language.LANG_ZH);
		// Covers every id from ID_SYMBOL_ATNUM_FIRST_EN to ID_SYMBOL_ATNUM_SECOND_ZH, the four
		// @num pages built just above.
		for (int id = KeyboardParams.ID_SYMBOL_ATNUM_FIRST_EN; id <= KeyboardParams.ID_SYMBOL_ATNUM_SECOND_ZH; id++) {
			mKeyboards[id].id = id;
		}
		for (LatinKeyboard keyboard : mKeyboards) {
			if (keyboard != null) {
				keyboard.apply();
			}
		}
		// The vertical metrics follow the current keyboard, which has to be built by this point.
		KeyboardParams.getInstance().updateVerticalData(getCurrentKeyboard());
	}

	/**
	 * Runs before onCreateCandidatesView, so nothing here reaches the candidate views. The same
	 * root is returned after a rotation, when it still has the old input frame as parent.
	 */
	public void onCreateInputView() {
		ViewParent parent = mRoot.getParent();
		// A view can have only one parent, so the root is detached before the framework adds it to
		// the new frame.
		if (parent != null) {
			((ViewGroup) parent).removeView(mRoot);
		}
		mRoot.setBackgroundColor(SkinContext.getInstance().getKeyboardSkinInfo().backGround);
		// Uses showKeyboard rather than switchKeyboard, so the engine is left alone here;
		// onStartInputView then picks it.
		showKeyboard(mCurrentId);
	}

	/**
	 * Picks the keyboard for the field: the number pad for numbers, phones and dates, the English
	 * QWERTY for addresses and passwords (space types ".com" in addresses), otherwise the keyboard
	 * of the current language. Shows the tutorial on the first run with two-stroke on.
	 */
	public void onStartInputView(EditorInfo info) {
		int inputClass = info.inputType & InputType.TYPE_MASK_CLASS;
		int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
		// Only the variation bits are passed on, not the input class.
		mComposingCandidatesMgr.setInputType(variation);
		boolean address = inputClass == InputType.TYPE_CLASS_TEXT
				&& (variation == InputType.TYPE_TEXT_VARIATION_URI
				|| variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				|| variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		boolean password = inputClass == InputType.TYPE_CLASS_TEXT
				&& (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
				|| variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				|| variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
		((QwertyEnKeyboard) mKeyboards[KeyboardParams.ID_QWERTY_EN]).resetMode(address);
		// Number, phone and date fields get the number pad without changing mLanguage, so the next
		// plain text field goes back to that language's keyboard.
		if (inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE
				|| inputClass == InputType.TYPE_CLASS_DATETIME) {
			switchKeyboard(KeyboardParams.ID_NUMBER);
		} else if (address || password) {
			// Address and password fields switch the language itself to English, which stays in
			// effect for later fields until it is switched back.
			mLanguage = Language.LANG_EN;
			switchKeyboard(KeyboardParams.ID_QWERTY_EN);
			// Keeps the candidates manager's language in step with mLanguage.
			mComposingCandidatesMgr.onLanguageSwitch(mLanguage);
		} else {
			switchKeyboard(getLanguageKeyboard(mLanguage));
		}
		// Posted, so the help pages open only after the current input-view setup has finished.
		if (SelbeRioWrapper.getInstance().isFirstRun() && TwoStroke.getInstance().isTwoStrokeEnable()) {
			mRoot.post(new Runnable() {
				@Override
				public void run() {
					mComposingCandidatesMgr.needShowHelpPages();
				}
			});
		}
	}

	public void resetShiftState(Drawable unshiftIcon) {
		for (LatinKeyboard keyboard : mKeyboards) {
			if (keyboard != null) {
				// Every built keyboard goes back to unshifted, not just the one on screen, and its
				// shift key icon is reset.
				keyboard.shiftState = KeyboardParams.SHIFT_STATE_UNSHIFT;
				if (keyboard.shiftKey != null) {
					keyboard.shiftKey.keyIcon = unshiftIcon;
				}
			}
		}
		// Keeps DrawTool's shift state in step with the keyboards.
		DrawTool.getInstance().setShift(KeyboardParams.SHIFT_STATE_UNSHIFT);
	}

	public void onRootHeightChanged() {
		for (LatinKeyboard keyboard : mKeyboards) {
			if (keyboard != null) {
				// Each built keyboard takes the new target height and is resized; then the
				// vertical data, the side views and the keys follow.
				keyboard.targetKeyboardHeight = KeyboardParams.getInstance().keyboardHeight;
				keyboard.resize();
				keyboard.clear();
			}
		}
		KeyboardParams.getInstance().updateVerticalData(getCurrentKeyboard());
		layoutSideViews();
		mView.invalidateAllKeys();
	}

	/** Called from onStartInput, which comes before the first onCreateInputView. */
	public void setImeOptions(LatinKeyboardView view, Resources res, int imeOptions) {
		LatinKeyboard keyboard = getCurrentKeyboard();
		if (keyboard != null) {
			// Applies to the keyboard current at that time only, and to none before applyResources
			// has run.
			keyboard.applyImeOptions(view, res, imeOptions);
		}
	}

	public void saveLanguageKeyboardSetting() {
		// Stores the ids as decimal strings, the form the constructor parses back.
		SettingMgr.getInstance().setValue(SettingField.KEYBOARD_ZH, String.valueOf(mZhKeyboardId));
		SettingMgr.getInstance().setValue(SettingField.KEYBOARD_EN, String.valueOf(mEnKeyboardId));
	}

	public Language getCurLanguage() {
		return mLanguage;
	}

	public void switchLanguage(Language language) {
		// The candidates manager is told before the switch, while mLanguage still holds the old
		// language.
		mComposingCandidatesMgr.onLanguageSwitch(language);
		mLanguage = language;
		switchKeyboard(getLanguageKeyboard(language));
	}

	public void onLanguageSwitch() {
		switchLanguage(mLanguage == Language.LANG_ZH ? Language.LANG_EN : Language.LANG_ZH);
	}

	public int getLanguageKeyboard(Language language) {
		return language == Language.LANG_ZH ? mZhKeyboardId : mEnKeyboardId;
	}

	public void setKeyboardType(boolean nineGrid) {
		// Changes only the current language's layout; the other language keeps its own choice.
		if (mLanguage == Language.LANG_ZH) {
			mZhKeyboardId = nineGrid ? KeyboardParams.ID_NINEGRID_ZH : KeyboardParams.ID_QWERTY_ZH;
		} else {
			mEnKeyboardId = nineGrid ? KeyboardParams.ID_NINEGRID_EN : KeyboardParams.ID_QWERTY_EN;
		}
		switchKeyboard(getLanguageKeyboard(mLanguage));
	}

	public void switchKeyboardLayout(int keyboardId) {
		switchKeyboard(keyboardId);
	}

	public void backToMain() {
		switchKeyboard(getLanguageKeyboard(mLanguage));
	}

	public void showAtnumFirstPage() {
		switchKeyboard(mLanguage == Language.LANG_ZH ? KeyboardParams.ID_SYMBOL_ATNUM_FIRST_ZH
				: KeyboardParams.ID_SYMBOL_ATNUM_FIRST_EN);
		// apply runs again each time an @num page is shown.
		getCurrentKeyboard().apply();
	}

	public void showAtnumSecondPage() {
		switchKeyboard(mLanguage == Language.LANG_ZH ? KeyboardParams.ID_SYMBOL_ATNUM_SECOND_ZH
				: KeyboardParams.ID_SYMBOL_ATNUM_SECOND_EN);
		getCurrentKeyboard().apply();
	}

	public void returnFromAtnumNumberKeyboard() {
		backToMain();
		mComposingCandidatesMgr.restoreFunctionBar();
	}

	/** After a character typed on an @num page, goes back unless the page is locked. */
	public void tryReturnFromAtnumOnKeyup() {
		// Every id from ID_SYMBOL_ATNUM_FIRST_EN upward counts as an @num page here.
		if (mCurrentId >= KeyboardParams.ID_SYMBOL_ATNUM_FIRST_EN && !SymbolAtNumKeyboard.isLocking) {
			returnFromAtnumNumberKeyboard();
		}
	}

	public void showSymbolKeyboard() {
		// Marks the candidate container as full before the symbols keyboard is shown.
		mComposingCandidatesMgr.getmCandidateViewContainer().isFullKeyboard = true;
		mComposingCandidatesMgr.showSymbolsKeyboard();
		showAtnumFirstPage();
	}

	public void showEmojiKeyboard() {
		mComposingCandidatesMgr.showEmojiKeyboard();
	}

	public void closingKeyboardView() {
		mView.closing();
	}

	public void hideKeyboard() {
		SelbeRioWrapper.getInstance().hideInterface();
		closingKeyboardView();
	}

	/** The nine-grid side list: pinyin readings while composing, else the keyboard's symbols. */
	public void showListData(List<String> data, boolean show) {
		if (show) {
			mListAdapter.isShowingPin = true;
			mListAdapter.setListData(data);
		} else {
			mListAdapter.isShowingPin = false;
			// With show false, data is ignored and the list characters of the current keyboard are
			// shown instead.
			mListAdapter.setListData(KeyboardParams.getInstance().updateListChar(mCurrentId));
		}
	}

	public LatinKeyboard getCurrentKeyboard() {
		// Null after clearData until applyResources runs.
		return mKeyboards[mCurrentId];
	}

	public int getCurrentKeyboardId() {
		return mCurrentId;
	}

	public boolean isShifted() {
		return getCurrentKeyboard().isShifted();
	}

	/** No compact (small-key) layout exists, so taps are always decoded on the full keys. */
	public boolean isUsingSmallKey() {
		return false;
	}

	public LatinKeyboardView getLatinKeyboardView() {
		return mView;
	}

	public RootLayout getRootLayout() {
		return mRoot;
	}

	public int getKeyIndicesFromPosition(int x, int y) {
		return mView.getKeyIndex(x, y);
	}

	/** 0 for an index that names no key, such as -1 for a point off the keys. */
	public int getKeycodeFromIndex(int index) {
		LatinKeyboard.LatinKey[] keys = getCurrentKeyboard().keyArray;
		// For example, index 5 of 30 keys gives key 5's first code; only codes[0] is ever used.
		return (index < 0 || index >= keys.length) ? 0 : keys[index].codes[0];
	}

	public LatinKeyboard.LatinKey getCurrentPressKey() {
		return mView.getCurrentPressKey();
	}

	public LatinKeyboard.LatinKey getKey(int code) {
		// Returns the first key whose primary code matches, or null if none does.
		for (LatinKeyboard.LatinKey key : getCurrentKeyboard().keyArray) {
			if (key.codes[0] == code) {
				return key;
			}
		}
		return null;
	}

	public Point getKeyCenter(LatinKeyboard.LatinKey key) {
		// Key coordinates are relative to the keyboard, so the view padding is added to get view
		// coordinates.
		return new Point(key.x + key.width / 2 + mView.getPaddingLeft(), key.y + key.height / 2 + mView.getPaddingTop());
	}

	/** Centres of 'a'..'z' on the Chinese QWERTY, indexed by letter - 'a', in view coordinates. */
	public void getAllKeyCenters(Point[] centers) {
		LatinKeyboard keyboard = mKeyboards[KeyboardParams.ID_QWERTY_ZH];
		// Writes nothing before the keyboards are built; the entries for letters without a key
		// stay as they were.
		if (keyboard == null) {
			return;
		}
		for (LatinKeyboard.LatinKey key : keyboard.keyArray) {
			int code = key.codes[0];
			if (code >= 'a' && code <= 'z') {
				centers[code - 'a'] = getKeyCenter(key);
			}
		}
	}

	@Override
	public void onReload() {
		// Applies the new skin values to every built keyboard, then repaints the background and
		// the keys.
		for (LatinKeyboard keyboard : mKeyboards) {
			if (keyboard != null) {
				keyboard.apply();
			}
		}
		mRoot.setBackgroundColor(SkinContext.getInstance().getKeyboardSkinInfo().backGround);
		mView.invalidateAllKeys();
	}

	@Override
	public void onReleaseResource() {
	}

	/** Switches to a keyboard and the engine that serves it. */
	private void switchKeyboard(int keyboardId) {
		showKeyboard(keyboardId);
		BaseMainEngine engine;
		List<IAssistEngine> assistEngines = mAssistEngines;
		// Any id that is not a language layout, such as the number pad or an @num page, uses the
		// symbols engine with no assist engines.
		switch (keyboardId) {
		case KeyboardParams.ID_QWERTY_EN:
		case KeyboardParams.ID_NINEGRID_EN:
			engine = mEnglishEngine;
			engine.setEngineId(keyboardId == KeyboardParams.ID_QWERTY_EN
					? BaseMainEngine.ID_ENGINE_EN_QWERTY : BaseMainEngine.ID_ENGINE_EN_NINEGRID);
			break;
		case KeyboardParams.ID_QWERTY_ZH:
		case KeyboardParams.ID_NINEGRID_ZH:
			engine = mChineseEngine;
			engine.setEngineId(keyboardId == KeyboardParams.ID_QWERTY_ZH
					? BaseMainEngine.ID_ENGINE_ZH_QWERTY : BaseMainEngine.ID_ENGINE_ZH_NINEGRID);
			break;
		default:
			engine = mSymbolsEngine;
			engine.setEngineId(BaseMainEngine.ID_ENGINE_NONE);
			assistEngines = Collections.<IAssistEngine>emptyList();
			break;
		}
		// Tells the engine whether key codes come from a nine-grid layout.
		engine.setKeyboardType(keyboardId == KeyboardParams.ID_NINEGRID_EN
				|| keyboardId == KeyboardParams.ID_NINEGRID_ZH);
		SelbeRio.getImeInstance().checkUpdateCurrentMainEnging(engine, assistEngines);
	}

	private void showKeyboard(int keyboardId) {
		Logger.d(TAG, "showKeyboard " + keyboardId);
		// Set first, because getCurrentKeyboard and layoutSideViews read it.
		mCurrentId = keyboardId;
		LatinKeyboard keyboard = getCurrentKeyboard();
		DrawTool.getInstance().setKeyboardParams(mLanguage, keyboardId);
		DrawTool.getInstance().setPadding(mView.getPaddingLeft(), mView.getPaddingTop());
		// DrawTool takes the shift state of the keyboard being shown, since each keyboard keeps
		// its own.
		DrawTool.getInstance().setShift(keyboard.shiftState);
		KeyboardParams.getInstance().updateVerticalData(keyboard);
		mView.setKeyboard(keyboard);
		layoutSideViews();
		notifyChanged();
	}

	private void notifyChanged() {
		if (mListener != null) {
			mListener.onKeyboardChanged(mCurrentId);
			mListener.onLanguageChanaged(mLanguage);
		}
	}

	/**
	 * On the number pad and the nine-grid keyboards the list fills the empty left column above
	 * the bottom row, and the button sits in the bottom row under it.
	 */
	private void layoutSideViews() {
		// The number pad counts here too, because it shares the same left column.
		boolean nineGrid = mCurrentId == KeyboardParams.ID_NUMBER || mCurrentId == KeyboardParams.ID_NINEGRID_EN
				|| mCurrentId == KeyboardParams.ID_NINEGRID_ZH;
		mListView.setVisibility(nineGrid ? View.VISIBLE : View.GONE);
		mBottomLeftButton.setVisibility(nineGrid ? View.VISIBLE : View.GONE);
		if (!nineGrid) {
			return;
		}
		KeyboardParams kp = KeyboardParams.getInstance();
		LatinKeyboard keyboard = getCurrentKeyboard();
		// The width is the gap left of the first key minus both margins; for example, a first key
		// at x 120 with margins 8 and 6 gives 106.
		int width = keyboard.keyArray[0].x - kp.ninegridListViewMarginLeft - kp.ninegridKeyboardMarginRight;

		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(width,
				keyboard.currentKeyboardHeight - kp.ninegridBLBtnHeight - kp.ninegridBLBtnMarginTop);
		listParams.addRule(RelativeLayout.ALIGN_TOP, R.id.input_keyboard);
		listParams.leftMargin = kp.ninegridListViewMarginLeft + mView.getPaddingLeft();
		mListView.setLayoutParams(listParams);

		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(width, kp.ninegridBLBtnHeight);
		// Places the button below the list by the id the constructor gave the list.
		buttonParams.addRule(RelativeLayout.BELOW, R.id.ninegrid_list);
		buttonParams.topMargin = kp.ninegridBLBtnMarginTop;
		buttonParams.leftMargin = kp.ninegridBLBtnMarginLeft + mView.getPaddingLeft();
		mBottomLeftButton.setLayoutParams(buttonParams);

		if (mCurrentId == KeyboardParams.ID_NUMBER) {
			// On the number pad the button returns to the main keyboard; on the nine-grid
			// keyboards it opens the symbols.
			mBottomLeftButton.setKeyProperty(KeyCodes.KEYCODE_ATNUM_NUMBER_RETURN, mContext.getString(R.string.key_label_return));
		} else {
			mBottomLeftButton.setKeyProperty(KeyCodes.KEYCODE_SYMBOL_SWITCH, mContext.getString(R.string.key_label_symbol));
		}
		// Fills the list with the new keyboard's characters and drops any pinyin that was shown.
		showListData(null, false);
	}
}
