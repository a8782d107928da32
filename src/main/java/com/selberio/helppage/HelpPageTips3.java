/*
 * Draws an animated help hint over the keyboard: the delete key, a help text line near the right
 * edge, and a trail that grows from the delete key's center toward the m key's center. The first
 * onDraw samples this two-point line into a point list, and every draw paints the current trail
 * prefix. A handler tick every 100 ms appends the next sampled point and asks for a redraw. The
 * draw pass restarts the tick chain while the animation is not stopped, and the trail clears and
 * starts over after its last point.
 */
package com.selberio.helppage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.inputmethodservice.Keyboard;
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

public class HelpPageTips3 extends View{
    private final static String PINYIN = "m";
    private static final int MSG_START_DRAW = 1;
    private static final int MSG_END_DRAW = 2;
    private final static String UNDERLINE = "_";
    private static final long TIME_GAP = 100;
    private static final float RATIO = 1.5f;
    private String mHelpPagesText1;
    private String mHelpPagesText2;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    private DrawToolForHelpPages mDrawToolForHelpPages;
    private List<MyPointF> myPointFs;
    private List<MyPointF> mTwentyPointsEN;
    private List<MyPointF> mTwentyPointsENG;
    /**
     * A start tick grows the trail, schedules its successor and requests a redraw, so the chain
     * keeps itself alive; an end message sets the stop flag and drops all pending ticks and end
     * messages.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        @Override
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
            }
        };
    };

    /**
     * The end message sets this and attaching clears it; while it is set, draws schedule no new
     * ticks.
     */
    private boolean mAnimationStopped = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the next onDraw start a new tick chain after stopAnimation.
        mAnimationStopped = false;
    }

    /**
     * Position of the next sampled point to add; it resets to 0 when the trail wraps.
     */
    private int mEndPointIndex = 0;
    private int mCanvasOffset;
    private int startHeight = 0;
    private int startWidth = 0;

    /**
     * Rebuilt on each draw with exactly two points: the delete key's center, then the m key's
     * center.
     */
    private List<MyPointF> mLetterCenter = new ArrayList<MyPointF>();
    private List<MyPointF> mShortCutPointsN = new ArrayList<MyPointF>();
    private List<MyPointF> mShortCutPointsNG = new ArrayList<MyPointF>();
    private List<MyPointF> mAnimationPointsEN = new ArrayList<MyPointF>();
    private List<MyPointF> mAnimationPointsENG = new ArrayList<MyPointF>();
    private List<MyPointF> mAnimationPointFs = new ArrayList<MyPointF>();
    public HelpPageTips3(Context context) {
        super(context);
    }

    /**
     * Only this constructor loads the help text and sets up the draw tool that onDraw uses.
     */
    public HelpPageTips3(Context context, int canvasOffset, KeyboardManager keyboardManager) {
        super(context);
        init(context);
        mCanvasOffset = canvasOffset;
        mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
        mDrawToolForHelpPages.setComponents(keyboardManager, canvasOffset);
    }

    private void init(Context context) {
        mHelpPagesText1 = context.getResources().getString(R.string.help_pageTips3_text1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mLetterCenter.clear();

        // draw delete key
        int keyCode = Keyboard.KEYCODE_DELETE;
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(keyCode);
        mLetterCenter.add(mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset));
        mDrawToolForHelpPages.drawKey(canvas, key);
        drawNormalText(canvas);
        // path ends at the m key
        keyCode = PINYIN.charAt(0);
        key = mDrawToolForHelpPages.getKey(keyCode);
        // Added after the delete key's center so the path runs from delete toward m.
        mLetterCenter.add(mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset));
        drawPath(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
    }

    private void drawNormalText(Canvas canvas) {
        Paint paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        int x = mMeasuredWidth;
        float textHeigth = mDrawToolForHelpPages.getTextHeight();

        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(Keyboard.KEYCODE_DELETE);
        MyPointF point0 = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);
        String firstLineWhiteString = mHelpPagesText1;
        float firstLineWhiteStringWidth = paint.measureText(firstLineWhiteString);
        // The baseline sits one delete-key height above that key's center.
        float point1Y = point0.y - key.height;
        // The start x leaves room for the text plus half a key width before the measured width:
        // with a width of 1080, text 300 wide and a key 100 wide, the text starts at 1080 - 300 -
        // 50 = 730.
        float point1X = x - firstLineWhiteStringWidth - 0.5f*key.width;

        paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        canvas.drawText(mHelpPagesText1, point1X, point1Y, paint);
    }

    /**
     * The sampled list is built once, on the first draw; the first tick is posted only after it
     * exists, and updateAnnimationPointFs relies on that.
     */
    private void drawPath(Canvas canvas) {
        if (myPointFs == null) {
            Path path = mDrawToolForHelpPages.getLinePath(mLetterCenter);
            myPointFs = mDrawToolForHelpPages.getPointFs(path);
        }
        synchronized (mAnimationPointFs) {
            mDrawToolForHelpPages.drawPath(canvas, mAnimationPointFs);

            // Posting only when none is pending prevents several tick chains from speeding up the
            // animation.
            if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
                mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
            }
        }
    }


    /**
     * Appends the next sampled point; once the index reaches the list size, the trail empties and
     * the index resets, so a 30-point list repeats every 30 ticks.
     */
    private void updateAnnimationPointFs() {
        synchronized (mAnimationPointFs) {
            mAnimationPointFs.add(myPointFs.get(mEndPointIndex));
            mEndPointIndex++;
            if (mEndPointIndex >= myPointFs.size()) {
                mEndPointIndex = 0;
                mAnimationPointFs.clear();
            }
        }
    }

    /**
     * Posts the end message instead of changing state directly; the flag it sets blocks new ticks
     * until the view is attached again.
     */
    public void stopAnimation() {
        mHandler.sendEmptyMessage(MSG_END_DRAW);

    }

	@Override
	public boolean onTouchEvent(MotionEvent event){
		return false;
	}
}
