package com.selberio.util;

import java.util.Date;

public final class StdTimestamp {

	public static final long TICKS_PER_MILLISECOND = 10000L;
	/**
	 * Ticks are 100 ns units, so 10000 ticks make one millisecond. This constant is the Windows
	 * tick count at the Unix epoch.
	 */
	public static final long TICKS_AT_EPOCH = 116444736000000000L;
	/**
	 * Convert a Timestamp ticks in UTC time to Standard time (UTC+8)
	 * 
	 * @param ticks Timestamp UTC
	 * @return
	 */
	public static long fromUTCToStandardTime(long ticks) {
		// Fixed +8 hour offset, with no daylight saving. 8*3600*1000 = 28,800,000 ms, times 10000
		// gives 288,000,000,000 ticks. The int product stays within int range before widening.
		return ticks + (8 * 60 * 60 * 1000) * TICKS_PER_MILLISECOND;
	}
	
	/**
	 * Convert from Standard time (UTC+8) to UTC
	 * 
	 * @param ticks Standard time ticks
	 * @return
	 */
	public static long fromStandardTimeToUTCTime(long ticks) {
		return ticks - (8 * 60 * 60 * 1000) * TICKS_PER_MILLISECOND;
	}
	
	/**
	 * Get ticks from a normal Date, it implicate a date to Windows Ticks converter
	 * @param dt
	 * @return
	 */
	public static long getWindowsTicks(Date dt) {
		return dt.getTime() * TICKS_PER_MILLISECOND + TICKS_AT_EPOCH;
	}
	
	/**
	 * Get normal Date from Windows Ticks, it implicate a Windows Ticks to Date converter
	 * @param ticks
	 * @return
	 */
	public static Date fromWindowsTicks(long ticks) {
		// Integer division truncates any sub-millisecond ticks.
		return new Date((ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
	}
	
	/**
	 * Return current time ticks (Standard time)
	 * @return current time ticks (Standard time)
	 */
	public static long getCurrentTicks() {
		return getStandardTicks(new Date());
	}
	
	/**
	 * Get standard ticks from a normal Date
	 * @param dt
	 * @return standard ticks
	 */
	public static long getStandardTicks(Date dt) {
		return fromUTCToStandardTime(getWindowsTicks(dt));
	}
	
	/**
	 * Get normal Date from standard ticks
	 * @param ticks standard ticks
	 * @return corresponding normal date
	 */
	public static Date fromStandardTicks(long ticks) {
		return fromWindowsTicks(fromStandardTimeToUTCTime(ticks));
	}
}
