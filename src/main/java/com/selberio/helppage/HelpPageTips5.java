/*
 * Renders a help page view that draws the keys of "xian", a dashed line through their centers, two
 * lines of text to the right of the x key, and an animated shortened stroke. On the first draw the
 * four key centers are reduced to the x center plus three points, each halfway from the previous
 * point toward the next center. These points are turned into a path by the drawing helper and
 * sampled into myPointFs. A Handler loop then reveals one sampled point per TIME_GAP and
 * invalidates. Each onDraw schedules the next step unless stopAnimation has set the stop flag,
 * which onAttachedToWindow clears.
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
 * 高级指法教程第一页。教用户如何用简写输入“xian”
 */

public class HelpPageTips5 extends View {
    private static final String PINYIN = "xian";
    private static final long TIME_GAP = 150;
    private static final int X_GAP = 80;
    private static final int Y_GAP = 4;
    private static final int MSG_START_DRAW = 1;// 开始绘制
    private static final int MSG_END_DRAW = 2;// 结束绘制
    /**
     * Scales the first key's height to place the first text baseline below the x key center; with
     * a height of 100 the baseline is 85 pixels lower.
     */
    private static final float RATIO = 0.85f;

    private int mCanvasOffset;// 画布偏移量
    /**
     * Null until the first drawPath; that null check makes the path build run once.
     */
    private List<MyPointF> myPointFs;// 简写路径点集
    private String mHelpPagesText1;
    private String mHelpPagesText2;
    private DrawToolForHelpPages mDrawToolForHelpPages;
    private int mMeasuredWidth;// 视图宽度
    private int mMeasuredHeight;// 视图高度

    /**
     * Runs on the Looper of the thread that constructs the view. MSG_START_DRAW re-posts itself
     * every TIME_GAP until MSG_END_DRAW removes all pending messages of both kinds.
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
        // Clears the stop flag so the next onDraw schedules the loop again; the revealed points
        // and the index are kept.
        mAnimationStopped = false;
    }

    private int mEndPointIndex = 0;// 动画终点的索引

    private List<MyPointF> mLetterCenter = new ArrayList<MyPointF>();// 字码中点
    private List<MyPointF> mShortHandPointFs = new ArrayList<MyPointF>();// 简写点集

    /**
     * Size of the first key. It is set during onDraw and read by drawNormalText, so text placement
     * depends on onDraw visiting the keys first.
     */
    private int startWidth = 0;
    private int startHeight = 0;

    private List<MyPointF> mAnimationPointFs = new ArrayList<MyPointF>();

    public HelpPageTips5(Context context) {
        super(context);
    }

    public HelpPageTips5(Context context, int offset, KeyboardManager keyboardManager) {
        super(context);
        init(context);
        mCanvasOffset = offset;
        mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
        mDrawToolForHelpPages.setComponents(keyboardManager, offset);

    }

    private void init(Context context) {
        // 获取文字
        Resources res = context.getResources();
        mHelpPagesText1 = res.getString(R.string.help_pageAdvanced1_text1);
        mHelpPagesText2 = res.getString(R.string.help_pageAdvanced1_text2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 清空字母中心点集
        mLetterCenter.clear();
        // Fills mLetterCenter in PINYIN order. buildShortHandPoints reads indices 0 to 3, so it
        // needs all four entries from this loop, which runs before drawPath.
        for (int i = 0; i < PINYIN.length(); ++i) {
            int keyValue = PINYIN.charAt(i);
            LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(keyValue);

            if (i == 0) {
                startWidth = key.width;
                startHeight = key.height;
            }

            mLetterCenter.add(mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset));
            mDrawToolForHelpPages.drawKey(canvas, key);
        }

        // 画虚线
        drawDashPath(canvas);

        // 绘制普通文字
        drawNormalText(canvas);

        // 绘制简写路径动画
        drawPath(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
        int x = (int) mLetterCenter.get(0).x; // 获得xian的第一个字符的ｘ坐标
        int y = (int) mLetterCenter.get(0).y; // 获得xian第一个字符的y坐标

        // 白色文字宽度
        Paint paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        // Splits the second string after 3 characters, which must exist or substring throws. The
        // white prefix and the blue remainder together form the first line.
        String firstLineWhiteString = mHelpPagesText2.substring(0, 3);
        // Width of the white prefix; it shifts the blue part to the right along the same baseline.
        float secondLineWhiteWidth = paint.measureText(firstLineWhiteString);

        // 蓝色文字宽度
        String secondLineBlueString = mHelpPagesText2.substring(3);
        paint = mDrawToolForHelpPages.getBlueBigPaint();
        paint.measureText(mHelpPagesText2.substring(3));

        float whiteNormalTextHeight = mDrawToolForHelpPages.getTextHeight();

        // Starts the text at the right edge of the x key; startWidth / 2 is integer division, so a
        // width of 125 gives 62. The clamp keeps the start from going below 0.
        float firstLineWhiteTextStartX = x + startWidth / 2;
        if (firstLineWhiteTextStartX < 0) {
            firstLineWhiteTextStartX = 0;
        }

        float firstLineWhiteTextStartY = y + startHeight * RATIO;
        //绘制第一行白色文字
        paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        canvas.drawText(firstLineWhiteString, firstLineWhiteTextStartX,
                firstLineWhiteTextStartY, paint);

        // 绘制第一行蓝色文字
        paint = mDrawToolForHelpPages.getBlueBigPaint();
        float firstLineBlueTextStartX = firstLineWhiteTextStartX + secondLineWhiteWidth;
        canvas.drawText(secondLineBlueString, firstLineBlueTextStartX,
                firstLineWhiteTextStartY, paint);

        // 绘制第二行白色文字
        paint = mDrawToolForHelpPages.getWhiteSmallPaint();

        float secondLineWhiteTextStartX = firstLineWhiteTextStartX;
        // The second line, the whole of the first string in the small white paint, sits one text
        // height minus Y_GAP below the first; with a height of 40 it is 36 pixels lower.
        float secondLineWhiteTextStartY = firstLineWhiteTextStartY
                + whiteNormalTextHeight - Y_GAP;

        canvas.drawText(mHelpPagesText1, secondLineWhiteTextStartX,
                secondLineWhiteTextStartY, paint);
    }

    /**
     * 绘制虚线
     *
     * @param canvas canvas
     */
    private void drawDashPath(Canvas canvas) {
        mDrawToolForHelpPages.drawDashPath(canvas, mLetterCenter);
    }

    /**
     * 绘制简写路径
     *
     * @param canvas canvas
     */
    private void drawPath(Canvas canvas) {

        // The points are built lazily on the first draw, after onDraw has filled mLetterCenter.
        if (myPointFs == null) {
            // 建立简写点集
            buildShortHandPoints();

            Path shortPath = mDrawToolForHelpPages.getShortLinePath(mShortHandPointFs);
            myPointFs = mDrawToolForHelpPages.getPointFs(shortPath);
        }

        synchronized (mAnimationPointFs) {
            mDrawToolForHelpPages.drawPath(canvas, mAnimationPointFs);
            int currentIndex = mAnimationPointFs.size();
            // The revealed list grows to at most size - 1 before it is cleared, so the label shows
            // only on that last frame: with 20 sampled points, when 19 are shown, for one
            // TIME_GAP.
            if (currentIndex >= myPointFs.size() - 1) {
                Paint bluePaint = mDrawToolForHelpPages.getBlueNormalPaint();
                // The word is drawn at the last revealed point, which is the current tip of the
                // stroke.
                canvas.drawText(PINYIN, mAnimationPointFs.get(currentIndex - 1).x, mAnimationPointFs.get(currentIndex - 1).y, bluePaint);
            }

            // The hasMessages check stops extra redraws from queuing a second MSG_START_DRAW and
            // speeding up the loop.
            if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
                mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
            }
        }

    }

    /**
     * With centers (0, 0), (400, 0), (100, 100) and (500, 100), the points are (0, 0), (200, 0),
     * (150, 50) and (325, 75). Each new point is the midpoint between the previous new point and
     * the next key center, so the stroke ends before the n center.
     */
    private void buildShortHandPoints() {
        float firstX, firstY;
        float secondX, secondY;
        float thirdX, thirdY;
        float fourthX, fourthY;

        firstX = mLetterCenter.get(0).x;
        firstY = mLetterCenter.get(0).y;

        secondX = mLetterCenter.get(1).x;
        secondY = mLetterCenter.get(1).y;

        thirdX = mLetterCenter.get(2).x;
        thirdY = mLetterCenter.get(2).y;

        fourthX = mLetterCenter.get(3).x;
        fourthY = mLetterCenter.get(3).y;

        float x1 = getRatioLineValue(firstX, secondX);
        float y1 = getRatioLineValue(firstY, secondY);

        float x2 = getRatioLineValue(x1, thirdX);
        float y2 = getRatioLineValue(y1, thirdY);

        float x3 = getRatioLineValue(x2, fourthX);
        float y3 = getRatioLineValue(y2, fourthY);

        mShortHandPointFs.add(new MyPointF(firstX, firstY));
        mShortHandPointFs.add(new MyPointF(x1, y1));
        mShortHandPointFs.add(new MyPointF(x2, y2));
        mShortHandPointFs.add(new MyPointF(x3, y3));
    }

    /**
     * 获得 x0 与 x1 的中点，即 (x1 - x0) * 0.5 + x0
     *
     * @param x0 起点坐标
     * @param x1 终点坐标
     * @return 中点坐标
     */
    private float getRatioLineValue(float x0, float x1) {
        // With x0 = 200 and x1 = 100 this gives (100 - 200) * 0.5 + 200 = 150. The factor 0.5
        // gives the midpoint whichever of the two values is larger.
        float ret = 0.5f;
        return (x1 - x0) * ret + x0;
    }

    public void stopAnimation() {
        // Stops through the handler so the flag change and message removal run in order with
        // pending draw messages.
        mHandler.sendEmptyMessage(MSG_END_DRAW);
    }

    /**
     * 更新路径
     */
    private void updateAnnimationPointFs() {
        synchronized (mAnimationPointFs) {
            // Appends the next sampled point. Once the last one is added, the index reaches the
            // size, so the index and the revealed list both reset and the stroke restarts empty.
            mAnimationPointFs.add(myPointFs.get(mEndPointIndex));
            mEndPointIndex++;
            if (mEndPointIndex >= myPointFs.size()) {
                mEndPointIndex = 0;
                mAnimationPointFs.clear();
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so touches are not consumed and go on to other views or the parent.
        return false;
    }
}
