/*
 * Supplies English word candidates from a lexicon asset that a background thread loads into an
 * in-memory list. onResume, or switching to the nine-key layout, starts the loader when the list
 * is missing or empty. getCandidates waits briefly for that thread and then reads the shared
 * volatile list. On the full keyboard it finds case-insensitive prefix matches with one range
 * search. On the nine-key layout it narrows the ranges one typed key at a time, comparing key
 * digits. Two settings listeners keep the appended separator and the candidate switch up to date.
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

public class EnglishEngine extends BaseMainEngine {
    /**
     * How many of the best-scored matches get ordered by score; the rest keep lexicon order.
     */
    private static final int SORTED_COUNT = 10;
    /**
     * Upper limit on the candidates returned by one getCandidates call in either layout.
     */
    private static final int MAX_CANDIDATE_NUMBER = 300;
    private static final String LOG_TAG = EnglishEngine.class.getSimpleName();

    /**
     * The loader thread replaces the list in one assignment, so a reader sees either the old list
     * or the complete new one. An empty list means loading failed or has not finished, and the
     * next resume starts loading again.
     */
    private volatile ArrayList<LexiconWord> mWords;
    /**
     * Holds the loader thread; it is rebuilt once terminated so a failed load can be retried.
     */
    private Thread mThread = null;
    /**
     * Returned by getAppendCandidate: a single space when auto-append is on, otherwise an empty
     * string.
     */
    private String mAppendString = " ";

    private boolean mCandEnabledSetting = true;

    /**
     * Creates the English engine and registers listeners for its settings.
     *
     * @param context       The application context
     * @param keyboardMgr   Manager class of input method
     */
    public EnglishEngine(Context context, KeyboardManager keyboardMgr) {
        super(context, keyboardMgr);

        // Set mAppendString according to corresponding setting.
        SettingMgr.SettingMgrImpl setMgr = SettingMgr.getInstance();
        // Both settings are read once here, and the listeners below keep them current afterwards.
        mAppendString = Boolean.parseBoolean(setMgr.getValue(SettingField.AUTO_APPEND_SPACE)) ? " " : "";
        mCandEnabledSetting  = Boolean.parseBoolean(setMgr.getValue(SettingField.ENGLISH_CANDIDATE));

        // Register value changed listener for AUTO_APPEND_SPACE.
        setMgr.addListener(SettingField.AUTO_APPEND_SPACE, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if(type == boolean.class) {
                    mAppendString = Boolean.parseBoolean(newValue) ? " " : "";
                } else {
                     Logger.e(LOG_TAG, "Invalid parameter type for AUTO_APPEND_SPACE");
                }
            }
        });

        // Register value changed listener for ENGLISH_CANDIDATE.
        setMgr.addListener(SettingField.ENGLISH_CANDIDATE, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if(type == boolean.class) {
                    mCandEnabledSetting = Boolean.parseBoolean(newValue);
                    if(mCandEnabledSetting){
                        onResume();
                    } else {
                        // In nine-key mode candidates stay on regardless of this setting (see
                        // candidatesEnabled), so the engine is only suspended on the full
                        // keyboard.
                        if(!isNinegridMode()) {
                            onSuspend();
                        }
                    }
                } else {
                    Logger.e(LOG_TAG, "Invalid parameter type for ENGLISH_CANDIDATE");
                }
            }
        });
    }

    private void initialization(){
        // A thread can be started only once, so checkThreadStatus makes a fresh one after a
        // previous load has finished. The NEW check keeps a load that is already running from
        // being started twice.
        if(mWords == null || mWords.size()==0)
        {
            checkThreadStatus();

            //If the states of the thread are not in the new Status, ignore it
            if(mThread.getState() == Thread.State.NEW)
            {
                mThread.start();
            }
        }
    }
    private void checkThreadStatus()
    {
        // A thread that is still running is kept as it is.
        if(mThread == null || mThread.getState() == Thread.State.TERMINATED)
            mThread = new Thread(initLexicon);

    }

    private ByteBuffer loadFromAssetFile (AssetFileDescriptor fd ) throws Exception {
        FileChannel fc = null;
        ByteBuffer bb =null;
        FileInputStream fs= null;
        try
        {
            fs= fd.createInputStream();
            fc = fs.getChannel();
            // The whole asset is read into one heap buffer, so its length must fit in an int.
            bb = ByteBuffer.allocate((int) fd.getLength());
            // FileChannel.read may return fewer bytes than asked for, so the loop repeats until no
            // more bytes arrive. The buffer is then rewound so parsing starts at its first byte.
            while (fc.read(bb) > 0) {

            }
            ((Buffer) bb).position(0);
        }
        catch (IOException e) {
            throw new Exception("Read file failed.");
        }
        finally
        {
            try {
                fc.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bb;
    }

    final Runnable initLexicon = new Runnable() {
        @Override
        public void run() {
            loadDict();
        }
    };
    private void loadDict() {
        ByteBuffer lexiconData = null;

        try {
            // The lexicon is stored under this asset name and opened through a file descriptor, so
            // it can be read through a channel.
            AssetFileDescriptor fd = mAppContext.getAssets().openFd("english.png");
            lexiconData = loadFromAssetFile(fd);
            // The word count and the scores in the lexicon are read as little-endian values.
            lexiconData.order(ByteOrder.LITTLE_ENDIAN);
            ArrayList<LexiconWord> words = new ArrayList<LexiconWord> ();
            loadEnglishLexicon(lexiconData, words);
            // The list is published only after it is fully built, so readers never see a partly
            // filled lexicon.
            mWords = words;
        } catch (OutOfMemoryError e) {
            // When memory runs out, an empty list is published so that later resumes try to load
            // again.
            mWords = new ArrayList<LexiconWord> ();
            System.gc();
            System.runFinalization();
        } catch (Exception e){
            Logger.e(LOG_TAG, e.getMessage());
            mWords = new ArrayList<LexiconWord> ();
        }
    }

    @Override
    public boolean isValidTyping(String composing) {
        return true;
    }

    @Override
    public void setKeyboardType(boolean isNineGrid) {
        mIsNinegrid = isNineGrid;

        // Nine-key input always needs the lexicon, so switching to that layout resumes the engine,
        // which loads the lexicon if needed.
        if(mIsNinegrid) {
            onResume();
        }
    }

    @Override
    public boolean candidatesEnabled(boolean enabledByEditor) {
        // The editor can veto candidates. Otherwise nine-key mode shows them even when the user
        // setting is off.
        return (mCandEnabledSetting || isNinegridMode()) && enabledByEditor;
    }

    /*
     * English does not show the composing area now.
     */
    @Override
    public boolean showComposing() {
        return false;
    }

    /*
     * English keyboard provide CapsLock button
     */
    @Override
    public boolean ifCaplockSupported(){
        return true;
    }

    @Override
    public List<ICandidate> getCandidates(String letters, boolean[] ifUpperCase) {
       if(mThread != null && mThread.getState()!=Thread.State.TERMINATED)
            try {
                // Waits at most 1.5 seconds for a load in progress. After that it goes on with
                // whatever mWords holds, which may still be empty.
                mThread.join(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        //Using "letters" to get the candidates
        List<ICandidate> result = null;
        if(mWords == null || mWords.size()==0)
            return result;
        int size = mWords.size();
        if(size == 0)
            return result;
        boolean firstUpperCase = false;

        // check if any letter is also upper case, if any, the result should be upper case, too.
        for (int i = 0; i < letters.length() && i < ifUpperCase.length; i++) {
            // One uppercase key anywhere in the typed letters sends every candidate through
            // mapUpperCase, not only the first letter.
            if (ifUpperCase[i]) {
                firstUpperCase = true;
                break;
            }
        }

        Std.Range range;
        // A probe word built from the typed letters. Only its characters matter to the comparators
        // used below.
        LexiconWord lowerCaseWord = new LexiconWord(letters, 0);

        // Full keyboard: case-insensitive prefix match
        if (!mIsNinegrid) {
            // Comparing only letters.length() characters makes every word with the typed prefix
            // compare equal to the probe. For "wor", "world" and "words" both compare equal to it,
            // while "wo" sorts before it.
            LexiconWordComparator uiComp = new LexiconWordComparator(letters.length());
            range = Std.equalRange(mWords, 0, size, lowerCaseWord, uiComp);
            ArrayList<LexiconWord> fullResult;

            try {
                // The matches are copied so the sort below reorders the copy and not the shared
                // lexicon.
                fullResult = new ArrayList<LexiconWord>(mWords.subList(range.from, range.to));
            } catch (ConcurrentModificationException e) {
                return result;
            }
            int resultSize = (range.to - range.from < 0) ? 0 : (range.to - range.from);

            if (resultSize > 0) {
                // keep an exact match first, then sort the next candidates by score
                int head = 0;
                // An exact case-insensitive match sorts first among the prefix matches because it
                // is the shortest. It is pinned at index 0 and left out of the score sort.
                if (String.valueOf(fullResult.get(0).mOriginalCase).equalsIgnoreCase(letters))
                    head += 1;
                // Example: 25 matches with an exact hit gives head 1 and elements min(9, 24) = 9,
                // so nine more words are ordered by score behind the exact match.
                int elements = Math.min(SORTED_COUNT - head, resultSize - head);
                Std.partialSort(fullResult, head, elements, resultSize, new LexiconWordScoreComparator());
            }

            result = new ArrayList<ICandidate>(resultSize);
            for (int k = 0; k < resultSize && k < MAX_CANDIDATE_NUMBER; ++k) {
                String s = String.valueOf(fullResult.get(k).mOriginalCase);
                // Lowercase stored words are re-cased from the typed pattern, for example with a
                // leading capital.
                if (firstUpperCase) {
                    result.add(new MainCandidate(mapUpperCase(s, ifUpperCase)));
                } else {
                    result.add(new MainCandidate(s));
                }
            }

            return result;
        }


        /** ninegrid mode */
        // narrow the word ranges one key at a time, matching each letter by its nine-key digit

        ArrayList<Std.Range> ranges = new ArrayList<Std.Range>();
        // Starts with one range covering the whole lexicon. Each typed key then narrows the
        // ranges.
        ranges.add(new Std.Range(0, size));
        for (int i = 0; i < letters.length(); ++i) {
            ArrayList<Std.Range> newRanges = new ArrayList<Std.Range>();
            // A range search on the key digit needs words ordered by that digit. Words ordered by
            // their letters are ordered by digit only while the earlier letters are equal. So each
            // range is first split into runs that share the letter before position i.
            List<Std.Range> subRanges = this.breakRangesForNineKey(ranges, i); // split ranges by the previous letter

            for (Std.Range currentRange : subRanges) {
                // Keeps the part of each run whose digit at position i equals the digit of the
                // typed key. Words too short to have position i sort first and fall outside that
                // part.
                Std.Range newRange = Std.equalRange(mWords, currentRange.from, currentRange.to,
                                                    lowerCaseWord, new LexiconWordComparatorWithNineKey(i));
                newRanges.add(newRange);
            }

            ranges = newRanges;
        }

        ArrayList<LexiconWord> perfectMatch = new ArrayList<LexiconWord>();
        ArrayList<LexiconWord> leadingMatch = new ArrayList<LexiconWord>();

        int totalSize = 0;

        for (Std.Range r : ranges) {
            totalSize += (r.to - r.from);
        }

        leadingMatch.ensureCapacity(totalSize);

        // separate words of the typed length from longer ones
        for (Std.Range r : ranges) {
            for (int i = r.from; i < r.to; ++i) {
                // A match as long as the typed keys covers every key exactly. Longer matches only
                // start with the typed sequence.
                if (mWords.get(i).mOriginalCase.length == letters.length()) {
                    perfectMatch.add(mWords.get(i));
                } else {
                    leadingMatch.add(mWords.get(i));
                }
            }
        }

        // Exact-length matches come lowest mProb (the most frequent words) first, the same order
        // that Std.partialSort gives leadingMatch with the normal score comparator.
        Collections.sort(perfectMatch, new LexiconWordReverseScoreComparator());
        // Only the best SORTED_COUNT of the longer matches are ordered by score; the rest keep
        // lexicon order.
        Std.partialSort(leadingMatch, 0, Math.min(SORTED_COUNT, leadingMatch.size()), leadingMatch.size(), new LexiconWordScoreComparator());

        result = new ArrayList<ICandidate>(MAX_CANDIDATE_NUMBER);

        for (int i = 0; i < perfectMatch.size() && i < MAX_CANDIDATE_NUMBER; ++i) {
            if (firstUpperCase) {
                result.add(new MainCandidate(mapUpperCase(String.valueOf(perfectMatch.get(i).mOriginalCase), ifUpperCase)));
            } else {
                result.add(new MainCandidate(String.valueOf(perfectMatch.get(i).mOriginalCase)));
            }
        }

        // Longer matches only fill the room the exact-length matches leave under the 300 limit.
        for (int i = 0; i < leadingMatch.size() && i < (MAX_CANDIDATE_NUMBER - perfectMatch.size()); ++i) {
            if (firstUpperCase) {
                result.add(new MainCandidate(mapUpperCase(String.valueOf(leadingMatch.get(i).mOriginalCase), ifUpperCase)));
            } else {
                result.add(new MainCandidate(String.valueOf(leadingMatch.get(i).mOriginalCase)));
            }
        }

        return result;
    }

    /**
     * Orders words by the nine-key digit of the letter at a fixed position. Letters that share a
     * key compare equal, so a range search finds every spelling of one key press.
     */
    private static class LexiconWordComparatorWithNineKey implements Comparator<LexiconWord> {
        private int mIndex;

        public LexiconWordComparatorWithNineKey(int index) {
            mIndex = index;
        }

        @Override
        public int compare(LexiconWord lhs, LexiconWord rhs) {
            // A word with no character at mIndex sorts before any word that has one.
            return lhs.mOriginalCase.length <= mIndex ? -1 : rhs.mOriginalCase.length <= mIndex ?
                   1 : (this.getDigit(Character.toLowerCase(lhs.mOriginalCase[mIndex])) -
                        this.getDigit(Character.toLowerCase(rhs.mOriginalCase[mIndex])));
        }

        private char getDigit(char c) {
            // Digits map to themselves, so typed keys can be compared directly with letters.
            // Characters above 'z' also stay unchanged, and other characters below 'a' become '0'.
            if ((c < '0' || c > '9') && c <= 'z') { // if c is already a digit, we convert it to digit itself
                if (c < 'a') {
                    c = '0'; // smallest char
                } else if (c < 'p') {
                    // The keys before 'p' hold three letters each. For example 'h' gives (7 / 3) +
                    // '2' = '4'.
                    c = (char) ((c - 'a') / 3 + '2'); // a, b , c --> 2 etc
                } else if (c < 't') {
                    c = '7';
                } else if (c < 'w') {
                    c = '8';
                } else {
                    c = '9';
                }
            }

            return c;
        }
    }

    /**
     * At index 0 there is no earlier letter, so the ranges come back unsplit.
     */
    private ArrayList<Std.Range> breakRangesForNineKey(ArrayList<Std.Range> ranges, int idx) { // split each range into runs sharing the letter at idx - 1
        if (idx > 0) {
            int index = idx - 1;
            ArrayList<Std.Range> ret = new ArrayList<Std.Range>();

            for (Std.Range range : ranges) {
                for (int i = range.from; i < range.to; ) {
                    LexiconWord word = mWords.get(i);

                    // Words too short to have the letter at idx are skipped as a block.
                    if (word.mOriginalCase.length <= idx) {
                        i = Std.upperBound(mWords, i, range.to, word,
                        new Comparator<LexiconWord>() {
                            @Override
                            public int compare(LexiconWord lhs, LexiconWord rhs) {
                                return lhs.mOriginalCase.length - rhs.mOriginalCase.length;
                            }
                        });
                        continue;
                    }

                    // Finds where the run of words sharing this word's letter at idx - 1, ignoring
                    // case, ends. The range from i to that end becomes one sub-range.
                    int end = Std.upperBound(mWords, i, range.to, word,
                    new Comparator<LexiconWord>() {
                        @Override
                        public int compare(LexiconWord lhs, LexiconWord rhs) {
                            return index >= lhs.mOriginalCase.length ? -1 :
                                   index >= rhs.mOriginalCase.length ? 1 :
                                   Character.toLowerCase(lhs.mOriginalCase[index]) - Character.toLowerCase(rhs.mOriginalCase[index]);
                        }
                    });

                    ret.add(new Std.Range(i, end));
                    i = end;
                }
            }

            ranges = ret;
        }

        return ranges;
    }

    @Override
    public String getNewComposing(StringBuilder oldComposing, StringBuilder string) {
        return string.toString();
    }

    @Override
    public String onSelectCandidate(String string, List<String> stringsOfStrokesList,ICandidate candidate) {
        return string;
    }

    @Override
    public String getAppendCandidate() {
        return mAppendString;
    }

    @Override
    public void onSuspend() {
        super.onSuspend();
    }

    @Override
    public void onResume() {
        // A load that failed earlier left an empty list, so it is retried on each resume.
        if (mWords == null || mWords.size()==0)
            initialization();
        super.onResume();
    }

    private static class LexiconWordReverseScoreComparator implements Comparator<LexiconWord> {
        @Override
        public int compare(LexiconWord x, LexiconWord y) {
            // Reverses the score order, so the lowest mProb comes first.
            return -CompareLexiconWordByScore(x, y);
        }
    }

    /**
     * Puts higher mProb first.
     */
    private static class LexiconWordScoreComparator implements Comparator<LexiconWord> {
        @Override
        public int compare(LexiconWord x, LexiconWord y) {
            return CompareLexiconWordByScore(x,y);
        }
    }

    /*
     * Case-insensitive comparison limited to the first mMaxSize characters.
     */
    private static class LexiconWordComparator implements Comparator<LexiconWord> {
        private int mMaxSize;

        public LexiconWordComparator(int numCharsToSort) {
            mMaxSize = numCharsToSort;
        }

        @Override
        public int compare(LexiconWord left, LexiconWord right) {
            int ls = left.mOriginalCase.length;
            int rs = right.mOriginalCase.length;

            String leftStr = String.valueOf(left.mOriginalCase).toLowerCase(Locale.US);
            String rightStr = String.valueOf(right.mOriginalCase).toLowerCase(Locale.US);

            int index = 0;
            while(index < ls && index < rs && index < mMaxSize) {
                if (leftStr.charAt(index) < rightStr.charAt(index))
                    return -1;
                else if (leftStr.charAt(index) > rightStr.charAt(index))
                    return 1;

                index ++;
            }

            // If serveral front characters are the same,
            // the word should shorter to be the front of longer, such as "words", "wordses".
            return index==mMaxSize ? 0 : (ls - rs);
        }
    }

    /**
     * A lexicon entry holding its characters as stored and a 7-bit score. Its compare method
     * orders words by full spelling, ignoring case.
     */
    private static class LexiconWord implements Comparator<LexiconWord> {
        public char[] mOriginalCase;
        public byte mProb;

        public LexiconWord(String str, float prob)
        {
            mOriginalCase = str.toCharArray();
            // The score is scaled to the range 0..127 so the byte stays non-negative. For example,
            // a score of 0.5 becomes 64.
            int i = (int) (prob * 128) & 127;

            mProb = (byte) i;
        }

        @Override
        public int compare(LexiconWord o1, LexiconWord o2) {
            String string1 = String.valueOf(o1.mOriginalCase);
            String string2 = String.valueOf(o2.mOriginalCase);
            return string1.compareToIgnoreCase(string2);
        }
    };

    private static int CompareLexiconWordByScore(LexiconWord lhs, LexiconWord rhs)
    {
        // The difference of two bytes is always exact, so it decides the sign with no overflow.
        float f = lhs.mProb - rhs.mProb;
        return f > 0 ? -1 : f < 0 ? 1 : 0;
    }

    // Layout: word count, one size byte per entry, then per entry a float score followed by the word bytes.
    private static ArrayList<LexiconWord> loadEnglishLexicon(ByteBuffer mbb, ArrayList<LexiconWord>list)
    {
        try
        {
            mbb.order(ByteOrder.LITTLE_ENDIAN);
            // Reads the entry count with a relative get from position 0, where loadFromAssetFile
            // left the buffer.
            int count = mbb.getInt();

            int pWord = 4;
            // The size table holds one byte per entry, so the first score record starts right
            // after it.
            int pScore = pWord + 1 * count;

            for (int i = 0; i < count; i++) {

                // The size byte is read as unsigned, giving 0..255.
                int size = mbb.get(pWord) & 0xFF;
                float prob = mbb.getFloat(pScore);

                int wordSize;
                if (size > 128) {
                    size -= 128;
                    // A size above 128 has the flag value 128 taken off first. For example, 140
                    // becomes 12, giving a word of (12 - 4) / 2 - 1 = 3 bytes. The record still
                    // occupies 12 bytes.
                    wordSize = (size - 4) / 2 - 1;
                }
                else {
                    // Example: size 10 means a 4-byte score and a 5-byte word, 10 - 4 - 1 = 5.
                    wordSize = size - 4 - 1;
                }

                byte[] r = new byte[wordSize];
                ((Buffer) mbb).position(pScore + 4);
                // The word bytes start right after the 4-byte score and are decoded as US-ASCII.
                mbb.get(r);
                String word = new String(r, "US-ASCII");

                list.add(new LexiconWord(word, prob));

                pWord ++;
                // pScore moves by the record size, whatever the word length, so the next entry
                // starts at the right place.
                pScore += size;
            }
        }
        catch (Exception e)
        {
            Logger.e(LOG_TAG, e.getMessage());
            // A parsing error discards every entry read so far. The caller's own list still holds
            // those entries, though, because only the local reference is replaced.
            list = new ArrayList<LexiconWord>();
        }

        return list;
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
    public void setMatchWatingDate(boolean isDateWaiting) {
        mIsMatchWaitingDate = isDateWaiting;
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
