/*
 * Names the string resources the account module shows to users, and resolves a resource id to its
 * text through a context's resources.
 */
package com.selberio.module.account;

import android.content.Context;

import com.selberio.ime.R;

final class AuthenticationMessage {

    public static final int ERR_UNKNOWN = R.string.oauth_unknown_error;
    public static final int ERR_NO_CONNECTION = R.string.oauth_no_connection;
    public static final int ERR_BAD_AUTH_TOKEN = R.string.oauth_bad_auth_token;
    public static final int ERR_TOO_MANY_ACCOUNT = R.string.oauth_too_many_accounts_error;
    public static final int ERR_SERVER_ERROR = R.string.oauth_server_error;
    /**
     * Shares its resource with ERR_UNKNOWN, so both show the same text.
     */
    public static final int ERR_INVALID_AUTH_TOKEN_TYPE = R.string.oauth_unknown_error;

    public static final int IME_NAME = R.string.ime_name;
    public static final int ACCOUNT_ADDING = R.string.oauth_adding_account;
    public static final int PAGE_LOADING = R.string.oauth_page_loading;
    public static final int GET_USER_PROFILE = R.string.oauth_get_uer_profile;

    private AuthenticationMessage () {
        throw new AssertionError("Unable to create OAuthMessage object.");
    }

    /**
     * resId must be a string resource; the context's current configuration decides which language
     * is returned.
     */
    public static String getMessage(Context context, final int resId) {
        return context.getResources().getString(resId);
    }

}
