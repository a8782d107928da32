/*
 * Draws a text-only help page: the first resource line centered at the height of the a key's
 * center, then three blue lines showing a syllable split as zh + uang, zhu + ang and an ellipsis,
 * each 1.5 text heights below the previous one. onDraw calls only drawNormalText, so drawing never
 * queues a tick here. The class also holds shape-building and animation methods: drawPath builds
 * two shapes from the a key's geometry, samples them, draws their growing prefixes and queues
 * Handler ticks. Each tick appends one sample per shape and redraws until stopAnimation sets
 * mAnimationStopped.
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

import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.track.MyPointF;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助界面,复杂模式
 */
public class HelpPageAdvanced3 extends View {

    /**
     * Only the first letter is read; its key's center fixes the first line's height and anchors
     * the shapes.
     */
    private static final String PINYIN = "aeuio";
    private static final String AN = "an";
    private static final String ANG = "ang";
    /**
     * Blue lines drawn in this order, top to bottom, each centered on its own width.
     */
    private static final String ZHUANG1 = "zh + uang";
    private static final String ZHUANG2 = "zhu + ang";
    private static final String ZHUANG3 = "... ...";
    private static final long TIME_GAP = 100;
    /**
     * Line spacing as a multiple of the text height.
     */
    private static final float RATIO = 1.5f;
    public HelpPageAdvanced3(Context context) {
        super(context);
    }

    private int mCanvasOffset;
    private DrawToolForHelpPages mDrawToolForHelpPages;
    private String mHelpPagesText1;
    private String mHelpPagesText2;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    private List<MyPointF> mTwentyPointsEN;
    private List<MyPointF> mTwentyPointsENG;


    /**
     * canvasOffset is passed to getKeyCenter, which sets where the text starts vertically and
     * where the shapes begin.
     */
    public HelpPageAdvanced3(Context context, int canvasOffset) {
        super(context);
        init(context);
        mCanvasOffset = canvasOffset;
        mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        mHelpPagesText1 = resources.getString(R.string.help_pageAdvanced3_text1);
    }

    private static final int MSG_START_DRAW = 1;
    private static final int MSG_END_DRAW = 2;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_DRAW:
                    updateAnnimationPointFs();
                    this.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
                    HelpPageAdvanced3.this.postInvalidate();
                    break;
                case MSG_END_DRAW:
                    mAnimationStopped = true;
                    removeMessages(MSG_START_DRAW);
                    removeMessages(MSG_END_DRAW);
                    break;
            }
        }
    };

    private boolean mAnimationStopped = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching only clears the flag; a tick is queued only when drawPath next runs.
        mAnimationStopped = false;
    }

    /**
     * Index of the next sample, shared by both sample lists so the shapes grow together.
     */
    private int mEndPointIndex = 0;
    private List<MyPointF> mLetterCenter = new ArrayList<>();
    private List<MyPointF> mShortCutPointsN = new ArrayList<>();
    private List<MyPointF> mShortCutPointsNG = new ArrayList<>();
    private List<MyPointF> mAnimationPointsEN = new ArrayList<>();
    private List<MyPointF> mAnimationPointsENG = new ArrayList<>();

    //draw text only
    @Override
    protected void onDraw(Canvas canvas) {
        drawNormalText(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spec sizes are used whatever the mode; the width is what the lines are centered in.
        mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
    }



    private void drawNormalText(Canvas canvas) {
        Paint normalPaint = mDrawToolForHelpPages.getWhiteNormalPaint();
        int viewWidth = mMeasuredWidth;
        int center = viewWidth * 1 / 2;
        int height = mDrawToolForHelpPages.getTextHeight();

        char c = PINYIN.charAt(0);
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(c);
        MyPointF keyCenter = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);

        float xOffset0 = 0;
        float xOffset1 = 0;
        String text0 = mHelpPagesText1;
        float text0Length = normalPaint.measureText(text0);
        // The first baseline is the a key's center y.
        float point0 = keyCenter.y;
        // Example: in a 1080 px view, a 300 px wide line starts at 540 - 150 = 390.
        xOffset0 = center - text0Length / 2;
        normalPaint = mDrawToolForHelpPages.getWhiteNormalPaint();
        canvas.drawText(text0, xOffset0, point0, normalPaint);

        float text1Length = normalPaint.measureText(ZHUANG1);
        // Each line is RATIO text heights below the previous one; with a text height of 40 and a
        // first baseline of 500, the blue lines land at 560, 620 and 680.
        float point1 = point0 + height * RATIO;
        xOffset1 = center - text1Length / 2;
        normalPaint = mDrawToolForHelpPages.getBlueNormalPaint();
        canvas.drawText(ZHUANG1, xOffset1, point1, normalPaint);

        float text2Length = normalPaint.measureText(ZHUANG2);
        float point2 = point1 + height * RATIO;
        xOffset1 = center - text2Length / 2;
        normalPaint = mDrawToolForHelpPages.getBlueNormalPaint();
        canvas.drawText(ZHUANG2, xOffset1, point2, normalPaint);

        float text3Length = normalPaint.measureText(ZHUANG3);
        float point3 = point2 + height * RATIO;
        xOffset1 = center - text3Length / 2;
        normalPaint = mDrawToolForHelpPages.getBlueNormalPaint();
        canvas.drawText(ZHUANG3, xOffset1, point3, normalPaint);
    }

    //draw normal path and annimation path
    private void drawPath(Canvas canvas) {

        // The shapes come from key geometry and are built once; their sampled lists then serve as
        // locks.
        if (mShortCutPointsN.isEmpty()) {
            buildShortCutPoints();
            Path path1 = mDrawToolForHelpPages.getPath(mShortCutPointsN);
            mTwentyPointsEN = mDrawToolForHelpPages.getPointFs(path1);
            Path path2 = mDrawToolForHelpPages.getPath(mShortCutPointsNG);
            mTwentyPointsENG = mDrawToolForHelpPages.getPointFs(path2);
        }

        synchronized (mTwentyPointsEN) {
            synchronized (mTwentyPointsENG) {
                mDrawToolForHelpPages.drawPath(canvas, mAnimationPointsEN);
                mDrawToolForHelpPages.drawPath(canvas, mAnimationPointsENG);
                //绘制ang an
                int currentSize = mAnimationPointsEN.size();
                // The lists are emptied when the last sample is added, so this shows the labels
                // only for the final two frames of each cycle.
                if (currentSize >= mTwentyPointsEN.size() - 2) {
                    //画蓝字
                    drawText(canvas, mShortCutPointsN.get(1), AN);
                    drawText(canvas, mShortCutPointsNG.get(2), ANG);
                }

                // One tick stays queued while the animation runs; the flag blocks requeueing after
                // a stop.
                if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
                    mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
                }
            }
        }
    }

    /**
     * Adds one sample from each list; when either list runs out, both prefixes are emptied and the
     * index restarts at 0. It must run after drawPath has built the sampled lists it locks.
     */
    private void updateAnnimationPointFs() {
        synchronized (mTwentyPointsEN) {
            synchronized (mTwentyPointsENG) {
                mAnimationPointsEN.add(mTwentyPointsEN.get(mEndPointIndex));
                mAnimationPointsENG.add(mTwentyPointsENG.get(mEndPointIndex));
                mEndPointIndex ++;
                if (mEndPointIndex >= mTwentyPointsEN.size()
                        || mEndPointIndex >= mTwentyPointsENG.size()) {
                    mEndPointIndex = 0;
                    mAnimationPointsEN.clear();
                    mAnimationPointsENG.clear();
                }
            }
        }
    }

    //an
    private void buildShortCutPoints() {
        float startX = 0;
        float startY = 0;
        float endX = 0;
        float endY = 0;
        // Example: for an a key centered at (300, 500), 120 by 150, the vertical line spans (280,
        // 530) to (280, 710).
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(PINYIN.charAt(0));
        MyPointF keyCenter = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);

        //n
        //start:center.x - key.width /6
        startX = keyCenter.x - key.width / 6;
        //start:center.y + key.height * 0.2
        startY = keyCenter.y + key.height * 0.2f;
        //end:center.x - key.width / 6
        endX = startX;
        //end:start.y + key.height * 1.2
        endY = startY + key.height * 1.2f;
        MyPointF myPointF1 = new MyPointF(startX, startY);
        MyPointF myPointF2 = new MyPointF(endX, endY);
        mShortCutPointsN.add(myPointF1);
        mShortCutPointsN.add(myPointF2);

        //g = a + nn'
        //a
        //start
        startX = keyCenter.x + key.width / 6;
        // The second shape starts at (320, 530) in the example and reuses the line's endY, so its
        // first end is (440, 710).
        startY = keyCenter.y + key.height * 0.2f;
        //end
        endX = startX + key.width;
        float controlX = (startX + endX) / 2;
        // The middle points are midpoints lowered by 20 and then 8 px: (380, 640), then (500,
        // 680.5) before the end at (560, 635).
        float controlY = (startY + endY)/ 2 + 20;
        MyPointF myPointF3 = new MyPointF(startX, startY);
        MyPointF myPointF4 = new MyPointF(controlX, controlY);
        MyPointF myPointF5 = new MyPointF(endX, endY);
        mShortCutPointsNG.add(myPointF3);
        mShortCutPointsNG.add(myPointF4);
        mShortCutPointsNG.add(myPointF5);

        //n'
        float nextX = endX + key.width;
        float nextY = endY - key.height * 0.5f;
        controlX = (endX + nextX) / 2;
        controlY = (endY + nextY) / 2 + 8;

        MyPointF myPointF6 = new MyPointF(controlX, controlY);
        MyPointF myPointF7 = new MyPointF(nextX, nextY);
        mShortCutPointsNG.add(myPointF6);
        mShortCutPointsNG.add(myPointF7);
    }

    /**
     * Goes through the Handler so the stop is handled on its thread, between ticks.
     */
    public void stopAnimation() {
        mHandler.sendEmptyMessage(MSG_END_DRAW);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Centers the text on the point, drops the baseline a text height plus a drawable height below
     * it, and then restores LEFT alignment.
     */
    private void drawText(Canvas canvas, MyPointF draw, String pinyin) {
        Paint bluePaint = mDrawToolForHelpPages.getBlueNormalPaint();
        bluePaint.setTextAlign(Paint.Align.CENTER);
        float offsetY = mDrawToolForHelpPages.getTextHeight() +
                mDrawToolForHelpPages.getDrawableHeight();
        canvas.drawText(pinyin, draw.x, draw.y + offsetY, bluePaint);
        bluePaint.setTextAlign(Paint.Align.LEFT);
    }


}
