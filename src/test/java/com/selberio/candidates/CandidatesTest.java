/*
 * Drives the candidate bar, its drop-down panel and its popups the way a user would. The input
 * method runs in an ImeHost with native graphics, so views have real sizes and screen positions
 * for taps and drags. Each test starts a new host, closes the first-run tutorial, and stops the
 * host afterwards. Views are found by their resource id names through Screen.find. The assertions
 * read the editor text, the composing string, pager pages and popup state; private fields of the
 * bar are reached by reflection.
 */
package com.selberio.candidates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selberio.host.ImeHost;
import com.selberio.host.Screen;
import com.selberio.ime.PopupWindowContainer;
import com.selberio.util.RootHeightAdjustWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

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
		// The container is kept so tests can reach its private popup and height window by
		// reflection.
		bar = h.ime.getComposingCandidatesMgr().getmCandidateViewContainer();
		// the tutorial shows on the first run: close it
		h.tap("关闭");
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	/** The shown view with this resource id name, topmost window first. */
	static View find(String name)
	{
		// The "@" prefix makes Screen.find look up a resource id name instead of shown text.
		return (View) Screen.find("@" + name);
	}

	/** A finger on the view's top left corner. */
	private void touchCorner(View v)
	{
		// Going back half the width and height from the centre gives the corner, and +2 keeps the
		// touch inside the view. For example, a 100×40 view centred at (300,200) is touched at
		// (252,182).
		Point c = Screen.centre(v);
		h.touch(c.x - v.getWidth() / 2 + 2, c.y - v.getHeight() / 2 + 2);
	}

	@Test
	public void stripShowsCandidatesAndTapPicksOne()
	{
		h.type("shi");
		// Index 0 of candidates() and pick(1) both refer to 是, so the first candidate is
		// committed.
		assertEquals("是", h.candidates().get(0));
		h.pick(1);
		assertEquals("是", h.text());
	}

	@Test
	public void dropDownPanelPagesFiltersAndPicks()
	{
		h.type("fangan");
		h.tap("@drop_down_btn");
		// For fangan, the pinyin list beside the panel holds three entries.
		assertEquals(3, ((ListView) find("drop_down_pinyinview")).getCount());
		VerticalPager pages = (VerticalPager) ((ViewGroup) find("drop_down_candidatesview")).getChildAt(0);
		h.tap("@dropdown_tools_pagedown");
		assertEquals(1, pages.getCurrentPage());
		// idle(500) lets the page-down scroll settle before page-up is tapped.
		h.idle(500);
		h.tap("@dropdown_tools_pageup");
		assertEquals(0, pages.getCurrentPage());
		h.tap("@dropdown_tools_backspace");
		// Backspace in the panel edits the composing text: fangan loses its last letter.
		assertEquals("fanga", h.ime.getComposingCandidatesMgr().getmComposing().toString());
		h.tap("@dropdown_tools_filter");
		// the first single character, 方, takes "fang" and leaves "a" to compose
		h.tap("方");
		assertEquals("a", h.ime.getComposingCandidatesMgr().getmComposing().toString());
	}

	@Test
	public void emojiGridCommitsEmoji()
	{
		h.bar(2);
		// bar(2) opens the emoji grid, and the first cell of its first page is touched. The
		// expected text is one emoji written as a UTF-16 surrogate pair.
		touchCorner(((ViewGroup) ((ViewGroup) find("symbols_keyboard_candidates")).getChildAt(0)).getChildAt(0));
		assertEquals("\uD83D\uDE04", h.text());
	}

	@Test
	public void cursorWindowMovesSelectsCopiesAndPastes()
	{
		h.editor.setText("hello");
		h.editor.setSelection(5);
		h.bar(3);
		h.tap("@cursor_left");
		assertEquals(4, h.editor.getSelectionStart());
		// With select on, the anchor stays at 4 and the moving edge goes to 3. Reading end then
		// start therefore spans index 3 to 4, which is the second l.
		h.tap("@cursor_select");
		h.tap("@cursor_left");
		assertEquals("l", h.editor.getText().subSequence(h.editor.getSelectionEnd(), h.editor.getSelectionStart()).toString());
		h.tap("复制");
		h.tap("@cursor_select");
		h.tap("@cursor_tail");
		h.tap("粘贴");
		// With select off, the cursor goes to the end, offset 5, and the paste appends the copied
		// l.
		assertEquals("hellol", h.text());
	}

	@Test
	public void logoOpensShortcutsAndHeightWindowResizesKeyboard()
	{
		h.tap("@ime_logo_btn");
		GridView grid = (GridView) find("pop_grid");
		// The logo grid holds two shortcuts; the second one is keyboard height.
		assertEquals(2, grid.getChildCount());
		assertEquals("键盘高度", ((TextView) grid.getChildAt(1)).getText().toString());
		h.tap("皮肤");
		assertTrue(h.screenTexts().toString(), h.screenTexts().contains("使用此皮肤"));
		h.tap("@ime_logo_btn");
		int before = h.keyboards().getRootLayout().getHeight();
		h.tap("键盘高度");
		// mAdjustWindow is private to the bar, so ReflectionHelpers reads it.
		RootHeightAdjustWindow adjust = ReflectionHelpers.getField(bar, "mAdjustWindow");
		assertTrue(adjust.isShowing());
		// drag the dashed line up and let go
		View line = adjust.getContentView();
		Point c = Screen.centre(line);
		int top = c.y - line.getHeight() / 2;
		// The four-argument touch drags from one point to another: from 100 px to 60 px below the
		// line's top, 40 px up. This should make the keyboard taller.
		h.touch(c.x, top + 100, c.x, top + 60);
		assertTrue(h.keyboards().getRootLayout().getHeight() > before);
	}

	@Test
	public void hideClosesKeyboard()
	{
		h.tap("@ime_hide_btn");
		assertFalse(h.ime.isInputViewShown());
	}

	@Test
	public void symbolsPopupPagesLocksDeletesAndKeepsPicks()
	{
		// the symbol key turns the toolbar into the category bar; its right button pages it
		h.tap("-1003");
		h.tap("@ime_hide_btn");
		// getArraySymbols(5) below is read for the same category that bar(5) opens.
		h.bar(5);
		PopupWindowContainer popup = ReflectionHelpers.getField(bar, "mPopupwindowContainer");
		String first = popup.getArraySymbols(5)[0];
		h.tap(first);
		assertEquals(first, h.text());
		// A pick alone leaves the popup open.
		assertTrue(popup.isShowingPopupWindow());
		// The picked symbol also shows up in category 0.
		assertTrue(Arrays.asList(popup.getArraySymbols(0)).contains(first));
		ViewGroup pages = (ViewGroup) ((ViewGroup) find("symbols_keyboard_candidates")).getChildAt(0);
		h.tap("@symbols_candidates_pagedown");
		assertEquals(1, ((VerticalPager) pages).getCurrentPage());
		h.tap("@symbols_candidates_enter");
		assertEquals("", h.text());
		h.tap("@symbols_candidates_lock");
		// After the lock button is tapped, a pick on page 1 closes the popup, and the editor holds
		// exactly that one symbol.
		touchCorner(pages.getChildAt(1));
		assertFalse(popup.isShowingPopupWindow());
		assertEquals(1, h.text().length());
	}

	@Test
	public void longPinyinShowsCloudCandidateAndTapCommitsIt() throws Exception
	{
		// The server must be running before the typing so the cloud lookup gets an answer.
		CloudServer server = CloudServer.start();
		// the device joins a Wi-Fi network
		ConnectivityManager cm = (ConnectivityManager) h.ime.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow connectivity manager now reports a connected Wi-Fi network. The
		// CONNECTIVITY_ACTION broadcast then reaches the receivers, and settle runs them.
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		h.ime.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		h.settle();
		h.type("xinzhishengchanli");
		// Settling again lets the cloud answer reach the candidate view before the tap.
		h.settle();
		h.tap("@cloud_candidate_view");
		assertEquals("新质生产力", h.text());
		server.stop();
	}
}
