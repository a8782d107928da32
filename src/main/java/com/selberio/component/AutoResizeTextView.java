/*
 * Shrinks text in proportion so that one line fits the content width. mMaxTextSize remembers the
 * requested size, and refit works from it whenever the width, the text or the requested size
 * changes, so the text also grows back when there is room again.
 */
package com.selberio.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size given in XML or code, until one line fits the
 * view's width.
 */
public class AutoResizeTextView extends TextView
{
	/**
	 * Requested size in pixels; refit never goes above it.
	 */
	private float mMaxTextSize;

	public AutoResizeTextView(Context context)
	{
		super(context);
		mMaxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mMaxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		super.setTextSize(unit, size);
		mMaxTextSize = getTextSize();
		refit(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		refit(w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit(getWidth());
	}

	private void refit(int width)
	{
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Does nothing before layout, when the width is 0, and when the requested size is 0.
		if (available <= 0 || mMaxTextSize == 0)
			return;
		float current = getTextSize();
		// Measures on the paint at the full size and then restores the paint, so the view's own
		// size changes only through setTextSize below.
		getPaint().setTextSize(mMaxTextSize);
		float textWidth = getPaint().measureText(getText().toString());
		getPaint().setTextSize(current);
		// Scales linearly: with a maximum of 40px, text 300px wide and 200px available, the size
		// is 40 * 200 / 300, about 26.7px.
		float size = textWidth > available ? mMaxTextSize * available / textWidth : mMaxTextSize;
		// Calls the superclass method so that the override here does not reset mMaxTextSize to the
		// shrunk size.
		if (size != current)
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
