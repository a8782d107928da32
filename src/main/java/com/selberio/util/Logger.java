/*
 * Gates every android.util.Log call behind one static flag. Each of the eight wrappers calls Log
 * only while the flag is true and otherwise returns -1 without writing anything.
 */
package com.selberio.util;

import android.util.Log;

/**
 * Log helper: forwards to android.util.Log while output is on; off until setLogOutput(true).
 */
public final class Logger
{
	/**
	 * The flag is shared by all callers in the process and starts false, so nothing is written
	 * until setLogOutput(true) runs.
	 */
	private static boolean sLogOutput = false;

	public static void setLogOutput(boolean output)
	{
		sLogOutput = output;
	}

	public static int d(String tag, String msg)
	{
		// When output is off, -1 stands in the place of Log's return value.
		return sLogOutput ? Log.d(tag, msg) : -1;
	}

	public static int d(String tag, String msg, Throwable tr)
	{
		return sLogOutput ? Log.d(tag, msg, tr) : -1;
	}

	public static int i(String tag, String msg)
	{
		return sLogOutput ? Log.i(tag, msg) : -1;
	}

	public static int i(String tag, String msg, Throwable tr)
	{
		return sLogOutput ? Log.i(tag, msg, tr) : -1;
	}

	public static int w(String tag, String msg)
	{
		return sLogOutput ? Log.w(tag, msg) : -1;
	}

	public static int w(String tag, String msg, Throwable tr)
	{
		return sLogOutput ? Log.w(tag, msg, tr) : -1;
	}

	public static int e(String tag, String msg)
	{
		return sLogOutput ? Log.e(tag, msg) : -1;
	}

	public static int e(String tag, String msg, Throwable tr)
	{
		return sLogOutput ? Log.e(tag, msg, tr) : -1;
	}
}
