/*
 * Runs the strip above an input-method keyboard. It swaps between a tool row and a candidate row,
 * and drives a toolbar whose taps mean different things in function, symbol and emoji modes. It
 * also opens a family of popups: a layout picker, a setting menu, a cursor window, a height
 * adjuster, a first-run hint and a full candidate drop-down. Callers must construct it, pass the
 * keyboard and composing managers through setComponents, then call initialize, because the popup
 * container and the skin pass both use those managers. One shared FullScreenWindow lies under
 * whichever popup is open, and each popup installs its own outside-key-up listener on it before
 * showing. The inner DropDownWindow packs candidates into rows of width-weighted cells, groups the
 * rows into four-row pages and maps taps back to candidate indexes.
 */
package com.selberio.candidates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.selberio.component.HorizontalListView;
import com.selberio.ime.SelbeRio;
import com.selberio.ime.SelbeRioWrapper;
import com.selberio.ime.ComposingCandidatesMgr;
import com.selberio.ime.ImeContext;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.KeyboardManager.Language;
import com.selberio.ime.PopupWindowContainer;
import com.selberio.ime.R;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.skin.SelbeRioSkinActivity;
import com.selberio.skin.ImeCandidateSkinInfo;
import com.selberio.skin.ImeKeyBoardSkinInfo;
import com.selberio.skin.SkinContext;
import com.selberio.track.TrackView;
import com.selberio.util.CandidateUtils;
import com.selberio.util.CompatibilityUtils;
import com.selberio.util.CursorWindow;
import com.selberio.util.FullScreenWindow;
import com.selberio.util.KeyboardParams;
import com.selberio.util.RootHeightAdjustWindow;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives skin reload and release events from SkinContext; it registers itself in the
 * constructor.
 */
public class CandidateViewContainer extends LinearLayout implements
		SkinContext.SkinEventListener {

	private final Resources mResources;
	private final LayoutInflater mInflater;
	private RelativeLayout mCandidatesLayout;
	private RelativeLayout mCandidatesToolsLayout;
	private View mDividerLeft;
	private View mDividerRight;
	private HorizontalListView mToolbarList;
	private ToolsbarAdapter mToolbarAdapter;
	private ImageButton mSettingBtn;
	private ImageButton mImeHideBtn;
	private CandidateView mCandidateView;
	private ImageButton mDropDownBtn;
	private RelativeLayout mDropDownLayout;
	private ComposingCandidatesMgr mComposingCandidatesMgr;
	private KeyboardManager mKeyboardManager;
	private PopupWindow mSwitchHint;
	private final Context mAppContext;
	private DrawToolForCandidates mDrawToolForCandidates;
	private ShorCutSettingWindow mSettingPopWindow;
	/**
	 * The field initializer runs after the LinearLayout super constructor, so getContext() inside
	 * the DropDownWindow constructor already has a context. Its views are attached later, in
	 * initialize().
	 */
	private final DropDownWindow mDropDownWindow = new DropDownWindow();
	private PopupWindowContainer mPopupwindowContainer;
	/**
	 * Set to true only when initialize shows the first-run switch hint; every path that closes the
	 * language select window clears it again.
	 */
	private boolean mShowScrollAnimation;

    /*
	================================================================================
	Language select popup window about.
	================================================================================
	 */
	private FullScreenWindow mFullscreenWindow = null;
	/**
	 * Outside-key-up handler while the language select window is open. It closes the window, drops
	 * the pressed highlight from whichever language button matches the current language, and
	 * redraws both language images. Languages other than LANG_ZH and LANG_EN only get the window
	 * closed.
	 */
	private final FullScreenWindow.onOutsideKeyupListener mListener = new FullScreenWindow.onOutsideKeyupListener() {
		@Override
		public void onOutsideKeyup() {
            if(mLanguageSelectWindow.isShowing()) {
                mLanguageSelectWindow.dismiss();
                if(mKeyboardManager.getCurLanguage() == Language.LANG_ZH) {
                    ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_CHINESE_MODE_BUTTON, false, mToolbarList);
                    updateLanguageImageBtn(Language.LANG_ZH);
                } else if (mKeyboardManager.getCurLanguage() == Language.LANG_EN) {
                    ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_ENGLISH_MODE_BUTTON, false, mToolbarList);
                    updateLanguageImageBtn(Language.LANG_EN);
                }

                if(mShowScrollAnimation) {
                    mShowScrollAnimation = false;
                }
            }

            // Runs even when the select window was already gone, so the full-screen layer is still
            // removed.
            if(mFullscreenWindow.isShowing())
                mFullscreenWindow.dismiss();
		}
	};

	/**
	 * It is used to select the 9-key or 26-key keyboard.
	 */
	private PopupWindow mLanguageSelectWindow = null;
	/**
	 * Horizontal row holding the two layout options; a tap on mLeftOption calls
	 * setKeyboardType(true), a tap on the other option calls it with false.
	 */
	private LinearLayout mLanguageSelectLayout = null;
	private ImageView mLeftOption = null;
	private ImageView mRightOption = null;
	/**
	 * Created on first use by buildHeightAdjustWindow and kept afterwards.
	 */
	private RootHeightAdjustWindow mAdjustWindow = null;
	private FullScreenWindow.onOutsideKeyupListener mAdjustWindowDismissListener = null;

	/*
	================================================================================
	Finish language select popup window about.
	================================================================================
	 */
	private CursorWindow mCursorWindow = null;
	/**
	 * Each matching show method swaps its listener onto mFullscreenWindow, so an outside key-up
	 * closes only the popup that was shown most recently.
	 */
	private FullScreenWindow.onOutsideKeyupListener mCursorWindowDismissListener = null;
	private FullScreenWindow.onOutsideKeyupListener mSettingWindowDismissListener = null;
	private FullScreenWindow.onOutsideKeyupListener mSwitchHintWindowDismissListener = null;

	/**
	 * Repeat delay in milliseconds; the drop-down backspace repeat uses the same value written as
	 * a literal.
	 */
	public static final int CURSOR_KEY_LONG_PRESS_INTERVAL = 120;
	
	/**
	 * Index constants are grouped by toolbar mode. The same number names a different button in
	 * function mode (this group), emoji mode, symbol mode and the setting menu, so an index must
	 * be read together with mSymbolStyle or the menu it comes from.
	 */
	public static final int INDEX_CHINESE_MODE_BUTTON = 0;
	public static final int INDEX_ENGLISH_MODE_BUTTON = 1;
	/**
	 * CursorKeyboard
	 */
	public static final int INDEX_CURSOR_KEYBOARD_BUTTON = 3;
	
	/**
	 * Emoji-mode toolbar positions, handled by emojiFunctionBarEvent.
	 */
	private static final int INDEX_EMOJIMODE_EMOJI_BUTTON = 0;
	private static final int INDEX_EMOJIMODE_SMILE_BUTTON = 1;
	private static final int INDEX_SWITCH_EMOJI_BUTTON = 2;
	
	/**
	 * Symbol-mode positions run from 0 here up to INDEX_KOREAN_BUTTON (12) and are handled by
	 * symbolFunctionBarEvent. INDEX_EMOJI_BUTTON also serves as the function-mode emoji entry in
	 * originalFunctionBarEvent.
	 */
	private static final int INDEX_NUM_SYMBOL_BUTTON = 0;
	private static final int INDEX_NUMBER_BUTTON = 1;

	/** emoji **/
	private static final int INDEX_EMOJI_BUTTON = 2;
	/** smile **/
	private static final int INDEX_SMILE_BUTTON = 3;
	/** share **/
	private static final int INDEX_SHARE_BUTTON = 2;
	/** adjust **/
	private static final int INDEX_ADJUSTMENT_BUTTON = 1;
	/**
	 * INDEX_SKIN_SWITCH_BUTTON, INDEX_ADJUSTMENT_BUTTON, INDEX_SHARE_BUTTON and
	 * INDEX_BING123_BUTTON are the setting-menu positions 0 to 3 read by openSettingOption.
	 */
	private static final int INDEX_SKIN_SWITCH_BUTTON = 0;
	private static final int INDEX_BING123_BUTTON = 3;
	/**
	 * Thirteen, one more than the highest symbol-mode index, INDEX_KOREAN_BUTTON.
	 */
	public static final int NUMBER_OF_TOOLBAR_LIST_ITEM = 13;
	/** net */
	private static final int INDEX_NET_BUTTON = 4;
	/** math **/
	private static final int INDEX_MATH_BUTTON = 5;
	/** xuhao **/
	private static final int INDEX_XUHAO_BUTTON = 6;
	/** greece **/
	private static final int INDEX_GREECE_BUTTON = 7;
	/** pinyin **/
	private static final int INDEX_PINYIN_BUTTON = 8;
	/** russian **/
	private static final int INDEX_RUSSIAN_BUTTON = 9;
	/** pingjia **/
	private static final int INDEX_PINGJIA_BUTTON = 10;
	/** pianjia **/
	private static final int INDEX_PIANJIA_BUTTON = 11;
	/** korean **/
	private static final int INDEX_KOREAN_BUTTON = 12;

	/**
	 * Opened in a viewer activity by bing123().
	 */
	private static final String BING123_ADDRESS = "https://123.msn.com/?PC=BN10";

	private final int NUMBER_OF_TOOLBAR_LIST_SCROLL_NUM = 9;
	
	/**
	 * Decides which numeric toolbar button shows the number layout and which shows the symbol
	 * first page in symbolFunctionBarEvent; callers set it.
	 */
	public boolean isFullKeyboard=false;

	/**
	 * Add for support emoji.
	 */
	private final int EMOJI_MODE = 0;
	/**
	 * Values stored in mSymbolStyle. switchFunctionBar receives 0 (emoji) and 1 (symbol) as
	 * literals, and restoreFunctionBar sets FUNCTION_MODE.
	 */
	private final int SYMBOL_MODE = 1;
	private final int FUNCTION_MODE = 2;
	/**
	 * Toolbar index highlighted when a symbol bar opens: 0, or 1 after switchFunctionBarTo123.
	 * symbolFunctionBarEvent clears that button's background when a different one is tapped.
	 */
	private int defaultIndex = 0;
	
	/**
	 * The inflated layout that is currently the only child; compared by identity so the same
	 * layout is not removed and re-added.
	 */
	private View mCurrentView = null;
	/**
	 * Static, so the size last laid out by any instance is shared by all instances.
	 */
	private static int viewWidth=0,viewHeight=0;
	private int mScreenState = 0;
	private int mSymbolStyle = FUNCTION_MODE;
	/**
	 * Index of the last selected button in symbol or emoji mode; restoreFunctionBar uses it to
	 * clear that highlight.
	 */
	private int mFunctionBarButtonFlag = 0;
	/**
	 * Set to 0 by restoreFunctionBar, then holds whatever updateLogoAndImeHideBtnSkin returns
	 * during scrolling. It is compared against 1, 2 and 3 so that each scroll range restyles the
	 * edge buttons only once, on entry.
	 */
	private int mLogoAndImeHideSkinState = 0;
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Stored into the static fields after every layout pass.
		viewWidth=right - left;
		viewHeight=bottom - top;

	} 
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions are forced to EXACTLY and the parent's specs are ignored: full screen
		// width by the configured candidate container height.
		final int width = ImeContext.getInstance().getScreenWidth();
		final int height = KeyboardParams.getInstance().candidateContainerViewHeight;
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		// getFraction uses the width as base; for example, a 10% fraction on a 1080-pixel screen
		// gives 108 pixels. The params object is edited in place before super.onMeasure, so the
		// child measure pass picks up the new width without a setLayoutParams call.
		int logoSize = (int)mResources.getFraction(R.fraction.candidates_unfoldbtn_width, width, width);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mDropDownBtn.getLayoutParams();
		lp.width = logoSize;
		lp.height = LayoutParams.MATCH_PARENT;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Construct a CandidatesContainer for showing CandidateView and related
	 * tools.
	 * 
	 * @param context
	 * @param attrs
	 */
	public CandidateViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAppContext = context.getApplicationContext();
		mResources = mAppContext.getResources();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Registered before any views exist. A later onReload calls applySkin, which needs the
		// managers from setComponents and the popup container from initialize.
		SkinContext.getInstance().registerSkinReloadListener(this);
		// Must run before anything touches mToolbarList or the buttons; buildSelectionWindow needs
		// only the application context.
		buildLayoutAndBtn();
		buildSelectionWindow();		
	}
	
	/**
	 * In symbol and emoji modes, switchFunctionBar rewires the setting and hide buttons to this
	 * listener. They then act as page-left and page-right controls that scroll the toolbar by one
	 * visible width.
	 */
	private final View.OnClickListener mSymbolPanelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (v == mSettingBtn) {
				mToolbarList.scrollBy(-mToolbarList.getWidth());
			} else if (v == mImeHideBtn) {
				mToolbarList.scrollBy(mToolbarList.getWidth());
			}
				
		}
		
	} ;

	/**
	 * Emoji-mode taps: position 0 fills the emoji grid and 1 the text-face grid; other positions
	 * do nothing here. mFunctionBarButtonFlag is updated after the highlight swap, because
	 * updateFunctionBarButtonState needs the previous value to clear it.
	 */
	private void emojiFunctionBarEvent(int position) {
		switch (position) {
		case INDEX_EMOJIMODE_EMOJI_BUTTON:
			updateFunctionBarButtonState(mFunctionBarButtonFlag, INDEX_EMOJIMODE_EMOJI_BUTTON);
			mPopupwindowContainer.paddingEmojiKeyboard();
			mFunctionBarButtonFlag = INDEX_EMOJIMODE_EMOJI_BUTTON;
			break;
		case INDEX_EMOJIMODE_SMILE_BUTTON:
			// Unhighlights the emoji button explicitly before the general swap.
			ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_EMOJIMODE_EMOJI_BUTTON, false, mToolbarList);
			updateFunctionBarButtonState(mFunctionBarButtonFlag, INDEX_EMOJIMODE_SMILE_BUTTON);
			mPopupwindowContainer.paddingYanTextKeyboard();
			mFunctionBarButtonFlag = INDEX_EMOJIMODE_SMILE_BUTTON;
			break;
		default:
			break;
		}
		
	}

	/**
	 * The first argument is the previously selected index to unhighlight and the second is the one
	 * to highlight; callers pass mFunctionBarButtonFlag, then the new position. The emoji button's
	 * background is cleared first in every call.
	 */
	private void updateFunctionBarButtonState(int position, int flag) {
		final ImageButton ib = mToolbarList.findViewWithTag(INDEX_EMOJIMODE_EMOJI_BUTTON);
		ib.setBackgroundDrawable(null);
		ToolsbarAdapter.updateBackgroundForEnabledBtn(position, false, mToolbarList);
		ToolsbarAdapter.updateBackgroundForEnabledBtn(flag, true, mToolbarList);
	}

	/**
	 * Function-mode taps. Tapping the button of the language already active opens the
	 * nine-key/26-key picker and keeps that button highlighted. Tapping the other language
	 * switches to it and sends an instrumentation event. In both cases the language images are
	 * redrawn for the tapped language. Position 3 opens the cursor window, 2 opens the emoji bar,
	 * and other positions do nothing.
	 */
	private void originalFunctionBarEvent(int position) {
		if (position == INDEX_CHINESE_MODE_BUTTON) {
			if (mKeyboardManager.getCurLanguage() == Language.LANG_ZH) {
				showLanguageSelectWindow(Language.LANG_ZH);
                ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_CHINESE_MODE_BUTTON, true, mToolbarList);
			} else {
                Instrumentation.getInstance().sendActionInstr("TopCHSSwitch", "Click");
				mKeyboardManager.switchLanguage(Language.LANG_ZH);
			}
            updateLanguageImageBtn(Language.LANG_ZH);
		} else if (position == INDEX_ENGLISH_MODE_BUTTON) {
			if (mKeyboardManager.getCurLanguage() == Language.LANG_EN) {
				showLanguageSelectWindow(Language.LANG_EN);
                ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_ENGLISH_MODE_BUTTON, true, mToolbarList);
			} else {
                Instrumentation.getInstance().sendActionInstr("TopENSwitch", "Click");
				mKeyboardManager.switchLanguage(Language.LANG_EN);
			}
            updateLanguageImageBtn(Language.LANG_EN);
		} else if (position == INDEX_CURSOR_KEYBOARD_BUTTON) {
            Instrumentation.getInstance().sendActionInstr("clipboard", "enter");
            showCursorWindow();
        } else if (position == INDEX_EMOJI_BUTTON) {
			showEmojiWindow();
		}
	}

	/**
	 * Closes the first-run switch hint and the shared full-screen layer; called before
	 * function-mode toolbar actions and before the setting and hide button actions.
	 */
	private void hintWindowDismiss() {
		if(mSwitchHint != null && mSwitchHint.isShowing())
			mSwitchHint.dismiss();
		
		if(mFullscreenWindow != null && mFullscreenWindow.isShowing())
			mFullscreenWindow.dismiss();
	}

	/**
	 * Handler for the setting and hide buttons while the bar is in function mode;
	 * restoreFunctionBar reinstalls it after symbol or emoji mode replaced it.
	 */
	private final View.OnClickListener mToolBtnListener = new View.OnClickListener() {

		public void onClick(View v) {
				
			hintWindowDismiss();
			if (v == mSettingBtn) {
				 // The press colour stays until cleanSettingButtonBackgound runs, when the menu
				 // closes or an option is picked.
				 mSettingBtn.setBackgroundColor(SkinContext.getInstance().getCandidateSkinInfo().functionBarPressBtnBG);
				 showSettingPopWindow(v);
			} else if (v == mImeHideBtn) {
				hideKeyboard();
			}
		}
	};

	/**
	 * With composing text, the drop-down button reapplies the skin (which also sets the
	 * drop-down's custom background), opens the full candidate window and asks the manager for the
	 * complete candidate list. With nothing composed, the same button hides the keyboard.
	 */
	private final View.OnClickListener dropDownListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if ( v == mDropDownBtn) {
				if (mComposingCandidatesMgr.getmComposing().length() > 0) {
					applySkin();
					mDropDownWindow.showDropDownWindow();
					mComposingCandidatesMgr.getFullCandidates();
				} else {
					hideKeyboard();
				}
			}
		}
	};
	
	/**
	 * Symbol-mode taps. First the highlight moves: beforeView is cleared unless the tap repeats
	 * mFunctionBarButtonFlag, the defaultIndex button is cleared unless it is the one tapped, and
	 * the tapped button gets the press colour. Positions 0 and 1 switch the keyboard layout and
	 * close the symbol popup. Every other position shows the symbol panel if needed and records
	 * its index in the popup container.
	 */
	private void symbolFunctionBarEvent(final int position) {

		final ImageButton view = mToolbarList.findViewWithTag(position);

		if(position != mFunctionBarButtonFlag && beforeView != null) {
			beforeView.setBackgroundDrawable(null);
		}
		if(position != defaultIndex) {
			final ImageButton ib = mToolbarList.findViewWithTag(defaultIndex);
			if(ib != null) {
				ib.setBackgroundDrawable(null);
			}
		}

		view.setBackgroundColor(mDrawToolForCandidates.mImeCandidateSkinInfo.functionBarPressBtnBG);
		beforeView = view;

		if(position != INDEX_NUM_SYMBOL_BUTTON &&  
				position != INDEX_NUMBER_BUTTON){
			// Show the symbol panel if it is not showing yet.
			if(!mPopupwindowContainer.isShowingPopupWindow()) {
				mPopupwindowContainer.showEmojiKeyboard(this, ImeContext.getInstance().getRootLayoutHeight() - getHeight());
			}
		}

		switch (position) {

			case INDEX_NUM_SYMBOL_BUTTON:
				mFunctionBarButtonFlag = INDEX_NUM_SYMBOL_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_NUM_SYMBOL_BUTTON);
				mPopupwindowContainer.dismissSymbolPopWindow();
				
				// On the full keyboard, position 0 opens the symbol first page and 1 the number
				// layout; on the other layout the two are swapped, as the next case shows.
				if(isFullKeyboard) {
					mKeyboardManager.showAtnumFirstPage();
				} else {
					mKeyboardManager.switchKeyboardLayout(KeyboardParams.ID_NUMBER);
				}
				break;

			case INDEX_NUMBER_BUTTON:
				mFunctionBarButtonFlag = INDEX_NUMBER_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_NUMBER_BUTTON);
				mPopupwindowContainer.dismissSymbolPopWindow();
				if(isFullKeyboard) {
					mKeyboardManager.switchKeyboardLayout(KeyboardParams.ID_NUMBER);
				} else {
					mKeyboardManager.showAtnumFirstPage();
				}
				break;

			// Emoji fills its own grid through paddingEmojiKeyboard instead of setting
			// mSelectedIndex, and it skips updateSymbolsKeyboard below.
			case INDEX_EMOJI_BUTTON:
				mFunctionBarButtonFlag = INDEX_EMOJI_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_EMOJI_BUTTON);
				mPopupwindowContainer.paddingEmojiKeyboard();
				break;

			// The remaining cases only record the index; updateSymbolsKeyboard switches the panel
			// content after the switch statement.
			case INDEX_SMILE_BUTTON:
				mFunctionBarButtonFlag = INDEX_SMILE_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_SMILE_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_SMILE_BUTTON;
				break;

			case INDEX_NET_BUTTON:
				mFunctionBarButtonFlag = INDEX_NET_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_NET_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_NET_BUTTON;
				break;

			case INDEX_MATH_BUTTON:
				mFunctionBarButtonFlag = INDEX_MATH_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_MATH_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_MATH_BUTTON;
				break;

			case INDEX_XUHAO_BUTTON:
				mFunctionBarButtonFlag = INDEX_XUHAO_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_XUHAO_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_XUHAO_BUTTON;
				break;

			case INDEX_GREECE_BUTTON:
				mFunctionBarButtonFlag = INDEX_GREECE_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_GREECE_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_GREECE_BUTTON;
				break;

			case INDEX_PINYIN_BUTTON:
				mFunctionBarButtonFlag = INDEX_PINYIN_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_PINYIN_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_PINYIN_BUTTON;
				break;

			case INDEX_RUSSIAN_BUTTON:
				mFunctionBarButtonFlag = INDEX_RUSSIAN_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_RUSSIAN_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_RUSSIAN_BUTTON;
				break;

			case INDEX_PINGJIA_BUTTON:
				mFunctionBarButtonFlag = INDEX_PINGJIA_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_PINGJIA_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_PINGJIA_BUTTON;
				break;
				
			case INDEX_PIANJIA_BUTTON:
				mFunctionBarButtonFlag = INDEX_PIANJIA_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_PIANJIA_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_PIANJIA_BUTTON;
				break;
				
			case INDEX_KOREAN_BUTTON:
				mFunctionBarButtonFlag = INDEX_KOREAN_BUTTON;
				mToolbarAdapter.setSelectedIndex(INDEX_KOREAN_BUTTON);
				mPopupwindowContainer.mSelectedIndex = INDEX_KOREAN_BUTTON;
				break;
			}
		
		// Also runs for the two numeric positions, after their popup was dismissed.
		if(position != INDEX_EMOJI_BUTTON ) {
			mPopupwindowContainer.updateSymbolsKeyboard();		
		}
						
		// The numeric positions keep the keyboard layout they just switched to; all others return
		// the keyboard to its main view.
		if(position !=  INDEX_NUM_SYMBOL_BUTTON &&  
				position != INDEX_NUMBER_BUTTON ) {
			mKeyboardManager.backToMain();
		}	
	}

	/**
	 * Asks the toolbar to rebuild its items for the new root height.
	 */
	public void onRootHeightChanged() {
		mToolbarAdapter.notifyDataSetChanged();
	}

	public void resetToolbarPosition() {
		mToolbarList.scrollTo(0, 0);
	}

	/**
	 * The setting menu is built on first use, and rebuilt (clearing the flag) whenever
	 * CandidateUtils.isReloadSettingSkin was raised. The full-screen layer is shown on every call,
	 * then the menu is toggled: shown below the setting button if hidden, dismissed if already
	 * showing.
	 */
	private void showSettingPopWindow(View v) {
		if(mSettingPopWindow == null || CandidateUtils.isReloadSettingSkin) {
			CandidateUtils.isReloadSettingSkin = false;
			mSettingPopWindow = new ShorCutSettingWindow(mAppContext, this);
			mSettingPopWindow.paddingList();
			mSettingPopWindow.updateSkin();
		}
        buildSettingWindow();
		if(!mSettingPopWindow.isShowing()) {
			mSettingPopWindow.showAsDropDown(v);
		} else {
			mSettingPopWindow.dismiss();
		}
	}
	
	public DropDownWindow getmDropDownWindow() {
		return mDropDownWindow;
	}
	
	public boolean dropDownStatus() {
		return mDropDownWindow.isShowingPopupWindow();
	}

    /**
     * Built only once. On confirm, the finish callback closes the layer and the window and passes
     * a positive value to the resize listener's onResult. Without confirm, each reported value
     * goes to onResize while the window stays open.
     */
    private void buildHeightAdjustWindow() {

        if(mAdjustWindow == null) {
            mAdjustWindowDismissListener = new FullScreenWindow.onOutsideKeyupListener() {
                @Override
                public void onOutsideKeyup() {
                    mFullscreenWindow.dismiss();
                    mAdjustWindow.dismiss();
                }
            };

            mAdjustWindow = new RootHeightAdjustWindow(mAppContext);
            mAdjustWindow.build(mAppContext);
            mAdjustWindow.setOnFinishListener(new RootHeightAdjustWindow.onFinishListener() {
                @Override
                public void onFinished(boolean result, float value) {
                    if(result) {
                        mFullscreenWindow.dismiss();
                        mAdjustWindow.dismiss();
                        if(value > 0) {
                            ImeContext.getInstance().mKeyboardResizeListener.onResult(value);
                        }
                    } else {
                        ImeContext.getInstance().mKeyboardResizeListener.onResize(value);
                    }
                }
            });
        }
		
	}
	
	private void cleanSettingButtonBackgound() {
		mSettingBtn.setBackgroundDrawable(null);
	}
	
	/**
	 * Installs a fresh listener that closes the layer and the setting menu and clears the button
	 * colour. It then shows the layer over the whole screen from the top-left corner.
	 */
	private void buildSettingWindow() {
		mSettingWindowDismissListener = new FullScreenWindow.onOutsideKeyupListener() {
			@Override
			public void onOutsideKeyup() {
                mFullscreenWindow.dismiss();
                mSettingPopWindow.dismiss();
                cleanSettingButtonBackgound();
			}
		};

        mFullscreenWindow.setOnOutsideKeyupListener(mSettingWindowDismissListener);
		mFullscreenWindow.setOutsideTouchable(false);
		mFullscreenWindow.setWidth(ImeContext.getInstance().getScreenWidth());
		mFullscreenWindow.setHeight(ImeContext.getInstance().getScreenHeight());

		mFullscreenWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
	}

    /**
     * Created once and bound to the composing manager. Its layer listener closes the window and
     * clears the cursor button highlight. When changeUIForSelectMode(false) returns true, it also
     * sends a simulated key-up with key code 59.
     */
    private void buildCursorWindow() {
        if(mCursorWindow == null) {
            mCursorWindow = new CursorWindow(mAppContext);
            mCursorWindow.setComposingCandidateMgr(mComposingCandidatesMgr);
            mCursorWindowDismissListener = new FullScreenWindow.onOutsideKeyupListener() {
                @Override
                public void onOutsideKeyup() {
                    mFullscreenWindow.dismiss();
                    mCursorWindow.dismiss();
                    ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_CURSOR_KEYBOARD_BUTTON, false, mToolbarList);
                    if(mCursorWindow.changeUIForSelectMode(false))
                        mComposingCandidatesMgr.simulateTypingKey(59, CursorWindow.KEYEVENT_TYPE_UP);
                }
            };
        }
    }
	
	/**
	 * Installs the adjust listener and the full-screen layer before showing the height window, so
	 * an outside key-up closes both.
	 */
	private void showRootheightAdjustWindow() {
        buildHeightAdjustWindow();
        mFullscreenWindow.setOnOutsideKeyupListener(mAdjustWindowDismissListener);
		mFullscreenWindow.setWidth(ImeContext.getInstance().getScreenWidth());
		mFullscreenWindow.setHeight(ImeContext.getInstance().getScreenHeight());
        mFullscreenWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
		mAdjustWindow.show(mResources, mKeyboardManager, mAppContext);
	}
	
	/**
	 * Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK
	 * starts the skin activity in a fresh task instead of bringing back an old one.
	 */
	private void switchSkin() {
        Intent intent = new Intent(mAppContext, SelbeRioSkinActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mAppContext.startActivity(intent);
	}
	
	/**
	 * Copies the bundled share image from assets to the external files location only when that
	 * file does not exist yet, then passes it to the share helper. Any exception, including a
	 * missing asset or a null external directory, falls back to sharing without an image. Both
	 * paths send the same instrumentation event.
	 */
	private void share() {
		try {
			InputStream inputStream = mAppContext.getAssets().open("share/share.png");
			String shareImageFilePath = mAppContext.getExternalFilesDir(null).getAbsolutePath()+"share.png";
			File file = new File(shareImageFilePath);
			if(!file.exists())
				CandidateUtils.copySmallFile(inputStream, shareImageFilePath);
            Instrumentation.getInstance().sendActionInstr("share", "click");
			CandidateUtils.doShare(mAppContext, file, mAppContext.getString(R.string.share));
		} catch (Exception e) {
			e.printStackTrace();
            Instrumentation.getInstance().sendActionInstr("share", "click");
            CandidateUtils.doShare(mAppContext, null, mAppContext.getString(R.string.share));
		}
	}

    /**
     * Any failure to start the viewer, such as no activity able to handle the address, is
     * swallowed.
     */
    private void bing123() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BING123_ADDRESS));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            Instrumentation.getInstance().sendActionInstr("bing123", "click");
            mAppContext.startActivity(intent);
        } catch (Exception e) {

        }
    }
	
	/**
	 * Receives a setting-menu position. The menu and the full-screen layer are closed first,
	 * because the height-adjust option reuses that same layer with its own listener. Positions
	 * outside 0 to 3 only close the windows, and the setting button colour is cleared in every
	 * case.
	 */
	public void openSettingOption(int position) {

        if(mSettingPopWindow.isShowing()) {
			mSettingPopWindow.dismiss();
		}
        if (mFullscreenWindow.isShowing()) {
            mFullscreenWindow.dismiss();
        }

		switch (position) {
		case INDEX_SKIN_SWITCH_BUTTON:
			switchSkin();
			break;
		case INDEX_ADJUSTMENT_BUTTON:
			showRootheightAdjustWindow();
			break;
		case INDEX_SHARE_BUTTON:
			share();
			break;
		case INDEX_BING123_BUTTON:
			bing123();
			break;
		}
		cleanSettingButtonBackgound();
	}
	
	/**
	 * Unlike the other popups, this layer is only as tall as the root layout. The cursor button
	 * stays highlighted until the layer listener or closeAllPopupWindow clears it. The height
	 * handed to the window is root height minus this bar's height, for example 900 − 120 = 780.
	 * Skin data is reapplied only while CandidateUtils.isReloadCursorSkin is set.
	 */
	private void showCursorWindow() {
        buildCursorWindow();
        if(CandidateUtils.isReloadCursorSkin) {
            mCursorWindow.updateCursorWindowSkin(SkinContext.getInstance().getKeyboardSkinInfo());
        }
        mFullscreenWindow.setOnOutsideKeyupListener(mCursorWindowDismissListener);
		mFullscreenWindow.setOutsideTouchable(false);
		mFullscreenWindow.setWidth(ImeContext.getInstance().getScreenWidth());
		mFullscreenWindow.setHeight(ImeContext.getInstance().getRootLayoutHeight());

		mFullscreenWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
        ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_CURSOR_KEYBOARD_BUTTON, true, mToolbarList);

        int[] pos = new int[2];
        this.getLocationOnScreen(pos);
        mCursorWindow.show(this, ImeContext.getInstance().getRootLayoutHeight() - this.getHeight(), ImeContext.getInstance().getScreenWidth(), mAppContext.getResources());
	}

	/**
	 * Inflates the candidate row and the tool row without a parent; neither is attached here, and
	 * showCandidateView or showToolsView later adds exactly one of them. The toolbar adapter
	 * starts in function mode with no data, which the skin pass fills. The drop-down layout is
	 * inflated here but handed to DropDownWindow only in initialize.
	 */
	private void buildLayoutAndBtn() {
		mDrawToolForCandidates = DrawToolForCandidates.getInstance(mAppContext);
		mCandidatesLayout = (RelativeLayout) mInflater.inflate(
				R.layout.candidates_view, null);
		mCandidatesToolsLayout = (RelativeLayout) mInflater.inflate(
				R.layout.candidates_tools, null);
		mCandidateView = mCandidatesLayout
				.findViewById(R.id.candidate_view);
		mDividerLeft = mCandidatesToolsLayout
				.findViewById(R.id.candidates_tools_divider_left);
		mDividerRight = mCandidatesToolsLayout
				.findViewById(R.id.candidates_tools_divider_right);
		mToolbarList = mCandidatesToolsLayout
				.findViewById(R.id.candidate_toolbard_list);
		mToolbarList.setOnItemClickListener(mToolbarItemListener);
		mToolbarAdapter = new ToolsbarAdapter(mAppContext, null,
				R.layout.toolbar_list_item, R.id.toolbar_item);
		mToolbarAdapter.mIsOriginalFunctionBar = true;
		mToolbarList.setAdapter(mToolbarAdapter);
        mToolbarAdapter.setAttachedView(mToolbarList);
		mSettingBtn = mCandidatesToolsLayout
				.findViewById(R.id.ime_logo_btn);
		mImeHideBtn = mCandidatesToolsLayout
				.findViewById(R.id.ime_hide_btn);
		mSettingBtn.setOnClickListener(mToolBtnListener);
		mImeHideBtn.setOnClickListener(mToolBtnListener);
		mDropDownBtn = mCandidatesLayout.findViewById(R.id.drop_down_btn);
		mDropDownBtn.setOnClickListener(dropDownListener);
		mDropDownLayout = (RelativeLayout)mInflater.inflate(R.layout.dropdown_layout, null);
	}
    
    /**
     * The listener is recreated on every call and closes the layer and the hint, each only if it
     * is showing.
     */
    private void buildSwitchHint() {
    		mSwitchHintWindowDismissListener = new FullScreenWindow.onOutsideKeyupListener() {
    			@Override
    			public void onOutsideKeyup() {
    				if (mFullscreenWindow.isShowing()) mFullscreenWindow.dismiss();
                    if (mSwitchHint.isShowing()) mSwitchHint.dismiss();
    			}
    		};
    }

	/**
	 * Last toolbar button given the press colour in symbol mode; symbolFunctionBarEvent clears it
	 * on the next tap.
	 */
	private View beforeView;
    
    /**
     * The layer is sized to the keyboard view's height and dropped below this bar, so it covers
     * the area under the bar and leaves the toolbar with the hinted button uncovered.
     */
    private void ShowSwitchHint(View anchorButton) {
    		buildSwitchHint();
        mFullscreenWindow.setOnOutsideKeyupListener(mSwitchHintWindowDismissListener);
		mFullscreenWindow.setOutsideTouchable(false);
		mFullscreenWindow.setWidth(ImeContext.getInstance().getScreenWidth());
		mFullscreenWindow.setHeight(SelbeRio.getImeInstance().getKeyboardView().getHeight());

		mFullscreenWindow.showAsDropDown(this);
		// Place the hint centered above the given button.
		mSwitchHint = new PopupWindow(mAppContext);
        mSwitchHint.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mSwitchHint.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(mAppContext,
        		R.layout.switch_mode_hint, null);
        // Measured with UNSPECIFIED specs so its natural size is known before showing, for use in
        // the offsets.
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mSwitchHint.setContentView(view);
        mSwitchHint.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Example: a 100×80 button and a 160×50 hint give xoff = 50 − 80 = −30 and yoff = −(50 +
        // 80) = −130. This moves the hint from below the button to just above it.
        int xoff = anchorButton.getWidth()/2 - view.getMeasuredWidth()/2;
        int yoff = - (view.getMeasuredHeight() + anchorButton.getHeight());
        mSwitchHint.showAsDropDown(anchorButton, xoff, yoff);
	}

	/**
	 * Setup required information and data for custom view.
	 */
	public void initialize() {
		// Order matters here. The drop-down needs its layout before the skin pass styles it, and
		// the popup container must exist before settingForSkin pushes skin data into it.
		// setComponents must already have run, because both steps use the keyboard and composing
		// managers.
		mDropDownWindow.createDropDownWindow(mDropDownLayout, this);
		buildPopupWindow();
		settingForSkin();
        // Posted so the toolbar has laid out its items before the Chinese button is looked up; if
        // that view is not available, no hint is shown.
        post(new Runnable() {
            @Override
            public void run() {
                if (SelbeRioWrapper.getInstance().isFirstRun()) {
                    View firstButton = mToolbarAdapter.getFirstView(INDEX_CHINESE_MODE_BUTTON, mToolbarList);
                    if(firstButton != null) {
                        ShowSwitchHint(firstButton);
                        mShowScrollAnimation = true;
                    } else
                        mShowScrollAnimation = false;
                } else
                    mShowScrollAnimation = false;
            }
        });
	}
	
	private void buildPopupWindow() {
		mPopupwindowContainer = new PopupWindowContainer(mAppContext, mComposingCandidatesMgr, this, mKeyboardManager);
	}
		
	public void showSymbolsKeyboard1() {
		mPopupwindowContainer.showSymbolsKeyboard();
	}
	
	/**
	 * Add for function bar full keyboard.
	 */
	public void showSymbolsFullKeyboardFunctionbar() {
		// Mode 1 is SYMBOL_MODE with button 0 selected; defaultIndex records this so the first tap
		// on another button clears it.
		switchFunctionBar(mDrawToolForCandidates.toolbarSwitchBtnListFull, 1, 0);
		defaultIndex = 0;
	}	

	/**
	 * Add for function sudoku keyboard.
	 */
	public void showSymbolsSudokuKeyboardFunctionbar() {
		switchFunctionBar(mDrawToolForCandidates.toolbarSwitchBtnListSudoku, 1, 0);
		defaultIndex = 0;
	}
	
	public void showHelpPages() {
		mPopupwindowContainer.showHelpPages();
	}

	/**
	 * showHelpPagesTips
	 * @param index help window show location
	 */
	public void showHelpPagesTips(int index) {
		mPopupwindowContainer.showHelpPagesTips(index);	
	}
	
	public void setComponents(final KeyboardManager keyboardMgr,
			final ComposingCandidatesMgr candidateMgr) {
		mKeyboardManager = keyboardMgr;
		mComposingCandidatesMgr = candidateMgr;
	}

	/**
	 * By default, we should show emoji mode first.
	 */
	public void showEmojiWindow() {
		// Mode 0 is EMOJI_MODE. The emoji panel is placed using root height minus this bar's
		// height, and its content is refreshed after showing.
		switchFunctionBar(mDrawToolForCandidates.toolbarEmojiBtnList, 0, 0);
		mPopupwindowContainer.showEmojiKeyboard(this, ImeContext.getInstance().getRootLayoutHeight() - getHeight());
		mPopupwindowContainer.updateEmojiKeyboard();
	}

	/**
	 * Marks exactly one of the two language images active and reloads the function-mode list. Any
	 * language other than LANG_ZH is shown as English.
	 */
	public void updateLanguageImageBtn(Language language) {
		if(language == Language.LANG_ZH) {
			mDrawToolForCandidates.updateLanguageImageBtn(INDEX_CHINESE_MODE_BUTTON, true);
			mDrawToolForCandidates.updateLanguageImageBtn(INDEX_ENGLISH_MODE_BUTTON, false);
		} else {
			mDrawToolForCandidates.updateLanguageImageBtn(INDEX_CHINESE_MODE_BUTTON, false);
			mDrawToolForCandidates.updateLanguageImageBtn(INDEX_ENGLISH_MODE_BUTTON, true);
		}
		
		mToolbarAdapter.setListData(mDrawToolForCandidates.toolbarBtnList);
	}

	/*
	switch mode, FUNCITON_MODE, SMBYPL_MODE, EMOJI_MODE.
	*/
	private void switchFunctionBar(ArrayList<Drawable> data, int mode, int selectIndex) {
		mSymbolStyle = mode;

		mToolbarAdapter.setSelectedIndex(selectIndex);
		mToolbarAdapter.mIsOriginalFunctionBar = false;

		int padding = (int)mAppContext.getResources().getDimension(R.dimen.candidate_logo_padding_min);
		mSettingBtn.setPadding(padding, 0, padding, 0);
		mImeHideBtn.setPadding(padding, 0, padding, 0);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mToolbarList.getLayoutParams();
		layoutParams.width = mToolbarList.getWidth() + padding*2;
		mToolbarList.setLayoutParams(layoutParams);
        mToolbarAdapter.setAttachedView(mToolbarList);
        mToolbarAdapter.applyResources(mAppContext.getResources());
		mToolbarAdapter.setListData(data);

		mSettingBtn.setImageDrawable(mDrawToolForCandidates.mPageUpDrawable);
		mSettingBtn.setOnClickListener(mSymbolPanelListener);
		// newDrawable gives the button its own instance, so its pressed state is not shared with
		// other views that use the same StateListDrawable.
		Drawable.ConstantState cs = mDrawToolForCandidates.mFunctionBarStateDrawable.getConstantState();
		mSettingBtn.setBackgroundDrawable(cs.newDrawable());
		mImeHideBtn.setImageDrawable(mDrawToolForCandidates.mPageDownDrawable);
		mDrawToolForCandidates.updateLogoAndImeHideBtnSkin(mSettingBtn, mImeHideBtn);
		mImeHideBtn.setOnClickListener(mSymbolPanelListener);
		mToolbarList.setOnScrollChangeListener(new HorizontalListView.OnScrollChangeListener() {
			@Override
			public void CurrentMovingOffset(int offset) {
				if(mLogoAndImeHideSkinState != 1 && offset <= mToolbarAdapter.getItemWidth())  {
					mLogoAndImeHideSkinState = mDrawToolForCandidates.updateLogoAndImeHideBtnSkin(mSettingBtn, null);
				} else if(mLogoAndImeHideSkinState != 2 && offset > mToolbarAdapter.getItemWidth()*8) {
					mLogoAndImeHideSkinState = mDrawToolForCandidates.updateLogoAndImeHideBtnSkin(null, mImeHideBtn);
				} else if(mLogoAndImeHideSkinState != 3 && (offset > mToolbarAdapter.getItemWidth() && offset < mToolbarAdapter.getItemWidth()*8)) {
					mLogoAndImeHideSkinState = mDrawToolForCandidates.updateLogoAndImeHideBtnSkin(mSettingBtn, mImeHideBtn);
				}
			}
		});
	}

	/**
	 * Symbol bar with button 1 preselected, recorded in defaultIndex.
	 */
	public void switchFunctionBarTo123() {
		switchFunctionBar(mDrawToolForCandidates.toolbarSwitchBtnListFull, 1, 1);
		defaultIndex = 1;
	}
	
	/**
	 * Undoes switchFunctionBar. It clears the last symbol or emoji highlight, reloads the function
	 * list and scrolls back to the start. The edge buttons get back their logo and hide images,
	 * listeners and maximum padding. mLogoAndImeHideSkinState returns to 0, so the next symbol bar
	 * restyles on its first scroll.
	 */
	public void restoreFunctionBar() {
		mSymbolStyle = FUNCTION_MODE;
        mToolbarAdapter.mIsOriginalFunctionBar = true;
        ToolsbarAdapter.updateBackgroundForEnabledBtn(mFunctionBarButtonFlag, false, mToolbarList);
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mToolbarList.getLayoutParams();
		layoutParams.width = mToolbarList.getWidth();
		mToolbarList.setLayoutParams(layoutParams);
        mToolbarAdapter.setAttachedView(mToolbarList);
        mToolbarAdapter.applyResources(mAppContext.getResources());
		mToolbarAdapter.setListData(mDrawToolForCandidates.toolbarBtnList);
        mToolbarList.scrollTo(0);

		mSettingBtn.setImageDrawable(mDrawToolForCandidates.mLogoDrawable);
		mSettingBtn.setOnClickListener(mToolBtnListener);
		mImeHideBtn.setImageDrawable(mDrawToolForCandidates.mHideBtnDrawable);
		mImeHideBtn.setOnClickListener(mToolBtnListener);
		int padding = (int)mAppContext.getResources().getDimension(R.dimen.candidate_logo_padding_max);
		mSettingBtn.setPadding(padding, 0, padding, 0);
		mImeHideBtn.setPadding(padding, 0, padding, 0);

		mDrawToolForCandidates.updateLogoAndImeHideBtnSkin(mSettingBtn, mImeHideBtn);
		mLogoAndImeHideSkinState = 0;
	}

	
	private void hideKeyboard() {
		mComposingCandidatesMgr.clearComposingAndCandidates();
		mKeyboardManager.hideKeyboard();
	}

	/**
	 * Users can use this method to show the contents if applicable.
	 */
	public void updateCandidateViewContainer() {
		if (mComposingCandidatesMgr.getCandidatesCount() > 0 || 
				mComposingCandidatesMgr.getCharacterComposingLength() > 0) {
			showCandidateView();
		} else {
			showToolsView();
			mDropDownWindow.closeDropDownWindow();
		}
		if(mDropDownWindow.getDropDownStatus())
			updateContentInDropdownWindow();
	}
	
	private void updateContentInDropdownWindow() {
		mDropDownWindow.updateCandidatesInDropdownWindow();
	}
	
	public CandidateView getCandidateView() {
		return mCandidateView;
	}

	private void settingForSkin() {
		applySkin();
	}
	
	/**
	 * Pushes candidate skin data to the draw tool first, because the receivers and container
	 * updates below read their colours and drawables from it. Several receivers are called through
	 * static methods rather than on an instance.
	 */
	private void updateForSkinInfo(ImeCandidateSkinInfo cInfo) {
		mDrawToolForCandidates.updateSkinInfo(cInfo);
		mCandidateView.updateInfoForSkin();
		mPopupwindowContainer.updateInfoForSkin(mDrawToolForCandidates);
		mComposingCandidatesMgr.updateInfoForSkin(cInfo);
		OneVerticalPageView.updateInfoForSkin(mDrawToolForCandidates);
		ComposingView.updateInfoForSkin(mDrawToolForCandidates);
		PinyinListAdapter.updateInfoForSkin(mDrawToolForCandidates);
		TrackView.updateTrackColor(cInfo.trackColor);
		updateSkinInfoForCandContainer();// Update all the drawable for candidate container.
		updateSkinInfoForDropdownWindow(); // Update drawable for drop down window.
	}
	
	/**
	 * The language images are refreshed last, because updateAllImageDrawable has just reset the
	 * toolbar list; this reapplies the current language's marks.
	 */
	private void updateSkinInfoForCandContainer() {
		updateAllBackgroundDrawable();
		updateAllImageDrawable();
		updateFunctionBarDivider();
		updateLanguageImageBtn(mKeyboardManager.getCurLanguage());
	}
	
	private void updateSkinInfoForDropdownWindow() {
		mDropDownWindow.updateAllInfoForSkin();
	}
	
	/**
	 * Each button gets its own drawable from the shared constant state, and the same state is
	 * handed to ToolsbarAdapter for its items.
	 */
	private void updateAllBackgroundDrawable() {
		setBackgroundColor(mDrawToolForCandidates.mFunctionBarBackground);
		Drawable.ConstantState cs = mDrawToolForCandidates.mFunctionBarStateDrawable.getConstantState();
		ToolsbarAdapter.updateBackground(cs);
		ToolsbarAdapter.setEnabledBackground(mDrawToolForCandidates.mToolbarBtnEnabledBackground);
		mSettingBtn.setBackgroundDrawable(cs.newDrawable());
		mImeHideBtn.setBackgroundDrawable(cs.newDrawable());
		mDropDownBtn.setBackgroundDrawable(cs.newDrawable());
	}

	private void updateAllImageDrawable() {
		mToolbarAdapter.setListData(mDrawToolForCandidates.toolbarBtnList);
		mImeHideBtn.setImageDrawable(mDrawToolForCandidates.mHideBtnDrawable);
		mDropDownBtn.setImageDrawable(mDrawToolForCandidates.mPulldownBtnDrawable);
		mSettingBtn.setImageDrawable(mDrawToolForCandidates.mLogoDrawable);

	}
	
	private void updateFunctionBarDivider() {
		int color = mDrawToolForCandidates.mImeCandidateSkinInfo.finctionBarLineCL;
		mDividerLeft.setBackgroundColor(color);
		mDividerRight.setBackgroundColor(color);
	}

	/**
	 * The identity check means repeated calls leave the attached layout in place.
	 */
	private void showCandidateView() {
		if (mCurrentView != mCandidatesLayout) {
			removeAllViews();
			addView(mCandidatesLayout);
			mCurrentView = mCandidatesLayout;
		}
	}

	private void showToolsView() {
		if (mCurrentView != mCandidatesToolsLayout) {
			removeAllViews();
			addView(mCandidatesToolsLayout);
			mCurrentView = mCandidatesToolsLayout;
		}
	}
	
    /**
     * Full-area candidate popup. A pinyin or symbol list sits on the left, a paged candidate grid
     * on the right, and a tools strip holds back, backspace, filter and page buttons.
     * createDropDownWindow builds it from initialize, and updateCandidatesInDropdownWindow refills
     * it whenever candidates change. It implements the click callbacks of its list and pages.
     */
    public class DropDownWindow implements PinyinListAdapter.ListItemClickHelp, OneVerticalPageView.IDropdownCandidatesClickListener, UpdateBtnStatus {

    	private final KeyboardParams mKeyboardParams;

    	private final PopupWindow mPopupWindow;
    	
    	private final MeasureTool mMeasureTool;
    	
    	/**
    	 * Screen clipping is turned off so the popup can be placed freely over the root area, and
    	 * the popup declares it needs no input method.
    	 */
    	public DropDownWindow() {
    		mKeyboardParams = KeyboardParams.getInstance();
    		mPopupWindow = new PopupWindow(getContext());
    		mPopupWindow.setClippingEnabled(false);
    		mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    		mMeasureTool = MeasureTool.getInstance(getContext());
    	}

        private LinearLayout mCandidatesViewLayout;
        private VerticalPager mDropdownCandidatesView;
        private OneVerticalPageView mOneVerticalPageView;
        private LinearLayout mPinyinListViewLayout;
        private ListView mPinyinListView;
        private PinyinListAdapter mPinyinListAdapter;

        private LinearLayout mToolsView;
        private ImageButton mBackBtn;
        private ImageButton mBackspaceBtn;
        private SwitcherView mFilterButton;
        private ImageButton mPageUpBtn;
        private ImageButton mPageDownBtn;

        private DropDownController mDropDownController;
        private RelativeLayout mDropDownContainer;
        private View mParentView;
        
        /**
         * Rows per page of the candidate grid; mCol, the number of cells per row, is set each time
         * the window opens.
         */
        private final int mRow = 4;
        
        /**
         * Pixel width given to the candidate grid, used to work out how many characters fit in one
         * cell.
         */
        private int mRightCandidatesViewWidth = 0;
        
        private Language mCurrentLanguage = null;
        /**
         * True when the left list holds symbol characters instead of pinyin; a tap then commits
         * the symbol directly.
         */
        private boolean isSymbolsInList = false;
        
        /**
         * Must run once before any show or update call; it sets the content view and looks up all
         * child views.
         */
        public void createDropDownWindow(RelativeLayout container, View parent) {

            mParentView = parent;
            mDropDownContainer = container;
    		mPopupWindow.setContentView(mDropDownContainer);
            mDropDownController = new DropDownController();
            initializeView();
            setLayoutParamsForDropdownItem();
        }

        /**
         * When true, only single-character candidates are listed; the flag is reset to false on
         * every open.
         */
        private boolean mWordFiltering = false;
        private void resetWordFilter() {
            mWordFiltering = false;
            mFilterButton.setFiltering(mWordFiltering);
        }

        /**
         * The filter button is hidden while the current language is English. Columns and grid
         * width are computed before the fill, because prepareDataForDropDownCandates reads them.
         * The popup is as tall as the root layout.
         */
        public void showDropDownWindow() {
            mComposingCandidatesMgr.getmComposingViewShownController().closeCandidatePinyinViewInWindow();
            if (ImeContext.getInstance().getCurrentLanguage() == Language.LANG_EN) {
                mFilterButton.setVisibility(View.GONE);
            } else {
                mFilterButton.setVisibility(View.VISIBLE);
            }
            resetWordFilter();
            computeRowAndColumnForDropdownCandidatesView();
            mDropDownController.showDropDownWindow(ImeContext.getInstance().getRootLayoutHeight());
            updateInfoAboutCandidates();
        }
	    
        /**
         * An empty composition sends the PredCand instrumentation event; otherwise the Cand event
         * is sent.
         */
        public void updateInfoAboutCandidates() {
            Language language = ImeContext.getInstance().getCurrentLanguage();
            if(mCurrentLanguage != language)
            		mCurrentLanguage = language;
    		updateCandidatesInDropdownWindow();
        		if(mComposingCandidatesMgr.getmComposing().length() == 0)
    				Instrumentation.getInstance().sendActionInstr("PredCand", "GetMore");
            else
                Instrumentation.getInstance().sendActionInstr("Cand", "GetMore");
        }
        
        private List<ICandidate> mDropDownCandidates;
        private List<String> mShownCandidateList;
        /**
         * Rebuilds everything from scratch: the left list, a new VerticalPager and the row layout,
         * all taken from the candidates currently held by mCandidateView. With filtering on, only
         * one-character candidates are kept. The shown list can then be shorter than
         * mDropDownCandidates, and onCandidatesClick maps positions back. With no candidates, the
         * popup is dismissed.
         */
        public void updateCandidatesInDropdownWindow() {
            mComposingCandidatesMgr.getmComposingViewShownController().closeCandidatePinyinViewInWindow();
            updateListViewData();

    		initializeDropdownCandidateVeiw();
        	mDropDownCandidates = mCandidateView.getCandidates();
    		if (mDropDownCandidates != null && mDropDownCandidates.size() != 0) {
                mShownCandidateList = new ArrayList<String>();
                for(int i = 0; i < mDropDownCandidates.size(); i++) {
                    String candString = mDropDownCandidates.get(i).getShownCandidate();
                    if(candString.length() == 1 || !mWordFiltering)
                        mShownCandidateList.add(candString);
                }
    			prepareDataForDropDownCandates(mShownCandidateList);
    			renderDataToVerticalView();
                updatePageUpDownStatus();
    		} else {
    			mDropDownController.cancelShowDropDownWindow();
    		}
        }
        
        public boolean isShowingPopupWindow() {
            return mPopupWindow != null && mPopupWindow.isShowing();
    	}

        public void closeDropDownWindow() {
            if (mDropDownContainer != null) {
                mDropDownController.cancelShowDropDownWindow();
            }
        }
        
        public boolean getDropDownStatus() {
        		return mPopupWindow != null && mPopupWindow.isShowing();
        }

        private void setBackgroundForPopupWindow() {
            int popupWindowColor = mDrawToolForCandidates.mPopupWindowBackground;
            mDropDownLayout.setBackgroundColor(popupWindowColor);
        }

        /**
         * A null drawable restores the skin's plain popup colour; otherwise the custom skin
         * drawable covers the whole drop-down.
         */
        public void setDropdownCustomBackground(Drawable bg) {
            if(bg != null) {
                CompatibilityUtils.callViewSetBackground(mDropDownLayout, bg);
            } else {
                CompatibilityUtils.callViewSetBackground(mDropDownLayout, null);
                setBackgroundForPopupWindow();
            }
        }

        private void setBackgroundForToolsView() {
            int backgroundColor = mDrawToolForCandidates.mPopupWindowToolsBackground;
            mToolsView.setBackgroundColor(backgroundColor);
        }

        private void setBackgroundForPinyinView() {
            int backgroundColor = mDrawToolForCandidates.mPinyinViewBackground;
            mPinyinListView.setBackgroundColor(backgroundColor);            
            InsetDrawable listDividerDrawable = mDrawToolForCandidates.mListDividerDrawable;
            mPinyinListView.setDivider(listDividerDrawable);
            mPinyinListView.setDividerHeight(1);
            mPinyinListView.setPadding(0, 0, 0, 0);
        }

        private void initializeView() {

            mCandidatesViewLayout = mDropDownContainer.findViewById(R.id.drop_down_candidatesview);
    		initializeDropdownPinyinView();
            initializeDropdownToolsView();
        }
        
        private void initializeDropdownPinyinView() {

            mPinyinListViewLayout = mDropDownContainer.findViewById(R.id.pinyinlist_view_layout);
            mPinyinListView = mDropDownContainer.findViewById(R.id.drop_down_pinyinview);
            
            InsetDrawable listDividerDrawable = mDrawToolForCandidates.mListDividerDrawable;
            mPinyinListView.setDivider(listDividerDrawable);
            mPinyinListView.setDividerHeight(1);
        }
        
        private List<String> mCurrentShownPinyinList = new ArrayList<String>();
        /**
         * Chinese input shows the pinyin list from the composing manager and hides it when it has
         * at most one entry. Any other input hides the list. Because the list was just cleared,
         * that branch always fills it with the nine-key English symbol characters and sets
         * isSymbolsInList. The adapter is created once and rebound on every call.
         */
        private void updateListViewData() {
    		
        	if(mPinyinListAdapter == null) {
        		mPinyinListAdapter = new PinyinListAdapter(mAppContext,this, R.layout.dropdown_pinyin_textview, R.id.pinyin_text, -1);
        	}
        	mCurrentShownPinyinList.clear();
        	isSymbolsInList = false;
        	if(ImeContext.getInstance().isUsingChinese()){
            		mPinyinListViewLayout.setVisibility(View.VISIBLE);
            		mCurrentShownPinyinList = mComposingCandidatesMgr.getPinyinList();
    	        if(mCurrentShownPinyinList.isEmpty() || mCurrentShownPinyinList.size() <= 1) {
    	        		mPinyinListViewLayout.setVisibility(View.GONE);   
    	        }
        	} else {
        		mPinyinListViewLayout.setVisibility(View.GONE);
	        if(mCurrentShownPinyinList == null || mCurrentShownPinyinList.isEmpty()) {
	        	isSymbolsInList = true;
	            	mCurrentShownPinyinList = mKeyboardParams.updateListChar(KeyboardParams.ID_NINEGRID_EN);
	        }
        }

    		mPinyinListAdapter.setPinyinList(mCurrentShownPinyinList);
    		mPinyinListView.setAdapter(mPinyinListAdapter);
        }
    	
    	private void initializeDropdownCandidateVeiw() {

    		// A new pager is made for each refresh; the old one is removed from the layout here,
    		// and renderDataToVerticalView adds the new one.
    		mDropdownCandidatesView = new VerticalPager(mAppContext, this);
    		mCandidatesViewLayout.removeAllViews();
    	}

    	private int mCol;
    	/**
    	 * Six columns in full-screen mode, four otherwise.
    	 */
    	private void computeRowAndColumnForDropdownCandidatesView() {
    		mCol = ImeContext.getInstance().isFullScreenMode()?6:4;
    		computeWidthForRightCandidateView();
    	}

    	/**
    	 * Width = root width × the float stored in dropdown_candidates_percent; for example, 1000
    	 * pixels × 0.8 gives 800.
    	 */
    	private void computeWidthForRightCandidateView() {
    	    TypedValue tempVal = new TypedValue();
    		mAppContext.getResources().getValue(R.dimen.dropdown_candidates_percent, tempVal, true);
    		float percentForSymbolsView = tempVal.getFloat();
    		mRightCandidatesViewWidth = (int)(ImeContext.getInstance().getRootLayoutWidth() * percentForSymbolsView);
    	}
    	
        private void initializeDropdownToolsView() {

            mToolsView = mDropDownContainer.findViewById(R.id.dropdown_tools_layout);
            mBackBtn = mToolsView.findViewById(R.id.dropdown_tools_back);
            mBackspaceBtn = mToolsView.findViewById(R.id.dropdown_tools_backspace);
            mFilterButton = mToolsView.findViewById(R.id.dropdown_tools_filter);
            mPageUpBtn = mToolsView.findViewById(R.id.dropdown_tools_pageup);
            mPageDownBtn = mToolsView.findViewById(R.id.dropdown_tools_pagedown);

            mBackBtn.setOnClickListener(mDropDownToolsClickListener);
            mBackspaceBtn.setOnClickListener(mDropDownToolsClickListener);
            mPageDownBtn.setOnClickListener(mDropDownToolsClickListener);
            mPageUpBtn.setOnClickListener(mDropDownToolsClickListener);
            mFilterButton.setOnClickListener(mDropDownToolsClickListener);
    		// A long press deletes once immediately, then mBackspaceLongPressRunnable repeats the
    		// delete every 120 ms.
    		mBackspaceBtn.setOnLongClickListener(new View.OnLongClickListener() {
    			@Override
    			public boolean onLongClick(View v) {
                    if(mComposingCandidatesMgr != null) {
                        mComposingCandidatesMgr.onBackspace();
    				CandidateViewContainer.this.postDelayed(mBackspaceLongPressRunnable, 120);
                    }
    				return true;
    			}
    		});
            resetWordFilter();
        }
        
        /**
         * Stops rescheduling as soon as the button is no longer pressed, which ends the repeat on
         * release.
         */
        private final Runnable mBackspaceLongPressRunnable = new Runnable() {

			@Override
			public void run() {
				if(mBackspaceBtn != null && mBackspaceBtn.isPressed()) {
                    if(mComposingCandidatesMgr != null) {
                        mComposingCandidatesMgr.onBackspace();
                    }
    				CandidateViewContainer.this.postDelayed(this, 120);
				}
			}
        };
        
        private final View.OnClickListener mDropDownToolsClickListener = new View.OnClickListener() {
            public void onClick(View view) {
    	         if (view == mBackBtn) {
    	             mDropDownWindow.closeDropDownWindow();
    	         } else if (view == mBackspaceBtn) {
    	             mComposingCandidatesMgr.onBackspace();
    	         } else if (view == mPageUpBtn) {
                     mDropdownCandidatesView.pageUp();
                     updatePageUpDownStatus();
                 } else if (view == mPageDownBtn) {
                     mDropdownCandidatesView.pageDown();
                     updatePageUpDownStatus();
                 } else if (view == mFilterButton) {
                     // Toggling the filter rebuilds the grid from the full candidate list under
                     // the new rule and sends a log entry.
                     mWordFiltering = !mWordFiltering;
                     mFilterButton.setFiltering(mWordFiltering);
                     updateCandidatesInDropdownWindow();
                     mComposingCandidatesMgr.sendLog("", "click", -1, "morecand", "more cand", null);
                 }
            }
        };

        private void updateAllInfoForSkin() {
        		updateAllBtnBackgroundDrawable();
        		updateAllBtnImageDrawable();
        		setBackgroundForPopupWindow();
        		setBackgroundForPinyinView();
        		setBackgroundForToolsView();
        }
        
    	private void updateAllBtnImageDrawable() {
    		mBackBtn.setImageDrawable(mDrawToolForCandidates.mBackDrawable);
    		mBackspaceBtn.setImageDrawable(mDrawToolForCandidates.mBackspaceDrawable);
    		mPageDownBtn.setImageDrawable(mDrawToolForCandidates.mPagedownBtnDrawable);
    		mPageUpBtn.setImageDrawable(mDrawToolForCandidates.mPageupBtnDrawable);
        mFilterButton.setTextProperties(mDrawToolForCandidates.mImeCandidateSkinInfo.bottomButtonNormalCL,
                mDrawToolForCandidates.mImeCandidateSkinInfo.bottomButtonHighLightCL);
    	}
        
    	private void updateAllBtnBackgroundDrawable() {
    		StateListDrawable drawable = mDrawToolForCandidates.mFunctionBarStateDrawable;
    		mBackBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
    		mBackspaceBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
    		mPageDownBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
    		mPageUpBtn.setBackgroundDrawable(drawable.getConstantState().newDrawable());
    		mFilterButton.setBackgroundDrawable(drawable.getConstantState().newDrawable());
    	}
    	
    	/**
    	 * Places the popup at the parent view's position in its window, anchored top-left, at full
    	 * root width and the given height. If the popup is already showing it is moved with update
    	 * instead of shown again. mPositon is reused across calls.
    	 */
    	@SuppressLint("HandlerLeak")
    	private class DropDownController {
    	    
    	    private final int[] mPositon = new int[2];
    	    
    	    void showDropDownWindow(int height) {
    	        showWindow(height);
    	    }
    	    
    	    void cancelShowDropDownWindow() {
    	        if (mPopupWindow != null && mPopupWindow.isShowing()) {
    	            mPopupWindow.dismiss();
    	        }
    	    }
    	    
    		@SuppressLint("InlinedApi")
    		private void showWindow(int height) {
    			if(mParentView != null) {
    			    mParentView.getLocationInWindow(mPositon);
    			    mPopupWindow.setWidth(ImeContext.getInstance().getRootLayoutWidth());
    			    mPopupWindow.setHeight(height);
    			    if(!mPopupWindow.isShowing()) {
    			        mPopupWindow.showAtLocation(mParentView, Gravity.TOP | Gravity.START, mPositon[0], mPositon[1]);
    			    } else {
    					mPopupWindow.update(mPositon[0], mPositon[1], mPopupWindow.getWidth(), mPopupWindow.getHeight());
    			    }
    			}
    		}
        }
    	
    	/**
    	 * Zero-width children with weights split the row 15 to 85 between the left list and the
    	 * grid.
    	 */
    	private void setLayoutParamsForDropdownItem() {
    		mPinyinListViewLayout.setLayoutParams(getLayoutParams(0.15f));
    		mCandidatesViewLayout.setLayoutParams(getLayoutParams(0.85f));
    	}
    	
    	/**
    	 * Groups the rows into pages of mRow. When the running index reaches 4, 8 and so on, the
    	 * collected rows become a OneVerticalPageView and collection restarts with the current
    	 * row. The last group is always added after the loop, so 9 rows give pages of 4, 4 and 1,
    	 * while 8 rows give exactly two pages.
    	 */
    	private void renderDataToVerticalView() {
    		int index = 0;
    		List<List<Pair<String, Integer>>> pageLines = new ArrayList<List<Pair<String, Integer>>>();
    		for (int i = 0; i < mEveryLineCandidates.size(); i++) {
    			if (index != 0 && index % mRow == 0) {
    				// The copy is needed because pageLines is cleared and reused for the next page
    				// right after.
    				List<List<Pair<String, Integer>>> copyList = new ArrayList<List<Pair<String, Integer>>>(pageLines);
    				mOneVerticalPageView = new OneVerticalPageView(mAppContext, copyList, this, mCol, mRow, -1);
    				mDropdownCandidatesView.addView(mOneVerticalPageView);
    				mOneVerticalPageView = null;
    				pageLines.clear();
    				pageLines.add(mEveryLineCandidates.get(i));
    			} else {
    				pageLines.add(mEveryLineCandidates.get(i));
    			}
    			index++;
    		}
			mOneVerticalPageView = new OneVerticalPageView(mAppContext, pageLines, this, mCol, mRow, -1);
			mDropdownCandidatesView.addView(mOneVerticalPageView);
			mOneVerticalPageView = null;	
    		mCandidatesViewLayout.addView(mDropdownCandidatesView);
    	}
    	
        private LinearLayout.LayoutParams getLayoutParams(float weight) {
    			return new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,weight);
    	}

    	// 二维数组，右侧界面一共分为row行，每行col个区域，每个区域中显示(width,text);
    	private final List<List<Pair<String, Integer>>> mEveryLineCandidates = 
    			new ArrayList<List<Pair<String, Integer>>>();
    	
    	/**
    	 * Packs candidates into rows of mCol cells. MeasureTool supplies the per-cell character
    	 * limit for a cell width of grid width / mCol, and getCharacterWidth gives each candidate
    	 * a span of 1 to mCol cells. Candidates are added while the running sum fits. The first
    	 * one that overflows closes the row, which is padded and copied, and starts the next row.
    	 * Example with mCol 4 and spans 2, 1, 2: the row [2, 1] closes at sum 5, is padded to [2,
    	 * 2], and the final 2 starts a new row.
    	 */
    	private void prepareDataForDropDownCandates(List<String> candidateList){
    		mEveryLineCandidates.clear();
    		int oneSingleFormMaxTextSize = 0;
        	if(ImeContext.getInstance().isUsingChinese()){
        		oneSingleFormMaxTextSize = 
        				mMeasureTool.getMaxChineseSizeForSingleForm(mRightCandidatesViewWidth / mCol);
        	} else {
        		oneSingleFormMaxTextSize = 
        				mMeasureTool.getMaxEnglishSizeForSingleForm(mRightCandidatesViewWidth / mCol);
        	}
    		
    		int sum = 0;
    		int width = 0;
    		List<Pair<String, Integer>> oneLineList = new ArrayList<Pair<String, Integer>>();
    		for (int i = 0; i < candidateList.size(); i++) {
    			String suggestion = candidateList.get(i);
    			width = getCharacterWidth(oneSingleFormMaxTextSize,suggestion);
    			sum += width;
    			if (sum <= mCol) {
    				oneLineList.add(new Pair<String, Integer>(suggestion,width));
    			} else {
    				// The sum is reset and then given the overflowing candidate's span, so the new
    				// row starts at that width.
    				sum = 0;
    				padShortLine(oneLineList);
    				List<Pair<String, Integer>> copyList = 
    						new ArrayList<Pair<String, Integer>>(oneLineList);
    				mEveryLineCandidates.add(copyList);
    				oneLineList.clear();
    				sum = sum + width;
    				oneLineList.add(new Pair<String, Integer>(suggestion, width));
    			}
    		}
    		// oneLineList is added itself rather than a copy. It is never cleared afterwards, so
    		// the final row stays intact. The row is not widened by padShortLine.
    		mEveryLineCandidates.add(oneLineList);
    	}
    	
        /**
         * Widens one entry so that a row filling fewer than mCol cells spans exactly mCol; a row
         * with exactly mCol entries is left as is. The narrowest entry is chosen, the later one on
         * ties, and it grows by the missing cells. For example, spans [2, 1] in 4 columns sum to
         * 3, so the 1 at index 1 becomes 4 − 3 + 1 = 2.
         */
        private void padShortLine(List<Pair<String, Integer>> oneLineList){
            if (oneLineList.size() == mCol) return;
            int sum = 0;
            for(int i = 0; i < oneLineList.size(); i++){
                sum = sum + oneLineList.get(i).second;
            }
            if(sum <= mCol - 1) {
                int minLength = mCol - 1;
                int minIndex = 0;
                for(int i = 0; i < oneLineList.size(); i++) {
                    int length = oneLineList.get(i).second;
                    if( length <= minLength) {
                        minLength = length;
                        minIndex = i;
                    }
                }
                // Pair fields are final, so the entry is replaced: the widened copy is inserted
                // before the old entry, which moves to minIndex + 1 and is removed there.
                oneLineList.add(minIndex,new Pair<String, Integer>(oneLineList.get(minIndex).first, mCol - sum + minLength));
                oneLineList.remove(minIndex + 1);
            }
        }
    	
    	/**
    	 * Returns the smallest cell count i, from 1 to mCol, whose capacity limit × i holds the
    	 * string; longer strings get mCol. With a 3-character limit, a 5-character word needs 2
    	 * cells, and a 20-character word in 4 columns gets 4.
    	 */
    	private int getCharacterWidth(int oneSingleFormMaxTextSize ,String str) {
    		int length = str.length();
    		int result = mCol;
    		
    		for (int i = 1; i <= mCol; i++) {
    			if (length <= oneSingleFormMaxTextSize * i) {
    				result = i;
    				break;
    			}
    		}
    		return result;
    	}
    	
    	/**
    	 * Counts the candidates in the first index rows, which is the position in the shown list
    	 * where that row begins. An index larger than the row count yields 0.
    	 */
    	private int getStartIndexOfCurrentPage(int index){
    		int startIndex = 0;
    		if (index <= mEveryLineCandidates.size()) {
    			for (int i = 0; i < index; i++) {
    				startIndex = startIndex + mEveryLineCandidates.get(i).size();
    			}
    		}
    		return startIndex;
    	}

    	@Override
		public void onCandidatesClick(int position, int panelId) {
    		int pageIndex = mDropdownCandidatesView.getCurrentPage();
    		int startIndex = getStartIndexOfCurrentPage(pageIndex * mRow);
    		int offsetIndex = startIndex + position;
            if(mWordFiltering) {
                int filterIndex = offsetIndex;
                for (; offsetIndex < mDropDownCandidates.size(); offsetIndex++) {
                    String selected = mShownCandidateList.get(filterIndex);
                    if(selected.equals(mDropDownCandidates.get(offsetIndex).getCandidateValue())) {
                        break;
                    }
                }
            }
    		mComposingCandidatesMgr.pickCandidatesManually(offsetIndex, false);
    	}

		/**
		 * Also reachable through UpdateBtnStatus, the interface handed to each VerticalPager this
		 * window creates.
		 */
		@Override
		public void updatePageUpDownStatus() {
			if (mDropdownCandidatesView.canPageDown()) {
				setButtonEnable(mPageDownBtn);
			} else {
				setButtonUnable(mPageDownBtn);
			}
			
			if(mDropdownCandidatesView.canPageUp()) {
				setButtonEnable(mPageUpBtn);
			} else {
				setButtonUnable(mPageUpBtn);
			}
		}
		
		/**
		 * A disabled page button also stops taking clicks, and the draw tool gives it the matching
		 * disabled look.
		 */
		private void setButtonUnable(final ImageButton button) {

			button.setClickable(false);
			if (button == mPageDownBtn) {
                mDrawToolForCandidates.setUnableStateForPagedown(button);
            } else {
                 mDrawToolForCandidates.setUnableStateForPageup(button);
            }
        }

		private void setButtonEnable(final ImageButton button) {
		    button.setClickable(true);
		    if (button == mPageDownBtn) {
                mDrawToolForCandidates.setEnableStateForPagedown(button);
            } else {
                 mDrawToolForCandidates.setEnableStateForPageup(button);
            }
        }

		/**
		 * Taps on the left list: symbol entries are committed through commitSymbols, and pinyin
		 * entries are picked by their position and text.
		 */
		@Override
		public void onClick(View item, ViewGroup widget, View self,
				int cellPosition, int cellViewId, int panelId) {

			if(cellViewId == R.id.pinyin_text) {
				String pinyin = mCurrentShownPinyinList.get(cellPosition);				
				if(isSymbolsInList){
					mComposingCandidatesMgr.commitSymbols(pinyin, 1);
				} else {
					mComposingCandidatesMgr.pickPinyinManually(cellPosition, pinyin);
				}
			}
		}
	
    }

	/**
	 * Implemented by DropDownWindow, which passes itself to each VerticalPager it creates.
	 */
	public interface UpdateBtnStatus {
		void updatePageUpDownStatus();
	}
	
	/**
	 * Clears the setting button's press colour before launching; NEW_TASK is required when
	 * starting an activity from the application context.
	 */
	public void intentToActivity(Class<?> activityname) {
		cleanSettingButtonBackgound();
		Intent intent = new Intent(mAppContext, activityname);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mAppContext.startActivity(intent);
	}
	
	/**
	 * Detaching and reattaching the adapter makes the toolbar recreate its item views with the new
	 * resources; this is skipped while the draw tool has no button list. The cursor window is
	 * flagged for relayout, and an existing height window reapplies its own resources.
	 */
	public void applyResources(Resources res) {
		if(mDrawToolForCandidates.toolbarBtnList != null) {
            mToolbarAdapter.applyResources(res);
			mToolbarList.setAdapter(null);
			mToolbarList.setAdapter(mToolbarAdapter);
		}
		
		CursorWindow.relayoutFlag = true;
        if(mAdjustWindow != null)
            mAdjustWindow.applyResources();
	}
	
	/*
	================================================================================
	All about popup window
	================================================================================
	 */
	private final AdapterView.OnItemClickListener mToolbarItemListener = new AdapterView.OnItemClickListener() {
		// Routes a toolbar tap by mSymbolStyle; only function mode first closes the first-run hint
		// and its layer.
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			switch (mSymbolStyle) {
				case FUNCTION_MODE:
					hintWindowDismiss();
					originalFunctionBarEvent(position);
					break;
				case SYMBOL_MODE:
					symbolFunctionBarEvent(position);
					break;
				case EMOJI_MODE:
					emojiFunctionBarEvent(position);
					break;
			}
		}
	};

	/**
	 * True while a custom skin's drawable is applied; releaseSkinResource tears down only when it
	 * is set.
	 */
	private boolean mUsingCustomSkin = false;
	@Override
	public void onReload() {
		// Releasing first drops the previous custom background and popup resources before the new
		// skin is read.
		releaseSkinResource();
		applySkin();
	}

	@Override
	public void onReleaseResource() {
		releaseSkinResource();
	}

	private void releaseSkinResource() {
		if(mUsingCustomSkin) {
			mPopupwindowContainer.onDestory();
			setCustomBackground(null);
			mUsingCustomSkin = false;
		}
	}

	/**
	 * Reads whether the active skin is custom, pushes the candidate skin data everywhere, then
	 * sets the drop-down background to the custom drawable or back to the plain colour.
	 */
	private void applySkin() {
		mUsingCustomSkin = SkinContext.getInstance().getUsingSkin().isCustom();
		updateForSkinInfo(SkinContext.getInstance().getCandidateSkinInfo());

		if(mUsingCustomSkin) {
			Drawable d = SkinContext.getInstance().getUsingSkin().getCustomDrawable(mResources);
			setCustomBackground(d);
		} else {
			setCustomBackground(null);
		}
	}

	private void setCustomBackground(Drawable d) {
		if(mDropDownWindow != null)
			mDropDownWindow.setDropdownCustomBackground(d);
	}
	/**
	 * Builds the shared full-screen layer and the layout picker, which holds two image options in
	 * a horizontal row. A tap on either option closes the picker and the layer and clears the
	 * language button highlight. It then stores the choice (left means setKeyboardType(true)) and
	 * saves it through the keyboard manager.
	 */
	private void buildSelectionWindow() {
		mFullscreenWindow = new FullScreenWindow(mAppContext);

		mLanguageSelectWindow = new PopupWindow(mAppContext);
		// An empty BitmapDrawable gives the popup a non-null background.
		mLanguageSelectWindow.setBackgroundDrawable(new BitmapDrawable());
		mLanguageSelectLayout = new LinearLayout(mAppContext);
		mLanguageSelectLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mLanguageSelectLayout.setOrientation(LinearLayout.HORIZONTAL);

		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLanguageSelectWindow.dismiss();
				if (mKeyboardManager.getCurLanguage() == Language.LANG_ZH) {
					ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_CHINESE_MODE_BUTTON, false, mToolbarList);
					updateLanguageImageBtn(Language.LANG_ZH);
				} else if (mKeyboardManager.getCurLanguage() == Language.LANG_EN) {
					ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_ENGLISH_MODE_BUTTON, false, mToolbarList);
					updateLanguageImageBtn(Language.LANG_EN);
				}
				mFullscreenWindow.dismiss();
				if (v == mLeftOption) {
					mKeyboardManager.setKeyboardType(true);
				} else {
					mKeyboardManager.setKeyboardType(false);
				}
				mKeyboardManager.saveLanguageKeyboardSetting();
				if(mShowScrollAnimation) {
					mShowScrollAnimation = false;
				}
			}
		};
		mLeftOption = new ImageView(mAppContext);
		mRightOption = new ImageView(mAppContext);
		mLeftOption.setOnClickListener(listener);
		mRightOption.setOnClickListener(listener);

		mLanguageSelectLayout.addView(mLeftOption);
		mLanguageSelectLayout.addView(mRightOption);
		mLanguageSelectWindow.setContentView(mLanguageSelectLayout);
	}

	/**
	 * Closes every popup this bar owns and undoes the highlights they left behind. The language
	 * and cursor branches repeat the cleanup their own layer listeners perform, including the
	 * simulated key-up when the cursor window leaves select mode. Each window is checked for null
	 * first, so windows that were never created are skipped.
	 */
	public void closeAllPopupWindow() {
		mShowScrollAnimation = false;
		if(mLanguageSelectWindow != null) {
			mLanguageSelectWindow.dismiss();
			if(mKeyboardManager != null) {
				if (mKeyboardManager.getCurLanguage() == Language.LANG_ZH) {
					ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_CHINESE_MODE_BUTTON, false, mToolbarList);
					updateLanguageImageBtn(Language.LANG_ZH);
				} else if (mKeyboardManager.getCurLanguage() == Language.LANG_EN) {
					ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_ENGLISH_MODE_BUTTON, false, mToolbarList);
					updateLanguageImageBtn(Language.LANG_EN);
				}
			}
		}

		if(mFullscreenWindow != null)
			mFullscreenWindow.dismiss();

		if(mPopupwindowContainer != null)
			mPopupwindowContainer.onFinish();

		if(mDropDownWindow != null)
			mDropDownWindow.closeDropDownWindow();
		
		if(mSwitchHint != null) {
	        if(mSwitchHint.isShowing())
	            mSwitchHint.dismiss();
		}

        if(mCursorWindow != null && mCursorWindow.isShowing()) {
            mCursorWindow.dismiss();
            ToolsbarAdapter.updateBackgroundForEnabledBtn(INDEX_CURSOR_KEYBOARD_BUTTON, false, mToolbarList);
            if(mCursorWindow.changeUIForSelectMode(false))
                mComposingCandidatesMgr.simulateTypingKey(59, CursorWindow.KEYEVENT_TYPE_UP);
        }

        if(mSettingPopWindow != null && mSettingPopWindow.isShowing()) {
            mSettingPopWindow.dismiss();
            cleanSettingButtonBackgound();
        }

        if(mAdjustWindow != null && mAdjustWindow.isShowing()) {
            mAdjustWindow.dismiss();
        }
	}

	/**
	 * True when any of the listed popups or the full-screen layer is showing.
	 */
	public boolean isPopupWindowShowing() {
		boolean ret = false;
		if((mSettingPopWindow != null && mSettingPopWindow.isShowing()) ||
           (mLanguageSelectWindow != null && mLanguageSelectWindow.isShowing()) ||
           (mCursorWindow != null && mCursorWindow.isShowing()) ||
           (mFullscreenWindow != null && mFullscreenWindow.isShowing()) ||
           (mAdjustWindow != null && mAdjustWindow.isShowing()) ||
           (mPopupwindowContainer != null && mPopupwindowContainer.isShowingPopupWindow()) ||
           (mDropDownWindow != null && mDropDownWindow.isShowingPopupWindow()))
			ret = true;

		return ret;
	}
	
	/**
	 * Sizes both options as fractions of the current screen: width from the screen width, height
	 * from the screen height. Each option has its own left margin and is centred vertically. The
	 * params are created on first use and edited in place afterwards, so a changed screen size is
	 * applied each time the picker opens.
	 */
	private void relayoutSelectWindow() {
        final Resources res = mResources;
        int screenHeight = ImeContext.getInstance().getScreenHeight();
        int screenWidth = ImeContext.getInstance().getScreenWidth();
        final int btnWidth = (int)res.getFraction(R.fraction.keyboard_select_button_width, screenWidth, screenWidth);
        final int btnHeight = (int)res.getFraction(R.fraction.keyboard_select_button_height, screenHeight, screenHeight);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mLeftOption.getLayoutParams();
        if(lp == null) {
            lp = new LinearLayout.LayoutParams(btnWidth, btnHeight);
            mLeftOption.setLayoutParams(lp);
        }
        
		lp.setMargins((int)res.getFraction(R.fraction.keyboard_select_button_first_margin, screenWidth, screenWidth), 0, 0, 0);
		lp.width = btnWidth;
        lp.height = btnHeight;
        lp.gravity = Gravity.CENTER_VERTICAL;
        mLeftOption.setLayoutParams(lp);

        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)mRightOption.getLayoutParams();
        if(lp1 == null) {
            lp1 = new LinearLayout.LayoutParams(btnWidth, btnHeight);
            mRightOption.setLayoutParams(lp1);
        }

        lp1.setMargins((int)res.getFraction(R.fraction.keyboard_select_button_second_margin, screenWidth, screenWidth), 0, 0, 0);
        lp1.gravity = Gravity.CENTER_VERTICAL;
        lp1.width = btnWidth;
        lp1.height = btnHeight;
        mRightOption.setLayoutParams(lp1);
	}

	/**
	 * The keyboard id saved for the language chooses the images: Chinese ids use keyboard9 and
	 * keyboard26, others use the _en images. It also chooses which option looks selected: nine-key
	 * ids mark the left option, any other id the right. The picker spans the screen width at root
	 * height minus this bar's height and is shown below the bar over the full-screen layer.
	 */
	private void showLanguageSelectWindow(Language language) {
        relayoutSelectWindow();
		int keyboardId = mKeyboardManager.getLanguageKeyboard(language);
		ImeKeyBoardSkinInfo skinInfo = SkinContext.getInstance().getKeyboardSkinInfo();
		if (keyboardId == KeyboardParams.ID_NINEGRID_ZH || keyboardId == KeyboardParams.ID_QWERTY_ZH) {
			mLeftOption.setImageResource(R.drawable.keyboard9);
			mRightOption.setImageResource(R.drawable.keyboard26);
		} else {
			mLeftOption.setImageResource(R.drawable.keyboard9_en);
			mRightOption.setImageResource(R.drawable.keyboard26_en);
		}

		if (keyboardId == KeyboardParams.ID_NINEGRID_EN || keyboardId == KeyboardParams.ID_NINEGRID_ZH) {
			mLeftOption.setBackgroundColor(skinInfo.selectedModeBackground);
			mRightOption.setBackgroundColor(skinInfo.unselectedModeBackground);		
		} else {
			mLeftOption.setBackgroundColor(skinInfo.unselectedModeBackground);
			mRightOption.setBackgroundColor(skinInfo.selectedModeBackground);	
		}

		mLanguageSelectLayout.setBackgroundColor(skinInfo.keyModeBackgroud);
        mFullscreenWindow.setOnOutsideKeyupListener(mListener);
		mFullscreenWindow.setWidth(ImeContext.getInstance().getScreenWidth());
		mFullscreenWindow.setHeight(ImeContext.getInstance().getScreenHeight());
        mFullscreenWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
        mLanguageSelectWindow.setWidth(ImeContext.getInstance().getScreenWidth());
		mLanguageSelectWindow.setHeight(ImeContext.getInstance().getRootLayoutHeight() - this.getHeight());
		mLanguageSelectWindow.showAsDropDown(this);
	}
}
