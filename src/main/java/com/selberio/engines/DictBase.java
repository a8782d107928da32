/*
 * Declares the lookup contract that Dict implements, and the Iterator that carries a lookup's
 * cursor and decoded word between begin and next, along with the key hashing and letter folding
 * helpers.
 */
package com.selberio.engines;

abstract class DictBase {
	public class Iterator {
		char      []key;

		char      [] word;
		short [] reading;
		int       charCount;
		int       wordId;

		boolean     abbrevOnly;
		int         minCharCount;

		int         flag;
		int         score;

		int         firstSyll;
		int         dictType;
		int         dataPosition;
		int         entryRemain;

		public Iterator() {
			key = new char[3];

			// Sized for 16 characters, which covers the 4-bit count (at most 15) that Dict
			// decodes.
			word = new char[16];
			reading = new short[16];
		}

		public String toWordString() {
			return new String(word, 0, charCount);
		}

		/**
		 * Returns a copy trimmed to charCount, so the caller keeps the reading after the iterator
		 * moves on.
		 */
		short [] getReading() {
			short [] r = new short[charCount];

			System.arraycopy(reading, 0, r, 0, charCount);

			return r;
		}
	}

	public abstract String getFilename();
	public abstract boolean begin(Iterator it, char[] key, int charCount);
	public abstract boolean next(Iterator it);
	public abstract void    decodeEntry(Iterator it);

	public Iterator getIterator() {
		return new Iterator();
	}

	static char getMappedFuzzyChar(char ch) {
		if (ch == 'f')
			ch = 'h';
		else if (ch == 'n' || ch == 'r')
			ch = 'l';
		return ch;
	}

	protected int getHashIndex(char[] key, int keyCount, int maxKeyCount) {
		int index = 0;
		int count = Math.min(keyCount, maxKeyCount);

		for (int i = 0; i < count; i++) {
			char ch = key[i];
			if (ch < 'a' || ch > 'z') {
				index = -1;
				break;
			}
			// A base-27 hash with letters valued 1 to 26, so 0 stands for no letter. "ab" gives 1,
			// then 1*27 + 2 = 29, and zero letters give 0.
			index = index * 27 + (ch - 'a') + 1;
		}

		return index;
	}
}
