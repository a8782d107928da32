/*
 * Robolectric tests that sign in through the app's own screens and check every place the account
 * shows up: the account manager's account and user data, the JSON token record kept as its
 * password, the settings screen, and the SettingMgr values. Each test gets a fresh
 * AccountTestSupport built on its own temporary drive folder, and @After stops it. The token tests
 * ask Authenticator.getAccessToken and then settle the main thread so its callback can run.
 */
package com.selberio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;

import com.selberio.host.Accounts;
import com.selberio.host.ImeHost;
import com.selberio.ime.R;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.account.Authenticator;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.preferences.AdvanceSettingsActivity;
import com.selberio.wizard.SetupWizardActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AccountTestSupport host;

	@Before
	public void startServers() throws Exception {
		// TemporaryFolder gives each test a new empty drive directory and deletes it afterwards.
		host = new AccountTestSupport(folder.newFolder("drive"), new ImeHost());
	}

	@After
	public void stopServers() {
		// This runs even when a test fails, so no server or singleton outlives its test.
		host.stop();
	}

	private boolean syncBoxTicked(AdvanceSettingsActivity settings) {
		// The checkbox is looked up by the key held in R.string.prefs_id_sync_enable. The cast
		// fails if the preference stored under that key is not a CheckBoxPreference.
		return ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.prefs_id_sync_enable))).isChecked();
	}

	@Test
	public void signInFromAdvancedSettingsSyncCheckbox() throws Exception {
		AdvanceSettingsActivity settings = host.signIn("Test User");

		// The account's name is fixed and its type equals AccountTestSupport.TYPE.
		assertEquals(new Account("SelbeRio", "com.selberio.ime.v1"), AccountHelper.getAccount(host.app));
		assertEquals("Test User", AccountHelper.getUserData(host.app, "name"));
		// userOf asks the sign-in server whose token this is, which proves the stored access_token
		// was issued for this login.
		assertEquals("Test User", host.signIn.userOf(host.storedRecord().getString("access_token")));
		assertTrue(host.storedRecord().has("refresh_code"));
		// The summary is the prefix string followed directly by the user's name.
		assertTrue(host.ime.screenTexts().contains(settings.getString(R.string.prefs_summary_current_account) + "Test User"));
		assertTrue(syncBoxTicked(settings));
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.SYNC_ENABLE));
		// the first sync ran at once, with the new account's token
		assertNotEquals("0", SettingMgr.getInstance().getValue(SettingField.LAST_SYNC_TIME));
	}

	@Test
	public void signInFromWizardThirdStep() throws Exception {
		host.ime.open(SetupWizardActivity.class.getName(), new Intent());
		host.ime.click("登录");
		Accounts.login(host.ime, "Wizard User");

		assertEquals("Wizard User", AccountHelper.getUserData(host.app, "name"));
		assertEquals("true", SettingMgr.getInstance().getValue(SettingField.SYNC_ENABLE));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// The sync alarm repeats daily: 24 × 60 × 60 × 1000 = 86,400,000 ms.
		assertEquals(24 * 60 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
		// After signing in, the wizard shows the contact import view.
		assertEquals(View.VISIBLE, host.ime.screen().findViewById(R.id.wizard_import_contact_root).getVisibility());
	}

	@Test
	public void refusedSignInAddsNoAccount() throws Exception {
		// An empty login is refused. The refusal shows the oauth_server_error toast, and no
		// account is created.
		AdvanceSettingsActivity settings = host.signIn("");
		assertEquals(host.app.getString(R.string.oauth_server_error), ShadowToast.getTextOfLatestToast());
		assertFalse(AccountHelper.accountExists(host.app));
		assertFalse(syncBoxTicked(settings));
	}

	/** The app's own way to a token: Authenticator.getAccessToken, answered on the main thread. */
	private String token() throws Exception {
		// A one-element array lets the anonymous callback hand its message back, because captured
		// locals must be effectively final.
		final String[] got = new String[1];
		Authenticator.getAccessToken(host.app, new Authenticator.AccessTokenCallback() {
			public void onCompleted(boolean success, String message) {
				got[0] = message;
			}

			public void onCanceled() {
			}
		});
		// Until settle runs the queued callback, got[0] stays null.
		host.ime.settle();
		return got[0];
	}

	@Test
	public void tokenAboutToExpireIsRefreshedBeforeUse() throws Exception {
		host.signIn("Test User");
		JSONObject record = host.storedRecord();
		String first = record.getString("access_token");
		// While the token is far from expiry, the stored token is returned unchanged.
		assertEquals(first, token());

		// nine minutes left: inside the ten minutes' margin
		record.put("expires_at", System.currentTimeMillis() + 9 * 60 * 1000);
		// Writing the edited record back as the password is what makes the authenticator see the
		// near expiry on the next call.
		host.accountManager.setPassword(AccountHelper.getAccount(host.app), record.toString());
		String fresh = token();
		assertNotEquals(first, fresh);
		assertEquals("Test User", host.signIn.userOf(fresh));
		assertEquals(fresh, host.storedRecord().getString("access_token"));
		// The refreshed record must reach more than 50 minutes ahead, well past the margin.
		assertTrue(host.storedRecord().getLong("expires_at") > System.currentTimeMillis() + 50 * 60 * 1000);
		// the app used the token up: the next call goes back to the authenticator
		assertNull(host.accountManager.peekAuthToken(AccountHelper.getAccount(host.app), AccountTestSupport.TYPE));
	}

	@Test
	public void signOutRemovesTheAccount() throws Exception {
		AdvanceSettingsActivity settings = host.signIn("Test User");
		// 注销帐户 is the sign-out entry on the settings screen that is open.
		host.ime.click("注销帐户");

		assertNull(AccountHelper.getAccount(host.app));
		assertTrue(host.ime.screenTexts().contains(settings.getString(R.string.prefs_summary_no_account)));
		// Signing out also turns sync off.
		assertEquals("false", SettingMgr.getInstance().getValue(SettingField.SYNC_ENABLE));
	}
}
