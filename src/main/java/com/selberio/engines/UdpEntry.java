package com.selberio.engines;

import android.content.Context;

import com.selberio.util.Logger;
import com.selberio.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user-defined phrase: typing its pinyin offers the phrase at a fixed candidate position.
 * <p>
 * File format (the asset userdefinephrase.dat, the user file and the roaming copy): UTF-8 text,
 * one entry a line as {@code pinyin,position=phrase}; a leading BOM is ignored, lines starting
 * with ';' are comments, and in the phrase a line feed, a carriage return and a backslash are
 * written as \n, \r and \\.
 */
public class UdpEntry {
	private static final String LOG_TAG = UdpEntry.class.getSimpleName();
	private static final String CHARSET = "UTF-8";

	private final String mPinyin;
	private final String mPhrase;
	private final int mPosition;
	private final boolean mPredefined;

	public UdpEntry(String pinyin, String phrase, int position, boolean predefined) {
		mPinyin = pinyin;
		mPhrase = phrase;
		mPosition = position;
		mPredefined = predefined;
	}

	/**
	 * The lookup key: the pinyin lower-cased, without ' separators.
	 */
	public String getKey() {
		// For example, "Zhong'Guo" gives "zhongguo". Locale.US keeps the lower-casing the same in
		// every default locale.
		return mPinyin.replace("'", "").toLowerCase(Locale.US);
	}

	public String getPinyin() {
		return mPinyin;
	}

	public String getPhrase() {
		return mPhrase;
	}

	/**
	 * 1-based candidate position.
	 */
	public int getPosition() {
		return mPosition;
	}

	public boolean isPredefined() {
		return mPredefined;
	}

	/**
	 * Pinyin is compared through the key, so spellings that differ only in case or ' separators
	 * count as the same. The predefined flag is not compared.
	 */
	public static boolean isSame(UdpEntry a, UdpEntry b) {
		return a.getKey().equals(b.getKey()) && a.mPhrase.equals(b.mPhrase)
				&& a.mPosition == b.mPosition;
	}

	/**
	 * @return the entries of the file by key; empty when the file is missing or empty.
	 */
	public static ConcurrentHashMap<String, ArrayList<UdpEntry>> loadUdpEntries(File file) {
		// A directory also gives an empty map here.
		if (!file.isFile()) {
			return new ConcurrentHashMap<String, ArrayList<UdpEntry>>(0);
		}
		try {
			// The stream is closed by the other overload.
			return loadUdpEntries(new FileInputStream(file), false);
		} catch (IOException e) {
			Logger.e(LOG_TAG, "Load UDP failed:" + e.getMessage(), e);
			return new ConcurrentHashMap<String, ArrayList<UdpEntry>>(0);
		}
	}

	/**
	 * Reads and closes the stream; a line that is not an entry is skipped.
	 */
	public static ConcurrentHashMap<String, ArrayList<UdpEntry>> loadUdpEntries(InputStream in,
			boolean predefined) {
		ConcurrentHashMap<String, ArrayList<UdpEntry>> map = new ConcurrentHashMap<String, ArrayList<UdpEntry>>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, CHARSET));
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				// A BOM is removed from the first line only.
				if (first && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				first = false;
				UdpEntry entry = parse(line, predefined);
				if (entry != null) {
					// Several entries can share a key. They are kept in file order.
					ArrayList<UdpEntry> list = map.get(entry.getKey());
					if (list == null) {
						list = new ArrayList<UdpEntry>(1);
						map.put(entry.getKey(), list);
					}
					list.add(entry);
				}
			}
		} catch (IOException e) {
			// The entries read before the error are still returned.
			Logger.e(LOG_TAG, "Read UDP failed:" + e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return map;
	}

	/**
	 * Overwrites the file with every entry in the map, predefined ones included, in the map's
	 * iteration order. The pinyin is written as stored, not as its key. Errors are logged, not
	 * thrown, and the file may then be left partly written.
	 */
	public static void saveUdpEntries(File file, Map<String, ArrayList<UdpEntry>> entries) {
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), CHARSET);
			for (ArrayList<UdpEntry> list : entries.values()) {
				for (UdpEntry entry : list) {
					writer.write(entry.mPinyin + "," + entry.mPosition + "="
							+ escape(entry.mPhrase) + "\n");
				}
			}
		} catch (IOException e) {
			Logger.e(LOG_TAG, "Save UDP failed:" + e.getMessage(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the user's phrase file to dest.
	 */
	public static void exportTo(Context context, File dest) throws IOException {
		StorageUtils.copyFile(StorageUtils.getUdpFilePath(context), dest, true);
	}

	/**
	 * Replaces the user's phrase file with src.
	 */
	public static void importFrom(Context context, File src) throws IOException {
		StorageUtils.copyFile(src, StorageUtils.getUdpFilePath(context), true);
	}

	private static UdpEntry parse(String line, boolean predefined) {
		if (line.startsWith(";")) {
			return null;
		}
		int comma = line.indexOf(',');
		int equal = line.indexOf('=');
		// The pinyin must be non-empty, and at least one character must lie between the comma and
		// the first '='. For example, "ni,1=你" gives pinyin "ni", position 1 and phrase "你". Any
		// later '=' belongs to the phrase.
		if (comma <= 0 || equal <= comma + 1) {
			return null;
		}
		int position;
		try {
			position = Integer.parseInt(line.substring(comma + 1, equal).trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The phrase is not trimmed, so leading and trailing spaces are kept.
		return new UdpEntry(line.substring(0, comma).trim(), unescape(line.substring(equal + 1)),
				position, predefined);
	}

	private static String escape(String phrase) {
		// Backslashes are escaped first so that the ones added for \n and \r are not doubled. For
		// example, a, line feed, b becomes "a\nb".
		return phrase.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Any other escaped character stands for itself, so "\\" gives one backslash. A lone
			// backslash at the end is kept as it is.
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
