/*
 * Runs a web sign-in inside a WebView and turns its result into a system account. onCreate loads
 * the processor's authentication URL; when a finished page's URL starts with the endpoint URL, the
 * code parsed from it goes to FetchAccessTokenTask. A returned record is stored as the account
 * password by addAccount, then FetchUserProfileTask fetches the profile, whose string values
 * become account user data before the activity finishes. mRequestReSignIn chooses between updating
 * and creating the account, and mProgressBarInShowing carries the dialog state across pause and
 * resume; failures along this path show a toast and finish.
 */
package com.selberio.module.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selberio.ime.R;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * This Activity is used by the system AccountManagerService to authenticate a
 * user's credentials and store we access token.
 * 
 * <p>
 * Although we don't store user's credentials in client, but we save pars of
 * user profile data as extend information in the account managed in AccountManager
 * </p>
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    private static final String LOG_TAG = AuthenticatorActivity.class.getSimpleName();
    public static final String PARAM_NEED_SIGN_IN = "flagSignIn";

	private final Handler mHandler = new Handler();
	private AuthenticationProcessor mProcessor;
	
	/**
	 * Stays false unless the launching intent carries PARAM_NEED_SIGN_IN; addAccount forces it
	 * back to false when no account exists yet.
	 */
	private boolean mRequestReSignIn = false;
	private AccountManager mAccountManager;
	private ProgressDialog mProgressBar;
	/**
	 * Set only by showProgressBar and hideProgressBar, so it records whether the dialog should be
	 * visible even while onPause has hidden it.
	 */
	private boolean mProgressBarInShowing;

	private WebView mWebView;
	private LinearLayout mWebViewContainer;

	public AuthenticatorActivity() {
	    super();
        mProcessor = new AuthenticationProcessor();
	    mProgressBarInShowing = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAccountManager = AccountManager.get(this);
		Intent intent = getIntent();
		if (intent.hasExtra(PARAM_NEED_SIGN_IN)) {
			// The true default applies only when the extra exists but cannot be read as a boolean;
			// hasExtra already rules out a missing extra.
			mRequestReSignIn = intent.getBooleanExtra(PARAM_NEED_SIGN_IN, true);
		}

		initWebView();

		// Created here, before onResume, because onResume and onPause call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(getApplicationContext());
		if (mRequestReSignIn) {
			// Remove all cookies so the user has to sign in again
			CookieManager.getInstance().removeAllCookie();
		}
		mWebView.loadUrl(mProcessor.getAuthenticationUrl());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause hides the dialog without clearing the flag, so a dialog shown before the pause
		// is shown again here.
		if (mProgressBarInShowing && mProgressBar != null) {
			mProgressBar.show();
		}
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		CookieSyncManager.getInstance().stopSync();
		// Calls hide() directly instead of hideProgressBar so the flag stays true for onResume.
		if (mProgressBarInShowing && mProgressBar != null) {
			mProgressBar.hide();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mProgressBar != null) {
			mProgressBar.hide();
			mProgressBar.dismiss();
			mProgressBar = null;
		}
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.clearHistory();
			// The WebView is detached from its parent before destroy() is called, as WebView
			// requires.
			mWebViewContainer.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
		// Clears cookies on every destroy, whether sign-in succeeded, failed or was cancelled.
		CookieManager.getInstance().removeAllCookie(); // Remove cookies to log
														// out
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView's page history and only leaves the activity when there is
		// no earlier page.
		if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}

	}
	
	@SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setMessage(getString(R.string.oauth_page_loading));
        mProgressBar.setCancelable(false);

        FrameLayout content = new FrameLayout(this);
        mWebViewContainer = new LinearLayout(this);
        mWebView = new WebViewFixed(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new AuthorizationWebViewClient());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setVisibility(View.VISIBLE);
        mWebViewContainer.addView(mWebView);
        mWebViewContainer.setVisibility(View.VISIBLE);
        content.addView(mWebViewContainer);
        content.setVisibility(View.VISIBLE);
        
        content.forceLayout();
        mWebViewContainer.forceLayout();
        addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
	
	/**
	 * Asynchronous get access token. Since the request cannot be run in the UI Thread, 
	 * it should be executed from within the context of an AsyncTask or a Service
	 */
	private class FetchAccessTokenTask extends
			AsyncTask<String, Void, AccountRecord> {
		@Override
		protected AccountRecord doInBackground(String... params) {
			AccountRecord result = null;
			try {
				// params[0] is the code parsed from the endpoint URL; when AuthenticationException
				// is thrown the result stays null, which saveAccessToken treats as a server error.
				result = mProcessor.requestAccessToken(params[0]);
			} catch (AuthenticationException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AccountRecord result) {
			saveAccessToken(result);
		}
	}
	
	private class FetchUserProfileTask extends
            AsyncTask<String, Void, Map<String, Object>> {
        @Override
        protected Map<String, Object> doInBackground(String... params) {
            Map<String, Object> userProfile;
            try {
                userProfile = mProcessor.getUserProfile(params[0]);
            } catch (AuthenticationException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
                // An empty map stands for failure, since saveUserProfile reports a server error
                // when it receives no entries.
                userProfile = new HashMap<String, Object>();
            }
            return userProfile;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            saveUserProfile(result);
        }
    }

	private class AuthorizationWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    showProgressBar();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		    hideProgressBar();
			// Redirect to callback url specifies in signin url
			if (url.startsWith(mProcessor.getEndPointUrl())) {
				String code = mProcessor.parseAuthenticationCode(url);
                if (TextUtils.isEmpty(code)) {
                    // The authorization code wasn't successful returned,
                    // meet server side error
                    finishByError(R.string.oauth_server_error);
                } else {
                    // Update the progress bar before continuing
                    updateProgressBar(R.string.oauth_adding_account);
                    // The token request runs off the UI thread, and its result returns to the UI
                    // thread through onPostExecute.
                    new FetchAccessTokenTask().execute(code);
                }
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		    // WebView reports load errors with its own description text, which is shown as the
		    // toast message.
		    hideProgressBar();
			finishByError(description);
		}
	}

    /**
     * Runs on the UI thread from onPostExecute; a null record means the token request failed.
     */
    private void saveAccessToken(AccountRecord record) {
        // Because the account is added before the profile request, a later profile failure still
        // leaves the account and the RESULT_OK result in place, although that path finishes with
        // an error toast.
        if (record != null) {
            // Save the account first, regardless of whether the request can
            // be
            // successfully finished next
            addAccount(record);
            // Continue to get additional user data
            new FetchUserProfileTask().execute(record.getAccessToken());
        } else {
            hideProgressBar();
            finishByError(R.string.oauth_server_error);
        }
    }
	
	private void saveUserProfile(Map<String, Object> kv) {
	    hideProgressBar();
	    // Save string fields into account's extend data for future use
	    if (!kv.isEmpty()) {
	        // Only non-null String values are kept; a non-empty map holding no strings still
	        // counts as success and finishes normally.
	        for (String key : kv.keySet()) {
	            Object obj = kv.get(key);
	            if (obj != null 
	                    && obj instanceof String) {
	                AccountHelper.setUserData(getApplicationContext(), key, obj.toString());
	            }
	        }
	        
	        finish();
	    } else {
	        // Network issue or other server-side error
            finishByError(R.string.oauth_server_error);
	    }
	}

	private void addAccount(AccountRecord record) {
		Account account = AccountHelper.getAccount(getApplicationContext());

		// With no stored account the flow must create one, so a re-sign-in request becomes a plain
		// add.
		if (account == null) {
			// No existing account, so this is the first sign-in
			account = new Account("SelbeRio",
					"com.selberio.ime.v1");
			mRequestReSignIn = false;
		}

		// The serialized record, not a user credential, is what AccountManager stores as the
		// password.
		String authtoken = record.toStoreString();

		if (mRequestReSignIn) {
			// Called for re-authentication purpose
			mAccountManager.setPassword(account, authtoken);
		} else {
			// Create account in the system, storing the token as its password
			mAccountManager.addAccountExplicitly(account, authtoken, null);
		}

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// Hands the name and type back to the AccountManager caller; Authenticator.authenticate
		// reports success only when both keys are present.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
	}

	private void showErrorMessage(final String error) {
		// Posting on the handler keeps the toast on the main thread; it uses the application
		// context because finish() is called immediately after.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void finishByError(String errorMsg) {
		showErrorMessage(errorMsg);
		finish();
	}

	private void finishByError(int id) {
		showErrorMessage(getString(id));
		finish();
	}

	/**
	 * Hides before changing the message so that showProgressBar, which skips a dialog that is
	 * already showing, shows it again and keeps the flag in step.
	 */
	private void updateProgressBar(int resId) {
		if (mProgressBar != null) {
			hideProgressBar();
			mProgressBar.setMessage(getString(resId));
			showProgressBar();
		}
	}

	private void showProgressBar() {
		// The isShowing checks make repeated show and hide calls harmless and keep
		// mProgressBarInShowing equal to the dialog's real state.
		if (mProgressBar != null && !mProgressBar.isShowing()) {
			mProgressBar.show();
			mProgressBarInShowing = true;
		}
	}

	private void hideProgressBar() {
		if (mProgressBar != null && mProgressBar.isShowing()) {
			mProgressBar.hide();
			mProgressBarInShowing = false;
		}
	}
}
