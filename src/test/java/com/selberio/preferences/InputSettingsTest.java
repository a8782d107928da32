package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;

import com.selberio.host.ImeHost;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputSettingsTest {
	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	private ImeHost mHost;

	@Before
	public void setUp() {
		SettingsTestSupport.forgetLeftoverSingletons();
		mHost = new ImeHost().start();
	}

	@Test
	public void doublePinyinTurnsTwoStrokeOffAndReachesTheKeyboard() {
		InputSettingsActivity input = Robolectric.setupActivity(InputSettingsActivity.class);
		SettingsTestSupport.click(input, input.getString(R.string.prefs_id_duplex));
		assertFalse(input.findPreference(input.getString(R.string.prefs_id_two_stroke)).isEnabled());
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.DUPLEX_ENABLE));
		ListPreference scheme = (ListPreference) input.findPreference(input.getString(R.string.prefs_id_duplex_setting));
		assertEquals("默认双拼", scheme.getSummary());

		SettingsTestSupport.type(mHost, "nihk");
		assertEquals(mHost.state(), "你好", mHost.candidates().get(0));

		SettingsTestSupport.click(input, input.getString(R.string.prefs_id_duplex));
		assertTrue(input.findPreference(input.getString(R.string.prefs_id_two_stroke)).isEnabled());
	}

	@Test
	public void cloudModeIsStoredAndShown() {
		InputSettingsActivity input = Robolectric.setupActivity(InputSettingsActivity.class);
		SettingsTestSupport.choose(input, input.getString(R.string.prefs_id_cloud_candidate), 2);
		assertEquals("2", SettingMgr.getInstance().getValue(SettingField.CLOUD_CANDIDATE));
		assertEquals("始终开启", input.findPreference(input.getString(R.string.prefs_id_cloud_candidate)).getSummary());
	}

	@Test
	public void fuzzyPinyinReachesTheKeyboard() {
		SettingsTestSupport.type(mHost, "zongguo");
		assertFalse(mHost.state(), mHost.candidates().contains("中国"));
		mHost.back();

		InputSettingsActivity input = Robolectric.setupActivity(InputSettingsActivity.class);
		SettingsTestSupport.click(input, input.getString(R.string.prefs_id_fuzzy_pinyin_settings));
		FuzzySettingsActivity fuzzy = Robolectric.buildActivity(FuzzySettingsActivity.class,
				shadowOf(input).getNextStartedActivity()).setup().get();
		SettingsTestSupport.click(fuzzy, fuzzy.getString(R.string.prefs_id_fuzzy_pinyin));
		assertTrue(fuzzy.findPreference(fuzzy.getString(R.string.prefs_id_fuzzy_z_zh)).isEnabled());

		SettingsTestSupport.type(mHost, "zongguo");
		assertTrue(mHost.state(), mHost.candidates().contains("中国"));
	}
}
