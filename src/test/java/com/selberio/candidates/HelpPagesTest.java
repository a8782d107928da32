package com.selberio.candidates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selberio.helppage.HorizontalPager;
import com.selberio.host.ImeHost;
import com.selberio.ime.R;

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
	private static void swipeLeft(View v)
	{
		long t = SystemClock.uptimeMillis();
		int y = v.getHeight() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.8f, y, 0));
		for (int i = 1; i <= 6; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, v.getWidth() * (0.8f - i * 0.1f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 112, MotionEvent.ACTION_UP, v.getWidth() * 0.2f, y, 0));
	}

	@Test
	public void firstRunTutorialPagesThrough()
	{
		ImeHost h = new ImeHost().start();
		View pages = CandidatesTest.find(R.id.horizontal_pager);
		pages.draw(new Canvas(Bitmap.createBitmap(pages.getWidth(), pages.getHeight(), Bitmap.Config.ARGB_8888)));
		CandidatesTest.find(R.id.help_pages_advanced_button).performClick();
		h.settle();
		HorizontalPager pager = (HorizontalPager) ((ViewGroup) CandidatesTest.find(R.id.horizontal_pager)).getChildAt(0);
		assertEquals(3, pager.getChildCount());
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentScreen());
		h.idle(500);
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentScreen());
		pager.draw(new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888)));
		CandidatesTest.find(R.id.help_pages_close_button).performClick();
		h.settle();
		assertNull(CandidatesTest.find(R.id.horizontal_pager));
		h.stop();
	}

	/** The page dots stay off the keyboard's place, over which the pages draw their keys and captions. */
	@Test
	public void advancedTutorialDotsLeaveCaptionsClear()
	{
		ImeHost h = new ImeHost().start();
		CandidatesTest.find(R.id.help_pages_advanced_button).performClick();
		h.settle();
		int[] dots = new int[2];
		int[] keys = new int[2];
		CandidatesTest.find(R.id.page_control).getLocationOnScreen(dots);
		h.ime.getKeyboardView().getLocationOnScreen(keys);
		assertTrue(dots[1] + CandidatesTest.find(R.id.page_control).getHeight() <= keys[1]);
		h.stop();
	}
}
