/*
 * Draws the simple help page: the x, i, a and n keys, one white instruction line, and an animation
 * that traces a line through the four key centers and, on its last frame, writes xian at the
 * trace's tip. The first draw turns the recorded key centers into a line path and samples it. A
 * Handler tick every TIME_GAP ms then appends the next sample and requests a redraw, and each draw
 * queues a tick while mAnimationStopped is false. stopAnimation sets the flag and clears queued
 * ticks, and reattaching to a window clears it again.
 */
package com.selberio.helppage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.selberio.ime.KeyboardManager;
import com.selberio.ime.LatinKeyboard;
import com.selberio.ime.R;
import com.selberio.track.MyPointF;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助界面,简单模式
 */
public class HelpPageNormal extends View {

    private static final String PINYIN = "xian";
    private static final long TIME_GAP = 150;
    private static final int X_GAP = 80;
    private static final int Y_GAP = 2;
    private static final float RATIO = 0.3f;
    private int mCanvasOffset;
    private DrawToolForHelpPages mDrawToolForHelpPages;
    private String mHelpPagesText;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    private List<MyPointF> myPointFs;


    public HelpPageNormal(Context context) {
        super(context);
    }

    public HelpPageNormal(Context context, int canvasOffset, KeyboardManager mBingKeyboardManager) {
        super(context);
        init(context);
        mCanvasOffset = canvasOffset;
        mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
        // Gives the drawing tool the keyboard manager and offset before onDraw looks up keys
        // through it.
        mDrawToolForHelpPages.setComponents(mBingKeyboardManager, canvasOffset);
    }
    private void init(Context context) {
        //获取界面资源
        mHelpPagesText = context.getResources().getString(R.string.help_pageNormal_text);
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
                    HelpPageNormal.this.postInvalidate();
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
        mAnimationStopped = false;
    }

    private int mEndPointIndex = 0;
    private List<MyPointF> mLetterCenter = new ArrayList<>();
    /**
     * Growing prefix of myPointFs, drawn each frame; it is also the lock shared by drawPath and
     * updateAnnimationPointFs.
     */
    private List<MyPointF> mAnimationPointFs = new ArrayList<>();

    @Override
    protected void onDraw(Canvas canvas) {
        //draw normal key
        mLetterCenter.clear();
        // Centers are stored in the order x, i, a, n; drawNormalText and the first drawPath read
        // them, so the keys must be processed first.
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
        mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
    }

    private void drawNormalText(Canvas canvas) {
        Paint normalPaint = mDrawToolForHelpPages.getWhiteNormalPaint();
        char c = PINYIN.charAt(2);
        LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(c);
        // The text starts half a key width left of the a key's center and sits at the i key's
        // center height; with the a center at x 500 and keys 100 wide, it starts at 450.
        float xOffset = mLetterCenter.get(2).x - key.width * 0.5f;
        float yOffset = mLetterCenter.get(1).y;
        canvas.drawText(mHelpPagesText, xOffset, yOffset, normalPaint);
    }

    private void drawPath(Canvas canvas) {

        // The path is built once, from the centers recorded on the first draw, and then cached.
        if (myPointFs == null) {
            //draw normal path
            Path path = mDrawToolForHelpPages.getLinePath(mLetterCenter);
            myPointFs = mDrawToolForHelpPages.getPointFs(path);
        }
        synchronized (mAnimationPointFs) {
            //draw annimation path
            mDrawToolForHelpPages.drawPath(canvas, mAnimationPointFs);
            int size = mAnimationPointFs.size();
            // The list is emptied when its last sample is added, so a draw sees at most size - 1
            // points. This shows xian only on that final frame, for example 10 of 11 samples, at
            // the newest point.
            if (size >= myPointFs.size() - 1) {
                //draw text
                Paint bluePaint = mDrawToolForHelpPages.getBlueNormalPaint();
                canvas.drawText(PINYIN, mAnimationPointFs.get(size - 1).x, mAnimationPointFs.get(size - 1).y, bluePaint);
            }

            // Every draw keeps exactly one tick queued until stopAnimation takes effect.
            if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
                mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
            }
        }
    }

    public void stopAnimation() {
        mHandler.sendEmptyMessage(MSG_END_DRAW);
    }


    /**
     * Appends one sample; reaching the end empties the list and restarts from index 0, so the
     * trace repeats from nothing.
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

}
