/*
 * Settles the UDP file in one direction by comparing timestamps. When the local file is newer, it
 * is exported over the downloaded cache copy and handle returns true; otherwise the downloaded
 * copy is imported into the local data and handle returns false.
 */
package com.selberio.roaming;

import android.content.Context;

import com.selberio.engines.UdpEntry;
import com.selberio.module.DataManager;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;
import com.selberio.util.StorageUtils;

import java.io.File;
import java.io.IOException;

/** UDP file can only upload or download. */
public class UdpHandler implements SynchronizationHandler {

    private static final String LOG_TAG = UdpHandler.class.getSimpleName();

    @Override
    public boolean handle(Context context, File localCache, long lastUpdatedTimeInUTC)
            throws SynchronizationException {
        boolean needUpload;

        File local = StorageUtils.getUdpFilePath(context);
        // A missing local file gives 0, so any downloaded copy is imported. Equal times also
        // import: local 1500 vs remote 1500 imports, while local 2000 vs remote 1500 exports.
        long lts = getLocalFileLastUpdatedInUTC(local);

        if (lts > lastUpdatedTimeInUTC) {
            // The downloaded copy is discarded before the export writes the local data to the same
            // path; the result of the delete is not checked.
            localCache.delete();
            try {
                UdpEntry.exportTo(context, localCache);
                needUpload = true;
            } catch (IOException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
                throw new SynchronizationException("Export local UDP failed:" + e.getMessage(), e);
            }
        } else {
            try {
                UdpEntry.importFrom(context, localCache);
                needUpload = false;
            } catch (IOException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
                throw new SynchronizationException("Import remote UDP failed:" + e.getMessage(), e);
            }
        }
        return needUpload;
    }

    @Override
    public String getNotificationName() {
        return DataManager.UDP_NAME;
    }

    /**
     * Returns milliseconds since the epoch, or 0 when the file does not exist.
     */
    private static final long getLocalFileLastUpdatedInUTC(File file) {
        // No need to convert to UTC
        return file.lastModified();
    }

}
