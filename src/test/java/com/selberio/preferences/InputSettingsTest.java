/*
 * Exercises the input settings screen through a started keyboard host. It checks that the double
 * pinyin, cloud candidate and fuzzy pinyin choices reach the stored settings or the candidates
 * typed afterwards. setUp clears leftover singletons, starts the host and opens the screen, so
 * each test begins on its list. twoStrokeEnabled reads whichever screen is on top, so it works
 * only while the input settings activity is showing.
 */
package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceActivity;

import com.selberio.host.ImeHost;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputSettingsTest {
	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	private ImeHost mHost;

	@Before
	public void setUp() throws Exception {
		SettingsTestSupport.forgetLeftoverSingletons();
		mHost = new ImeHost().start();
		mHost.open(InputSettingsActivity.class.getName(), new Intent());
	}

	private boolean twoStrokeEnabled() {
		// Casts whatever the host shows, so calling this with a non-preference screen on top
		// throws.
		PreferenceActivity input = (PreferenceActivity) mHost.screen();
		return input.findPreference(input.getString(R.string.prefs_id_two_stroke)).isEnabled();
	}

	@Test
	public void doublePinyinSchemeTurnsTwoStrokeOffAndReachesTheKeyboard() throws Exception {
		mHost.click("双拼输入");
		assertTrue(mHost.screenTexts().toString(), mHost.screenTexts().contains("[x] 双拼输入"));
		// Turning double pinyin on disables the two-stroke row; the last lines turn it off and
		// expect the row enabled again.
		assertFalse(twoStrokeEnabled());
		mHost.click("双拼方案");
		mHost.click("搜狗双拼");
		assertTrue(mHost.screenTexts().toString(), mHost.screenTexts().contains("搜狗双拼"));

		// Sogou's double pinyin: v = zh, s = ong, g = g, o = uo.
		mHost.type("vsgo");
		// The word must be the first candidate, not just present in the list.
		assertEquals(mHost.state(), "中国", mHost.candidates().get(0));

		mHost.click("双拼输入");
		assertTrue(twoStrokeEnabled());
	}

	@Test
	public void cloudModeIsStoredAndShown() throws Exception {
		mHost.click("云候选");
		mHost.click("始终开启");
		// The always-on choice is stored as the string "2".
		assertEquals("2", SettingMgr.getInstance().getValue(SettingField.CLOUD_CANDIDATE));
		assertTrue(mHost.screenTexts().toString(), mHost.screenTexts().contains("始终开启"));
	}

	@Test
	public void fuzzyPinyinReachesTheKeyboard() throws Exception {
		mHost.type("zongguo");
		// Without fuzzy pinyin, the z spelling does not yield the zh word; back then returns to
		// the settings list for the clicks.
		assertFalse(mHost.state(), mHost.candidates().contains("中国"));
		mHost.back();

		mHost.click("模糊音设置");
		mHost.click("启用模糊音");
		assertTrue(mHost.screenTexts().toString(), mHost.screenTexts().contains("[x] 启用模糊音"));

		mHost.type("zongguo");
		assertTrue(mHost.state(), mHost.candidates().contains("中国"));
	}
}
