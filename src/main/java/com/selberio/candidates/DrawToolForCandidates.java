/*
 * Caches the paints and icon drawables that the candidate bar, pinyin list and dropdown window
 * draw with, and recolors them from the current skin. The constructor loads resources and applies
 * fallback colors from resources. Each later call to updateSkinInfo stores the skin info and
 * rebuilds colors, state backgrounds and the divider from it. The instance is shared through
 * SingletonManager, and views read the public fields and getters directly. So a recolor reaches
 * every holder of the same Drawable or Paint object without any other call.
 */
package com.selberio.candidates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.widget.ImageButton;

import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.skin.ImeCandidateSkinInfo;
import com.selberio.skin.SkinContext;

import java.util.ArrayList;

// 缓存候选或者全键盘上需要用到的画笔和图片资源，并按皮肤更新其颜色
public class DrawToolForCandidates implements SingletonManager.SingletonInterface {

	// text:候选，拼音候选，缓存字体画笔
	private Paint mTextPaint;

	//text paint height
	private int mTextHeight;

	// frame:拼音候选，缓存边框画笔
	private Paint mBorderPaint;

	// input:输入串画笔
	private Paint mComposingPaint;

	// correct:纠错提示画笔
	private Paint mCorrectPaint;

	// 候选皮肤信息
	public ImeCandidateSkinInfo mImeCandidateSkinInfo;

	// 下拉窗口按钮图标
	public Drawable mBackspaceDrawable;

	public Drawable mBackDrawable;

	public Drawable mLockDrawable;

	public Drawable mUnLockDrawable;

	public Drawable mEnterDrawable;

	/**
	 * Color for the filter in its enabled look, set alongside the dropdown icons: the skin's
	 * bottom highlight color, or the normal dropdown color when no skin is set.
	 */
	public int mFilterEnabledColor;

	/**
	 * Color for the filter in its disabled look; it comes from the skin, and without a skin it
	 * falls back to the same value as mFilterEnabledColor.
	 */
	public int mFilterDisabledColor;

	// 上下翻页图标
	public Drawable mPageupBtnDrawable;

	public Drawable mPagedownBtnDrawable;

	public Drawable mHideBtnDrawable;

	public Drawable mPulldownBtnDrawable;

	// 拼音候选文字的点击状态改变
	public StateListDrawable mPinyinListTextViewStateDrawable;

	// 添加分隔线的listdivider
	public InsetDrawable mListDividerDrawable;

	// 下拉按钮的按压状态
	public StateListDrawable mDropDownBtnStateDrawable;

	// 切换栏图标
	private Drawable mNumberDrawable;
	private Drawable mSmileDrawable;
	private Drawable mEmojiDrawable;
	private Drawable mNumAndSymbolDrawable;
	private Drawable mRussianDawable;
	private Drawable mKoreanDrawable;
	private Drawable mPianJiaDrawable;
	private Drawable mPinYinDrawable;
	private Drawable mMathDrawable;
	private Drawable mNetDrawable;
	private Drawable mPingJiaDrawable;
	private Drawable mGreeceDrawable;
	private Drawable mPreferenceDrawable;
	public Drawable mPageDownDrawable;
	public Drawable mPageUpDrawable;

	// 工具栏切换按钮图标列表
	public ArrayList<Drawable> toolbarSwitchBtnListFull;
	public ArrayList<Drawable> toolbarSwitchBtnListSudoku;
	public ArrayList<Drawable> toolbarEmojiBtnList;

	// 工具栏按钮图标
	public ArrayList<Drawable> toolbarBtnList;


	// 中文/英文图标的选中与未选中状态
	private Drawable mChineseBtnDrawable;
	private Drawable mEnglishBtnDrawable;
	private Drawable mChineseBtnDrawable2;
	private Drawable mEnglishBtnDrawable2;

	// 设置按钮btn的资源
	public Drawable mLogoDrawable;

	// 皮肤图标
	private Drawable mSkinDrawable;

	//分享图标
	private Drawable mShareDrawable;

	//调整键盘大小
	private Drawable mAdjustmentDrawable;

	// bing123图标
	private Drawable mBing123Drawable;

	//光标按钮图标
	private Drawable mCursorBtnDrawable;

	/**
	 * These plain color ints are copied from the skin only in updateAllBackground, so they stay 0
	 * until the first updateSkinInfo call.
	 */
	public int mFunctionBarBackground;

	public int mPinyinViewBackground;
	public int mPopupWindowToolsBackground;

	public int mPopupWindowBackground;
	// 输入串背景色
	public int mComposingBackground;

	// 候选词按压背景
	public ColorDrawable mCandidatesViewPressBG;

	/**
	 * Rebuilt as a new object on each skin update, so a view that kept the previous object keeps
	 * the old color until it reads the field again.
	 */
	public ColorDrawable mDropdownWindowCandidatesViewPressBG;

	/**
	 * Built in updateFunctionBarBtnState; it stays null until updateSkinInfo has run once.
	 */
	public StateListDrawable mFunctionBarStateDrawable;

	// 工具栏按钮按压背景色
	public int mToolbarBtnEnabledBackground;

	/**
	 * Stroke width for the composing paint; the border paint sets its own width to the same value
	 * as a literal.
	 */
	private static final int BORDER_WIDTH = 2;

	/**
	 * Used by buildListDivider and by the fallback branches of the update methods to read
	 * resources; releaseSingleton clears it.
	 */
	private Context mContext;

	/**
	 * Returns the instance registered in SingletonManager, creating and registering it on first
	 * use. Only the first caller's context is kept; later calls ignore their argument once an
	 * instance exists.
	 */
	public static DrawToolForCandidates getInstance(Context context) {
		DrawToolForCandidates instance = (DrawToolForCandidates) SingletonManager.getInstance().getSingletonInstance(DrawToolForCandidates.class);
		if (instance == null) {
			instance = new DrawToolForCandidates(context);
			SingletonManager.getInstance().registerSingletonInstance(DrawToolForCandidates.class, instance);
		}
		return instance;
	}


	/**
	 * The order matters: updateAllDrawable calls setColorFilter on the drawables, so
	 * initAllDrawable must run first. At this point mImeCandidateSkinInfo is still null, so the
	 * fallback resource colors are applied. The state drawables and the list divider stay null
	 * until updateSkinInfo.
	 */
	private DrawToolForCandidates(Context context) {
		mContext = context;
		initAllPaint(context);
		initAllDrawable(context);
		updateAllDrawable();
	}

	@Override
	public void releaseSingleton() {
		// Only the context is dropped; the cached paints and drawables remain, and any path that
		// reads mContext (the fallback branches and buildListDivider) needs a context again.
		mContext = null;
	}

	// 输入法更换皮肤时候调用此函数更新缓存的画笔颜色
	public void updateSkinInfo(ImeCandidateSkinInfo imeCandidateSkinInfo) {
		// The field is assigned first because every update step below reads mImeCandidateSkinInfo
		// rather than the argument. The state-drawable steps and buildListDivider dereference it
		// without a null check, so a non-null skin is expected here.
		mImeCandidateSkinInfo = imeCandidateSkinInfo;
		updateAllDrawable();
		updateAllStateDrawable();
		updateAllPaint();
		updateAllBackground();
		buildListDivider(imeCandidateSkinInfo);
	}

	private void initAllPaint(Context context) {
		initBorderPaint(context);
		initTextPaint(context);
		initComposingPaint(context);
		initCorrectPaint(context);
	}

	/**
	 * Copies skin colors into the public background fields; with no skin the fields keep their
	 * previous values.
	 */
	private void updateAllBackground() {
		if ( mImeCandidateSkinInfo != null ) {
			mPopupWindowBackground = mImeCandidateSkinInfo.popupwindowBG;
			mPinyinViewBackground = mImeCandidateSkinInfo.selectPyBG;
			mPopupWindowToolsBackground = mImeCandidateSkinInfo.bottomRailing;
			mFunctionBarBackground = mImeCandidateSkinInfo.functionBarBG;
			mComposingBackground = mImeCandidateSkinInfo.inputBG;
			mToolbarBtnEnabledBackground = mImeCandidateSkinInfo.functionBarPressBtnBG;
		}
	}

	// 拼音字体初始化
	private void initComposingPaint(Context context) {
		// Text size comes from a pixel dimension, so it already matches the screen density. The
		// color is set later from the skin's input text color.
		mComposingPaint = new Paint();
		int fontSize = context.getResources().getDimensionPixelSize(
				R.dimen.pinyin_normal_height);
		mComposingPaint.setAntiAlias(true);
		mComposingPaint.setTextSize(fontSize);
		mComposingPaint.setStrokeWidth(BORDER_WIDTH);
	}

	// 纠错字体初始化
	private void initCorrectPaint(Context context) {
		// Drawn as an outline (STROKE, width 1) in a fixed resource color; no skin update touches
		// this paint.
		mCorrectPaint = new Paint();
		int fontSize = context.getResources().getDimensionPixelSize(
				R.dimen.pinyin_normal_height);
		mCorrectPaint.setAntiAlias(true);
		mCorrectPaint.setTextSize(fontSize);
		mCorrectPaint.setStrokeWidth(1);
		mCorrectPaint.setStyle(Style.STROKE);
		mCorrectPaint.setColor(context.getResources().getColor(R.color.composing_correct_color));
	}

	// 边框画笔初始化
	private void initBorderPaint(Context context) {
		// Outline paint for the pinyin table borders; its color is later replaced with the skin's
		// table line color.
		mBorderPaint = new Paint();
		mBorderPaint.setStrokeWidth(2);
		mBorderPaint.setStyle(Style.STROKE);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setColor(context.getResources().getColor(R.color.dropdown_candidatesview_divider));
	}

	// 文字画笔初始化
	private void initTextPaint(Context context) {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		int fontSize = context.getResources().getDimensionPixelSize(R.dimen.candidate_normal_height);
		mTextPaint.setTextSize(fontSize);
		mTextPaint.setStrokeWidth(0);
		// CENTER alignment means callers pass the horizontal center of a cell as the x coordinate
		// to drawText.
		mTextPaint.setTextAlign(Align.CENTER);
		mTextPaint.setColor(context.getResources().getColor(R.color.candidate_normal));
		Rect bounds = new Rect();
		// The height is measured once on a fixed two-character sample rather than per word.
		// getTextBounds returns top as a negative offset above the baseline. For example, top -30
		// and bottom 4 give mTextHeight 34. Because it is measured only here, a later size change
		// to the paint would not update it.
		String text = "必应";
		mTextPaint.getTextBounds(text, 0, text.length(), bounds);
		mTextHeight = bounds.bottom - bounds.top;
	}

	// 所有drawable初始化
	private void initAllDrawable(Context context) {

		Resources res = context.getResources();

		// All drawables are loaded once; later skin changes only change their color filters. This
		// keeps the same objects inside the toolbar lists below, so those entries recolor too.
		mLogoDrawable = res.getDrawable(R.drawable.candidates_tools_setting);
		mChineseBtnDrawable = res.getDrawable(R.drawable.chinese_mode_selected);
		mChineseBtnDrawable2 = res.getDrawable(R.drawable.chinese_mode_unselected);
		mCursorBtnDrawable = res.getDrawable(R.drawable.cursor_btn);
		mEnglishBtnDrawable = res.getDrawable(R.drawable.english_mode_selected);
		mEnglishBtnDrawable2 = res.getDrawable(R.drawable.english_mode_unselected);
		mSkinDrawable = res.getDrawable(R.drawable.candidates_tools_skin);
		mBing123Drawable = res.getDrawable(R.drawable.bing123);

        mEmojiDrawable = res.getDrawable(R.drawable.emoji_bar);
		mShareDrawable = res.getDrawable(R.drawable.share);
		mAdjustmentDrawable = res.getDrawable(R.drawable.height);

		mHideBtnDrawable = res.getDrawable(R.drawable.candidates_tools_hide);
		mPulldownBtnDrawable = res.getDrawable(R.drawable.candidates_unfold);
		mPageupBtnDrawable = res.getDrawable(R.drawable.candidates_pageup_enable);
		mPagedownBtnDrawable = res.getDrawable(R.drawable.candidates_pagedown_enable);

		// 下拉候选窗口
		mBackspaceDrawable = res.getDrawable(R.drawable.candidates_dropdown_backspace);
		mBackDrawable = res.getDrawable(R.drawable.candidates_dropdown_back);
		mLockDrawable = res.getDrawable(R.drawable.symbols_lock);
		mUnLockDrawable = res.getDrawable(R.drawable.symbols_unlock);
		mEnterDrawable = res.getDrawable(R.drawable.symbols_enter);

		mNumberDrawable = res.getDrawable(R.drawable.candidate_icon_123);
		mSmileDrawable = res.getDrawable(R.drawable.candidate_icon_smile);
		mNumAndSymbolDrawable = res.getDrawable(R.drawable.candidate_icon_num_symbol);
		mRussianDawable = res.getDrawable(R.drawable.candidate_icon_ewen);
		mKoreanDrawable = res.getDrawable(R.drawable.candidate_icon_hanwen);
		mPianJiaDrawable = res.getDrawable(R.drawable.candidate_icon_pianjia);
		mPinYinDrawable = res.getDrawable(R.drawable.candidate_icon_pinyin);
		mMathDrawable = res.getDrawable(R.drawable.candidate_icon_shuxue);
		mNetDrawable = res.getDrawable(R.drawable.candidate_icon_wangluo);
		mPingJiaDrawable = res.getDrawable(R.drawable.candidate_icon_pingjia);
		mGreeceDrawable = res.getDrawable(R.drawable.candidate_icon_xila);
		mPreferenceDrawable = res.getDrawable(R.drawable.candidate_icon_xuhao);
		mPageDownDrawable = res.getDrawable(R.drawable.candidate_icon_pagedown);
		mPageUpDrawable = res.getDrawable(R.drawable.candidate_icon_pageup);

		// The capacities match the fills: 13 switch icons per keyboard list and 2 emoji icons. The
		// toolbar list starts with the selected Chinese and English icons at positions 0 and 1,
		// which updateLanguageImageBtn later swaps.
		toolbarBtnList = new ArrayList<Drawable>(13);
		toolbarSwitchBtnListFull = new ArrayList<Drawable>(13);
		toolbarSwitchBtnListSudoku = new ArrayList<Drawable>(13);
		toolbarEmojiBtnList = new ArrayList<Drawable>(2);
		toolbarBtnList.add(mChineseBtnDrawable);
		toolbarBtnList.add(mEnglishBtnDrawable);
		toolbarBtnList.add(mEmojiDrawable);
		toolbarBtnList.add(mCursorBtnDrawable);
		toolbarEmojiBtnList.add(mEmojiDrawable);
		toolbarEmojiBtnList.add(mSmileDrawable);

		//数字和标点符号对应
		toolbarSwitchBtnListFull.add(mNumAndSymbolDrawable);
		toolbarSwitchBtnListFull.add(mNumberDrawable);
		toolbarSwitchBtnListFull.add(mEmojiDrawable);
		toolbarSwitchBtnListFull.add(mSmileDrawable);
		toolbarSwitchBtnListFull.add(mNetDrawable);
		toolbarSwitchBtnListFull.add(mMathDrawable);
		toolbarSwitchBtnListFull.add(mPreferenceDrawable);
		toolbarSwitchBtnListFull.add(mGreeceDrawable);
		toolbarSwitchBtnListFull.add(mPinYinDrawable);
		toolbarSwitchBtnListFull.add(mRussianDawable);
		toolbarSwitchBtnListFull.add(mPingJiaDrawable);
		toolbarSwitchBtnListFull.add(mPianJiaDrawable);
		toolbarSwitchBtnListFull.add(mKoreanDrawable);

		//九宫格键盘与全键盘相同，只交换前两个图标
		toolbarSwitchBtnListSudoku.addAll(toolbarSwitchBtnListFull);
		// The sudoku list has the same 13 entries as the full list with only the first two
		// exchanged. So the full list is [numAndSymbol, number, ...] while the sudoku list is
		// [number, numAndSymbol, ...].
		toolbarSwitchBtnListSudoku.set(0, mNumberDrawable);
		toolbarSwitchBtnListSudoku.set(1, mNumAndSymbolDrawable);
	}

	private void buildListDivider(ImeCandidateSkinInfo imeCandidateSkinInfo) {
		// A solid GradientDrawable in the table line color, inset by the same padding on the left
		// and right, so the divider stops short of both list edges and has no vertical inset.
		GradientDrawable ds = new GradientDrawable();
		ds.setColor(imeCandidateSkinInfo.selectPyTableLine);
		int dp = mContext.getResources().getDimensionPixelSize(R.dimen.listviewdivider_padding_bothsize);
		mListDividerDrawable = new InsetDrawable(ds, dp, 0, dp, 0);
	}

	/**
	 * The index serves both as the switch key and as the position in toolbarBtnList, so the two
	 * index constants must equal the list slots that hold the Chinese and English icons. Any other
	 * index leaves the list unchanged.
	 */
	public void updateLanguageImageBtn(int index, boolean isOn) {
		switch (index) {
			case CandidateViewContainer.INDEX_CHINESE_MODE_BUTTON:
				toolbarBtnList.set(index, isOn ? mChineseBtnDrawable : mChineseBtnDrawable2);
				break;
			case CandidateViewContainer.INDEX_ENGLISH_MODE_BUTTON:
				toolbarBtnList.set(index, isOn ? mEnglishBtnDrawable : mEnglishBtnDrawable2);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns a bitmask of the buttons that were tinted: 1 for the logo and 2 for the hide button.
	 * It returns 0 when SkinContext throws IllegalStateException. A single non-null button gets
	 * the function bar line color. When both are non-null, the later block re-tints both with the
	 * function bar button color and the result is 3. For example, passing only the hide button
	 * returns 2.
	 */
	public int updateLogoAndImeHideBtnSkin(ImageButton btnLogoImageButton1, ImageButton btnHide) {
		ImeCandidateSkinInfo info;
		int result = 0;
		try {
			info = SkinContext.getInstance().getCandidateSkinInfo();
		} catch (IllegalStateException e) {
			return result;
		}
		if (btnLogoImageButton1 != null) {
			btnLogoImageButton1.setColorFilter(info.finctionBarLineCL, PorterDuff.Mode.MULTIPLY);
			result |= 1;
		}
		if (btnHide != null) {
			btnHide.setColorFilter(info.finctionBarLineCL, PorterDuff.Mode.MULTIPLY);
			result |= 2;
		}
		if (btnHide!= null && btnLogoImageButton1 != null) {
			btnLogoImageButton1.setColorFilter(info.finctionBarBtnCL, PorterDuff.Mode.MULTIPLY);
			btnHide.setColorFilter(info.finctionBarBtnCL, PorterDuff.Mode.MULTIPLY);
			result |= 3;
		}
		return result;
	}

	public void setEnableStateForPageup(ImageButton imeHideBtn) {
		// Reads mImeCandidateSkinInfo without a null check, so updateSkinInfo must have run first.
		// All four page-state methods tint the single shared page-up or page-down drawable, so the
		// last call decides its color everywhere it is shown.
		mPageupBtnDrawable.setColorFilter(mImeCandidateSkinInfo.bottomButtonHighLightCL, PorterDuff.Mode.MULTIPLY);
		setImageDrawableForBtn(imeHideBtn, mPageupBtnDrawable);
	}

	public void setEnableStateForPagedown(ImageButton imeHideBtn) {
		mPagedownBtnDrawable.setColorFilter(mImeCandidateSkinInfo.bottomButtonHighLightCL, PorterDuff.Mode.MULTIPLY);
		setImageDrawableForBtn(imeHideBtn, mPagedownBtnDrawable);
	}

	public void setUnableStateForPageup(ImageButton imageButton) {
		mPageupBtnDrawable.setColorFilter(mImeCandidateSkinInfo.bottomButtonNormalCL, PorterDuff.Mode.MULTIPLY);
		setImageDrawableForBtn(imageButton, mPageupBtnDrawable);
	}

	public void setUnableStateForPagedown(ImageButton imageButton) {
		mPagedownBtnDrawable.setColorFilter(mImeCandidateSkinInfo.bottomButtonNormalCL, PorterDuff.Mode.MULTIPLY);
		setImageDrawableForBtn(imageButton, mPagedownBtnDrawable);
	}

	private void setImageDrawableForBtn(ImageButton imageButton, Drawable pageDowmBtnDrawable) {
		// invalidate forces a redraw even when the same drawable object is set again with only its
		// filter changed.
		imageButton.setImageDrawable(pageDowmBtnDrawable);
		imageButton.invalidate();
	}

	/**
	 * The correct paint is not included; it keeps its fixed resource color under every skin.
	 */
	private void updateAllPaint() {
		updateTextPaint();
		updateBorderPaint();
		updateComposingPaint();
	}

	private void updateComposingPaint() {
		if ( mImeCandidateSkinInfo != null )
			mComposingPaint.setColor(mImeCandidateSkinInfo.inputTextCL);
	}

	private void updateTextPaint() {
		if ( mImeCandidateSkinInfo != null )
			mTextPaint.setColor(mImeCandidateSkinInfo.candidatePhraseCL);
	}

	private void updateBorderPaint() {
		if ( mImeCandidateSkinInfo != null )
			mBorderPaint.setColor(mImeCandidateSkinInfo.selectPyTableLine);
	}

	private void updateAllStateDrawable() {
		updateSelectingHighlightDrawable();
		updateFunctionBarBtnState();
		updatePinyinListTextViewState();
		updatePullDownBtnState();
	}

	// 更新候选词选中的背景色
	private void updateSelectingHighlightDrawable() {

		// Both press backgrounds are new ColorDrawable objects on every skin update; views must
		// re-read these fields to pick up the new colors.
		mCandidatesViewPressBG = new ColorDrawable(mImeCandidateSkinInfo.pressCandidatePhraseBG);
		mDropdownWindowCandidatesViewPressBG = new ColorDrawable(mImeCandidateSkinInfo.selectCandidateListBG);
	}

	// 功能栏按钮的按压状态
	private void updateFunctionBarBtnState() {

		// A StateListDrawable uses the first state set that matches, so the pressed and focused
		// entries come before the WILD_CARD catch-all. Color 0 has zero alpha, so the default
		// state draws nothing.
		mFunctionBarStateDrawable =  new StateListDrawable();

		final int enableColorLevel1 = mImeCandidateSkinInfo.functionBarPressBtnBG;
		final int defaultColor = 0;

		Drawable drawable1 = new ColorDrawable(enableColorLevel1);

		//enabledButton
		mFunctionBarStateDrawable.addState(new int[] { android.R.attr.state_pressed }, drawable1);
		mFunctionBarStateDrawable.addState(new int[] { android.R.attr.state_focused }, drawable1);
		mFunctionBarStateDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(defaultColor));

	}

	// 拼音文字的按压颜色改变
	private void updatePinyinListTextViewState() {
		// Same layout as the function bar states, but using the skin's pinyin press background for
		// the pressed and focused states and transparent otherwise.
		mPinyinListTextViewStateDrawable = new StateListDrawable();

		final int enableColorLevel1 = mImeCandidateSkinInfo.selectPyPressBG;

		final int defaultColor = 0;

		mPinyinListTextViewStateDrawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(enableColorLevel1));
		mPinyinListTextViewStateDrawable.addState(new int[] { android.R.attr.state_focused },
				new ColorDrawable(enableColorLevel1));
		mPinyinListTextViewStateDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(defaultColor));
	}

	// 下拉按钮的按压状态
	private void updatePullDownBtnState() {
		// Built from the same skin color as the pinyin list states, but as a separate
		// StateListDrawable. A view can then use its own copy while the list text views use
		// theirs.
		mDropDownBtnStateDrawable = new StateListDrawable();

		final int enableColorLevel1 = mImeCandidateSkinInfo.selectPyPressBG;

		final int defaultColor = 0;

		mDropDownBtnStateDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(
				enableColorLevel1));
		mDropDownBtnStateDrawable.addState(new int[] { android.R.attr.state_focused },
				new ColorDrawable(enableColorLevel1));
		mDropDownBtnStateDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(defaultColor));
	}

	/**
	 * Runs both from the constructor, with no skin and resource fallbacks, and from
	 * updateSkinInfo, with skin colors.
	 */
	private void updateAllDrawable() {
		updatePullDownBtnDrawable();
		updateDropdownBtnDrawable();
		updateFunctionBarAllDrawable();
	}

	/**
	 * MULTIPLY scales each icon pixel by the filter color, so white icon art takes the skin color
	 * while transparent pixels stay transparent. With a skin, the unselected Chinese and English
	 * icons get the normal button color and the selected ones get the pressed color. In the
	 * fallback branch, the selected icons are given no filter.
	 */
	private void updateFunctionBarAllDrawable() {
		if ( mImeCandidateSkinInfo != null ) {
			int normalColor = mImeCandidateSkinInfo.finctionBarBtnCL;

			mLogoDrawable.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			mChineseBtnDrawable2.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			mEnglishBtnDrawable2.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			mCursorBtnDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			//调整键盘大小图标受颜色影响
			mAdjustmentDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mSkinDrawable.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			mBing123Drawable.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			mHideBtnDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			//emoji收到颜色影响
			mEmojiDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mShareDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);

			mAdjustmentDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);

			mNumAndSymbolDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mNumberDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mSmileDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPageDownDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPageUpDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mNetDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mMathDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPreferenceDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mGreeceDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mKoreanDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPingJiaDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPianJiaDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mRussianDawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPinYinDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			int pressedColor = mImeCandidateSkinInfo.functionBarPressBtnCL;
			mChineseBtnDrawable.setColorFilter(pressedColor,Mode.MULTIPLY);
			mEnglishBtnDrawable.setColorFilter(pressedColor,Mode.MULTIPLY);
		} else {
			int normalColor = mContext.getResources().getColor(R.color.candidates_btn_normal);
			mLogoDrawable.setColorFilter(normalColor, Mode.MULTIPLY);
			mChineseBtnDrawable2.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			mCursorBtnDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			//调整键盘大小图标受颜色影响
			mAdjustmentDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mEnglishBtnDrawable2.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			mSkinDrawable.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			//emoji收到颜色影响
			mEmojiDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mShareDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mBing123Drawable.setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
			mHideBtnDrawable.setColorFilter(normalColor,Mode.MULTIPLY);
			mNumAndSymbolDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mNumberDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mSmileDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPageDownDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPageUpDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mNetDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mMathDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPreferenceDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mGreeceDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mKoreanDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPingJiaDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPianJiaDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mRussianDawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
			mPinYinDrawable.setColorFilter(normalColor,PorterDuff.Mode.MULTIPLY);
		}
	}

	private void updatePullDownBtnDrawable() {
		if ( mImeCandidateSkinInfo != null ) {
			// The pull-down icon has its own skin color, separate from the function bar icons.
			int normalColorLevel1 = mImeCandidateSkinInfo.candidatePullDownButtonCL;
			mPulldownBtnDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
		} else {
			int normalColorLevel1 = mContext.getResources().getColor(R.color.candidate_normal);
			mPulldownBtnDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
		}
	}

	private void updateDropdownBtnDrawable() {
		if ( mImeCandidateSkinInfo != null ) {
			int normalColorLevel1 = mImeCandidateSkinInfo.bottomButtonHighLightCL;
            // The back icon's color comes from the keyboard skin's shift-key selection color
            // rather than the candidate skin. This requires SkinContext to provide keyboard skin
            // info whenever a candidate skin is set.
            int recommandColor = SkinContext.getInstance().getKeyboardSkinInfo().selectShiftKey;

			mPageupBtnDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mPagedownBtnDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mBackspaceDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mFilterEnabledColor = normalColorLevel1;
			mFilterDisabledColor = mImeCandidateSkinInfo.selectPyBottomBtn;
			mBackDrawable.setColorFilter(recommandColor, Mode.MULTIPLY);
			mLockDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mUnLockDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mEnterDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
		} else {
			// Without a skin, every dropdown icon except back uses the normal pinyin color, and
			// both filter colors collapse to that same value.
			int normalColorLevel1 = mContext.getResources().getColor(R.color.dropdown_pinyin_normal);
			int recommandColor = mContext.getResources().getColor(R.color.dropdown_pinyin_recommand);

			mPageupBtnDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mPagedownBtnDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mBackspaceDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mFilterEnabledColor = normalColorLevel1;
			mFilterDisabledColor = normalColorLevel1;
			mBackDrawable.setColorFilter(recommandColor, Mode.MULTIPLY);
			mLockDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mUnLockDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
			mEnterDrawable.setColorFilter(normalColorLevel1, Mode.MULTIPLY);
		}
	}

	/**
	 * The getters return the shared Paint objects themselves, so a caller that changes one changes
	 * it for every other user until the next skin update resets its color.
	 */
	public Paint getTextPaint() {
		return mTextPaint;
	}

	public Paint getBorderPaint() {
		return mBorderPaint;
	}

	public Paint getComposingPaint() {
		return mComposingPaint;
	}

	public Paint getCorrectPaint() {
		return mCorrectPaint;
	}

	/**
	 * Height in pixels of the sample text at the candidate text size, measured once in
	 * initTextPaint.
	 */
	public int getTextHeight() {
		return mTextHeight;
	}
}
