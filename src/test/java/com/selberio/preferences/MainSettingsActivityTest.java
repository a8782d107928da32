package com.selberio.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.wizard.SetupWizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {
	@After
	public void releaseSingletons() {
		SingletonManager.releaseInstance();
	}

	private MainSettingsActivity mActivity;

	@Before
	public void setUp() {
		SettingsTestSupport.forgetLeftoverSingletons();
		SettingsTestSupport.makeImeDefault(RuntimeEnvironment.getApplication());
		mActivity = Robolectric.setupActivity(MainSettingsActivity.class);
	}

	private String nextStarted() {
		return shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensEachSubScreen() {
		SettingsTestSupport.click(mActivity, mActivity.getString(R.string.prefs_id_input_settings));
		assertEquals(InputSettingsActivity.class.getName(), nextStarted());
		SettingsTestSupport.click(mActivity, mActivity.getString(R.string.prefs_id_keyboard));
		assertEquals(KeyboardSettingsActivity.class.getName(), nextStarted());
		SettingsTestSupport.click(mActivity, mActivity.getString(R.string.prefs_id_advance_settings));
		assertEquals(AdvanceSettingsActivity.class.getName(), nextStarted());
		SettingsTestSupport.click(mActivity, mActivity.getString(R.string.prefs_id_help_feedback));
		assertEquals(HelpAndFeedBackSettingsActivity.class.getName(), nextStarted());
	}

	@Test
	public void restoreDefaultsResetsTheValues() {
		SettingMgr.getInstance().setValue(SettingField.DUPLEX_ENABLE, "true");
		SettingMgr.getInstance().setValue(SettingField.CLOUD_CANDIDATE, "2");
		SettingsTestSupport.click(mActivity, mActivity.getString(R.string.prefs_id_default_settings));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("false", SettingMgr.getInstance().getValue(SettingField.DUPLEX_ENABLE));
		assertEquals("1", SettingMgr.getInstance().getValue(SettingField.CLOUD_CANDIDATE));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		SettingsTestSupport.click(mActivity, mActivity.getString(R.string.prefs_id_about));
		String version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		assertEquals("当前版本号为:" + version,
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void shareStartsAShareChooser() {
		SettingsTestSupport.click(mActivity, mActivity.getString(R.string.prefs_id_share));
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(mActivity.getString(R.string.share), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void forwardsToTheWizardWhileNotTheDefault() {
		android.provider.Settings.Secure.putString(mActivity.getContentResolver(),
				android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "other.ime/.Ime");
		MainSettingsActivity other = Robolectric.setupActivity(MainSettingsActivity.class);
		assertEquals(SetupWizardActivity.class.getName(),
				shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertTrue(other.isFinishing());
	}
}
