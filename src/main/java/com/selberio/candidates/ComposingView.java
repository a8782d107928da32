/*
 * Draws the input method's pinyin composing string and keeps track of touches on it. The text can
 * have a translucent highlight behind the chosen pinyin, a cursor line, an underline under the
 * last component, ovals around corrected letters and a cloud status icon after the text. The
 * measured width is the text plus a slot for the icon, capped at three eighths of the screen
 * width; longer text scrolls sideways when dragged and jumps to its tail when new composing
 * arrives. Paint and font metrics are static and come from updateInfoForSkin, and onMeasure and
 * onDraw query the ComposingCandidatesMgr from setComponent without a null check, so both must be
 * set before the first layout. The nested BackgroundStringFilter holds the highlighted pinyin plus
 * a stack of groups taken out on candidate selection, which releases put back in reverse order.
 */
package com.selberio.candidates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selberio.engines.UrlEngine;
import com.selberio.ime.ComposingCandidatesMgr;
import com.selberio.ime.R;
import com.selberio.ime.TwoStroke;
import com.selberio.module.cloud.CloudService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ComposingView extends View {
    /**
     * Translucent fill (alpha 125 of 255) shared by the persistent pinyin highlight and the
     * one-shot touch highlight.
     */
    private static final int BACKGROUND_COLOR = Color.argb(125, 135, 206, 255);

    /**
     * When false, drawCloudCandidateStatusIcon returns at once and no cloud icon is drawn.
     */
    private static final boolean SHOW_CLOUD_ICON = true;

    /**
     * Shared by every instance and assigned only in updateInfoForSkin; until that runs it is null
     * and any measure or draw fails.
     */
    private static Paint mPaint;
    private static Paint.FontMetricsInt mFmi;
    private static float mMeasuredLengthOfLetterA;
    /**
     * Width of one apostrophe in the composing paint, used as the gap between the text and the
     * cloud icon.
     */
    private static float mCloudGap;
    private static int mColorCloudCand;

    /**
     * Reused by getNeedBackgroundWidth on every draw to avoid allocating; its length is reset to
     * zero at the start of each use.
     */
    private final StringBuilder mBuilder = new StringBuilder("");
    private String mComposing;
    /**
     * Uptime in milliseconds at which the loading animation began; 0 means not started, and
     * resetCloudCandidate returns it to 0.
     */
    private long mCloudLoadingStart;

    /**
     * X of the last ACTION_DOWN in view coordinates, the origin for both move thresholds.
     */
    float moveStartX = 0;

    /**
     * Becomes true once the current gesture moves past a threshold, which turns ACTION_UP into a
     * scroll end rather than a tap; cleared at the end of every ACTION_UP.
     */
    private boolean mHasMovePinyin = false;

    /**
     * Upper bound of the measured width; past it the text scrolls instead of widening the view.
     */
    private int mMaxViewWidth = 0;
    /**
     * Length of the composing last given to setComposingForView; appendComposingForView keeps this
     * prefix and replaces whatever follows it.
     */
    private int mValidCompLength = 0;

    private boolean mIsCloudEngineReady = false;
    /**
     * onMeasure and resetCloudCandidate both set this to CC_HIDE, so a status from
     * setCloudCandidateStatus stays in effect only until the next measure pass or reset.
     */
    private CloudService.CloudStatus mCloudIconStatus = CloudService.CloudStatus.CC_HIDE;

    /**
     * Icon slot size is the larger of the static icon and the loading movie in each dimension, so
     * both states fit the same space.
     */
    private int mCloudIconWidth = 0;
    private int mCloudIconHeight = 0;

    public static Paint getmPaint() {
        return mPaint;
    }

    public String getmComposing() {
        return mComposing;
    }

    private static float sDrawUnderlineY;
    private float mDownLineStartX;
    private float mDownLineWidth;

    /**
     * Parallel lists rebuilt on each draw: entry i holds the left x and the width of the i-th
     * corrected letter, and together they give one oval.
     */
    private List<Float> mCorrectedPositionStartList = new ArrayList<Float>();
    private List<Float> mCorrectedLetterWidthList = new ArrayList<Float>();
    private static float mComposingViewHeight;
    private static Paint mCorrectPaint;

    private ComposingCandidatesMgr mComposingCandidatesMgr;
    /**
     * Created in a field initializer, which runs after the View constructor, so getContext() is
     * already available.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A manual drag cancels the pending jump to the tail, so the next measure keeps the
            // user's scroll position.
            mNeedScrollToTail = false;
            int sx = getScrollX();
            sx += distanceX;
            // Scroll is not bounded here; ACTION_UP clamps it back into 0..getMaxScrollX().
            scrollTo(sx, 0);
            invalidate();
            return true;
        }
    });

    // Records the pinyin strings to highlight and the strings reserved when candidates are selected,
    // so they can be restored when the selection is released.
    private final BackgroundStringFilter mBackgroundStringFilter = new BackgroundStringFilter();
    /**
     * Measured width after the cap; 0 when there is no composing.
     */
    private float mViewWidth = 0;
    private float mTextWidth = 0;
    /**
     * Text width plus icon slot before the cap; its excess over mMaxViewWidth is the scroll range.
     */
    private float mRealViewWidth = 0;
    /**
     * Left x of the tapped letter run, also used as the x of the append cursor after a tap past
     * the text end.
     */
    private float mbackgroundStartX;
    /**
     * The run of letters around the last tap, bounded by characters that UrlEngine.isABC rejects.
     */
    private String mbackgroundString;
    private boolean mIsSelectSinglePinyin;
    /**
     * Stroke-list entries that follow the selected pinyin, computed by calIndexOfStrokeList; the
     * public setter can overwrite it.
     */
    private int mReserveLength;
    private int mSelectPinyinStartIndex;
    /**
     * Letters after the tapped run; drawCursorLineInsert counts this many letters back from the
     * end to place the insert cursor.
     */
    private int mResLengthOfMComposing;
    /**
     * One-shot flag: onDraw paints the touch highlight once and clears it, so a later redraw
     * without a new tap leaves it out.
     */
    private boolean mNeedHighLightSelectedPinyin;

    /**
     * Set by new composing, cleared by a drag, so onMeasure scrolls to the tail only for fresh
     * input.
     */
    private boolean mNeedScrollToTail = false;
    private boolean mNeedShowCursorLine = false;
    private boolean mNeedShowDownLine = false;
    private boolean mNeedShowPlaceHolder = false;
    private boolean mNeedShowCorrectFlag = false;


    private Drawable mHighlightBackground;
    private Movie mCloudLoading;
    private Drawable mCloudIcon;

    /**
     * Whether the pinyin selected by touch is a single-letter pinyin.
     */
    public boolean ismIsSelectSinglePinyin() {
        return mIsSelectSinglePinyin;
    }

    /**
     * Caps the width from screen size, builds the highlight drawable and loads both cloud icon
     * states so their slot size is known before the first measure.
     */
    public ComposingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final Resources res = context.getResources();
        int width = res.getDisplayMetrics().widthPixels;
        // Integer math: a 1080-pixel-wide screen gives 3 * 1080 / 8 = 405.
        mMaxViewWidth = 3 * width / 8;

        mHighlightBackground = new ColorDrawable(BACKGROUND_COLOR);
        mCloudLoading = Movie.decodeStream(res.openRawResource(R.drawable.cloud_candidate_loading));
        mCloudIcon = res.getDrawable(R.drawable.cloud_candidate_result);

        mCloudIconWidth = Math.max(mCloudIcon.getIntrinsicWidth(), mCloudLoading.width());
        mCloudIconHeight = Math.max(mCloudIcon.getIntrinsicHeight(), mCloudLoading.height());
    }

    public int getmReserveLength() {
        return mReserveLength;
    }

    /**
     * Overwrites the value that calIndexOfStrokeList derives from a tap.
     */
    public void setmReserveLength(int mReserveLength) {
        this.mReserveLength = mReserveLength;
    }

    /**
     * Get the background string
     */
    public String getBackgroundString() {
        return mbackgroundString;
    }

    /**
     * Set whether to show the down line under the last composing component.
     */
    public void setmNeedShowDownLine(boolean needShowDownLine) {
        this.mNeedShowDownLine = needShowDownLine;
    }

    /**
     * The append cursor is drawn only when the manager is not in insert mode; ACTION_DOWN clears
     * this again.
     */
    public void setmNeedShowCursorLine(boolean needShowCursorLine) {
        this.mNeedShowCursorLine = needShowCursorLine;
    }

    public void setNeedShowCorrectFlag(boolean needShowCorrectFlag) {
        mNeedShowCorrectFlag = needShowCorrectFlag;
    }


    public void setComponent(ComposingCandidatesMgr composingCandidatesMgr) {
        mComposingCandidatesMgr = composingCandidatesMgr;
    }

    /**
     * Static, so a skin change applies to every instance; it must run before any instance is
     * measured or drawn.
     */
    public static void updateInfoForSkin(DrawToolForCandidates drawToolForCandidates) {
        mPaint = drawToolForCandidates.getComposingPaint();
        mFmi = mPaint.getFontMetricsInt();
        mMeasuredLengthOfLetterA = mPaint.measureText("a");
        mColorCloudCand = mPaint.getColor();

        mCloudGap = mPaint.measureText("'");
        // The int font metrics give integer division, then the descent is added. With top -30,
        // ascent -26 and descent 7: 56 / 2 + 7 = 35, one descent below the text baseline of 28
        // that onDraw uses.
        sDrawUnderlineY = -(mFmi.top + mFmi.ascent) / 2 + mFmi.descent;
        // Full line height from the font; with bottom 8 and top -30 the view is 38 pixels tall
        // whatever the measure spec says.
        mComposingViewHeight = mFmi.bottom - mFmi.top;
        mCorrectPaint = drawToolForCandidates.getCorrectPaint();
    }

    /**
     * Replaces the text outright and relayouts, because the width depends on the text.
     */
    public void setComposingForView(String composing) {
        mComposing = composing;

        // IMF may process the composing as preferred options, e.g., qingtin -> qinting,
        // so record the new composing length
        mValidCompLength = mComposing.length();

        mNeedScrollToTail = true;
        requestLayout();
        invalidate();
    }

    /**
     * Drops the text, highlight history and cloud state and scrolls home; the next measure gives a
     * zero width.
     */
    public void clearComposingForView() {
        mComposing = null;
        mNeedScrollToTail = false;
        mBackgroundStringFilter.clearAllRecord();

        mValidCompLength = 0;

        scrollTo(0, 0);

        resetCloudCandidate();

        requestLayout();
    }

    public void appendComposingForView(String composing) {

        // If the composing to view has already been processed as preferred
        // options, keep the processed part and append to it.
        if (mComposing == null || mValidCompLength == 0 || mComposing.length() < mValidCompLength) {
            mComposing = composing;
        } else {
            mComposing = mComposing.substring(0, mValidCompLength).concat(composing);
        }

        mNeedScrollToTail = true;

        resetCloudCandidate();
        requestLayout();
        invalidate();
    }

    // Add string to mBackgroundStringFilter and notify
    // system to update view
    public void addStringToFilter(String string) {
        // Add string to mBackgroundStringFilter
        mBackgroundStringFilter.addStringToFilter(string);

        // Notify update
        invalidate();
    }

    /**
     * Backspace can go to the filter only while at least one highlighted pinyin remains.
     */
    public boolean canBackSpace() {
        return mBackgroundStringFilter.hasBackgroundString();
    }

    public void onBackspace() {
        // Remove last string from mBackgroundStringFilter
        mBackgroundStringFilter.onBackspace();

        // Notify update
        resetCloudCandidate();
        requestLayout();
        invalidate();
    }

    /**
     * Moves the head highlights that cover removeComposing onto the reserve stack and relayouts,
     * since the highlight width changes.
     */
    public void onSelectCandidates(String removeComposing) {
        mBackgroundStringFilter.onSelectCandidates(removeComposing);

        // Notify update
        resetCloudCandidate();
        requestLayout();
        invalidate();
    }

    /**
     * Puts back the most recently reserved group at the head of the highlight list.
     */
    public void onReleaseCandidates() {
        mBackgroundStringFilter.onReleaseCandidates();

        // Notify update
        resetCloudCandidate();
        requestLayout();
        invalidate();
    }


    /**
     * Returns the filter's live list, not a copy, so a change made by the caller changes what is
     * highlighted.
     */
    public List<String> getBackgroundList() {
        return mBackgroundStringFilter.highlightStringList;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Cloud readiness is read afresh on each measure and decides both the icon slot here and
        // the icon drawing in onDraw.
        mIsCloudEngineReady = mComposingCandidatesMgr.isCloudEngineReady();
        mCloudIconStatus = CloudService.CloudStatus.CC_HIDE;

        float height = mComposingViewHeight;

        if (mComposing == null || mComposing.length() == 0) {
            mViewWidth = 0;
            mTextWidth = 0;

            resetCloudCandidate();
        } else {
            mTextWidth = mPaint.measureText(mComposing);

            // The trailing slot is the icon plus the gap when the cloud engine is ready, else the
            // width of "a" as padding.
            float cloudIcon;
            if (mIsCloudEngineReady) {
                cloudIcon = (float) mCloudIconWidth + mCloudGap;
            } else {
                cloudIcon = mMeasuredLengthOfLetterA;
            }

            mRealViewWidth = mTextWidth + cloudIcon;

            // Example: text 500, icon 40, gap 6 gives 546 > 405, so the width is 405 and the tail
            // scroll is 141; text 300 gives 346, used as is, and the scroll returns to 0.
            if (mRealViewWidth > mMaxViewWidth) {
                mViewWidth = mMaxViewWidth;
                // Only fresh input jumps to the tail; after a drag the current scroll is kept.
                if (mNeedScrollToTail) {
                    scrollTo(getMaxScrollX(), 0);
                }
            } else {
                mViewWidth = mRealViewWidth;
                scrollTo(0, 0);
            }
        }
			/* Without composing the view width is zero. */
        setMeasuredDimension((int) mViewWidth, (int) height);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Baseline halfway down from top plus ascent, e.g. (30 + 26) / 2 = 28; the underline y in
        // updateInfoForSkin adds the descent to this.
        float y = -(mFmi.ascent + mFmi.top) / 2;

        // Backgrounds come first so the text is drawn over them.
        if (mBackgroundStringFilter.highlightStringList.size() > 0)
            drawBackground(canvas);

        if (mNeedHighLightSelectedPinyin == true) {
            drawBackgroundForTouch(canvas);
            mNeedHighLightSelectedPinyin = false;
        }

        // Insert mode wins over the append cursor; only one cursor line is drawn.
        if (mComposingCandidatesMgr.ismIsInsertPinyin())
            drawCursorLineInsert(canvas);
        else if (mNeedShowCursorLine) {
            drawCursorLineAppend(canvas);
        }

        if (mComposing != null && mComposing.length() > 0) {
            canvas.drawText(mComposing, 0, y, mPaint);
        }


			/* Draw underline  use boolean switch */
        if ((TwoStroke.getInstance().isDuplexEnable() || TwoStroke.getInstance().isTwoStrokeEnable()) && mNeedShowDownLine) {
            drawDownLine(canvas);
        }
			/* Draw elliptical frame  use boolean switch */
        if (mNeedShowCorrectFlag) {
            drawCorrectedTag(canvas);
        }

        // The icon sits one gap after the text and is centered vertically: a 38-pixel view with a
        // 30-pixel icon puts it at y 4.
        if (mIsCloudEngineReady && mTextWidth > 0) {
            float cloudX = getComposingTextWidth(mComposing) + mCloudGap;
            float cloudY = (mComposingViewHeight - mCloudIconHeight) / 2;
            drawCloudCandidateStatusIcon(canvas, cloudX, cloudY);
        }
    }


    private void calDownLineStartLocation() {
			/*
				Compute the start and width of the down line under the last composing component.
				A start of -1 means no down line is drawn.
			*/
        if (mComposing == null || mComposing == "")
            mDownLineStartX = -1;
        else {
            // Becomes true once any component is longer than one character; if none is, no
            // underline is drawn.
            boolean flag = false;
            List<String> list = mComposingCandidatesMgr.getmComposingViewComponentList();
            int size = list.size();
            if (size == 0) {
                mDownLineStartX = -1;
                return;
            }

            for (String str : list) {
                if (str.length() > 1) {
                    flag = true;
                    break;
                }
            }

            if (flag == false) {
                mDownLineStartX = -1;
                return;
            }

            // The last component is assumed to end the composing, so its start is the composing
            // length minus its length.
            String target = list.get(size - 1);

            int index;

            if (target == null) {
                index = mComposing.length();
            } else {
                index = mComposing.length() - target.length();
            }

            // A last component that does not occur anywhere in the composing also yields no
            // underline.
            if (mComposing.indexOf(target) == -1)    //invalid index, draw no down slash line in the view.
                index = -1;

            // Example: composing "ni'hao" with last component "hao" gives index 3, a start of
            // measureText("ni'") and a width of measureText("hao").
            if (index < 0)
                mDownLineStartX = -1;

            else if (index == 0)
                mDownLineStartX = 0;
            else
                mDownLineStartX = mPaint.measureText(mComposing.substring(0, index));

            mDownLineWidth = mPaint.measureText(target);
        }
    }

    private void calCorrectFlagStartLocations() {
        // Positions refer to the manager's shown composing, not mComposing, and each must lie
        // inside it or substring throws.
        String typingStr = mComposingCandidatesMgr.getShownComposing();
        List<Integer> correctedLetterPosition = mComposingCandidatesMgr.GetCorrectedLetterPosition();

        // When the shown composing is null the lists from the previous draw are kept and drawn
        // again.
        if (typingStr != null) {
            // Init the position and letter width list
            mCorrectedPositionStartList = new ArrayList<Float>();
            mCorrectedLetterWidthList = new ArrayList<Float>();

            // Calculate position and letter width
            String startStr;
            String widthStr;
            // Example: "zhongguo" with position 2 gives start measureText("zh") and width
            // measureText("o").
            for (int pos : correctedLetterPosition) {
                startStr = typingStr.substring(0, pos);
                widthStr = typingStr.substring(pos, pos + 1);
                mCorrectedPositionStartList.add(mPaint.measureText(startStr));
                mCorrectedLetterWidthList.add(mPaint.measureText(widthStr));
            }
        }
    }

    /**
     * touchX is in content coordinates, with the scroll already added, so it matches prefix widths
     * measured from 0.
     */
    private void calTouchIndexOfMComposing(float touchX) {
        float key = 0;
        int indexComposing = 0;
        int indexComposingABC = -1;
        char tempChar;
        int composingLen = mComposing.length();

        // Grows the prefix one character at a time until its width reaches touchX; that character
        // is the one under the finger.
        for (int i = 0; i < composingLen; i++) {
            tempChar = mComposing.charAt(i);
            // indexComposingABC ends as the zero-based count of non-apostrophe letters up to and
            // including the touched character.
            if (tempChar != '\'' && UrlEngine.isABC(tempChar)) {
                indexComposingABC++;
            }

            key = mPaint.measureText(mComposing.substring(0, i + 1));
            if (key >= touchX) {
                indexComposing = i;
                // A tap on an apostrophe is moved back to the letter before it.
                if (tempChar == '\'')
                    indexComposing--;
                break;
            }
        }
        calBackgroundString(indexComposing, indexComposingABC, composingLen);
    }

    /**
     * Widens the touched index both ways over characters that UrlEngine.isABC accepts, giving the
     * run [tempStart, tempEnd).
     */
    private void calBackgroundString(int indexComposing, int indexComposingABC, int composingLen) {
        int cnt;
        int i;
        int tempStart = 0, tempEnd = composingLen;
        for (i = indexComposing; i >= 0; i--) {
            if (UrlEngine.isABC(mComposing.charAt(i)))
                continue;

            tempStart = i + 1;
            break;
        }

        for (i = indexComposing; i < composingLen; i++) {
            if (UrlEngine.isABC(mComposing.charAt(i)))
                continue;

            tempEnd = i;
            break;
        }
        // Example: six characters with the third rejected by isABC and a tap at index 4 give
        // tempStart 3 and tempEnd 6, so the run is the last three characters and cnt is 1.
        mbackgroundStartX = mPaint.measureText(mComposing.substring(0, tempStart));
        mbackgroundString = mComposing.substring(tempStart, tempEnd);

        // Counts letters after the run; drawCursorLineInsert uses this count later to find the
        // insert cursor.
        mResLengthOfMComposing = 0;
        for (i = tempEnd; i < mComposing.length(); i++) {
            if (UrlEngine.isABC(mComposing.charAt(i)))
                mResLengthOfMComposing++;
        }


        // Offset of the touched letter inside its run, used to step back to the run start for
        // single-letter components.
        cnt = indexComposing - tempStart;
        calIndexOfStrokeList(indexComposingABC, cnt);
    }

    private void calIndexOfStrokeList(int indexComposingABC, int cnt) {
			/* The index of the background string in mstrokeList, for undo restore the mStrokelist, when user select candidates*/
        List<String> copyList = new ArrayList<String>(mComposingCandidatesMgr.getmComposingViewComponentList());
        int copyListSize = copyList.size();
        String item;
        // Leading view components beyond the composing component list are skipped, so the walk
        // starts at the first one that is still being composed.
        int indexCopylist = copyListSize - mComposingCandidatesMgr.getmComposingComponentList().size();
        int numSplit = 0;

        int tempIndex = 0;
        // Adds component lengths until they pass the touched letter index; apostrophe separators
        // are counted but add no length, because they have no stroke-list entry.
        for (int i = indexCopylist; i < copyListSize; i++) {
            item = copyList.get(i);
            int itemLen = 0;

            if (item.equals("'")) {
                // Separators are not part of the stroke list
                numSplit++;
                continue;
            } else {
                itemLen = item.length();
            }

            tempIndex += itemLen;
            // If no component passes the letter index, indexCopylist stays at the starting offset.
            if (tempIndex > indexComposingABC) {
                indexCopylist = i;
                break;
            }
        }

        // Removing the separators seen turns the view-list index into a stroke-list index.
        indexCopylist -= numSplit;
        int indexStrokeList = indexCopylist;

        // If the found component is one letter, each letter is its own entry, so the index steps
        // back cnt to the start of the run.
        if (copyList.get(indexStrokeList + numSplit).length() == 1) {
            mIsSelectSinglePinyin = true;
            indexStrokeList -= cnt;
        } else {
            mIsSelectSinglePinyin = false;
        }

        mSelectPinyinStartIndex = indexStrokeList;

        // Example: stroke list size 5 and start 2 give 5 - 2 - 1 = 2 entries after a multi-letter
        // pinyin; a single-letter run of length 3 gives 5 - 2 - 3 = 0.
        mReserveLength = mComposingCandidatesMgr.getmStrokeList().size() - mSelectPinyinStartIndex;
        if (mIsSelectSinglePinyin) {
            mReserveLength -= mbackgroundString.length();
        } else {
            mReserveLength--;
        }

        mComposingCandidatesMgr.setmSelectPinyinIndex(indexStrokeList);
    }

    private void calMaskLocation(float touchX) {
			/*
			 * Select the pinyin under the touch position: calculate its index in the composing,
			 * leave insert mode, mark the pinyin as touched, show the candidate pinyin window
			 * and highlight the selected pinyin.
			 */
        calTouchIndexOfMComposing(touchX);

        mComposingCandidatesMgr.setmIsInsertPinyin(false);
        mComposingCandidatesMgr.setmIsTouchPinyin(true);
        // Any exception from showing the pinyin window is swallowed; the replace flag is then left
        // unset but the highlight is still drawn.
        try {
            mComposingCandidatesMgr.getmComposingViewShownController().showCandidatePinyinInWindow();
            mComposingCandidatesMgr.setmIsReplaceSelectedPinyin(true);
        } catch (Exception e) {
            // do nothing
        }
        mNeedHighLightSelectedPinyin = true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // When the detector reports the event handled, such as a scroll step, the state machine
        // below does not run.
        if (mGestureDetector.onTouchEvent(event))
            return true;

        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                float lastX = event.getX();

                if (mHasMovePinyin == false) {
                    // A second movement check at release uses a threshold that widens to the icon
                    // slot while the icon is visible.
                    mHasMovePinyin = isInComposingTextRange(lastX);
                }

                int sx = getScrollX();
					/* while scrolling to the bounds of view, use scrollTo() to cancel the scroll animation.*/
                sx = (sx < 0) ? 0 : sx;
                sx = (sx + mViewWidth > mRealViewWidth) ? getMaxScrollX() : sx;
                scrollTo(sx, 0);
					/* No scrolling had happened */
                if (mHasMovePinyin == false && mComposingCandidatesMgr.ismNeedShowCandidatePinyin() && mComposingCandidatesMgr.getmCandidateViewContainer().getmDropDownWindow().isShowingPopupWindow() == false) {
                    if (TwoStroke.getInstance().isTwoStrokeEnable()) {
                        // Tap selection is active only in two-stroke mode, and the tap x is moved
                        // into content coordinates.
                        float touchX = lastX + sx;
                        float composingStartX = getCharacterWidth();
                        float composingEndX;
                        if (mComposing == null) {
                            composingEndX = 0;
                        } else {
                            composingEndX = mPaint.measureText(mComposing);
                        }

                        // A tap past the end of the text puts an append cursor at the end and
                        // leaves insert and replace modes.
                        if (touchX >= composingEndX) {
								/* Touch behind the composing shows the cursor line at its end. */
                            mbackgroundStartX = composingEndX;
                            mNeedShowCursorLine = true;
                            invalidate();

                            mComposingCandidatesMgr.setmIsInsertPinyin(false);
                            mComposingCandidatesMgr.setmIsReplaceSelectedPinyin(false);

                            mNeedHighLightSelectedPinyin = false;
                        } else if (touchX >= composingStartX) {
                            calMaskLocation(touchX);
                            invalidate();
                        }
                    }
                } else {
                    requestLayout();
                }
                mHasMovePinyin = false;
                break;
            case MotionEvent.ACTION_DOWN:
                // Both move thresholds measure from here.
                moveStartX = event.getX();
                mNeedShowCursorLine = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
						/* A slide longer than one letter counts as a move.*/
                if (mHasMovePinyin == false) {
                    lastX = event.getX();

                    if (Math.abs(lastX - moveStartX) > mMeasuredLengthOfLetterA) {
                        mHasMovePinyin = true;
                    }
                }
                invalidate();
                break;
            default:
                break;
        }
        // Every event is consumed, so the parent never receives touches on this view.
        return true;
    }

    /**
     * Despite its name, this reports whether the finger moved from the down point farther than the
     * tap tolerance.
     */
    private final boolean isInComposingTextRange(float lastX) {
        boolean ret = false;

        // compute tap offset
        final float tapOffset;
        // The tolerance is the icon slot while the icon is visible, else the width of "a".
        if (mIsCloudEngineReady && mCloudIconStatus != CloudService.CloudStatus.CC_HIDE) {
            tapOffset = mCloudIconWidth + mCloudGap;
        } else {
            tapOffset = mMeasuredLengthOfLetterA;
        }
			/* moved farther than the tap offset */
        if (Math.abs(lastX - moveStartX) > tapOffset) {
            ret = true;
        }
        return ret;
    }

    /**
     * Scroll range: the part of the content that does not fit, e.g. 546 - 405 = 141.
     */
    private final int getMaxScrollX() {
        return (int) (mRealViewWidth - mMaxViewWidth);
    }

    public int getBackgorundListSize() {
        return mBackgroundStringFilter.highlightStringList.size();
    }

    /**
     * Draws the cursor line at the insert position in insert pinyin mode.
     */
    private void drawCursorLineInsert(Canvas canvas) {

        if (mResLengthOfMComposing < 0) {
            return;
        }
			/* Find the position in mComposing that is followed by mResLengthOfMComposing letters,
			*  skipping back over an apostrophe.
			*/
        int tempEndIndex = mComposing.length() - mResLengthOfMComposing;
        if (tempEndIndex < 0) {
            return;
        }
        char tempChar;
        int cnt = 0;
        // Counts letters back from the end; stopping where the count reaches
        // mResLengthOfMComposing leaves the cursor just before those trailing letters.
        for (int i = mComposing.length() - 1; i >= 0; i--) {
            tempChar = mComposing.charAt(i);

            if (UrlEngine.isABC(tempChar))
                cnt++;

            if (cnt == mResLengthOfMComposing) {
                tempEndIndex = i;
                break;
            }
        }
        // If the index falls on an apostrophe, it steps back one so that the apostrophe stays left
        // of the cursor.
        if (tempEndIndex < mComposing.length() && mComposing.charAt(tempEndIndex) == '\'')
            tempEndIndex--;

			/* Draw the cursor line.*/
        float tempStartX = mPaint.measureText(mComposing.substring(0, tempEndIndex));
        canvas.save();
        canvas.drawLine(tempStartX, 0, tempStartX, mComposingViewHeight, mPaint);
        canvas.restore();
    }

    private void drawDownLine(Canvas canvas) {
        calDownLineStartLocation();
			/*
				have valid down line to display
			 */
        if (mDownLineStartX < 0)
            return;

        // In placeholder mode the line moves past the last component and gets a fixed width of 50
        // pixels.
        if (mNeedShowPlaceHolder) {
            mDownLineStartX += mDownLineWidth;
            mDownLineWidth = 50;
        }
        canvas.save();
        canvas.drawLine(mDownLineStartX, sDrawUnderlineY, mDownLineStartX + mDownLineWidth, sDrawUnderlineY, mPaint);
        canvas.restore();
    }

    private void drawCorrectedTag(Canvas canvas) {
        calCorrectFlagStartLocations();

        if (mCorrectedPositionStartList == null || mCorrectedPositionStartList.size() == 0) {
            return;
        }

        RectF oval = new RectF(0, 0, 0, 0);
        float pos, width;

        // Draw an ellipse for each character that has been changed
        for (int index = 0; index < mCorrectedPositionStartList.size(); index++) {
            pos = mCorrectedPositionStartList.get(index);
            width = mCorrectedLetterWidthList.get(index);
            // Each oval spans its letter's width, inset 5 pixels from top and bottom; a 38-pixel
            // view gives y 5 to 33.
            oval.set(pos, 5, pos + width, mComposingViewHeight - 5);
            canvas.drawOval(oval, mCorrectPaint);
        }
    }

    private void drawCursorLineAppend(Canvas canvas) {
        canvas.save();
        // Uses mbackgroundStartX, which the tap handler sets to the text end before asking for
        // this line.
        canvas.drawLine(mbackgroundStartX, 0, mbackgroundStartX, mComposingViewHeight, mPaint);
        canvas.restore();
    }

    private void drawBackground(Canvas canvas) {
			/*
				The background starts after the confirmed Chinese characters
			*/
        int xStart = (int) getCharacterWidth();

			/*
				Calculate the width of the highlighted pinyin
			*/
        float backgroundLength = getNeedBackgroundWidth();
        mHighlightBackground.setBounds(xStart, 0, (int) backgroundLength + xStart, (int) mComposingViewHeight);

        canvas.save();
        // Clipping to the same rect keeps the drawable strictly inside the highlight area.
        canvas.clipRect(xStart, 0, (int) backgroundLength + xStart, (int) mComposingViewHeight);
        mHighlightBackground.draw(canvas);
        canvas.restore();
    }

    private void drawBackgroundForTouch(Canvas canvas) {
			/* Draw the backgorund for the selected pinyin */
        float backgroundLength = mPaint.measureText(mbackgroundString);
        mHighlightBackground.setBounds((int) mbackgroundStartX, 0, (int) mbackgroundStartX + (int) backgroundLength, (int) mComposingViewHeight);
        canvas.save();
        canvas.clipRect((int) mbackgroundStartX, 0, (int) mbackgroundStartX + (int) backgroundLength, (int) mComposingViewHeight);
        mHighlightBackground.draw(canvas);
        canvas.restore();
    }

    private float getCharacterWidth() {
			/*  If the character is null, then the width is 0.
			*/
        final String characterString = mComposingCandidatesMgr.getCharacter();

        // The width of the confirmed characters, 0 when the manager has none.
        return characterString == null ? 0 : mPaint.measureText(characterString);
    }

    /**
     * Background width means the width of string which need to drawn background, built from the
     * highlighted pinyin strings and the apostrophes between them in the composing.
     *
     * @return Width of string
     */
    private float getNeedBackgroundWidth() {

        // Rebuilds the highlighted text from the filter list, re-inserting each apostrophe that
        // follows a highlighted pinyin in the composing.
        mBuilder.setLength(0);

        final int characterLen = mComposingCandidatesMgr.getCharacterLength();
        final int totalLen = mComposing.length();

        // Pick up composing string which is after character.
        final String pinyinPart;

			/* Guard against a character length outside the composing.
			 */
        if (characterLen > totalLen || characterLen < 0) {
            pinyinPart = "";
        } else {
            pinyinPart = mComposing.substring(characterLen);
        }
        int pinyinPartLength = totalLen - characterLen;

        if (pinyinPartLength > 0) {
            final List<String> pinyinList = mBackgroundStringFilter.highlightStringList;
            final int size = pinyinList.size();

            String pinyin;
            int currentLength = 0;
            // Example: no confirmed characters, composing "ni'hao" and list ["ni","hao"] give
            // "ni", an apostrophe at 2, then "hao", so the highlight measures "ni'hao".
            for (int i = 0; i < size; ++i) {
                pinyin = pinyinList.get(i);
                mBuilder.append(pinyin);
                currentLength += pinyin.length();

                if (currentLength < pinyinPartLength) {
                    if (pinyinPart.charAt(currentLength) == '\'') {
                        mBuilder.append("'");
                        currentLength++;
                    }
                }
            }
        }

        // When the cloud engine is ready and the icon shows, the highlight also covers the icon
        // and gap.
        if (mBuilder.length() > 0) {
            // The icon slot is added to the width only while the icon is visible, so the highlight
            // then covers the icon too.
            if (!mIsCloudEngineReady || mCloudIconStatus == CloudService.CloudStatus.CC_HIDE) {
                return mPaint.measureText(mBuilder.toString());
            }
            if (mCloudIconStatus != CloudService.CloudStatus.CC_HIDE) {
                return mCloudIconWidth + mCloudGap + mPaint.measureText(mBuilder.toString());
            }
        }
        return 0;
    }

    private void drawCloudCandidateStatusIcon(Canvas canvas, float x, float y) {
        if (!SHOW_CLOUD_ICON || mCloudIconStatus == CloudService.CloudStatus.CC_HIDE) {
            return;
        }

        Paint iconColorFilterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconColorFilterPaint.setColor(mColorCloudCand);
        // SRC_IN keeps the icon's shape and fills it with the composing text color.
        iconColorFilterPaint.setColorFilter(new PorterDuffColorFilter(mColorCloudCand, PorterDuff.Mode.SRC_IN));

        if (mCloudIconStatus == CloudService.CloudStatus.CC_LOADING) {
            canvas.translate(x, y);
            // Canvas.translate(x, y) only translates original coordinate
            // system, we still need to save and restore.
            canvas.save();
            final long now = SystemClock.uptimeMillis();
            if (mCloudLoadingStart == 0) {
                mCloudLoadingStart = now;
            }
            // Picks the frame by elapsed time modulo the movie duration: with duration 1000 and
            // 2350 ms elapsed it shows frame 350.
            final int relTime = (int) ((now - mCloudLoadingStart) % mCloudLoading.duration());
            mCloudLoading.setTime(relTime);
            mCloudLoading.draw(canvas, 0, 0, iconColorFilterPaint);
            canvas.restore();
            canvas.translate(-x, -y);

            // Invalidating on every loading frame keeps the animation going until the status
            // changes.
            invalidate();
        } else {
            canvas.translate(x, y);
            // Canvas.translate(x, y) only translates original coordinate
            // system, we still need to save and restore.
            canvas.save();
            // Drawn at its own size at the translated origin.
            mCloudIcon.setBounds(0, 0, mCloudIcon.getIntrinsicWidth(), mCloudIcon.getIntrinsicHeight());
            mCloudIcon.setColorFilter(mColorCloudCand, PorterDuff.Mode.SRC_IN);
            mCloudIcon.draw(canvas);
            canvas.restore();
            canvas.translate(-x, -y);
        }
    }

    private void resetCloudCandidate() {
        mCloudIconStatus = CloudService.CloudStatus.CC_HIDE;
        mCloudLoadingStart = 0;
    }

    /**
     * Each known state redraws; CC_HIDE also resets the animation start.
     */
    public void setCloudCandidateStatus(CloudService.CloudStatus status) {
        mCloudIconStatus = status;
        switch (status) {
            case CC_HIDE:
                resetCloudCandidate();
                invalidate();
                break;
            case CC_LOADING:
                invalidate();
                break;
            case CC_FINISHED:
                invalidate();
                break;

            default:
                break;
        }
    }

    /**
     * Width of the given text, 0 for null or empty text.
     */
    private float getComposingTextWidth(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        return mPaint.measureText(text);
    }

    /**
     * Highlighted pinyin in order, plus a stack of groups removed on candidate selection, so that
     * selections can be undone in reverse order.
     */
    public static class BackgroundStringFilter {
        // List used to store the string which filtered by filter class
        private List<String> highlightStringList = new LinkedList<>();
        /**
         * Stack of removed groups; the last group added is the first one restored.
         */
        private List<List<String>> mReservedPinyinList = new LinkedList<>();

        /**
         * Add a String to current filter list
         *
         * @param string The String who will be added to current filter list
         */
        public void addStringToFilter(String string) {
            highlightStringList.add(string);
        }

        /**
         * Remove last String item from current filter list, then filter list will be renewed
         */
        public void onBackspace() {
            // Drops the newest highlight; an empty list stays unchanged.
            int size = highlightStringList.size();
            if (size > 0) {
                highlightStringList.remove(size - 1);
            }
        }

        /**
         * Clear current pinyin list
         */
        public void clearCurrentPinyinList() {
            highlightStringList.clear();
        }

        /**
         * Get the current filter list size
         *
         * @return The size of current filter list
         */
        public int getBackgroundStringSize() {
            return highlightStringList.size();
        }

        /**
         * Remove strings from the head of the current filter list until their total length reaches
         * the length of the String param, then save them as one entry into the reserve list.
         */
        public void onSelectCandidates(String removeString) {
            int backSpaceStringLength = 0;
            List<String> copyList = new LinkedList<>();
            // Removes whole head items until their total length reaches the removed text length.
            // Example: ["ni","hao","ma"] with "nihao" moves ["ni","hao"] and leaves ["ma"]. An
            // item longer than the text is still moved whole.
            while (backSpaceStringLength < removeString.length() && highlightStringList.size() > 0) {
                String backspaceString = highlightStringList.remove(0);
                backSpaceStringLength += backspaceString.length();
                copyList.add(backspaceString);
            }

            // A group is pushed even when it is empty, so a later release pops it and restores
            // nothing.
            mReservedPinyinList.add(copyList);
        }

        /**
         * Restore the filter list reserved by the latest select operation
         */
        public void onReleaseCandidates() {
            int size = mReservedPinyinList.size();
            if (size > 0) {
                // Release puts the latest selected group back at the head of the current list.
                List<String> object = mReservedPinyinList.remove(size - 1);
                if (highlightStringList == null) {
                    highlightStringList = new LinkedList<>(object);
                } else {
                    // Restores the group at the head, in front of anything highlighted since it
                    // was removed.
                    highlightStringList.addAll(0, object);
                }
            }
        }

        /**
         * Clear current filter list and filtered list queue
         */
        public void clearAllRecord() {
            // Clears both the current highlights and every reserved group, so earlier selections
            // can no longer be released.
            highlightStringList.clear();
            mReservedPinyinList.clear();
        }

        public boolean hasBackgroundString() {
            return !highlightStringList.isEmpty();
        }
    }

}
