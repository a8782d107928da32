/*
 * Downloads the roaming lexicon and settings files from the user's remote drive into a local cache
 * folder and hands each one to a handler chosen by its file name. call runs execute, which first
 * makes sure the cache folder exists and then looks up the IME folder and the listed files
 * remotely. It downloads each file it finds, lets that file's handler merge or import it, and
 * broadcasts a reload notice. The outcome is broadcast only for runs not started automatically,
 * and the static methods switch the scheduled task on or off together with the sync setting.
 */
package com.selberio.roaming;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selberio.module.TaskScheduler;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.IntentActions;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;
import com.selberio.util.StorageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sync-Task synchronized latest lexicon from One-Drive.
 */
public class SynchronizationTask implements Callable<Long> {

    private static final String       LOG_TAG                  = SynchronizationTask.class
            .getSimpleName();

    /**
     * Passed negated to initializeOneDrive, so the task runs with create set to false and does not
     * create remote folders or files.
     */
    private static final boolean      READ_ONLY                = true;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; the product stays within int range before it is widened
     * to long.
     */
    private static final long         ONE_DAY_MS               = 1000 * 60 * 60 * 24;

    private static final String       SKY_DRIVE_APP_DATA       = "ApplicationData";

    private static final String       REMOTE_IME_FOLDER        = "SelbeRio";

    /**
     * Older folder name, looked for directly at the drive root rather than inside ApplicationData.
     */
    private static final String       REMOTE_IME_FOLDER_OLD    = "EngkooPinyin";

    private static final String       UDP_FOLDER               = "UDP";

    private static final String       URL_FOLDER               = "URL";

    private static final String       UDX_FILENAME             = "LexiconRoaming.dat";

    private static final String       SETTINGS_FILENAME        = "MobileSettings.dat";

    private static final String       UDP_FILENAME             = "kunlun.v1.udp";

    private static final String       URL_FILENAME             = "kunlun.v2.eudx.txt";

    /**
     * Each entry is {sub folder, file name}; an empty sub folder means the file sits directly in
     * the IME folder. Entries without exactly two elements are skipped by initializeOneDrive.
     */
    private static final String[][]   IME_ROAMING_FILE_LIST    = { { "", UDX_FILENAME },
            { "", SETTINGS_FILENAME }, { UDP_FOLDER, UDP_FILENAME },
            { URL_FOLDER, URL_FILENAME } };

    private final Context             mAppContext;

    private final SynchronizationClient mClient;

    private final String              mAccessToken;

    private final boolean             mAutoTrigger;

    /**
     * Keyed by bare file name, the same key initializeOneDrive uses for its result, so lookups
     * match. The URL file has no handler, so it is downloaded but not processed.
     */
    private final Map<String, SynchronizationHandler> mHandler;

    public SynchronizationTask(Context context, String token, boolean autoTrigger) {
        // Only the application context is kept; it sends every broadcast from this task.
        mAppContext = context.getApplicationContext();
        mAccessToken = token;
        mAutoTrigger = autoTrigger;

        mClient = new SynchronizationClient(mAccessToken);

        mHandler = new HashMap<String, SynchronizationHandler>(IME_ROAMING_FILE_LIST.length);
        mHandler.put(UDX_FILENAME, new UdxHandler());
        mHandler.put(UDP_FILENAME, new UdpHandler());
        mHandler.put(SETTINGS_FILENAME, new MoblieSettingsHandler());
    }

    /**
     * Returns the elapsed wall-clock milliseconds whether or not the sync succeeded. Only
     * SynchronizationException becomes a failure report; any other exception leaves call without a
     * broadcast.
     */
    @Override
    public Long call() throws Exception {
        long startTime = System.currentTimeMillis();
        try {
            execute();
            reportResult(true, "");
        } catch (SynchronizationException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
            reportResult(false, e.getMessage());
        }
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Automatic runs stay silent; user-started runs get a broadcast with the success flag and a
     * message, which is an empty string on success.
     */
    private void reportResult(boolean success, String message) {
        if (!mAutoTrigger) {
            Intent intent = new Intent(IntentActions.SYNCHRONIZATION_RESULT.ACTION);
            intent.putExtra(IntentActions.SYNCHRONIZATION_RESULT.SUCCESS, success);
            intent.putExtra(IntentActions.SYNCHRONIZATION_RESULT.MESSAGE, message);
            mAppContext.sendBroadcast(intent);
        }
    }

    /**
     * Tells listeners which data set changed so they can reload it.
     */
    private void reloadData(String name) {
        Intent intent = new Intent(IntentActions.RELOAD_DATA.ACTION);
        intent.putExtra(IntentActions.RELOAD_DATA.NAME, name);
        mAppContext.sendBroadcast(intent);
    }

    private void execute() throws SynchronizationException {
        File cachePath = createCacheFolder(mAppContext);
        // With create false, a missing IME folder yields an empty map, so the loop downloads
        // nothing and the run still reports success.
        Map<String, RemoteObject> ime_roamings = initializeOneDrive(!READ_ONLY);

        // HashMap iteration order is unspecified, so the files are processed in no fixed order.
        for (String item_name : ime_roamings.keySet()) {
            RemoteObject ro = ime_roamings.get(item_name);
            File file = new File(cachePath, ro.getName());
            // Every file found is downloaded, even one that has no handler.
            mClient.download(file, ro.getId());

            if (mHandler.containsKey(item_name)) {
                SynchronizationHandler handler = mHandler.get(item_name);
                // A handler failure throws SynchronizationException and ends the loop; files
                // already handled keep their changes.
                if (handler.handle(mAppContext, file, ro.lastUpdatedTimeInUTC())) {
                    // if the local data is newer and update the remote file is
                    // not supported yet, skip upload
                }

                // The reload notice is sent once the handler returns, whatever its result.
                String flag = handler.getNotificationName();
                if (!TextUtils.isEmpty(flag)) {
                    reloadData(flag);
                }
            }
        }
    }

    /**
     * Returns the existing roaming folder or creates it along with its parents; a failed mkdirs
     * ends the sync with an exception.
     */
    private File createCacheFolder(Context appContext) throws SynchronizationException {
        File dir = StorageUtils.getRoamingPath(appContext);

        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Create local roaming folder failed.");
                throw new SynchronizationException("Create local roaming folder failed.");
            }
        }
        return dir;
    }

    /**
     * Looks up ApplicationData/SelbeRio first, then the old folder at the root. Returns an empty
     * string when neither exists and create is false; otherwise it creates only the missing levels
     * and returns the new id.
     */
    private String getRoamingRootId(boolean create) throws SynchronizationException {
        String rootId = null;

        // A null folder id is used for the drive root, where ApplicationData and the old folder
        // are looked up.
        Map<String, RemoteObject> root_objs = mClient.listFolder(null);
        if (root_objs.containsKey(SKY_DRIVE_APP_DATA)) {
            RemoteObject ro = root_objs.get(SKY_DRIVE_APP_DATA);
            rootId = ro.getId();
            Map<String, RemoteObject> apps = mClient.listFolder(rootId);
            if (apps.containsKey(REMOTE_IME_FOLDER)) {
                return apps.get(REMOTE_IME_FOLDER).getId();
            }
        }

        // Fall back to the old IME folder at the drive root.
        if (root_objs.containsKey(REMOTE_IME_FOLDER_OLD)) {
            return root_objs.get(REMOTE_IME_FOLDER_OLD).getId();
        }

        if (!create) {
            return "";
        }

        // rootId is already set if ApplicationData existed but held no SelbeRio folder, so only the
        // missing level is created.
        if (TextUtils.isEmpty(rootId)) {
            rootId = mClient.createFolder(null, SKY_DRIVE_APP_DATA);
            if (TextUtils.isEmpty(rootId)) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Create folder failed: " + SKY_DRIVE_APP_DATA);
                throw new SynchronizationException("Create folder failed: " + SKY_DRIVE_APP_DATA);
            }
        }

        // If createFolder returns an empty id, initializeOneDrive sees it and throws, since create
        // is true on this path.
        rootId = mClient.createFolder(rootId, REMOTE_IME_FOLDER);
        return rootId;
    }

    /**
     * Builds a map from file name to remote object for each listed file found remotely. When
     * create is true, missing entries are created remotely but left out of the map, so they are
     * not downloaded in the same run.
     */
    private Map<String, RemoteObject> initializeOneDrive(boolean create)
            throws SynchronizationException {
        Map<String, RemoteObject> ime_roamings = new HashMap<String, RemoteObject>();

        String root_id = getRoamingRootId(create);
        if (TextUtils.isEmpty(root_id)) {
            if (create) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Can not find IME folder.");
                throw new SynchronizationException("Can not find IME folder.");
            }
            // The empty ime_roamings map is a valid return value.
            return ime_roamings;
        }

        // One listing of the IME folder serves both the files stored there and the lookup of sub
        // folders.
        Map<String, RemoteObject> root_objs = mClient.listFolder(root_id);

        if (IME_ROAMING_FILE_LIST.length == 0) {
            return ime_roamings;
        }

        for (String[] path : IME_ROAMING_FILE_LIST) {
            if (path.length != 2) {
                continue;
            }

            String fid = null;
            Map<String, RemoteObject> file_objs = null;

            if (!TextUtils.isEmpty(path[0])) {
                if (!root_objs.containsKey(path[0])) {
                    if (create) {
                        fid = mClient.createFolder(null, path[0]);
                        if (TextUtils.isEmpty(fid)) {
                            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Create folder failed: " + path[0]);
                            throw new SynchronizationException("Create folder failed: " + path[0]);
                        }
                    }
                } else {
                    fid = root_objs.get(path[0]).getId();
                    file_objs = mClient.listFolder(fid);
                }
            } else {
                // An empty sub folder reuses the IME folder listing instead of listing it again.
                fid = root_id;
                file_objs = root_objs;
            }

            // The sub folder did not exist remotely, so it holds no files.
            if (file_objs == null) {
                continue;
            }

            if (!file_objs.containsKey(path[1])) {
                if (create) {
                    fid = mClient.createFile(fid, path[1]);
                    if (TextUtils.isEmpty(fid)) {
                        Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->Create file failed: " + path[1]);
                        throw new SynchronizationException("Create file failed: " + path[1]);
                    }
                }
            } else {
                // Only files already present are returned, keyed by file name so they match the
                // handler map.
                ime_roamings.put(path[1], file_objs.get(path[1]));
            }
        }
        return ime_roamings;
    }

    /**
     * Persists the enabled flag, then registers the scheduled sync task with ONE_DAY_MS.
     */
    public static void enableSynchronizationTask(Context context) {
        SettingMgr.getInstance().setValue(SettingField.SYNC_ENABLE, Boolean.toString(true));

        // Enable the synchronization task
        TaskScheduler.getInstance().setupTask(IntentActions.RUN_SCHEDULE_TASK.TASK_SYNCHRONIZATION, ONE_DAY_MS);
    }

    /**
     * Mirrors enableSynchronizationTask: clears the flag and removes the scheduled task.
     */
    public static void disableSynchronizationTask(Context context) {
        SettingMgr.getInstance().setValue(SettingField.SYNC_ENABLE, Boolean.toString(false));

        // Remove the synchronization task
        TaskScheduler.getInstance().removeTask(IntentActions.RUN_SCHEDULE_TASK.TASK_SYNCHRONIZATION);
    }
}
