package com.selberio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;

import com.selberio.ime.R;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.account.Authenticator;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.preferences.AdvanceSettingsActivity;
import com.selberio.preferences.SettingsTestSupport;
import com.selberio.wizard.SetupWizardActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AccountTestSupport host;

	@Before
	public void startServers() throws Exception {
		host = new AccountTestSupport(folder.newFolder("drive"));
	}

	@After
	public void stopServers() {
		host.stop();
	}

	private JSONObject storedRecord() throws Exception {
		return new JSONObject(host.accountManager.getPassword(AccountHelper.getAccount(host.app)));
	}

	@Test
	public void signInFromAdvancedSettingsSyncCheckbox() throws Exception {
		ActivityController<AdvanceSettingsActivity> controller = host.openAdvancedSettings();
		AdvanceSettingsActivity settings = controller.get();
		SettingsTestSupport.click(settings, settings.getString(R.string.prefs_id_sync_enable));

		// the sign-in screen covers the settings while the user signs in
		controller.pause();
		Bundle result = host.signIn("Test User");
		String token = host.fetchAuthToken();
		host.deliverAddAccountResult(result);
		controller.resume();

		Account account = AccountHelper.getAccount(host.app);
		assertEquals(new Account("SelbeRio", "com.selberio.ime.v1"), account);
		assertEquals("Test User", AccountHelper.getUserData(host.app, "name"));
		assertEquals("Test User", host.signIn.userOf(storedRecord().getString("access_token")));
		assertTrue(storedRecord().has("refresh_code"));
		Preference signOut = settings.findPreference(settings.getString(R.string.prefs_id_sign_out));
		assertEquals(settings.getString(R.string.prefs_summary_current_account) + "Test User", signOut.getSummary());
		assertTrue(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.prefs_id_sync_enable))).isChecked());
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.SYNC_ENABLE));
		// the first sync starts at once, with the new account's token
		Intent sync = shadowOf(host.app).getNextStartedService();
		assertEquals("com.selberio.task.SYNCHRONIZE", sync.getAction());
		assertEquals(token, sync.getStringExtra("access_token"));
	}

	@Test
	public void signInFromWizardThirdStep() throws Exception {
		SettingsTestSupport.makeImeDefault(host.app);
		ActivityController<SetupWizardActivity> controller = Robolectric.buildActivity(SetupWizardActivity.class)
				.setup().windowFocusChanged(true);
		SetupWizardActivity wizard = controller.get();
		wizard.findViewById(R.id.wizard_third_step_button).performClick();

		controller.pause().windowFocusChanged(false);
		host.deliverAddAccountResult(host.signIn("Wizard User"));
		controller.resume().windowFocusChanged(true);

		assertEquals("Wizard User", AccountHelper.getUserData(host.app, "name"));
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.SYNC_ENABLE));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(24 * 60 * 60 * 1000L, alarms.getNextScheduledAlarm().interval);
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_import_contact_root).getVisibility());
	}

	@Test
	public void refusedSignInAddsNoAccount() throws Exception {
		Bundle result = host.signIn("");
		assertEquals(host.app.getString(R.string.oauth_server_error), ShadowToast.getTextOfLatestToast());
		assertFalse(result.containsKey(AccountManager.KEY_ACCOUNT_NAME));
		assertFalse(AccountHelper.accountExists(host.app));
	}

	@Test
	public void tokenAboutToExpireIsRefreshedBeforeUse() throws Exception {
		host.signIn("Test User");
		JSONObject record = storedRecord();
		String first = record.getString("access_token");
		assertEquals(first, host.fetchAuthToken());

		// nine minutes left: inside the ten minutes' margin
		record.put("expires_at", System.currentTimeMillis() + 9 * 60 * 1000);
		host.accountManager.setPassword(AccountHelper.getAccount(host.app), record.toString());
		String fresh = host.fetchAuthToken();
		assertNotEquals(first, fresh);
		assertEquals("Test User", host.signIn.userOf(fresh));
		assertEquals(fresh, storedRecord().getString("access_token"));
		assertTrue(storedRecord().getLong("expires_at") > System.currentTimeMillis() + 50 * 60 * 1000);

		final String[] got = new String[1];
		Authenticator.getAccessToken(host.app, new Authenticator.AccessTokenCallback() {
			public void onCompleted(boolean success, String message) {
				got[0] = message;
			}

			public void onCanceled() {
			}
		});
		AccountTestSupport.waitFor(() -> got[0] != null);
		assertEquals(fresh, got[0]);
	}

	@Test
	public void signOutRemovesTheAccount() throws Exception {
		host.signIn("Test User");
		ActivityController<AdvanceSettingsActivity> controller = host.openAdvancedSettings();
		AdvanceSettingsActivity settings = controller.get();
		SettingsTestSupport.click(settings, settings.getString(R.string.prefs_id_sign_out));

		assertNull(AccountHelper.getAccount(host.app));
		assertEquals(settings.getString(R.string.prefs_summary_no_account),
				settings.findPreference(settings.getString(R.string.prefs_id_sign_out)).getSummary());
		assertEquals("false", SettingMgr.getInstance().getValue(SettingField.SYNC_ENABLE));
	}
}
