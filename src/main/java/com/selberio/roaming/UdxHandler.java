/*
 * Merges the roaming UDX lexicon in both directions. handle reads the downloaded plain-text file
 * into a map from entry key to timestamp, dumps the local dictionary into the same shape and
 * unions the two. It then rebuilds the local dictionary from the union and rewrites the cache file
 * with it. UdxRoamingHelper holds the text format: a version header line followed by one line per
 * word with its syllables and a hexadecimal timestamp.
 */
package com.selberio.roaming;

import android.content.Context;

import com.selberio.engines.DictionaryException;
import com.selberio.engines.UdxDictionary;
import com.selberio.module.DataManager;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class UdxHandler implements SynchronizationHandler {

    private static final String LOG_TAG = UdxHandler.class.getSimpleName();

    @Override
    public String getNotificationName() {
        return DataManager.UDX_NAME;
    }

    @Override
    public boolean handle(Context context, File localCache, long lastUpdatedTimeInUTC)
            throws SynchronizationException {

        Map<String, Long> remote = null;
        try {
            remote = UdxRoamingHelper.readFromPlainText(localCache);
        } catch (IOException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
            throw new SynchronizationException("Read remote file failed:" + e.getMessage(), e);
        }

        Map<String, Long> local = null;
        try {
            local = UdxRoamingHelper.dump(context);
        } catch (DictionaryException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
            throw new SynchronizationException("Dump udx failed :" + e.getMessage(), e);
        }
        // The union gives every entry the current time, so an entry present on either side
        // survives and an entry present on both collapses to one.
        Map<String, Long> upload = UdxRoamingHelper.merge(remote, local);

        try {
            // The dictionary is rebuilt before the cache is rewritten, so a build failure leaves
            // the downloaded file untouched, while a write failure comes after the local
            // dictionary has already changed.
            UdxRoamingHelper.build(context, upload);
        } catch (DictionaryException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
            throw new SynchronizationException("Build udx failed:" + e.getMessage(), e);
        }

        localCache.delete();
        try {
            UdxRoamingHelper.writeToPlainText(localCache, upload);
        } catch (IOException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
            throw new SynchronizationException("Write cache file failed:" + e.getMessage(), e);
        }
        // True whenever every step succeeds; failures throw instead.
        return true;
    }

    private static class UdxRoamingHelper {
        /**
         * Longest word, in characters, that formatChecker accepts; one-character words are
         * rejected as well.
         */
        protected static final int MAX_DICT_WORD = 15;
        private static final String UTF8_BOM = "\uFEFF";
        private static final String LOG_TAG = UdxRoamingHelper.class.getSimpleName();
        /**
         * Written into the header of each file produced here; MINI_SUPPORT_VER is both written out
         * and used as the highest minimum version this reader accepts.
         */
        private static final String MOBLIE_VER = "1.0.476.01";
        private static final String MINI_SUPPORT_VER = "1.0.476.00";

        private static final String removeUTF8BOM(String line) {
            if (line.startsWith(UTF8_BOM)) {
                line = line.substring(1); // Remove BOM
            }
            return line;
        }

        private static final int[] parseVersion(String ver) {
            String[] verArray = ver.split("\\.");
            int[] verNum = new int[4];
            if (verArray.length == 4) {
                for (int i = 0; i < 4; i++) {
                    verNum[i] = Integer.parseInt(verArray[i]);
                }
            }
            return verNum;
        }

        /**
         * Returns the difference at the first differing component, so only its sign matters; equal
         * arrays give 0.
         */
        private static final int compareVersion(int[] s, int[] t) {
            for (int i = 0; i < 4; ++i) {
                if (s[i] != t[i]) {
                    return s[i] - t[i];
                }
            }
            return 0;
        }

        private static final boolean versionChecker(String line) {
            String[] versionStr = line.split(";|/");
            if (versionStr.length != 3) {
                return false;
            }

            boolean ret = false;
            int[] verLow = parseVersion(versionStr[2]);
            int[] miniSup = parseVersion(MINI_SUPPORT_VER);
            int res = compareVersion(verLow, miniSup);
            if (res <= 0) {
                ret = true;
            }
            return ret;
        }

        /**
         * Keeps letters, lowercased, and apostrophes and drops everything else, so "Zhong1"
         * becomes "zhong".
         */
        private static final String removePinyinTune(String pinyin) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < pinyin.length(); i++) {
                char c = pinyin.charAt(i);
                if ((c >= 'A') && (c <= 'Z')) {
                    sb.append(Character.toLowerCase(c));
                } else if (((c >= 'a') && (c <= 'z')) || (c == '\'')) {
                    sb.append(c);
                }
            }

            return sb.toString();
        }

        // The word column must not contain any ASCII character.
        private static final boolean hasInvalidChar(String word) {
            boolean ret = false;

            for (int i = 0; i < word.length(); i++) {
                if (word.charAt(i) < 0x80) {
                    ret = true;
                    break;
                }
            }
            return ret;
        }

        /**
         * Splits on tab, space or apostrophe and checks only the first token, the word: it must
         * contain no ASCII characters, be 2 to MAX_DICT_WORD characters long and have at least one
         * character after it.
         */
        private static final boolean formatChecker(String line) {
            boolean ret = false;
            final String[] wordPy = line.split("\t| |\'");

            if (wordPy.length == 0) {
                return false;
            }

            if (hasInvalidChar(wordPy[0])) {
                return false;
            }

            // A line holding only a two-character word fails here, since 2 + 1 > 2.
            if (wordPy[0].length() + 1 > line.length()) {
                return false;
            }
            if ((wordPy[0].length() == 1)
                    || (wordPy[0].length() > MAX_DICT_WORD)) {
                return false;
            } else {
                StringBuilder sb = new StringBuilder(wordPy[0]);
                for (int i = 1; i < wordPy.length; i++) {
                    sb.append(" ");
                    if ((i - 1) < wordPy[0].length())
                        sb.append(removePinyinTune(wordPy[i]));
                    else
                        sb.append(wordPy[i]);
                }

                sb.toString();
                ret = true;
            }
            return ret;
        }

        /**
         * A header that fails the version check stops reading and returns an empty map.
         */
        public static Map<String, Long> readFromPlainText(File inSrc) throws IOException {
            final boolean firstLine = true;
            Map<String, Long> entries = new HashMap<String, Long>();
            BufferedReader reader = null;

            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(inSrc), "UTF-8"));

            String line = null;
            boolean first = firstLine;

            while ((line = reader.readLine()) != null) {
                // Only the first line can carry the BOM and the version header.
                if (first) {
                    line = removeUTF8BOM(line);
                    first = false;
                    if (!versionChecker(line)) {// Compatible check
                        break;
                    }
                } else {
                    // Empty lines and lines starting with ';' or '"' are skipped.
                    if ((line.length() == 0) || (line.charAt(0) == ';')
                            || (line.charAt(0) == '"')) {
                        continue;
                    }
                    if (!formatChecker(line)) { // Format check
                        continue;
                    }

                    // Entries split on single spaces into the word, one syllable per character,
                    // then the hex timestamp, so a two-character word needs at least 4 fields.
                    String[] words = line.split(" ");
                    if ((words.length < 3)
                            || (words.length < (words[0].length() + 1 + 1))) {
                        // chs + py + time
                        Logger.e(LOG_TAG, "Invalid line: " + line);
                        continue;
                    }

                    // The key is the word plus its syllables: "中国 zhong guo 1a" gives the key "中国
                    // zhong guo" and the timestamp 26.
                    StringBuilder sb = new StringBuilder(words[0]);
                    for (int i = 1; i <= words[0].length(); ++i) {
                        sb.append(" ");
                        sb.append(words[i]);
                    }

                    long timeStamp = 0;
                    if (words.length > (words[0].length() + 1)) {
                        // A non-hexadecimal field throws NumberFormatException, which is not an
                        // IOException and passes straight out of handle.
                        timeStamp = Long.parseLong(
                                words[words[0].length() + 1], 16);
                    }

                    String chsPinyin = sb.toString();
                    // Duplicate keys keep the larger timestamp.
                    if (entries.containsKey(chsPinyin)) {
                        if (entries.get(chsPinyin).longValue() < timeStamp) {
                            entries.put(chsPinyin, timeStamp);
                        }
                    } else {
                        entries.put(chsPinyin, timeStamp);
                    }
                }
            }

            reader.close();
            return entries;
        }

        /**
         * Writes the header line, then one "key hex" line per entry with the platform line
         * separator; since keys already hold the word and its syllables, the output parses back
         * through readFromPlainText.
         */
        public static void writeToPlainText(File outDest, Map<String, Long> entries) throws IOException {
            BufferedWriter writer = null;
            String newLine = System.getProperty("line.separator");

            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outDest), "UTF-8"));

            // Write version info.
            writer.write(";" + MOBLIE_VER + "/" + MINI_SUPPORT_VER + newLine);

            for (String key : entries.keySet()) {
                writer.write(key + " " + Long.toHexString(entries.get(key).longValue()) + newLine);
            }

            writer.flush();
            writer.close();
        }

        /**
         * For example, remote {A:5} and local {A:9, B:3} give {A:now, B:now}; the old timestamps
         * are dropped.
         */
        public static Map<String, Long> merge(Map<String, Long> remote, Map<String, Long> local) {
            long ts = System.currentTimeMillis();
            Map<String, Long> finalData = new HashMap<String, Long>();

            for (String w : remote.keySet()) {
                finalData.put(w, ts);
            }

            for (String r : local.keySet()) {
                if (!finalData.containsKey(r)) {
                    finalData.put(r, ts);
                }
            }

            return finalData;
        }

        /**
         * Each call works on a new UdxDictionary for the given context.
         */
        public static void build(Context context, Map<String, Long> data) throws DictionaryException {
            UdxDictionary upd = new UdxDictionary(context);
            upd.build(data);
        }

        public static Map<String, Long> dump(Context context) throws DictionaryException {
            UdxDictionary upd = new UdxDictionary(context);
            return upd.dump();
        }
    }

}
