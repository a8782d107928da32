package com.selberio.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The system's account manager, as the host plays it (registered in robolectric.properties):
 * addAccount and getAuthToken go through the app's own authenticator, the service answering
 * android.accounts.AccountAuthenticator; an intent it returns is started from the caller's
 * activity, and that activity's result completes the app's pending call. Tokens the authenticator
 * issues are cached until the app invalidates them. Also the browser of the sign-in page (login).
 */
@Implements(AccountManager.class)
public class Accounts extends ShadowAccountManager {
	/**
	 * Bound on first use and kept for the rest of this shadow's life.
	 */
	private IAccountAuthenticator mAuthenticator;

	/** Binds the authenticator service by its action, as the system does, once. */
	private IAccountAuthenticator authenticator() throws Exception {
		if (mAuthenticator == null) {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
			// The first service in the app's package answering the action; if there is none,
			// get(0) throws and the caller reports it as an error.
			String name = app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name;
			@SuppressWarnings("unchecked")
			Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
			// the account manager holds this permission; here the app's process stands for it
			shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
			mAuthenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
		}
		return mAuthenticator;
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features, Bundle options,
			Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		// No account is given, so nothing from addAccount is cached as a token.
		Call call = new Call(activity, callback, handler, null, null);
		try {
			authenticator().addAccount(call, accountType, authTokenType, features, options == null ? new Bundle() : options);
		} catch (Exception e) {
			// Any failure, including a missing authenticator service, completes the future with an
			// AuthenticatorException.
			call.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
		}
		return call;
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, boolean notifyAuthFailure,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		// No activity is given, so an intent the authenticator returns is not started but handed
		// back inside the result bundle.
		Call call = new Call(null, callback, handler, account, authTokenType);
		// A cached token is answered without asking the authenticator again.
		String cached = peekAuthToken(account, authTokenType);
		try {
			if (cached != null) {
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				result.putString(AccountManager.KEY_AUTHTOKEN, cached);
				call.onResult(result);
			} else {
				authenticator().getAuthToken(call, account, authTokenType, options == null ? new Bundle() : options);
			}
		} catch (Exception e) {
			call.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
		}
		return call;
	}

	/** One call to the authenticator: the response it answers, and the future the app holds. */
	private class Call extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
		private final Activity mActivity;
		private final AccountManagerCallback<Bundle> mCallback;
		private final Handler mHandler;
		private final Account mAccount;
		private final String mTokenType;
		private final CountDownLatch mDone = new CountDownLatch(1);
		private Bundle mResult;
		private Exception mError;

		Call(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler, Account account, String tokenType) {
			mActivity = activity;
			mCallback = callback;
			// Without a handler, callbacks run on the main looper.
			mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
			mAccount = account;
			mTokenType = tokenType;
		}

		@Override
		public void onResult(Bundle value) {
			// When the activity is started the call stays pending; it completes only when the
			// activity later answers through this response.
			final Intent intent = value.getParcelable(AccountManager.KEY_INTENT);
			if (intent != null && mActivity != null) {
				// the activity's own result comes back through this response later
				mHandler.post(new Runnable() {
					public void run() {
						mActivity.startActivity(intent);
					}
				});
				return;
			}
			// Only getAuthToken calls carry an account; a token they receive is cached for later
			// calls until the app invalidates it.
			if (mAccount != null && value.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				setAuthToken(mAccount, mTokenType, value.getString(AccountManager.KEY_AUTHTOKEN));
			}
			mResult = value;
			done();
		}

		/**
		 * Nothing to do; the call keeps waiting for onResult or onError.
		 */
		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int code, String message) {
			// The error type matches what getResult declares: cancelling gives
			// OperationCanceledException, every other code AuthenticatorException.
			mError = code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message) : new AuthenticatorException(message);
			done();
		}

		private void done() {
			// The latch is counted down before the callback is posted, so getResult inside the
			// callback does not block.
			mDone.countDown();
			if (mCallback != null) {
				mHandler.post(new Runnable() {
					public void run() {
						mCallback.run(Call.this);
					}
				});
			}
		}

		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		public boolean isCancelled() {
			return false;
		}

		public boolean isDone() {
			return mDone.getCount() == 0;
		}

		public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
			return getResult(1, TimeUnit.MINUTES);
		}

		public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
			try {
				// A timeout is not reported: with no error set, the result is returned, which is
				// null if none arrived.
				mDone.await(timeout, unit);
			} catch (InterruptedException e) {
				throw new OperationCanceledException(e);
			}
			if (mError instanceof OperationCanceledException) {
				throw (OperationCanceledException) mError;
			} else if (mError != null) {
				throw (AuthenticatorException) mError;
			}
			return mResult;
		}
	}

	/**
	 * The browser of the sign-in page the screen's WebView was asked to load: gets the page, fills
	 * name into its form and posts it, follows the redirect, and tells the WebView's client of each
	 * page it loads. Returns once the sign-in screen has closed (at most 20 s).
	 */
	public static void login(ImeHost host, String name) throws Exception {
		Activity screen = host.screen();
		// The sign-in page is the one last loaded into the first WebView of the screen.
		WebView web = Screens.first(screen.getWindow().getDecorView(), WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		String page = load(web, url);
		Matcher action = Pattern.compile("<form[^>]* action=\"([^\"]*)\"").matcher(page);
		action.find();
		StringBuilder form = new StringBuilder("login=" + URLEncoder.encode(name, "UTF-8") + "&passwd=secret");
		// Hidden fields are matched only with their attributes in the order type, name, value.
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
		while (hidden.find()) {
			form.append('&').append(hidden.group(1)).append('=')
					.append(URLEncoder.encode(hidden.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"), "UTF-8"));
		}
		// The form action is resolved against the sign-in page's URL, so relative actions work.
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), action.group(1)).openConnection();
		// The redirect is not followed here, so its Location can be loaded through the WebView's
		// client.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		load(web, post.getHeaderField("Location"));
		// Waits at most 50 settles for the sign-in screen to be replaced.
		for (int i = 0; i < 50 && host.screen() == screen; i++) {
			host.settle();
		}
	}

	private static String load(WebView web, String url) throws Exception {
		// The client hears of the page starting before the fetch and finishing after it, as a
		// WebView would report.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		InputStream in = new URL(url).openConnection().getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			page.write(buf, 0, n);
		}
		in.close();
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// The page is decoded as UTF-8 whatever its headers say.
		return new String(page.toByteArray(), StandardCharsets.UTF_8);
	}
}
