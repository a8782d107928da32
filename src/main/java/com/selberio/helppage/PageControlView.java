/*
 * Draws a centred row of dots, one per page of a HorizontalPager, white for the current page and
 * gray for the others. bindScrollViewGroup copies the pager's page count and current page and
 * registers as its listener, so it must run after the pager has its children. Later page switches
 * only update the current index.
 */
package com.selberio.helppage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page of the bound HorizontalPager, the current page's dot marked; draws nothing while
 * no pager is bound.
 */
public class PageControlView extends View implements HorizontalPager.OnScreenSwitchListener
{
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mCount = 0;
	private int mCurrent = 0;

	public PageControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void bindScrollViewGroup(HorizontalPager pager)
	{
		// The count is read only once; pages added to the pager later are not shown.
		mCount = pager.getChildCount();
		mCurrent = pager.getCurrentScreen();
		pager.setOnScreenSwitchListener(this);
		invalidate();
	}

	@Override
	public void onScreenSwitched(int screen)
	{
		mCurrent = screen;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float radius = getHeight() / 4f;
		float gap = radius * 4;
		// Dots are four radii apart and the row is centred. For example, height 20, width 200 and
		// 3 pages give radius 5, gap 20 and a first dot at x 80.
		float x = (getWidth() - gap * (mCount - 1)) / 2;
		for (int i = 0; i < mCount; i++)
		{
			mPaint.setColor(i == mCurrent ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + gap * i, getHeight() / 2f, radius, mPaint);
		}
	}
}
