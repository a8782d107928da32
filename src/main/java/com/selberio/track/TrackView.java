/*
 * Draws each pointer's point history as a smoothed trail that widens toward the newest point, then
 * shortens it step by step after drawing until it is gone. onDraw pulls the shared queues from
 * TouchTrackDisplay and calls drawPath per pointer. drawPath schedules MSG_START_DELETE, whose
 * handler trims the oldest points every REPEAT_INTERVAL milliseconds and redraws, and once nothing
 * is left MSG_END_DELETE clears the queues and dismisses the popup. Because the handler trims the
 * same queues TouchTrackDisplay fills, the trail follows the finger while it moves and shrinks
 * away after it stops.
 */
package com.selberio.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.PopupWindow;

import com.selberio.ime.R;
import com.selberio.track.TouchTrackDisplay.QueueForHistory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

/***
 * 负责显示Track轨迹部分
 */
public class TrackView extends View
{
    // 手指移动的轨迹
    private Path mPath;

    // 负责画轨迹的一个画笔
    private Paint mTrackPaint;

    // 决定轨迹线条的颜色
    private static int mTrackColor;

    // 用于存储传递过来的Touch数据
    private SparseArray<QueueForHistory> mTouches;
    private TouchTrackDisplay mTouchTrackDisplay;
    /**
     * Target width in pixels, read from R.dimen.stroke_size; drawPath uses it to set how fast the
     * trail widens.
     */
    private int mStrokeWidth;

    // 用于屏幕反馈保存显示效果
    private static final int MSG_START_DELETE = 1;

    private static final int MSG_END_DELETE = 2;

    private PopupWindow mPopupWindow;

    // 轨迹渐渐变短的周期
    private static final int REPEAT_INTERVAL = 50;

    public TrackView(Context context)
    {
        super(context);
        initTrackPaint();

        mPath = new Path();
        mStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.stroke_size);
    }

    /**
     * Called on every touch event, so the invalidate here repaints the trail for each new point.
     */
    public void updateTouchTrackDisplay(TouchTrackDisplay iTouchTrackDisplay, PopupWindow iPopupWindow)
    {
        mTouchTrackDisplay = iTouchTrackDisplay;
        mPopupWindow = iPopupWindow;
        this.invalidate();
    }

    // 最关键的UI动画效果
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_START_DELETE:
                    // In each pass a queue is trimmed by one point only if its count is above the
                    // running maximum, and that maximum then drops by one. With counts 5 and 3,
                    // the first sets the max to 5, is cut to 4, and the max becomes 4; the second
                    // (3) is not above 4 and stays as it is. Passes repeat while the result is
                    // above zero.
                    int maxRecordNumber = 0;
                    // mTouches is set in onDraw, and this message is only sent from drawPath,
                    // which onDraw calls after that assignment.
                    for (int i = 0; i < mTouches.size(); i++)
                    {
                        QueueForHistory data = mTouches.valueAt(i);
                        int recordNumber = data.getRecordNumber();
                        if (recordNumber > maxRecordNumber)
                        {
                            maxRecordNumber = recordNumber;
                            data.reduceHistory(1);
                            maxRecordNumber -= 1;
                        }
                    }
                    if (maxRecordNumber > 0)
                    {
                        sendEmptyMessageDelayed(TrackView.MSG_START_DELETE, REPEAT_INTERVAL);
                    }
                    else
                    {
                        // When nothing is left to trim, MSG_END_DELETE finishes the cleanup.
                        sendEmptyMessage(TrackView.MSG_END_DELETE);
                    }
                    TrackView.this.postInvalidate();
                    break;
                case MSG_END_DELETE:
                    if (mTouchTrackDisplay == null || mTouchTrackDisplay.getTouches() == null)
                    {}
                    else
                    {
                        // Empties every pointer queue so no trail is left to draw.
                        for (int i = 0; i < mTouches.size(); i++)
                        {
                            QueueForHistory data = mTouches.valueAt(i);
                            data.recycle();
                        }
                    }
                    if (mPopupWindow != null)
                    {
                        mPopupWindow.dismiss();
                    }
                    // Drops any queued trim or end messages, so a later drawPath starts a fresh
                    // cycle.
                    removeMessages(MSG_START_DELETE);
                    removeMessages(MSG_END_DELETE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * UNSPECIFIED mode yields 0; AT_MOST and EXACTLY both take the offered size, so the view fills
     * whatever space the popup allows. measureHeight follows the same rule.
     */
    private int measureWidth(int pWidthMeasureSpec)
    {
        int result = 0;
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);

        switch (widthMode)
        {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                result = widthSize;
                break;
        }
        return result;
    }

    private int measureHeight(int pHeightMeasureSpec)
    {
        int result = 0;
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);
        switch (heightMode)
        {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                result = heightSize;
                break;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measureWidth = measureWidth(widthMeasureSpec);
        final int measureHeight = measureHeight(heightMeasureSpec);

        // Replaces the size the super call set, using the two helpers above.
        setMeasuredDimension(measureWidth, measureHeight);
    }

    // 初始化Canvas并分发绘制任务
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mTouchTrackDisplay == null)
        {}
        else
        {
            // Read again on every frame, so the view draws the map TouchTrackDisplay currently
            // holds.
            mTouches = mTouchTrackDisplay.getTouches();
            if (mTouches == null)
            {}
            else
            {
                // 获取消息树中Action中pointer的数量
                final int size = mTouches.size();

                // 根据每一个支点，进行绘制
                for (int i = 0; i < size; i++)
                {
                    QueueForHistory data = mTouches.valueAt(i);
                    drawPath(canvas, data);
                }
            }
        }
    }

    // 初始化轨迹画笔
    private void initTrackPaint()
    {
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setColor(Color.rgb(0x00, 0x0B, 0x62));
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeJoin(Paint.Join.ROUND);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    // 设置笔的颜色
    public static void updateTrackColor(int aTextColor)
    {
        mTrackColor = aTextColor;
    }

    // 根据eventList信息进行绘制，并控制删除的效果
    public void drawPath(Canvas canvas, QueueForHistory data)
    {
        // 初始化笔的颜色
        mTrackPaint.setColor(mTrackColor);

        Queue<MyPointF> queue = data.getmTouchQueue();
        int pCount = ((queue == null) ? 0 : queue.size());

        // 如果没有数据，则不绘制
        if (pCount == 0)
        {}
        else
        {
            // 将Queue转换到List里面，方便遍历
            List<MyPointF> points = new ArrayList<MyPointF>(pCount);
            Iterator<MyPointF> iterator = queue.iterator();
            while (iterator.hasNext())
            {
                points.add(iterator.next());
            }

            // 刚开始时，对整个轨迹全部清除，才能完全把path的信息清除
            mPath.reset();

            // 确定轨迹的初始宽度
            float strokeWidth = 1.0f;
            // The stroke width starts at 1.0 and grows by gap per segment. With mStrokeWidth 30
            // and 5 points, gap is 1 and the segments get widths 1, 2, 3 and 4, with 5 for the
            // final line. With mStrokeWidth 10 and 21 points, gap is 10/21, so the final line ends
            // near 10.5.
            float gap = (mStrokeWidth > pCount) ? 1.0f : ((float) mStrokeWidth / pCount);
            // A single point draws nothing and does not start the trimming.
            if (pCount > 1)
            {
                MyPointF temp;
                Float startX, startY, endX, endY;
                temp = points.get(0);
                endX = temp.x;
                endY = temp.y;
                // Each segment runs from the previous midpoint to the midpoint of points i and
                // i+1, bending toward point i; the first starts at point 0 itself. Each segment is
                // drawn on its own so it can have its own width.
                for (int i = 0; i < pCount - 1; i++)
                {
                    startX = endX;
                    startY = endY;
                    temp = points.get(i);
                    Float controlX = temp.x;
                    Float controlY = temp.y;
                    MyPointF temp1 = points.get(i + 1);
                    endX = (controlX + temp1.x) / 2;
                    endY = (controlY + temp1.y) / 2;

                    // postion both x and y
                    mPath.moveTo(startX, startY);
                    mPath.quadTo(controlX, controlY, endX, endY);

                    mTrackPaint.setStrokeWidth(strokeWidth);
                    strokeWidth += gap;

                    canvas.drawPath(mPath, mTrackPaint);

                    // 画完线条，重置轨迹，结束本次循环
                    mPath.reset();
                }
                // A straight line joins the last midpoint to the newest point, so the trail
                // reaches the finger.
                temp = points.get(pCount - 1);
                startX = endX;
                startY = endY;
                endX = temp.x;
                endY = temp.y;
                mPath.moveTo(startX, startY);
                mPath.lineTo(endX, endY);
                mTrackPaint.setStrokeWidth(strokeWidth);
                canvas.drawPath(mPath, mTrackPaint);
                // Only one trimming chain runs at a time, however many pointers or frames call
                // drawPath.
                if (!mHandler.hasMessages(MSG_START_DELETE))
                {
                    mHandler.sendEmptyMessageDelayed(MSG_START_DELETE, REPEAT_INTERVAL);
                }
            }
        }
    }
}
