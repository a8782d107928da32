/*
 * Stacks its children vertically as full-height pages and moves between them by drag, fling, or
 * pageUp and pageDown. Measuring gives every child exactly the pager's size and stores that as the
 * page height; layout stacks visible children at multiples of it. Touches are intercepted once
 * vertical motion passes the touch slop, dragged with scrollBy, and snapped on release by a
 * Scroller whose frames computeScroll applies. Each snapToPage call notifies the UpdateBtnStatus
 * callback, so page buttons track mCurrentPage.
 */
package com.selberio.candidates;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.selberio.debug.DebugLog;
import com.selberio.ime.R;

import java.lang.reflect.Method;

public class VerticalPager extends ViewGroup {

    /**
     * Fling threshold in pixels per second, because velocity is computed in units of 1000 ms.
     */
    private static final int MAX_VELOCITY = 400;

    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING = 1;

    private Scroller mScroller;

    /**
     * Page last snapped to; only snapToPage changes it, and only when the scroll actually has to
     * move.
     */
    private int mCurrentPage;

    private int mPageHeight;

    /**
     * Running total of laid-out heights, reset at the start of every layout.
     */
    private int mMeasureHeight;

    private float mLastMotionY;

    private int mTouchSlop;

    private int mTouchState = TOUCH_STATE_REST;

    private VelocityTracker mVelocityTracker;

    private CandidateViewContainer.UpdateBtnStatus mUpdateBtnStatus;

    public VerticalPager(Context context, CandidateViewContainer.UpdateBtnStatus ubs) {
        this(context, null, ubs);
    }

    public VerticalPager(Context context, AttributeSet attrs, CandidateViewContainer.UpdateBtnStatus ubs) {
        super(context, attrs);
        init(context);

        mUpdateBtnStatus = ubs;
        // Hands the ScrollBar attributes to View's initializeScrollbars through reflection so the
        // pager draws a scrollbar. If the lookup or call fails, the error is only logged and
        // construction continues.
        TypedArray a = context.obtainStyledAttributes(R.styleable.ScrollBar);
        try {
            Method m = View.class.getDeclaredMethod("initializeScrollbars",
                    TypedArray.class);
            m.invoke(this, a);
        } catch (Exception e) {
            DebugLog.e(e.getMessage());
        }
        setVerticalScrollBarEnabled(true);
        setWillNotDraw(false);
        a.recycle();
    }

    public void init(Context context) {
        setWillNotDraw(false);
        // The decelerate interpolator makes each snap slow down as it reaches the page.
        mScroller = new Scroller(getContext(), new DecelerateInterpolator());
        mCurrentPage = 0;
        final ViewConfiguration configuration = ViewConfiguration
                .get(context);
        // Vertical distance a finger must move before onInterceptTouchEvent treats it as a drag.
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public boolean canPageUp() {
        return (mCurrentPage != 0);
    }

    public boolean canPageDown() {
        return (mCurrentPage != getChildCount() - 1);
    }

    public void pageUp() {
        // Ignored while a snap animation runs, so quick repeated presses do not stack up scrolls.
        if (mCurrentPage > 0 && mScroller.isFinished()) {
            snapToPage(mCurrentPage - 1);
        }
    }

    public void pageDown() {
        if (mCurrentPage < getChildCount() - 1 && mScroller.isFinished()) {
            snapToPage(mCurrentPage + 1);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mMeasureHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // Rounds the child's height up to whole pages; for example, a page of 200 and a
                // child of 450 give ceil(2.25) = 3, so 600. After onMeasure each child is normally
                // exactly one page.
                int height = mPageHeight
                        * (int) Math.ceil((double) child
                                .getMeasuredHeight()
                                / mPageHeight);
                // A zero-height child still takes one full page.
                if (height < mPageHeight)
                    height = mPageHeight;

                child.layout(0, mMeasureHeight, r - l, mMeasureHeight
                        + height);
                mMeasureHeight += height;
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The pager's own measured height becomes the page height, and every child is then
        // measured to exactly that size.
        mPageHeight = getMeasuredHeight();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mPageHeight,
                            MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected int computeVerticalScrollExtent() {
        // Thumb length is one page's share of the height; 300 px and 3 pages give 100.
        return getHeight() / getChildCount();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // The base offset is the scroll position; for example, a height of 300, 3 pages and
        // scrollY 300 on page 1 give (300 + 1) / 3 = 100.
        return (super.computeVerticalScrollOffset() + mCurrentPage)
                / getChildCount();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getHeight();
    }

    @Override
    public void computeScroll() {
        // Returns true while a snap is in progress, so each frame scrolls and requests the next
        // one until the animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        awakenScrollBars();
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which scrolls toward later pages. Nothing
                // clamps this, so the content can go past the first or last page until the release
                // snaps it back.
                int deltaY = (int) (mLastMotionY - y);
                mLastMotionY = y;
                scrollBy(0, deltaY);
                break;

            case MotionEvent.ACTION_UP:

                // Assumes every page is a OneVerticalPageView; releasing clears the current page's
                // highlight.
                OneVerticalPageView currentPage = (OneVerticalPageView) getChildAt(mCurrentPage);
                currentPage.clearHighlight();
                currentPage.invalidate();

                VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(1000);
                int initialVelocity = (int) velocityTracker.getYVelocity();

                // Positive velocity means the finger moved down, so a fast downward fling goes
                // back a page. Upward flings rely on the clamp in snapToPage, and slower releases
                // snap to the nearest page.
                if ((initialVelocity > MAX_VELOCITY)
                        && mCurrentPage > 0) {
                    snapToPage(mCurrentPage - 1);
                } else if ((initialVelocity < -MAX_VELOCITY)) {
                    snapToPage(mCurrentPage + 1);
                } else {
                    snapToDestination();
                }

                // The tracker is recycled after each release, so the next gesture obtains a new
                // one.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        super.onTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onTouchEvent will be called and we do the actual
         * scrolling there.
         */

        /*
         * Shortcut the most recurring case: the user is in the dragging state
         * and he is moving his finger. We want to intercept this motion.
         */
        final int action = ev.getAction();
        // Once a drag has begun, every further move is intercepted without checking the slop
        // again.
        if ((action == MotionEvent.ACTION_MOVE)
                && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = y;
                // A touch that lands during a snap animation is intercepted at once, so the finger
                // catches the moving content.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
                        : TOUCH_STATE_SCROLLING;
                break;

            case MotionEvent.ACTION_MOVE:
                final int yDiff = (int) Math.abs(mLastMotionY - y);
                // Only vertical distance counts toward starting a drag.
                if (yDiff > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        super.onInterceptTouchEvent(ev);
        return mTouchState != TOUCH_STATE_REST;
    }

    private void snapToDestination() {
        final int pageHeight = getHeight();
        // Adding half a page before integer division picks the nearest page; with a height of 300,
        // scrollY 449 gives 599 / 300 = 1 and 450 gives 600 / 300 = 2.
        final int destPage = (getScrollY() + pageHeight / 2)
                / pageHeight;
        snapToPage(destPage);
    }

    public void snapToPage(int whichPage) {
        // Clamps the target into range; with 3 children, 5 becomes 2 and -1 becomes 0.
        whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));
        // If already on that page, no animation starts and mCurrentPage stays as it is, but the
        // callback and invalidate still run.
        if (getScrollY() != getHeight() * whichPage) {
            final int delta = getHeight() * whichPage - getScrollY();
            // Duration is half the distance in milliseconds; a 300 px move lasts 150 ms.
            mScroller.startScroll(0, getScrollY(), 0, delta, Math.abs(delta) / 2);
            mCurrentPage = whichPage;
        }
        mUpdateBtnStatus.updatePageUpDownStatus();
        invalidate();
    }
}
