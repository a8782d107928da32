/*
 * Contract for handlers given a context, a directory and a dump-file timestamp, each also
 * supplying a notification name.
 */
package com.selberio.roaming;

import android.content.Context;

import java.io.File;

public interface SynchronizationHandler {
	boolean handle(Context context, File dir, long dumpFileTimestamp) throws SynchronizationException;

	String getNotificationName();
}
