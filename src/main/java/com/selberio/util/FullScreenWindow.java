/*
 * A popup window with a transparent background and an empty text view as its content. Its touch
 * interceptor consumes every touch and tells an optional listener each time a finger lifts. The
 * listener can be replaced or cleared at any time; while it is null, lifts are still consumed but
 * nobody is told.
 */
package com.selberio.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 一个全屏大小的类继承自PopupWindow，作用是捕获全屏触摸的数据，并由变量mListener来触发简易的自定义事件
 * 
 */
public class FullScreenWindow extends PopupWindow {

    private onOutsideKeyupListener mListener;
    /**
     * Called when a touch is released on this window.
     */
    public interface onOutsideKeyupListener {
        public void onOutsideKeyup();
    }

    public FullScreenWindow(Context context) {
        super(context);

        setBackgroundDrawable(new ColorDrawable(0x00000000));
        TextView tv = new TextView(context);
        tv.setBackgroundColor(0x00000000);
        setContentView(tv);

        // The interceptor sees each touch dispatched to the popup, before its content view does.
        setTouchInterceptor(mPopupTouchListener);
        mListener = null;
    }

    public void setOnOutsideKeyupListener(onOutsideKeyupListener listener) {
        mListener = listener;
    }

    private final View.OnTouchListener mPopupTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            /*
             * 根据事件event中的动作，在抬起时通知监听者
             */
            switch (event.getActionMasked()) {
            // 按下屏幕
            case MotionEvent.ACTION_DOWN:
                break;

            // 离开屏幕
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.onOutsideKeyup();
                }
                break;
            }
            // Returns true for every action, including down and any other action, so each event is
            // marked as consumed.
            return true;
        }
    };

}
