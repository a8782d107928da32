/*
 * Draws an animated help hint over the keyboard: the w and d keys, a help text line, a rounded box
 * labeled "2" above w, a box labeled "#" below d, and two trails that grow in step. One trail runs
 * from w's center up to its box and the other from d's center down to its box. Each onDraw
 * rebuilds the control points from key geometry, samples them into point lists once, and draws the
 * current trail prefixes. A handler tick every 100 ms appends one sampled point to each trail and
 * asks for a redraw, and the draw pass restarts the tick chain while the animation is not stopped.
 */
package com.selberio.helppage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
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

public class HelpPageTips2 extends View{
    private final static String PINYIN = "wd";
    private final static String W = "w";
    private final static String D = "d";
    private static final int MSG_START_DRAW = 1;
    private static final int MSG_END_DRAW = 2;
    private final static String W_UP = "2";
    private final static String D_DOWN = "#";
    /**
     * Delay in milliseconds between animation ticks; each tick adds one point per trail.
     */
    private static final long TIME_GAP = 100;
    private static final float RATIO = 1.5f;
    private String mHelpPagesText1;
    private String mHelpPagesText2;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    private DrawToolForHelpPages mDrawToolForHelpPages;
    private List<MyPointF> myPointFs;
    private List<MyPointF> myPointFsW;
    private List<MyPointF> myPointFsD;
    private List<MyPointF> mTwentyPointsEN;
    private List<MyPointF> mTwentyPointsENG;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view. A start tick grows the trails, schedules the next tick and requests a redraw, so
     * once started the chain keeps itself alive. An end message sets the stop flag and drops every
     * pending tick and end message.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_DRAW:
                updateAnimationPointFs();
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
     * The draw pass checks this before it schedules a tick; the end message sets it and attaching
     * clears it.
     */
    private boolean mAnimationStopped = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the flag lets the next onDraw start a new tick chain after stopAnimation.
        mAnimationStopped = false;
    }

    /**
     * Shared position in both sampled trails; updateAnimationPointFs keeps it below the size of
     * the shorter list.
     */
    private int mEndPointIndex = 0;
    private int mCanvasOffset;
    /**
     * Width and height of the w key, taken in onDraw and used to size both boxes and the trail end
     * offsets, including those for d.
     */
    private int startHeight = 0;
    private int startWidth = 0;

    /**
     * Control points for the two trails, rebuilt on every draw from the current key centers.
     */
    private List<MyPointF> mPointFsW = new ArrayList<MyPointF>();
    private List<MyPointF> mPointFsD = new ArrayList<MyPointF>();
    /**
     * Trail prefixes drawn each frame; they also serve as locks, and both methods that take them
     * lock W first, then D.
     */
    private List<MyPointF> mAnimationPointsW = new ArrayList<MyPointF>();
    private List<MyPointF> mAnimationPointsD = new ArrayList<MyPointF>();
    private List<MyPointF> mLetterCenter = new ArrayList<MyPointF>();
    private List<MyPointF> mShortCutPointsN = new ArrayList<MyPointF>();
    private List<MyPointF> mShortCutPointsNG = new ArrayList<MyPointF>();
    private List<MyPointF> mAnimationPointsEN = new ArrayList<MyPointF>();
    private List<MyPointF> mAnimationPointsENG = new ArrayList<MyPointF>();
    private List<MyPointF> mAnimationPointFs = new ArrayList<MyPointF>();
    public HelpPageTips2(Context context) {
        super(context);
    }

    /**
     * Only this constructor loads the help text and sets up the draw tool, and onDraw relies on
     * both.
     */
    public HelpPageTips2(Context context, int canvasOffset, KeyboardManager keyboardManager) {
        super(context);
        init(context);
        mCanvasOffset = canvasOffset;
        mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
        mDrawToolForHelpPages.setComponents(keyboardManager, canvasOffset);
    }

    private void init(Context context) {
        mHelpPagesText1 = context.getResources().getString(R.string.help_pageTips2_text1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mLetterCenter.clear();
        mPointFsW.clear();
        mPointFsD.clear();

        // draw w
        int keyCode = W.charAt(0);
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(keyCode);
        // Stored before drawRectangle runs, since the box sizes are computed from these fields.
        startWidth = key.width;
        startHeight = key.height;
        MyPointF pointF = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);
        mLetterCenter.add(pointF);
        mPointFsW.add(pointF);
        mDrawToolForHelpPages.drawKey(canvas, key);
        drawNormalText(canvas);
        // draw ToolTip
        drawRectangle(canvas);
        // point above W
        mLetterCenter.add(new MyPointF(pointF.x, pointF.y - startHeight*0.6f));
        // Ends the w trail 0.6 key heights above the center, which is the bottom edge of the box
        // drawn just before.
        mPointFsW.add(new MyPointF(pointF.x, pointF.y - startHeight*0.6f));

        // draw D
        keyCode = D.charAt(0);
        key = mDrawToolForHelpPages.getKey(keyCode);
        mDrawToolForHelpPages.drawKey(canvas, key);
        pointF = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);
        mPointFsD.add(pointF);
        // Ends the d trail 0.6 key heights below d's center, on the top edge of the lower box; the
        // offset uses the w key height.
        mPointFsD.add(new MyPointF(pointF.x, pointF.y + startHeight*0.6f));
        drawPath2(canvas);
    }

    /**
     * Each box is 1.4 key widths wide and 0.7 key heights tall, with a corner radius of 0.1 key
     * widths, and is centered on its key. For a key 100 wide and 150 tall centered at (200, 500),
     * the upper box spans x 130 to 270 and y 305 to 410. Its label starts at 200 minus half the
     * text width, with the baseline at 410 - 105*0.25 = 383.75.
     */
    private void drawRectangle(Canvas canvas) {
        Paint paint = mDrawToolForHelpPages.getBlueNormalPaint();
        // draw W'
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(W.charAt(0));
        MyPointF point0 = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);
        float bottom = point0.y - startHeight*0.6f;
        float left = point0.x - startWidth*0.7f;
        float right = point0.x + startWidth*0.7f;
        float top = point0.y - startHeight*1.3f;
        RectF rectf = new RectF(left, top, right, bottom);
        float r = startWidth*0.1f;
        canvas.drawRoundRect(rectf, r, r, paint);

        paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        float stringWidth = paint.measureText(W_UP);
        float x = (right-left)*0.5f + left - 0.5f*stringWidth;
        float y = bottom - (bottom - top)*0.25f;
        canvas.drawText(W_UP, x, y, paint);

        // draw D'
        paint = mDrawToolForHelpPages.getBlueNormalPaint();
        key = mDrawToolForHelpPages.getKey(D.charAt(0));
        point0 = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);
        // Mirrors the upper box: it spans from 0.6 to 1.3 key heights below d's center.
        bottom = point0.y + startHeight*1.3f;
        left = point0.x - startWidth*0.7f;
        right = point0.x + startWidth*0.7f;
        top = point0.y + startHeight*0.6f;
        RectF rectf1 = new RectF(left, top, right, bottom);
        r = startWidth*0.1f;
        canvas.drawRoundRect(rectf1, r, r, paint);

        paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        stringWidth = paint.measureText(D_DOWN);
        x = (right-left)*0.5f + left - 0.5f*stringWidth;
        y = bottom - (bottom - top)*0.25f;
        canvas.drawText(D_DOWN, x, y, paint);
    }

    /**
     * Places the hand graphic at the end point of the w trail, 0.6 key heights above w's center.
     */
    private void drawHand(Canvas canvas) {
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(W.charAt(0));
        MyPointF point0 = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);
        mDrawToolForHelpPages.drawHand(canvas, point0.x, point0.y - startHeight*0.6f);
    }

    /**
     * Circles the key for the first character of PINYIN, with a radius of half the w key width.
     */
    private void drawCircle(Canvas canvas) {
        Paint paint = mDrawToolForHelpPages.getBlueCirclePaint();
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(PINYIN.charAt(0));
        MyPointF point0 = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);
        canvas.drawCircle(point0.x, point0.y, startWidth*0.5f, paint);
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
        // Integer math runs as (width*1)/2, so an odd width truncates: 1081 gives 540.
        int x = mMeasuredWidth * 1/2;
        float textHeigth = mDrawToolForHelpPages.getTextHeight();

        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(W.charAt(0));
        MyPointF point0 = mDrawToolForHelpPages.getKeyCenter(key, mCanvasOffset);
        String firstLineWhiteString = mHelpPagesText1;
        float firstLineWhiteStringWidth = paint.measureText(firstLineWhiteString);
        // The text baseline sits one key height below the w key's center.
        float point1Y = point0.y + startHeight;
        float point1X = x;

        paint = mDrawToolForHelpPages.getWhiteNormalPaint();
        canvas.drawText(mHelpPagesText1, point1X, point1Y, paint);
    }

    /**
     * Single-trail variant over mLetterCenter, which holds w's center and the point above it; it
     * samples that path once and schedules ticks the same way drawPath2 does.
     */
    private void drawPath(Canvas canvas) {
        if (myPointFs == null) {
            Path path = mDrawToolForHelpPages.getLinePath(mLetterCenter);
            myPointFs = mDrawToolForHelpPages.getPointFs(path);
        }
        synchronized (mAnimationPointFs) {
            mDrawToolForHelpPages.drawPath(canvas, mAnimationPointFs);
            if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
                mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
            }
        }
    }

    /**
     * Sampling happens only on the first draw, while the fields are still null, so later changes
     * in key position do not reach the sampled lists. The handler ticks read these lists, and the
     * first tick is posted only below, after both are set.
     */
    public void drawPath2(Canvas canvas) {
        if (myPointFsW == null) {
          Path path = mDrawToolForHelpPages.getLinePath(mPointFsW);
          myPointFsW = mDrawToolForHelpPages.getPointFs(path);
        }
      if (myPointFsD == null) {
      Path path = mDrawToolForHelpPages.getLinePath(mPointFsD);
      myPointFsD = mDrawToolForHelpPages.getPointFs(path);
      }
        synchronized (mAnimationPointsW) {
          synchronized (mAnimationPointsD) {
              mDrawToolForHelpPages.drawPath(canvas, mAnimationPointsW);
              mDrawToolForHelpPages.drawPath(canvas, mAnimationPointsD);
              // This check keeps a single tick chain running.
              if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
                  mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
              }
          }
        }
    }


    /**
     * Appends the next sampled point to each trail. When the index reaches the size of either
     * list, both trails are emptied and the index resets, so the loop length follows the shorter
     * list: with lists of 20 and 25 points, the trails restart after 20 ticks.
     */
    private void updateAnimationPointFs() {
      synchronized (mAnimationPointsW) {
        synchronized (mAnimationPointsD) {
          mAnimationPointsW.add(myPointFsW.get(mEndPointIndex));
          mAnimationPointsD.add(myPointFsD.get(mEndPointIndex));
          mEndPointIndex++;
          if (mEndPointIndex >= myPointFsW.size() || mEndPointIndex >= myPointFsD.size()) {
            mEndPointIndex = 0;
            mAnimationPointsW.clear();
            mAnimationPointsD.clear();
          }
        }
      }
    }
    /**
     * Single-trail counterpart for myPointFs, using the same shared index.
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
     * This goes through the handler, so pending ticks are removed on the handler's thread. The
     * animation starts again only when the view is attached again.
     */
    public void stopAnimation() {
        mHandler.sendEmptyMessage(MSG_END_DRAW);

    }

	@Override
	public boolean onTouchEvent(MotionEvent event){
		return false;
	}
}
