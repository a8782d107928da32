/*
 * Keeps one process-wide holder of install identity and app info, registered in SingletonManager.
 * initialize must run before getInstance, which otherwise throws IllegalStateException. Later
 * initialize calls keep the first holder. That holder is built once: it reads or creates a random
 * ID file in app storage and records whether the file was missing as the first-run flag. It also
 * takes the version name and code from PackageManager and the channel from the channel.txt asset,
 * falling back to "official".
 */
package com.selberio.ime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selberio.module.SingletonManager;
import com.selberio.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public final class SelbeRioWrapper {
    private static final String LOG_TAG = SelbeRioWrapper.class.getSimpleName();

    public static SelbeRioHolder getInstance() {
        SelbeRioHolder context = (SelbeRioHolder) SingletonManager.getInstance().getSingletonInstance(
                                    SelbeRioHolder.class);
        if (context == null) {
            throw new IllegalStateException("Cannot access SelbeRioHolder before init");
        }
        return context;
    }

    public static void initialize(SelbeRio ime) {
        // prevent override
        SelbeRioHolder instance = (SelbeRioHolder) SingletonManager.getInstance().getSingletonInstance(
                                     SelbeRioHolder.class);
        // An existing holder is left as is, so the SelbeRio passed on later calls is ignored.
        if (instance == null) {
            instance = new SelbeRioHolder(ime);
            SingletonManager.getInstance().registerSingletonInstance(SelbeRioHolder.class, instance);
        }
    }

    /**
     * Collects per-install identity, version, build and channel once, in the constructor, and
     * keeps a reference to the running SelbeRio.
     */
    public static class SelbeRioHolder implements SingletonManager.SingletonInterface {
        /**
         * Kept in the app's files directory. Its presence at construction marks a run as not the
         * first.
         */
        private static final String UID_FILENAME = "uid_configuration.txt";
        private static final String CHANNEL_FILE_NAME = "channel.txt";
        private static final String DEFAULT_CHANNEL = "official";
        private String mGuid;
        private String mVersion;
        private String mBuildNumber;
        private String mChannelId;

        /**
         * True only when the ID file was absent as this holder was built. It stays true until
         * consumeFirstRunFlag clears it.
         */
        private boolean mFirstRunFlag;

        // REMEMBER to clear this reference in releaseSingleton
        private SelbeRio mInstance = null;

        public SelbeRioHolder(SelbeRio instance) {
            mChannelId = DEFAULT_CHANNEL;
            mInstance = instance;
            loadBaseInfo(instance.getApplicationContext());
        }

        @Override
        public void releaseSingleton() {
            mInstance = null;
        }

        private void loadBaseInfo(Context context) {
            // Checked before getDeviceUniqueId, because that call creates the file. In the reverse
            // order, a first run would look like a repeat run.
            mFirstRunFlag = !uidFileExists(context);
            mGuid = getDeviceUniqueId(context);
            String versionCode = null, versionName = null;
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    if (pi != null) {
                        versionCode = Integer.toString(pi.versionCode);
                        versionName = pi.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package name leaves empty version and build strings instead of
                // failing construction.
                versionCode = "";
                versionName = "";
            }
            // strip any parenthesized suffix from the version name
            int firstBraces = versionName.indexOf('(');
            // For example, "2.1(3)" becomes "2.1", while "2.1" is kept whole.
            if (firstBraces != -1) {
                mVersion = versionName.substring(0, versionName.indexOf('('));
            } else {
                mVersion = versionName;
            }
            mBuildNumber = versionCode;
            try {
                mChannelId = getChannel(context);
                // A blank first line or an unreadable asset both fall back to DEFAULT_CHANNEL.
                // readLine on an empty file gives null, which isEmpty also treats as empty.
                if (TextUtils.isEmpty(mChannelId)) {
                    mChannelId = DEFAULT_CHANNEL;
                }
            } catch (IOException e) {
                mChannelId = DEFAULT_CHANNEL;
            }
        }

        private String getChannel(Context context) throws IOException {
            InputStream is = null;
            BufferedReader reader = null;
            String channel = null;
            try {
                is = context.getAssets().open(CHANNEL_FILE_NAME);
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                channel = reader.readLine();
            } catch (UnsupportedEncodingException e) {
                // Caught ahead of IOException, its superclass, so it gets its own log line. Both
                // failures are rethrown as IOException for loadBaseInfo to handle in one place.
                Logger.e(LOG_TAG, "The encoding of channel.txt is not UTF-8.", e);
                throw new IOException(e);
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Try to read channel.txt failed.", e);
                throw new IOException(e);
            } finally {
                // Each close is guarded separately, so a failed close is only logged and never
                // replaces the line already read.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e2) {
                        Logger.e(LOG_TAG, "Can not close BufferedReader failed.", e2);
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                        Logger.e(LOG_TAG, "Can not close channel.txt", e2);
                    }
                }
            }
            return channel;
        }

        private String getGUID() {
            // A random UUID with its dashes removed: 32 hex characters.
            return UUID.randomUUID().toString().replace("-", "");
        }

        private boolean uidFileExists(Context context) {
            File file = new File(context.getFilesDir(), UID_FILENAME);
            return file.exists();
        }

        /**
         * Returns the stored ID, or makes a new one when the file is missing, unreadable or empty.
         * A failed write is only logged, and the new ID is still returned.
         */
        private String getDeviceUniqueId(Context context) {
            File file = new File(context.getFilesDir(), UID_FILENAME);
            String guid = "";
            if (!file.exists()) {
                guid = getGUID();
                try {
                    writeIdFile(file, guid);
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "Write GUID file failed.", e);
                }
            } else {
                try {
                    guid = readIdFile(file);
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "Read GUID file failed. Generate a new one.", e);
                }
                if (TextUtils.isEmpty(guid)) {
                    guid = getGUID();
                    try {
                        writeIdFile(file, guid);
                    } catch (IOException e) {
                        Logger.e(LOG_TAG, "Write GUID file failed.", e);
                    }
                }
            }
            return guid;
        }

        private String readIdFile(File file) throws IOException {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            // The whole file is read into one buffer sized from its length and decoded with the
            // platform default charset, the same charset writeIdFile uses to encode.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        }

        private void writeIdFile(File file, String id) throws IOException {
            // Opening the stream truncates any existing file, so a regenerated ID replaces the old
            // contents.
            FileOutputStream out = new FileOutputStream(file);
            out.write(id.getBytes());
            out.close();
        }

        public void hideInterface() {
            // Asks the running input method to hide its window with no flags. It depends on
            // mInstance, which releaseSingleton sets to null.
            mInstance.requestHideSelf(0);
        }

        public String getGuid() {
            return mGuid;
        }

        public String getVersion() {
            return mVersion;
        }

        public String getBuildNumber() {
            return mBuildNumber;
        }

        public String getChannelId() {
            return mChannelId;
        }

        public boolean isFirstRun() {
            return mFirstRunFlag;
        }

        /**
         * Clears the flag for this holder only and leaves the ID file untouched. A repeat call
         * changes nothing.
         */
        public void consumeFirstRunFlag() {
            if (mFirstRunFlag) {
                mFirstRunFlag = false;
            }
        }
    }
}
