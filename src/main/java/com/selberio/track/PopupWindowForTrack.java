/*
 * Shows a TrackView inside a transparent, non-touchable PopupWindow laid exactly over a given
 * parent view, so the track is drawn on top of it. TouchTrackDisplay calls showTrack on each touch
 * event and dismiss on the final lift.
 */
package com.selberio.track;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;

/***
 * 显示轨迹部分的SubWindow
 */
public class PopupWindowForTrack
{
    // 显示轨迹的类
    private PopupWindow mPopupWindow;

    // 给显示轨迹的类提供显示内容
    private TrackView mTrackView;

    public PopupWindowForTrack(Context context)
    {
        mTrackView = null;
        mTrackView = new TrackView(context);
        mPopupWindow = new PopupWindow(context);

        mPopupWindow.setBackgroundDrawable(null);

        mPopupWindow.setContentView(mTrackView);

        // Not touchable, so touches go to the windows below instead of being consumed by the
        // overlay.
        mPopupWindow.setTouchable(false);
    }

    public void showTrack(TouchTrackDisplay iTouchTrackDisplay, View iParentView)
    {
        // Runs on every call, handing over the latest display and popup and forcing a redraw even
        // while the popup is already up.
        mTrackView.updateTouchTrackDisplay(iTouchTrackDisplay, mPopupWindow);
        if (!mPopupWindow.isShowing())
        {
            // 删除mTrackView视图，避免报错
            ViewParent parent = mTrackView.getParent();
            if (parent != null)
            {
                // A view can belong to only one parent, so it is detached before the popup adds it
                // again; a parent that is not a ViewGroup is left as it is.
                try
                {
                    ((ViewGroup) parent).removeView(mTrackView);
                }
                catch (ClassCastException e)
                {
                }
            }

            // the first two elements of position are the X and Y coordinates
            int[] position = new int[2];

            // Get the coordinates of this View relatively to the parent window containing it
            iParentView.getLocationInWindow(position);

            // Size and window coordinates match the parent view, so the overlay covers it one to
            // one.
            mPopupWindow.setWidth(iParentView.getWidth());
            mPopupWindow.setHeight(iParentView.getHeight());
            mPopupWindow.showAtLocation(iParentView, Gravity.LEFT | Gravity.TOP, position[0], position[1]);
        }
    }

    public void dismiss()
    {
        if (mPopupWindow != null)
        {
            mPopupWindow.dismiss();
        }
    }
}
