/*
 * Posts an HTTP entity to a fixed URI with fixed headers, in two forms: one reports the status and
 * response entity to an observer, and the other returns the status code. Both first resolve the
 * host on a helper thread with a one-second wait, and report 408 without sending if no address
 * comes back. Both then build a POST with every header, execute it on a new DefaultHttpClient and
 * consume the response entity afterwards. Each call blocks the caller for the DNS wait and the
 * request.
 */
package com.selberio.module;

import android.net.Uri;

import com.selberio.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A common uploader/downloader through HTTP.
 */
public class HttpSender {

    private static final String LOG_TAG = HttpSender.class.getSimpleName();
    private final Uri mUri;
    /**
     * This must be non-null, since both send methods iterate it.
     */
    private final Map<String, String> mHeader;

    public HttpSender(String path, Map<String, String> header) {
        mUri = Uri.parse(path);
        mHeader = header;
    }

    /**
     * get instance
     */
    private HttpClient getHttpClient() {
        // A new client is made per call, so no connection state is shared between sends.
        return new DefaultHttpClient();
    }

    public interface HttpSenderObserver {

        void onResult(int status, HttpEntity payload);
    }

    /**
     * Sending with a callback function; reports 408 when the host cannot be
     * resolved.
     */
    public void send(HttpEntity payload, HttpSenderObserver observer) {
        // A host that fails to resolve, or takes over a second to resolve, ends the call here
        // before any request is built.
        if (!testDNS(mUri.getHost())) {
            if (observer != null) {
                observer.onResult(408, null);
            }
            return;
        }

        HttpEntityEnclosingRequestBase request = new HttpPost(mUri.toString());
        for (String key : mHeader.keySet()) {
            request.addHeader(key, mHeader.get(key));
        }
        request.setEntity(payload);
        HttpResponse response = null;
        try {
            response = getHttpClient().execute(request);
            if (response != null) {
                int stat = response.getStatusLine().getStatusCode();
                Logger.d(LOG_TAG, "response status code = " + stat);
                HttpEntity resEntity = response.getEntity();
                if (observer != null) {
                    // The entity is consumed in the finally block once onResult returns, so the
                    // observer must read it inside the callback.
                    observer.onResult(stat, resEntity);
                }
            } else {
                Logger.e(LOG_TAG, "no response.");
            }
        } catch (IOException e) {
            // On an IOException or a null response the observer is not called at all.
            Logger.e(LOG_TAG, "send failed. ", e);
        } finally {
            if (response != null) {
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    try {
                        resEntity.consumeContent();
                    } catch (IOException e) {
                        Logger.w(LOG_TAG, "Consume content failed.", e);
                    }
                }
            }
        }
    }

    public int send(HttpEntity payload) {
        // This stays 0 when execution throws or returns no response, so 0 means no status was
        // received.
        int ret = 0;
        if (!testDNS(mUri.getHost())) {
            ret = 408;
            return ret;
        }

        HttpEntityEnclosingRequestBase request = new HttpPost(mUri.toString());
        for (String key : mHeader.keySet()) {
            request.addHeader(key, mHeader.get(key));
        }
        request.setEntity(payload);
        HttpResponse response = null;
        try {
            response = getHttpClient().execute(request);
            if (response != null) {
                int stat = response.getStatusLine().getStatusCode();
                Logger.d(LOG_TAG, "response status code = " + stat);
                ret = stat;
            } else {
                Logger.e(LOG_TAG, "no response.");
            }
        } catch (IOException e) {
            Logger.e(LOG_TAG, "send failed. ", e);
        } finally {
            if (response != null) {
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    try {
                        resEntity.consumeContent();
                    } catch (IOException e) {
                        Logger.w(LOG_TAG, "Consume content failed.", e);
                    }
                }
            }
        }
        return ret;
    }

    private static boolean testDNS(String ip) {
        boolean ret = false;
        try {
            // start the thread, timeout is one second.
            DNSResolver dnsRes = new DNSResolver(ip);
            Thread t = new Thread(dnsRes);
            t.start();
            // Waits at most 1000 ms; if the resolver is still running, get() returns null and the
            // thread is left to finish alone.
            t.join(1000);
            InetAddress inetAddr = dnsRes.get();
            // Any exception, including interruption during join, also yields false.
            ret = inetAddr != null;
        } catch (Exception e) {
            // ignore.
        }
        return ret;
    }

    /**
     * Resolves the host on a separate thread so the caller can give up after
     * a timeout instead of blocking on DNS.
     */
    private static class DNSResolver implements Runnable {
        private String domain;
        private InetAddress inetAddr;

        public DNSResolver(String domain) {
            this.domain = domain;
        }

        @Override
        public void run() {
            try {
                InetAddress addr = InetAddress.getByName(domain);
                set(addr);
            } catch (UnknownHostException e) {
                // ignore
            }
        }

        /**
         * Synchronized so that the address written on the resolver thread is visible to the caller
         * reading it through get.
         */
        public synchronized void set(InetAddress inetAddr) {
            this.inetAddr = inetAddr;
        }

        public synchronized InetAddress get() {
            return inetAddr;
        }
    }
}
