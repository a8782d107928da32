/*
 * Shows a single cloud candidate string in a strip at most half the screen wide. A longer string
 * can be dragged sideways, and a tap commits it through pickCloudCandidates. setCloudCandidate
 * triggers a new measure, which sizes the strip to the text and scrolls so the end of a long
 * string is visible. setComponent must be called before a tap reaches onTouchEvent.
 */
package com.selberio.candidates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selberio.ime.ComposingCandidatesMgr;

public class CloudCandidateView extends View {
	private GestureDetector mGestureDetector;
	private final GestureDetector.SimpleOnGestureListener mListener;
	private Paint mPaint;
	private String mCloudCandidateValue;
	private static final int BACKGROUND_COLOR = Color.argb(125, 135, 206, 255);
	private float mTextHeight, mTextRealHeight, mBaseline;
	private ComposingCandidatesMgr mComposingCandidatesMgr;
	private int mMaxViewWidth = 0, mMaxX = 0;
	private float mViewWidth = 0, mTextWidth = 0;
	private boolean mInScroll = false;
	
	@SuppressWarnings("deprecation")
	public CloudCandidateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Moves the content by the drag distance with no bounds. Clamping happens on ACTION_UP.
		mListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mInScroll = true;
				int sx = getScrollX();
				sx += distanceX;
				scrollTo(sx, 0);
				invalidate();
				return true;
			}
		};

		Context appContext = context.getApplicationContext();
		// Example: a 1080px-wide screen gives a 540px maximum strip width and 1080 for mMaxX.
		int width = context.getResources().getDisplayMetrics().widthPixels;
		mMaxViewWidth = width / 2;
		mMaxX = width;
		mGestureDetector = new GestureDetector(appContext, mListener);
		DrawToolForCandidates drawTool = DrawToolForCandidates.getInstance(appContext);
		mPaint = drawTool.getComposingPaint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.LEFT);
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		mTextHeight = -fontMetrics.top + fontMetrics.bottom;
		mTextRealHeight = -fontMetrics.ascent + fontMetrics.descent;
		// Centres the ascent-descent box inside the top-bottom box. For top -30, bottom 8, ascent
		// -26 and descent 6, the height is 38, the real height 32, and the baseline (38 - 32) / 2
		// + 26 = 29.
		mBaseline = (mTextHeight - mTextRealHeight) / 2 - fontMetrics.ascent;
	}
	
	public void setCloudCandidate(String value) {
		this.mCloudCandidateValue = value;
		mInScroll = false;
		requestLayout();
		invalidate();
	}
	
	public void cleanCloudCandidate() {
		this.mCloudCandidateValue = null;
		mInScroll = false;
		scrollTo(0, 0);
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float height = mTextHeight;
		if (TextUtils.isEmpty(mCloudCandidateValue)) {
			mViewWidth = 0;
			mTextWidth = 0;
			setMeasuredDimension((int) mViewWidth, (int) height);
		} else {
			mTextWidth = mPaint.measureText(mCloudCandidateValue);
			// Example: with 800px of text and a 540px maximum, the strip is 540 wide and is
			// scrolled by 260, so the tail of the text shows.
			if (mTextWidth > mMaxViewWidth) {
				mViewWidth = mMaxViewWidth;
				scrollTo((int) (mTextWidth - mViewWidth), 0);
			} else {
				scrollTo(0, 0);
				mViewWidth = mTextWidth;
			}
			setMeasuredDimension((int) mViewWidth, (int) height);
		}
		
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		float x = 0;
		float y = mBaseline;
		// The two translations cancel the rect's offset. The background therefore covers 0 to
		// mTextWidth in view coordinates, the whole text line.
		float left = mMaxX - mTextWidth;
		if (left < mMaxX) {
			Drawable backColor = new ColorDrawable(BACKGROUND_COLOR);
			canvas.translate(-left, 0);
			canvas.save();
			Rect r = new Rect((int) left, 0, (int) (mMaxX), (int) mTextHeight);
			canvas.clipRect(r);
			backColor.setBounds(r);
			backColor.draw(canvas);
			canvas.restore();
			canvas.translate((float) (left), 0);
			if (!TextUtils.isEmpty(mCloudCandidateValue)) {
				canvas.drawText(mCloudCandidateValue, x, y, mPaint);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mGestureDetector.onTouchEvent(event)) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mInScroll = false;
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					// After a drag the scroll is clamped to between 0 and text width minus view
					// width. For example, text 800 and view 540 turn a scroll of 300 into 260.
					if (mInScroll) {
						int sx = getScrollX();
						if (sx < 0) {
							sx = 0;
						}
						if (sx + mViewWidth > mTextWidth) {
							sx = (int) (mTextWidth - mViewWidth);
						}
						scrollTo(sx, 0);
						mInScroll = false;
					} else {
						mComposingCandidatesMgr.pickCloudCandidates();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					invalidate();
					break;

				default:
					break;
			}
		}
		return true;
	}
	
	/**
	 * 设置候选管理器
	 * 
	 * @param composingCandidatesMgr
	 */
	public void setComponent(ComposingCandidatesMgr composingCandidatesMgr) {
		this.mComposingCandidatesMgr = composingCandidatesMgr;
	}

	
}
