package com.selberio.candidates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selberio.host.ImeHost;
import com.selberio.ime.KeyboardManager;
import com.selberio.ime.PopupWindowContainer;
import com.selberio.ime.R;
import com.selberio.preferences.MainSettingsActivity;
import com.selberio.skin.SelbeRioSkinActivity;
import com.selberio.util.KeyboardParams;
import com.selberio.util.RootHeightAdjustWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.CloudServer;

/**
 * The candidate bar and its popups, driven through the input method as the editor shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CandidatesTest
{
	private ImeHost h;
	private CandidateViewContainer bar;

	@Before
	public void setUp()
	{
		h = new ImeHost().start();
		bar = h.ime.getComposingCandidatesMgr().getmCandidateViewContainer();
		// the editor's app is in front
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(h.editor.getContext(), "Editor");
		Shadows.shadowOf((ActivityManager) h.ime.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// the tutorial shows on the first run: close it
		View close = find(R.id.help_pages_close_button);
		if (close != null)
			close.performClick();
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	private void type(String letters)
	{
		for (char c : letters.toCharArray())
			h.tap(String.valueOf(c));
	}

	/** A finger tap at (x, y) of the view, drawn once in between as the screen does. */
	private void tap(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		draw(v);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		h.settle();
	}

	private static void draw(View v)
	{
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	/** The shown view with this id in the topmost window (the popups included) holding one. */
	static View find(int id)
	{
		List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(
				RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			View v = roots.get(i).findViewById(id);
			if (v != null && v.isShown())
				return v;
		}
		return null;
	}

	@Test
	public void stripShowsCandidatesAndTapPicksOne()
	{
		type("shi");
		assertEquals("是", bar.getCandidateView().getCandidates().get(0).getShownCandidate());
		View strip = bar.getCandidateView();
		tap(strip, 5, strip.getHeight() / 2);
		assertEquals("是", h.text());
	}

	@Test
	public void dropDownPanelPagesFiltersAndPicks()
	{
		type("fangan");
		find(R.id.drop_down_btn).performClick();
		h.settle();
		assertEquals(3, ((ListView) find(R.id.drop_down_pinyinview)).getCount());
		VerticalPager pages = (VerticalPager) ((ViewGroup) find(R.id.drop_down_candidatesview)).getChildAt(0);
		find(R.id.dropdown_tools_pagedown).performClick();
		assertEquals(1, pages.getCurrentPage());
		h.idle(500);
		draw(find(R.id.drop_down_candidatesview));
		find(R.id.dropdown_tools_pageup).performClick();
		assertEquals(0, pages.getCurrentPage());
		find(R.id.dropdown_tools_backspace).performClick();
		h.settle();
		assertEquals("fanga", h.ime.getComposingCandidatesMgr().getmComposing().toString());
		find(R.id.dropdown_tools_filter).performClick();
		h.settle();
		View firstPage = ((ViewGroup) find(R.id.drop_down_candidatesview)).getChildAt(0);
		firstPage = ((ViewGroup) firstPage).getChildAt(0);
		tap(firstPage, 2, 2);
		// the first single character, 方, takes "fang" and leaves "a" to compose
		assertEquals("a", h.ime.getComposingCandidatesMgr().getmComposing().toString());
	}

	private String started()
	{
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	/** A tap on the toolbar's item with this adapter position. */
	private void tapToolbar(int position)
	{
		View list = find(R.id.candidate_toolbard_list);
		View item = ((ViewGroup) list).getChildAt(position);
		tap(list, item.getLeft() - list.getScrollX() + item.getWidth() / 2, list.getHeight() / 2);
	}

	@Test
	public void toolbarSwitchesLanguageThenOffersKeyboardChooser()
	{
		tapToolbar(1);
		assertEquals(KeyboardManager.Language.LANG_EN, h.keyboards().getCurLanguage());
		tapToolbar(1);
		PopupWindow chooser = ReflectionHelpers.getField(bar, "mLanguageSelectWindow");
		assertTrue(chooser.isShowing());
		((View) ReflectionHelpers.getField(bar, "mLeftOption")).performClick();
		h.settle();
		assertFalse(chooser.isShowing());
		assertEquals(KeyboardParams.ID_NINEGRID_EN, h.keyboards().getCurrentKeyboardId());
	}

	@Test
	public void emojiGridCommitsEmoji()
	{
		tapToolbar(2);
		ViewGroup pages = (ViewGroup) ((ViewGroup) find(R.id.symbols_keyboard_candidates)).getChildAt(0);
		tap(pages.getChildAt(0), 2, 2);
		assertEquals("\uD83D\uDE04", h.text());
	}

	@Test
	public void cursorWindowMovesSelectsCopiesAndPastes()
	{
		h.editor.setText("hello");
		h.editor.setSelection(5);
		tapToolbar(3);
		find(R.id.cursor_left).performClick();
		h.settle();
		assertEquals(4, h.editor.getSelectionStart());
		find(R.id.cursor_select).performClick();
		find(R.id.cursor_left).performClick();
		h.settle();
		assertEquals("l", h.editor.getText().subSequence(h.editor.getSelectionEnd(), h.editor.getSelectionStart()).toString());
		// the system reports the new selection to the input method
		h.ime.onUpdateSelection(4, 4, h.editor.getSelectionStart(), h.editor.getSelectionEnd(), -1, -1);
		find(R.id.cursor_copy).performClick();
		find(R.id.cursor_select).performClick();
		h.settle();
		find(R.id.cursor_tail).performClick();
		h.settle();
		find(R.id.cursor_paste).performClick();
		h.settle();
		assertEquals("hellol", h.text());
	}

	@Test
	public void logoOpensShortcutsAndHeightWindowResizesKeyboard()
	{
		find(R.id.ime_logo_btn).performClick();
		h.settle();
		GridView grid = (GridView) find(R.id.pop_grid);
		assertEquals(2, grid.getChildCount());
		assertEquals("键盘高度", ((TextView) grid.getChildAt(1)).getText().toString());
		find(R.id.pop_more_set).performClick();
		assertEquals(MainSettingsActivity.class.getName(), started());
		grid.getChildAt(0).performClick();
		assertEquals(SelbeRioSkinActivity.class.getName(), started());
		find(R.id.ime_logo_btn).performClick();
		h.settle();
		grid = (GridView) find(R.id.pop_grid);
		int before = h.keyboards().getRootLayout().getHeight();
		grid.getChildAt(1).performClick();
		h.settle();
		RootHeightAdjustWindow adjust = ReflectionHelpers.getField(bar, "mAdjustWindow");
		assertTrue(adjust.isShowing());
		// drag the dashed line up and let go
		View line = adjust.getContentView();
		long t = SystemClock.uptimeMillis();
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 60, 0));
		h.settle();
		assertTrue(h.keyboards().getRootLayout().getHeight() > before);
	}

	@Test
	public void hideClosesKeyboard()
	{
		find(R.id.ime_hide_btn).performClick();
		h.settle();
		assertFalse(h.ime.isInputViewShown());
	}

	@Test
	public void symbolsPopupPagesLocksDeletesAndKeepsPicks()
	{
		// the symbol key turns the toolbar into the category bar; its right button pages it
		h.tap("-1003");
		find(R.id.ime_hide_btn).performClick();
		tapToolbar(5);
		PopupWindowContainer popup = ReflectionHelpers.getField(bar, "mPopupwindowContainer");
		String first = popup.getArraySymbols(5)[0];
		ViewGroup pages = (ViewGroup) ((ViewGroup) find(R.id.symbols_keyboard_candidates)).getChildAt(0);
		tap(pages.getChildAt(0), 2, 2);
		assertEquals(first, h.text());
		assertTrue(popup.isShowingPopupWindow());
		assertTrue(Arrays.asList(popup.getArraySymbols(0)).contains(first));
		find(R.id.symbols_candidates_pagedown).performClick();
		assertEquals(1, ((VerticalPager) pages).getCurrentPage());
		find(R.id.symbols_candidates_enter).performClick();
		h.settle();
		assertEquals("", h.text());
		find(R.id.symbols_candidates_lock).performClick();
		tap(pages.getChildAt(1), 2, 2);
		assertFalse(popup.isShowingPopupWindow());
		assertEquals(1, h.text().length());
	}

	@Test
	public void longPinyinShowsCloudCandidateAndTapCommitsIt() throws Exception
	{
		CloudServer server = CloudServer.start();
		// the device joins a Wi-Fi network
		ConnectivityManager cm = (ConnectivityManager) h.ime.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		h.ime.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		h.settle();
		type("xinzhishengchanli");
		h.settle();
		View cloud = find(R.id.cloud_candidate_view);
		tap(cloud, cloud.getWidth() / 2, cloud.getHeight() / 2);
		assertEquals("新质生产力", h.text());
		server.stop();
	}
}
