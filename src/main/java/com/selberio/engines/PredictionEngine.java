/*
 * Supplies word predictions for an input method by asking several Prediction sources for strings
 * that follow the typed key, then merging them into one deduplicated, capped list of ICandidate
 * objects. onResume starts a background thread that builds the sources. They are a digit source
 * and a single-character follow-up source, both read from UTF-16LE text assets; a user dictionary
 * held in memory and saved to a fixed-layout little-endian file plus a backup; and a main lexicon
 * read from numbered binary assets. A binary bigram source is also defined. Sources are queried in
 * list order, so earlier sources fill the quota first. onSuspend swaps in an empty list so that
 * the next onResume rebuilds everything.
 */
package com.selberio.engines;

import android.content.Context;

import com.selberio.candidates.ICandidate;
import com.selberio.candidates.MainCandidate;
import com.selberio.ime.KeyboardManager;
import com.selberio.util.Logger;
import com.selberio.util.Std;
import com.selberio.util.StdTimestamp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Outer engine that owns the source list and the loader thread; the nested classes are the
 * individual sources.
 */
public class PredictionEngine {
    /**
     * 词典单词预测接口
     *
     * 1) 以词典编写的预测引擎，需实现这个接口
     * 2) 这个接口中的函数都是Thread Safe的
     *
     */
    public interface Prediction {
        /**
         * 获取词典候选项
         * 
         * @param key
         *            输入的字符。如果没有候选项，返回长度为0的数组
         * @return
         */
        public ArrayList<String> getCandidates(String key);
    };

    // 数字预测（包括了标点）
    public static class NumPrediction implements Prediction {
        /**
         * Holds every non-comment line of the asset in file order; the same list instance is
         * returned for every key ending in a digit, so callers share it.
         */
        private ArrayList<String> mPredicts;

        /**
         * Loading happens synchronously in the constructor, so building this object does asset I/O
         * on the calling thread, which is the loader thread when called from loadDict.
         */
        public NumPrediction(Context context) {
            loadData(context.getApplicationContext());
        }

        /** {@inheritDoc} */
        @Override
        public ArrayList<String> getCandidates(String key) {
            // Only the last character decides: "a1" ends in '1' and gets the whole list, while
            // "1a" gets an empty list. The key must be non-empty; the outer getPredictions returns
            // early on an empty key before reaching here.
            char c = key.charAt(key.length() - 1);
            if (Character.isDigit(c)) {
                return mPredicts;
            } else {
                return new ArrayList<String>();
            }
        }

        /**
         * The list is created before the asset is opened, so any failure leaves it partial or
         * empty rather than null, and getCandidates still works.
         */
        private void loadData(Context context) {
            InputStream stream = null;
            InputStreamReader reader = null;
            BufferedReader bufReader = null;
            try {
                mPredicts = new ArrayList<String>();
                // The asset is UTF-16LE text with one prediction per line, matching the charset
                // given to the reader below.
                stream = context.getAssets().open(NUM_PREDICTION_FILENAME); // UTF16le
                                                                            // +
                                                                            // EOL
                reader = new InputStreamReader(stream, "UTF-16LE");
                bufReader = new BufferedReader(reader);

                String line;
                while ((line = bufReader.readLine()) != null) {
                    // Empty lines and lines starting with ';' are treated as comments and skipped.
                    if (line.length() != 0 && line.charAt(0) != ';') {
                        mPredicts.add(line);
                    }
                }
            } catch (Exception ex) {
                // Errors are only logged; the source stays usable with whatever lines were read
                // before the failure.
                Logger.e(LOG_TAG, ex.getMessage());
            } finally {
                // The wrappers are closed from the outermost inward; each close is guarded so a
                // null left by an early failure is skipped.
                try {
                    if (bufReader != null) {
                        bufReader.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex) {
                    Logger.e(LOG_TAG, ex.getMessage());
                }
            }
        }
    };

    // Advanced Prediction
    public static class AdvancedPrediction implements Prediction {

        /**
         * Maps a one-character key to the characters that may follow it, in the order they appear
         * in the asset; keys and values are each a single UTF-16 char.
         */
        private HashMap<String, ArrayList<String>> mPredicts;

        /**
         * Loads synchronously, like the other asset sources.
         */
        public AdvancedPrediction(Context context) {
            loadData(context.getApplicationContext());
        }

        /** {@inheritDoc} */
        @Override
        public ArrayList<String> getCandidates(String key) {
            // Works for any key length; the length is needed only for the last-character fallback.
            int len = key.length();

            // Exact lookup first. Keys are single characters, so in practice this hits only for
            // one-character input.
            ArrayList<String> r = mPredicts.get(key);
            if (r != null) {
                return r;
            } else {
                if (len > 1) {
                    // Fallback on the last character: for "xy" the exact lookup misses, so the
                    // list stored under "y" is returned. The returned list is the map's own list,
                    // not a copy.
                    r = mPredicts.get(key.substring(len - 1));
                    if (r != null) {
                        return r;
                    }
                }
            }

            // A fresh empty list is returned when nothing matches, so callers can iterate without
            // a null check.
            return new ArrayList<String>();
        }

        /**
         * The map is created first, so a read failure leaves a partial map rather than null.
         */
        private void loadData(Context context) {
            InputStream stream = null;
            InputStreamReader reader = null;
            BufferedReader bufReader = null;
            try {
                mPredicts = new HashMap<String, ArrayList<String>>();
                stream = context.getAssets().open(ADVANCE_PREDICTION_FILENAME);
                reader = new InputStreamReader(stream, "UTF-16LE");
                bufReader = new BufferedReader(reader);

                String line;
                while ((line = bufReader.readLine()) != null) {
                    // Only lines of exactly two chars count: first char is the key, second is one
                    // value. A line such as ";x" is skipped as a comment even though it has length
                    // two.
                    if (line.length() == 2 && line.charAt(0) != ';') {
                        String key = Character.toString(line.charAt(0));
                        String value = Character.toString(line.charAt(1));
                        // The first sighting of a key creates its list; later lines with the same
                        // key append, so duplicate values are kept as listed.
                        if (!mPredicts.containsKey(key)) {
                            mPredicts.put(key, new ArrayList<String>());
                        }

                        mPredicts.get(key).add(value);
                    }
                }
            } catch (Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
            } finally {
                try {
                    if (bufReader != null) {
                        bufReader.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex) {
                    Logger.e(LOG_TAG, ex.getMessage());
                }
            }
        }
    };

    // 二元文法预测
    public static class BigramPrediction implements Prediction {
        /**
         * Bigram records in file order; getCandidates binary-searches this list by key, so the
         * asset must list records grouped in ascending key order.
         */
        private ArrayList<Bigram> mPredicts;

        public BigramPrediction(Context context) {
            loadData(context.getApplicationContext());
        }

        /** {@inheritDoc} */
        @Override
        public ArrayList<String> getCandidates(String key) {
            // A probe Bigram carries only the key; the value and score are not read by the key
            // comparator.
            Bigram tmp = new Bigram();
            tmp.mKey = key;
            // equalRange yields the index span [from, to) of records whose key compares equal to
            // the probe, using a Bigram instance as the comparator.
            Std.Range r = Std.equalRange(mPredicts, 0, mPredicts.size(), tmp,
                    new Bigram()); // Binary search
            ArrayList<Bigram> ret = new ArrayList<Bigram>(r.to - r.from);
            for (int i = r.from; i < r.to; i++) {
                ret.add(mPredicts.get(i));
            }
            // Sorts by score, highest first: scores 3, 9, 5 come out as 9, 5, 3. Collections.sort
            // is stable, so equal scores keep file order.
            Collections.sort(ret, new Comparator<Bigram>() {
                @Override
                public int compare(Bigram x, Bigram y) {
                    return y.mScore - x.mScore;
                }
            });

            ArrayList<String> preds = new ArrayList<String>(ret.size());
            for (Bigram e : ret) {
                preds.add(e.mValue);
            }
            return preds;
        }

        /**
         * Reads a stream of variable-length records; an OutOfMemoryError empties the list so this
         * source simply yields nothing.
         */
        private void loadData(Context context) {
            InputStream stream = null;
            BufferedInputStream bufStream = null;
            DataInputStream dataStream = null;
            try {
                mPredicts = new ArrayList<Bigram>();
                stream = context.getAssets().open(BG_PREDICTION_FILENAME);
                bufStream = new BufferedInputStream(stream);
                dataStream = new DataInputStream(bufStream);

                String key = null;
                int b;
                // Each record starts with one header byte. If its high nibble is zero, the low
                // nibble is the char length of a new key that applies to the following records.
                // Otherwise the high nibble is the value length and the low nibble is its score.
                while ((b = dataStream.read()) != -1) {
                    // half byte
                    int len1 = (0xF0 & b) >> 4;
                    // The score fits in 0..15. For header 0x25 the value is 2 chars (4 bytes) with
                    // score 5; for header 0x03 a 3-char key (6 bytes) follows.
                    byte score = (byte) (0x0F & b);

                    // When len1 is zero the low nibble is reused as the key length instead of a
                    // score.
                    int length = len1 == 0 ? score : len1;
                    // Two bytes per UTF-16 char; readFully throws EOFException on a truncated
                    // record, which the generic catch logs while keeping earlier records.
                    byte[] tmp = new byte[length * 2];
                    dataStream.readFully(tmp);
                    ByteBuffer buf = ByteBuffer.wrap(tmp);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    // The bytes are decoded as little-endian UTF-16 through a char view of the
                    // buffer.
                    String value = buf.asCharBuffer().toString();

                    // A key record only updates the current key; value records take whatever key
                    // was read last.
                    if (len1 == 0) {
                        key = value;
                    } else {
                        Bigram b_ = new Bigram();
                        b_.mKey = key;
                        b_.mValue = value;
                        b_.mScore = score;
                        mPredicts.add(b_);
                    }
                }
            } catch (OutOfMemoryError oom) {
                // The partial list is dropped and the VM is asked to collect, so the engine can
                // carry on without this source.
                mPredicts.clear();
                System.gc();
                System.runFinalization();
            } catch (Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
            } finally {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    if (bufStream != null) {
                        bufStream.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex) {
                    Logger.e(LOG_TAG, ex.getMessage());
                }
            }
        }

        /**
         * Doubles as the key comparator passed to equalRange; comparison uses mKey only.
         */
        private static class Bigram implements java.util.Comparator<Bigram> {
            String mKey;
            String mValue;
            byte mScore;

            public Bigram() {
            }

            @Override
            public int compare(Bigram x, Bigram y) {
                return x.mKey.compareTo(y.mKey);
            }
        };
    };

    /**
     * 自定义词典预测
     *
     * 1) 基于某字典实现的自定义预测。通过Java函数提供接口。 2) 目前是直接在内存中存放全部词典以获取速度。（因此设定了一个最大项数，以限定内存消耗）
     * 3) 词典预测的内容以一个Header + 若干个数据为结构。Header包含版本号、签名、Dirty Bit、条目总数。 数据部分是各个条目，每一个条目是一个 4-元组
     * (Stamp, Key, Value, Flags)，分别表示上次使用的时间，拼音，文字，标志
     * 4) 设定内存中词典最多可以存放MAX_ENTRY_COUNT个条目。每个条目占ENTRY_SIZE字节，约去80K
     * 5) 词典文件存放在内置存储中。词典数据以Little Endian方式存放
     * 6) 主文件无法读取时，尝试读取备份文件
     * 7) 如果内存比较宽裕，可以使用（较快的）非Protected版本的词典更新（见deleteWordWithoutLock函数和addWordWithoutLock函数）
     */
    public static class PredictionDict implements Prediction {
        /**
         * Packs the ASCII letters little-endian, so the first four bytes of the file read P, R, E,
         * D in order.
         */
        public static final int SIGNATURE = 'P' | ('R' << 8) | ('E' << 16) | ('D' << 24); // "PRED"
        public static final int VERSION = 1;
        /**
         * 24 bytes in total: signature (4), version (4), dirty flag (4), entry count (4),
         * last-modified time (8), as laid out in Header's offsets.
         */
        public static final int HEADER_SIZE = 0x18;
        /**
         * Each string field holds 16 UTF-16 chars including the terminating zero, so keys and
         * values may have at most 15 chars.
         */
        public static final int MAX_CHAR_COUNT = 0x10; // Max entry for
                                                       // char/key
        public static final int ENTRY_SIZE = 0x50; // MAX entry byte size
        /**
         * ENTRY_SIZE 0x50 is 80 bytes per entry: timestamp (8) + key (32) + value (32) + flags
         * (8).
         */
        public static final int MAX_ENTRY_COUNT = 1000;
        /**
         * 24 + 1000 * 80 = 80024 bytes for a full dictionary.
         */
        public static final int MAX_FILE_SIZE = HEADER_SIZE + MAX_ENTRY_COUNT
                * ENTRY_SIZE; // Max file size
        /**
         * The dirty flag is written as DIRTY while a save is in progress and cleared only after
         * the data is flushed; a file still marked DIRTY is rejected on load.
         */
        public static final int DIRTY = 1;
        public static final int NOT_DIRTY = 0;
        /**
         * Each lock attempt waits at most this long; when it times out, the public calls return
         * false or an empty list.
         */
        public static final int MUTEX_TIMEOUT = 50; // 50ms
        public static final int FLAG_DEFAULT = 0;
        /**
         * Flag value 0 is also FLAG_DEFAULT.
         */
        public static final int FLAG_TYPE_MASK = 0;

        /**
         * In-memory header; mEntryCount says how many leading slots of mEntries are live, and
         * mDirtyFlag records unsaved changes.
         */
        private Header mHeader;
        /**
         * Fixed array of MAX_ENTRY_COUNT slots. Slots below mEntryCount hold entries sorted by key
         * and then by value; slots from mEntryCount on are never read as entries.
         */
        private ArrayList<Entry> mEntries;
        private String mFileName;
        private String mBakFileName;
        /**
         * Guards mHeader and mEntries for the locked public methods; the ...WithoutLock methods
         * bypass it.
         */
        private ReentrantLock mLock;

        /**
         * Throws when the lock cannot be taken; loadDict catches that and leaves the user
         * dictionary out of the source list.
         */
        public PredictionDict(Context context) throws Exception {
            mFileName = context.getFileStreamPath(FNAME).getAbsolutePath();
            mBakFileName = context.getFileStreamPath(BAK_FNAME).getAbsolutePath();
            mLock = new ReentrantLock();
            // The slots are pre-filled with null so that set(i, ...) works for any index below
            // MAX_ENTRY_COUNT.
            mEntries = new ArrayList<Entry>(MAX_ENTRY_COUNT);
            for (int i = 0; i < MAX_ENTRY_COUNT; i++) {
                mEntries.add(null);
            }
            // The lock is taken even though the object is not yet shared, so loading follows the
            // same locking rules as every later access.
            if (!lock()) {
                throw new Exception();
            }
            // Load order: main file, then backup, then an empty header. A rejected main file may
            // have left an invalid header in mHeader, so the last branch replaces it.
            try {
                // Load Main File
                if (!tryLoadFile(mFileName)) {
                    // Main File Error, try to load backup
                    if (!tryLoadFile(mBakFileName)) {
                        // A fresh header has zero entries and is not dirty, so nothing is written
                        // until the first change.
                        mHeader = new Header();
                    }
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                unlock();
            }
        }

        /**
         * tryLock with a timeout; interruption is swallowed and reported as failure.
         */
        private boolean lock() {
            boolean result = false;
            try {
                // ReentrantLock lets the same thread re-enter, but none of the locked methods here
                // call each other.
                result = mLock.tryLock(MUTEX_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                // ignored
            }

            return result;
        }

        /**
         * Returns false instead of throwing if the current thread does not hold the lock.
         */
        private boolean unlock() {
            boolean result = false;
            try {
                mLock.unlock();
                result = true;
            } catch (Exception ex) {
                // ignored
            }
            return result;
        }

        /**
         * Returns true only when the header passes isValidFromFile and the file size matches the
         * entry count exactly; only then are entries copied into mEntries.
         */
        private boolean tryLoadFile(String fileName) {
            FileInputStream fs = null;
            FileChannel fc = null;
            boolean result = true;
            try {
                fs = new FileInputStream(fileName);
                fc = fs.getChannel();
                // The whole file is mapped read-only; the mapping stays usable after the channel
                // is closed, but it is only used inside this method.
                MappedByteBuffer mm = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                mm.order(ByteOrder.LITTLE_ENDIAN);
                mm.position(0);
                // Header reads fields at fixed offsets and leaves the buffer positioned at the
                // first entry, offset 24.
                mHeader = new Header(mm);
                // A file with 3 entries must be exactly 24 + 3 * 80 = 264 bytes; any other size
                // means a partial write and the file is rejected.
                if (!mHeader.isValidFromFile()
                        || fc.size() != getFileSize(mHeader.mEntryCount)) // Bad
                                                                          // Main
                                                                          // File
                {
                    result = false;
                } else // Main File OK
                {
                    // Entries are read in file order; each Entry(ByteBuffer) call advances the
                    // position by exactly 80 bytes to the next record.
                    for (int i = 0; i < mHeader.mEntryCount; i++) {
                        mEntries.set(i, new Entry(mm)); // !!
                    }
                    result = true;
                }
            } catch (Exception ex) {
                result = false;
            } finally {
                try {
                    if (fc != null) {
                        fc.close();
                    }
                    if (fs != null) {
                        fs.close();
                    }
                } catch (Exception ex2) {
                    // Ignored
                }
            }

            return result;
        }

        /**
         * Logical clear: the count drops to zero and the header is marked dirty, so the next save
         * writes a 24-byte file. The old slots are left in place but are no longer read.
         */
        public boolean clear() {
            boolean result = false;
            if (lock()) {
                try {
                    // Marked dirty so that save() writes the emptied dictionary to disk.
                    mHeader.mDirtyFlag = DIRTY;
                    mHeader.mEntryCount = 0;
                    mHeader.mLastModifiedTime = StdTimestamp
                            .getCurrentTicks();
                    result = true;
                } catch (Exception ex) {
                    result = false;
                } finally {
                    unlock();
                }
            }
            return result;
        }

        /**
         * Writes the header followed by mEntryCount entries. It flushes twice so that a crash
         * mid-save leaves the file marked dirty and therefore rejected by tryLoadFile.
         */
        private boolean saveToFile(String fileName) {
            RandomAccessFile fs = null;
            FileChannel fc = null;
            try {
                fs = new RandomAccessFile(fileName, "rw");
                // Setting the length first sizes the mapping to exactly header plus entries, and
                // shrinks the file after deletions.
                fs.setLength(getFileSize(mHeader.mEntryCount)); /*
                                                                 * Important to
                                                                 * set file size
                                                                 */
                fc = fs.getChannel();
                // A read-write mapping, so the puts below go straight into the file and are
                // flushed by fc.force.
                MappedByteBuffer mm = fc.map(FileChannel.MapMode.READ_WRITE, 0, fc.size());
                mm.order(ByteOrder.LITTLE_ENDIAN);
                mm.position(0);
                // Written with the in-memory flag, which is DIRTY when called from save(), so the
                // file is first marked incomplete.
                mHeader.save(mm);

                // Entries are written sequentially; each save advances the buffer by 80 bytes.
                for (int i = 0; i < mHeader.mEntryCount; i++) {
                    mEntries.get(i).save(mm);
                }

                // Flush header and entire body while still marked dirty
                fc.force(false);

                // Clear Dirty Bit
                mm.position(0);
                // Only the flag field changes here; the second force then marks the file complete.
                Header.setDirtyFlag(mm, NOT_DIRTY);

                // Flush cleared Dirty Bit
                fc.force(false);
                // Failures return false rather than throwing; save() does not check this result.
                return true;
            } catch (Exception ex) {
                return false;
            } finally {
                try {
                    if (fc != null) {
                        fc.close();
                    }
                    if (fs != null) {
                        fs.close();
                    }
                } catch (Exception ex2) {
                    // Nothing
                }
            }
        }

        /**
         * Writes to the main file and then to the backup, one after the other, so at most one of
         * them is half-written at any moment and tryLoadFile can fall back to the other.
         */
        public boolean save() {
            boolean result = false;
            // The first dirty check avoids taking the lock when nothing changed; it is repeated
            // under the lock because another thread may have saved in between.
            if (mHeader.mDirtyFlag == DIRTY && lock()) {
                try {
                    if (mHeader.mDirtyFlag == DIRTY) {
                        // isValid, unlike isValidFromFile, accepts a DIRTY in-memory header.
                        if (mHeader.isValid()) {
                            // Both saves run under the lock, so no entry changes while the files
                            // are being written.
                            saveToFile(mFileName);
                            saveToFile(mBakFileName);
                            mHeader.mDirtyFlag = NOT_DIRTY;
                            result = true;
                        } else // Bad Thing
                        {
                            // Returns false without writing; the finally block still releases the
                            // lock.
                            return result;
                        }
                    }
                } catch (Exception ex) {
                    result = false;
                } finally {
                    unlock();
                }
            }

            return result;
        }

        /**
         * Orders entries by key only; this is the first level of the key-then-value sort kept in
         * mEntries.
         */
        private static class EntryKeyComparator implements Comparator<Entry> {
            @Override
            public int compare(Entry x, Entry y) {
                return x.mKey.compareTo(y.mKey);
            }
        }

        /**
         * Searches only the live slots [0, mEntryCount), so null or stale slots are never
         * compared. Callers hold the lock, except on the ...WithoutLock paths.
         */
        private Std.Range findRangeWithinProtectedBlock(String key)
        {
            Entry q = new Entry();
            q.mKey = key;
            // The probe carries only a key, which is the only field the comparator reads.
            Std.Range r = Std.equalRange(mEntries, 0, mHeader.mEntryCount, q,
                    new EntryKeyComparator());
            return r;
        }

        /**
         * Two-step search: the key span first, then the value span inside it. An empty result
         * gives the insertion point that keeps the key-then-value order.
         */
        private Std.Range findRangeWithinProtectedBlock(String key, String val) {
            Std.Range r = findRangeWithinProtectedBlock(key);
            return findSubrangeWithinProtectedBlock(val, r);
        }

        /**
         * Narrows a key span by value; this is valid because entries with equal keys are kept
         * sorted by value.
         */
        private Std.Range findSubrangeWithinProtectedBlock(String val, Std.Range r)
        {
            Entry q = new Entry();
            q.mValue = val;
            return Std.equalRange(mEntries, r.from, r.to, q, new EntryValueComparator());
        }

        /**
         * Inserts or refreshes one key/value pair. It marks the header dirty, and evicts the
         * oldest entry when all MAX_ENTRY_COUNT slots are full.
         */
        private boolean updateWordWithinProtectedBlock(String key, String value,
                long newTimestamp, long flags) // Set
            // Dirty
            // Bit
        {
            boolean result = false;
            // Key and value must each be 1 to 15 chars, since 16 slots include the zero
            // terminator; "" or a 16-char string returns false and changes nothing.
            if (key.length() >= MAX_CHAR_COUNT || key.length() == 0
                    || value.length() >= MAX_CHAR_COUNT || value.length() == 0) {
                return false;
            }
            do {
                // The do/while(false) lets each failing check break straight to the return with
                // result false.
                int ec = mHeader.mEntryCount;
                if (ec > MAX_ENTRY_COUNT) {
                    result = false;
                    break;
                }
                // For the key "ab" and the value "x", r is the span of the exact pair, or an empty
                // span at the position where the pair belongs.
                Std.Range r = findRangeWithinProtectedBlock(key, value);
                // Set before any branch, so even a new word that is dropped as too old leaves the
                // header dirty.
                mHeader.mDirtyFlag = DIRTY;

                Entry e = new Entry();
                e.mKey = key;
                e.mValue = value;
                e.mFlags = flags;
                e.mTimestamp = newTimestamp;
                // Entry search OK Now and try insert
                if (r.from == r.to) // Not found!
                {
                    // Shifts slots [r.from, ec) up by one and inserts. Example: keys A, C, D with
                    // ec = 3, inserting B gives r.from = 1; slot 3 takes slot 2, slot 2 takes slot
                    // 1, B goes to 1, and the count becomes 4.
                    if (ec < MAX_ENTRY_COUNT) // Enough Space
                    {
                        // Copying runs from the top down, so no entry is overwritten before it has
                        // been moved.
                        for (int i = ec; i > r.from; i--) {
                            mEntries.set(i, mEntries.get(i - 1));
                        }
                        mEntries.set(r.from, e);
                        mHeader.mEntryCount++;
                    } else // Not Enough
                    {
                        // The dictionary is full: find the entry with the smallest timestamp. The
                        // comparison is strict, so on ties the lowest index wins.
                        int minIndex = 0;
                        Entry min = mEntries.get(minIndex);
                        for (int i = 1; i < ec; i++) {
                            if (mEntries.get(i).mTimestamp < min.mTimestamp) {
                                minIndex = i;
                                min = mEntries.get(minIndex);
                            }
                        }
                        // The oldest entry is replaced only if the new word is newer; otherwise
                        // nothing is stored, yet the method still returns true.
                        if (min.mTimestamp < newTimestamp) // Update new entry
                        {
                            // The oldest entry lies before the insertion point: the entries
                            // between shift down to fill its slot and the new entry lands at
                            // r.from - 1. For minIndex = 2 and r.from = 5: slot 2 takes slot 3,
                            // slot 3 takes slot 4, and the entry goes to 4.
                            if (minIndex < r.from) {
                                for (int i = minIndex; i < r.from - 1; i++) {
                                    mEntries.set(i, mEntries.get(i + 1));
                                }
                                mEntries.set(r.from - 1, e);
                            } else {
                                // The oldest entry lies at or after the insertion point: entries
                                // from r.from shift up over it and the new entry takes r.from,
                                // keeping the order sorted.
                                for (int i = minIndex; i > r.from; i--) {
                                    mEntries.set(i, mEntries.get(i - 1));
                                }
                                mEntries.set(r.from, e);
                            }
                        }
                    }
                } else // Found very good, no more work
                {
                    // An existing pair keeps the later of its old and new timestamps, and takes
                    // the new flags unconditionally.
                    mEntries.get(r.from).mTimestamp = Math.max(mEntries.get(r.from).mTimestamp,
                            newTimestamp);
                    mEntries.get(r.from).mFlags = flags;
                }

                // The last-modified time only moves forward here.
                mHeader.mLastModifiedTime = Math.max(mHeader.mLastModifiedTime, newTimestamp);
                result = true;
            } while (false);

            return result;
        }

        /**
         * Locked insert stamped with the current time; it returns false when the lock is not
         * obtained within MUTEX_TIMEOUT.
         */
        public boolean addWord(String key, String value, long flags) {
            if (!lock()) {
                return false;
            }
            try {
                // The finally block unlocks even when the return value comes from inside the try.
                return updateWordWithinProtectedBlock(key, value, StdTimestamp.getCurrentTicks(),
                        flags);
            } catch (Exception ex) {
                return false;
            } finally {
                unlock();
            }
        }

        // !!Only called in long term non-main thread operation
        public boolean addWordWithoutLock(String key, String value, long flags) {
            // Same as addWord with no locking, so the caller must ensure no other thread touches
            // the dictionary at the same time.
            boolean result = false;
            try {
                result = updateWordWithinProtectedBlock(key, value, StdTimestamp.getCurrentTicks(),
                        flags);
            } catch (Exception ex) {
                result = false;
            }
            return result;
        }

        /**
         * Locked wrapper; a lock timeout returns false and deletes nothing.
         */
        public boolean deleteWord(String key, String value) {
            boolean result = false;
            if (lock()) {
                try {
                    result = deleteWordWithoutLock(key, value);
                } catch (Exception ex) {
                    result = false;
                } finally {
                    unlock();
                }
            }
            return result;
        }

        /**
         * Removes one exact key/value pair. It applies the same 1 to 15 char limits as insertion
         * and takes no lock, so concurrent access must be ruled out by the caller.
         */
        public boolean deleteWordWithoutLock(String key, String value) // !!Only
                                                                       // called
                                                                       // in long
                                                                       // term
                                                                       // non-main
                                                                       // thread
                                                                       // operation
        {
            if (key.length() >= MAX_CHAR_COUNT || key.length() == 0
                    || value.length() >= MAX_CHAR_COUNT || value.length() == 0) {
                return false;
            }
            boolean result = false;
            try {
                do {
                    int ec = mHeader.mEntryCount;
                    if (ec > MAX_ENTRY_COUNT) {
                        result = false;
                        break;
                    }

                    // Both key and value must match; a pair that is not present returns false and
                    // leaves the header clean.
                    Std.Range r = findRangeWithinProtectedBlock(key, value);
                    if (r.from == r.to) // Not found!
                    {
                        result = false;
                        break;
                    }

                    // Marked dirty only once a match is certain.
                    mHeader.mDirtyFlag = DIRTY;
                    // Closes the gap by shifting later entries down. Example with ec = 4, deleting
                    // index 1: slot 1 takes slot 2, slot 2 takes slot 3, slot 3 becomes null, and
                    // the count becomes 3.
                    for (int i = r.from; i < ec - 1; i++) {
                        mEntries.set(i, mEntries.get(i + 1));
                    }
                    // The vacated top slot is cleared so it no longer holds a reference to the
                    // moved entry.
                    mEntries.set(ec - 1, null);

                    // Unlike insertion, a delete sets the last-modified time to now rather than
                    // taking a maximum.
                    mHeader.mEntryCount--;
                    mHeader.mLastModifiedTime = StdTimestamp.getCurrentTicks();
                    result = true;
                } while (false);
            } catch (Exception ex) {
                result = false;
            }

            return result;
        }

        /**
         * Fills ret with copies of the live entries in key-then-value order. If the lock times
         * out, ret is left untouched and false is returned.
         */
        public boolean getAllEntries(ArrayList<Entry> ret) {
            boolean result = false;
            if (!lock()) {
                return false;
            }
            try {
                // Cleared only after the lock is held, so a failed lock does not wipe the caller's
                // list.
                ret.clear();
                int ec = mHeader.mEntryCount;
                if (ec > MAX_ENTRY_COUNT) {
                    result = false;
                } else {
                    ret.ensureCapacity(ec);
                    for (int i = 0; i < ec; i++) {
                        // Clones, so the caller can change the returned entries without affecting
                        // the dictionary.
                        ret.add(mEntries.get(i).clone());
                    }
                    result = true;
                }

            } catch (Exception ex) {
                result = false;
            } finally {
                unlock();
            }

            return result;
        }

        /**
         * One record in memory and its 80-byte on-disk form. The static helpers read and write a
         * record at a byte base address inside a ByteBuffer.
         */
        public static class Entry {
            /**
             * Field offsets inside an 80-byte record: timestamp at 0, key at 8, value at 40, flags
             * at 72.
             */
            public static final int TIMESTAMP_OFFSET = 0x00; // (0)long Last
                                                             // Update
                                                             // Timestamp
            public static final int KEY_OFFSET = 0x08; // (1)String
            /**
             * The key occupies 0x08 to 0x27, which is 16 chars at 2 bytes each.
             */
            public static final int VALUE_OFFSET = 0x28; // (2)String
            /**
             * The value occupies 0x28 to 0x47; the flags long fills 0x48 to 0x4F, ending at
             * ENTRY_SIZE.
             */
            public static final int FLAGS_OFFSET = 0x48; // (3)long
            // 1, 2 are end with ZERO

            public static long getTimestamp(ByteBuffer b, int baseAddr) {
                return b.getLong(baseAddr + TIMESTAMP_OFFSET);
            }

            public static void setTimestamp(ByteBuffer b, int baseAddr, long value) {
                b.putLong(baseAddr + TIMESTAMP_OFFSET, value);
            }

            public static String getKey(ByteBuffer b, int baseAddr) {
                return getString(b, baseAddr, KEY_OFFSET);
            }

            public static void setKey(ByteBuffer b, int baseAddr, String value) {
                setString(b, baseAddr, KEY_OFFSET, value);
            }

            public static String getValue(ByteBuffer b, int baseAddr) {
                return getString(b, baseAddr, VALUE_OFFSET);
            }

            public static void setValue(ByteBuffer b, int baseAddr, String value) {
                setString(b, baseAddr, VALUE_OFFSET, value);
            }

            public static long getFlags(ByteBuffer b, int baseAddr) {
                return b.getLong(baseAddr + FLAGS_OFFSET);
            }

            public static void setFlags(ByteBuffer b, int baseAddr, long value) {
                b.putLong(baseAddr + FLAGS_OFFSET, value);
            }

            /**
             * Reads up to 16 chars and stops at the first zero. It moves the buffer position,
             * which is why the Entry reader restores the position afterwards.
             */
            private static String getString(ByteBuffer b, int baseAddr, int offset) {
                StringBuffer sb = new StringBuffer();
                // Relative getChar calls follow, so the position is set to the field's absolute
                // start.
                b.position(offset + baseAddr);
                // The 16-char bound stops the read at the end of the field even if no terminator
                // is present.
                for (int i = 0; i < PredictionDict.MAX_CHAR_COUNT; i++) {
                    char c = b.getChar();
                    if (c == 0) // Ending
                    {
                        break;
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }

            /**
             * Writes at most 15 chars followed by a zero; longer strings are truncated.
             * updateWordWithinProtectedBlock already rejects them.
             */
            private static void setString(ByteBuffer b, int baseAddr, int offset, String value) {
                b.position(offset + baseAddr);
                // Example: a 20-char value writes 15 chars plus the terminator; a 3-char key
                // writes 3 chars plus the terminator, and the rest of the field keeps its old
                // bytes.
                int len = Math.min(PredictionDict.MAX_CHAR_COUNT - 1, value.length());
                for (int i = 0; i < len; i++) {
                    b.putChar(value.charAt(i));
                }
                // The terminator is what getString stops on.
                b.putChar((char) 0); // Ending
            }

            public long mTimestamp;
            public String mKey; // max = 15 (+ 1 of 0)
            public String mValue; // max = 15 (+ 1 of 0)
            public long mFlags; // flag

            public Entry() {
            }

            /**
             * Reads record number index at 24 + index * 80, so index 2 starts at byte 184; the
             * buffer is left at the end of the value field.
             */
            public Entry(ByteBuffer b, int index) {
                int baseAddr = PredictionDict.HEADER_SIZE + index * PredictionDict.ENTRY_SIZE;
                mTimestamp = getTimestamp(b, baseAddr);
                mKey = getKey(b, baseAddr);
                mValue = getValue(b, baseAddr);
                mFlags = getFlags(b, baseAddr);
            }

            /**
             * Reads the record at the current position, then sets the position to the next record,
             * so consecutive calls walk the file.
             */
            public Entry(ByteBuffer b) {
                int baseAddr = b.position();
                mTimestamp = getTimestamp(b, baseAddr);
                mKey = getKey(b, baseAddr);
                mValue = getValue(b, baseAddr);
                mFlags = getFlags(b, baseAddr);
                // getString moved the position, so it is reset to an absolute value here rather
                // than left relative.
                b.position(baseAddr + PredictionDict.ENTRY_SIZE); // b position
                                                                  // !!
            }

            /**
             * Field-by-field copy; sharing the Strings is enough because they are immutable.
             */
            @Override
            public Entry clone() {
                Entry e = new Entry();
                e.mTimestamp = mTimestamp;
                e.mKey = mKey; // Immutable
                e.mValue = mValue;
                e.mFlags = mFlags;
                return e;
            }

            /**
             * Mirrors Entry(ByteBuffer): writes at the current position and leaves the buffer at
             * the next 80-byte record.
             */
            public void save(ByteBuffer b) {
                int baseAddr = b.position();
                setTimestamp(b, baseAddr, mTimestamp);
                setKey(b, baseAddr, mKey);
                setValue(b, baseAddr, mValue);
                setFlags(b, baseAddr, mFlags);
                b.position(baseAddr + PredictionDict.ENTRY_SIZE); // b position
                                                                  // !!
            }
        }

        /**
         * Returns the values stored under exactly this key, newest first. Lock timeouts and errors
         * return an empty list.
         */
        @Override
        public ArrayList<String> getCandidates(String key) {
            if (!lock()) {
                return new ArrayList<String>();
            }
            try {
                // Same 1 to 15 char rule as insertion; other keys cannot be stored, so they return
                // nothing.
                if (key.length() >= MAX_CHAR_COUNT || key.length() == 0) {
                    return new ArrayList<String>();
                }
                int ec = mHeader.mEntryCount;
                if (ec > MAX_ENTRY_COUNT) {
                    return new ArrayList<String>();
                }

                // Only entries whose whole key equals the input match; there is no prefix matching
                // here.
                Std.Range r = findRangeWithinProtectedBlock(key);
                // Sort
                ArrayList<Entry> ret = new ArrayList<Entry>(r.to - r.from);
                // The span is copied as clones so that sorting by timestamp does not disturb the
                // key-then-value order of mEntries.
                for (int i = r.from; i < r.to; i++) {
                    Entry c = mEntries.get(i);
                    ret.add(c.clone()); // Clone
                }
                // Newest first: timestamps 5, 9, 7 come out as 9, 7, 5.
                Collections.sort(ret, new EntryComparatorWithTimestamp());

                // Copy value to return
                ArrayList<String> sr = new ArrayList<String>(ret.size());
                for (Entry e : ret) {
                    sr.add(e.mValue);
                }
                return sr;
            } catch (Exception ex) {
                return new ArrayList<String>();
            } finally {
                unlock();
            }
        }

        /**
         * Second-level ordering used inside a span of equal keys.
         */
        private static class EntryValueComparator implements Comparator<Entry> {
            @Override
            public int compare(Entry x, Entry y) {
                return x.mValue.compareTo(y.mValue);
            }
        }

        // In descending order
        private static class EntryComparatorWithTimestamp implements Comparator<Entry> {
            /**
             * Sorts by descending timestamp.
             */
            @Override
            public int compare(Entry x, Entry y) {
                // The result is reduced to -1, 0 or 1 instead of casting the long difference to
                // int, which could change its sign.
                long tmp = x.mTimestamp - y.mTimestamp;
                return tmp < 0 ? 1 : (tmp > 0 ? -1 : 0);
            }
        }

        /**
         * Records a given time as the last modification and marks the header dirty, so the next
         * save() writes it.
         */
        public boolean setLastModifiedTimeInUtc(Date date) {
            boolean result = false;
            if (lock()) {
                try {
                    // Dirty even though no entry changed, so that save() does not skip writing.
                    mHeader.mDirtyFlag = DIRTY;
                    mHeader.mLastModifiedTime = StdTimestamp.getStandardTicks(date);
                    result = true;
                } catch (Exception ex) {
                    result = false;
                } finally {
                    unlock();
                }
            }

            return result;
        }

        /**
         * Fills the caller's Date as an out-parameter; the Date is left unchanged when the lock
         * times out.
         */
        public boolean getLastModifiedTimeInUtc(Date date) {
            boolean result = false;
            if (lock()) {
                try {
                    long t = mHeader.mLastModifiedTime;
                    // The stored value is in the same tick units that setLastModifiedTimeInUtc
                    // writes.
                    date.setTime(StdTimestamp.fromStandardTicks(t).getTime());
                    result = true;
                } catch (Exception ex) {
                    result = false;
                } finally {
                    unlock();
                }
            }

            return result;
        }

        /**
         * In-memory copy of the 24-byte file header, with helpers that read and write each field
         * at an absolute offset.
         */
        private static class Header {
            /**
             * Four int fields at 0, 4, 8 and 12, then one long at 16 that ends at byte 24, which
             * is HEADER_SIZE.
             */
            public static final int SIGNATURE_OFFSET = 0x00; // 0
            public static final int VERSION_OFFSET = 0x04; // 4
            public static final int DIRTY_FLAG_OFFSET = 0x08; // 8
            public static final int ENTRY_COUNT_OFFSET = 0x0C; // 12
            /**
             * An 8-byte field, so the header ends at 0x18.
             */
            public static final int LAST_MODIFIED_TIME_OFFSET = 0x10; // 16

            public static int getSignature(ByteBuffer b) {
                return b.getInt(SIGNATURE_OFFSET);
            }

            public static void setSignature(ByteBuffer b, int value) {
                b.putInt(SIGNATURE_OFFSET, value);
            }

            public static int getVersion(ByteBuffer b) {
                return b.getInt(VERSION_OFFSET);
            }

            public static void setVersion(ByteBuffer b, int value) {
                b.putInt(VERSION_OFFSET, value);
            }

            public static int getDirtyFlag(ByteBuffer b) {
                return b.getInt(DIRTY_FLAG_OFFSET);
            }

            public static void setDirtyFlag(ByteBuffer b, int value) {
                b.putInt(DIRTY_FLAG_OFFSET, value);
            }

            public static int getEntryCount(ByteBuffer b) {
                return b.getInt(ENTRY_COUNT_OFFSET);
            }

            public static void setEntryCount(ByteBuffer b, int value) {
                b.putInt(ENTRY_COUNT_OFFSET, value);
            }

            public static long getLastModifiedTime(ByteBuffer b) {
                return b.getLong(LAST_MODIFIED_TIME_OFFSET);
            }

            public static void setLastModifiedTime(ByteBuffer b, long value) {
                b.putLong(LAST_MODIFIED_TIME_OFFSET, value);
            }

            public int mSignature;
            public int mVersion;
            public int mDirtyFlag;
            public int mEntryCount;
            public long mLastModifiedTime;

            /**
             * Defaults for an empty dictionary; it is not dirty, so save() writes nothing until an
             * entry changes.
             */
            public Header() {
                mSignature = PredictionDict.SIGNATURE;
                mVersion = PredictionDict.VERSION;
                mDirtyFlag = PredictionDict.NOT_DIRTY;
                mEntryCount = 0;
                mLastModifiedTime = StdTimestamp.getCurrentTicks();
            }

            /**
             * Absolute reads do not depend on the buffer's position; the position is then set to
             * the first entry for sequential Entry reads.
             */
            public Header(ByteBuffer b) {
                mSignature = getSignature(b);
                mVersion = getVersion(b);
                mDirtyFlag = getDirtyFlag(b);
                mEntryCount = getEntryCount(b);
                mLastModifiedTime = getLastModifiedTime(b);
                // tryLoadFile relies on this position to read the first entry at byte 24.
                b.position(PredictionDict.HEADER_SIZE); // b position !!
            }

            // A file left dirty was not completely written
            public boolean isValidFromFile()
            {
                // Requires NOT_DIRTY, because saveToFile clears the flag only after every byte is
                // flushed. Also rejects counts above 1000, which would overflow mEntries.
                return mSignature == PredictionDict.SIGNATURE
                        && mVersion == PredictionDict.VERSION
                        && mDirtyFlag == PredictionDict.NOT_DIRTY
                        && mEntryCount <= PredictionDict.MAX_ENTRY_COUNT;
            }

            /**
             * In-memory check used before saving; DIRTY is expected here because save() runs only
             * when something changed.
             */
            public boolean isValid() {
                return mSignature == PredictionDict.SIGNATURE
                        && mVersion == PredictionDict.VERSION
                        && (mDirtyFlag == PredictionDict.NOT_DIRTY ||
                        mDirtyFlag == PredictionDict.DIRTY)
                        && mEntryCount <= PredictionDict.MAX_ENTRY_COUNT;
            }

            /**
             * Writes every field at its absolute offset and leaves the buffer at byte 24, where
             * saveToFile starts writing entries.
             */
            public void save(ByteBuffer b) {
                setSignature(b, mSignature);
                setVersion(b, mVersion);
                setDirtyFlag(b, mDirtyFlag);
                setEntryCount(b, mEntryCount);
                setLastModifiedTime(b, mLastModifiedTime);
                // saveToFile depends on this position for its first Entry.save.
                b.position(PredictionDict.HEADER_SIZE); // b position !!
            }
        }

        /**
         * Example: 0 entries give 24 bytes and 1000 entries give 80024 bytes.
         */
        public static int getFileSize(int entryCount) {
            return HEADER_SIZE + entryCount * ENTRY_SIZE;
        }

        /**
         * Deletes every entry whose flags equal flag. It does not save, so the caller must call
         * save() to persist the change.
         */
        public void clearDict(long flag) {
            ArrayList<Entry> entries = new ArrayList<Entry>();
            // The snapshot is taken under the lock; the deletes that follow run without it, so
            // concurrent access must be prevented by the caller.
            if (getAllEntries(entries)) {
                for (Entry e : entries) {
                    // Deletion is by key and value, so the shifting slots in mEntries do not
                    // affect which entries in the snapshot are removed.
                    if (e != null && e.mFlags == flag)
                    {
                        deleteWordWithoutLock(e.mKey, e.mValue);
                    }
                }
            }
        }

        /**
         * Names resolved under the app's private files directory by the constructor.
         */
        private static final String FNAME = "kunlun.pred";
        private static final String BAK_FNAME = "kunlun.pred.bak";
    }

    /**
     * Prefix completion from the main lexicon: for typed text it returns the remaining part of
     * longer words that start with it, ranked by score.
     */
    public static class MainLexiconPrediction implements Prediction {

        private static final int PREDICTION_LENGTH_FACTOR = 2;

        /**
         * Words from all loaded assets in load order; getCandidates binary-searches this list, so
         * the combined assets must be sorted by word.
         */
        private ArrayList<Entry> mWords;

        public MainLexiconPrediction(Context context) {
            context = context.getApplicationContext();
            mWords = new ArrayList<Entry>();
            initialization(context);
        }

        /**
         * Loads prediction_main_0.bin, _1, and so on, stopping at the first missing index; a gap
         * in the numbering ends loading.
         */
        private void initialization(Context context) {
            int i = 0;
            while (true) {
                String fileName = "prediction_main_" + i + ".bin";
                i++;
                // Opened once to test existence and again inside loadData.
                if (assetExists(context, fileName)) {
                    loadData(context, fileName);
                } else {
                    return;
                }
            }
        }

        @Override
        public ArrayList<String> getCandidates(String key) {
            // The probe carries only the typed text as its word.
            Entry e = new Entry();
            e.mWord = key;
            // The comparator looks only at the first key.length() chars, so the span covers every
            // word that starts with the key. For "ab": "abc" compares equal, "a" sorts before it
            // and "ac" sorts after it.
            Std.Range r = Std.equalRange(mWords, 0, mWords.size(), e, new EntryComparator(key.length())); // Binary
                                                                                          // search

            // Ugly Sort
            ArrayList<Entry> ret = new ArrayList<Entry>(r.to - r.from);
            for (int i = r.from; i < r.to; i++) {
                // Drops words longer than three times the key: for a 2-char key, words up to 6
                // chars are kept.
                if (mWords.get(i).mWord.length() <= key.length() * 3) {
                    ret.add(mWords.get(i));
                }
            }

            // Higher score first; the stable sort keeps lexicon order among equal scores.
            Collections.sort(ret, new Comparator<Entry>() {
                @Override
                public int compare(Entry x, Entry y) {
                    int ret = y.mScore - x.mScore;

                    if (ret == 0) {
                        ret = y.mScore - x.mScore;
                    }

                    return ret;
                }
            });

            ArrayList<String> preds = new ArrayList<String>(ret.size());
            for (Entry x : ret) {
                // Returns only the part after the typed text: "abcd" for the key "ab" yields "cd".
                // A word equal to the key adds nothing.
                if (x.mWord.length() > key.length()) {
                    preds.add(x.mWord.substring(key.length()));
                }
            }

            return preds;
        }

        /**
         * Existence is tested by opening the asset; any failure, including a missing file, counts
         * as absent.
         */
        private boolean assetExists(Context context, String fileName) {
            boolean exists = false;
            try {
                InputStream stream = context.getAssets().open(fileName);
                stream.close();
                exists = true;
            } catch (Exception ex) {
                // Nothing
            }
            return exists;
        }

        /**
         * Reads the whole asset into memory, then decodes records of one header byte followed by
         * UTF-16LE chars. An OutOfMemoryError clears all words loaded so far, so the source yields
         * nothing.
         */
        private void loadData(Context context, String fileName) {
            InputStream stream = null;
            try {
                stream = context.getAssets().open(fileName);
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                // Reads in 1 MB chunks, appending to the output buffer until end of stream.
                byte[] data = new byte[1024 * 1024];
                int nRead;
                while ((nRead = stream.read(data)) != -1) {
                    output.write(data, 0, nRead);
                }
                output.flush();

                byte[] indexData = output.toByteArray();
                output.close();

                // Little-endian order makes getChar decode each pair of bytes as UTF-16LE.
                ByteBuffer wordData = ByteBuffer.wrap(indexData);
                wordData.order(ByteOrder.LITTLE_ENDIAN);
                StringBuilder sb = new StringBuilder();

                int e;
                // The byte is sign-extended, so a 0xFF header byte reads as -1 and ends parsing,
                // as does the end of the buffer.
                while (wordData.hasRemaining() && (e = wordData.get()) != -1) {
                    // High half byte: char count, low half byte: score
                    int len = (e & 0xF0) >> 4;
                    // High nibble is the char count (0 to 15), low nibble the score (0 to 15);
                    // header 0x39 means 3 chars with score 9.
                    byte score = (byte) (e & 0xF);

                    sb.setLength(0);

                    for (int i = 0; i < len; i++) {
                        sb.append(wordData.getChar());
                    }

                    // Keeps scores 9 to 15 at any length, and scores 7 to 8 only for words longer
                    // than 2 chars. Score 7 "ab" is dropped, score 7 "abc" kept, score 6 always
                    // dropped. Dropped words have still been read past.
                    if (score > 8 || (score > 6 && sb.length() > 2)) {
                        Entry x = new Entry();
                        x.mWord = sb.toString();
                        x.mScore = score;
                        mWords.add(x);
                    }
                }
            } catch (OutOfMemoryError ex) {
                // Words from every file loaded so far are dropped; initialization then moves on to
                // the next asset index.
                mWords.clear();
                System.gc();
                System.runFinalization();
            } catch (Exception ex) {
                Logger.e(LOG_TAG, "", ex);
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex) {
                    Logger.e(LOG_TAG, "", ex);
                }
            }
        }

        /**
         * One lexicon word with its 0 to 15 score. It implements a full-word comparison, whereas
         * searching uses EntryComparator.
         */
        private static class Entry implements Comparator<Entry> {
            public String mWord;
            public byte mScore;

            @Override
            public int compare(Entry x, Entry y) {
                return x.mWord.compareTo(y.mWord);
            }
        }

        /**
         * Prefix comparator. Two words compare equal when their first mMaxSize chars match;
         * otherwise the first differing char decides, or a shorter word that runs out first sorts
         * before.
         */
        private static class EntryComparator implements Comparator<Entry> {

            private int mMaxSize;

            public EntryComparator(int maxSize) {
                mMaxSize = maxSize;
            }

            /**
             * Example with mMaxSize 2: "ab" and "abz" compare 0; "a" versus "ab" stops at i = 1
             * and returns 1 - 2 = -1.
             */
            @Override
            public int compare(Entry x, Entry y) {
                int i;
                // Stops at the shorter word or at mMaxSize, whichever comes first.
                for (i = 0; i < x.mWord.length() && i < y.mWord.length() && i < mMaxSize; i++) {
                    if (x.mWord.charAt(i) < y.mWord.charAt(i)) {
                        return -1;
                    } else if (x.mWord.charAt(i) > y.mWord.charAt(i)) {
                        return 1;
                    }
                }

                // Reaching mMaxSize means the first mMaxSize chars all matched.
                if (i == mMaxSize) {
                    return 0;
                } else {
                    // One word ended early, so the shorter one sorts first; two identical words
                    // shorter than mMaxSize give 0.
                    return x.mWord.length() - y.mWord.length();
                }
            }
        }
    }

    /**
     * Shared by every nested source for its error logs.
     */
    private static final String LOG_TAG = PredictionEngine.class.getSimpleName();
    private static final String NUM_PREDICTION_FILENAME = "prediction_np.txt";
    private static final String ADVANCE_PREDICTION_FILENAME = "prediction_ap.txt";
    private static final String BG_PREDICTION_FILENAME = "prediction_bg.bin";
    /**
     * Caps the number of merged candidates and is also the first candidate score; 127 is the
     * largest positive byte value.
     */
    private static final int DEFAULT_CANDCOUNT = 127;

    /**
     * Application context passed to every source loader.
     */
    private Context mAppContext;
    /**
     * Published in one assignment once loading has finished, so the querying thread sees either
     * the old list or the complete new one.
     */
    private volatile ArrayList<Prediction> mPredictions;
    private NumPrediction mNumPrediction;
    private AdvancedPrediction mAdvancedPrediction;
    private BigramPrediction mBigramPrediction;
    private PredictionDict mDict;
    private MainLexiconPrediction mMainLexiconPrediction;

    // Thread
    private Thread mThread = null;
    /**
     * Body of the loader thread; a fresh Thread wraps it each time a reload is needed.
     */
    Runnable initLexicon = new Runnable() {
        @Override
        public void run() {
            loadDict();
        }
    };

    /**
     * Only keeps the application context; no source is loaded until onResume.
     */
    public PredictionEngine( //
                             Context context, //
                             KeyboardManager kbMan) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Starts loading in the background unless a loader thread is already running.
     */
    private void initialization() {
        checkThreadStatus();

        // Only a NEW thread can be started; if the previous loader is still running,
        // checkThreadStatus kept it and nothing more happens.
        if (mThread.getState() == Thread.State.NEW) {
            mThread.start();
        }
    }

    /**
     * A new thread replaces the old one only when there is none yet or the old one has finished.
     */
    private void checkThreadStatus() {
        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
            mThread = new Thread(initLexicon);
        }
    }

    /**
     * Builds every source and then publishes the list. The order sets priority: digits, follow-up
     * characters, user dictionary, main lexicon.
     */
    private void loadDict() {
        mNumPrediction = new NumPrediction(mAppContext);
        mAdvancedPrediction = new AdvancedPrediction(mAppContext);
        mMainLexiconPrediction = new MainLexiconPrediction(mAppContext);

        // A local list is filled first, so readers never see a half-built mPredictions.
        ArrayList<Prediction> predictions = new ArrayList<Prediction>();
        predictions.add(mNumPrediction);
        predictions.add(mAdvancedPrediction);

        // Reset first, so a failed dictionary load leaves mDict null and addPrediction does
        // nothing.
        mDict = null;
        try {
            mDict = new PredictionDict(mAppContext);
            predictions.add(mDict);
        } catch (Exception ex) {
            Logger.e(LOG_TAG, ex.getMessage());
        }
        // The main lexicon comes last, so it only fills slots left after the other sources.
        predictions.add(mMainLexiconPrediction);
        // Publishing the finished list here is what makes predictions available.
        mPredictions = predictions;
    }

    /**
     * 加入Prediction
     */
    public void addPrediction(String key, String word) {
        // Does nothing before loading finishes or after onSuspend. Otherwise it stores the pair
        // stamped with the current time and saves both files right away.
        if (mDict != null) {
            // Add(Word/No Py)
            mDict.addWord(key, word, PredictionDict.FLAG_DEFAULT);
            // Save
            mDict.save();
        }
    }

    /**
     * 获取所有Candidate
     *
     * @param input 拼音输入
     * @param maxCount 最大返回数目
     * @return 返回所有Candidates
     */
    public List<ICandidate> getPredictions(String input, int maxCount) {
        // Example: a request for 200 candidates is cut to 127, so the byte scores below stay
        // positive, running from 127 down to 1.
        maxCount = Math.min(maxCount, DEFAULT_CANDCOUNT);

        HashSet<String> dedup = new HashSet<String>();
        ArrayList<String> retArrayList = new ArrayList<String>();
        getPredictions(input, retArrayList, dedup, maxCount);

        ArrayList<ICandidate> cands = new ArrayList<ICandidate>();
        // Earlier items get higher scores, preserving the merged order in the candidate scores.
        byte score = DEFAULT_CANDCOUNT;
        for (String item : retArrayList) {
            // Each item becomes a predict-type candidate with a score one lower than the previous
            // one.
            cands.add(new MainCandidate(item, score--, null, ICandidate.PHRASE_TYPE.Predict));
        }

        return cands;
    }

    /**
     * Appends unseen predictions to ret in source order until dedup reaches maxCount. Returns
     * immediately for an empty key or when no sources are loaded.
     */
    private void getPredictions(String key, ArrayList<String> ret, HashSet<String> dedup,
            int maxCount) {
        // mPredictions is null until the first load and empty after onSuspend; both cases give no
        // predictions.
        if (key.length() == 0 || dedup.size() >= maxCount || mPredictions == null
                || mPredictions.isEmpty()) {
            return;
        }

        // Null entries are skipped.
        for (Prediction p : mPredictions) {
            if (p == null) {
                continue;
            }
            ArrayList<String> result = p.getCandidates(key);
            for (String x : result) {
                // A string already returned by an earlier source, or earlier in this list, is
                // skipped.
                if (!dedup.add(x)) {
                    continue;
                }

                // With maxCount 3, a, b and c are added (size 3); a fourth new string pushes the
                // set to 4 and stops the inner loop without being added, so ret holds at most
                // maxCount items.
                if (dedup.size() > maxCount) {
                    break;
                } else {
                    ret.add(x);
                }
            }

            // Stops asking further sources once the quota is filled.
            if (dedup.size() >= maxCount) {
                break;
            }
        }
    }

    /**
     * Drops every source so its memory can be reclaimed; queries return nothing until onResume
     * reloads.
     */
    public void onSuspend() {
        mNumPrediction = null;
        mAdvancedPrediction = null;
        mMainLexiconPrediction = null;
        mDict = null;
        // An empty list rather than null makes getPredictions return early and makes onResume
        // reload.
        mPredictions = new ArrayList<PredictionEngine.Prediction>();
    }

    /**
     * Reloads only when there is no source list or it is empty, so resuming after a completed load
     * does nothing.
     */
    public void onResume() {
        if (mPredictions == null || mPredictions.size() == 0) {
            initialization();
        }
    }
}
