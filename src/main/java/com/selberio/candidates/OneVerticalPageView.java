/*
 * Draws one page of dropdown candidates as a grid of mRow by mCol cells, where each candidate
 * spans the number of columns given by its pair's integer, and reports taps to a listener. The
 * static paints and the highlight drawable come from updateInfoForSkin and must be set before any
 * drawing; setGiveIndicates also reads the text paint. onMeasure sizes the cells, onDraw paints
 * the highlight and then the grid, text and emoji bitmaps. onTouchEvent maps a press to a flat
 * candidate index through getIndex and calls onCandidatesClick on release, unless a scroll or
 * clearHighlight reset the selection in between.
 */
package com.selberio.candidates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selberio.ime.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OneVerticalPageView extends View {

    private static final String INDICATE_STRING = "英";
    /**
     * Grid size; the second constructor overwrites these defaults, and updateFormInfo divides by
     * both, so neither may be zero.
     */
    private int mRow = 4;
    private int mCol = 4;
    private int mSingleFormWidth = 0;
    private int mSingleFormHeight = 0;

    private static final int STARTX = 0;
    private static final int STARTY = 0;

    private static final int INVALID_TYPE_INDEX = -1;

    /**
     * Pressed-cell background from the skin, shared by every instance; drawHighlight sets its
     * bounds before each draw.
     */
    private static ColorDrawable mSelectionHeight;

    private int mMeasuredWidth;
    private int mMeasuredHeight;

    /**
     * Touch point of the current press, -1 when there is none; while mScrolled is true no
     * highlight is drawn and no click fires.
     */
    private int mTouchX = -1;
    private int mTouchY = -1;
    private boolean mScrolled = true;

    private GestureDetector mGestureDetector;

    private boolean mNeedIndicates = false;

    private IDropdownCandidatesClickListener mDropDownWindow;

    /**
     * Shared by all instances and replaced by updateInfoForSkin; drawForm may shrink the text size
     * for one cell and restores the normal size after every cell.
     */
    private static Paint mTextPaint;
    private static Paint mBorderPaint;
    private Paint mIndicatePaint;

    private static int mTextHeight;

    /**
     * Same value as "no selection", so onTouchEvent treats a touch below the filled rows like no
     * touch at all.
     */
    private static final int OUT_OF_BOUNDS = -1;
    private MeasureTool mMeasureTool;
    private int mPanelId;
    private int mSelectedIndex = -1;
    /**
     * Rows of candidates: first is the text, second the number of columns it spans; flat indexes
     * count pairs row by row.
     */
    private List<List<Pair<String, Integer>>> mList;
    private BitmapFactory.Options option;

    private boolean mIsEmoji;

    private String mEmojiImagePath;
    /**
     * Decoded emoji bitmaps per drawn row, indexed like mList, with null where a cell holds no
     * emoji; drawForm appends one row list per row it draws.
     */
    private List<List<Bitmap>> emojiRowBitmapList;

    public OneVerticalPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Indicators stay off until setGiveIndicates is called.
     */
    public OneVerticalPageView(Context context, List<List<Pair<String, Integer>>> list,
            IDropdownCandidatesClickListener dropDownWindow, int col, int row, int panelId) {
        super(context, null);

        mRow = row;
        mCol = col;
        mList = list;
        mPanelId = panelId;

        mDropDownWindow = dropDownWindow;
        mMeasureTool = MeasureTool.getInstance(context);

        mNeedIndicates = false;
        mIndicatePaint = null;

        // A scroll drops the pending selection, so ACTION_UP fires no click and drawHighlight
        // draws nothing; onScroll returning true also makes onTouchEvent stop early.
        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
                        mScrolled = true;
                        mSelectedIndex = -1;
                        return true;
                    }
                });

        // Emoji assets are decoded as 360 dpi images scaled to the screen density, e.g. a 60 px
        // asset comes out 80 px on a 480 dpi display.
        option = new BitmapFactory.Options();
        option.inTargetDensity = getContext().getResources().getDisplayMetrics().densityDpi;
        option.inDensity = 360;
        emojiRowBitmapList = new ArrayList(mList.size());
        requestLayout();
    }

    /**
     * Copies the color of the static text paint, so updateInfoForSkin must have run first; alpha
     * 175 of 255 dims the indicator.
     */
    public void setGiveIndicates() {
        mNeedIndicates = true;
        mIndicatePaint = new Paint();
        mIndicatePaint.setColor(mTextPaint.getColor());
        mIndicatePaint.setAlpha(175);
        invalidate();
    }

    /**
     * Static, so one call restyles every page at once.
     */
    public static void updateInfoForSkin(DrawToolForCandidates drawToolForCandidates) {
        mTextPaint = drawToolForCandidates.getTextPaint();
        mBorderPaint = drawToolForCandidates.getBorderPaint();
        mTextHeight = drawToolForCandidates.getTextHeight();
        mSelectionHeight = drawToolForCandidates.mDropdownWindowCandidatesViewPressBG;
    }

    /**
     * Takes the spec sizes whatever their mode and recomputes the cell size from them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
        updateFormInfo();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null == mList || 0 == mList.size())
            return;

        drawHighlight(canvas);
        drawForm(canvas);
    }

    /**
     * Maps the touch point to a grid cell, then walks that row's spans to find the candidate
     * covering the touched column. With spans 1, 2, 1 and a touch in column 2, the first span
     * covers only column 0 and tCol becomes 1; the second covers columns 1 and 2, giving startX =
     * w and endX = 3w.
     */
    private void drawHighlight(Canvas canvas) {
        if (mScrolled == true || -1 == mSelectedIndex) {
            return;
        }

        int startX = 0;
        int endX = 0;
        // touched col index in all
        int realCol = mTouchX / mSingleFormWidth;
        // touched row index in all
        int realRow = mTouchY / mSingleFormHeight;
        int startY = realRow * mSingleFormHeight;
        // last row
        int endY = 0;
        // The last row reaches the full measured height so it takes the remainder of the integer
        // division in updateFormInfo.
        if (realRow == mRow - 1) {
            endY = mMeasuredHeight;
        } else {
            endY = startY + mSingleFormHeight;
        }

        int j;

        // touch index col in list
        int tCol = 0;
        for (j = 0; j < mList.get(realRow).size(); j++) {
            int colIndex = mList.get(realRow).get(j).second;
            if (realCol >= tCol && realCol < (tCol + colIndex)) {
                startX = tCol * mSingleFormWidth;
                endX = (tCol + colIndex) * mSingleFormWidth;
                break;
            }
            tCol += colIndex;
        }

        // The drawable is drawn at the cell origin, clipped to the cell; translating back
        // afterwards puts drawForm in view coordinates again, since save came after the first
        // translate.
        canvas.translate(startX, startY);
        canvas.save();

        Rect highLightRect = new Rect(0, 0, endX - startX, endY - startY);
        canvas.clipRect(highLightRect);
        mSelectionHeight.setBounds(highLightRect);
        mSelectionHeight.draw(canvas);
        canvas.restore();
        canvas.translate(startX * -1, startY * -1);
        return;
    }

    /**
     * Integer division: 403 px over 4 rows gives 100 px cells, and drawing gives the 3 px left
     * over to the last row.
     */
    private void updateFormInfo() {
        mSingleFormHeight = mMeasuredHeight / mRow;
        mSingleFormWidth = mMeasuredWidth / mCol;
    }

    /**
     * Draws the outer border, then for each row every candidate cell with a divider at its right
     * edge and a row divider below unless at the bottom; the second loop then draws the lines of
     * cells with no candidate.
     */
    private void drawForm(Canvas canvas) {
        int startX = 0;
        int startY = 0;

        int endX = 0;
        int endY = 0;

        String candidates;
        int i, j;

        canvas.drawRect(STARTX, STARTY, STARTX + mMeasuredWidth, STARTY + mMeasuredHeight,
                mBorderPaint);

        for (i = 0; i < mList.size(); i++) {
            List<Bitmap> emojiColBitmapList = new ArrayList(mList.size());
            startX = 0;
            endY = startY + mSingleFormHeight;
            // Snaps the row end to the bottom when within mRow pixels, which covers the division
            // remainder: with 403 px and 4 rows, row 4 ends at 400, and |400 - 403| = 3 <= 4 gives
            // 403.
            if (Math.abs(endY - mMeasuredHeight) <= mRow) {
                endY = mMeasuredHeight;
            }
            for (j = 0; j < mList.get(i).size(); j++) {
                Log.i("test", mList.get(i).size() + "..........");
                emojiColBitmapList.add(null);
                int colIndex = mList.get(i).get(j).second;
                candidates = mList.get(i).get(j).first;

                endX = startX + mSingleFormWidth * colIndex;

                // emoji candidates carry the image name after the split char
                if (candidates.indexOf("\u3181") > -1) {
                    mIsEmoji = true;
                    // The text after the separator names the asset emoji/emoji_<name>.png.
                    mEmojiImagePath = candidates.split("\u3181")[1];
                } else {
                    mIsEmoji = false;
                }

                int abbr_start_x = startX;
                int abbr_start_y = startY;
                int abbr_end_y = endY;

                int textX = getDrawTextX(abbr_start_x, endX);
                float textY = getDrawTextY(abbr_start_y, endY);

                // The indicator goes in the top right corner of the cell.
                if (isNeedIndicates(candidates)) {
                    drawIndicates(canvas, endX, abbr_start_y);
                }
                boolean hasAbbrevation = false;

                // Only candidates spanning the whole width are resized: too wide at normal size
                // switches the paint to the small size, and still too wide at small size draws an
                // abbreviation instead.
                if (colIndex == mCol) {
                    int candidatesWidth = mMeasureTool.getWidthForNormalTextSize(candidates);
                    if (candidatesWidth > mMeasuredWidth) {
                        mTextPaint.setTextSize(mMeasureTool.getSmallTextSize());
                        if (mMeasureTool.getWidthForSmallTextSize(candidates) < mMeasuredWidth) {
                            textY = getDrawTextY(abbr_start_y, endY);
                        } else {
                            String abbrevation = mMeasureTool.getAbbreviationForCandidates(
                                    candidates, mMeasuredWidth, mMeasureTool.getSmallTextSize());
                            drawText(canvas, textX, textY, abbrevation);
                            hasAbbrevation = true;
                        }
                    }
                }

                if (!hasAbbrevation) {
                    if (mIsEmoji) {
                        try {
                            // Decodes from assets while fewer than four row lists are stored,
                            // otherwise draws the bitmap stored for this row and column; the
                            // bitmap is centred on textX and raised four fifths of its height
                            // above the baseline.
                            if (emojiRowBitmapList.size() < 4) {
                                InputStream is = getResources().getAssets().open(
                                        "emoji/emoji_" + mEmojiImagePath + ".png");
                                Bitmap emojiBitmap = BitmapFactory.decodeStream(is, null, option);
                                emojiColBitmapList.set(j, emojiBitmap);
                                canvas.drawBitmap(emojiBitmap, textX - (emojiBitmap.getWidth() / 2),
                                        textY - (emojiBitmap.getHeight() * 4 / 5), null);
                            } else {
                                Bitmap emojiBitmap = emojiRowBitmapList.get(i).get(j);
                                canvas.drawBitmap(emojiBitmap, textX - (emojiBitmap.getWidth() / 2),
                                        textY - (emojiBitmap.getHeight() * 4 / 5), null);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        drawText(canvas, textX, textY, candidates);
                    }
                }

                // Resets the shared paint, which the width check above may have switched to the
                // small size.
                mTextPaint.setTextSize(mMeasureTool.getNormalTextSize());
                canvas.drawLine(endX, abbr_start_y, endX, abbr_end_y, mBorderPaint);

                startX = endX;
            }
            emojiRowBitmapList.add(emojiColBitmapList);
            startY = endY;
            if (endY != mMeasuredHeight) {
                canvas.drawLine(STARTX, endY, mMeasuredWidth, endY, mBorderPaint);
            }
        }

        // Starts at the bottom of the last filled row: the first pass redraws that row's column
        // lines from the end of its last candidate onward, e.g. columns 3 on when the row spans 3
        // of 4; later passes start at 0 for rows that are empty.
        for (i = startY; i <= mMeasuredHeight; i += mSingleFormHeight) {
            endY = i;
            if (Math.abs(endY - mMeasuredHeight) <= mRow) {
                endY = mMeasuredHeight;
            }

            // At the bottom, the row starts at (mRow - 1) cells so its lines cover the last row's
            // extra remainder height.
            if (endY == mMeasuredHeight) {
                startY = (mRow - 1) * mSingleFormHeight;
            } else {
                startY = endY - mSingleFormHeight;
            }

            for (float c_startX = startX; c_startX < mMeasuredWidth; c_startX += mSingleFormWidth) {
                canvas.drawLine(c_startX, startY, c_startX, endY, mBorderPaint);
            }
            startX = 0;
            if (endY != mMeasuredHeight) {
                canvas.drawLine(STARTX, endY, mMeasuredWidth, endY, mBorderPaint);
            }
        }
    }

    /**
     * Baseline for vertically centred text: the cell middle plus half of text size minus descent,
     * e.g. cell 0..100, size 40, descent 8 gives 50 + 16 = 66.
     */
    private float getDrawTextY(int startY, int endY) {
        return startY +
                (endY - startY) / 2 + (mTextPaint.getTextSize() - mTextPaint.descent()) / 2;
    }

    /**
     * Horizontal midpoint of the cell; text and emoji are both positioned about this x.
     */
    private int getDrawTextX(int startX, int endX) {
        return startX + (endX - startX) / 2;
    }

    /**
     * True only when indicators are on and the text occurs in the tab-separated symbol list; this
     * is a substring search, so two-character entries such as "()" match too.
     */
    private boolean isNeedIndicates(String text) {
        boolean ret = false;
        if (!mNeedIndicates) {
            return ret;
        }

        // only symbol candidates get the indicator
        String indicatedSymbols = ",\t.\t~\t`\t?\t!\t…\t;\t:\t@\t*\t^\t\"\t'\t-\t_\t()\t<>\t[]\t{}\t%\t&\t#\t$\t\\\t/" +
                "\t(\t)\t<\t>\t[\t]\t{\t}";
        if (indicatedSymbols.indexOf(text) > -1) {
            ret = true;
        }

        return ret;
    }

    /**
     * The dimension is used as a text size; the indicator is placed one and a half of its own
     * widths left of the cell's right edge and below the top, e.g. width 20 puts it 30 px in from
     * both.
     */
    private void drawIndicates(Canvas canvas, int endX, int startY) {

        int sideInset = getContext().getResources().getDimensionPixelSize(
                R.dimen.candidates_view_indicates);
        int singleSize = mMeasureTool.getWidthForSpecialTextSize(INDICATE_STRING, sideInset);
        int textX = endX - singleSize * 3 / 2;
        int textY = startY + singleSize * 3 / 2;

        Paint indicatePaint = mIndicatePaint;
        indicatePaint.setTextSize(sideInset);

        canvas.drawText(INDICATE_STRING, textX, textY, indicatePaint);
    }

    private void drawText(Canvas canvas, int startX, float startY, String text) {
        canvas.drawText(text, startX, startY, mTextPaint);
    }

    /**
     * The gesture detector runs first and consumes scrolls; DOWN records the point, selects an
     * index and redraws the highlight, and UP clicks only for an in-range index with no scroll,
     * then clears. Returning true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector.onTouchEvent(event))
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = (int) event.getX();
                mTouchY = (int) event.getY();
                mScrolled = false;
                mSelectedIndex = getIndex((int) event.getX(), (int) event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (!mScrolled
                        && (mSelectedIndex < getAllListSize() && -1 != mSelectedIndex)) {
                    selectCandidate();
                }
                clearHighlight();
                break;
        }

        return true;
    }

    /**
     * Flat index is the candidate count of all rows above plus the position within the touched
     * row, e.g. rows of 3 and 2 candidates and a touch on the second of row 1 give 3 + 1 = 4.
     */
    private int getIndex(int touchX, int touchY) {
        // Return OUT_OF_BOUNDS if they touch below all rows.

        if (0 == mSingleFormWidth) {// first on touch after change list, not update form info
            requestLayout();
            updateFormInfo();
        }
        int realCol = touchX / mSingleFormWidth;
        int realRow = touchY / mSingleFormHeight;

        int i, k;

        if (realRow >= mList.size())
            return OUT_OF_BOUNDS;

        int realIndex = 0;
        for (k = 0; k < realRow; k++) {// get candidate index form here
            realIndex += mList.get(k).size();
        }

        int tCol = 0;
        for (i = 0; i < mList.get(realRow).size(); i++) {
            int colIndex = mList.get(realRow).get(i).second;
            if (realCol >= tCol && realCol < (tCol + colIndex)) {
                break;
            }
            realIndex++;
            tCol += colIndex;
        }

        return realIndex;
    }

    /**
     * Total candidate count, the exclusive upper bound for a selectable index.
     */
    private int getAllListSize() {
        int i, j;
        int sumIndex = 0;

        for (i = 0; i < mList.size(); i++) {
            for (j = 0; j < mList.get(i).size(); j++) {
                sumIndex += 1;
            }
        }

        return sumIndex;
    }

    private void selectCandidate() {
        mDropDownWindow.onCandidatesClick(mSelectedIndex, mPanelId);
    }

    /**
     * Wipes out any held information about where the user last touched the
     * screen.
     */
    public void clearHighlight() {
        mTouchX = -1;
        mTouchY = -1;
        mScrolled = true;
        mSelectedIndex = -1;
        invalidate();
    }

    /**
     * Receives the flat candidate index together with the panel id given at construction.
     */
    public interface IDropdownCandidatesClickListener {
        public void onCandidatesClick(int selectedIndex, int panelId);
    }

}
