/*
 * Turns a stream of single-pointer touch events into down, single-tap and scroll callbacks on a
 * listener. onTouchEvent must see every event, starting with ACTION_DOWN. The down saves a copy of
 * the event and its position and arms the tap region. A move that leaves the squared slop circle
 * switches to scrolling, and after that each move of at least one pixel since the last report is
 * sent as a scroll. One VelocityTracker is fed every event and is released by a handler message
 * five seconds after an up, unless a later down or single-pointer move cancels that message.
 */
package com.selberio.twoStroke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 向监听者传递手势事件（按下、单击、滑动）的类；同时向监听者
 * 抛出onDown()事件，使得其能够及时更新view
 * 
 */
public class MyGestureDetector {
	/**
	 * Milliseconds after ACTION_UP before the idle velocity tracker is recycled.
	 */
	private static final int VELOCITY_TRACKER_RELEASE_DELAY = 5000;
	private static final int MSG_VELOCITY_TRACKER_RELEASE = 1;

	private final MyGestureListener mListener;

	private MotionEvent mCurrentMotionEvent;
	private VelocityTracker mVelocityTracker;

	/**
	 * Runs on the thread that created the detector; after it recycles and nulls the tracker, the
	 * next down or move obtains a new one.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_VELOCITY_TRACKER_RELEASE) {
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			}
		}
	};

	/**
	 * True from ACTION_DOWN until the pointer first moves at least the touch slop away; while it
	 * is true, an ACTION_UP counts as a tap.
	 */
	private boolean mAlwaysInTapRegion;
	private float mDownX = 0;
	private float mDownY = 0;
	/**
	 * Holds the slop squared so it can be compared with squared distances without a square root;
	 * for example, a slop of 16 px is stored as 256.
	 */
	private final int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;

	public MyGestureDetector(Context context,
			MyGestureListener listener) {
		mListener = listener;

		int touchSlop;
		if (context == null) {
			touchSlop = ViewConfiguration.getTouchSlop();
		} else {
			final ViewConfiguration configuration = ViewConfiguration
					.get(context);
			touchSlop = configuration.getScaledTouchSlop();
		}

		// 保存触摸误差的平方，便于与距离的平方比较
		mTouchSlop = touchSlop * touchSlop;
	}

	@SuppressLint("Recycle")
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		final float x = ev.getX();
		final float y = ev.getY();

		boolean handled = false;
		switch (action) {
		// Pointer_Down
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		// Pointer_Up
		case MotionEvent.ACTION_POINTER_UP:
			break;

		// Up
		case MotionEvent.ACTION_UP:
			// Release is scheduled rather than done now, so a down that follows soon can keep
			// using the same tracker.
			handler.sendEmptyMessageDelayed(MSG_VELOCITY_TRACKER_RELEASE,
					VELOCITY_TRACKER_RELEASE_DELAY);

			if (mAlwaysInTapRegion) {
				// The listener gets the saved copy of the down event, not the up event.
				handled = mListener.onSingleTapup(mCurrentMotionEvent);
			}
			break;

		// Down
		case MotionEvent.ACTION_DOWN:
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			} else {
				handler.removeMessages(MSG_VELOCITY_TRACKER_RELEASE);
			}

			// The previous copy is recycled before a new one is taken, so at most one copy is held
			// at a time.
			if (mCurrentMotionEvent != null) {
				mCurrentMotionEvent.recycle();
				mCurrentMotionEvent = null;
			}

			mLastMotionX = x;
			mDownX = x;

			mLastMotionY = y;
			mDownY = y;

			// MotionEvent.obtain(ev) makes a copy, because the system may reuse ev once this call
			// returns.
			mCurrentMotionEvent = MotionEvent.obtain(ev);
			mAlwaysInTapRegion = true;

			handled = mListener.onDown(ev);
			break;

		// Move
		case MotionEvent.ACTION_MOVE:
			final int pointerCount = ev.getPointerCount();
			// 在仅仅考虑单点触屏条件下进行分析
			if (pointerCount <= 1) {
				// Distance since the last reported scroll, positive when the finger has moved left
				// or up.
				final float scrollX = mLastMotionX - x;
				final float scrollY = mLastMotionY - y;

				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}

				final VelocityTracker velocityTracker = mVelocityTracker;
				final int pixelsPerSecond = 1000;
				// Velocity is in pixels per second and comes only from events added earlier,
				// because ev itself is added after the switch.
				velocityTracker.computeCurrentVelocity(pixelsPerSecond);

				final float velocityY = velocityTracker.getYVelocity();
				final float velocityX = velocityTracker.getXVelocity();
				handler.removeMessages(MSG_VELOCITY_TRACKER_RELEASE);

				if (mAlwaysInTapRegion) {
					// down和当前点之间的x轴距离
					int deltaX = (int) (x - mDownX);
					// down和当前点之间的y轴距离
					int deltaY = (int) (y - mDownY);
					// 二者平方之和如果超过触摸误差，则设之为scroll
					int distance = (deltaX * deltaX) + (deltaY * deltaY);
					if (distance >= mTouchSlop) {
						if (mCurrentMotionEvent != null && ev != null) {
							handled = mListener.onScroll(mCurrentMotionEvent,
									ev, velocityX, velocityY);
						}

						// Resetting the last position makes later scroll checks measure from this
						// point.
						mLastMotionX = x;
						mLastMotionY = y;

						mAlwaysInTapRegion = false;
					}
				} else if ((Math.abs(scrollX) >= 1)
						|| (Math.abs(scrollY) >= 1)) {
					if (mCurrentMotionEvent != null && ev != null) {
						handled = mListener.onScroll(mCurrentMotionEvent, ev,
								velocityX, velocityY);
					}

					mLastMotionX = x;
					mLastMotionY = y;
				}
			}
			break;

		// Cancel
		case MotionEvent.ACTION_CANCEL:
			break;
		}

		// Every action, including up and cancel, is added here after the switch, so a move's
		// velocity is computed before that move is added.
		if (mVelocityTracker != null) {
			mVelocityTracker.addMovement(ev);
		}

		return handled;
	}

	/**
	 * The return value of each callback becomes the return value of onTouchEvent for that event.
	 */
	public interface MyGestureListener {

		boolean onDown(MotionEvent e);

		boolean onSingleTapup(MotionEvent e);

		boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY);
	}

}
