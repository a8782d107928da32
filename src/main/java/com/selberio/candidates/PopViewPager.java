/*
 * Pages by its own fling detection: onTouchEvent passes events only to the gesture detector and
 * always consumes them, so the pager's default drag handling does not run there. A horizontal
 * fling of more than 20 px at over 2000 px/s moves one page left or right. onInterceptTouchEvent
 * takes the gesture from child views once the finger has moved 50 px horizontally from the down
 * point.
 */
package com.selberio.candidates;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class PopViewPager extends ViewPager{
	private final Context mContext;
	private GestureDetector gestureDetector;
	private float lastX;
	
	public PopViewPager(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public PopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}
	private void init() {
		gestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A missing event counts as x = 0.
				float leftX = (e1 == null ? 0 : e1.getX());
				float rightX = (e2 == null ? 0 : e2.getX());
				// Finger moving left goes to the next page, e.g. down at 300, up at 250 at -2500
				// px/s; moving right goes to the previous page.
				if ((leftX - rightX > 20) && Math.abs(velocityX) > 2000) {
					int current = getCurrentItem();
					setCurrentItem(current+1, true);
				}
				if ((rightX - leftX > 20) && Math.abs(velocityX) > 2000) {
					int current = getCurrentItem();
					setCurrentItem(current-1, true);
				}
				
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);

		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Feeding DOWN here gives the detector the gesture start even when a child goes on to
			// handle the touch.
			gestureDetector.onTouchEvent(ev);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Under 50 px of horizontal travel the children keep the events.
			if ((int) Math.abs(ev.getX() - lastX) < 50) {
				result = false;
			} else {
				result = true;
			}
		default:
			break;
		}
		return result;
	}
	
}
