/*
 * Base for dialog preferences that show a seek bar. Construction reads the maximum from
 * android:max, defaulting to 100, and optional left and right labels from attributes with no
 * namespace. Binding the dialog view applies these values to the seek bar layout. The seek bar
 * exists only once the dialog has been bound, so before that getCurrentValue returns 0 and
 * setCurrentValue does nothing. Subclasses supply getProgressValue to map a progress into their
 * own value.
 */
package com.selberio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selberio.ime.R;

public abstract class SliderPreference extends DialogPreference {
    private int mMaxValue;

    protected TextView mSeekBarTopText;
    protected SeekBar mSeekBar;
	
    private String mSeekBarLeftText;
    private String mSeekBarRightText;
	
    public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
    }

    public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		setDialogLayoutResource(R.layout.seekbar_dialog);
		setPositiveButtonText(R.string.prefs_text_restore_ok);
		setNegativeButtonText(R.string.prefs_text_restore_cancle);
		// The attribute array has one element, so index 0 of the typed array is android:max;
		// recycle() hands the typed array back for reuse.
		int[] entryValue = new int[] { android.R.attr.max, };
		TypedArray typedarray = context.obtainStyledAttributes(attrs,
				entryValue);
		mMaxValue = typedarray.getInt(0, 100);
		typedarray.recycle();
		mSeekBarLeftText = getString(context, attrs, "seek_bar_text_left");
		mSeekBarRightText = getString(context, attrs, "seek_bar_text_right");
	}
	
	public int getCurrentValue() {
		return mSeekBar != null ? mSeekBar.getProgress() : 0;
	}

	public void setCurrentValue(int progress) {
		if (mSeekBar != null) {
			mSeekBar.setProgress(progress);
		}
	}

	public int getMax() {
		return mMaxValue;
	}

	public String getDisplayValue(int level) {
		return String.valueOf(level);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mSeekBar = view.findViewById(R.id.seek_bar);
		mSeekBar.setMax(mMaxValue);
		mSeekBarTopText = view.findViewById(R.id.seek_bar_text_top);
		// An empty summary hides the top text, so no blank line appears above the bar.
		if (TextUtils.isEmpty(getSummary())) {
			mSeekBarTopText.setVisibility(View.GONE);
		} else {
			mSeekBarTopText.setText(getSummary());
		}
		
		if (mSeekBarLeftText != null) {
			TextView leftText = view.findViewById(R.id.seek_bar_text_left);
			if (leftText != null) {
				leftText.setText(mSeekBarLeftText);
				leftText.setVisibility(View.VISIBLE);
			}
		}
		
		if (mSeekBarRightText != null) {
			TextView leftText = view.findViewById(R.id.seek_bar_text_right);
			if (leftText != null) {
				leftText.setText(mSeekBarRightText);
				leftText.setVisibility(View.VISIBLE);
			}
		}
	}

	@SuppressWarnings("unused")
	private final String getString(Context context, AttributeSet attrs, String name) {
		// A resource reference wins. Otherwise the literal attribute value is returned, or null
		// when the attribute is absent, in which case the matching side label is left as laid out.
		int resid = attrs.getAttributeResourceValue(null, name, 0);
		if (resid != 0) {
			return context.getResources().getString(resid);
		}
		return attrs.getAttributeValue(null, name);
	}
	
	protected abstract Object getProgressValue(int val);
}
