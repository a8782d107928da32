package com.selberio.candidates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.selberio.helppage.HorizontalPager;
import com.selberio.host.ImeHost;
import com.selberio.host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The tutorial the input method shows on its first run, paged through by the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpPagesTest
{
	/** A finger across the view from 80% to 20% of its width. */
	private static void swipeLeft(ImeHost h, View v)
	{
		Point c = Screen.centre(v);
		// Integer math gives 3/10 of the width on each side of the centre. A 1080 px view gives
		// 324, so the finger travels 648 px.
		h.touch(c.x + v.getWidth() * 3 / 10, c.y, c.x - v.getWidth() * 3 / 10, c.y);
	}

	@Test
	public void firstRunTutorialPagesThrough()
	{
		ImeHost h = new ImeHost().start();
		h.tap("进阶技巧");
		HorizontalPager pager = (HorizontalPager) ((ViewGroup) CandidatesTest.find("horizontal_pager")).getChildAt(0);
		assertEquals(3, pager.getChildCount());
		swipeLeft(h, pager);
		assertEquals(1, pager.getCurrentScreen());
		// Lets the first page turn finish before the second swipe.
		h.idle(500);
		swipeLeft(h, pager);
		assertEquals(2, pager.getCurrentScreen());
		h.tap("关闭");
		// Once the tutorial is closed, no view with this id is shown.
		assertNull(Screen.find("@horizontal_pager"));
		h.stop();
	}

	/** The page dots stay off the keyboard's place, over which the pages draw their keys and captions. */
	@Test
	public void advancedTutorialDotsLeaveCaptionsClear()
	{
		ImeHost h = new ImeHost().start();
		h.tap("@help_pages_advanced_button");
		View control = (View) Screen.find("@page_control");
		int[] dots = new int[2];
		int[] keys = new int[2];
		control.getLocationOnScreen(dots);
		h.ime.getKeyboardView().getLocationOnScreen(keys);
		// In screen pixels, the bottom of the dots must sit at or above the top of the keyboard
		// view.
		assertTrue(dots[1] + control.getHeight() <= keys[1]);
		h.stop();
	}
}
