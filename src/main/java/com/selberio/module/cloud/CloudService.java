/*
 * Queries a cloud server for a phrase covering a long pinyin and hands the answer back on the main
 * thread. Each CloudRequestParameter takes an increasing id when built; invokeCloudTask records it
 * as the active id before queuing the fetch on a single worker thread. When the fetch ends, a
 * main-thread callback delivers the result only while that id is still active, so cancelCloudTask,
 * releaseSingleton or a newer request discards older replies. The instance lives in
 * SingletonManager and must be registered with initialize before getInstance.
 */
package com.selberio.module.cloud;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selberio.ime.GlobalConstants;
import com.selberio.module.ConnectivityObserver;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.Logger;
import com.selberio.util.NetworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asks the cloud server for a phrase covering a long pinyin. The request runs on a worker thread;
 * the observer hears on the main thread LOADING, then the result and FINISHED, or HIDE when the
 * setting or the network rules it out, the request fails or the server knows no phrase. The
 * reply to a cancelled or replaced request is dropped.
 */
public class CloudService implements SingletonManager.SingletonInterface {
    private static final String LOG_TAG = CloudService.class.getSimpleName();
    /**
     * Passed as both timeout arguments of sendHttpRequest.
     */
    private static final int TIMEOUT_MS = 3000;

    public enum CloudStatus {
        CC_HIDE, CC_LOADING, CC_FINISHED
    }

    public interface CloudStatusObserver {
        void onStatusChanged(CloudStatus status);

        void onResult(CloudResult result);
    }

    public static class CloudRequestParameter {
        /**
         * Shared by all requests; ids start at 1, so none equals 0, the mark for no active
         * request.
         */
        private static final AtomicLong sLastId = new AtomicLong();

        private final long mRequestId = sLastId.incrementAndGet();
        private final String mScenario;
        private final String mComposing;
        private final String mFirstCandidate;
        private final String mCommitted;
        private final String mContext;

        public CloudRequestParameter(String scenario, String composing, String firstCandidate,
                String committed, String context) {
            mScenario = scenario;
            mComposing = composing;
            mFirstCandidate = firstCandidate;
            mCommitted = committed;
            mContext = context;
        }

        public long getRequestId() {
            return mRequestId;
        }
    }

    public static class CloudResult {
        private final long mRequestId;
        private final String mWordSC;
        private final String mPinyin;
        private final String mFullPinyin;
        private final boolean mPrediction;
        private final long mScore;

        /**
         * word and pinyin are required: if either is missing getString throws and fetch turns that
         * into null; the other fields fall back to an empty string, false and 0.
         */
        CloudResult(long requestId, JSONObject reply) throws JSONException {
            mRequestId = requestId;
            mWordSC = reply.getString("word");
            mPinyin = reply.getString("pinyin");
            mFullPinyin = reply.optString("fullpinyin");
            mPrediction = reply.optBoolean("prediction");
            mScore = reply.optLong("score");
        }

        public long getRequestId() {
            return mRequestId;
        }

        /**
         * The phrase in simplified Chinese.
         */
        public String getWordSC() {
            return mWordSC;
        }

        /**
         * The typed prefix of the composing that the phrase covers.
         */
        public String getPinyin() {
            return mPinyin;
        }

        public String getFullPinyin() {
            return mFullPinyin;
        }

        public boolean isPrediction() {
            return mPrediction;
        }

        public long getScore() {
            return mScore;
        }
    }

    public static void initialize(Context context) {
        CloudService self = (CloudService) SingletonManager.getInstance()
                .getSingletonInstance(CloudService.class);
        // Calling initialize again keeps the instance already registered.
        if (self == null) {
            SingletonManager.getInstance().registerSingletonInstance(CloudService.class,
                    new CloudService());
        }
    }

    public static CloudService getInstance() {
        CloudService self = (CloudService) SingletonManager.getInstance()
                .getSingletonInstance(CloudService.class);
        if (self == null) {
            throw new IllegalStateException("Cannot access CloudService before init");
        }
        return self;
    }

    /**
     * A single worker runs fetches one at a time in submission order, so a slow request delays the
     * next one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set and cleared on the main thread, where replies are delivered; 0 means none.
     */
    private long mActiveRequestId;

    private CloudService() {
    }

    @Override
    public void releaseSingleton() {
        mActiveRequestId = 0;
        // shutdownNow interrupts a running fetch and discards queued ones; clearing the id also
        // drops replies already posted.
        mExecutor.shutdownNow();
    }

    public void cancelCloudTask() {
        // The fetch keeps running; only its reply is dropped.
        mActiveRequestId = 0;
    }

    /**
     * CLOUD_CANDIDATE: "0" off, "1" over Wi-Fi only, "2" over any network.
     */
    public void invokeCloudTask(final CloudRequestParameter request,
            final CloudStatusObserver observer) {
        // The setting value must parse as an integer, or parseInt throws. Example: mode 1 on a
        // mobile network gives HIDE at once, with no request sent.
        int mode = Integer.parseInt(SettingMgr.getInstance().getValue(SettingField.CLOUD_CANDIDATE));
        if (mode == 0 || !ConnectivityObserver.isConnectionOkay()
                || (mode == 1 && !ConnectivityObserver.isWifiReady())) {
            observer.onStatusChanged(CloudStatus.CC_HIDE);
            return;
        }
        // Recorded before the fetch is queued, so any reply to an earlier request now fails the id
        // check.
        mActiveRequestId = request.getRequestId();
        observer.onStatusChanged(CloudStatus.CC_LOADING);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker, so the blocking network call never holds up the main thread.
                final CloudResult result = fetch(request);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stale reply: a newer request or a cancel has replaced this id.
                        if (mActiveRequestId != request.getRequestId()) {
                            return;
                        }
                        // Cleared so that the observer hears at most once per request.
                        mActiveRequestId = 0;
                        if (result == null) {
                            observer.onStatusChanged(CloudStatus.CC_HIDE);
                        } else {
                            // The result goes out before FINISHED, so the observer already has it
                            // when the status changes.
                            observer.onResult(result);
                            observer.onStatusChanged(CloudStatus.CC_FINISHED);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null when the request fails or the server has no phrase (an empty reply).
     */
    private CloudResult fetch(CloudRequestParameter request) {
        Uri.Builder url = Uri.parse(GlobalConstants.getCloudUrl()).buildUpon()
                .appendQueryParameter("py", request.mComposing)
                .appendQueryParameter("first", request.mFirstCandidate)
                .appendQueryParameter("prefix", request.mCommitted)
                .appendQueryParameter("app", request.mScenario);
        // ctx is sent only when present; the other four parameters are always appended.
        if (request.mContext != null) {
            url.appendQueryParameter("ctx", request.mContext);
        }
        String reply = NetworkUtility.getResponseAsString(NetworkUtility.sendHttpRequest("GET",
                url.build().toString(), TIMEOUT_MS, TIMEOUT_MS, null, null));
        // isEmpty covers both a null response and an empty body.
        if (TextUtils.isEmpty(reply)) {
            return null;
        }
        try {
            return new CloudResult(request.getRequestId(), new JSONObject(reply));
        } catch (JSONException e) {
            // Unparsable JSON and a reply lacking word or pinyin both end here and reach the
            // observer as HIDE.
            Logger.w(LOG_TAG, "Bad cloud reply: " + reply, e);
            return null;
        }
    }
}
