/*
 * Talks to the OAuth login server and the user API over HTTP. getAuthenticationUrl builds the
 * sign-in page address, and parseAuthenticationCode pulls the code parameter out of a redirect
 * URL. requestAccessToken trades that code for tokens, and refreshAccessToken trades a refresh
 * code for fresh ones. Both token calls share getAccessTokenInternal, which issues a blocking GET
 * and turns the JSON reply into an AccountRecord. getUserProfile fetches the signed-in user's
 * profile as a map, and every failure is logged and rethrown as AuthenticationException.
 */
package com.selberio.module.account;

import android.net.Uri;
import android.text.TextUtils;

import com.selberio.util.JsonHelper;
import com.selberio.util.LocaleUtils;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class AuthenticationProcessor {

    private static final String LOG_TAG = AuthenticationProcessor.class.getSimpleName();

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String SCOPES = "wl.basic wl.offline_access wl.skydrive_update";
    /**
     * The three login URLs share one base host, which the selberio.url.login system property can
     * override; the API base has its own property, selberio.url.api.
     */
    private final String AUTHENTICATION_SERVER_URL = System.getProperty("selberio.url.login", "https://login.live.com") + "/oauth20_authorize.srf";
    private final String TOKEN_SERVER_URL = System.getProperty("selberio.url.login", "https://login.live.com") + "/oauth20_token.srf";
    private final String ENDPOINT_URL = System.getProperty("selberio.url.login", "https://login.live.com") + "/oauth20_desktop.srf";
    private final String LIVE_API_SITE = System.getProperty("selberio.url.api", "https://apis.live.net/v5.0");

    private static final String ACCESS_TOKEN_TAG = "access_token";
    private static final String EXPIRES_TAG = "expires_in";
    private static final String REFRESH_TOKEN_TAG = "refresh_token";
    private static final String MESSAGE = "message";
    private static final String ERROR = "error";

    public String getAuthenticationUrl() {
        String locale = LocaleUtils.getCurrentLocaleInWindowsFormat();
        // response_type code asks the server for an authorization code rather than a token, sent
        // to ENDPOINT_URL; the locale string comes in the format LocaleUtils supplies.
        Uri uri = Uri.parse(AUTHENTICATION_SERVER_URL).buildUpon()
                    .appendQueryParameter("client_id", CLIENT_ID)
                    .appendQueryParameter("scope", SCOPES)
                    .appendQueryParameter("display", "touch")
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("locale", locale)
                    .appendQueryParameter("redirect_uri", ENDPOINT_URL).build();
        return uri.toString();
    }

    public String getEndPointUrl() {
        return ENDPOINT_URL;
    }

    /**
     * Returns an empty string, never null, when the URL has no query or no non-empty code
     * parameter; for a query of code=abc&state=1 it returns abc.
     */
    public String parseAuthenticationCode(String endPointUrl) {
        String ret = "";
        Uri uri = Uri.parse(endPointUrl);
        String query = uri.getQuery();
        if (query != null) {
            String code = uri.getQueryParameter("code");
            if (!TextUtils.isEmpty(code)) {
                ret = code;
            }
        }

        return ret;
    }

    /**
     * The code is exchanged together with the client secret and the same redirect URI used in the
     * authorization URL.
     */
    public AccountRecord requestAccessToken(String authCode) throws AuthenticationException {
        Uri uri = Uri.parse(TOKEN_SERVER_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("client_secret", CLIENT_SECRET)
                .appendQueryParameter("code", authCode)
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("redirect_uri", ENDPOINT_URL).build();

        return getAccessTokenInternal(uri.toString());
    }

    /**
     * Same token endpoint as requestAccessToken with grant_type refresh_token; the caller stores
     * the whole new record, its new refresh code included.
     */
    public AccountRecord refreshAccessToken(String refreshCode) throws AuthenticationException {
        Uri uri = Uri.parse(TOKEN_SERVER_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("refresh_token", refreshCode)
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("redirect_uri", ENDPOINT_URL).build();

        return getAccessTokenInternal(uri.toString());
    }

    /**
     * Shared by both token requests; the URL already carries every parameter, so the request is a
     * plain GET with no body.
     */
    private AccountRecord getAccessTokenInternal(String url) throws AuthenticationException {
        // Create client
        HttpGet request = new HttpGet(url);

        // Set parameters
        HttpParams httpParameters = new BasicHttpParams();
        // The connect and read timeouts are each 30 seconds, and the call blocks the calling
        // thread for as long as the exchange takes.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);

        // Try to get response
        HttpResponse response;
        try {
            response = client.execute(request);
        } catch (ClientProtocolException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        } catch (IOException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        }
        HttpEntity entity = response.getEntity();
        String stringResponse;
        try {
            stringResponse = EntityUtils.toString(entity);
        } catch (IOException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        }

        // Try to parser response
        AccountRecord record;
        try {
            JSONObject json = new JSONObject(stringResponse);
            // A reply with an error key, or lacking any of access_token, refresh_token and
            // expires_in, is rejected; that AuthenticationException is not a JSONException, so it
            // passes the catch below unchanged.
            if (json.has(ERROR) || !json.has(ACCESS_TOKEN_TAG) || !json.has(REFRESH_TOKEN_TAG) || !json.has(EXPIRES_TAG)) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid response");
                throw new AuthenticationException("Invalid response.");
            }

            String accessToken = json.optString(ACCESS_TOKEN_TAG);
            String refreshCode = json.optString(REFRESH_TOKEN_TAG);
            // expires_in counts seconds from now, so 3600 gives an expiry one hour after this
            // call. If the value is not an integer, optInt gives 0, the record expires at once and
            // isValid reports false.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, json.optInt(EXPIRES_TAG));
            Date expirationTime = calendar.getTime();

            record = new AccountRecord(accessToken, refreshCode, expirationTime);
        } catch (JSONException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        }

        return record;
    }

    /**
     * Requests the me resource under the API base, with the access token as a query parameter. A
     * missing response, missing entity, empty body or non-JSON body each throws.
     */
    public Map<String, Object> getUserProfile(String accessToken) throws AuthenticationException {
        // Set parameters
        Uri uri = Uri.parse(LIVE_API_SITE).buildUpon()
                .appendEncodedPath("me")
                .appendQueryParameter("access_token", accessToken).build();
        HttpGet request = new HttpGet(uri.toString());

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);

        // Try to get response
        HttpResponse response;
        try {
            response = client.execute(request);
        } catch (ClientProtocolException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        } catch (IOException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        }

        if (response == null) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Invalid response");
            throw new AuthenticationException("Invalid response.");
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Empty response entity");
            throw new AuthenticationException("Empty response entity.");
        }

        String rspStr;
        try {
            rspStr = EntityUtils.toString(entity);
        } catch (ParseException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        } catch (IOException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        }

        if (TextUtils.isEmpty(rspStr)) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Illegal response entity");
            throw new AuthenticationException("Illegal response entity.");
        }

        JSONObject rspObj;
        try {
            rspObj = new JSONObject(rspStr);
        } catch (JSONException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        }

        // An error reply carries an object whose message field becomes the exception text; when
        // that object or its message is absent, a fixed text is used instead.
        if (rspObj.has(ERROR)) {
            String msg = null;
            JSONObject error = rspObj.optJSONObject(ERROR);
            if (error != null) {
                msg = error.optString(MESSAGE);
            }

            if (TextUtils.isEmpty(msg)) {
                msg = "Parse response failed.";
            }

            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->" + msg);
            throw new AuthenticationException(msg);
        }

        Map<String, Object> result = null;
        try {
            // The keys of the returned map are whatever the API sent; JsonHelper.toMap does the
            // conversion.
            result = JsonHelper.toMap(rspObj);
        } catch (JSONException ex) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", ex);
            throw new AuthenticationException(ex.getMessage(), ex);
        }

        return result;
    }

}
