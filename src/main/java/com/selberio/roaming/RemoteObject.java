package com.selberio.roaming;

import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One item of a drive folder listing: its id, its name and its last change time, sent as
 * "updated_time" in ISO-8601 form such as 2030-01-01T12:00:00+0000.
 */
public class RemoteObject {
	private static final String LOG_TAG = RemoteObject.class.getSimpleName();

	private final String mId;

	private final String mName;

	private final long mUpdatedTime;

	private RemoteObject(String id, String name, long updatedTime) {
		mId = id;
		mName = name;
		mUpdatedTime = updatedTime;
	}

	/**
	 * An updated time that cannot be parsed reads as 0, so the local copy counts as newer.
	 */
	public static RemoteObject create(JSONObject item) {
		long time = 0;
		try {
			// A new formatter each call, since SimpleDateFormat is not thread-safe. The Z pattern
			// matches a numeric offset such as +0000.
			time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(item.optString("updated_time")).getTime();
		} catch (ParseException e) {
			Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
		}
		// A missing id or name comes back as an empty string, never null.
		return new RemoteObject(item.optString("id"), item.optString("name"), time);
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Epoch milliseconds.
	 */
	public long lastUpdatedTimeInUTC() {
		return mUpdatedTime;
	}
}
