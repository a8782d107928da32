package com.selberio.ime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the input view: the candidate bar on top, the keyboard below, and the nine-grid side
 * views laid over the keyboard. Reports its size to the listener on every measure and layout pass.
 */
public class RootLayout extends RelativeLayout {

    public interface RootLayoutChangedListener {
        void onLayoutChanged(int rootViewHeight, int rootViewWidth);

        void onMeasureChanged(int rootViewMeasuredHeight, int rootViewMeasuredWidth);
    }

    private RootLayoutChangedListener mListener;

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(RootLayoutChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is read after super.onMeasure, so it holds this pass's values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mListener != null) {
            // Called on every pass, not only on a change, so the listener must tolerate repeats.
            // Height comes first, width second.
            mListener.onMeasureChanged(getMeasuredHeight(), getMeasuredWidth());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mListener != null) {
            mListener.onLayoutChanged(getHeight(), getWidth());
        }
    }
}
