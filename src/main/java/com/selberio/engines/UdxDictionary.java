package com.selberio.engines;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A UDX-layout dictionary that can be rebuilt from, and dumped to, entries of the form
 * "中国 zhong guo" mapped to a timestamp in ms (roaming). Syllables are mapped through
 * ReadingData.readingTable directly: a ReadingManager must not be built here.
 */
public class UdxDictionary extends UserDict implements IDictionary {

	public UdxDictionary(Context context) throws DictionaryException {
		super(context);
	}

	@Override
	public java.util.Iterator<QueryResult> query(QueryCondition qCond) {
		return Collections.<QueryResult>emptyList().iterator();
	}

	/**
	 * Replaces the whole dictionary with the entries and saves it; an entry whose syllable count
	 * differs from its word length, or with an unknown syllable, is skipped.
	 */
	@Override
	public void build(Map<String, Long> entries) throws DictionaryException {
		clearDict();
		Map<String, Short> ids = syllableIds();
		for (String entry : entries.keySet()) {
			String[] parts = entry.split(" ");
			String word = parts[0];
			int count = word.length();
			if (parts.length - 1 != count) {
				continue;
			}
			short[] reading = new short[count];
			char[] key = new char[count];
			boolean valid = true;
			for (int i = 0; i < count && valid; i++) {
				Short id = ids.get(parts[i + 1]);
				valid = id != null;
				if (valid) {
					reading[i] = id;
					key[i] = parts[i + 1].charAt(0);
				}
			}
			if (valid) {
				addUserPhrase(word, reading, key);
				// The record now holds the current time; its score bits take the given one.
				Iterator it = getIterator();
				for (boolean more = begin(it, key, count); more; more = next(it)) {
					if (it.charCount == count && word.equals(it.toWordString())) {
						int meta = udxByteBuffer.getInt(it.dataPosition) & ~0x7FFFFFF;
						udxByteBuffer.putInt(it.dataPosition, meta | (int) ((entries.get(entry) >>> 10) & 0x7FFFFFF));
					}
				}
			}
		}
		saveFile();
	}

	@Override
	public Map<String, Long> dump() {
		Map<String, Long> result = new HashMap<String, Long>();
		Map<Short, String> syllables = new HashMap<Short, String>();
		for (Map.Entry<String, Short> e : syllableIds().entrySet()) {
			syllables.put(e.getValue(), e.getKey());
		}
		Iterator it = getIterator();
		boolean more = begin(it, null, 0);
		while (more) {
			StringBuilder key = new StringBuilder(it.toWordString());
			for (int i = 0; i < it.charCount; i++) {
				key.append(' ').append(syllables.get(it.reading[i]));
			}
			long time = ((long) (udxByteBuffer.getInt(it.dataPosition) & 0x7FFFFFF)) << 10;
			result.put(key.toString(), time);
			more = next(it);
		}
		return result;
	}

	private static Map<String, Short> syllableIds() {
		Map<String, Short> ids = new HashMap<String, Short>();
		for (short[] row : ReadingData.readingTable) {
			if (row[7] >= 0) {
				StringBuilder syllable = new StringBuilder();
				for (int j = 1; j <= row[0]; j++) {
					syllable.append((char) row[j]);
				}
				ids.put(syllable.toString(), row[7]);
			}
		}
		return ids;
	}
}
