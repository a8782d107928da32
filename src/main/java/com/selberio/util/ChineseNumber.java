package com.selberio.util;

import java.util.Arrays;

/**
 * Chinese number words for the date and time macros of user-defined phrases.
 */
public class ChineseNumber {
	/** Indexed by digit 0-9. */
	public static final String[] CHINESE_DIGITS = { "〇", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	/** Indexed by day of week, Sunday = 0. */
	public static final String[] CHINESE_WEEK_DAY = { "日", "一", "二", "三", "四", "五", "六" };

	/** Counting words 0-59: 零, 一 ... 十, 十一 ... 二十, 二十一 ... */
	public static final String[] CHINESE_COUNTING = counting(false);

	/** As CHINESE_COUNTING, with 零 before the single digits: 零零, 零一 ... 零九, 十 ... */
	public static final String[] CHINESE_COUNTING2 = counting(true);

	/** Indexed by month 1-12. */
	public static final String[] CHINESE_MONTH = Arrays.copyOf(CHINESE_COUNTING, 13);

	/** Indexed by day of month 1-31. */
	public static final String[] CHINESE_DAY = Arrays.copyOf(CHINESE_COUNTING, 32);

	/**
	 * Builds the words for 0 to 59. padded changes only 0 to 9, so 5 becomes 五 or 零五.
	 */
	private static String[] counting(boolean padded) {
		final String[] digits = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
		String[] result = new String[60];
		for (int n = 0; n < 60; n++) {
			if (n < 10) {
				result[n] = padded ? "零" + digits[n] : digits[n];
			} else {
				// Drops the tens digit for 10 to 19 and the units for multiples of ten. So 10
				// gives 十, 15 gives 十五, 20 gives 二十 and 37 gives 三十七.
				result[n] = (n >= 20 ? digits[n / 10] : "") + "十" + (n % 10 == 0 ? "" : digits[n % 10]);
			}
		}
		return result;
	}
}
