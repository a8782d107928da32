/*
 * Draws a help page with the keys for a, e, u, i and o, two centered instruction lines whose
 * second part uses a large blue paint, and an animation that traces two swipe shapes starting
 * beside the a key. On the first draw, buildShortCutPoints lays out the corner points of both
 * shapes, and the drawing tool turns each set into a Path and samples it into a point list. A
 * Handler tick every TIME_GAP ms then appends one more sample from each list to the animated lists
 * and requests a redraw. onDraw keeps a tick queued until stopAnimation sets mAnimationStopped,
 * and reattaching to a window clears that flag so the next draw restarts the loop.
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
public class HelpPageAdvanced2 extends View {

    /**
     * Letters whose keys are drawn; the first letter, a, anchors both the text lines and the two
     * traced shapes.
     */
    private static final String PINYIN = "aeuio";
    private static final String AN = "an";
    private static final String ANG = "ang";
    /**
     * Delay in milliseconds between animation ticks, so each tick adds one sample per shape.
     */
    private static final long TIME_GAP = 100;
    public HelpPageAdvanced2(Context context) {
        super(context);
    }

    private int mCanvasOffset;
    private DrawToolForHelpPages mDrawToolForHelpPages;
    private String mHelpPagesText1;
    private String mHelpPagesText2;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    /**
     * Samples of the straight line in mShortCutPointsN, filled on the first drawPath; it is both
     * an animation source and a lock object.
     */
    private List<MyPointF> mTwentyPointsEN;
    /**
     * Samples of the five-point shape in mShortCutPointsNG; it is locked together with
     * mTwentyPointsEN, always in the same order.
     */
    private List<MyPointF> mTwentyPointsENG;


    /**
     * canvasOffset is passed to every getKeyCenter call, so the text lines and shapes are
     * positioned with it.
     */
    public HelpPageAdvanced2(Context context, int canvasOffset) {
        super(context);
        init(context);
        mCanvasOffset = canvasOffset;
        mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        mHelpPagesText1 = resources.getString(R.string.help_pageAdvanced2_text1);
        mHelpPagesText2 = resources.getString(R.string.help_pageAdvanced2_text2);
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
                    HelpPageAdvanced2.this.postInvalidate();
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
        // Clearing the flag does not queue a tick by itself; the next onDraw queues one because
        // none is pending.
        mAnimationStopped = false;
    }

    /**
     * Position of the next sample to append; both sample lists share it, so the two shapes grow in
     * step.
     */
    private int mEndPointIndex = 0;
    private List<MyPointF> mLetterCenter = new ArrayList<>();
    private List<MyPointF> mShortCutPointsN = new ArrayList<>();
    private List<MyPointF> mShortCutPointsNG = new ArrayList<>();
    /**
     * Growing prefixes of the sampled lists, drawn every frame; they are guarded by the locks on
     * the sampled lists rather than on themselves.
     */
    private List<MyPointF> mAnimationPointsEN = new ArrayList<>();
    private List<MyPointF> mAnimationPointsENG = new ArrayList<>();

    //draw keys, normal_text, big_text, path
    @Override
    protected void onDraw(Canvas canvas) {
        //draw key
        mLetterCenter.clear();
        // Keys are drawn before the text and paths, so those paint on top of the keys.
        for (int i = 0; i < PINYIN.length(); i++) {
            LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(PINYIN.charAt(i));
            mLetterCenter.add(mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset));
            mDrawToolForHelpPages.drawKey(canvas, key);
        }
        //draw normal text && big
        drawNormalText(canvas);
        //draw path
        drawPath(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spec sizes are taken whatever the mode; mMeasuredWidth is the width the text lines are
        // centered in.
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
        // Each resource string is split at a fixed index, giving a white normal head and a blue
        // big tail; a string shorter than 4 or 5 characters throws StringIndexOutOfBoundsException
        // here.
        String text0 = mHelpPagesText1.substring(0,4);
        String text1 = mHelpPagesText1.substring(4);
        String text2 = mHelpPagesText2.substring(0,5);
        String text3 = mHelpPagesText2.substring(5);
        float text0Length = normalPaint.measureText(text0);
        float text2Length = normalPaint.measureText(text2);
        //blue parts are drawn with the big paint, so measure them with it
        normalPaint = mDrawToolForHelpPages.getBlueBigPaint();
        float text1Length =  normalPaint.measureText(text1);
        float text3Length = normalPaint.measureText(text3);

        // The first baseline is at the a key's center y; the second line sits one text height plus
        // 10 px lower.
        float point0 = keyCenter.y;
        float point1 = point0 + height + 10;

        // Each line is centered as a whole. With width 1080 the center is 540; if text0 is 200
        // wide and text1 is 160, xOffset0 = 540 - 180 = 360 and text1 then starts at 560.
        xOffset0 = center - (text0Length + text1Length) / 2;
        xOffset1 = center - (text2Length + text3Length) / 2;

        normalPaint = mDrawToolForHelpPages.getWhiteNormalPaint();
        canvas.drawText(text0, xOffset0, point0, normalPaint);
        canvas.drawText(text2, xOffset1, point1, normalPaint);

        xOffset0 += text0Length;
        xOffset1 += text2Length;

        normalPaint = mDrawToolForHelpPages.getBlueBigPaint();
        canvas.drawText(text1, xOffset0, point0, normalPaint);
        canvas.drawText(text3, xOffset1, point1, normalPaint);
    }

    //draw normal path and annimation path
    private void drawPath(Canvas canvas) {

        // The shapes depend on key geometry, so they are built and sampled once, on the first
        // draw, and reused after that.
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
            // updateAnnimationPointFs empties the lists in the same step that adds the last
            // sample, so a draw sees at most size - 1 points. With 12 samples, the labels show
            // when 10 or 11 points are drawn, which is the last two ticks of each cycle.
            if (currentSize >= mTwentyPointsEN.size() - 2) {
                //画蓝字
                drawText(canvas, mShortCutPointsN.get(1), AN);
                drawText(canvas, mShortCutPointsNG.get(2), ANG);
            }

            // Every draw keeps one tick pending until stopAnimation takes effect.
            if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
                mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
            }
        }
        }
    }

    /**
     * Appends the sample at mEndPointIndex from each list. When the index reaches the end of
     * either list, both animated lists are emptied and the index goes back to 0, so a cycle is as
     * long as the shorter list. It needs drawPath to have built both sampled lists, because it
     * locks and reads them.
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
        // Example: with the a key centered at (300, 500), 120 wide and 150 tall, the N line runs
        // from (280, 530) straight down to (280, 710).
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
        // NG starts mirrored to the right of center, at (320, 530) in the example; endY is not
        // reset, so its first end is level with the N line's end, at (440, 710).
        startY = keyCenter.y + key.height * 0.2f;
        //end
        endX = startX + key.width;
        float controlX = (startX + endX) / 2;
        // The middle point is the midpoint pushed 20 px down, (380, 640) in the example.
        float controlY = (startY + endY)/ 2 + 20;
        MyPointF myPointF3 = new MyPointF(startX, startY);
        MyPointF myPointF4 = new MyPointF(controlX, controlY);
        MyPointF myPointF5 = new MyPointF(endX, endY);
        mShortCutPointsNG.add(myPointF3);
        mShortCutPointsNG.add(myPointF4);
        mShortCutPointsNG.add(myPointF5);

        //n'
        float nextX = endX + key.width;
        // The last part rises half a key height, to (560, 635) in the example, with a middle point
        // of (500, 680.5), the midpoint plus 8.
        float nextY = endY - key.height * 0.5f;
        controlX = (endX + nextX) / 2;
        controlY = (endY + nextY) / 2 + 8;

        MyPointF myPointF6 = new MyPointF(controlX, controlY);
        MyPointF myPointF7 = new MyPointF(nextX, nextY);
        mShortCutPointsNG.add(myPointF6);
        mShortCutPointsNG.add(myPointF7);
    }

    /**
     * The stop goes through the Handler instead of setting the flag directly, so it runs on the
     * Handler's thread between ticks.
     */
    public void stopAnimation() {
        mHandler.sendEmptyMessage(MSG_END_DRAW);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches unconsumed, so this page does not react to them.
        return false;
    }

    /**
     * Centers the label on the point horizontally, puts its baseline a text height plus a drawable
     * height below the point, and then sets the paint back to LEFT alignment.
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
