/*
 * Shows a row of adapter items that scrolls sideways. An adapter change sets a flag and requests
 * layout; onLayout then rebuilds every item view, measures each at its own width and the full
 * height, places them left to right, and records the total width that bounds scrolling. Every
 * touch goes to a GestureDetector first: drags scroll directly, flings drive a Scroller that
 * computeScroll steps, and a single tap is matched to a child by x. All scrolling passes through
 * the one-argument scrollTo, which clamps the offset, and each change is reported to the listener.
 */
package com.selberio.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays all its adapter's items out in one row and scrolls them sideways, by a drag, a
 * fling or scrollBy/scrollTo. A tap on an item reports the item's adapter position, even when the
 * item itself is clickable.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	public interface OnScrollChangeListener
	{
		void CurrentMovingOffset(int offset);
	}

	private ListAdapter mAdapter;
	/**
	 * Set by the observer and by setAdapter, and cleared in onLayout when the views are rebuilt; a
	 * layout without it only repositions the existing children.
	 */
	private boolean mDataChanged = false;
	/**
	 * True from the first scroll of a gesture until the next down; onInterceptTouchEvent reads it.
	 */
	private boolean mDragging = false;
	/**
	 * Sum of the children's widths at the last layout. It is 0 before the first layout, which
	 * makes the maximum scroll 0.
	 */
	private int mContentWidth = 0;
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private OnScrollChangeListener mOnScrollChangeListener;

	private final DataSetObserver mDataObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated()
		{
			onChanged();
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// A new touch stops a running fling at once, so the content stays under the finger.
			mScroller.forceFinished(true);
			mDragging = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			mDragging = true;
			// distanceX is the previous x minus the new x, so a finger moving left gives a
			// positive value and moves the content toward its end.
			scrollBy((int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// The velocity is negated because a leftward fling, which has negative velocity, has
			// to increase the offset; the limits keep the fling inside 0..getMaxScrollX.
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Converts the touch to content coordinates, because children are laid out at
			// unscrolled positions.
			int x = (int) e.getX() + getScrollX();
			for (int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight())
				{
					// The child index equals the adapter position, since onLayout adds one child
					// per item in order.
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			// A tap in the space after the last item matches no child.
			return false;
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		// No double taps: they would swallow a second tap within 300 ms.
		mGestureDetector.setOnDoubleTapListener(null);
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataObserver);
		removeAllViewsInLayout();
		mDataChanged = true;
		// The rebuild waits for onLayout, when this view's width is known.
		requestLayout();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	@Override
	public void setSelection(int position)
	{
	}

	public void setOnScrollChangeListener(HorizontalListView.OnScrollChangeListener listener)
	{
		mOnScrollChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes the size the parent offers and ignores the children; for a wrap-content spec that
		// is the parent's limit.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * The item views are (re)built here, when the data changed, because the adapter sizes its
	 * items from this view's laid-out width. The old views are handed back as convert views.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged)
		{
			mDataChanged = false;
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			// Old children are collected before removal so the adapter can reuse them as convert
			// views at the same index; old views beyond the new count are dropped.
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++)
				old[i] = getChildAt(i);
			removeAllViewsInLayout();
			for (int i = 0; i < count; i++)
			{
				View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				// Items without params get their own width and the full height.
				if (params == null)
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				addViewInLayout(child, -1, params, true);
			}
		}
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Width is unconstrained for wrap-content children and exact for a fixed width; height
			// is forced to this view's height.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, child.getLayoutParams().width),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		mContentWidth = x;
		// Clamps the offset again, because the content may now be narrower than before, for
		// example after items were removed.
		scrollTo(getScrollX());
	}

	private int getMaxScrollX()
	{
		// For example, 900px of content in a 600px view gives 300; content narrower than the view
		// gives 0, so it cannot scroll.
		return Math.max(0, mContentWidth - getWidth());
	}

	public void scrollBy(int dx)
	{
		scrollTo(getScrollX() + dx);
	}

	/**
	 * Moves the content to x, kept between its start and its end.
	 */
	public void scrollTo(int x)
	{
		super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// Sends framework scroll calls through the clamp and drops any vertical offset.
		scrollTo(x);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener receives the new left offset after every change, including changes made by
		// clamping during layout.
		if (mOnScrollChangeListener != null)
			mOnScrollChangeListener.CurrentMovingOffset(l);
	}

	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			// Advances the fling; postInvalidate schedules the next computeScroll until the
			// scroller finishes.
			scrollTo(mScroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean handled = mGestureDetector.onTouchEvent(ev);
		// The detector sees every event, including those a child consumes, so drags and taps are
		// tracked over clickable items too.
		return super.dispatchTouchEvent(ev) || handled;
	}

	/**
	 * Once the finger drags, the items stop getting the touch so that none is pressed.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Consumes every event that reaches the list itself, so the rest of the gesture keeps
		// arriving here.
		return true;
	}
}
