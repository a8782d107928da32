package com.selberio.module.hap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selberio.ime.GlobalConstants;
import com.selberio.module.DataManager;
import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.IntentActions;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;
import com.selberio.util.NetworkUtility;
import com.selberio.util.StorageUtils;
import com.selberio.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches a new hot-and-popular dictionary. The update URL is asked with the stored version
 * ("?ver="); an up-to-date client gets an empty reply, otherwise a zip with the entries "version"
 * (a_b_yyyyMMdd), "samples" (new words, one a line) and the dictionary file in the UDX layout
 * HAPDictionary reads. Checks run one at a time on a worker thread.
 */
public class HAPUpdater implements SingletonManager.SingletonInterface {
    /**
     * Reads with the stored version and writes the dictionary file and HOT_WORDS_VERSION; two
     * checks never overlap because the executor has one thread.
     */
    private static final String LOG_TAG = HAPUpdater.class.getSimpleName();
    private static final String ENTRY_VERSION = "version";
    private static final String ENTRY_SAMPLES = "samples";

    public interface HAPUpdaterListener {
        void onResult(boolean isSuccess, String version, String samples);
    }

    /**
     * A second call keeps the instance already registered and ignores the new context.
     */
    public static void initialize(Context context) {
        HAPUpdater self = (HAPUpdater) SingletonManager.getInstance()
                .getSingletonInstance(HAPUpdater.class);
        if (self == null) {
            SingletonManager.getInstance().registerSingletonInstance(HAPUpdater.class,
                    new HAPUpdater(context));
        }
    }

    /**
     * Throws when initialize has not registered an instance.
     */
    public static HAPUpdater getInstance() {
        HAPUpdater self = (HAPUpdater) SingletonManager.getInstance()
                .getSingletonInstance(HAPUpdater.class);
        if (self == null) {
            throw new IllegalStateException("Cannot access HAPUpdater before init");
        }
        return self;
    }

    private final Context mAppContext;
    /**
     * One worker thread: checks queue and run strictly one after another, so two never write the
     * dictionary file or the version at once.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private HAPUpdater(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * A check already started still finishes.
     */
    @Override
    public void releaseSingleton() {
        mExecutor.shutdown();
    }

    /**
     * A null listener marks an automatic check, which runs only with HAP_ENABLE on and a
     * connection; a given listener is always called back, on the worker thread.
     */
    public void checkHAPUpdate(final HAPUpdaterListener listener) {
        // Taken now: a check still running when the singletons are released must not reach the
        // settings of a later start.
        final SettingMgr.SettingMgrImpl settings = SettingMgr.getInstance();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Automatic checks end quietly when the feature is off or there is no connection;
                // a check asked for with a listener always runs.
                if (listener == null && !(Boolean.parseBoolean(settings
                        .getValue(SettingField.HAP_ENABLE))
                        && NetworkUtility.isConnected(mAppContext))) {
                    return;
                }
                String[] result = update(settings);
                if (listener != null) {
                    listener.onResult(result != null, result == null ? null : result[0],
                            result == null ? null : result[1]);
                }
            }
        });
    }

    /**
     * Returns the new version and samples, or null when there is nothing new or the update fails.
     */
    private String[] update(SettingMgr.SettingMgrImpl settings) {
        String version = settings.getValue(SettingField.HOT_WORDS_VERSION);
        // The stored version is URL-encoded into the query, so reserved characters in it reach the
        // server intact.
        InputStream is = NetworkUtility.sendHttpRequest("GET", GlobalConstants.getHAPUpdateUrl()
                + "?ver=" + Uri.encode(version), -1, -1, null, null);
        if (is == null) {
            return null;
        }
        try {
            Map<String, byte[]> files = ZipUtils.extract(is, Arrays.asList(ENTRY_VERSION,
                    ENTRY_SAMPLES, StorageUtils.HAP_FILENAME));
            // All three entries must be present; a reply missing any of them leaves the dictionary
            // and the version as they are.
            if (files.size() < 3) {
                return null;
            }
            File target = StorageUtils.getHapFilePath(mAppContext);
            // Written beside the target and renamed over it, so the dictionary file is never seen
            // half written.
            File temp = new File(target.getPath() + ".tmp");
            FileOutputStream os = new FileOutputStream(temp);
            try {
                os.write(files.get(StorageUtils.HAP_FILENAME));
            } finally {
                os.close();
            }
            // A failed rename leaves the old dictionary and the old version in place.
            if (!temp.renameTo(target)) {
                return null;
            }
            // The version is stored only after the new file is in place, so any earlier failure
            // makes the next check ask again with the old version.
            version = new String(files.get(ENTRY_VERSION), "UTF-8").trim();
            settings.setValue(SettingField.HOT_WORDS_VERSION, version);

            // Broadcast after the file and version are updated, so the reload reads the new
            // dictionary.
            Intent intent = new Intent(IntentActions.RELOAD_DATA.ACTION);
            intent.putExtra(IntentActions.RELOAD_DATA.NAME, DataManager.HAP_NAME);
            mAppContext.sendBroadcast(intent);

            // Trimmed before splitting so a trailing newline adds no empty sample. With 5 lines
            // and a maximum of 3, only the first three trimmed words are joined.
            String[] words = new String(files.get(ENTRY_SAMPLES), "UTF-8").trim().split("\n");
            int count = Math.min(words.length, GlobalConstants.getHAPMaxSampleSize());
            StringBuilder samples = new StringBuilder();
            for (int i = 0; i < count; i++) {
                samples.append(i == 0 ? "" : "、").append(words[i].trim());
            }
            return new String[] {version, samples.toString()};
        } catch (IOException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
            return null;
        }
    }
}
