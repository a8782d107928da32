/*
 * Opens the main settings screen with this IME made default. It checks navigation to each
 * sub-screen and back, restoring defaults, the about text, the share chooser and the redirect to
 * the setup wizard. setUp clears leftover singletons and marks the IME default before opening,
 * because the last test shows that a screen opened while another input method is default becomes
 * the wizard. mActivity keeps the main screen so tests can compare against it after going back and
 * read the intents it started.
 */
package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selberio.host.ImeHost;
import com.selberio.host.SystemSettings;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.wizard.SetupWizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {
	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	/**
	 * Never started in this class; only the settings screens are driven.
	 */
	private final ImeHost mHost = new ImeHost();
	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		SettingsTestSupport.forgetLeftoverSingletons();
		SystemSettings.makeImeDefault(RuntimeEnvironment.getApplication());
		mActivity = mHost.open(MainSettingsActivity.class.getName(), new Intent());
	}

	@Test
	public void opensEachSubScreen() throws Exception {
		String[] rows = { "输入设置", "键盘设置", "高级设置", "帮助与反馈" };
		// Rows and expected screens are paired by index, so both arrays must keep the same order
		// and length.
		Class<?>[] screens = { InputSettingsActivity.class, KeyboardSettingsActivity.class, AdvanceSettingsActivity.class,
				HelpAndFeedBackSettingsActivity.class };
		for (int i = 0; i < rows.length; i++) {
			mHost.click(rows[i]);
			assertEquals(screens[i], mHost.screen().getClass());
			mHost.click("返回");
			// After going back, the very same main activity instance must be on top again.
			assertEquals(mActivity, mHost.screen());
		}
	}

	@Test
	public void restoreDefaultsResetsTheValues() throws Exception {
		// Both values are set away from their defaults, false and "1", so the reset can be seen.
		SettingMgr.getInstance().setValue(SettingField.DUPLEX_ENABLE, "true");
		SettingMgr.getInstance().setValue(SettingField.CLOUD_CANDIDATE, "2");
		mHost.click("恢复默认设置");
		// Confirms the reset dialog; without this click nothing is reset.
		mHost.click("确定");
		assertEquals("false", SettingMgr.getInstance().getValue(SettingField.DUPLEX_ENABLE));
		assertEquals("1", SettingMgr.getInstance().getValue(SettingField.CLOUD_CANDIDATE));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		mHost.click("关于");
		// The expected version comes from the package manager, the same source the about text is
		// compared against.
		String version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		assertTrue(mHost.screenTexts().toString(), mHost.screenTexts().contains("当前版本号为:" + version));
	}

	@Test
	public void shareStartsAShareChooser() throws Exception {
		mHost.click("分享给好友");
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(mActivity.getString(R.string.share), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void forwardsToTheWizardWhileNotTheDefault() throws Exception {
		// Makes a different input method the default in secure settings, then opens the main
		// screen a second time.
		android.provider.Settings.Secure.putString(mActivity.getContentResolver(),
				android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "other.ime/.Ime");
		Activity other = mHost.open(MainSettingsActivity.class.getName(), new Intent());
		assertEquals(SetupWizardActivity.class, other.getClass());
	}
}
