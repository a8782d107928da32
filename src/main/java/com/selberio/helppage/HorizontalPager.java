/*
 * Measures pages with the pager's own specs and lays them side by side at their measured widths.
 * onInterceptTouchEvent claims a gesture once it passes the touch slop, or at once if it starts
 * while a scroll is running. onTouchEvent then drags the offset within the pages and, on release,
 * picks a page by velocity or by the visible centre. snapToScreen animates to that page through
 * the Scroller, which computeScroll steps, and updates mCurrentScreen.
 */
package com.selberio.helppage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children out side by side, each its own size, follows a horizontal drag or fling and
 * snaps to whole pages. Page switches are reported to the listener (the PageControlView).
 */
public class HorizontalPager extends ViewGroup
{
	public interface OnScreenSwitchListener
	{
		void onScreenSwitched(int screen);
	}

	/**
	 * Length of a snap animation in milliseconds.
	 */
	private static final int SNAP_DURATION = 300;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mLastX;
	private boolean mDragging = false;
	private int mCurrentScreen = 0;
	private OnScreenSwitchListener mOnScreenSwitchListener;

	public HorizontalPager(Context context)
	{
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		// Four times the system minimum, so only a clear flick switches pages.
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
	}

	public int getCurrentScreen()
	{
		return mCurrentScreen;
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener)
	{
		mOnScreenSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// Keeps the current page aligned after a relayout, but never interrupts a snap or a drag
		// that is in progress.
		if (mScroller.isFinished() && !mDragging && getChildCount() > 0)
			scrollTo(getChildAt(mCurrentScreen).getLeft(), 0);
	}

	/**
	 * Scrolls to the given page and reports it when it differs from the current one.
	 */
	public void snapToScreen(int screen)
	{
		// Clamps the target, so flinging past the first or last page snaps back to that page.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = getChildAt(screen).getLeft() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		invalidate();
		if (screen != mCurrentScreen)
		{
			mCurrentScreen = screen;
			if (mOnScreenSwitchListener != null)
				mOnScreenSwitchListener.onScreenSwitched(screen);
		}
	}

	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			mDownX = mLastX = ev.getX();
			// A touch that lands while a snap is still running is taken at once, so the pager, not
			// a child, stops the animation.
			mDragging = !mScroller.isFinished();
		}
		else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop)
		{
			mDragging = true;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (getChildCount() == 0)
			return false;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownX = mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left, which moves the content toward later pages.
			int dx = (int) (mLastX - ev.getX());
			// The left edge of the last page is the furthest the content can scroll.
			int max = getChildAt(getChildCount() - 1).getLeft();
			scrollTo(Math.max(0, Math.min(getScrollX() + dx, max)), 0);
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// The tracker is released at the end of each gesture and obtained again on the next
			// event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			// A positive velocity is a rightward swipe, which goes back one page; for example,
			// 2000 px/s above the threshold on page 2 snaps to page 1.
			if (velocity > mMinFlingVelocity)
				snapToScreen(mCurrentScreen - 1);
			else if (velocity < -mMinFlingVelocity)
				snapToScreen(mCurrentScreen + 1);
			else
				snapToScreen(nearestScreen());
			break;
		}
		return true;
	}

	private int nearestScreen()
	{
		// Picks the first page whose right edge lies past the visible centre. For example, with
		// 480px pages and a scroll of 300, the centre is 540: page 0 ends at 480 and page 1 at
		// 960, so the result is page 1.
		int center = getScrollX() + getWidth() / 2;
		for (int i = 0; i < getChildCount(); i++)
		{
			if (center < getChildAt(i).getRight())
				return i;
		}
		return getChildCount() - 1;
	}
}
