/*
 * Syncs mobile settings against a remote record by comparing timestamps. If the local settings are
 * strictly newer, they are written over the data file and the call returns true. Otherwise,
 * including on a tie, the file is imported into the settings and the call returns false.
 */
package com.selberio.roaming;

import android.content.Context;

import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.io.File;

public class MoblieSettingsHandler implements SynchronizationHandler{

    @Override
    public boolean handle(final Context serviceContext, final File localDataFile, final long recordLastUpdatedTimeInUTC)
            throws SynchronizationException {
        final long localLastUpdatedInUTC = getSettingsLastModified(serviceContext);
        final boolean result;
        // newer local settings are exported, otherwise the remote copy is imported
        if (localLastUpdatedInUTC > recordLastUpdatedTimeInUTC) {
            // The delete result is not checked, so the export writes to the same path whether or
            // not the old file was removed.
            localDataFile.delete();
            SettingMgr.getInstance().exportToFile(localDataFile);
            result = true;
        } else {
            SettingMgr.getInstance().importFromFile(localDataFile);
            result = false;
        }
        return result;
    }

    @Override
    public String getNotificationName() {
        return "";
    }

    private long getSettingsLastModified(Context context) {
        final String lastModifiedText = SettingMgr.getInstance().getValue(SettingField.LAST_SETTINGS_MODIFIED);
        // If the stored value is absent or not numeric, this throws NumberFormatException, not
        // SynchronizationException.
        return Long.parseLong(lastModifiedText);
    }
}
