package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.selberio.engines.UdpEntry;
import com.selberio.host.ImeHost;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UdpSettingsTest {
	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	@Before
	public void setUp() {
		SettingsTestSupport.forgetLeftoverSingletons();
		// The main settings screen, which leads here, sets these up.
		SettingMgr.initialize(RuntimeEnvironment.getApplication());
		Instrumentation.initialize(RuntimeEnvironment.getApplication());
	}

	/** Opens the editor with the intent the list screen starts, fills it in and taps save. */
	private UdpEditorActivity save(Intent intent, String pinyin, String phrase, String position) {
		UdpEditorActivity editor = Robolectric.buildActivity(UdpEditorActivity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.prefs_id_udp_edit_compose)).setText(pinyin);
		((EditText) editor.findViewById(R.id.prefs_id_udp_edit_phrase)).setText(phrase);
		((EditText) editor.findViewById(R.id.prefs_id_udp_edit_position)).setText(position);
		editor.findViewById(R.id.prefs_id_udp_btn_save).performClick();
		return editor;
	}

	private List<UdpEntry> saved() {
		ConcurrentHashMap<String, ArrayList<UdpEntry>> map = UdpEntry.loadUdpEntries(
				StorageUtils.getUdpFilePath(RuntimeEnvironment.getApplication()));
		List<UdpEntry> all = new ArrayList<UdpEntry>();
		for (ArrayList<UdpEntry> list : map.values()) {
			all.addAll(list);
		}
		return all;
	}

	@Test
	public void addEditAndDeleteAPhrase() {
		UdpSettingsActivity list = Robolectric.setupActivity(UdpSettingsActivity.class);
		SettingsTestSupport.click(list, list.getString(R.string.prefs_id_udp_add_item));
		UdpEditorActivity editor = save(shadowOf(list).getNextStartedActivity(), "wode'dizhi", "北京市海淀区", "1");
		assertTrue(editor.isFinishing());
		Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.selberio.engines.RELOAD_DATA", reload.getAction());
		assertEquals("UserDefinedPhrase", reload.getStringExtra("name"));

		// The list shows it again on resume; tapping it edits it.
		list = Robolectric.setupActivity(UdpSettingsActivity.class);
		SettingsTestSupport.click(list, "wode'dizhi");
		save(shadowOf(list).getNextStartedActivity(), "wode'dizhi", "上海市", "3");
		List<UdpEntry> entries = saved();
		assertEquals(1, entries.size());
		assertEquals("上海市", entries.get(0).getPhrase());
		assertEquals(3, entries.get(0).getPosition());

		list = Robolectric.setupActivity(UdpSettingsActivity.class);
		SettingsTestSupport.click(list, "wode'dizhi");
		editor = Robolectric.buildActivity(UdpEditorActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		editor.findViewById(R.id.prefs_id_udp_btn_delete).performClick();
		assertEquals(Collections.emptyList(), saved());
	}

	@Test
	public void savedPhraseIsOfferedWhileTypingItsPinyin() {
		ImeHost host = new ImeHost().start();
		save(new Intent(RuntimeEnvironment.getApplication(), UdpEditorActivity.class), "wode'dizhi", "海淀区", "1");
		host.settle();
		SettingsTestSupport.type(host, "wodedizhi");
		assertEquals(host.state(), "海淀区", host.candidates().get(0));
	}

	@Test
	public void eachWrongInputShowsItsMessage() {
		Intent add = new Intent(RuntimeEnvironment.getApplication(), UdpEditorActivity.class);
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
			UdpEditorActivity editor = save(add, c[0], c[1], c[2]);
			int id = editor.getResources().getIdentifier(c[3], "string", editor.getPackageName());
			assertEquals(editor.getString(id), ShadowToast.getTextOfLatestToast());
			assertFalse(editor.isFinishing());
		}
		assertEquals(Collections.emptyList(), saved());

		save(add, "ni", "短语", "2");
		UdpEditorActivity editor = save(add, "ni", "短语", "2");
		assertEquals(editor.getString(R.string.prefs_text_udp_duplicate_record), ShadowToast.getTextOfLatestToast());
		assertEquals(1, saved().size());
	}
}
