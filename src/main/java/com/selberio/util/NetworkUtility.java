/*
 * Checks network state through ConnectivityManager and performs blocking HTTP requests with
 * HttpURLConnection. sendHttpRequest returns the response stream, or null on any failure.
 * getResponseAsByteArray or getResponseAsString then turns that stream into bytes or into its
 * first line, and both return null for a null stream.
 */
package com.selberio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class NetworkUtility {

    // Connection and read timeout for HTTP
    static public final int HTTP_CONNECT_DEFAULT_TIMEOUT = 10000;
    static public final int HTTP_READ_DEFAULT_TIMEOUT = 10000;

    static public boolean isConnected(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected())
            result = true;
        return result;
    }

    static public boolean isWifyConnected(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when the active network is connected and is of Wi-Fi type.
        if (info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI)
            result = true;
        return result;
    }

    static public InputStream sendHttpRequest(String methodName, String urlString,
            int connectTimeout, int readTimeout, HashMap<String, String> properties, byte[] body) {
        InputStream stream = null;
        try {
            // The method name is matched without regard to case, so "POST" and "post" both enable
            // output; every other method sends no body.
            boolean isHttpPost = methodName.equalsIgnoreCase("post");
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout == -1 ? HTTP_CONNECT_DEFAULT_TIMEOUT
                    : connectTimeout);
            connection.setReadTimeout(readTimeout == -1 ? HTTP_READ_DEFAULT_TIMEOUT : readTimeout);
            connection.setDoOutput(isHttpPost); // for post && put
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(methodName);

            if (properties != null) {
                Iterator<Entry<String, String>> iter = properties.entrySet().iterator();
                Entry<String, String> e;
                while (iter.hasNext()) {
                    e = iter.next();
                    connection.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            // A body is written only for POST; for other methods, or when the body is null,
            // nothing is written.
            if (isHttpPost && body != null) {
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }

            // Any Exception or AssertionError leaves stream null. This covers a malformed URL, a
            // failed connection, or an error status that makes getInputStream throw.
            stream = connection.getInputStream();
        } catch (AssertionError e) {
        } catch (Exception e) {
        }
        return stream;
    }

    /**
     * Reads in 1024-byte chunks until end of stream. If a read fails, the partial bytes are
     * dropped and null is returned. This method does not close the stream.
     */
    static public byte[] getResponseAsByteArray(InputStream stream) {
        byte[] data = null;
        if (stream != null) {
            try {
                ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                int bytesRead = 0;
                byte[] buffer = new byte[1024];
                while ((bytesRead = stream.read(buffer)) != -1)
                    bufferStream.write(buffer, 0, bytesRead);

                data = bufferStream.toByteArray();
            } catch (Exception e) {
            }
        }
        return data;
    }

    static public String getResponseAsString(InputStream stream) {
        String ret = null;
        if (stream == null)
            return null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            // Only the first line is returned; a body with no data gives null, and closing the
            // reader also closes the underlying stream.
            ret = reader.readLine();
            reader.close();
        } catch (Exception e) {
            // if exception, set ret as null
            ret = null;
        }
        return ret;
    }
}
