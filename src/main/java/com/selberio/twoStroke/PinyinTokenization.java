package com.selberio.twoStroke;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells initials (sheng mu) and finals (yun mu) apart; the sets are exactly the tokens of
 * PinyinStringDecoder's tables.
 */
public class PinyinTokenization {
	private static final Set<String> SHENG_MU = new HashSet<String>(Arrays.asList(
			"b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x",
			"zh", "ch", "sh", "r", "z", "c", "s", "y", "w"));

	private static final Set<String> YUN_MU = new HashSet<String>(Arrays.asList(
			"a", "ai", "ao", "an", "ang", "e", "ei", "en", "eng", "u", "ui", "ue", "un",
			"ua", "uo", "uai", "uan", "uang", "o", "ou", "ong", "i", "iu", "ie", "in", "ing",
			"iang", "ian", "iao", "ia", "iong", "v", "er"));

	/**
	 * Exact, case-sensitive lookup. A token may be in neither set, such as "ng", but never in
	 * both, because the two sets share no entry.
	 */
	public static boolean IsShengMu(String token) {
		return SHENG_MU.contains(token);
	}

	/**
	 * Same rule as IsShengMu. "v" stands as its own final here.
	 */
	public static boolean IsYunMu(String token) {
		return YUN_MU.contains(token);
	}
}
