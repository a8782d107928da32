package com.selberio.oauth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selberio.util.LocaleUtil;
import com.selberio.ime.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that handles the web-based authentication and stores the account.
 */
public class SignInActivity extends AccountAuthenticatorActivity {
    private final Handler handler = new Handler();
    private AccountManager accountManager;
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Stays false unless the launching intent carries "flagSignIn"; when present, its value is
     * used, defaulting to true.
     */
    private boolean signInFlag = false;//true if signing in,false if adding account
    private TokenExchangeTask tokenTask;
    private boolean progressShowing = false;
    private final Uri authUri = OAuthConfig.AUTH_URI
            .buildUpon()
            .appendQueryParameter("client_id", "YOUR_CLIENT_ID")
            .appendQueryParameter("scope", "wl.basic wl.offline_access wl.skydrive_update")
            .appendQueryParameter("display", "touch").appendQueryParameter("response_type", "code")
            .appendQueryParameter("locale", LocaleUtil.getLocale())
            .appendQueryParameter("redirect_uri", OAuthConfig.REDIRECT_URI.toString()).build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountManager = AccountManager.get(this);
        //check whether it is signing in or just adding account
        final Intent intent = getIntent();
        if (intent.hasExtra("flagSignIn")) {
            signInFlag = intent.getBooleanExtra("flagSignIn", true);
        }
        setupViews();
        CookieSyncManager.createInstance(getApplicationContext());
        // A fresh sign-in removes old cookies so the web page cannot reuse an earlier session.
        if (signInFlag /*signing in? clear cookies*/) {
            CookieManager.getInstance().removeAllCookie();
        }
        //attention:The URI under no circumstance should be opened in any browser other than
        // the web view component within an application.
        webView.loadUrl(authUri.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // progressShowing remembers that the dialog was up before onPause hid it, so onResume can
        // show it again.
        if (progressShowing && progressDialog != null) {
            progressDialog.show();
        }
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        CookieSyncManager.getInstance().stopSync();
        if (progressShowing && progressDialog != null) {
            progressDialog.hide();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The WebView is stopped, cleared and destroyed before its reference is dropped, so it
        // holds no page after the activity ends.
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        // Cookies are removed on every exit so the session does not outlive this activity.
        CookieManager.getInstance().removeAllCookie();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the web page history first and leaves only when no history is left.
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        // The ProgressDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.oauth_page_loading));
        progressDialog.setCancelable(false);

        final FrameLayout layout = new FrameLayout(this);
        final LinearLayout webLayout = new LinearLayout(this);

        webView = new OAuthWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new OAuthWebViewClient(this));
        final ViewGroup.LayoutParams fillLayout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(fillLayout);
        webView.setVisibility(View.VISIBLE);
        webLayout.addView(webView);
        webLayout.setVisibility(View.VISIBLE);
        layout.addView(webLayout);
        layout.setVisibility(View.VISIBLE);
        layout.forceLayout();

        webLayout.forceLayout();

        addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Handles the redirect from the browser in response to the authorize call.
     *
     * @param url The URL the browser was redirected to.
     */
    private void handleRedirect(String url) {
		/*
		 * We got the auth flow redirect. The URI is either
		 * https://...?code=<authcode> on success, or
		 * https://...?error=<string> on error.
		 */
        final Uri uri = Uri.parse(url);
        // A redirect without a query has neither code nor error, so it is treated as a server
        // error.
        if (uri.getQuery() == null) {
            showError(getString(R.string.oauth_server_error));
            finish();
        } else {
            final String code = uri.getQueryParameter("code");
            if (!TextUtils.isEmpty(code)) {
                // The dialog is hidden before its message changes and is then shown again, so the
                // new text appears.
                if (progressDialog != null) {
                    hideProgress();
                    progressDialog.setMessage(getString(R.string.oauth_adding_account));
                    showProgress();
                }
                // The reference is held until handleTokenResponse clears it when the server
                // replies.
                tokenTask = new TokenExchangeTask(this);

                // Exchange the auth code for a refresh token. handleTokenResponse()
                // will be called when the response comes back from the server.
                tokenTask.execute(code);
            } else {
                // With no code, error_description is shown only when "error" is present; any other
                // redirect falls back to the generic message.
                if (!TextUtils.isEmpty(uri.getQueryParameter("error"))) {
                    final String error = uri.getQueryParameter("error_description");
                    showError(error);
                } else {
                    showError(getString(R.string.oauth_server_error));
                }
                finish();
            }
        }
    }

    final void showErrorAndFinish(String errMsg) {
        showError(errMsg);
        finish();
    }

    /**
     * Handles the JSON response back from the server when obtaining a refresh token. If
     * the call was successful, stores the account.
     *
     * @param response The response returned from the server.
     */
    final void handleTokenResponse(String response) {
        hideProgress();
        tokenTask = null;
        try {
            final JSONObject responseJson = new JSONObject(response);
            if (responseJson.has("error")) {
                // Errors arrive either as an object under "error" or as a plain string with an
                // optional error_description.
                final JSONObject errorJson = responseJson.optJSONObject("error");
                if (errorJson != null) {
                    showError(errorJson.optString("message"));
                } else {
                    showError(responseJson.optString("error_description",
                            responseJson.optString("error")));
                }
            } else {
                try {
                    final TokenResponse responseObject = new TokenResponse(responseJson);
                    saveAccount(responseObject);
                } catch (JSONException e) {
                    showError(getString(R.string.oauth_server_error));
                }
            }
        } catch (JSONException e) {
            // Text that is not JSON may carry an "ERROR:" prefix; the prefix is stripped and the
            // rest is shown as the message.
            if (response.startsWith("ERROR:")) {
                showError(response.substring("ERROR:".length()));
            } else {
                showError(getString(R.string.oauth_server_error));
            }
        }
        // Finishes on every path, so the activity ends even when the server reports an error.
        finish();
    }

    /**
     * Saves the token response and creates the new account if needed.
     *
     * @param responseObj The response from the authorization call.
     */
    private void saveAccount(TokenResponse responseObj) {
        final Account account = AccountUtil.getAccount(
                getApplicationContext());
        Account accountService = account;
        //if no account exists yet, a new one has to be added.
        if (account == null) {
            // Create a new account
            accountService = new Account("SelbeRio", "com.selberio.ime");
            // With no existing account, the flag is forced to false so the account is added
            // instead of updating a missing one.
            signInFlag = false;
        }
        String json;
        try {
            json = responseObj.toJson().toString();
        } catch (JSONException e) {
            // A token response that cannot be serialized back to JSON ends the sign-in with an
            // unchecked exception instead of an error message.
            throw new IllegalStateException("There is something wrong in parsing json from server.");
        }

        // Signing in to an existing account only replaces its stored password; otherwise the
        // account is added with the token JSON as its password.
        if (signInFlag) {
            accountManager.setPassword(accountService, json);
        } else {
            accountManager.addAccountExplicitly(accountService, json, null);
        }
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountService.name);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountService.type);
        // The result must be set before finish() so the account framework and the caller both
        // receive the account name and type.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
    }

    /**
     * Shows an error message to the user.
     *
     * @param errMsg The error message to show the user.
     */
    private void showError(String errMsg) {
        // Posted to the handler, so the message is shown after the current call returns, even when
        // finish() follows right away.
        handler.post(new ErrorDisplayTask(this, errMsg));
    }

    /**
     * Shows the authentication progress.
     */
    final void showProgress() {
        // progressShowing changes only when the dialog's visibility actually changes.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
            progressShowing = true;
        }
    }

    /**
     * Hides the authentication progress.
     */
    final void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
            progressShowing = false;
        }
    }
}
