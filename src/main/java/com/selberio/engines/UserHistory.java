/*
 * Stores picked words in a separate file with UserDict's layout and caps each lookup at
 * MAX_HIS_CAND_NUMBER candidates, using a per-instance counter that begin resets and next
 * increments.
 */
package com.selberio.engines;

import android.content.Context;

import java.io.IOException;

/**
 * This class used to store user's picked words. A lookup returns at most
 * MAX_HIS_CAND_NUMBER candidates.
 * 
 */
class UserHistory extends UserDict {

	static final int MAX_HIS_CAND_NUMBER = 50;

	private int hisCandCount;

	/**
	 * 词库文件名称。
	 */
	private static String USER_HISTORY_FILE_NAME = "userHistory.bin";

	@Override
	public String getLexiconFileName() {
		return USER_HISTORY_FILE_NAME;
	}

	public UserHistory(Context context) throws DictionaryException {
		super(context);
	}

	public void addHistoryItem(String word, short[] reading, char[] key)
			throws IOException {
		// addUserPhrase calls the overridden begin and next, so its duplicate scan here also stops
		// after 50 records.
		addUserPhrase(word, reading, key);
	}

	@Override
	public boolean begin(final Iterator it, final char keys[], final int keyLen) {
		// begin counts as the first candidate, so begin plus 49 next calls yield the 50 allowed.
		hisCandCount = 1;
		return super.begin(it, keys, keyLen);
	}

	@Override
	public boolean next(final Iterator it) {
		hisCandCount++;
		if (hisCandCount > MAX_HIS_CAND_NUMBER) {
			return false;
		}
		return super.next(it);
	}

	@Override
	public String getFilename() {
		return "selberio.v1.hst";
	}

}
