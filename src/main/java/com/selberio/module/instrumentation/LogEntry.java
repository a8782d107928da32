package com.selberio.module.instrumentation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * One telemetry record: an event type, the time it was made and its name/value pairs. The id is
 * unique, so entries read back from a file keep apart.
 */
public class LogEntry implements Serializable {
    /**
     * Fixed so files written earlier still read back; an incompatible change to the fields makes
     * them unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set at construction, so id and time are those of creation, not of writing.
     */
    private final String mId = UUID.randomUUID().toString();
    private final long mTimestamp = System.currentTimeMillis();
    private final String mType;
    private final HashMap<String, String> mData;

    public LogEntry(String type, HashMap<String, String> data) {
        mType = type;
        // The map is kept as given, not copied; the callers shown pass a fresh map.
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public HashMap<String, String> getData() {
        return mData;
    }
}
