package com.selberio.module.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.selberio.ime.R;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

/**
 * Provide the <tt>static</tt> interface for user authentication.
 */
public class Authenticator {
	private static final String LOG_TAG = Authenticator.class.getSimpleName();

	public interface AuthenticateCallback {
		/**
		 * Invoked when user sign-in/sing-up process completed
		 * 
		 * @param success
		 *            The result of the operation
		 * @param message
		 *            The message returned by operation
		 */
		public void onCompleted(boolean success, String message);
		
		/**
		 * Invoked when user cancel the process.
		 */
		public void onCanceled();
	}

	public interface AccessTokenCallback {
		/**
		 * Invoked when attempt to fetch access token application account
		 * 
		 * @param success
		 *            The result of the operation
		 * @param message
		 *            The message returned by operation. If success is true, will
		 *            contain the token information; otherwise indicate an error
		 *            message
		 */
		public void onCompleted(boolean success, String message);
		
		/**
		 * Invoked when user cancel the process.
		 */
		public void onCanceled();
	}

	/**
	 * Sign-in calling owner's account.
	 * 
	 * @param activity
	 *            The Activity from which to launch the interactive UI.
	 */
	public static void authenticate(final Activity activity,
			final AuthenticateCallback callback) {
		AccountManagerCallback<Bundle> amcb = new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				boolean ret = false;
				// Defaults to the unknown-error text, so a result carrying neither account keys
				// nor an error code still reports a message.
				String errorMsg = AuthenticationMessage.getMessage(activity,
						R.string.oauth_unknown_error);
				try {
					Bundle result = future.getResult();
					// Success requires both the account name and type, which is what the
					// authenticator activity puts into its result.
					if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME)
							&& result.containsKey(AccountManager.KEY_ACCOUNT_TYPE)) {
						ret = true;
					} else if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
						// May be null if the error bundle carries a code but no message.
						errorMsg = result.getString(AccountManager.KEY_ERROR_MESSAGE);
					}
					callback.onCompleted(ret, errorMsg);
				} catch (OperationCanceledException e) {
				    Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
					callback.onCanceled();
				} catch (Exception e) {
				    Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
					// Any other failure, such as an authenticator or I/O error, is reported as
					// unsuccessful with the exception text, which can be null.
					callback.onCompleted(false, e.getMessage());
				}
			}
		};

		Context appContext = activity.getApplicationContext();
		// Passing the activity lets AccountManager launch the sign-in UI directly; both the
		// account type and the auth token type use the same string.
		AccountManager.get(appContext).addAccount("com.selberio.ime.v1",
				"com.selberio.ime.v1", null, null, activity, amcb, null);
	}

	/**
	 * Get the auth token for an existing account with the specified type.
	 * 
	 * @param context
	 *            The context of the caller's Activity or Application.
	 * @param callback
	 *            Callback invoked with the result of the operation.
	 */
	public static void getAccessToken(Context context,
			final AccessTokenCallback callback) {
		final Context appContext = context.getApplicationContext();
        // May be null when no account exists; the request is then not made.
        final Account account = AccountHelper.getAccount(appContext);
        if (account == null) {
            callback.onCompleted(false, AuthenticationMessage.getMessage(appContext,
                    R.string.oauth_unknown_error));
            return;
        }
		final AccountManager am = AccountManager.get(appContext);

		AccountManagerCallback<Bundle> amcb = new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				boolean success = false;
				String data = null;
				try {
					Bundle result = future.getResult();
					if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
						success = true;
						data = result.getString(AccountManager.KEY_AUTHTOKEN);
						// The token is invalidated right after it is read, so the next call goes
						// back to the authenticator for a fresh one instead of reusing the cached
						// value.
						am.invalidateAuthToken("com.selberio.ime.v1", data);
					} else if (result.containsKey(AccountManager.KEY_ERROR_MESSAGE)){
						data = result.getString(AccountManager.KEY_ERROR_MESSAGE);
					} else {
					    data = AuthenticationMessage.getMessage(appContext,
	                            R.string.oauth_unknown_error);
					}
					callback.onCompleted(success, data);
				} catch (OperationCanceledException e) {
				    Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
					callback.onCanceled();
				} catch (Exception e) {
                    Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
	                callback.onCompleted(false, e.getMessage());
				}
			}
		};
		
		// The overload with an options Bundle only exists from API 14, so older devices use the
		// deprecated overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getAuthTokenWrapperICS(am, account, "com.selberio.ime.v1", amcb);
        } else {
            getAuthTokenWrapper(am, account, "com.selberio.ime.v1", amcb);
        }
	}
	
	/**
	 * Only reached on API 14 or later, which the caller's version check guarantees.
	 */
	@SuppressLint("NewApi")
    private static void getAuthTokenWrapperICS(AccountManager am,
            Account account, String authTokenType, AccountManagerCallback<Bundle> callback) {
	    // With notifyAuthFailure set to false, no notification is posted when credentials are
	    // needed; the result bundle carries that case instead.
	    am.getAuthToken(account, authTokenType, null, false, callback, null);
	}
	
    private static void getAuthTokenWrapper(AccountManager am,
            Account account, String authTokenType, AccountManagerCallback<Bundle> callback) {
        am.getAuthToken(account, authTokenType, false, callback, null);
    }
}
