/*
 * Shows the fixed three-character label "字/词" and colors one side as enabled and the other as
 * disabled. setTextProperties builds the two color spans and reapplies the stored mode. Until it
 * has run, setFiltering only records the flag and leaves the text untouched.
 */
package com.selberio.candidates;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class SwitcherView extends TextView {

    private Spannable mSpannable;
    private ForegroundColorSpan mDisabledColor, mEnabledColor;
    private boolean mWordFiltering = false;

    public SwitcherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSpannable = new SpannableString("字/词");
    }

    public SwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSpannable = new SpannableString("字/词");

    }

    public SwitcherView(Context context) {
        super(context);

        mSpannable = new SpannableString("字/词");

    }

    public void setTextProperties(int disableColor, int enableColor) {
        mDisabledColor = new ForegroundColorSpan(disableColor);
        mEnabledColor = new ForegroundColorSpan(enableColor);

        // Reapplies the stored mode so the new colors show at once, not only on the next
        // setFiltering call.
        setFiltering(mWordFiltering);
    }

    public void setFiltering(boolean isWordFiltering) {
        mWordFiltering = isWordFiltering;
        if (mDisabledColor == null || mEnabledColor == null) {
            return;
        }

        // In word-filtering mode 字 (index 0) takes the enabled color and "/词" (indexes 1–2) the
        // disabled one; otherwise "字/" is disabled and 词 enabled. Reusing the same two span
        // objects moves them, so the label never holds more than these two color spans.
        if (isWordFiltering) {
            mSpannable.setSpan(mDisabledColor, 1, 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpannable.setSpan(mEnabledColor, 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            mSpannable.setSpan(mDisabledColor, 0, 2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpannable.setSpan(mEnabledColor, 2, 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(mSpannable);

    }
}
