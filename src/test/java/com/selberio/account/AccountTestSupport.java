package com.selberio.account;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.selberio.host.Accounts;
import com.selberio.host.ImeHost;
import com.selberio.module.SingletonManager;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.account.AuthenticationService;
import com.selberio.preferences.AdvanceSettingsActivity;
import com.selberio.preferences.SettingsTestSupport;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.DriveServer;
import stubs.SignInServer;

/**
 * A new process for the account tests: the stand-ins, the app pointed at them, and the input
 * method running in the host, which plays the account manager and the sign-in page's browser.
 */
public class AccountTestSupport {
	public static final String TYPE = "com.selberio.ime.v1";

	public final SignInServer signIn;
	public final Application app = RuntimeEnvironment.getApplication();
	public final AccountManager accountManager = AccountManager.get(app);
	public final ImeHost ime;

	public AccountTestSupport(File drive, ImeHost ime) throws IOException {
		signIn = new SignInServer();
		new DriveServer(signIn, drive);
		// These properties must be set before the input method starts, so the app resolves its
		// URLs to the local servers.
		System.setProperty("selberio.url.login", signIn.getLoginUrl());
		System.setProperty("selberio.url.api", signIn.getApiUrl());
		// nothing answers here: the wizard's notice check finds no notice
		System.setProperty("selberio.url.msa", "http://127.0.0.1:1/");
		// each test is a new process: no singleton of an earlier test's app is left, the
		// authenticator is built again, and no sync of an earlier test is still running
		ReflectionHelpers.setStaticField(SingletonManager.class, "sInstance", null);
		// Clearing the cached authenticator makes the app build a new one bound to this test's
		// account manager.
		ReflectionHelpers.setStaticField(AuthenticationService.class, "sAuthenticator", null);
		ReflectionHelpers.setStaticField(AdvanceSettingsActivity.class, "sSynchronizing", false);
		SettingsTestSupport.makeImeDefault(app);
		// Starts last, after the URLs and resets, so the input method sees them from its first
		// run.
		this.ime = ime.start();
	}

	/** Opens Advanced settings and ticks its sync box; the user signs in as login on the page. */
	public AdvanceSettingsActivity signIn(String login) throws Exception {
		ime.open(AdvanceSettingsActivity.class.getName(), new Intent());
		ime.click("云同步");
		Accounts.login(ime, login);
		return (AdvanceSettingsActivity) ime.screen();
	}

	/** The token record the account keeps as its password. */
	public JSONObject storedRecord() throws Exception {
		// Parses the account's password as JSON. Call this only after a sign-in has succeeded.
		return new JSONObject(accountManager.getPassword(AccountHelper.getAccount(app)));
	}

	/** Ends the test's process: the servers stop and the app's singletons are released. */
	public void stop() {
		ime.stop();
		// The host stops before the sign-in server, so no page is still calling it.
		signIn.stop();
		SingletonManager.releaseInstance();
		// Cleared here as well as in the constructor, so a sync still marked running does not
		// carry over.
		ReflectionHelpers.setStaticField(AdvanceSettingsActivity.class, "sSynchronizing", false);
	}
}
