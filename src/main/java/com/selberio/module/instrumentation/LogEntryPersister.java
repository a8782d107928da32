/*
 * Stores serialized LogEntry objects as files in one log directory, with one file per day for each
 * extension the caller passes. appendLogEntry turns the current time into a dated filename. It
 * then opens an existing file through AppendingObjectOutputStream, or a missing one through a
 * plain ObjectOutputStream. writeLogEntries rewrites a whole file from a map, and readLogEntries
 * reads it back keyed by entry id. The directory path is fixed once in the constructor and
 * recreated on demand before each new file handle is made.
 */
package com.selberio.module.instrumentation;

import android.content.Context;
import android.text.format.Time;

import com.selberio.util.Logger;
import com.selberio.util.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LogEntryPersister {
    private static final String LOG_TAG = LogEntryPersister.class.getSimpleName();
    /**
     * Milliseconds in one day (86,400,000). The trailing l makes the product a long.
     */
    private static final long FULL_DAY = 24 * 60 * 60 * 1000l;
    private final String mBaseSavePath;

    public LogEntryPersister(Context context) {
        // The path is computed once here, and the directory is created if it is missing.
        mBaseSavePath = getLogDirectory(context.getApplicationContext());
    }

    /**
     * Only logs the outcome; callers get no result back.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            if (!file.delete())
                Logger.w(LOG_TAG, "delete failed : " + file.getAbsolutePath());
            else
                Logger.w(LOG_TAG, "Delete: " + file.getAbsolutePath());
        } else {
            Logger.w(LOG_TAG, "Not found " + file.getAbsolutePath());
        }
    }

    public boolean appendLogEntry(LogEntry entry, String ext) {
        long timestamp = System.currentTimeMillis();
        // Every call on the same day with the same ext maps to the same filename, so entries
        // accumulate in that file.
        String filename = convertFilename(timestamp, ext);
        File file = getLogFileHandle(filename);
        // Returns false without writing when the directory could not be created.
        return file != null && appendLogEntry(file, entry);
    }

    private boolean createFileAndWriteLogEntry(File file, LogEntry entry) {
        boolean success = false;
        ObjectOutputStream os = null;

        try {
            // Opened with append false, so the file is truncated; this path is only taken when the
            // file does not yet exist.
            os = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file, false)));

            os.writeObject(entry);

            // Flush before closing!
            os.flush();
            // success is set only after writeObject and flush both succeed. A failing close is
            // logged but does not change the result.
            success = true;
        } catch (IOException e) {
            Logger.e(LOG_TAG, "writeLogEntries failed.", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.w(LOG_TAG, "close ObjectOutputStream failed", e);
                }
            }
        }

        return success;
    }

    private boolean appendLogEntryToExistsFile(File file, LogEntry entry) {
        boolean success = false;
        AppendingObjectOutputStream os = null;

        try {
            // Opened with append true, so the new object is written after the existing bytes.
            os = new AppendingObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file, true)));

            os.writeObject(entry);

            // Flush before closing!
            os.flush();
            success = true;
        } catch (IOException e) {
            Logger.e(LOG_TAG, "writeLogEntries failed.", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.w(LOG_TAG, "close ObjectOutputStream failed", e);
                }
            }
        }

        return success;
    }

    public boolean appendLogEntry(File file, LogEntry entry) {
        boolean success = false;

        if (file != null) {
            Logger.w(LOG_TAG, "write to " + file.getAbsolutePath());
            // File existence picks the stream type: an existing file goes to the appending writer,
            // a missing one to a fresh stream.
            if (file.exists())
                success = appendLogEntryToExistsFile(file, entry);
            else
                success = createFileAndWriteLogEntry(file, entry);
        }

        return success;
    }

    public boolean writeLogEntries(File file, Map<String, LogEntry> logEntries) {
        boolean success = false;
        ObjectOutputStream os = null;

        try {
            os = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file, false)));

            // Only the values are written, in key-set order. readLogEntries rebuilds keys from
            // getId, not from these map keys.
            Set<String> keys = logEntries.keySet();
            for (String id : keys) {
                os.writeObject(logEntries.get(id));
            }

            // Flush before closing!
            os.flush();
            success = true;
        } catch (IOException e) {
            Logger.e(LOG_TAG, "writeLogEntries failed.", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.w(LOG_TAG, "close ObjectOutputStream failed", e);
                }
            }
        }

        return success;
    }

    public Map<String, LogEntry> readLogEntries(File file) {
        boolean errorOccurred = false;
        ObjectInputStream is = null;
        Map<String, LogEntry> logEntries = new HashMap<String, LogEntry>();

        try {
            Object obj;
            is = new ObjectInputStream(
                    new BufferedInputStream(new FileInputStream(file)));

            // The loop normally ends when the stream runs out and throws EOFException. If two
            // entries share an id, the later one replaces the earlier in the map.
            while ((obj = is.readObject()) != null) {
                if (obj instanceof LogEntry) {
                    LogEntry entry = (LogEntry) obj;
                    logEntries.put(entry.getId(), entry);
                } else {
                    // Any object that is not a LogEntry marks the file as damaged, and reading
                    // stops with the entries gathered so far.
                    errorOccurred = true;
                    break;
                }


            }
        } catch (IOException e) {
            // EOFException is the normal end of the file, so it is not logged.
            if (!(e instanceof EOFException)) {
                Logger.e(LOG_TAG, "readLogEntries failed.", e);
            }
        } catch (ClassNotFoundException e) {
            // This path does not set errorOccurred, so the file is kept.
            Logger.e(LOG_TAG, "ClassNotFoundException. Maybe log file damaged.", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                    // The damaged file is deleted only after the stream was opened and closed
                    // successfully.
                    if (errorOccurred) {
                        Logger.e(LOG_TAG, "remove damaged file.");
                        file.delete();
                    }
                } catch (IOException e) {
                    Logger.w(LOG_TAG, "close ObjectIntputStream failed", e);
                }
            }
        }

        return logEntries;
    }

    public File[] getStoreFiles(final String ext) {
        File dir = new File(mBaseSavePath);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                // Plain suffix match: with ext "log", both "a.log" and "catalog" are accepted.
                return filename.endsWith(ext);
            }
        };

        File[] result = dir.listFiles(filter);
        // listFiles gives null when the directory is missing or unreadable; callers get an empty
        // array instead.
        if (result == null) {
            result = new File[0];
        }

        return result;
    }

    private String convertFilename(long timestamp, String ext) {
        // Rounds down to a whole day since the epoch, for example 90,000,000 ms becomes
        // 86,400,000. format3339(true) then keeps only the date part.
        long days = (timestamp / FULL_DAY) * FULL_DAY;
        Time time = new Time();
        time.set(days);
        return time.format3339(true) + ext;
    }

    /**
     * Get the app data directory path for current user
     *
     * @param appContext : Application context
     * @return directory path where to write log entry
     */
    private String getLogDirectory(Context appContext) {
        File dir = StorageUtils.getLogPath(appContext);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.getAbsolutePath();
    }

    private File getLogFileHandle(String filename) {
        File dir = new File(mBaseSavePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Null when mkdirs failed and the directory still does not exist.
        return dir.exists() ? new File(dir, filename) : null;
    }

}
