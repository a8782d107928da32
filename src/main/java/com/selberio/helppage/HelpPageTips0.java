/*
 * Draws a help page that shows the keys spelling "xian", a hint line of text, and a trace through
 * the key centers that grows by one point every 150 ms and is labelled with the pinyin once it is
 * nearly complete. onDraw rebuilds the key centers on every frame. The trace points are sampled
 * from those centers only on the first draw. A Handler tick appends a point and reschedules
 * itself, and drawPath starts a tick whenever none is pending and the animation has not been
 * stopped. stopAnimation ends the ticks, and reattaching the view to a window allows them to start
 * again.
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

public class HelpPageTips0 extends View {

	private static final int MSG_START_DRAW = 1;
	private static final int MSG_END_DRAW = 2;

	private static final long TIME_GAP = 150;

	private int mMeasuredWidth;
	private int mMeasuredHeight;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_DRAW:
				updateAnnimationPointFs();
				sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
				postInvalidate();
				break;
			case MSG_END_DRAW:
				// The flag is set before the pending messages are removed, so drawPath cannot
				// queue a new tick on the next frame.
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
		// Clears the stop flag so drawPath can restart the ticks once the view is back in a
		// window.
		mAnimationStopped = false;
	}

	private static final String PINYIN = "xian";

	/**
	 * Position in myPointFs of the next point to append; it wraps to 0 when the trace completes.
	 */
	private int mEndPointIndex = 0;

	// 记录各键的中心位置
	private List<MyPointF> mLetterCenter = new ArrayList<MyPointF>();

	/**
	 * The part of myPointFs revealed so far. It is locked on itself both by the tick and by
	 * drawing.
	 */
	private List<MyPointF> mAnimationPointFs = new ArrayList<MyPointF>();
	private List<MyPointF> myPointFs;

	private String mHelpPagesText;// 提示文字

	private DrawToolForHelpPages mDrawToolForHelpPages;

	public HelpPageTips0(Context context) {
		super(context);
	}

	private int mCanvasOffset;

	public HelpPageTips0(Context context, int canvasOffset,
			KeyboardManager keyboardManager) {
		super(context);
		init(context);
		mCanvasOffset = canvasOffset;
		mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
		mDrawToolForHelpPages.setComponents(keyboardManager, canvasOffset);
	}

	private static final int X_GAP = 80;
	private static final int Y_GAP = 2;
	private static final float RATIO = 0.3f;

	private void init(Context context) {
		mHelpPagesText = context.getResources().getString(
				R.string.help_pageNormal_text);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centers are rebuilt in PINYIN order, so index i holds the center of letter i.
		// drawNormalText and drawPath rely on that order.
		mLetterCenter.clear();

		for (int i = 0; i < PINYIN.length(); i++) {
			// The char is widened to int and used as the key code, so 'x' gives 120.
			int keyCode = PINYIN.charAt(i);
			LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(keyCode);
			mLetterCenter.add(mDrawToolForHelpPages.getKeyCenter(key,
					mCanvasOffset));
			mDrawToolForHelpPages.drawKey(canvas, key);
		}

		drawNormalText(canvas);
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
		int keyCode = PINYIN.charAt(2);
		LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(keyCode);

		// The text starts half a key width left of the 'a' center (index 2) and sits on the y of
		// the 'i' center (index 1).
		float x = mLetterCenter.get(2).x - key.width * 0.5f;
		float y = mLetterCenter.get(1).y;
		canvas.drawText(mHelpPagesText, x, y, paint);
	}

	private void drawPath(Canvas canvas) {
		// get the path
		if (myPointFs == null) {
			Path path = mDrawToolForHelpPages.getLinePath(mLetterCenter);
			myPointFs = mDrawToolForHelpPages.getPointFs(path);
		}

		synchronized (mAnimationPointFs) {
			mDrawToolForHelpPages.drawPath(canvas, mAnimationPointFs);

			int size = mAnimationPointFs.size();
			// The list is cleared as soon as it would reach myPointFs.size(), so size() - 1 is the
			// longest trace ever drawn. With 40 points, the label appears at size 39.
			if (size >= myPointFs.size() - 1) {
				Paint paint = mDrawToolForHelpPages.getBlueNormalPaint();
				canvas.drawText(PINYIN, mAnimationPointFs.get(size - 1).x,
						mAnimationPointFs.get(size - 1).y, paint);
			}

			// The hasMessages check keeps repeated redraws from stacking ticks, so the rate stays
			// at one point per TIME_GAP.
			if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
				mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
			}
		}
	}

	public void stopAnimation() {
		mHandler.sendEmptyMessage(MSG_END_DRAW);
	}

	private void updateAnnimationPointFs() {
		synchronized (mAnimationPointFs) {

			mAnimationPointFs.add(myPointFs.get(mEndPointIndex));
			mEndPointIndex++;
			// With 40 points, the tick that appends index 39 brings the index to 40, which empties
			// the list and restarts the trace.
			if (mEndPointIndex >= myPointFs.size()) {
				mEndPointIndex = 0;
				mAnimationPointFs.clear();
			}
		}
	}

}
