package com.selberio.engines;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of a single Han character, spelt as ReadingData spells it (ü as v, lue/nue).
 */
public class UnicodeToPinyin {
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	public UnicodeToPinyin(Context context) {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// With WITH_V, ü is written as v; for example, 女 gives "nv".
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * @return the first reading of the character, or null when it is not a Han character.
	 */
	public String getPinyinForUnicode(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			if (readings == null || readings.length == 0) {
				return null;
			}
			// A character with several readings yields only the first one.
			String pinyin = readings[0];
			// ReadingData spells these two syllables with u, so "lve" becomes "lue".
			if (pinyin.equals("lve") || pinyin.equals("nve")) {
				pinyin = pinyin.charAt(0) + "ue";
			}
			return pinyin;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}
}
