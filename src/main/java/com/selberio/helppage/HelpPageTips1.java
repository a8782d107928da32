/*
 * Draws a help page for "shuang" on the same tick-driven animation as the single-word tips. It
 * draws the six keys and a dashed path through their centers, then a two-line hint whose first
 * line is split into a white part and a larger blue part. The animated trace follows a six-point
 * shorthand zigzag built from the first key's center and size rather than from the key centers.
 * The view declines all touch events.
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

public class HelpPageTips1 extends View {

	private int mMeasuredWidth;
	private int mMeasuredHeight;

	private static final int MSG_START_DRAW = 1;
	private static final int MSG_END_DRAW = 2;
	private static final long TIME_GAP = 150;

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
		mAnimationStopped = false;
	}

	private static final String PINYIN = "shuang";

	private int mEndPointIndex = 0;

	// 记录6个键的中心位置
	private List<MyPointF> mLetterCenter = new ArrayList<MyPointF>();

	private List<MyPointF> mShortHandPointFs = new ArrayList<MyPointF>();
	/**
	 * Size of the 's' key, recorded on each draw. buildShortHandPoints and drawNormalText scale
	 * their offsets by it.
	 */
	private int startWidth = 0;
	private int startHeight = 0;

	private List<MyPointF> mAnimationPointFs = new ArrayList<MyPointF>();
	private List<MyPointF> myPointFs;

	private String mHelpPagesText1;// 软键盘下面显示的文字第二行
	private String mHelpPagesText2;// 软键盘下面显示的文字第一行

	private DrawToolForHelpPages mDrawToolForHelpPages;


	public HelpPageTips1(Context context) {
		super(context);
	}

	private int mCanvasOffset;

	/**
	 * Unlike the three-argument constructor, this one does not pass a keyboard manager to the
	 * drawing tool through setComponents.
	 */
	public HelpPageTips1(Context context, int canvasOffset) {
		super(context);
		init(context);
		mCanvasOffset = canvasOffset;
		mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
	}

	public HelpPageTips1(Context context, int canvasOffset,
			KeyboardManager keyboardManager) {
		super(context);
		init(context);
		mCanvasOffset = canvasOffset;
		mDrawToolForHelpPages = DrawToolForHelpPages.getInstance(context);
		mDrawToolForHelpPages.setComponents(keyboardManager, canvasOffset);
	}

	private void init(Context context) {
		Resources res = context.getResources();
		mHelpPagesText1 = res.getString(R.string.help_pageTips1_text1);
		mHelpPagesText2 = res.getString(R.string.help_pageTips1_text2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mLetterCenter.clear();
		for (int i = 0; i < PINYIN.length(); i++) {
			int keyCode = PINYIN.charAt(i);
			LatinKeyboard.LatinKey key = mDrawToolForHelpPages.getKey(keyCode);
			// Only the first letter's key supplies the reference size.
			if (i == 0) {
				startWidth = key.width;
				startHeight = key.height;
			}
			mLetterCenter.add(mDrawToolForHelpPages.getKeyCenter(key,
					mCanvasOffset));
			mDrawToolForHelpPages.drawKey(canvas, key);
		}

		// The dashed path is drawn first, so the text and the animated trace paint over it.
		drawDashPath(canvas);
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
		// Both lines of text are anchored to the center of the 'a' key at index 3.
		int datumPointX = (int) mLetterCenter.get(3).x;
		int datumPointY = (int) mLetterCenter.get(3).y;

		Paint paint = mDrawToolForHelpPages.getWhiteNormalPaint();

		// Requires the first-line string to have at least three characters, or substring throws.
		// Those three are drawn white and the rest in the big blue paint.
		String firstLineWhiteString = mHelpPagesText2.substring(0, 3);
		float whiteTextWidth = paint.measureText(firstLineWhiteString);

		// 第一行需要使用不同颜色绘制的字符串
		String firstLineBlueString = mHelpPagesText2.substring(3);
		paint = mDrawToolForHelpPages.getBlueBigPaint();
		float blueTextWidth = paint.measureText(mHelpPagesText2.substring(3));

		// 两行字符串都需要的文字高度
		float firstLineTextHeight = mDrawToolForHelpPages.getTextHeight();

		// 第一行文字的起始点
		float firstLineTextStartX = datumPointX - startWidth / 2;
		if (firstLineTextStartX < 0)
			firstLineTextStartX = 0;
		// The first line sits 1.5 key heights below the 'a' center.
		float firstLineTextStartY = datumPointY + startHeight * 1.5f;

		paint = mDrawToolForHelpPages.getWhiteNormalPaint();
		canvas.drawText(firstLineWhiteString, firstLineTextStartX,
				firstLineTextStartY, paint);
		paint = mDrawToolForHelpPages.getBlueBigPaint();
		// The blue run begins exactly where the white run's measured width ends, so the two parts
		// read as one line.
		float firstLineBlueTextStartX = firstLineTextStartX + whiteTextWidth;
		canvas.drawText(firstLineBlueString, firstLineBlueTextStartX,
				firstLineTextStartY, paint);

		// 第二行要绘制的文字信息
		paint = mDrawToolForHelpPages.getWhiteSmallPaint();

		// 第二行文字的起始点
		float secondLineTextStartX = firstLineTextStartX;
		// The second line starts one text height below the first, minus 4 pixels.
		float secondLineTextStartY = firstLineTextStartY + firstLineTextHeight
				- 4;
		canvas.drawText(mHelpPagesText1, secondLineTextStartX,
				secondLineTextStartY, paint);

	}

	private void drawDashPath(Canvas canvas) {
		mDrawToolForHelpPages.drawDashPath(canvas, mLetterCenter);
	}

	private void drawPath(Canvas canvas) {
		// get the path
		if (myPointFs == null) {
			// This runs only while myPointFs is null, because buildShortHandPoints appends to
			// mShortHandPointFs and a second call would duplicate the zigzag.
			buildShortHandPoints();
			Path path = mDrawToolForHelpPages.getLinePath(mShortHandPointFs);
			myPointFs = mDrawToolForHelpPages.getPointFs(path);
		}

		synchronized (mAnimationPointFs) {
			mDrawToolForHelpPages.drawPath(canvas, mAnimationPointFs);

			int size = mAnimationPointFs.size();
			if (size >= myPointFs.size() - 1) {
				Paint paint = mDrawToolForHelpPages.getBlueNormalPaint();
				canvas.drawText(PINYIN, mAnimationPointFs.get(size - 1).x,
						mAnimationPointFs.get(size - 1).y, paint);
			}

			if (!mAnimationStopped && !mHandler.hasMessages(MSG_START_DRAW)) {
				mHandler.sendEmptyMessageDelayed(MSG_START_DRAW, TIME_GAP);
			}
		}
	}

	/**
	 * build the six points of the short hand path, starting at the center of
	 * the first key and offset by the key size
	 */
	private void buildShortHandPoints() {
		// All six centers are read, so the list must hold at least six entries. Only the first
		// center places the zigzag.
		float x0 = mLetterCenter.get(0).x;
		float y0 = mLetterCenter.get(0).y;
		float x1 = mLetterCenter.get(1).x;
		float y1 = mLetterCenter.get(1).y;
		float x2 = mLetterCenter.get(2).x;
		float y2 = mLetterCenter.get(2).y;
		float x3 = mLetterCenter.get(3).x;
		float y3 = mLetterCenter.get(3).y;
		float x4 = mLetterCenter.get(4).x;
		float y4 = mLetterCenter.get(4).y;
		float x5 = mLetterCenter.get(5).x;
		float y5 = mLetterCenter.get(5).y;
		float first_X = x0;
		float first_Y = y0;

		// line 2
		float second_X = first_X + startWidth * 2;
		float second_Y = first_Y;

		// line 3
		float third_X = second_X + startWidth / 3;
		float third_Y = second_Y - startHeight * 0.7f;

		// line 4
		float fourth_X = third_X - startWidth * 3.2f;
		float fourth_Y = third_Y + startHeight * 0.5f;

		// line 5
		float fifth_X = fourth_X + startWidth * 1.1f;
		float fifth_Y = fourth_Y + startHeight * 0.9f;

		// line 6
		float sixth_X = fifth_X + startWidth * 0.2f;
		float sixth_Y = fifth_Y - startHeight * 0.5f;

		mShortHandPointFs.add(new MyPointF(first_X, first_Y));
		mShortHandPointFs.add(new MyPointF(second_X, second_Y));
		mShortHandPointFs.add(new MyPointF(third_X, third_Y));
		mShortHandPointFs.add(new MyPointF(fourth_X, fourth_Y));
		mShortHandPointFs.add(new MyPointF(fifth_X, fifth_Y));
		mShortHandPointFs.add(new MyPointF(sixth_X, sixth_Y));

	}

	/**
	 * Returns the midpoint of start and end; for example, 10 and 30 give 20.
	 */
	private float getRatioLineValue(float start, float end) {
		return (end - start) * 0.5f + start;
	}

	/**
	 * Interpolates linearly by ratio; for example, 10, 30 and 0.25 give 15.
	 */
	private float getRatioLineValue2(float start, float end, float ratio) {
		return (end - start) * ratio + start;
	}

	private static final int X_GAP = 80;
	private static final int Y_GAP = 4;
	private static final float RATIO = 0.85f;

	public void stopAnimation() {
		// Sends the stop message without delay; the handler then sets the stop flag and removes
		// any queued ticks.
		mHandler.sendEmptyMessage(MSG_END_DRAW);
	}

	private void updateAnnimationPointFs() {
		synchronized (mAnimationPointFs) {

			mAnimationPointFs.add(myPointFs.get(mEndPointIndex));
			mEndPointIndex++;
			// After the last point is appended, the list empties and the index resets, so at most
			// size() - 1 points are ever shown.
			if (mEndPointIndex >= myPointFs.size()) {
				mEndPointIndex = 0;
				mAnimationPointFs.clear();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves every touch unconsumed, so the rest of that gesture is not
		// delivered to this view.
		return false;
	}

}
