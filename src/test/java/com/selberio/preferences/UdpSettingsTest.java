/*
 * Exercises the user-defined phrase settings screens through an ImeHost. A test opens the list or
 * the editor, fills the pinyin, phrase and position fields, and taps save or delete. It then
 * checks the stored entries, toasts, screen texts and, once the host is started, candidates and
 * committed text. Each test begins with leftover singletons forgotten and settings and
 * instrumentation initialised, and releases singletons afterwards. Stored entries are read back
 * from the phrase file and flattened for counting.
 */
package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selberio.engines.UdpEntry;
import com.selberio.host.ImeHost;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.StorageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UdpSettingsTest {
	@After
	public void releaseSingletons() {
		// Releasing singletons keeps this test's instances from reaching the next test.
		SingletonManager.releaseInstance();
	}

	private ImeHost mHost;

	@Before
	public void setUp() {
		SettingsTestSupport.forgetLeftoverSingletons();
		// The main settings screen, which leads here, sets these up.
		SettingMgr.initialize(RuntimeEnvironment.getApplication());
		Instrumentation.initialize(RuntimeEnvironment.getApplication());
		mHost = new ImeHost();
	}

	/** Fills in the open editor and taps save. */
	private void save(String pinyin, String phrase, String position) throws Exception {
		mHost.fill("prefs_id_udp_edit_compose", pinyin);
		mHost.fill("prefs_id_udp_edit_phrase", phrase);
		mHost.fill("prefs_id_udp_edit_position", position);
		mHost.click("保存");
	}

	private List<UdpEntry> saved() {
		// Reads the phrase file itself, so assertions see what was written to storage rather than
		// what the screen shows.
		ConcurrentHashMap<String, ArrayList<UdpEntry>> map = UdpEntry.loadUdpEntries(
				StorageUtils.getUdpFilePath(RuntimeEnvironment.getApplication()));
		List<UdpEntry> all = new ArrayList<UdpEntry>();
		for (ArrayList<UdpEntry> list : map.values()) {
			all.addAll(list);
		}
		return all;
	}

	@Test
	public void addEditAndDeleteAPhrase() throws Exception {
		mHost.open(UdpSettingsActivity.class.getName(), new Intent());
		mHost.click("添加自定义短语");
		save("wode'dizhi", "北京市海淀区", "1");
		// Saving sends a reload broadcast naming the user-defined phrase data; it is the first
		// broadcast in this test.
		Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.selberio.engines.RELOAD_DATA", reload.getAction());
		assertEquals("UserDefinedPhrase", reload.getStringExtra("name"));
		// Back on the list, which shows it again on resume; tapping it edits it.
		assertTrue(mHost.screenTexts().toString(), mHost.screenTexts().contains("北京市海淀区"));

		mHost.click("wode'dizhi");
		save("wode'dizhi", "上海市", "3");
		// Editing keeps a single entry and replaces its phrase and position instead of adding a
		// second one.
		List<UdpEntry> entries = saved();
		assertEquals(1, entries.size());
		assertEquals("上海市", entries.get(0).getPhrase());
		assertEquals(3, entries.get(0).getPosition());
		// saving it unchanged is no duplicate and goes back to the list
		mHost.click("wode'dizhi");
		mHost.click("保存");
		assertTrue(mHost.screenTexts().toString(), mHost.screenTexts().contains("添加自定义短语"));

		mHost.click("wode'dizhi");
		mHost.click("删除");
		// Deleting empties the file, and the list shows only its fixed texts.
		assertEquals(Collections.emptyList(), saved());
		assertEquals("[返回, 自定义短语, 添加自定义短语, 已添加的短语]", mHost.screenTexts().toString());
	}

	@Test
	public void savedPhraseIsOfferedWhileTypingItsPinyin() throws Exception {
		// The host is started so that typed keys produce candidates.
		mHost.start();
		mHost.open(UdpEditorActivity.class.getName(), new Intent());
		save("wode'dizhi", "海淀区", "1");
		// The pinyin is typed without the apostrophe that was used when saving.
		mHost.type("wodedizhi");
		assertEquals(mHost.state(), "海淀区", mHost.candidates().get(0));
	}

	@Test
	public void macroPhraseBreaksTheLineAndKeepsALiteralPercent() throws Exception {
		mHost.start();
		mHost.open(UdpEditorActivity.class.getName(), new Intent());
		// %M% gives the month number and %crlf% a line break; in the second phrase %% gives a
		// single percent sign.
		save("yue", "%M%月%crlf%", "1");
		mHost.open(UdpEditorActivity.class.getName(), new Intent());
		save("zhe", "9%%, %M%月", "1");
		String month = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "月";
		mHost.type("yue");
		// The candidate shows the text up to the line break followed by an ellipsis.
		assertEquals(mHost.state(), month + "\u2026", mHost.candidates().get(0));
		mHost.pick(1);
		mHost.type("zhe");
		mHost.pick(1);
		// Both commits follow each other: the month and CRLF, then the percent sign and the month
		// again.
		assertEquals(month + "\r\n9%, " + month, mHost.text());
	}

	@Test
	public void eachWrongInputShowsItsMessage() throws Exception {
		mHost.open(UdpEditorActivity.class.getName(), new Intent());
		// Each row holds pinyin, phrase, position and the string resource expected in the toast:
		// empty pinyin, pinyin with a digit, an apostrophe at the start or end, an empty or
		// 65-character phrase, and an empty or zero position.
		String[][] cases = {
				{ "", "短语", "2", "prefs_text_udp_compose_empty" },
				{ "ni3", "短语", "2", "prefs_text_udp_compose_illegal" },
				{ "'ni", "短语", "2", "prefs_text_udp_compose_illegal_start" },
				{ "ni'", "短语", "2", "prefs_text_udp_compose_illegal_end" },
				{ "ni", "", "2", "prefs_text_udp_phrase_empty" },
				{ "ni", new String(new char[65]).replace('\0', '字'), "2", "prefs_text_udp_phrase_no_more_char" },
				{ "ni", "短语", "", "prefs_text_udp_position_empty" },
				{ "ni", "短语", "0", "prefs_text_udp_position_illegal" },
		};
		for (String[] c : cases) {
			save(c[0], c[1], c[2]);
			int id = mHost.screen().getResources().getIdentifier(c[3], "string", mHost.screen().getPackageName());
			assertEquals(mHost.screen().getString(id), ShadowToast.getTextOfLatestToast());
			// The save button still on screen shows that the editor stayed open after the rejected
			// save.
			assertTrue(c[3], mHost.screenTexts().contains("保存"));
		}
		// None of the rejected inputs reached the file.
		assertEquals(Collections.emptyList(), saved());

		save("ni", "短语", "2");
		// A second editor saving the same pinyin and phrase is refused as a duplicate, so the file
		// keeps one entry.
		mHost.open(UdpEditorActivity.class.getName(), new Intent());
		save("ni", "短语", "2");
		assertEquals(mHost.screen().getString(R.string.prefs_text_udp_duplicate_record), ShadowToast.getTextOfLatestToast());
		assertEquals(1, saved().size());
	}
}
