/*
 * Serves the system account framework's requests for this app's single account type. addAccount
 * and getAuthToken each answer in one of three ways: a result bundle, an error bundle, or an
 * intent that opens AuthenticatorActivity so the user can sign in. Tokens are kept as the
 * account's password, in the JSON form AccountRecord produces. getAuthToken parses that string and
 * returns the access token while it is still fresh; otherwise it asks AuthenticationProcessor for
 * a new one over the network and writes the new record back. Confirming, editing and updating
 * credentials throw UnsupportedOperationException.
 */
package com.selberio.module.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

    private static final String LOG_TAG = AccountAuthenticatorImpl.class.getSimpleName();
    /**
     * Bound to the looper of the thread that builds this object; displayToast posts through it so
     * toasts run on that thread rather than on the binder thread the framework calls in on.
     */
    private final Handler mHandler = new Handler();
    private final Context mAppContext;
    private final AuthenticationProcessor mProcessor;

    public AccountAuthenticatorImpl(Context context) {
        super(context);
        // Keeps the application context, so the stored context lives as long as the process rather
        // than as long as the caller.
        mAppContext = context.getApplicationContext();
        mProcessor = new AuthenticationProcessor();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {

        Bundle bundle;

        // Order matters: with no connection the user gets the network error even if an account
        // already exists. Only one account of this type is allowed, so a second add is refused
        // with ERROR_CODE_UNSUPPORTED_OPERATION.
        if (!isConnectionOkay(mAppContext)) {
            displayToast(AuthenticationMessage.ERR_NO_CONNECTION);
            bundle = composeErrorReuslt(AccountManager.ERROR_CODE_NETWORK_ERROR, AuthenticationMessage.ERR_NO_CONNECTION);
        } else if (AccountHelper.accountExists(mAppContext)) {
            displayToast(AuthenticationMessage.ERR_TOO_MANY_ACCOUNT);
            bundle = composeErrorReuslt(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, AuthenticationMessage.ERR_TOO_MANY_ACCOUNT);
        } else {
            // Returning KEY_INTENT makes the account framework start AuthenticatorActivity; the
            // response object travels with it so the activity can deliver the final result.
            bundle = new Bundle();
            Intent intent = new Intent(mAppContext, AuthenticatorActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        }

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {

        Bundle bundle;

        // authTokenType must not be null, since equals is called on it; any type other than
        // AUTHTOKEN_TYPE is rejected before the network is checked.
        if (!authTokenType.equals(AccountConstants.AUTHTOKEN_TYPE)) {
            bundle = composeErrorReuslt(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, AuthenticationMessage.ERR_UNKNOWN);
        } else if (!isConnectionOkay(mAppContext)) {
            bundle = composeErrorReuslt(AccountManager.ERROR_CODE_NETWORK_ERROR, AuthenticationMessage.ERR_NO_CONNECTION);
        } else {
            try {
                bundle = new Bundle();
                // May block on a network refresh; any AuthenticationException from reading,
                // parsing or refreshing the stored record drops to the sign-in intent below.
                String authToken = verifyAuthToken(account);
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            } catch (AuthenticationException ex) {
                // A failed token lookup is not reported as an error code; the caller instead
                // receives an intent to sign in again for the same account type.
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
                bundle = new Bundle();
                Intent intent = new Intent(mAppContext, AuthenticatorActivity.class);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            }
        }

        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Gives the localized app name for the module's own token type and echoes any other type
        // unchanged.
        return authTokenType.equals(AccountConstants.AUTHTOKEN_TYPE) ? getMsgString(AuthenticationMessage.IME_NAME) : authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) throws NetworkErrorException {

        // Reports false for every feature list, an empty one included.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {

        throw new UnsupportedOperationException();
    }

    /**
     * Empty password, missing keys (create returns null) or unparsable JSON (create throws) all
     * end in AuthenticationException. A still-valid record yields its access token with no network
     * call; otherwise its refresh code buys a new record, which is stored before its token is
     * returned.
     */
    private String verifyAuthToken(Account account) throws AuthenticationException {

        AccountManager am = AccountManager.get(mAppContext);
        String storeAuthToken = am.getPassword(account);
        String authToken;

        if (TextUtils.isEmpty(storeAuthToken)) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid auth token");
            throw new AuthenticationException("Invalid auth token.");
        }

        AccountRecord record = AccountRecord.create(storeAuthToken);
        if (record == null) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid auth token");
            throw new AuthenticationException("Invalid auth token.");
        }

        if (record.isValid()) {
            authToken = record.getAccessToken();
        } else {
            AccountRecord newRecord = mProcessor.refreshAccessToken(record.getRefreshCode());
            if (newRecord == null) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid auth token");
                throw new AuthenticationException("Invalid auth token.");
            }

            authToken = updateAuthToken(am, newRecord);
        }

        return authToken;
    }

    private String updateAuthToken(AccountManager am, AccountRecord record) throws AuthenticationException {

        // Looks the account up afresh instead of using the one given to getAuthToken; with no
        // account present, a new one is created holding the record as its password.
        final Account account = AccountHelper.getAccount(mAppContext);

        if (record == null) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Server error");
            throw new AuthenticationException("Server error");
        }

        // An empty string here means JSON serialization failed inside toStoreString.
        String authToken = record.toStoreString();

        if (TextUtils.isEmpty(authToken)) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Internal error");
            throw new AuthenticationException("Internal error");
        } else if (account == null) { // Add new account
            Account newAccount = new Account(AccountConstants.ACCOUNT_NAME, AccountConstants.ACCOUNT_TYPE);
            am.addAccountExplicitly(newAccount, authToken, null);
        } else { // Update account
            am.setPassword(account, authToken);
        }

        return record.getAccessToken();
    }

    private final String getMsgString(int msgId) {
        return AuthenticationMessage.getMessage(mAppContext, msgId);
    }

    /**
     * msgId is a string resource id from AuthenticationMessage, resolved only when the posted
     * runnable runs.
     */
    private final void displayToast(final int msgId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mAppContext, getMsgString(msgId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the error bundle the account framework reads: a numeric code plus the resolved
     * message text.
     */
    private final Bundle composeErrorReuslt(int resultCoce, int msgId) {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, resultCoce);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, getMsgString(msgId));
        return result;
    }

    /**
     * True only when an active network exists and reports itself connected; with no active
     * network, getActiveNetworkInfo gives null and the result stays false.
     */
    private boolean isConnectionOkay(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            result = true;
        }
        return result;
    }
}
