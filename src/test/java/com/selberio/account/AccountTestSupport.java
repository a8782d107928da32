package com.selberio.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.account.AuthenticationService;
import com.selberio.module.account.AuthenticatorActivity;
import com.selberio.preferences.AdvanceSettingsActivity;
import com.selberio.preferences.MainSettingsActivity;
import com.selberio.preferences.SettingsTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.DriveServer;
import stubs.SignInServer;

/**
 * Plays the host's part in the account tests, which Robolectric lacks: the browser that shows the
 * sign-in page, and the system account manager that binds AuthenticationService, runs the
 * activity it returns and hands results back to the app. The app is pointed at the stand-ins.
 */
public class AccountTestSupport {
	public static final String TYPE = "com.selberio.ime.v1";

	public final SignInServer signIn;
	public final Application app = RuntimeEnvironment.getApplication();
	public final AccountManager accountManager = AccountManager.get(app);

	public AccountTestSupport(File drive) throws IOException {
		signIn = new SignInServer();
		new DriveServer(signIn, drive);
		System.setProperty("selberio.url.login", signIn.getLoginUrl());
		System.setProperty("selberio.url.api", signIn.getApiUrl());
		// each test is a new process: no singleton of an earlier test's app is left, the
		// authenticator is built again, and no sync of an earlier test is still running
		ReflectionHelpers.setStaticField(SingletonManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(AuthenticationService.class, "sAuthenticator", null);
		ReflectionHelpers.setStaticField(AdvanceSettingsActivity.class, "sSynchronizing", false);
		shadowOf(accountManager).addAuthenticator(TYPE);
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
	}

	/** The response the account manager hands to the authenticator. */
	static class Response extends IAccountAuthenticatorResponse.Stub {
		Bundle result;

		public void onResult(Bundle value) {
			result = value;
		}

		public void onRequestContinued() {
		}

		public void onError(int code, String message) {
			result = new Bundle();
			result.putInt(AccountManager.KEY_ERROR_CODE, code);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
		}
	}

	private IAccountAuthenticator authenticator() {
		AuthenticationService service = Robolectric.setupService(AuthenticationService.class);
		return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	/**
	 * Runs an addAccount through the authenticator: the sign-in activity it returns is shown, the
	 * user signs in as login on the stand-in's page, and the activity's result is returned once it
	 * has finished.
	 */
	public Bundle signIn(String login) throws Exception {
		Response response = new Response();
		authenticator().addAccount(response, TYPE, TYPE, null, new Bundle());
		Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
		final Activity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
		WebView web = findWebView(activity.getWindow().getDecorView());
		String redirect = submitLoginForm(shadowOf(web).getLastLoadedUrl(), login);
		shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
		waitFor(() -> activity.isFinishing());
		return response.result;
	}

	/** The account manager hands the authenticator's result to the app's pending addAccount. */
	public void deliverAddAccountResult(Bundle result) {
		Object future = ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture");
		((Bundle) ReflectionHelpers.getField(future, "resultBundle")).putAll(result);
		ReflectionHelpers.setStaticField(ShadowAccountManager.class, "pendingAddFuture", null);
		ReflectionHelpers.callInstanceMethod(shadowOf(accountManager), "start", ClassParameter.from(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), ShadowAccountManager.class.getName() + "$BaseRoboAccountManagerFuture"), future));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The account manager asks the authenticator for a token and keeps it, so that the app's next
	 * AccountManager.getAuthToken returns it.
	 */
	public String fetchAuthToken() throws Exception {
		Account account = AccountHelper.getAccount(app);
		Response response = new Response();
		authenticator().getAuthToken(response, account, TYPE, new Bundle());
		String token = response.result.getString(AccountManager.KEY_AUTHTOKEN);
		accountManager.setAuthToken(account, TYPE, token);
		return token;
	}

	/** Idles the main looper until the condition holds, while background work goes on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The browser: loads the page, fills in the form's login and posts it; returns the redirect. */
	private static String submitLoginForm(String url, String login) throws IOException {
		String page = read(new URL(url).openConnection().getInputStream());
		Matcher action = Pattern.compile("<form[^>]* action=\"([^\"]*)\"").matcher(page);
		assertTrue(action.find());
		StringBuilder form = new StringBuilder("login=" + URLEncoder.encode(login, "UTF-8") + "&passwd=secret");
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
		while (hidden.find()) {
			form.append('&').append(hidden.group(1)).append('=')
					.append(URLEncoder.encode(hidden.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"), "UTF-8"));
		}
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), action.group(1)).openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		return post.getHeaderField("Location");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Opens Advanced settings from the main settings screen, as the user does. */
	public ActivityController<AdvanceSettingsActivity> openAdvancedSettings() {
		SettingsTestSupport.makeImeDefault(app);
		MainSettingsActivity main = Robolectric.setupActivity(MainSettingsActivity.class);
		SettingsTestSupport.click(main, main.getString(R.string.prefs_id_advance_settings));
		return Robolectric.buildActivity(AdvanceSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Ends the test's process: the servers stop and the app's singletons are released. */
	public void stop() {
		signIn.stop();
		SingletonManager.releaseInstance();
		ReflectionHelpers.setStaticField(AdvanceSettingsActivity.class, "sSynchronizing", false);
	}
}
