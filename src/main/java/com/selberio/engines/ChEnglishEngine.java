/*
 * Offers English word candidates from a lexicon asset that a background thread decodes into
 * mWords. The constructor starts that load and ties two settings to mAppendString and
 * mCandEnabledSetting, and onResume restarts the load whenever the list is still empty.
 * getCandidates waits briefly for the loader and then takes one of two paths. On a full keyboard
 * it takes the block of words whose first letters match the typed text. In nine-grid mode it
 * narrows ranges digit by digit using phone-keypad letter groups. Both paths rank by mProb, cap
 * the list at MAX_CANDIDATE_NUMBER and carry the typed upper-case flags onto each candidate
 * through mapUpperCase.
 */
package com.selberio.engines;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.selberio.candidates.ICandidate;
import com.selberio.candidates.MainCandidate;
import com.selberio.ime.KeyboardManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.Logger;
import com.selberio.util.Std;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

public class ChEnglishEngine extends BaseMainEngine {
    private final static String LOG_TAG = EnglishEngine.class.getSimpleName();

    /**
     * Cap on candidates returned per query; in nine-grid mode exact-length and longer words share
     * this one limit.
     */
    private static final int MAX_CANDIDATE_NUMBER = 300;
    /**
     * Bound used to build the middle index passed to Std.partialSort in both search paths.
     */
    private static final int SORTED_COUNT = 10;

    /**
     * Assigned as a whole list by loadDict, so readers on other threads see either null or a fully
     * built list, never one being filled.
     */
    private volatile ArrayList<LexiconWord> mWords;

    /**
     * Loader thread; getCandidates joins it while it is not TERMINATED, and checkThreadStatus
     * replaces it once it has finished.
     */
    private Thread mThread = null;

    // text appended after committing an english string (a space or nothing)
    private String mAppendString = " ";

    // whether english candidate should be enabled under full keyboard mode
    // global setting parameter, initialized in constructor, changes when the setting was changed
    private boolean mCandEnabledSetting = true;

    public ChEnglishEngine(Context context, KeyboardManager parent) {
        super(context, parent);
        initialization();

        SettingMgr.SettingMgrImpl setMgr = SettingMgr.getInstance();
        // Both flags are parsed from setting strings; any text other than "true" (ignoring case)
        // reads as false.
        mAppendString = Boolean.parseBoolean(setMgr.getValue(SettingField.AUTO_APPEND_SPACE)) ? " " : "";
        mCandEnabledSetting = Boolean.parseBoolean(setMgr.getValue(SettingField.ENGLISH_CANDIDATE));

        // register settings changed event.
        SettingMgr.ValueChangedListener listener = new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                // Only boolean values are applied; any other type leaves the appended text
                // unchanged.
                if (type == boolean.class) {
                    mAppendString = Boolean.parseBoolean(newValue) ? " " : "";
                }
            }
        };
        setMgr.addListener(SettingField.AUTO_APPEND_SPACE, listener);

        listener = new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mCandEnabledSetting = Boolean.parseBoolean(newValue);
                    // Enabling resumes, which also reloads the lexicon if it is still empty;
                    // disabling suspends only outside nine-grid mode, because candidatesEnabled
                    // keeps candidates on in nine-grid regardless of this setting.
                    if (mCandEnabledSetting) {
                        onResume();
                    } else if (!isNinegridMode()) {
                        onSuspend();
                    }

                } else {
                    Logger.e(LOG_TAG, "Invalid parameter type for ENGLISH_CANDIDATE");
                }
            }

        };
        setMgr.addListener(SettingField.ENGLISH_CANDIDATE, listener);
    }

    /**
     * Starts a load only when no words are present, so a load that ended with an empty list is
     * retried on a later call; a thread already past NEW is not started again, since Thread.start
     * throws on a second call.
     */
    private void initialization() {
        if (mWords == null || mWords.size() == 0) {
            checkThreadStatus();
            if (mThread.getState() == Thread.State.NEW) {
                mThread.start();
            }
        }
    }

    /**
     * A Thread cannot be restarted, so a finished one is replaced with a fresh thread running
     * initLexicon.
     */
    private void checkThreadStatus() {
        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
            mThread = new Thread(initLexicon);
        }
    }

    /**
     * Copies the whole asset into a heap buffer sized from the descriptor length and rewinds it to
     * position 0; I/O errors become a plain Exception, which loadDict turns into an empty lexicon.
     */
    private ByteBuffer loadFromAssetFile(AssetFileDescriptor afd) throws Exception {
        FileInputStream fs = null;
        FileChannel channel = null;
        ByteBuffer mbb;


        try {
            fs = afd.createInputStream();
            channel = fs.getChannel();
            mbb = ByteBuffer.allocate((int) afd.getLength());

            // read returns 0 once the buffer has no room left and -1 at end of stream, so the loop
            // stops on either.
            while (channel.read(mbb) > 0) {
            }

            ((Buffer) mbb).position(0);
        } catch (IOException e) {
            throw new Exception("Read file failed.");
        } finally {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mbb;
    }

    private void loadDict() {
        try {
            // The asset's bytes are parsed as the little-endian layout that loadEnglishLexicon
            // reads.
            AssetFileDescriptor afd = mAppContext.getAssets().openFd("chEnglish.png");
            ByteBuffer lexiconData = loadFromAssetFile(afd);
            lexiconData.order(ByteOrder.LITTLE_ENDIAN);
            ArrayList<LexiconWord> words = new ArrayList<>();
            loadEnglishLexicon(lexiconData, words);
            mWords = words;

        } catch (OutOfMemoryError e) {
            mWords = new ArrayList<>();
            System.gc();
            System.runFinalization();
        } catch (Exception e) {
            mWords = new ArrayList<>();
        }
    }

    /**
     * Body of every loader thread created by checkThreadStatus.
     */
    final Runnable initLexicon = new Runnable() {
        @Override
        public void run() {
            loadDict();
        }
    };

    @Override
    public boolean isValidTyping(String inputString) {
        return true;
    }

    @Override
    public void setKeyboardType(boolean isNinegrid) {
        // Switching into nine-grid resumes the engine because nine-grid always shows candidates;
        // leaving it does nothing here.
        mIsNinegrid = isNinegrid;
        if (mIsNinegrid) {
            onResume();
        }
    }

    @Override
    public boolean candidatesEnabled(boolean enabledByEditor) {
        // Nine-grid forces candidates on, but the editor can still veto them.
        return (mCandEnabledSetting || isNinegridMode()) && enabledByEditor;
    }

    /**
     * Runs a full query and returns the first of the top three candidates whose text equals the
     * input ignoring case, or null if none does or no lexicon is loaded.
     */
    public ICandidate GetExactWord(String inputString, boolean[] ifUpperCase) {
        List<ICandidate> cands = getCandidates(inputString, ifUpperCase);
        if (cands != null) {
            for (int i = 0; i < Math.min(3, cands.size()); i++) {
                ICandidate cand = cands.get(i);
                if (cand != null &&
                        cand.getCandidateValue()
                            .equalsIgnoreCase(inputString)) {
                    return cand;
                }
            }
        }

        return null;
    }

    @Override
    public List<ICandidate> getCandidates(String inputString, boolean[] ifUpperCase) {
        if (mThread != null && mThread.getState() != Thread.State.TERMINATED) {
            try {
                // wait for thread completion or timeout, in case of conflict with initializing in the
                // mThread
                mThread.join(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        List<ICandidate> cands = null;
        int i, n;

        // If the loader is still running after the wait, the list is still null or empty here, and
        // the query returns null rather than blocking longer.
        if (mWords == null || mWords.size() == 0) {
            return cands;
        }

        n = mWords.size();
        if (n == 0) {
            return cands;
        }
        boolean anyUpperCase = false;
        // Only flags within the input's length count; for example, input "ab" with flags {false,
        // false, true} is treated as all lower case.
        for (i = 0; i < inputString.length() && i < ifUpperCase.length; i++) {
            if (ifUpperCase[i]) {
                anyUpperCase = true;
                break;
            }
        }
        // Probe word for the range searches below; its score plays no part in the comparisons.
        LexiconWord val = new LexiconWord(inputString, 0);

        if (!mIsNinegrid) {
            // Every word whose first inputString.length() letters equal the input, ignoring case,
            // compares equal to the probe, so the range holds all completions of the typed prefix.
            // With input "th", "the" compares equal, while "t" compares lower because it ends
            // first.
            LexiconWordComparator comp = new LexiconWordComparator(inputString.length());
            Std.Range r = Std.equalRange(mWords, 0, n, val, comp);

            ArrayList<LexiconWord> result = null;

            try {
                // The range is copied, so the partial sort below reorders a private list and not
                // mWords.
                result = new ArrayList<LexiconWord>(mWords.subList(r.from, r.to));
            } catch (ConcurrentModificationException e) {
                return cands;
            }
            // An empty or inverted range gives zero matches.
            int resultSize = r.to - r.from < 0 ? 0 : r.to - r.from;

            if (resultSize > 0) {
                i = 0;
                // If the first match is spelled like the input ignoring case, it stays first and
                // score sorting starts at index 1.
                if (String.valueOf(result.get(0).mOriginalCase).equalsIgnoreCase(inputString)) {
                    i++;
                }

                // Example: with 25 matches and an exact first one, i = 1 and mid = min(9, 24) = 9,
                // so partialSort gets (1, 9, 25); with 4 matches and no exact one, mid = min(10,
                // 4) = 4.
                int mid = Math.min(SORTED_COUNT - i, resultSize - i);
                Std.partialSort(result, i, mid, resultSize, new LexiconWordScoreComparator());
            }

            cands = new ArrayList<ICandidate>(resultSize);

            for (i = 0; i < resultSize && i < MAX_CANDIDATE_NUMBER; i++) {
                String candidate = String.valueOf(result.get(i).mOriginalCase);
                if (anyUpperCase) {
                    cands.add(new MainCandidate(mapUpperCase(candidate, ifUpperCase)));
                } else {
                    cands.add(new MainCandidate(candidate));
                }
            }
        } else {
            // Nine-grid: each typed digit narrows a set of index ranges, starting from the whole
            // lexicon.
            ArrayList<Std.Range> sourceRanges = new ArrayList<Std.Range>();
            sourceRanges.add(new Std.Range(0, n));

            for (i = 0; i < inputString.length(); i++) {
                ArrayList<Std.Range> resultRanges = new ArrayList<Std.Range>();

                // Ranges are first split into blocks sharing the letter at position i-1, so the
                // digit search at position i runs on blocks whose earlier letters agree.
                for (Std.Range range : breakRangesForNineKey(sourceRanges, i)) {
                    // The digit comparator maps a word's letter at i to its keypad digit and
                    // compares it with the typed character at i; words too short to reach i sort
                    // before every other word.
                    Std.Range xRange = Std.equalRange(mWords, range.from, range.to, val,
                                              new LexiconWordComparatorWithNineKey(i));
                    resultRanges.add(xRange);
                }

                sourceRanges = resultRanges;
            }

            // Matches whose length equals the number of typed keys go first; longer words follow
            // as completions.
            ArrayList<LexiconWord> exactWords = new ArrayList<LexiconWord>();
            ArrayList<LexiconWord> leadingWords = new ArrayList<LexiconWord>();
            int count = 0;

            for (Std.Range range : sourceRanges) {
                count +=  (range.to - range.from);
            }

            leadingWords.ensureCapacity(count);

            for (Std.Range range : sourceRanges) {
                for (i = range.from; i < range.to; ++i) {
                    if (mWords.get(i).mOriginalCase.length == inputString.length()) {
                        exactWords.add(mWords.get(i));
                    } else {
                        leadingWords.add(mWords.get(i));
                    }
                }
            }

            // Reverse of the score order: exact-length words come lowest mProb (the most frequent
            // words) first, the same order that Std.partialSort gives the leading words below.
            Collections.sort(exactWords, new LexiconWordReverseScoreComparator());
            // mid caps how many leading words partialSort is asked to rank; 40 leading words give
            // mid = 10, and 3 give 3.
            int mid = Math.min(SORTED_COUNT, leadingWords.size());
            Std.partialSort(leadingWords, 0, mid, leadingWords.size(), new LexiconWordScoreComparator());
            cands = new ArrayList<ICandidate>(MAX_CANDIDATE_NUMBER);

            // Exact-length words fill the list first, and leading words get what is left of the
            // 300 slots; for example, 280 exact words leave room for 20.
            for (i = 0; i < exactWords.size() && i < MAX_CANDIDATE_NUMBER; i++) {
                if (anyUpperCase) {
                    cands.add(new MainCandidate(
                        mapUpperCase(String.valueOf(exactWords.get(i).mOriginalCase), ifUpperCase)));
                } else {
                    cands.add(new MainCandidate(
                        String.valueOf(exactWords.get(i).mOriginalCase)));
                }
            }

            for (i = 0;
                    i < leadingWords.size() && i < MAX_CANDIDATE_NUMBER - exactWords.size();
                    i++) {
                if (anyUpperCase) {
                    cands.add(new MainCandidate(
                        mapUpperCase(String.valueOf(leadingWords.get(i).mOriginalCase), ifUpperCase)));
                } else {
                    cands.add(new MainCandidate(
                        String.valueOf(leadingWords.get(i).mOriginalCase)));
                }
            }
        }

        return cands;
    }

    /**
     * Splits each range into runs of words that share, ignoring case, the letter at index-1, and
     * drops words too short to hold a letter at index. Index 0 has no earlier letter, so the
     * ranges come back unchanged.
     */
    private ArrayList<Std.Range> breakRangesForNineKey(ArrayList<Std.Range> ranges, int index) {
        if (index > 0) {
            final int targetIndex = index - 1;
            ArrayList<Std.Range> ret = new ArrayList<Std.Range>();

            for (Std.Range range : ranges) {
                int start = range.from;

                while (start < range.to) {
                    LexiconWord word = mWords.get(start);

                    // This word has no letter at index, so the search skips ahead to the
                    // upperBound position by length without adding a range.
                    if (word.mOriginalCase.length <= index) {
                        start = Std.upperBound(mWords, start, range.to, word,
                            new Comparator<LexiconWord>() {
                                @Override
                                public int compare(LexiconWord x, LexiconWord y) {
                                    return x.mOriginalCase.length - y.mOriginalCase.length;
                                }
                            });
                    } else {
                        // End of the run sharing this word's letter at targetIndex; a word too
                        // short for targetIndex compares lower, as in the digit comparator.
                        int end = Std.upperBound(mWords, start, range.to, word,
                            new Comparator<LexiconWord>() {
                                @Override
                                public int compare(LexiconWord x, LexiconWord y) {
                                    return targetIndex >= x.mOriginalCase.length ? -1
                                        : targetIndex >= y.mOriginalCase.length ? 1 :
                                            Character.toLowerCase(x.mOriginalCase[targetIndex])
                                        - Character.toLowerCase(y.mOriginalCase[targetIndex]);
                                }
                            });
                        ret.add(new Std.Range(start, end));
                        start = end;
                    }
                }
            }

            ranges = ret;
        }

        return ranges;
    }

    @Override
    public String getNewComposing(StringBuilder currentComposing, StringBuilder newTyping) {
        // Composing becomes just the latest typing; currentComposing is not used.
        return newTyping.toString();
    }

    @Override
    public String onSelectCandidate(String composing, List<String> composingComponents, ICandidate cand) {
        // do nothing
        return composing;
    }

    @Override
    public String getAppendCandidate() {
        // Either one space or an empty string, kept in step with AUTO_APPEND_SPACE by the
        // constructor's listener.
        return mAppendString;
    }

    @Override
    public boolean showComposing() {
        return false;
    }

    @Override
    public void onSuspend() {
        super.onSuspend();
    }

    @Override
    public void onResume() {
        // Reloads before resuming if the lexicon is empty, for example after a failed load.
        if (mWords == null || mWords.size() == 0) {
            initialization();
        }
        super.onResume();
    }

    /**
     * One lexicon entry: the spelling as stored plus a 7-bit score.
     */
    private static class LexiconWord implements Comparator<LexiconWord> {
        public char[] mOriginalCase;

        // Absolute score
        public byte mProb;

        public LexiconWord(String word, float prob) {
            mOriginalCase = word.toCharArray();
            // The probability is scaled by 128 and masked to 7 bits; for example, 0.5 gives 64.
            mProb = (byte) ((int) (prob * 128f) & 0x7F);
        }

        @Override
        public int compare(LexiconWord w1, LexiconWord w2) {
            return String.valueOf(w1.mOriginalCase)
                .compareToIgnoreCase(String.valueOf(w2.mOriginalCase));
        }
    }

    /**
     * Orders words ignoring case on at most mMaxSize leading letters. Two words that agree on
     * mMaxSize letters compare equal; otherwise, after a shared prefix, the shorter word is lower.
     */
    private static class LexiconWordComparator implements Comparator<LexiconWord> {
        private int mMaxSize;

        public LexiconWordComparator(int maxSize) {
            mMaxSize = maxSize;
        }

        @Override
        public int compare(LexiconWord x, LexiconWord y) {
            int xLen = x.mOriginalCase.length;
            int yLen = y.mOriginalCase.length;

            String xLower = String.valueOf(x.mOriginalCase).toLowerCase(Locale.US);
            String yLower = String.valueOf(y.mOriginalCase).toLowerCase(Locale.US);

            int index = 0;
            while (index < xLen && index < yLen && index < mMaxSize) {
                if (xLower.charAt(index) < yLower.charAt(index)) {
                    return -1;
                } else if (xLower.charAt(index) > yLower.charAt(index)) {
                    return 1;
                }
                index++;
            }

            // Example with mMaxSize 3: "cat" vs "cats" stops at index 3 and returns 0, while "ca"
            // vs "cat" stops at index 2 and returns 2 - 3 = -1.
            return index == mMaxSize ? 0 : xLen - yLen;
        }
    }

    private static class LexiconWordScoreComparator implements Comparator<LexiconWord> {
        @Override
        public int compare(LexiconWord x, LexiconWord y) {
            return CompareLexiconWordByScore(x, y);
        }
    }

    private static class LexiconWordReverseScoreComparator implements Comparator<LexiconWord> {
        @Override
        public int compare(LexiconWord x, LexiconWord y) {
            return -CompareLexiconWordByScore(x, y);
        }
    }

    /**
     * Higher mProb sorts first; scores 90 and 40 give -1, so the 90 word leads. The reversed
     * comparator puts lower scores first.
     */
    private static int CompareLexiconWordByScore(LexiconWord x, LexiconWord y) {
        float p = x.mProb - y.mProb;
        return p > 0 ? -1 : p < 0 ? 1 : 0;
    }

    private static class LexiconWordComparatorWithNineKey implements Comparator<LexiconWord> {
        private int mIndex;

        public LexiconWordComparatorWithNineKey(int index) {
            mIndex = index;
        }

        @Override
        public int compare(LexiconWord x, LexiconWord y) {
            // A word whose length is at most mIndex has no letter there and is ranked below the
            // other word.
            return x.mOriginalCase.length <= mIndex ? -1 :
                y.mOriginalCase.length <= mIndex ? 1 :
                getDigit(Character.toLowerCase(x.mOriginalCase[mIndex]))
                - getDigit(Character.toLowerCase(y.mOriginalCase[mIndex]));
        }

        /**
         * Maps a letter to its telephone keypad digit: a-c give '2', d-f '3', through p-s '7', t-v
         * '8' and w-z '9'. Digits and characters above 'z' pass through, and other characters
         * below 'a' give '0'. For example, 'n' gives 13 / 3 + 50 = 54, which is '6'.
         */
        private char getDigit(char x) {
            if ((x >= '0' && x <= '9') || x > 'z') {
                return x;
            }

            if (x < 'a') {
                return '0';
            } else if (x < 'p') {
                return (char) ((x - 'a') / 3 + 50);
            } else if (x < 't') {
                return '7';
            } else if (x < 'w') {
                return '8';
            } else {
                return '9';
            }
        }
    }

    /**
     * Layout, little-endian: a 4-byte word count, one size byte per word, then one record per word
     * holding a 4-byte float probability followed by the word's ASCII bytes. Size bytes are read
     * by absolute index, while records are read from a running offset.
     */
    private static ArrayList<LexiconWord> loadEnglishLexicon(ByteBuffer mbb,
            ArrayList<LexiconWord> list) {
        try {
            mbb.order(ByteOrder.LITTLE_ENDIAN);

            int wordCount = mbb.getInt();

            int sizeStart = Integer.SIZE / Byte.SIZE;
            // Records start right after the size table, at 4 + wordCount bytes; for example, 1000
            // words put the first record at offset 1004.
            int dataStart = sizeStart + wordCount * Byte.SIZE / Byte.SIZE;

            for (int i = 0; i < wordCount; i++) {
                int s = mbb.get(sizeStart) & 0x000000FF;
                float prob = mbb.getFloat(dataStart);
                int wordLength = 0;

                // Record size s covers the float, the word and one more byte that is not read, so
                // s = 10 gives a 5-letter word. Sizes above 128 drop 128 and use ((s - 4) / 2) - 1
                // instead.
                if (s > 128) {
                    s -= 128;
                    wordLength = ((s - 4) / 2) - 1;
                } else {
                    wordLength = (s - 4 - 1);
                }

                byte[] r = new byte[wordLength];

                ((Buffer) mbb).position(dataStart + Float.SIZE / Byte.SIZE);
                mbb.get(r);

                String word = new String(r, "US-ASCII");

                list.add(new LexiconWord(word, prob));

                sizeStart++;
                // The offset advances by the record size, after any 128 was taken off.
                dataStart += s;
            }
        } catch (Exception e) {
            // A parse failure returns a new empty list in place of the caller's list.
            list = new ArrayList<ChEnglishEngine.LexiconWord>();
        }

        return list;
    }

    @Override
    public boolean ifCaplockSupported() {
        return true;
    }

    @Override
    public boolean isMatchWatingTime() {
        return mIsMatchWaitingTime;
    }

    @Override
    public boolean isMatchWatingDate() {
        return mIsMatchWaitingDate;
    }

    @Override
    public void setMatchWatingDate(boolean flag) {
        mIsMatchWaitingDate = flag;
    }

    @Override
    public List<String> getReadingListForSelect() {
        return null;
    }

    @Override
    public boolean getCorrectionEnglish() {
        return false;
    }
}
