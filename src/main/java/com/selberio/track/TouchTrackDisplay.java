/*
 * Turns raw MotionEvents into per-pointer histories of recent points, keyed by pointer id, and
 * drives the popup overlay that draws them. Each event first shows or refreshes the popup, then
 * the switch creates, extends or drops that pointer's queue. TrackView reads the same SparseArray
 * through getTouches and trims its queues over time, so both classes share and change that one
 * map.
 */
package com.selberio.track;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

/***
 * 整个Track显示控制单元
 */
public class TouchTrackDisplay
{
    // 监控是否手指在触摸屏上
    private boolean mHasTouch;

    // 真正画轨迹的位置
    private View mDrawPathView;

    // 显示轨迹的类
    private PopupWindowForTrack mPopupWindowForTrack;

    // 触摸点的数据记录
    private static SparseArray<QueueForHistory> mTouches;

    public TouchTrackDisplay(Context aContext, View aView)
    {
        mHasTouch = false;
        mDrawPathView = aView;

        mPopupWindowForTrack = new PopupWindowForTrack(aContext);
        // mTouches is static, so each new instance replaces the map seen by every instance; 10 is
        // only the starting capacity.
        mTouches = new SparseArray<QueueForHistory>(10);
    }

    // 返回目前状态是否含有触摸点
    public boolean getTouchStatus()
    {
        return mHasTouch;
    }

    // 返回当前的触摸点的数据
    public SparseArray<QueueForHistory> getTouches()
    {
        return mTouches;
    }

    // 根据新的触摸点的信息更新轨迹信息
    public void addMotionEventPoint(MotionEvent event)
    {
        int action = event.getActionMasked();

        // Runs before the switch, so the overlay is up or refreshed even for the event that ends
        // the gesture, which then dismisses it below.
        mPopupWindowForTrack.showTrack(this, mDrawPathView);
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                mTouches.put(event.getPointerId(0), new QueueForHistory());
                mHasTouch = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mTouches.put(event.getPointerId(event.getActionIndex()), new QueueForHistory());
                break;
            // A pointer id with no queue yet gets one here, so a move is still recorded for a
            // pointer whose down event was not seen.
            case MotionEvent.ACTION_MOVE:
                for (int i = 0, pCount = event.getPointerCount(); i < pCount; i++)
                {
                    int id = event.getPointerId(i);
                    QueueForHistory data = mTouches.get(id);
                    if (data == null)
                    {
                        data = new QueueForHistory();
                        mTouches.put(id, data);
                    }
                    data.addHistory(new MyPointF(event.getX(i), event.getY(i)));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int pointerUpId = event.getPointerId(event.getActionIndex());
                QueueForHistory pointerUpData = mTouches.get(pointerUpId);
                // The queue is taken out of the map before it is cleared, so the view no longer
                // draws this pointer.
                mTouches.remove(pointerUpId);
                if (pointerUpData != null)
                {
                    pointerUpData.recycle();
                }
                break;
            case MotionEvent.ACTION_UP:
                // On ACTION_UP only one pointer remains, so it is read at index 0.
                int lastPointerId = event.getPointerId(0);
                QueueForHistory lastPointerData = mTouches.get(lastPointerId);
                mTouches.remove(lastPointerId);
                if (lastPointerData != null)
                {
                    lastPointerData.recycle();
                }
                mPopupWindowForTrack.dismiss();
                // Cleared together with the dismiss, so getTouchStatus reports false once the last
                // finger lifts.
                mHasTouch = false;
                break;
            default:
                break;
        }
    }

    // 存储历史轨迹信息
    static public class QueueForHistory
    {
        private int mRecordNumber;
        public static final int HISTORY_COUNT = 20;
        private Queue<MyPointF> mTouchQueue;

        public QueueForHistory()
        {
            mTouchQueue = new LinkedList<MyPointF>();
            mRecordNumber = 0;
        }

        public Queue<MyPointF> getmTouchQueue()
        {
            return mTouchQueue;
        }

        public int getRecordNumber()
        {
            return mRecordNumber;
        }

        public void recycle()
        {
            mTouchQueue.clear();
            mRecordNumber = 0;
        }

        public void addHistory(MyPointF iPointF)
        {
            // The head is dropped only once more than HISTORY_COUNT points are held, so the queue
            // tops out at 21: at 20 an add gives 21, and at 21 one is removed and one added.
            if (mRecordNumber > HISTORY_COUNT)
            {
                mTouchQueue.remove();
                mRecordNumber--;
            }
            mTouchQueue.add(iPointF);
            mRecordNumber++;
        }

        /**
         * Removes the oldest points first; if fewer than number are held, nothing is removed at
         * all.
         */
        public void reduceHistory(int number)
        {
            if (mRecordNumber >= number)
            {
                for (int i = 0; i < number; i++)
                {
                    mTouchQueue.remove();
                }
                mRecordNumber -= number;
            }
        }
    }

}
