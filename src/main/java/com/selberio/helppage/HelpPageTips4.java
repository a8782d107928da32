/*
 * Renders a help page view that draws the keys for the letters a, e, u, i and o, two centered
 * lines of two-colour text, and a pair of animated strokes placed beside the a key with the labels
 * "an" and "ang". The stroke points are built once on the first draw, turned into paths by the
 * drawing helper, and sampled into point lists. A Handler loop reveals one sampled point per
 * TIME_GAP: drawPath schedules MSG_START_DRAW, the handler appends a point to each stroke and
 * invalidates, and the next onDraw schedules the next step. stopAnimation breaks the loop through
 * MSG_END_DRAW, and onAttachedToWindow clears the stop flag so the next draw restarts it.
 */
package com.selberio.helppage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.track.MyPointF;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级指法教程第二页。教用户如何用简写输入“an”，“ang”
 */

public class HelpPageTips4 extends View {

    private static final String PINYIN = "aeuio";
    private static final String AN = "an";
    private static final String ANG = "ang";
    /**
     * Delay in milliseconds between revealed points, since sendEmptyMessageDelayed takes
     * milliseconds.
     */
    private static final long TIME_GAP = 100;
    private static final int MSG_START_DRAW = 1;// 开始绘制
    private static final int MSG_END_DRAW = 2;// 结束绘制
    private int mCanvasOffset;// 画布偏移量
    private String mHelpPagesText1;
    private String mHelpPagesText2;
    /**
     * Sampled points of the path through mShortCutPointsN. It is set lazily in drawPath and also
     * serves as a lock object, so it must be non-null before updateAnnimationPointFs runs.
     */
    private List<MyPointF> mTwentyPointsEN;
    private List<MyPointF> mTwentyPointsENG;
    private DrawToolForHelpPages mDrawToolForHelpPages;
    private int mMeasuredWidth;// 视图宽度
    private int mMeasuredHeight;// 视图高度

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs the view. MSG_START_DRAW re-posts itself every TIME_GAP until MSG_END_DRAW
     * removes all pending messages of both kinds.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_DRAW:
                    updateAnnimationPointFs();
                    sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
                    postInvalidate();
                    break;
                case MSG_END_DRAW:
                    // The flag is set before the messages are removed, so drawPath does not queue
                    // a new MSG_START_DRAW on its next pass.
                    mAnimationStopped = true;
                    removeMessages(MSG_START_DRAW);
                    removeMessages(MSG_END_DRAW);
                    break;
                default:
                    break;
            }
        }
    };

    private boolean mAnimationStopped = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the stop flag so that after stopAnimation and a later reattach, the next onDraw
        // schedules MSG_START_DRAW again. The revealed points and the index are kept, so the
        // animation resumes where it stopped.
        mAnimationStopped = false;
    }

    /**
     * Shared by both strokes: updateAnnimationPointFs reads the same index from each sampled list.
     */
    private int mEndPointIndex = 0;// 动画终点的索引

    private List<MyPointF> mLetterCenter = new ArrayList<MyPointF>();// 字码中点
    private List<MyPointF> mShortCutPointsN = new ArrayList<MyPointF>();// n 键简写点集
    private List<MyPointF> mShortCutPointsNG = new ArrayList<MyPointF>();// ng 键简写点集
    private List<MyPointF> mAnimationPointsEN = new ArrayList<MyPointF>();// en 动画点集
    private List<MyPointF> mAnimationPointsENG = new ArrayList<MyPointF>();// eng 动画点集

    /**
     * Leaves the text and the drawing helper unset; only the three-argument constructor prepares
     * the view for onDraw.
     */
    public HelpPageTips4(Context context) {
        super(context);
    }

    public HelpPageTips4(Context context, int offset, KeyboardManager keyboardManager) {
        super(context);
        init(context);
        mCanvasOffset = offset;
        // The helper is configured with the keyboard manager and offset before any drawing, since
        // onDraw looks up keys through it.
        mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
        mDrawToolForHelpPages.setComponents(keyboardManager, offset);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        mHelpPagesText1 = res.getString(R.string.help_pageAdvanced2_text1);
        mHelpPagesText2 = res.getString(R.string.help_pageAdvanced2_text2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 清空字母中心点集
        mLetterCenter.clear();

        // Draws one key per character of PINYIN and records its center. The list is cleared and
        // refilled on every draw.
        for (int i = 0; i < PINYIN.length(); ++i) {
            int keyValue = PINYIN.charAt(i);
            LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(keyValue);
            mLetterCenter.add(mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset));
            mDrawToolForHelpPages.drawKey(canvas, key);
        }

        // 绘制普通文字
        drawNormalText(canvas);
        // Called last so the strokes and their labels paint over the keys and the text.
        drawPath(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the offered size whatever the spec mode. In UNSPECIFIED mode that size can be 0.
        mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
    }

    /**
     * 绘制普通文字
     *
     * @param canvas canvas
     */
    private void drawNormalText(Canvas canvas) {
        Paint paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        int screenWidth = mMeasuredWidth;
        float whiteTextStartX;

        int whiteNormalTextHeight = mDrawToolForHelpPages.getTextHeight();
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(PINYIN.charAt(0));
        MyPointF point = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);

        // Assumes the first string has at least 4 characters and the second at least 5; otherwise
        // substring throws StringIndexOutOfBoundsException. Those leading characters are drawn
        // white and the rest blue.
        String firstLineWhiteString = mHelpPagesText1.substring(0, 4);
        String firstLineBlueString = mHelpPagesText1.substring(4);

        String secondLineWhiteString = mHelpPagesText2.substring(0, 5);
        String secondLineBlueString = mHelpPagesText2.substring(5);

        // 白色文字宽度
        float firstLineWhiteWidth = paint.measureText(firstLineWhiteString);
        float secondLineWhiteWidth = paint.measureText(secondLineWhiteString);
        // 蓝色文字宽度
        paint = mDrawToolForHelpPages.getBlueBigPaint();
        float firstLineBlueWidth = paint.measureText(firstLineBlueString);
        float secondLineBlueWidth = paint.measureText(secondLineBlueString);

        // 绘制文字
        whiteTextStartX = screenWidth / 2
                - (firstLineBlueWidth + firstLineWhiteWidth) / 2;
        // Each line is centered as a whole. With a width of 1080 and segments of 200 and 300
        // pixels, the line starts at 540 - 250 = 290 and its blue part at 290 + 200 = 490.
        // screenWidth / 2 is integer division.
        float secondLineStartX = screenWidth / 2
                - (secondLineBlueWidth + secondLineWhiteWidth) / 2;
        // The first baseline sits on the a key's center y; the second is one text height plus 10
        // pixels lower.
        float firstLineStartY = point.y;// 第一行
        float secondLineStartY = firstLineStartY + whiteNormalTextHeight + 10;// 第二行

        // 第一行白色文字
        paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        canvas.drawText(firstLineWhiteString, whiteTextStartX, firstLineStartY, paint);

        // 第二行白色文字
        canvas.drawText(secondLineWhiteString, secondLineStartX, secondLineStartY,
                paint);

        // 第一行蓝色文字
        whiteTextStartX += firstLineWhiteWidth;
        paint = mDrawToolForHelpPages.getBlueBigPaint();
        canvas.drawText(firstLineBlueString, whiteTextStartX, firstLineStartY,
                paint);

        // 第二行蓝色文字
        secondLineStartX += secondLineWhiteWidth;
        canvas.drawText(secondLineBlueString, secondLineStartX, secondLineStartY,
                paint);
    }

    private void drawPath(Canvas canvas) {

        // The empty check makes the shortcut points and their sampled lists a one-time build on
        // the first draw; later size changes do not rebuild them.
        if (mShortCutPointsN.isEmpty()) {
            buildShortCutPoints();

            Path path = mDrawToolForHelpPages.getPath(mShortCutPointsN);
            mTwentyPointsEN = mDrawToolForHelpPages.getPointFs(path);
            path = mDrawToolForHelpPages.getPath(mShortCutPointsNG);
            mTwentyPointsENG = mDrawToolForHelpPages.getPointFs(path);
        }

        // Both lists are locked in the same order here and in updateAnnimationPointFs, so the two
        // methods never hold the locks in opposite order.
        synchronized (mTwentyPointsEN) {
            synchronized (mTwentyPointsENG) {

                mDrawToolForHelpPages.drawPath(canvas, mAnimationPointsEN);
                mDrawToolForHelpPages.drawPath(canvas, mAnimationPointsENG);

                int currentIndex = mAnimationPointsEN.size();
                // The revealed lists grow to at most size - 1 before updateAnnimationPointFs
                // clears them. With 20 sampled points, the labels appear when 18 or 19 points are
                // shown, which lasts two frames of each cycle.
                if (currentIndex >= mTwentyPointsEN.size() - 2) {
                    // "an" goes below the end of the n stroke, and "ang" goes below ki_2, the
                    // third point of the ng stroke.
                    drawText(canvas, mShortCutPointsN.get(1), AN);
                    drawText(canvas, mShortCutPointsNG.get(2), ANG);
                }

                // The hasMessages check stops extra redraws, such as those from layout, from
                // queuing a second MSG_START_DRAW and speeding up the loop.
                if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
                    mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
                }

            }
        }
    }

    private void updateAnnimationPointFs() {
        synchronized (mTwentyPointsEN) {
            synchronized (mTwentyPointsENG) {
                // Both strokes advance by the same index. The cycle restarts when either sampled
                // list runs out, so the shorter list sets the cycle length.
                mAnimationPointsEN.add(mTwentyPointsEN.get(mEndPointIndex));
                mAnimationPointsENG.add(mTwentyPointsENG.get(mEndPointIndex));
                mEndPointIndex++;
                if (mEndPointIndex >= mTwentyPointsEN.size() || mEndPointIndex >= mTwentyPointsENG.size()) {
                    mEndPointIndex = 0;
                    mAnimationPointsEN.clear();
                    mAnimationPointsENG.clear();
                }
            }
        }
    }

    private void buildShortCutPoints() {
        LatinKeyboard.LatinKey latinKey = mDrawToolForHelpPages.getKey(PINYIN.charAt(0));
        MyPointF centerPointF = mDrawToolForHelpPages.getKeyCenter(latinKey, mCanvasOffset);
        // Offsets come from the a key. With center (300, 400), width 120 and height 90, the n
        // stroke runs from (280, 418) straight down to (280, 526). For an integer width, width / 6
        // truncates.
        float nX = centerPointF.x - latinKey.width / 6;
        float nY = centerPointF.y + latinKey.height * 0.2f;

        float n_g_X = nX;
        float n_g_Y = nY + latinKey.height * 1.2f;

        MyPointF firstPoint = new MyPointF(nX, nY);
        MyPointF secondPoint = new MyPointF(n_g_X, n_g_Y);
        mShortCutPointsN.add(firstPoint);
        mShortCutPointsN.add(secondPoint);

        // ng 简写路径的五个点
        float ki_start_x = centerPointF.x + latinKey.width / 6;
        float ki_start_y = centerPointF.y + latinKey.height * 0.2f;

        float ki_2_x = ki_start_x + latinKey.width;
        float ki_2_y = n_g_Y;

        float ki_middle_x = (ki_start_x + ki_2_x) / 2;
        float ki_middle_y = (ki_start_y + ki_2_y) / 2 + 20;

        float ki_3_x = ki_2_x + latinKey.width;
        float ki_3_y = n_g_Y - latinKey.height * 0.5f;

        float ki_4_x = (ki_2_x + ki_3_x) / 2;
        float ki_4_y = (ki_2_y + ki_3_y) / 2 + 8;

        MyPointF ki_start = new MyPointF(ki_start_x, ki_start_y);
        MyPointF ki_middle = new MyPointF(ki_middle_x, ki_middle_y);
        MyPointF ki_2 = new MyPointF(ki_2_x, ki_2_y);
        MyPointF ki_4 = new MyPointF(ki_4_x, ki_4_y);
        MyPointF ki_3 = new MyPointF(ki_3_x, ki_3_y);

        // The points are added out of declaration order so the path passes each bend before its
        // corner: start, middle, ki_2, ki_4, ki_3.
        mShortCutPointsNG.add(ki_start);
        mShortCutPointsNG.add(ki_middle);
        mShortCutPointsNG.add(ki_2);
        mShortCutPointsNG.add(ki_4);
        mShortCutPointsNG.add(ki_3);

    }

    public void stopAnimation() {
        // Stops through the handler rather than setting the flag directly, so the stop runs on the
        // handler's thread in order with pending draw messages.
        mHandler.sendEmptyMessage(MSG_END_DRAW);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so touches are not consumed and go on to other views or the parent.
        return false;
    }

    /**
     * 绘制文字
     *
     * @param canvas canvas
     * @param point  文字锚点
     * @param text   文字
     */
    private void drawText(Canvas canvas, MyPointF point, String text) {
        Paint paint = mDrawToolForHelpPages.getBlueNormalPaint();
        // Centers the label on its anchor x. Alignment is set back to LEFT after drawing so this
        // paint does not stay centered for other text.
        paint.setTextAlign(Paint.Align.CENTER);
        int blueBigTextHeight = mDrawToolForHelpPages.getTextHeight();

        float x = point.x;
        // Moves the baseline below the anchor by the text height plus the helper's drawable
        // height, placing the label under the stroke point.
        float y = point.y + blueBigTextHeight
                + mDrawToolForHelpPages.getDrawableHeight();

        canvas.drawText(text, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
