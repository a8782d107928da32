package com.selberio.util;

/**
 * Caller information for log messages.
 */
public final class LoggerInfo
{
	private static boolean sDebugMode = false;

	public static void setDebugMode(boolean debugMode)
	{
		sDebugMode = debugMode;
	}

	/**
	 * @return the name of the calling method, or "" while debug mode is off.
	 */
	public static String getMethodName()
	{
		if (!sDebugMode) return "";
		// Depth 4 fits this exact call chain. Calling through one more helper method would return
		// that helper's name instead.
		StackTraceElement ste = getInfoInternal(4);
		return ste == null ? "" : ste.getMethodName();
	}

	/**
	 * @return the frame at depth of the current thread's stack, or null when out of range.
	 */
	public static StackTraceElement getInfoInternal(int depth)
	{
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// Any depth out of range, including a negative one, gives null instead of throwing.
		return depth >= 0 && depth < trace.length ? trace[depth] : null;
	}
}
