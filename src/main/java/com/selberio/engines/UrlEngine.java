package com.selberio.engines;

import android.content.Context;

import com.selberio.candidates.AssistCandidate;
import com.selberio.candidates.ICandidate;
import com.selberio.util.Logger;
import com.selberio.util.Std;
import com.selberio.util.StdTimestamp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class UrlEngine extends BaseAssistEngine {

    private static final String LOG_TAG = UrlEngine.class.getSimpleName();

    /**
     * Stays null when the dictionary cannot be built; each method that uses it checks for null
     * first and then returns null or false, or does nothing.
     */
    private EUDXDict mDict;

    /**
     * Any of these, found anywhere in the text and compared case-insensitively, marks the text as
     * a possible URL.
     */
    private static final String[] mUrlFlags = {"www.", "@", ".com", ".org", ".net", ".edu", ".gov", ".mil", ".cn"};

    private static final String mUrlElements = ":/.?=&#+-_@1234567890";

    private static final String[] mProtocols = {"HTTP", "HTTPS", "FTP", "TELNET", "MAILTO", "LDAP", "FILE", "NEWS", "GOPHER"};

    /**
     * A failed dictionary load is only logged, so the engine still exists but offers no candidates
     * and learns nothing.
     */
    public UrlEngine(Context context) {

        mDict = null;

        try {

            mDict = new EUDXDict(context);

        } catch(Exception ex) {

            Logger.e(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Plain ASCII letters are looked up only when they start with a scheme name or hold a flag.
     * For example "abc" gives null, while "abc1" and "news" are queried. An empty result list is
     * turned into null, so callers see one value for no result.
     */
    @Override
    public List<AssistCandidate> getCandidates(String inputString) {

        List<AssistCandidate> ret = null;

        if (!containOnlyLetters(inputString) || isExclusiveMode(inputString)) {

            ret = queryUrlLexicon(inputString);

            if (ret != null && ret.size() == 0) {

                ret = null;
            }
        }

        return ret;
    }

    /**
     * Null or empty text is never exclusive. finalizeComposing also uses this test to decide what
     * gets stored.
     */
    public static boolean isExclusiveMode(String composing) {

        if (composing != null && composing.length() > 0) {

            return isProtocol(composing) || isPotentialUrl(composing);
        }

        return false;
    }

    /**
     * Only a prefix test with no ':' required, so "ftp" alone already matches, and "https..."
     * matches the HTTP entry.
     */
    private static boolean isProtocol(String typing) {

        boolean found = false;

        // Locale.US keeps the upper-casing of 'i' to 'I' the same whatever the device locale is.
        String temp = typing.toUpperCase(Locale.US);

        for (String protocol : mProtocols) {

            if (temp.startsWith(protocol)) {

                found = true;

                break;
            }
        }

        return found;
    }

    /**
     * Only ASCII letters count, so accented letters make containOnlyLetters return false.
     */
    public static boolean isABC(char ch) {

        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    public static boolean is123(char ch) {

        return ch >= '0' && ch <= '9';
    }

    /**
     * Returns true for the empty string, because the loop never runs.
     */
    public static boolean containOnlyLetters(String composing) {

        int len = composing.length();
        for (int i = 0; i < len; i++) {

            if (!UrlEngine.isABC(composing.charAt(i))) {

                return false;
            }
        }

        return true;
    }

    /**
     * For example "user@host" holds "@", and "Example.COM" holds ".COM" once both sides are
     * upper-cased.
     */
    private static boolean isPotentialUrl(String typing) {

        boolean found = false;

        String temp = typing.toUpperCase(Locale.US);

        for (String urlFlag : mUrlFlags) {

            if (temp.contains(urlFlag.toUpperCase(Locale.US))) {

                found = true;

                break;
            }
        }

        return found;
    }

    public static boolean isUrlElement(char typing) {

        return mUrlElements.contains(String.valueOf(typing));
    }

    /**
     * Only exclusive-mode text is stored. For example "abc1" gets suggestions but is never stored.
     * Each stored URL is written out at once by save.
     */
    @Override
    public void finalizeComposing(String composing) {

        if (isExclusiveMode(composing)) {

            addUrl(composing);
        }
    }

    private void addUrl(String url) {

        if (mDict != null) {

            mDict.addWord(cleanInput(url), 0);

            // save returns at once when the dictionary is not marked dirty.
            mDict.save();
        }
    }

    private static final int DEFAULT_POSITION = 2;

    /**
     * Upper bound on how many entries query orders by timestamp.
     */
    private static final int SORTED_COUNT = 10;

    private List<AssistCandidate> queryUrlLexicon(String inputString) {

        ArrayList<AssistCandidate> ret;

        if (mDict != null) {

            String pattern = cleanInput(inputString);

            // With an empty pattern, as after typing just "http:", every URL entry matches and
            // query picks one by timestamp.
            ArrayList<EUDXDict.Entry> entries = mDict.query(pattern, 1);

            ret = new ArrayList<AssistCandidate>(entries.size());

            for (EUDXDict.Entry entry : entries) {

                String candidate = withTypedProtocol(inputString, entry.mContent);

                ret.add(new AssistCandidate(
                        getEngineId(),
                        DEFAULT_POSITION,
                        candidate,
                        candidate,
                        ICandidate.PHRASE_TYPE.URL));
            }

        } else {

            ret = null;
        }

        return ret;
    }

    private String cleanInput(String comp) {

        for (String protocol : mProtocols) {

            String p = protocol.toUpperCase(Locale.US);

            int psize = p.length();
            int compLen = comp.length();
            // compLen > psize makes charAt(psize) safe. The two length tests let a text that ends
            // right after ':' or ":/" still match.
            if (compLen > psize && comp.charAt(psize) == ':' && comp.regionMatches(true, 0, p, 0, psize)
                    && (compLen <= psize + 1 || comp.charAt(psize + 1) == '/')
                    && (compLen <= psize + 2 || comp.charAt(psize + 2) == '/')) {

                // Math.min keeps the cut inside the string when fewer than three characters follow
                // the scheme name.
                comp = comp.substring(Math.min(psize + 3, compLen));

                break;
            }
        }

        return comp;
    }

    private String withTypedProtocol(String comp, String candidate) {

        String clean = cleanInput(comp);
        int headerSize = comp.length() - clean.length();
        String prefix = comp.substring(0, headerSize);

        if (headerSize > 0) {

            if (prefix.charAt(headerSize - 1) == ':') {

                prefix += "/"; prefix += "/";

            } else if (headerSize > 1 && prefix.charAt(headerSize - 1) == '/' && prefix.charAt(headerSize - 2) == ':') {

                prefix += "/";
            }
        }

        return prefix + candidate;
    }
	
	/**
	 * Writes one line per entry as content, timestamp ticks and flags, separated by tabs, in the
	 * order importUrl reads them. The file's modification time is set to the dictionary's
	 * last-modified time. Returns false without a dictionary, when a lock is busy, on a write
	 * error, or when setLastModified fails.
	 */
	public boolean dumpUrl(String fileName) {

        boolean ret = false;
        if (mDict == null) {
            return ret;
        }
        ArrayList<EUDXDict.Entry> entries = new ArrayList<EUDXDict.Entry>();
        Date lastModifiedTime = new Date();
        // The entries and the time are read under two separate lock acquisitions.
        if (!mDict.getAllEntries(entries) || !mDict.getLastModifiedTimeInUtc(lastModifiedTime)) {
            return ret;
        }
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            fos = new FileOutputStream(fileName);
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            for (EUDXDict.Entry entry : entries) {
                bw.write(entry.mContent);
                bw.write('\t');
                bw.write(Long.toString(entry.mTimestamp));
                bw.write('\t');
                bw.write(Long.toString(entry.mFlags));
                bw.write('\n');
            }
            // Closing in order and nulling each reference keeps the finally block from closing
            // twice. Closing before setLastModified means no buffered write lands after the time
            // is set.
            bw.close();
            bw = null;
            osw.close();
            osw = null;
            fos.close();
            fos = null;
            File file = new File(fileName);
            ret = file.setLastModified(lastModifiedTime.getTime());
        } catch (Exception ex) {
            Logger.e(LOG_TAG, ex.getMessage());
            ret = false;
        } finally {
            try {
                if (bw != null)
                    bw.close();
                if (osw != null)
                    osw.close();
                if (fos != null)
                    fos.close();
            } catch (Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Replaces the dictionary with the lines of a file written by dumpUrl. The lock is held for
     * the whole import. clear and setLastModifiedTimeInUtc lock again, which succeeds because a
     * ReentrantLock counts holds per thread. Words that are empty or 72 characters or longer are
     * skipped without failing the import.
     */
    public boolean importUrl(String fileName) {

        boolean ret = false;
        if (mDict == null) {
            return ret;
        }

        if (!mDict.lock()) {
            return ret;
        }

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        // lastModified gives 0 for a missing file, but FileInputStream then throws before clear
        // runs, so the dictionary is left unchanged.
        Date lastModifiedTime = new Date(new File(fileName).lastModified());
        try {
            // The dictionary is emptied once the file is open. A line with a non-numeric field then ends the
            // import with false, and the lines read before it stay in place. The changes stay in
            // memory until save() runs.
            fis = new FileInputStream(fileName);
            if (!mDict.clear()) {
                return ret;
            }
            // Set before the inserts, because updateWordWithinProtectedBlock raises the time to
            // any newer entry timestamp.
            mDict.setLastModifiedTimeInUtc(lastModifiedTime);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // split drops trailing empty fields, so "abc\t5\t" counts as two fields with flags
                // 0.
                String[] arr = line.split("\t");
                if (!(arr.length == 2 || arr.length == 3))
                    continue;
                long timestamp = Long.parseLong(arr[1]);
                long flags = 0;
                if (arr.length == 3) {
                    flags = Long.parseLong(arr[2]);
                }
                mDict.updateWordWithinProtectedBlock(arr[0], timestamp, flags);
            }
            ret = true;
        } catch (Exception ex) {
            Logger.e(LOG_TAG, ex.getMessage());
        } finally {
            // Runs on every path after a successful lock, including the early return when clear
            // fails.
            mDict.unlock();
            try {
                if (br != null)
                    br.close();
                if (isr != null)
                    isr.close();
                if (fis != null)
                    fis.close();
            } catch (Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
            }
        }
        return ret;
    }

	/**
	 * Compares only the first mMaxSize characters, so with mMaxSize equal to a key's length, every
	 * entry that starts with the key compares equal to it. For example, against key "ab" the
	 * entries "ab" and "abd" give 0 and "b" gives 1.
	 */
	private static class EntryComparator implements Comparator<EUDXDict.Entry>{
		
		private int mMaxSize;
		
		public EntryComparator(int maxSize) {
			
			mMaxSize = maxSize;
		}
		
		@Override
		public int compare(EUDXDict.Entry x, EUDXDict.Entry y) {
	    	
	    	int i;
	    	for (i = 0; i < x.mContent.length() && i < y.mContent.length() && i < mMaxSize; ++i) {
	    		if (x.mContent.charAt(i) < y.mContent.charAt(i))
	    			return -1;
	    		if (x.mContent.charAt(i) > y.mContent.charAt(i))
	    			return 1;
	    	}
	    	// The first mMaxSize characters agree, so the strings are equal here even if their
	    	// lengths differ.
	    	if (i == mMaxSize)
	    		return 0;
	    	// A string that is a prefix of the other sorts first. For example "abc" against key
	    	// "abcd" gives 3 - 4 = -1.
	    	return x.mContent.length() - y.mContent.length();
	    }
	}
	
	/**
	 * Orders entries by ascending mTimestamp; Std.partialSort puts the greatest first, so the
	 * most recent entry leads.
	 */
	private static class EntryComparatorWithTimestamp implements Comparator<EUDXDict.Entry>{
		
		public EntryComparatorWithTimestamp() {
		}
		
		@Override
		public int compare(EUDXDict.Entry x, EUDXDict.Entry y) {
			
			long tmp = x.mTimestamp - y.mTimestamp;
			
			if (tmp < 0) {
				return -1;
			} else if (tmp > 0) {
				return 1;
			}
			
			return 0;
	    }
	}

	/**
	 * Slots [0, mEntryCount) of mEntries hold the live entries in ascending char order with no
	 * duplicates. Slots past that are null or stale and are never read. Methods named
	 * WithinProtectedBlock take no lock and expect the caller to hold mLock.
	 */
	public static class EUDXDict {
		
		/**
		 * First int of the file. A file without it is rejected on load.
		 */
		public static final int SIGNATURE = 1480873285;
		
		public static final int VERSION = 2;
		
		/**
		 * Once this many entries exist, a newer word replaces the entry with the oldest timestamp.
		 */
		public static final int MAX_ENTRY_COUNT = 1000;
		
		/**
		 * In memory this means unsaved changes. In a file it means the write did not finish.
		 */
		public static final int DIRTY = 1;
		
		public static final int NOT_DIRTY = 0;
		
		/**
		 * Character slots per entry including the closing '\0', so at most 71 characters are
		 * stored.
		 */
		public static final int MAX_CHAR_COUNT = 72;
		
		/**
		 * 8-byte timestamp, 72 two-byte chars and 8-byte flags: 8 + 144 + 8 = 160 bytes.
		 */
		public static final int ENTRY_SIZE = MAX_CHAR_COUNT * 2 + 16;
		
		/**
		 * Four ints and one long: 4 * 4 + 8 = 24 bytes.
		 */
		public static final int HEADER_SIZE = 24;
		
		/**
		 * 24 + 160 * 1000 = 160024 bytes.
		 */
		public static final int MAX_FILE_SIZE = HEADER_SIZE + ENTRY_SIZE * MAX_ENTRY_COUNT;
		
		/**
		 * Type values held in the low byte of mFlags. query returns only entries whose low byte is
		 * FLAG_URL.
		 */
		public static final int FLAG_URL = 0;
		public static final int FLAG_ID = 1;

		public static final int FLAG_TYPE_MASK = 0xFF;
		
		/**
		 * Milliseconds that lock() waits before giving up.
		 */
		public static final int MUTEX_TIMEOUT = 50;

		public static final long TICKS_AT_EPOCH = 116444736000000000L;

		/**
		 * 10000 ticks per millisecond makes one tick 100 nanoseconds.
		 */
		public static final long TICKS_PER_MILLISECOND = 10000L;
		
		private Header mHeader;
		
		private ArrayList<Entry> mEntries;
		
		private String mFileName;
		
		/**
		 * The backup holds the same content as mFileName and is loaded when the main file is
		 * rejected.
		 */
		private String mBakFileName;
		
		private ReentrantLock mLock;
		
		public EUDXDict(Context context) throws Exception{
			
			// getFileStreamPath resolves the name inside the app's private files directory.
			mFileName = context.getFileStreamPath("kunlun.eudx").getAbsolutePath();
			
			mBakFileName = context.getFileStreamPath("kunlun.eudx.bak").getAbsolutePath();
			
			mLock = new ReentrantLock();
			
			mEntries = new ArrayList<EUDXDict.Entry>(MAX_ENTRY_COUNT);
			
			// Pre-filled with nulls so that set(i, ...) works for any index below MAX_ENTRY_COUNT.
			for (int i = 0; i < MAX_ENTRY_COUNT; ++i)
				mEntries.add(null);
			
			if (!lock()) {
				throw new Exception("Lock failed.");
			}
			try {
				// Load order is main file, then backup, then an empty header.
				if (!tryLoadFile(mFileName)) {
					if (!tryLoadFile(mBakFileName)) {
						mHeader = new Header();
					}
				}
			} catch(Exception ex) {
				// Rethrown so the caller sees the failure. The finally block still releases the
				// lock.
				throw ex;
			} finally {
				unlock();
			}
		}
		
		/**
		 * Waits at most MUTEX_TIMEOUT ms. It returns false on timeout or interrupt, and callers
		 * then return false or an empty list.
		 */
		private boolean lock() {

			boolean ret;
			try {

                ret = mLock.tryLock(MUTEX_TIMEOUT, TimeUnit.MILLISECONDS);

            } catch (Exception ex) {

                Logger.e(LOG_TAG, ex.getMessage());

                ret = false;
            }

            return ret;
		}
		
		/**
		 * Catches the exception ReentrantLock throws when the calling thread does not hold the
		 * lock.
		 */
		private boolean unlock() {
			
			boolean ret;
			try {

                mLock.unlock();

                ret = true;

            } catch (Exception ex) {

                Logger.e(LOG_TAG, ex.getMessage());

                ret = false;
            }

			return ret;
		}
		
		/**
		 * Accepts a file only with the right signature and version, a clean flag, at most 1000
		 * entries and an exact size. For example 3 entries need 24 + 3 * 160 = 504 bytes. mHeader
		 * is replaced even when the file is rejected, which is why the constructor loads again or
		 * builds a new header.
		 */
		private boolean tryLoadFile(String fileName) {
			
			boolean ret = false;
			FileInputStream fis = null;
			FileChannel fc = null;
			try {
				fis = new FileInputStream(fileName);
				fc = fis.getChannel();
				// An empty file makes the header reads throw, which ends in the catch with false.
				MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				mbb.order(ByteOrder.LITTLE_ENDIAN);
				mbb.position(0);
				mHeader = new Header(mbb);
				if (!mHeader.isValidFromFile() || fc.size() != getFileSize(mHeader.mEntryCount))
					return ret;
				// Read in sequence: the Header constructor leaves the position at 24, and each
				// Entry moves it on by 160.
				for (int i = 0; i < mHeader.mEntryCount; ++i) {
					mEntries.set(i, new Entry(mbb));
				}
				ret = true;
			} catch(Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
				ret = false;
			} finally {
				try {
					if (fc != null)
						fc.close();
					if (fis != null)
						fis.close();
				} catch (Exception ex) {
                    Logger.e(LOG_TAG, ex.getMessage());
				}
			}
			return ret;
		}
		
		/**
		 * Only resets the count. Old Entry objects stay in their slots and are overwritten by
		 * later inserts. Marked dirty so the empty state is saved.
		 */
		public boolean clear() {

            boolean ret = false;

            if (lock()) {

                try {

                    mHeader.mDirtyFlag = DIRTY;

                    mHeader.mEntryCount = 0;

                    mHeader.mLastModifiedTime = StdTimestamp.getCurrentTicks();

                    ret = true;

                } catch (Exception ex) {

                    Logger.e(LOG_TAG, ex.getMessage());

                } finally {

                    unlock();
                }
            }

            return ret;
        }
		
		private boolean saveToFile(String fileName) {
			
			boolean ret = false;
			RandomAccessFile fos = null;
			FileChannel fc = null;
			try {
				fos = new RandomAccessFile(fileName, "rw");
				// Sets the exact size, cutting off entries from a longer old file, because
				// tryLoadFile demands an exact size.
				fos.setLength(getFileSize(mHeader.mEntryCount));
				fc = fos.getChannel();
				MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, fc.size());
				mbb.order(ByteOrder.LITTLE_ENDIAN);
				mbb.position(0);
				// mDirtyFlag is DIRTY during a save, so the file stays marked dirty until the
				// entries are on storage.
				mHeader.save(mbb);
				for (int i = 0; i < mHeader.mEntryCount; ++i) {
					mEntries.get(i).save(mbb);
				}
				// Entries are forced to storage before the flag is cleared. A stop between the two
				// forces leaves the file dirty, so tryLoadFile rejects it and the other copy is
				// used.
				fc.force(false);
				mbb.position(0);
				Header.setDirtyFlag(mbb, NOT_DIRTY);
				fc.force(false);
				ret = true;
			} catch(Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
				ret = false;
			} finally {
				try {
					if (fc != null)
						fc.close();
					if (fos != null)
						fos.close();
				} catch (Exception ex) {
                    Logger.e(LOG_TAG, ex.getMessage());
				}
			}
			return ret;
		}
		
		/**
		 * The first dirty test avoids locking when nothing changed. The test is repeated under the
		 * lock. The main file is written fully before the backup starts, so the two are never
		 * half-written at the same time.
		 */
		public boolean save() {
			
			boolean ret = false;
			if (mHeader.mDirtyFlag != DIRTY || !lock())
				return ret;
			try {
				if (mHeader.mDirtyFlag != DIRTY || !mHeader.isValid())
					return ret;
				saveToFile(mFileName);
				saveToFile(mBakFileName);
			    mHeader.mDirtyFlag = NOT_DIRTY;
			    ret = true;
			} catch(Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
				ret = false;
			} finally {
				unlock();
			}
			return ret;
		}
		
		/**
		 * Empty word gives the whole live range. Otherwise it gives the entries that start with
		 * word. For example, in [ab, abc, abd, b] the word "ab" gives [0, 3).
		 */
		private Std.Range findRangeWithinProtectedBlock(String word) {
			
			Std.Range ret;
			if (word.length() == 0) {
				ret = new Std.Range(0, mHeader.mEntryCount);
			} else {
				Entry key = new Entry();
				key.mContent = word;
				ret = Std.equalRange(mEntries, 0, mHeader.mEntryCount, key, new EntryComparator(word.length()));
			}
			return ret;
		}
		
		/**
		 * A word equal to a stored entry keeps the later timestamp and takes the new flags. A new
		 * word is inserted at range.from, which keeps the sort order. Returns true even when a
		 * full dictionary keeps the word out.
		 */
		private boolean updateWordWithinProtectedBlock(String word, long stamp, long flags){
			
			boolean ret = false;
            
            try {
    			// 72 or more characters cannot fit a slot, which holds 71 plus '\0'.
    			if (word.length() >= MAX_CHAR_COUNT || word.length() == 0) {
    				return ret;
    			}
    			int entryCount = mHeader.mEntryCount;
    			if (entryCount > MAX_ENTRY_COUNT)
    				return ret;
    			Std.Range range = findRangeWithinProtectedBlock(word);
    			// Set before the branches, so even a rejected word in a full dictionary makes the
    			// next save write.
    			mHeader.mDirtyFlag = DIRTY;
    			Entry inserted = new Entry();
    			inserted.mContent = word;
    			inserted.mFlags = flags;
    			inserted.mTimestamp = stamp;
    			// An exact match comes first in its range, because shorter prefixes sort first.
    			if (range.from != range.to && mEntries.get(range.from).mContent.equals(word)) {
    				mEntries.get(range.from).mTimestamp = Math.max(mEntries.get(range.from).mTimestamp, stamp);
    				mEntries.get(range.from).mFlags = flags;
    			} else if (entryCount < MAX_ENTRY_COUNT) {
    				// Moves the slots [range.from, entryCount) one place right, starting from the
    				// end so that no entry is overwritten.
    				for (int i = entryCount; i > range.from; --i) {
    					mEntries.set(i, mEntries.get(i - 1));
    				}
    				mEntries.set(range.from, inserted);
    				++mHeader.mEntryCount;
    			} else {
    				// Full: replace the oldest entry if the new one is newer
    				int smallestPt = 0;
    				Entry smallestEntry = mEntries.get(smallestPt);
    				// Strict < keeps the lowest index among equal oldest timestamps.
    				for (int i = 1; i < entryCount; ++i) {
    					if (mEntries.get(i).mTimestamp < smallestEntry.mTimestamp) {
    						smallestPt = i;
    						smallestEntry = mEntries.get(smallestPt);
    					}
    				}
    				if (smallestEntry.mTimestamp < stamp) {
    					// Removing the oldest entry and inserting keep the order. For example,
    					// with oldest at 200 and range.from 500, entries 201..499 move to 200..498
    					// and the word goes to 499. With oldest at 700, entries 500..699 move to
    					// 501..700 and the word goes to 500.
    					if (smallestPt < range.from) {
    						for (int i = smallestPt; i < range.from - 1; ++i) {
    							mEntries.set(i, mEntries.get(i + 1));
    						}
    						mEntries.set(range.from - 1, inserted);
    					} else {
    						for (int i = smallestPt; i > range.from; --i) {
    							mEntries.set(i, mEntries.get(i - 1));
    						}
    						mEntries.set(range.from, inserted);
    					}
    				}
    			}
    			// Never moves the header time backwards, which matters when importUrl supplies old
    			// timestamps.
    			mHeader.mLastModifiedTime = Math.max(mHeader.mLastModifiedTime, stamp);
             
                ret = true;
            } catch(Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
            }
			return ret;
		}

		public boolean updateWord(String word, long standard_stamp, long flags){
			
			boolean ret = false;
			if (!lock())
				return ret;
			try {
				ret = updateWordWithinProtectedBlock(word, standard_stamp, flags);
			} catch(Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
			} finally {
				unlock();
			}
			return ret;
		}
		
		/**
		 * Stamps the word with the current ticks, so a new word always beats older entries when
		 * the dictionary is full.
		 */
		public boolean addWord(String word, long flags){
			
			return updateWord(word, StdTimestamp.getCurrentTicks(), flags);
		}
		
		/**
		 * Needs an exact match. A missing word returns false without marking the dictionary dirty.
		 */
		public boolean deleteWord(String word){
			
			boolean ret = false;
			if (word.length() >= MAX_CHAR_COUNT)
				return ret;
			if (!lock())
				return ret;
			try {
				int entryCount = mHeader.mEntryCount;
				if (entryCount > MAX_ENTRY_COUNT) {
					return ret;
				}
				Std.Range range = findRangeWithinProtectedBlock(word);
				if (range.from == range.to || !mEntries.get(range.from).mContent.equals(word))
					return ret;
				mHeader.mDirtyFlag = DIRTY;
				// Moves later entries one place left and nulls the freed last slot, so the live
				// range stays contiguous.
				for (int i = range.from; i < entryCount - 1; ++i) {
					mEntries.set(i, mEntries.get(i+ 1));
				}
				mEntries.set(entryCount - 1, null);
				--mHeader.mEntryCount;
				mHeader.mLastModifiedTime = StdTimestamp.getCurrentTicks();
				ret = true;
			} catch(Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
				ret = false;
			} finally {
				unlock();
			}
			return ret;
		}
		
		/**
		 * Copies all live entries in sort order. When the lock is busy the list is left untouched.
		 * After locking it is cleared first, so a later failure leaves it empty.
		 */
		public boolean getAllEntries(ArrayList<EUDXDict.Entry> ret) {
			
			boolean success = false;
            
			if (!lock())
				return success;
			try {
				ret.clear();
				if (mHeader.mEntryCount > MAX_ENTRY_COUNT)
					return success;
				Std.Range range = findRangeWithinProtectedBlock("");
				ret.ensureCapacity(range.to - range.from);
				for (int i = range.from; i < range.to; ++i) {
					
					ret.add(mEntries.get(i).clone());
				}
				success = true;
			} catch(Exception ex) {
                Logger.e(LOG_TAG, ex.getMessage());
			} finally {
				unlock();
			}
			return success;
		}
		
		/**
		 * Returns copies of URL entries starting with leading, at most max_count of them. An exact
		 * match stays first and the rest are ordered by EntryComparatorWithTimestamp. Failure of
		 * any kind gives an empty list, never null.
		 */
		public ArrayList<Entry> query(String leading, int max_count) {
			
            ArrayList<Entry> ret;

			if (!lock()) {

				ret = new ArrayList<EUDXDict.Entry>();

                return ret;
            }


			try {
				// Stored content has at most 71 characters, so a longer prefix cannot match.
				if (leading.length() >= MAX_CHAR_COUNT) {

                    ret = new ArrayList<EUDXDict.Entry>();

                    return ret;
                }
				if (mHeader.mEntryCount > MAX_ENTRY_COUNT) {

                    ret = new ArrayList<EUDXDict.Entry>();

                    return ret;
                }
				Std.Range range = findRangeWithinProtectedBlock(leading);
				ret = new ArrayList<EUDXDict.Entry>(range.to - range.from);
				for (int i = range.from; i < range.to; ++i) {
					
					Entry entry = mEntries.get(i);
					
					if ((entry.mFlags & FLAG_TYPE_MASK) == FLAG_URL) { // only return url
						
						ret.add(entry.clone());
					}
				}
				if(ret.size() > 0){
					int currentPt = 0;
					// An exact match is first in the range and is kept at index 0, outside the
					// timestamp ordering.
					if(ret.get(currentPt).mContent.equals(leading) && leading.length() != 0)
						++currentPt;
					int restCount = ret.size() - currentPt;
					// For example, with max_count 1 and an exact match, sortCount is at most 1 and
					// the trim below leaves only the exact match.
					int sortCount = Math.min(restCount, Math.min(max_count, SORTED_COUNT));
					if (sortCount > 0) {
						Std.partialSort(ret, currentPt, sortCount, ret.size(), new EntryComparatorWithTimestamp());
					}
				}
				if(ret.size() > max_count){
					for(int i = ret.size() - 1; i >= max_count; --i){
						ret.remove(i);
					}
				}

			} catch(Exception ex) {

                Logger.e(LOG_TAG, ex.getMessage());
				
				ret = new ArrayList<EUDXDict.Entry>();

			} finally {

				unlock();
			}

			return ret;
		}

		/**
		 * Marks the header dirty so the new time is written by the next save.
		 */
		public boolean setLastModifiedTimeInUtc(Date date) {
			
			boolean ret = false;
            if (lock()) {
                try {
                    mHeader.mDirtyFlag = DIRTY;
                    mHeader.mLastModifiedTime = StdTimestamp.getStandardTicks(date);
                    ret = true;
                } catch (Exception ex) {
                    Logger.e(LOG_TAG, ex.getMessage());
                } finally {
                    unlock();
                }
            }
            return ret;
		}

		/**
		 * Fills the given Date in place, because the return value only reports success.
		 */
		public boolean getLastModifiedTimeInUtc(Date date) {
			
			boolean ret = false;
            if (lock()) {
                try {
                    long t = mHeader.mLastModifiedTime;
                    date.setTime(StdTimestamp.fromStandardTicks(t).getTime());
                    ret = true;
                } catch (Exception ex) {
                    Logger.e(LOG_TAG, ex.getMessage());
                } finally {
                    unlock();
                }
            }
            return ret;
        }
		
		public static int getFileSize(int entryCount) {
			
			return EUDXDict.HEADER_SIZE + entryCount * EUDXDict.ENTRY_SIZE;
		}
		
		/**
		 * Byte layout: signature at 0, version at 4, dirty flag at 8, entry count at 12 and the
		 * long time at 16.
		 */
		private static class Header {
			
			public int mSignature;
			public int mVersion;
			public int mDirtyFlag;
			public int mEntryCount;
			public long mLastModifiedTime;
			
			public Header() {
				
				mSignature = EUDXDict.SIGNATURE;
				mVersion = EUDXDict.VERSION;
				mDirtyFlag = EUDXDict.NOT_DIRTY;
				mEntryCount = 0;
				mLastModifiedTime = StdTimestamp.getCurrentTicks();
			}
			
			/**
			 * Reads with absolute offsets, then leaves the position at the first entry.
			 */
			public Header(ByteBuffer buffer) {
				
				mSignature = getSignature(buffer);
				mVersion = getVersion(buffer);
				mDirtyFlag = getDirtyFlag(buffer);
				mEntryCount = getEntryCount(buffer);
				mLastModifiedTime = getLastModifiedTime(buffer);
				buffer.position(EUDXDict.HEADER_SIZE);
			}
			
			/**
			 * A dirty flag in a file means the write did not finish, so only NOT_DIRTY is
			 * accepted.
			 */
			public boolean isValidFromFile() {
				
				return mSignature == EUDXDict.SIGNATURE && mVersion == EUDXDict.VERSION && mDirtyFlag == EUDXDict.NOT_DIRTY && mEntryCount <= EUDXDict.MAX_ENTRY_COUNT;
			}
			
			/**
			 * Accepts both flag values, because save checks the in-memory header while it is
			 * DIRTY.
			 */
			public boolean isValid() {
				
				return mSignature == EUDXDict.SIGNATURE && mVersion == EUDXDict.VERSION && (mDirtyFlag == EUDXDict.NOT_DIRTY || mDirtyFlag == EUDXDict.DIRTY) && mEntryCount <= EUDXDict.MAX_ENTRY_COUNT;
			}
			
			public void save(ByteBuffer buffer) {
				
				setSignature(buffer, mSignature);
				setVersion(buffer, mVersion);
				setDirtyFlag(buffer, mDirtyFlag);
				setEntryCount(buffer, mEntryCount);
				setLastModifiedTime(buffer, mLastModifiedTime);
				buffer.position(EUDXDict.HEADER_SIZE);
			}
			
			public static final int SIGNATURE_OFFSET = 0;
			
			public static int getSignature(ByteBuffer buffer) {
				return buffer.getInt(SIGNATURE_OFFSET);
			}
			
			public static void setSignature(ByteBuffer buffer, int value) {
				buffer.putInt(SIGNATURE_OFFSET, value);
			}

			public static final int VERSION_OFFSET = SIGNATURE_OFFSET + 4;

			public static int getVersion(ByteBuffer buffer) {
				return buffer.getInt(VERSION_OFFSET);
			}
			
			public static void setVersion(ByteBuffer buffer, int value) {
				buffer.putInt(VERSION_OFFSET, value);
			}
			
			public static final int DIRTY_FLAG_OFFSET = VERSION_OFFSET + 4;
			
			public static int getDirtyFlag(ByteBuffer buffer) {
				return buffer.getInt(DIRTY_FLAG_OFFSET);
			}
			
			public static void setDirtyFlag(ByteBuffer buffer, int value) {
				buffer.putInt(DIRTY_FLAG_OFFSET, value);
			}
			
			public static final int ENTRY_COUNT_OFFSET = DIRTY_FLAG_OFFSET + 4;
			
			public static int getEntryCount(ByteBuffer buffer) {
				return buffer.getInt(ENTRY_COUNT_OFFSET);
			}
			
			public static void setEntryCount(ByteBuffer buffer, int value) {
				buffer.putInt(ENTRY_COUNT_OFFSET, value);
			}
			
			public static final int LAST_MODIFIED_TIME_OFFSET = ENTRY_COUNT_OFFSET + 4;
			
			public static long getLastModifiedTime(ByteBuffer buffer) {
				return buffer.getLong(LAST_MODIFIED_TIME_OFFSET);
			}
			
			public static void setLastModifiedTime(ByteBuffer buffer, long value) {
				buffer.putLong(LAST_MODIFIED_TIME_OFFSET, value);
			}
		}
		
		/**
		 * Byte layout inside each 160-byte slot: timestamp at 0, content at 8 and flags at 152.
		 */
		public static class Entry {
			
			public long mTimestamp;
			public String mContent;
			public long mFlags;
			
			public Entry() {
			}
			
			/**
			 * Reads the slot at the current position and moves to the next slot.
			 */
			public Entry(ByteBuffer buffer) {
				int baseAddress = buffer.position();
				mTimestamp = getTimestamp(buffer, baseAddress);
				mContent = getContent(buffer, baseAddress);
				mFlags = getFlags(buffer, baseAddress);
				buffer.position(baseAddress + ENTRY_SIZE);
			}
			
			/**
			 * Addresses the slot by index. Unlike the other constructor it does not set the
			 * position afterwards, which getContent leaves just past the characters it read.
			 */
			public Entry(ByteBuffer buffer, int index) {
				int baseAddress = HEADER_SIZE + index * ENTRY_SIZE;
				mTimestamp = getTimestamp(buffer, baseAddress);
				mContent = getContent(buffer, baseAddress);
				mFlags = getFlags(buffer, baseAddress);
			}
			
			/**
			 * Callers get separate Entry objects, so changing mTimestamp or mFlags on a result
			 * does not touch the dictionary.
			 */
			@SuppressWarnings("CloneDoesntCallSuperClone")

            @Override
			public Entry clone() {
				
				Entry e = new Entry();
				
				e.mTimestamp = mTimestamp;
				e.mContent = mContent;
				e.mFlags = mFlags;
				
				return e;
			}
			
			public void save(ByteBuffer buffer) {
				
				int baseAddress = buffer.position();
				setTimestamp(buffer, baseAddress, mTimestamp);
				setContent(buffer, baseAddress, mContent);
				setFlags(buffer, baseAddress, mFlags);
				buffer.position(baseAddress + ENTRY_SIZE);
			}
			
			public static final int TIMESTAMP_OFFSET = 0;
			
			public static long getTimestamp(ByteBuffer buffer, int baseAddress) {
				return buffer.getLong(baseAddress + TIMESTAMP_OFFSET);
			}
			
			public static void setTimestamp(ByteBuffer buffer, int baseAddress, long value) {
				buffer.putLong(baseAddress + TIMESTAMP_OFFSET, value);
			}
			
			public static final int CONTENT_OFFSET = TIMESTAMP_OFFSET + 8;
			
			/**
			 * Reads until '\0' or 72 characters, whichever comes first.
			 */
			public static String getContent(ByteBuffer buffer, int baseAddress) {
				StringBuffer sb = new StringBuffer();
				buffer.position(baseAddress + CONTENT_OFFSET);
				for (int i = 0; i < MAX_CHAR_COUNT; ++i) {
					char c = buffer.getChar();
					if (c == '\0') {
						break;
					}
					sb.append(c);
				}
				return sb.toString();
			}
			
			/**
			 * Writes at most 71 characters and always a closing '\0'. Bytes after the '\0' keep
			 * what they held before.
			 */
			public static void setContent(ByteBuffer buffer, int baseAddress, String value) {
				buffer.position(baseAddress + CONTENT_OFFSET);
				int length = Math.min(MAX_CHAR_COUNT - 1, value.length());
				for (int i = 0; i < length; ++i) {
					buffer.putChar(value.charAt(i));
				}
				buffer.putChar('\0');
			}
			
			/**
			 * 8 + 2 * 72 = 152, leaving the last 8 bytes of the slot for the flags.
			 */
			public static final int FLAGS_OFFSET = CONTENT_OFFSET + 2 * MAX_CHAR_COUNT;
			
			public static long getFlags(ByteBuffer buffer, int baseAddress) {
				return buffer.getLong(baseAddress + FLAGS_OFFSET);
			}
			
			public static void setFlags(ByteBuffer buffer, int baseAddress, long value) {
				buffer.putLong(baseAddress + FLAGS_OFFSET, value);
			}
		}
	}
}
