/*
 * Holds one sign-in result (access token, refresh code and expiry time) and converts it to and
 * from the JSON string stored as the account password. Records come either from a token response,
 * through the public constructor, or from a stored string, through create; isValid decides whether
 * the access token may still be used.
 */
package com.selberio.module.account;

import android.text.TextUtils;

import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class AccountRecord {

    private static final String LOG_TAG = AccountRecord.class.getSimpleName();

    /**
     * Tokens count as expired this many minutes early, so none is handed out just before it
     * lapses.
     */
    private static final int EXPIRE_AHEAD_MIN = 10;
    private static final String ACCESS_TOKEN_TAG = "access_token";
    private static final String REFRESH_CODE_TAG = "refresh_code";
    private static final String EXPIRES_AT_TAG = "expires_at";

    private String mAccessToken;
    private String mRefreshCode;
    private Date mExpirationTime;

    private AccountRecord() {

    }

    public AccountRecord(String accessToken, String refreshCode, Date expireAt) {
        mAccessToken = accessToken;
        mRefreshCode = refreshCode;
        // Copies the date so later changes to the caller's Date leave this expiry alone; expireAt
        // must not be null.
        mExpirationTime = (Date)expireAt.clone();
    }

    public String getRefreshCode() {
        return mRefreshCode;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Example: an expiry 15 minutes from now lies after the 10-minute cutoff and passes; one 5
     * minutes away fails, as does any record with an empty access token.
     */
    public boolean isValid() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 60*EXPIRE_AHEAD_MIN);

        Date expirePoint = calendar.getTime();

        return !TextUtils.isEmpty(mAccessToken) && mExpirationTime.after(expirePoint);
    }

    public String toStoreString() {
        String ret;
        try {
            JSONObject json = new JSONObject();
            json.accumulate(ACCESS_TOKEN_TAG, mAccessToken);
            json.accumulate(REFRESH_CODE_TAG, mRefreshCode);
            // Stored as epoch milliseconds, which create reads back with optLong.
            json.accumulate(EXPIRES_AT_TAG, mExpirationTime.getTime());
            ret = json.toString();
        } catch (JSONException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            ret = "";
        }
        return ret;
    }

    /**
     * Returns null when any of the three keys is missing, but throws AuthenticationException when
     * the string is not a JSON object, so callers handle both.
     */
    public static AccountRecord create(String storeStr) throws AuthenticationException {
        AccountRecord record = null;
        try {
            JSONObject json = new JSONObject(storeStr);
            if (json.has(ACCESS_TOKEN_TAG) && json.has(REFRESH_CODE_TAG) && json.has(EXPIRES_AT_TAG)) {
                record = new AccountRecord();
                record.mAccessToken = json.optString(ACCESS_TOKEN_TAG);
                record.mRefreshCode = json.optString(REFRESH_CODE_TAG);
                record.mExpirationTime = new Date(json.optLong(EXPIRES_AT_TAG));
            } else {
            	record = null;
            }
        } catch (JSONException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        }
        return record;
    }
}
