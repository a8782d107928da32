/*
 * Gates android.util.Log behind the static sLogOutput flag and sends every message under one fixed
 * tag. Each level method forwards to the matching Log call and returns its result, or returns -1
 * without logging when the flag is off.
 */
package com.selberio.debug;

import android.util.Log;

import com.selberio.util.LoggerInfo;

public final class DebugLog
{
	private static final String TAG = "SelbeRio-Debug";

	/**
	 * Defaults to false, so every method here returns -1 and writes nothing until the flag is
	 * changed.
	 */
	private static boolean sLogOutput = false;

	public static int i(String msg) {
		return sLogOutput ? Log.i(TAG, msg) : -1;
	}

	public static int i(String msg, Throwable tr) {
		return sLogOutput ? Log.i(TAG, msg, tr) : -1;
	}

	public static int d(String msg) {
		return sLogOutput ? Log.d(TAG, msg) : -1;
	}

	public static int d(String msg, Throwable tr) {
		return sLogOutput ? Log.d(TAG, msg, tr) : -1;
	}

	public static int w(String msg) {
		return sLogOutput ? Log.w(TAG, msg) : -1;
	}

	public static int w(String msg, Throwable tr) {
		return sLogOutput ? Log.w(TAG, msg, tr) : -1;
	}

	public static int e(String msg) {
		return sLogOutput ? Log.e(TAG, msg) : -1;
	}

	public static int e(String msg, Throwable tr) {
		return sLogOutput ? Log.e(TAG, msg, tr) : -1;
	}

	public static int v(String msg) {
		return sLogOutput ? Log.v(TAG, msg) : -1;
	}

	public static int v(String msg, Throwable tr) {
		return sLogOutput ? Log.v(TAG, msg, tr) : -1;
	}

	public static int printMethodName() {
		if (!sLogOutput) return -1;

		String msg = "";
		// Asks LoggerInfo for the stack frame five levels deep; when that is null, the message
		// logged stays empty.
		StackTraceElement ste = LoggerInfo.getInfoInternal(5);
		if (ste != null)
		{
			msg = ste.getMethodName() + " # Line " + ste.getLineNumber();
		}

		return Log.i(TAG, msg);
	}

	public static int printStackTrace() {
		if (!sLogOutput) return -1;

		StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
		if (stackTraceElements != null)
		{
			Log.d(TAG, "PrintStackTrace:");
			// Starts at 1 to skip element 0, which is printStackTrace itself because the Exception
			// is created here.
			for (int pos = 1; pos < stackTraceElements.length; ++pos)
			{
				Log.d(TAG, stackTraceElements[pos].toString());
			}
		}

		return 0;
	}
}
