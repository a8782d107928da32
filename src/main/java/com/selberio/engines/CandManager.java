/*
 * Turns a pinyin reading into ranked Chinese candidates. The reading manager holds the typed input
 * and its syllable parse. For each start position, the dictionaries (history, user, HAP, contact
 * and main) are searched for words spanning one to four syllables. Each match is pushed into a
 * per-end-position queue (the lattice fed to the decoder). Matches that start at position 0 also
 * go into a per-end group kept sorted by score. refreshCand merges the groups, rescores and sorts
 * them, then may put a decoder-built sentence first and a longer prediction second. Edits record a
 * resume position so only lattice positions after it are rebuilt.
 */
package com.selberio.engines;

import android.content.Context;
import android.util.Pair;

import com.selberio.candidates.ICandidate;
import com.selberio.ime.ComposingCandidatesMgr;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

class CandManager {
    private static final String LOG_TAG = CandManager.class.getSimpleName();

    /**
     * filterUserPhrases scans at most this many leading entries of the returned list.
     */
    private static final int MAX_USER_PHRASE_NUMBER = 300;
    /**
     * Within the scanned window, user-defined and history phrases beyond this count are removed.
     */
    private static final int MAX_SHOWN_USER_PHRASE_NUMBER = 2;

    // base offset used to push candidates to the end of the list
    private static final int PRIORITY_CONST = 268435456;

    /**
     * When true, the reading lists also offer the initial letters from dumpInitialLetters
     * alongside the full syllables.
     */
    static boolean SUPPORT_NINE_KEY_ABBR = true;
    protected ComposingCandidatesMgr mComposingCandidatesMgr;
    boolean mUserPhraseEnabled;
    boolean mHistoryEnabled;
    boolean mUseContactDict;

    /**
     * When true, matchCand keeps more than 16 matches per dictionary at position 0 and refreshCand
     * skips the decoder; set by setReadingString and getFullCandList.
     */
    private boolean ifFullCandidates = false;

    /**
     * Set by searchCandAt whenever an English word is added, and cleared at the start of every
     * refreshCand.
     */
    public boolean firstCandHasEnglish = false;

    ReadingFilter mReadingFilter = new ReadingFilter();
    /**
     * Last list returned by getReadingList or getReadingListForSelect; readingSelected indexes
     * into it, so one of those must run first.
     */
    List<String> mReadingList;
    ReadingManager readmgr = new ReadingManager(this);
    int selectCharCount;
    char selectedChars[] = new char[32];
    /**
     * Final ordered list built by refreshCand; it is replaced, not cleared, by partialSort.
     */
    ArrayList<Candidate> candlist = new ArrayList<Candidate>();
    /**
     * Shared list returned by getCandList; the next call clears and refills the same object.
     */
    List<ICandidate> mainCandList = new ArrayList<>();
    /**
     * Single prediction slot; init resets its score to the minimum int so the first qualifying
     * match in matchCand always wins it.
     */
    CandManager.Candidate predCand = new Candidate();
    /**
     * One queue per end position of the reading (33 slots), holding every candidate that ends
     * there; the top 16 of each feed the decoder. Pushes are skipped when the end is 33 or more.
     */
    PriorityQueue[] qlist = new PriorityQueue[33];
    Decoder decoder = new Decoder(33);
    /**
     * Lattice positions up to this index are unchanged since the last edit; refreshCand clears
     * only queues after it, and matchCand/addCand drop candidates ending at or before it.
     */
    int resumePosition;

    UserDict userDict = null;
    UserHistory historyDict = null;
    ContactDict contactDict = null;
    HAPDictionary hapDict = null;
    ChEnglishEngine mChEngEngine = null;
    private Context mAppContext;
    Dict dict;

    /**
     * Indexed like qlist by end position; each list holds candidates starting at position 0, kept
     * in descending score order by InsertGroup.
     */
    ArrayList<ArrayList<Candidate>> candGroup = new ArrayList<ArrayList<Candidate>>();
    /**
     * When false, refreshCand searches only from position 0, which is all the groups need.
     */
    boolean decoderEnabled = true;

    /**
     * Cap on the merged list, applied only when the reading count is 1.
     */
    int maxCandidateNumber = 1000;

    /**
     * Counters bumped by matchCandAt and matchCand; reset clears them at the start of each
     * refreshCand.
     */
    class PerfCounter {
        int count[] = new int[8];
        int enumCandCount;
        int zeroBegCount;
        int keyCount;
        int zeroIndexCount;
        int singleSyllCount;
        int skipCandCount;
        int matchCandCount;
        int pathCount;
        int passCandCount;

        void reset() {
            enumCandCount = zeroBegCount = keyCount = 0;
            zeroIndexCount = singleSyllCount = 0;
            matchCandCount = pathCount = passCandCount = skipCandCount = 0;
            count[1] = count[2] = count[3] = count[4] = count[5] = 0;
        }
    }

    PerfCounter perfCounter = new PerfCounter();
    /**
     * Reused for every dictionary entry in matchCand; matchReadingList fills its syllCount and
     * delimMask.
     */
    ReadingManager.CandReadMatch match = readmgr.new CandReadMatch();

    /**
     * One word or phrase with its syllable ids, delimiter mask and scores. compareTo returns
     * o.score - score, so Collections.sort puts higher scores first: scores 5 and 3 compare as 3 -
     * 5 = -2, placing 5 ahead.
     */
    class Candidate implements Comparable<Candidate>, ICandidate {
        /**
         * charCount, not word.length, gives the used length; addCand hands over iterator buffers
         * of 16 slots.
         */
        public char word[];  // contain up to 16 characters
        /**
         * Bit k set means a syllable boundary k reading characters after the candidate's start, as
         * built from smap in matchCandAt.
         */
        public long delimMask;
        public short reading[];
        public char dispReading[];
        public int readingCharCount;
        public int charCount;
        /**
         * score is the sort key; originScore keeps the constructor value so adjustScore can
         * recompute score from it on every refresh without piling up adjustments.
         */
        public int score;
        public int originScore;
        public int pinyinScore;
        public int avgCharScore;
        public int flags;
        public int userFreq;
        public int histRank;
        public PHRASE_TYPE phraseType;
        boolean mIsHightlighted = false;

        @Override
        public int compareTo(Candidate o) {
            return o == null ? -score : (o.score - score);
        }

        public Candidate(char[] word, int charCount, int score, int rchar, long delimMask, short[] reading, PHRASE_TYPE candidateType) {
            this.score = score;
            this.originScore = score;
            this.readingCharCount = rchar;
            this.delimMask = delimMask;
            // Divided by the array length; an empty word array throws ArithmeticException.
            this.avgCharScore = score / word.length;
            this.dispReading = null;
            this.charCount = charCount;
            this.word = word;
            this.reading = reading;
            this.phraseType = candidateType;
        }

        public Candidate(String word, int score, int rchar, long delimMask, short[] reading, PHRASE_TYPE candidateType) {
            this(word.toCharArray(), word.length(), score, rchar, delimMask, reading, candidateType);
        }

        public Candidate() {
            // Minimum int, so any real score is greater in matchCand's prediction comparison.
            score = originScore = -Integer.MAX_VALUE - 1;
        }

        void init() {
            word = null;
            score = originScore = -Integer.MAX_VALUE - 1;
        }

        @Override
        public int getRequiredPosition() {
            return -1;
        }

        public String getCandidateValue() {
            // Returns an empty string when word is null or shorter than charCount, as after init.
            return (word != null && word.length >= charCount) ? String.valueOf(word, 0, charCount) : "";
        }

        @Override
        public String getShownCandidate() {
            return getCandidateValue();
        }

        @Override
        public void highlight(boolean ifHighlight) {
            mIsHightlighted = ifHighlight;
        }

        @Override
        public boolean isHighlighted() {
            return mIsHightlighted;
        }

        @Override
        public int getEngineId() {
            return -1;
        }

        /**
         * Trims a display reading to readingCharCount letters, letting apostrophes through and
         * keeping one right after the cut. Example: "xi'an'men" with 4 letters: the apostrophe at
         * 2 pushes loc to 5, the one at 5 pushes it to 6, giving "xi'an'". Strings shorter than
         * readingCharCount come back unchanged.
         */
        public String getSpelling(String dispReadingString) {
            int loc = readingCharCount;
            if (dispReadingString.length() >= readingCharCount) {
                int rlen = dispReadingString.length();
                for (int i = 0; i < rlen && i < loc; i++) {
                    if (dispReadingString.charAt(i) == '\'') {
                        loc++;
                    }
                }
                if (loc < rlen && dispReadingString.charAt(loc) == '\'') {
                    loc++;
                }
                dispReadingString = dispReadingString.substring(0, Math.min(loc, rlen));
            }
            return dispReadingString;
        }

        public String getFullSpelling() {
            return readmgr.getFullReadingString(reading, charCount);
        }

        public int getFullSpellingLength() {
            return readmgr.getFullReadingLength(reading, charCount);
        }

        public short[] getReading() {
            short[] ret;
            ret = new short[charCount];
            // Throws if reading holds fewer than charCount entries.
            System.arraycopy(reading, 0, ret, 0, charCount);
            return ret;
        }

        /**
         * Builds and caches the display reading once. If the reading manager's 0x8000 flag is set
         * and the input is not all single letters, the whole cached string is returned. Otherwise
         * it is cut after readingCharCount letters not counting apostrophes. Example: "ni'hao"
         * with readingCharCount 2 gives "ni".
         */
        public String getDispReading() {
            int nchar, i;
            if (dispReading == null) {
                short[] ret = new short[charCount];
                System.arraycopy(reading, 0, ret, 0, charCount);
                dispReading = readmgr.getDispReadingString(delimMask, ret);
            }
            if ((readmgr.flags & 0x8000) != 0 && !readmgr.isAllSingleLetter()) {
                return String.valueOf(dispReading);
            } else {
                for (nchar = readingCharCount, i = 0; i < nchar && i < dispReading.length; i++) {
                    if (dispReading[i] == '\'') {
                        nchar++;
                    }
                }
                return String.valueOf(dispReading, 0, Math.min(nchar, dispReading.length));
            }
        }

        public int getReadingCharCount() {
            return readingCharCount;
        }

        @Override
        public boolean isUserPhrase() {
            // filterUserPhrases relies on this to cap learned phrases at the top of the list.
            return phraseType != null && (phraseType.equals(PHRASE_TYPE.DFR_UserDefined)
                    || phraseType.equals(PHRASE_TYPE.DFR_History));
        }

        @Override
        public PHRASE_TYPE getCandidateType() {
            return phraseType;
        }
    }

    /**
     * init runs first so the settings, including mUseContactDict, are known before dictionaries
     * load. Each optional dictionary that fails is logged and left null, and matchCandAt skips
     * null ones. An IOException from the main Dict propagates.
     */
    public CandManager(Context context, int maxCandidateNum, ChEnglishEngine chEngEngine) throws IOException {
        this.mChEngEngine = chEngEngine;
        mAppContext = context.getApplicationContext();
        init(context);
        dict = new Dict(context);
        try {
            userDict = new UserPhraseDict(context);
        } catch (DictionaryException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->user dict disabled", e);
        }
        try {
            historyDict = new UserHistory(context);
        } catch (DictionaryException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->history dict disabled", e);
        }
        try {
            hapDict = new HAPDictionary(context);
        } catch (DictionaryException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->hap dict disabled", e);
        }

        if (mUseContactDict) {
            try {
                contactDict = new ContactDict(context);
            } catch (DictionaryException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->contact dict disabled", e);
            }
        }
        // Set after loading; until then it holds the 1000 default.
        maxCandidateNumber = maxCandidateNum;
    }

    /**
     * Loads the main dictionary from a stream. maxCandidateNumber stays 1000 and mChEngEngine
     * stays null here, so searchCandAt finds no English words.
     */
    @Deprecated
    public CandManager(Context context, InputStream inputStream) throws IOException {
        mAppContext = context.getApplicationContext();
        init(context);
        dict = new Dict(inputStream);
        try {
            userDict = new UserDict(context);
        } catch (DictionaryException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
        }
        try {
            historyDict = new UserHistory(context);
        } catch (DictionaryException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
        }
        try {
            hapDict = new HAPDictionary(context);
        } catch (DictionaryException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
        }

        if (mUseContactDict) {
            try {
                contactDict = new ContactDict(context);
            } catch (DictionaryException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
            }
        }
    }

    /**
     * Each mode switch is followed by reset(true), which drops the reading, the lattice and the
     * reading filter.
     */
    public void setQwertyMode() {
        readmgr.setQwertyMode();
        reset(true);
    }

    public void setT9Mode() {
        readmgr.setT9Mode();
        reset(true);
    }

    public void setT15Mode() {
        readmgr.setT15Mode();
        reset(true);
    }

    /**
     * Only the optional dictionaries are released; the main dict is kept. onResume recreates any
     * of them that are null.
     */
    public void onSuspend() {
        userDict = null;
        historyDict = null;
        contactDict = null;
        hapDict = null;
    }

    public void onResume() throws IOException {
        if (userDict == null) {
            try {
                userDict = new UserDict(mAppContext);
            } catch (DictionaryException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->user dict disabled", e);
            }
        }
        if (historyDict == null) {
            try {
                historyDict = new UserHistory(mAppContext);
            } catch (DictionaryException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->history dict disabled", e);
            }
        }
        if (hapDict == null) {
            try {
                hapDict = new HAPDictionary(mAppContext);
            } catch (DictionaryException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->hap dict disabled", e);
            }
        }
        if (mUseContactDict && contactDict == null) {
            try {
                contactDict = new ContactDict(mAppContext);
            } catch (DictionaryException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->contact dict disabled", e);
            }
        }
    }

    /**
     * Builds a key from the first character of each of the first three syllables. A five-syllable
     * reading gives a three-char key, and an empty reading gives an empty key.
     */
    public char[] getKey(short[] reading) {
        int i;
        int nsyll = Math.min(3, reading.length);
        char[] key = new char[nsyll];
        for (i = 0; i < nsyll; i++) {
            key[i] = ReadingManager.getSyllStringById(reading[i])[0];
        }
        return key;
    }

    /**
     * The file is saved after every add; a save failure is only logged.
     */
    void addUserPhrase(String word, short[] reading, char[] key) {
        if (userDict != null) {
            userDict.addUserPhrase(word, reading, key);
            try {
                userDict.saveFile();
            } catch (DictionaryException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->save user phrase failed.", e);
            }
        }
    }

    /**
     * Adds the item and saves at once; an IOException is printed and a DictionaryException logged,
     * and neither reaches the caller.
     */
    void updateReranking(String word, short[] reading, char[] key) {
        if (historyDict != null) {
            try {
                historyDict.addHistoryItem(word, reading, key);
                historyDict.saveFile();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (DictionaryException e) {
                Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->save history dict failed.", e);
            }
        }
    }

    /**
     * Creates one queue and one group per slot (33 each), so qlist and candGroup line up by end
     * position. It then reads three boolean settings and registers listeners that update them.
     * Listeners ignore values whose type is not boolean.
     */
    void init(Context context) {
        for (int i = 0; i < qlist.length; i++) {
            qlist[i] = new PriorityQueue(128);
            candGroup.add(new ArrayList<Candidate>());
        }
        resumePosition = 0;
        SettingMgr.SettingMgrImpl setMgr = SettingMgr.getInstance();
        mUserPhraseEnabled = Boolean.parseBoolean(setMgr.getValue(SettingField.LEARN_USER_PHRASE_ENABLE));
        mHistoryEnabled = Boolean.parseBoolean(setMgr.getValue(SettingField.DFR_ENABLE));
        mUseContactDict = Boolean.parseBoolean(setMgr.getValue(SettingField.USE_CONTACT_DICT));
        setMgr.addListener(SettingField.LEARN_USER_PHRASE_ENABLE, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mUserPhraseEnabled = Boolean.parseBoolean(newValue);
                } else {
                    Logger.e(LOG_TAG, "Invalid parameter type for LEARN_USER_PHRASE_ENABLE");
                }
            }
        });
        setMgr.addListener(SettingField.DFR_ENABLE, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    mHistoryEnabled = Boolean.parseBoolean(newValue);
                } else {
                    Logger.e(LOG_TAG, "Invalid parameter type for DFR_ENABLE");
                }
            }
        });
        // Loads the contact dictionary only on a false-to-true change and drops it on
        // true-to-false. If loading fails, the flag still becomes true with contactDict left null.
        setMgr.addListener(SettingField.USE_CONTACT_DICT, new SettingMgr.ValueChangedListener() {
            @Override
            public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                if (type == boolean.class) {
                    boolean newVal = Boolean.parseBoolean(newValue);
                    if (!mUseContactDict && newVal) {
                        try {
                            contactDict = new ContactDict(mAppContext);
                        } catch (DictionaryException e) {
                            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->contact dict disabled", e);
                        }
                    } else if (mUseContactDict && !newVal) {
                        contactDict = null;
                    }
                    mUseContactDict = newVal;
                } else {
                    Logger.e(LOG_TAG, "Invalid parameter type for mUseContactDict");
                }
            }
        });
    }

    /**
     * Clears the reading, candidates, every queue and group, and the resume position. The reading
     * filter is cleared only when asked, which lets setFilter keep the filter it just set.
     * mainCandList is left untouched.
     */
    public void reset(boolean needResetReadingFilter) {
        if (needResetReadingFilter) {
            mReadingFilter.resetFilter();
        }
        candlist.clear();
        readmgr.clear();
        int i = 0;
        for (; i < qlist.length; i++) {
            qlist[i].clear();
            candGroup.get(i).clear();
        }
        resumePosition = 0;
    }

    private void addFilteredCand(ICandidate cand, List<String> filters) {
        short[] readings = cand.getReading();
        if (readings != null) {
            for (int filterPosition = 0; filterPosition < filters.size(); filterPosition++) {
                short[] reading = cand.getReading();
                if (filterPosition >= reading.length) {
                    mainCandList.add(cand);
                    return;
                }
                String firstReadingPinyin = String.valueOf(ReadingManager.getSyllStringById(reading[filterPosition]));
                if (!firstReadingPinyin.equals(filters.get(filterPosition))) {
                    return;
                }
            }
            mainCandList.add(cand);
        } else {
            mainCandList.add(cand);
        }
    }

    public List<ICandidate> getCandList() {
        mainCandList.clear();
        mainCandList.addAll(candlist);
        if (mainCandList.size() == 0) {
            try {
                mainCandList.addAll(candlist);
            } catch (OutOfMemoryError e) {
                mainCandList.clear();

                System.gc();
                System.runFinalization();
            }
        }
        filterUserPhrases();
        return mainCandList;
    }

    /**
     * Walks from the front counting user phrases; each one past the second is removed, and index--
     * revisits the shifted slot. Stops at the first ordinary candidate after index 2. Example:
     * [U,U,U,C,C] becomes [U,U,C,C], breaking at index 3.
     */
    private void filterUserPhrases() {
        int index, count = 0;
        ICandidate element;
        for (index = 0; index < Math.min(mainCandList.size(), MAX_USER_PHRASE_NUMBER); index++) {
            element = mainCandList.get(index);
            boolean isUserPhrase = element.isUserPhrase();
            if (element != null && isUserPhrase && (++count > MAX_SHOWN_USER_PHRASE_NUMBER)) {
                mainCandList.remove(index--);
            }
            if (!isUserPhrase && index > 2) {
                break;
            }
        }
    }

    /**
     * Start index is the total length of the syllables already chosen in the filter. The result is
     * the syllables readable there, plus initial letters not already present (case-insensitive),
     * sorted longer first.
     */
    public List<String> getReadingList() {
        int statIndex = mReadingFilter.getStatIndex();
        if (statIndex < 0) {
            return null;
        }
        mReadingList = readmgr.dumpReadingAt(statIndex);
        if (SUPPORT_NINE_KEY_ABBR) {
            if (mReadingList != null) {
                List<String> letters = readmgr.dumpInitialLetters();
                if (letters != null) {
                    for (int i = 0; i < letters.size(); i++) {
                        // Only mReadingList is iterated, so removing from letters here is allowed;
                        // the size check stops the scan once a removal leaves i past the end.
                        for (String read : mReadingList) {
                            if (i >= letters.size()) {
                                break;
                            }
                            if (letters.get(i).equalsIgnoreCase(read)) {
                                letters.remove(i);
                            }
                        }
                    }
                    mReadingList.addAll(letters);
                }
            } else {
                mReadingList = readmgr.dumpInitialLetters();
            }
        }
        Collections.sort(mReadingList, new PinyinComparator());
        return mReadingList;
    }

    /**
     * Same merge and sort as getReadingList, but the caller supplies the start index.
     */
    public List<String> getReadingListForSelect(int statIndex) {
        if (statIndex < 0) {
            return null;
        }
        mReadingList = readmgr.dumpReadingAt(statIndex);
        if (SUPPORT_NINE_KEY_ABBR) {
            if (mReadingList != null) {
                List<String> letters = readmgr.dumpInitialLetters();
                if (letters != null) {
                    for (int i = 0; i < letters.size(); i++) {
                        for (String read : mReadingList) {
                            if (i >= letters.size()) {
                                break;
                            }
                            if (letters.get(i).equalsIgnoreCase(read)) {
                                letters.remove(i);
                            }
                        }
                    }
                    mReadingList.addAll(letters);
                }
            } else {
                mReadingList = readmgr.dumpInitialLetters();
            }
        }
        Collections.sort(mReadingList, new PinyinComparator());
        return mReadingList;
    }

    /**
     * index refers to the list from the last getReadingList or getReadingListForSelect call.
     */
    public void readingSelected(int index) {
        mReadingFilter.addFilter(mReadingList.get(index));
    }

    /**
     * Replaces the filter, then either only clears candidates or rebuilds them. In the rebuild,
     * the raw reading is copied before reset wipes it. Mode 1 replays it through appendString,
     * which refreshes. Other modes append each pinyin group unparsed and parse and refresh once at
     * the end.
     */
    public void setFilter(List<String> filter,List<List<String>> allPinyinList, List<List<Integer>> pinyinFreq,boolean ifParsing) {
        mReadingFilter.setFilter(filter);
        // refresh candidates
        char[] composing;
        if(!ifParsing){
            reset(false);
        }else{
            composing = new char[readmgr.readingCount];
            System.arraycopy(readmgr.reading, 0, composing, 0, readmgr.readingCount);
            reset(false);
            if (readmgr.mode == 1) {
                appendString(composing, null);
            } else {
                for(int i = 0;i<allPinyinList.size();i++){
                    List<String> pinyinList = allPinyinList.get(i);
                    List<Integer> freqList = pinyinFreq.get(i);
                    appendStringWithoutParsing(pinyinList.get(0).toCharArray(),new Pair<>(pinyinList,freqList));
                }
                // reparse pinyin string
                parsePinyinRefreshCand();
            }
        }

    }

    public List<String> getFilter() {
        return mReadingFilter.getFilter();
    }

    /**
     * Returns null for any index outside the current list.
     */
    public Candidate getCandidate(int n) {
        if (n < 0 || n >= candlist.size()) {
            return null;
        }
        return candlist.get(n);
    }

    public String getReadString() {
        return readmgr.getReadString();
    }

    void enableDecoder(boolean decoderOn) {
        decoderEnabled = decoderOn;
    }

    /**
     * Rebuilds candidates from resumePosition onward: search the lattice, decode a sentence, merge
     * the position-0 groups, rescore and sort, then insert the decoder and prediction candidates.
     */
    public void refreshCand() {
        perfCounter.reset();
        predCand.init();
        predCand.phraseType = ICandidate.PHRASE_TYPE.Predict;
        firstCandHasEnglish = false;

        // drop everything beyond the resume position
        int i, k;
        // Queues at or before resumePosition keep their earlier matches, so only the changed tail
        // is searched again.
        for (i = resumePosition + 1; i < qlist.length; i++) {
            qlist[i].clear();
            candGroup.get(i).clear();
        }

        // Searches every start position when the decoder is on; with vlength 0 it still searches
        // position 0 once.
        int max = 1;
        if (decoderEnabled)
            max = Math.max(readmgr.vlength(), 1);
        for (i = 0; i < max; i++) {
            searchCandAt(i);
        }

        Candidate dcand = null;
        if (!ifFullCandidates) {
            // Feeds the top 16 of each rebuilt queue to the decoder as edges from start (end minus
            // readingCharCount) to end.
            decoder.reconfig(readmgr.vlength(), resumePosition + 1);
            for (i = resumePosition + 1; i <= readmgr.vlength() && i < qlist.length; i++) {
                for (k = 0; k < Math.min(qlist[i].size(), 16); k++) {
                    Candidate cand = qlist[i].get(k);
                    if (cand != null) {
                        decoder.addCand(i - cand.readingCharCount, i, cand);
                    }
                }
            }
            dcand = getDecoderCand();
        }

        candlist.clear();
        // Merges from the highest end index down, so before sorting, candidates covering more
        // input come first. Index 0 is skipped; it never receives candidates because end must
        // exceed resumePosition.
        for (i = candGroup.size() - 1; i > 0; i--) {
            if (candGroup.get(i).size() != 0) {
                try {
                    candlist.addAll(candGroup.get(i));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }

        // With a single reading character, only the first maxCandidateNumber entries are kept;
        // partialSort copies the subList view into a new list.
        if (readmgr.readingCount == 1 && candlist.size() > maxCandidateNumber) {
            candlist = partialSort(candlist.subList(0, maxCandidateNumber));
        } else {
            candlist = partialSort(candlist);
        }

        // The decoded sentence goes first only when the top candidate falls short of the input and
        // the sentence covers all of it.
        if (candlist != null && !candlist.isEmpty() && dcand != null) {
            Candidate first = candlist.get(0);
            int vlength = readmgr.vlength();
            if (first.readingCharCount < vlength && dcand.readingCharCount >= vlength) {
                candlist.add(0, dcand);
            }
        }
        // The prediction goes at index 1, or index 0 when the list is empty.
        if (predCand.word != null && predCand.charCount > 0) {
            candlist.add(Math.min(1, candlist.size()), predCand);
        }
    }

    /**
     * Recomputes score from originScore by how the candidate's reading compares with the input;
     * English words are left alone. If the input is longer than the candidate's reading, positive
     * origin scores get -PRIORITY_CONST and partial-spelling ones get origin - PRIORITY_CONST + 1.
     * Otherwise they get a length-based penalty: with input 6, reading 4, 2 chars and origin
     * -3000, that is -3000 - 10000 - 2000 + 2000 = -13000. If the input is shorter than the full
     * spelling, mismatched counts lose 500. Exact matches gain pinyinScore + 1500.
     */
    private void adjustScore(ArrayList<Candidate> orderedCands) {
        for (Candidate cand : orderedCands) {
            if (cand != null && !cand.getCandidateType().equals(ICandidate.PHRASE_TYPE.EnglishInChinese)) {
                int fullReadingLen = cand.getFullSpellingLength();
                if (readmgr.readingCount > cand.readingCharCount) { // pinyin
                    // length is greater from the candidate word.
                    if (cand.originScore > 0) { // put the candidate word at end
                        cand.score = -PRIORITY_CONST;
                    } else if (cand.readingCharCount < fullReadingLen) {
                        // adjust score
                        cand.score = cand.originScore - PRIORITY_CONST + 1;
                    } else { // put the candidate word at end
                        cand.score = cand.originScore - 10000
                                - Math.min(PRIORITY_CONST - 1, (readmgr.readingCount - cand.readingCharCount) * 1000)
                                + cand.charCount * 1000;
                    }
                } else if (readmgr.readingCount < fullReadingLen) { // word candidate is greater from the pinyin.
                    if (cand.readingCharCount != cand.charCount) {
                        cand.score = cand.originScore - 500;// IF NOT ALL WORDS CONTAINED IN THE CANDIDATES,I LOWER ITS PRIORITY.
                    } else if (cand.readingCharCount > 1) {
                        cand.score = cand.originScore;
                    }
                } else { // same with pinyin == most common words
                    cand.score = cand.originScore + cand.pinyinScore + 1500;
                }
            }
        }
    }

    /**
     * Returns a new list, leaving the input untouched; null in gives null out. Any exception is
     * printed and the copy is returned as it stands, possibly unsorted.
     */
    private ArrayList<Candidate> partialSort(List<Candidate> cands) {
        if (cands == null) {
            return null;
        }
        int candCount = cands.size();
        ArrayList<Candidate> orderedCands = new ArrayList<Candidate>(candCount);
        try {
            orderedCands.addAll(cands);
            adjustScore(orderedCands);
            Collections.sort(orderedCands);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            return orderedCands;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderedCands;
    }

    /**
     * Joins the decoder's best path into one candidate: words and readings are concatenated. Each
     * segment's delimMask is shifted by the reading length before it, so a second segment after a
     * 2-character segment is shifted by 2. The result scores 0 and spans the whole visible
     * reading.
     */
    Candidate getDecoderCand() {
        StringBuilder sb = new StringBuilder();
        Candidate[] subCands = decoder.decode(readmgr.readingCount);
        if (subCands == null)
            return null;
        long mask = 1;
        int rlen = 0, wlen = 0;
        int charCount = 0;
        for (int i = 0; i < subCands.length; i++) {
            charCount += subCands[i].charCount;
        }
        short[] reading = new short[charCount];

        for (int i = 0; i < subCands.length; i++) {
            Candidate cand = subCands[i];
            sb.append(String.valueOf(cand.word, 0, cand.charCount));
            mask |= cand.delimMask << rlen;
            rlen += cand.readingCharCount;
            System.arraycopy(cand.reading, 0, reading, wlen, cand.charCount);
            wlen += cand.charCount;
        }
        return new Candidate(sb.toString(), 0, readmgr.vlength(), mask, reading, ICandidate.PHRASE_TYPE.Decoder);
    }

    /**
     * Prints the first n candidates with their readings and scores to standard output.
     */
    public void dumpCandList(int n) {
        int i;
        for (i = 0; i < Math.min(n, candlist.size()); i++) {
            System.out.printf("%s, %s, %d\n", String.valueOf(candlist.get(i).word, 0, candlist.get(i).charCount),
                    getDispReadString(candlist.get(i)), candlist.get(i).score);
        }
    }

    /**
     * Resets while keeping the filter, then appends either the raw string or each pinyin group
     * with its alternatives and frequencies. Every append runs refreshCand, so n groups mean n
     * refreshes. ifFullCandidates stays as given until the next call.
     */
    public void setReadingString(String readingString, List<List<String>> allPinyinList,
                                        List<List<Integer>> allPinyinFreq, boolean ifNeedFullCandidates) {
        ifFullCandidates = ifNeedFullCandidates;
        reset(false);
        if (allPinyinList == null || allPinyinList.size() <= 0) {
            appendString(readingString.toCharArray(), null);
        } else {
            for (int i = 0; i < allPinyinList.size(); i++) {
                List<String> pinyinList = allPinyinList.get(i);
                List<Integer> freqList = allPinyinFreq.get(i);
                appendString(pinyinList.get(0).toCharArray(), new Pair<>(pinyinList, freqList));
            }
        }
    }

    public String getDispReadString(Candidate cand) {
        short[] ret = new short[cand.charCount];
        System.arraycopy(cand.reading, 0, ret, 0, cand.charCount);
        return String.valueOf(readmgr.getDispReadingString(cand.delimMask, ret));
    }

    /**
     * The visible length is taken before the append so getResumePosition can tell how much of the
     * old lattice still holds.
     */
    public void appendChar(char ch) {
        readmgr.saveMatchMask();
        int rlen = readmgr.vlength();
        readmgr.appendChar(ch);
        resumePosition = readmgr.getResumePosition(rlen);
        refreshCand();
    }

    public void appendString(char[] str, Pair<List<String>, List<Integer>> allPinyinInfo) {
        readmgr.saveMatchMask();
        int rlen = readmgr.vlength();
        readmgr.appendString(str, allPinyinInfo);
        resumePosition = readmgr.getResumePosition(rlen);
        refreshCand();
    }

    /**
     * Does not refresh; the caller must finish with parsePinyinRefreshCand.
     */
    private void appendStringWithoutParsing(char[] str, Pair<List<String>, List<Integer>> allPinyinInfo) {
        readmgr.saveMatchMask();
        int rlen = readmgr.vlength();
        readmgr.appendStringWithoutParsing(str, allPinyinInfo);
        resumePosition = readmgr.getResumePosition(rlen);
    }

    private void parsePinyinRefreshCand() {
        readmgr.parsePinyin();
        refreshCand();
    }

    /**
     * Once the reading is empty, a full reset including the filter replaces the refresh.
     */
    public void deleteChar() {
        readmgr.saveMatchMask();
        readmgr.deleteChar();
        resumePosition = readmgr.getResumePosition(readmgr.vlength());
        if (readmgr.vlength() == 0) {
            reset(true);
        } else {
            refreshCand();
        }
    }

    /**
     * Deletes up to length characters, stopping early if the visible length goes negative, then
     * resets or refreshes as deleteChar does.
     */
    public void deleteString(int length) {
        readmgr.saveMatchMask();
        int i;
        for (i = 0; i < length; i++) {
            if (readmgr.vlength() < 0) {
                break;
            }
            readmgr.deleteChar();
        }
        resumePosition = readmgr.getResumePosition(readmgr.vlength());
        if (readmgr.vlength() == 0) {
            reset(true);
        } else {
            refreshCand();
        }
    }

    // find all reachable words starting at pos
    void searchCandAt(int pos) {
        // index[0] is the start and index[1..4] the ends of successive syllable spans. len tries
        // first-syllable lengths 1 to 6, skipping those the parse stat marks -1. j then tries
        // second-syllable lengths for the 3- and 4-syllable attempts.
        short index[] = new short[5];
        int i, j, len;
        ReadingManager.Stat stat[];
        index[0] = (short) pos;
        index[1] = index[2] = index[3] = index[4] = 0;

        stat = readmgr.getParseStat();
        for (len = 1; len <= 6 && pos + len <= readmgr.vlength(); len++) {
            if (stat[pos].match[len - 1] == -1) {
                continue;
            }
            index[2] = index[1] = (short) (pos + len);
            matchCandAt(1, index);

            if (index[1] < readmgr.vlength()) {
                matchCandAt(2, index);
            }
            for (j = 1; j <= 6 && pos + len + j < readmgr.vlength(); j++) {
                index[3] = index[2] = (short) (pos + len + j);
                matchCandAt(3, index);
                matchCandAt(4, index);
            }
        }
        // Tries every substring from pos of at least four characters as an exact English word, all
        // marked lowercase; at pos 0 with "hello", "hell" and "hello" are tried.
        String input = readmgr.getReading();
        int inputLength = input.length();
        ICandidate engWord;
        for (i = pos + 3; i < inputLength; i++) {
            boolean[] isUpperCase = new boolean[i - pos + 1];
            for (int k = 0; k < i - pos + 1; k++)
                isUpperCase[k] = false;
            engWord = mChEngEngine == null ? null : mChEngEngine.GetExactWord(input.substring(pos, i + 1), isUpperCase);
            if (engWord != null) {
                short a[] = new short[i - pos + 1];
                // An English word reaching past the parsed length extends the visible length so
                // later loops and the decoder cover it.
                if (i + 1 > readmgr.vlength()) {
                    readmgr.setvlength(i + 1);
                }
                // Score is min(-1000, (9 - length) * 1000): length 4 gives -1000 and length 12
                // gives -3000.
                Candidate cand = new Candidate(engWord.getCandidateValue().toCharArray(), i - pos + 1,
                        Math.min(-1000, (9 - (i - pos + 1)) * 1000), i - pos + 1, 0, a, ICandidate.PHRASE_TYPE.EnglishInChinese);

                int num[] = new int[8];
                boolean parseSuccess = readmgr.parseSuccess(pos, i + 1, num);
                boolean hasOneWord = false;
                for (int k = 0; k < 8; k++) {
                    if (num[k] == 1) {
                        hasOneWord = true;
                    }
                }
                // Enters the lattice only when the span does not parse as pinyin, or any of the
                // eight counts from parseSuccess equals 1.
                if (i > 0 && i < qlist.length && (!parseSuccess || hasOneWord)) {
                    qlist[i + 1].push(cand);
                    firstCandHasEnglish = true;
                }

                // When the span parses as pinyin, the group copy is capped at -6000 (length 4
                // gives -6000) so it sorts below pinyin words.
                if (parseSuccess) {
                    cand = new Candidate(engWord.getCandidateValue().toCharArray(), i - pos + 1,
                            Math.min(-6000, (9 - (i - pos + 1)) * 1000), i - pos + 1, 0, a,
                            ICandidate.PHRASE_TYPE.EnglishInChinese);
                }

                // Only words starting at position 0 join the groups used for the merged list.
                if (pos == 0 && i + 1 > resumePosition) {
                    ArrayList<Candidate> group = candGroup.get(i + 1);
                    InsertGroup(group, cand);
                    firstCandHasEnglish = true;
                }
            }
        }
    }

    void dumpKeys(int pos, ArrayList<String> keys) {
        System.out.printf("matching keys at %d: ", pos);
        for (String k0 : keys) {
            System.out.printf("%s ", k0);
        }
        System.out.println();
    }

    // try words starting at index[0] spanning candreadlen syllables
    void matchCandAt(int candreadlen, short[] index) {
        DictBase.Iterator it;
        int i = 0;
        long smap;
        ArrayList<String> keys;
        int max;
        int mlen;

        perfCounter.pathCount++;

        // minx and window_size tune getMaxReach: window 0 for one syllable, 1 for two or three, 2
        // for four.
        int minx = candreadlen > 2 ? 2 : 1;
        int window_size = 2;
        if (candreadlen == 1) {
            window_size = 0;
        } else if (candreadlen == 2 || candreadlen == 3) {
            window_size = 1;
        }
        max = readmgr.getMaxReach(index, minx, window_size);

        // Skips spans that cannot reach past resumePosition, except four-syllable spans at
        // position 0. Those continue with a minimum of 5 characters to find longer phrases for the
        // prediction slot.
        if (max <= resumePosition && (candreadlen < 4 || (max <= resumePosition && index[0] > 0))) {
            return;
        }
        if (candreadlen > 4) {
            return;
        }
        if (max <= resumePosition && index[0] == 0) {
            mlen = 5;
        } else {
            mlen = candreadlen;
        }

        it = dict.getIterator();

        // Sets a bit for each span end relative to the start. Example: index {2,4,7} with two
        // syllables gives 1 | 1<<2 | 1<<5 = 37.
        for (smap = 1, i = 0; i < candreadlen; i++) {
            smap = smap | (1 << (index[i + 1] - index[0]));
        }

        // find all keys
        keys = new ArrayList<String>();
        readmgr.enumKey(index, candreadlen, keys);
        perfCounter.keyCount += keys.size();

        // enumerate all keys
        for (String key : keys) {
            int l = Math.min(key.length(), it.key.length);
            for (i = 0; i < l; i++)
                it.key[i] = key.charAt(i);

            it.minCharCount = mlen;

            // set abbrevOnly flag, skip if we are matching cand at pos 0
            if (index[0] > 0 && candreadlen <= 2 && candreadlen > 1) {
                it.abbrevOnly = readmgr.isAllAbbrev(index, candreadlen, key);
            } else {
                it.abbrevOnly = false;
            }
            it.firstSyll = -1;

            // Enabled dictionaries are queried in turn for the same key, and all add through
            // addCand into the shared queues and groups.
            if (historyDict != null && mHistoryEnabled) {
                matchCand(historyDict, it, candreadlen, index, smap, ICandidate.PHRASE_TYPE.DFR_History);
            }
            if (userDict != null && mUserPhraseEnabled) {
                matchCand(userDict, it, candreadlen, index, smap, ICandidate.PHRASE_TYPE.DFR_UserDefined);
            }

            if (hapDict != null) {
                matchCand(hapDict, it, candreadlen, index, smap, ICandidate.PHRASE_TYPE.HAP);
            }
            if (contactDict != null && mUseContactDict) {
                matchCand(contactDict, it, candreadlen, index, smap, ICandidate.PHRASE_TYPE.Contact);
            }
            matchCand(dict, it, candreadlen, index, smap, ICandidate.PHRASE_TYPE.Chinese);
        }
    }

    /**
     * Walks one dictionary's entries for the key. A RuntimeException ends this dictionary only.
     * matchReadingList returns the end position; entries ending at or before resumePosition are
     * skipped.
     */
    void matchCand(DictBase dict, DictBase.Iterator it, int candreadlen, short[] index, long smap, ICandidate.PHRASE_TYPE candidatetype) {
        boolean ifGotCand, ifBegin = true;
        int end;
        int validCandNumber = 0;
        // check all candidates
        while (true) {
            try {
                if (ifBegin) {
                    ifBegin = false;
                    ifGotCand = dict.begin(it, it.key, candreadlen);
                } else {
                    ifGotCand = dict.next(it);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                break;
            }
            if (!ifGotCand) {
                break;
            }

            perfCounter.enumCandCount++;
            perfCounter.count[candreadlen]++;
            if (index[0] == 0 && candreadlen >= 4) {
                perfCounter.zeroIndexCount++;
            }

            // eliminate impossible candidates
            match.delimMask = smap;
            int minReachable = candreadlen > 2 ? 2 : 1;
            int ret = readmgr.matchReadingList(it.reading, it.charCount, index, minReachable, match);
            perfCounter.matchCandCount++;
            if (ret < 0 || ret <= resumePosition) {
                continue;
            }
            end = ret;

            // a longer phrase covering the whole input is kept as the prediction candidate
            if (index[0] == 0 && end == readmgr.flength() && match.syllCount >= 4 &&
                    match.syllCount < it.charCount) {
                if (it.score > predCand.score) {
                    predCand.word = new char[it.charCount];
                    System.arraycopy(it.word, 0, predCand.word, 0, it.charCount);
                    predCand.charCount = it.charCount;
                    predCand.score = it.score;
                    predCand.delimMask = match.delimMask;
                    predCand.reading = it.getReading();
                }
                continue;
            }
            // Normal candidates need one matched syllable per character.
            if (match.syllCount != it.charCount) {
                continue;
            }
            perfCounter.passCandCount++;
            addCand(it, end, end - index[0], match.delimMask, candidatetype);
            validCandNumber++;
            // Stops after 16 accepted entries per dictionary, except in full-candidate mode at
            // position 0.
            if ((validCandNumber>=16) && (!(ifFullCandidates && (index[0] == 0)))) {
                break;
            }
        }
    }

    /**
     * Any exception from the reading manager yields a pinyin score of 0.
     */
    private int getPinyinScore(String pinyinString, int end, int readCharCount, short reading[], long delimMask) {
        int pinyinScore = 0;
        try {
            pinyinScore = readmgr.getPinyinScore(pinyinString, end, readCharCount, reading, delimMask);
        } catch (Exception e) {
        }
        return pinyinScore;
    }

    void addCand(DictBase.Iterator it, int end, int readCharCount, long delimMask, ICandidate.PHRASE_TYPE candidatetype) {
        if (resumePosition > 0) {
            System.out.println("aaa");
        }
        if (end <= resumePosition) {
            return;
        }
        // Contact entries get a score from their length in place of the dictionary score.
        if (candidatetype.equals(ICandidate.PHRASE_TYPE.Contact)) {
            it.score = ContactDict.getScore(it.charCount);
        }
        Candidate cand = new Candidate(it.word, it.charCount, it.score, readCharCount, delimMask, it.reading,
                candidatetype);

        // Outside nine-grid mode the pinyin score is added to score and kept in pinyinScore, which
        // adjustScore uses for exact matches.
        if (!readmgr.isNineGridMode()) {
            String candidatesPinyin = cand.getFullSpelling();
            short reading[];
            reading = new short[it.charCount];
            System.arraycopy(it.reading, 0, reading, 0, it.charCount);
            if (readCharCount <= end) {
                int pinyinScore = getPinyinScore(candidatesPinyin, end, readCharCount, reading, cand.delimMask);
                cand.score = cand.score + pinyinScore;
                cand.pinyinScore = pinyinScore;
            }
        }

        // The candidate keeps references to it.word and it.reading, so the iterator gets fresh
        // 16-slot arrays before it fetches again.
        it.word = new char[16];
        it.reading = new short[16];
        ArrayList<Candidate> group;

        // Only spans starting at position 0 (end equal to their reading length) go into a group.
        if (end == readCharCount && end > resumePosition) {
            group = candGroup.get(end);
            InsertGroup(group, cand);
        }

        // Every accepted candidate enters the lattice queue at its end position.
        if (end > 0 && end < qlist.length) {
            qlist[end].push(cand);
        }
    }

    /**
     * Keeps group in descending score order. A score at or below the last is appended, and one at
     * or above the first goes to the front. Between them a binary search places it after larger
     * scores. Example: [9,7,5,3] plus 6: mi=1, 6<7 and 6>=5, so it goes at index 2.
     */
    void InsertGroup(ArrayList<Candidate> group, Candidate cand) {
        if (group == null || cand == null) {
            return;
        }

        if (group.isEmpty()) {
            group.add(cand);
            return;
        }

        if (cand.score <= group.get(group.size() - 1).score) {
            group.add(cand);
            return;
        } else if (cand.score < group.get(0).score) {
            int si = 0, ei = group.size() - 1;
            int mi;
            while (si < ei) {
                mi = (si + ei) / 2;
                if (cand.score < group.get(mi).score) {
                    if (mi + 1 >= group.size()) {
                        group.add(cand);
                        return;
                    } else if (cand.score >= group.get(mi + 1).score) {
                        group.add(mi + 1, cand);
                        return;
                    } else {
                        si = mi + 2;
                    }
                } else {
                    if (mi - 1 < 0) {
                        group.add(0, cand);
                        return;
                    } else if (cand.score < group.get(mi - 1).score) {
                        group.add(mi, cand);
                        return;
                    } else {
                        ei = mi - 2;
                    }
                }
            }
            // If the search narrows without placing it, insert at the converged slot, or at the
            // nearer end when the bounds crossed.
            if (si == ei && si >= 0 && si < group.size()) {
                group.add(si, cand);
                return;
            } else if (si <= 0) {
                group.add(0, cand);
            } else {
                group.add(cand);
            }
        } else {
            group.add(0, cand);
        }
    }

    int getUserFreq(Candidate cand) {
        return 0;
    }

    /**
     * Prints each lattice entry as (start, end): word.
     */
    void dumpLattice() {
        for (int i = 1; i <= readmgr.vlength(); i++) {
            for (int k = 0; k < qlist[i].size(); k++) {
                System.out.printf("(%d, %d): %s\n", i - qlist[i].get(k).readingCharCount,
                        i, String.valueOf(qlist[i].get(k).word, 0, qlist[i].get(k).charCount));
            }
        }
    }

    void clearFuzzyPatterns() {
        readmgr.clearFuzzyPatterns();
    }

    void setFuzzyPattern(String pattern) {
        readmgr.setFuzzyPattern(pattern);
    }

    void resetFuzzyPattern(String pattern) {
        readmgr.resetFuzzyPattern(pattern);
    }

    /**
     * Sorts longer strings first and breaks ties alphabetically ignoring case, so "zhang" precedes
     * "zh", which precedes "z".
     */
    class PinyinComparator implements Comparator<String> {

        @Override
        public int compare(String l, String r) {
            return l.length() > r.length() ? -1 : (
                    l.length() < r.length() ? 1 : l.compareToIgnoreCase(r));
        }
    }

    /**
     * Holds the syllables the user picked, in order; their total length is where the next reading
     * list starts.
     */
    class ReadingFilter {

        private List<String> mReadingFilter = new ArrayList<>();

        public ReadingFilter() {
        }

        public void addFilter(String reading) {
            mReadingFilter.add(reading);
        }

        public void setFilter(List<String> filter) {
            mReadingFilter.clear();
            mReadingFilter.addAll(filter);
        }

        public List<String> getFilter() {
            return mReadingFilter;
        }

        /**
         * Index of the last filter, or -1 when empty.
         */
        public int getFilterPos() {
            return mReadingFilter.size() - 1;
        }

        /**
         * Sums the picked syllable lengths, so ["zhong","guo"] gives 8; every call also prints the
         * filter.
         */
        public int getStatIndex() {
            int statIndex = 0;
            System.out.println("mReadingFilter : " + mReadingFilter);
            for (String filter : mReadingFilter) {
                statIndex += filter.length();
            }

            return statIndex;
        }

        /**
         * A new list is created, so lists handed out earlier by getFilter keep their old contents.
         */
        public void resetFilter() {
            mReadingFilter = new ArrayList<>();
        }

        /**
         * Reads the enclosing manager's mReadingList, not this filter.
         */
        public boolean isSetFilter() {
            return mReadingList != null && !mReadingList.isEmpty();
        }

        /**
         * Drops the latest picks until their total length fits the reading; ["zhong","guo"] with
         * length 6 drops "guo", leaving 5.
         */
        public void updateFilter(int readingLength) {
            while (getStatIndex() > readingLength && mReadingFilter.size() > 0){
                mReadingFilter.remove(mReadingFilter.size()-1);
            }
        }
    }

    /**
     * Forces full mode and rebuilds from position 0; finally restores the flag even if refreshCand
     * throws, then returns the shared list from getCandList.
     */
    public List<ICandidate> getFullCandList() {
        ifFullCandidates = true;
        try {
            resumePosition = 0;
            refreshCand();
        } finally {
            ifFullCandidates = false;
        }

        return getCandList();
    }
}
