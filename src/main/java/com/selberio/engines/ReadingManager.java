/*
 * Turns the typed keys of a pinyin input method into a lattice of possible syllables, and matches
 * candidate syllable-id sequences against that lattice. Input arrives through appendChar,
 * appendString or setReadingString, which fill the reading, delim and componentLength buffers and
 * then reparse through parsePinyin. The parse runs either in full-keyboard letter mode or in a
 * digit-key mode driven by a 26-letter keymap. Each parse clears the per-position Stat entries,
 * records in them table rows, initials and correction candidates for each span length, and prunes
 * spans that lie on no path from the start to the end. Matching, scoring, key enumeration and
 * display methods then read these Stat entries together with the static reading table, its id
 * index and the fuzzy-pair flags.
 */
package com.selberio.engines;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadingManager {
    /**
     * Digit key of each letter from a to z on a phone keypad, indexed by letter minus 'a'; for
     * example 'a' at index 0 maps to '2' and 'w' at index 22 maps to '9'. dumpInitialLetters and
     * UdfToAlpha walk it in groups whose sizes are in MAP_KEY_COUNT.
     */
    public static final String T9_KEY_MAP   = "22233344455566677778889999";
    public static final String T15_KEY_MAP  = "7ed838995aabfe6623745d2c4c";

    /**
     * RMODE_STD and RMODE_QWERTY share the value 0, so getMode cannot tell them apart; RMODE_USER
     * selects digit-key parsing through letterToKey.
     */
    static final int RMODE_STD   = 0;
    static final int RMODE_USER  = 1;
    static final int RMODE_QWERTY = 0;

    /**
     * Fuzzy-pair bits kept in flags. matchSyll and isSyllEnabled accept a table alternative only
     * when every fuzzy bit stored with it is set here, and matchAbbrev1 tests the initial pairs
     * directly.
     */
    public static final int RM_SYLL_F_H         = 0x0001;
    public static final int RM_SYLL_N_L         = 0x0002;
    public static final int RM_SYLL_L_R         = 0x0004;
    public static final int RM_SYLL_Z_ZH        = 0x0008;
    public static final int RM_SYLL_C_CH        = 0x0010;
    public static final int RM_SYLL_S_SH        = 0x0020;
    public static final int RM_SYLL_AN_ANG      = 0x0040;
    public static final int RM_SYLL_EN_ENG      = 0x0080;
    public static final int RM_SYLL_IN_ING      = 0x0100;
    public static final int RM_SYLL_IAN_IANG    = 0x0200;
    public static final int RM_SYLL_UAN_UANG    = 0x0400;
    /**
     * Table flag that marks an alternative as a prefix pattern; it lies outside RM_SYLL_ALLFUZZY,
     * so masking with that constant drops it, and such alternatives count only in full-keyboard
     * mode.
     */
    public static final int RM_SYLL_PFX         = 0x1000;
    public static final int RM_SYLL_ALLFUZZY    = 0x0fff;
    /**
     * Turns on spell correction: matchTouchCorrection does nothing without it, and enumKeyAt
     * throws on full-keyboard calls without it. The constructor sets it.
     */
    public static final int RM_SYLL_SPELL       = 0x8000;
   
    /**
     * Bits for CandReadMatch.flags; matchAbbrev sets RMP_ABBREV when a range matched only through
     * its initial.
     */
    public static final int RMP_FUZZY           = 1;
    public static final int RMP_ABBREV          = 2;
    
    static final int MAX_READING        = 32;    // max num of char to be parsed
    static final int MAX_BUFFER_LENGTH  = 65;
  
    /**
     * Markers stored in Stat.match and Stat.alt in place of a table row index. All are negative,
     * so index >= 0 identifies a real row. NONE means no span, INITIAL a bare initial, and SPELL
     * or USER mean the real rows are listed in alt.
     */
    static final int RSYLL_NONE     = -1;
    static final int RSYLL_INITIAL  = -2;
    static final int RSYLL_SPELL    = -(1 << 2);
    static final int RSYLL_USER     = -(1 << 3);
   
    /**
     * Parse state for one reading position. match[l - 1] describes the span of length l that
     * starts here, as a table row or a marker; alt[l - 1] lists up to 8 rows or markers when match
     * is USER or SPELL, ended by the first RSYLL_NONE. length is the longest span left after
     * pruning, and mask1 and mask2 hold the snapshot taken by saveMatchMask.
     */
    public class Stat {
        int length;
        int mask1;
        int mask2;
        short[] match = new short[8];
        short[][] alt = new short[6][8];
    }

    /**
     * Result of matchReadingList: delimMask has bit k set where a syllable boundary lies k
     * positions after the first range start, syllCount is the number of ids matched, and flags
     * gathers RMP_ bits.
     */
    public class CandReadMatch {
        public long delimMask;
        public int syllCount;
        public int flags;
    }

    /**
     * Per-end-position score store used by getPinyinScore, mapping a syllable sequence to its
     * summed frequency score; clear() empties it.
     */
    public class PinyinRecord {
        HashMap<PinyinInfo , Integer> PinyinFreq;
        public PinyinRecord() {
            PinyinFreq = new HashMap<PinyinInfo, Integer>();
        }
    }

    /**
     * Key of that store: syllable ids and their boundary mask, kept as passed, without copying.
     */
    public class PinyinInfo {
        short[] rids;
        long delimMask;

        public PinyinInfo(short[] rids , long delimMask) {
            this.rids = rids;
            this.delimMask = delimMask;
        }
    }

    /**
     * Number of letters on each digit key from '2' to '9', indexed by key minus '2'. The entries
     * sum to 26 and mark the group boundaries in T9_KEY_MAP.
     */
    private static final int[] MAP_KEY_COUNT     = {3, 3, 3, 3, 3, 4, 3, 4};
    /**
     * One Stat per buffer slot. Parsing touches slots 0 to MAX_READING, while matchTouchCorrection
     * clears the alt lists of every slot.
     */
    Stat[] stat = new Stat[MAX_BUFFER_LENGTH];
    /**
     * One candidate list per appended component, in append order; getComponentCount(pos) gives the
     * list index for the component starting at pos. The first string of a list is treated as its
     * best reading, and mAllPinyinFreqList holds the scores at the same positions.
     */
    List<List<String>> mAllPinyinList;
    List<List<Integer>> mAllPinyinFreqList;

    /**
     * Typed characters, letters or keys, zero-terminated after readingCount.
     */
    char[] reading;
    /**
     * Copy of each typed character; parseUdfReading overwrites it with the filter letter when a
     * one-letter filter is replayed, and enumKeyInRange reads it.
     */
    char[] init;
    /**
     * delim[i] == 1 means an apostrophe was typed just before slot i; a mark at slot readingCount
     * is a pending delimiter not yet followed by a character.
     */
    short[] delim;
    /**
     * Length of the component that starts at each slot: 1 for a single typed character, the full
     * length for an appended string, and normally 0 for the later slots inside that string.
     */
    short[] componentLength;

    /**
     * Shared syllable table. A row holds its letter count at [0], its letters from [1], its
     * syllable id at [7] (negative for prefix rows), and from [8] pairs of alternative id and flag
     * bits. lookupReadSyll stops at the first row whose first letter is above the typed one, so
     * rows must be ordered by first letter.
     */
    static short[][] readingTable;
    /**
     * letterToKey maps a letter to its key in the current keymap, or '\0' when none is set;
     * letterToLetter is the identity map. Both are static, so every instance shares one keymap.
     */
    static char[] letterToKey;
    static char[] letterToLetter;
    /**
     * Indexed by syllable id: [0] the table row, [1] its first letter, [2] the key of that letter
     * under the current keymap. The constructor fills [0] and [1], setKeymap fills [2], and ids
     * must be below 512.
     */
    static char[][]rindex = new char[512][3];
    /**
     * Keyboard rows separated by '#', so letters at the end of one row and the start of the next
     * are not adjacent in the string.
     */
    static final String qwerty = "#qwertyuiop#asdfghjkl#zxcvbnm#";

    /**
     * readingCount is the number of typed characters; parsedCount is how far the pruned lattice
     * reaches, which can be shorter when the tail cannot be parsed.
     */
    int readingCount;
    int parsedCount;
    int mode;
    int flags;

    CandManager candmgr;
    PinyinRecord[] pinyinRecord;

    short[]vindex;
    static {
        letterToKey = new char[128];
        letterToLetter = new char[128];
    }

    /**
     * Loads the shared reading table and its index, resets the static keymap for every instance,
     * and starts in full-keyboard mode with spelling on and no fuzzy pairs.
     */
    public ReadingManager(CandManager candmgr) {
        mAllPinyinList = new ArrayList<List<String>>();
        mAllPinyinFreqList = new ArrayList<List<Integer>>();
        reading = new char[MAX_BUFFER_LENGTH];
        init = new char[MAX_BUFFER_LENGTH];
        delim = new short[MAX_BUFFER_LENGTH];
        componentLength = new short[MAX_BUFFER_LENGTH];
        pinyinRecord = new PinyinRecord[MAX_BUFFER_LENGTH];
        vindex = new short[128];
        setReadingTable(ReadingData.readingTable);
        // Builds the id-to-row index; prefix rows with a negative id get no entry.
        for (int i = 0; i < readingTable.length; i++) {
        	int rid = readingTable[i][7];
        	if (rid >= 0) {
        		rindex[rid][0] = (char)i;
        		rindex[rid][1] = (char)readingTable[i][1];
        	}
        }

        this.candmgr = candmgr;
        for (int i = 0; i < stat.length; i++) {
            stat[i] = new Stat();
        }
        mode = RMODE_QWERTY;
        flags = 0;

        // Clears any keymap set earlier. letterToLetter is the identity map used for full-keyboard input.
        for (int i = 0; i < letterToKey.length; i++) {
            letterToKey[i] = '\0';
            letterToLetter[i] = (char)i;
        }
        for (int i = 0; i < pinyinRecord.length; i++) {
            pinyinRecord[i] = new PinyinRecord();
        }
        
        enableSpell(true);
    }

    /**
     * Collects the syllable strings listed as correction or digit-key alternatives at position 0,
     * for lengths 1 to 6 in order; initials and other markers in alt are skipped.
     */
    ArrayList<String> getFilterList() {
        ArrayList<String> list = new ArrayList<String>();
        for (int l = 1; l <= 6; l++) {
            int index = stat[0].match[l - 1];
            if (index == RSYLL_SPELL || index == RSYLL_USER) {
                for (int i = 0; i < stat[0].alt[l - 1].length; i++) {
                    index = stat[0].alt[l - 1][i];
                    if (index >= 0) {
                        String s = String.valueOf(getSyllStringByIndex(index));
                        list.add(s);
                    }
                }
            }
        }
        return list;
    }

    void enableSpell(boolean spellOn) {
        if (spellOn)
            flags |= RM_SYLL_SPELL;
        else
            flags &= ~RM_SYLL_SPELL;
    }

    int flength() { return readingCount; }
    int vlength() { return parsedCount; }
    void setvlength(int length) { parsedCount = length; }
    char charAt(int n) { return reading[n]; }

    Stat[] getParseStat() { return stat; }

    void setQwertyMode() {
        mode = RMODE_QWERTY;
    }

    /**
     * T9 and T15 modes both use digit-key parsing and differ only in their keymap.
     */
    void setT9Mode() {
        mode = RMODE_USER;
        setKeymap(T9_KEY_MAP);
    }

    void setT15Mode() {
        mode = RMODE_USER;
        setKeymap(T15_KEY_MAP);
    }

    void setUserMode(String userKeymap) {
        mode = RMODE_USER;
        setKeymap(userKeymap);
    }

    int getMode() {
        return mode;
    }

    /**
     * Checks all 26 characters to be digits 2 to 9 or lower-case letters. The old map is cleared
     * first, so a bad character throws after the earlier letters are already set. Afterwards
     * rindex[...][2] is refreshed so each syllable id carries the key of its first letter.
     */
    static void setKeymap(String map) {
        if (map.length() != 26) {
            throw new IllegalArgumentException("map must be 26 chars long");
        }
        int i;
          // clear old mapping if any
        for (i = 0; i < letterToKey.length; i++)
        	  letterToKey[i] = '\0';
          // establish new mapping
        for (i = 0; i < 26; i++) {
          char ch = map.charAt(i);
          if (!(ch >= '2' && ch <= '9') && !(ch >= 'a' && ch <= 'z')) {
              throw new IllegalArgumentException("invalid map string " + map);
          }
          letterToKey[i + 'a'] = ch;
        }
    	  
    	  for (i = 0; i < readingTable.length; i++) {
          	int rid = readingTable[i][7];
          	if (rid >= 0) {
          		rindex[rid][2] = letterToKey[readingTable[i][1]];
          	}
          }
    }
    
    /**
     * Maps each letter to its key under the current letterToKey. Before any keymap is set, every letter
     * maps to '\0'.
     */
    String convertToUdfReading(String s) { char[] b = new char[s.length()];
        // Any character outside a to z throws, so apostrophes and digits are refused.
        for (int i = 0; i < b.length; i++) {
            char ch = s.charAt(i);
            if (ch < 'a' || ch > 'z') throw new IllegalArgumentException("invalid pinyin string");
            b[i] = letterToKey[ch];
        }
        return new String(b);
    }

    /**
     * Builds the lattice for digit-key input. Strings already chosen through CandManager's filter
     * are replayed from position 0: a multi-letter one fixes the syllable for its span, and a
     * single letter marks an initial there and stores the letter in init. Scanning starts after
     * them. In cover, bit 2 marks a position where a syllable may begin and bit 1 a position
     * covered by some syllable; only bit-2 positions are expanded, which keeps the lattice
     * connected.
     */
    public void parseUdfReading() {
        clearParseStat();
        int begin = 0;
        if (candmgr != null) {
	        List<String> readingFilter = candmgr.getFilter();
	        if (readingFilter != null && readingFilter.size()>0) {
	        	for(String f : readingFilter) {
	        		if(f!=null) {
	        			if (f.length() > 1) {
	        				// A filter string that is not in the table stores -1, the value of
	        				// RSYLL_NONE.
	        				int  index=getSyllIndex(f);
	        				stat[begin].match[f.length() - 1] = (short)index;
	        			} else {
	        				stat[begin].match[0] = RSYLL_USER;
	        				stat[begin].alt[0][0] = RSYLL_INITIAL; 
	        				init[begin] = f.charAt(0);
	        			}
	        			begin += f.length();
	        		}
	        	}
	        }
        }
        // count is indexed by syllable length while alt is indexed by length minus 1, so both use
        // slen directly.
        int[] count = new int[8];
        
        short[] cover = new short[MAX_BUFFER_LENGTH];

        cover[begin] |= 2;
        for (int b = begin; b < readingCount; b++) {
          if ((cover[b] & 2) != 0) {// begin of a word
              for (int i = 0; i < count.length; i++) count[i] = 0;
              // Every table row whose letters all map to the keys from b becomes an alternative
              // under its length, and the position after it becomes a possible start. For example,
              // keys '6' then '4' match any two-letter row whose first letter is on key 6 and
              // whose second letter is on key 4.
              for (short sIndex = 0; sIndex < readingTable.length; sIndex++) {
                  if (matchUdfSyll(b, sIndex)) {
                	    int slen = readingTable[sIndex][0];
                      int j;
                      stat[b].match[slen - 1] = RSYLL_USER;
                      stat[b].alt[slen - 1][count[slen]] = sIndex; /* FIXME: overflow */
                      count[slen]++;
                      for (j = 0; j < slen; j++)
                    	  cover[b + j] |= 1;
                      cover[b + slen] |= 2;
                  }
              }
              // if no word was found, use input char as initial
              if ((cover[b] & 1) == 0) {
                  if (stat[b].match[0] == RSYLL_NONE) {
                      stat[b].match[0] = RSYLL_USER;
                  }
                  stat[b].alt[0][count[1]] = RSYLL_INITIAL; /* FIXME: overflow */
                  cover[b] |= 1;
                  cover[b + 1] |= 2;
              }
          }
        }

        parsedCount = readingCount;
        pruneReadingLattice();
        parseUdfReadingTail();
    }

    /**
     * With at least two keys typed, when the last key has a one-key digit-key span and some
     * consonant maps to that key, an initial is made sure to be among its length-1 alternatives.
     * It fills the first empty slot; it returns at once if an initial is already listed, and adds
     * nothing when all eight slots are taken.
     */
    void parseUdfReadingTail() {
        int b = readingCount - 1;
        if (b > 0 && stat[b].match[0] == RSYLL_USER) {
            boolean isCons = false;
            for (char ch = 'a'; ch <= 'z'; ch++) {
                if (!isVowel(ch)) {
                    if (letterToKey[ch] == reading[b]) {
                        isCons = true;
                        break;
                    }
                }
            }

            for (int k = 0; isCons && k < stat[b].alt[0].length; k++) {
                if (stat[b].alt[0][k] == RSYLL_INITIAL) 
                    return; // we already inserted an initial before
                if (stat[b].alt[0][k] == RSYLL_NONE) {
                    stat[b].alt[0][k] = RSYLL_INITIAL;
                    return; // done
                }
            }
        }
    }

    /**
     * True if every letter of the row maps, under letterToKey, to the keys typed from position beg
     * onward.
     */
    boolean matchUdfSyll(int beg, int index) {
        boolean result = false;
        int slen = readingTable[index][0];
        if (readingCount - beg < slen) return result;
        if (!isSyllEnabled(index)) return result;

        for (short i = 0; i < slen; i++) {
          char ch = (char)readingTable[index][i + 1];
          if (letterToKey[ch] != reading[beg + i]) return result;
        }

        result = true;
        return result;
    }

    /**
     * True when each of count consecutive ranges index[i] to index[i + 1] can be an abbreviation
     * for key.charAt(i); index needs count + 1 entries.
     */
    boolean isAllAbbrev(short[] index, int count, String key) {
        boolean result;
        for (int i = 0; i < count; i++) {
            if (!isAbbrev(index[i], index[i + 1], key.charAt(i))) {
          	    result = false;
          	    return result;
            }
        }
        result = true;	
        return result;
    }

    /**
     * Keys i, u and v never start an abbreviation, and a, o and e do so only when
     * CandManager.SUPPORT_NINE_KEY_ABBR is set. A one-character range qualifies. An empty range
     * (beg == end) qualifies only when position beg holds an initial, directly or among its
     * digit-key alternatives. Longer ranges give false.
     */
    boolean isAbbrev(int beg, int end, char key) {
        boolean result = false;
        if (key == 'i' || key == 'u' || key == 'v')
            return result;

        if(CandManager.SUPPORT_NINE_KEY_ABBR || (key != 'a' && key != 'o' && key != 'e')) {
            if (end - beg == 1) {
                result = true;
            } else if (beg == end) {
                result = (stat[beg].match[0] == RSYLL_INITIAL)?true:containsAbbrevAt(beg);
            }
        }
        return result;
    }

    /**
     * Returns the syllable id for the span beg to end: the id of a fixed row, RSYLL_INITIAL for an
     * initial, or for a digit-key span the id of the alternative whose first letter is key. Two
     * such alternatives are packed as first + (second << 16), so ids 5 and 9 give 5 + 9 * 65536 =
     * 589829. Three or more give -1, as does no match or any other marker.
     */
    int getSyllIdInRange(short beg, short end, char key) {
    	  int count = 0;
    	  int rid = RSYLL_INITIAL;
    	  int ix = stat[beg].match[end - beg - 1];
    	  
    	  if (ix >= 0) {
    	  	rid = getSyllIdByIndex(ix);
    	  } else {
    	  	switch(ix) {
	        	  	case RSYLL_INITIAL:
	        	  		rid = RSYLL_INITIAL;
	        	  		break;
	        	  	default:
	    	  			rid = RSYLL_NONE;
	        	  		break;
	        	  	case RSYLL_USER:
	        	  	    rid = RSYLL_NONE;
	        	        for (int k = 0; k < stat[beg].alt[0].length; k++) {
	        	            int index = stat[beg].alt[end - beg - 1][k];
	        	            if (index >= 0) {
	        	                if (readingTable[index][1] == key) {
	        	                    if (count == 0) {
	        	                    	rid = getSyllIdByIndex(index);
	        	                    } else if (count == 1) {
	        	                    	rid += getSyllIdByIndex(index) << 16;
	        	                    } else {
	        	                        return -1;
	        	                    }
	        	                    count++;
	        	                }
	        	            }
	        	        }
	        	        break;
    	  		}
    	  }
    	  return rid;
    }

    /**
     * Rebuilds the typed text with an apostrophe before each slot that carries a delimiter; a mark
     * at slot 0 or at readingCount is not shown.
     */
    String getReadString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < readingCount; i++) {
          if (i > 0 && delim[i] == 1) sb.append('\'');
          sb.append(reading[i]);
        }
        return sb.toString();
    }

    /**
     * Reloads the whole reading from s. A quote takes no position: it sets delim at the slot of
     * the next character. The loop runs up to MAX_READING inclusive, so the slot after
     * the last character is zeroed.
     */
    public void setReadingString(String s,List<List<String>> allPinyinList) {
        readingCount = 0;
        char ch;
        int i;

        for (i = 0; i <= MAX_READING; i++) {
          if (i < s.length())
        	  ch = s.charAt(i);
          else
        	  ch = '\0';

          reading[i] = init[i] = 0;
          delim[i] = 0;
          componentLength[i] = 0;
          if (ch != '\'') {
             reading[readingCount] = init[readingCount] = ch;
             if (i < s.length())
                 readingCount++;
          } else {
        	  delim[readingCount] = 1;
          } 
       }
        // Every loaded character is treated as its own one-letter component.
        for (i = 0; i < readingCount; i++) {
            componentLength[i] = 1;
        }
       // Keeps the caller's list object itself, so a later clear() empties that same list.
       mAllPinyinList = allPinyinList;
       parsePinyin();
    }

    public static boolean isVowel(char c) {
        return (c == 'a' || c == 'e' || c == 'i' ||
              c == 'o' || c == 'u' || c == 'v');
    }

    /**
     * Records at pos every enabled table row that starts with reading[pos] and matches the
     * following letters without crossing a delimiter or cutting a multi-letter component, each
     * under its length. A later row of the same length overwrites an earlier one, and the return
     * value is the length of the last matching row in table order. pos equal to readingCount reads
     * the terminating 0, which matches no row.
     */
    int lookupReadSyll(int pos, boolean updateAbbrev) {
        int mlen = 0;
        char nextChar;
        if (pos > readingCount) {
        	return 0;
        }
        char ch = reading[pos];

        nextSyllable:
        for (int i = 0; i < readingTable.length; i++) {
          int slen = readingTable[i][0];
          if (ch < readingTable[i][1]) break;
          if (ch == readingTable[i][1]) {
        	  if (isSyllEnabled(i)) {
            	  int compsLength = 0;
                  // compsLength sums componentLength over the span. For example, a three-letter
                  // component at pos gives 3 + 0 = 3 for a two-letter row, which is refused, while
                  // a three-letter row also gives 3 and passes.
                  for (int c = pos; c < pos + slen; c++) {
                	  int c_len =componentLength[c];
                	  compsLength += c_len;
                  }
            	  if (slen >= compsLength) {
                	  for (int k = 1; k < slen; k++) {
                          	if (delimExistsAt(pos + k) || reading[pos + k] != readingTable[i][k + 1]) {
                                continue nextSyllable;
                            }
              	  }
                  } else {
                	  continue;
                  }
              stat[pos].match[slen - 1] = (short)i;
              mlen = slen;
          	}
          } 
        }

        // Initial marks from an earlier call at this position are removed first, so a syllable
        // found now replaces them.
        if (updateAbbrev) {
            if (stat[pos].match[0] == RSYLL_INITIAL)
                stat[pos].match[0] = RSYLL_NONE;
            if (stat[pos].match[1] == RSYLL_INITIAL)
                stat[pos].match[1] = RSYLL_NONE;

            // A found syllable or a vowel start ends the call here; only an unmatched consonant
            // becomes an initial.
            if (mlen > 0 || isVowel(ch)) {
              return mlen;
            }

            if (pos + 1 >= readingCount)
              nextChar = 0;
            else if (delimExistsAt(pos + 1))
              nextChar = 0;
            else
              nextChar = reading[pos + 1];

            // A z, c or s followed directly by h, with no delimiter between, becomes a two-letter
            // initial stored in match[1]; any other consonant becomes a one-letter initial in
            // match[0].
            if ((ch == 'z' || ch == 'c' || ch == 's') && nextChar == 'h') {
              mlen = 2;
            } else {
              mlen = 1;
            }

            stat[pos].match[mlen - 1] = RSYLL_INITIAL;
        }
        return mlen;
    }

    /**
     * Rows with a real id are always enabled. A prefix row with a negative id is enabled when one
     * of its alternative pairs is a prefix pattern and the mode is full-keyboard, or when all
     * fuzzy bits of a non-prefix pair are on in flags; a pair with no fuzzy bits therefore always
     * enables it.
     */
    boolean isSyllEnabled(int index) {
        boolean result = true;
        int rid = getSyllIdByIndex(index);

        if (rid < 0) {
            boolean allowPrefix = (getMode() == RMODE_QWERTY) ? true : false;
            int count = (readingTable[index].length - 8) / 2;

            for (int i = 0; i < count; i++) {
                int flagBits = (int) readingTable[index][i * 2 + 8 + 1];
                if ((flagBits & RM_SYLL_PFX) != 0) {
                    if (allowPrefix)
                        return result;
                } else {
                    flagBits &= RM_SYLL_ALLFUZZY;
                    if ((flags & flagBits) == flagBits)
                        return result;
                }
            }
            result = false;
        }
        return result;
    }

    /**
     * Scores a candidate syllable sequence that ends at end and covers readCharCount characters.
     * It sums the stored frequency of each syllable, or of each piece of it, in the candidate list
     * of the component it covers, and takes 5000 off for each lookup that misses.
     * getReadingSyllLength gives each syllable's span from delimMask. The sum is stored in
     * pinyinRecord[end], and a value already stored under the same key is returned instead.
     */
    int getPinyinScore(String pinyinString, int end, int readCharCount, short[] rids, long delimMask) {
        int startIndex = end - readCharCount;
        PinyinInfo pinyinInfo = new PinyinInfo(rids , delimMask);
        int haveDecoderLength = 0;
        int sumscore = 0;
        HashMap<PinyinInfo , Integer> map = (HashMap<PinyinInfo, Integer>)pinyinRecord[end].PinyinFreq;
        if (map.containsKey(pinyinInfo)) {
            sumscore = map.get(pinyinInfo);
        } else {
            for (short i =0 ; i< rids.length; i++) {
                int currentIndex = startIndex + haveDecoderLength;
                char s[] = getSyllStringByIndex(rindex[rids[i]][0]);
                String pinyin = String.valueOf(s);
                int length = componentLength[currentIndex];
                int syllLength = getReadingSyllLength(delimMask, i);
                // Syllable exactly as long as its component: the whole syllable is looked up in
                // that component's list.
                if (length == s.length) {
                    int pinyinIndex = getComponentCount(currentIndex);
                    List<String> list = mAllPinyinList.get(pinyinIndex);
                    List<Integer> freqList = mAllPinyinFreqList.get(pinyinIndex);
                    int index = list.indexOf(pinyin);
                    if (index >= 0 && index < freqList.size()) {
                        sumscore += freqList.get(index);
                    } else {
                        sumscore -= 5000;
                    }
                }else if ( length > 1 && length ==s.length-1) {
                    for (int k = 0; k < stat[currentIndex].alt[length - 1].length; k++) {
                        if (stat[currentIndex].alt[length - 1][k] == rids[i]) {
                            int pinyinIndex = getComponentCount(currentIndex);
                            List<String> list = mAllPinyinList.get(pinyinIndex);
                            List<Integer> freqList = mAllPinyinFreqList.get(pinyinIndex);
                            int index = list.indexOf(pinyin);
                            if (index >= 0 && index < freqList.size()) {
                                sumscore += freqList.get(index);
                            } else {
                                sumscore -= 5000;
                            }
                        }
                    }
                } else {
                    // Otherwise the syllable is cut at the component boundaries it spans, and each
                    // piece is scored in its own list except a piece that reaches the syllable's
                    // last letter. Example: "zhang" spanning components of 2 and 3 letters scores
                    // "zh" only, since 2 + 3 is not below 5.
                    int pinyinSection;
                    for (int sectionLength = 0; sectionLength < syllLength; sectionLength += pinyinSection) {
                        pinyinSection = componentLength[currentIndex + sectionLength];
                        int pinyinIndex = getComponentCount(currentIndex + sectionLength);
                        List<String> list = mAllPinyinList.get(pinyinIndex);
                        List<Integer> freqList = mAllPinyinFreqList.get(pinyinIndex);
                        if ((sectionLength + pinyinSection) < s.length) {
                            String pinyinPart = pinyin.substring(sectionLength, sectionLength + pinyinSection);
                            int index = list.indexOf(pinyinPart);
                            if (index >= 0 && index < freqList.size()) {
                                sumscore += freqList.get(index);
                            } else {
                                sumscore -= 5000;
                            }
                        }
                    }
                }
                haveDecoderLength += syllLength;
            }
            map.put(pinyinInfo , sumscore);
        }
        return sumscore;
    }
    
    boolean isNineGridMode() {
    	return mode==RMODE_USER;
    }
    
    void parsePinyin() {
        if (mode == RMODE_USER) {
            parseUdfReading();
        } else {
            parseQwertyReading();
        }
    }

    /**
     * Full-keyboard parse. Each multi-letter component is fixed to the first string of its
     * candidate list. Single letters go through lookupReadSyll, which stores every syllable
     * starting there. The walk then advances by the last match length, so other starting points
     * are added only where the rules below allow. Positions where nothing matches are stepped over
     * one at a time.
     */
    void parseQwertyReading() {
        clearParseStat();
        int b = 0;

        while (b < readingCount) {
            int length = componentLength[b];
            int index = getComponentCount(b);
            // A component with no candidate list at its position falls through to the per-letter
            // lookup; a first string not in the table stores -1, which reads as RSYLL_NONE.
            if (length > 1 && index < mAllPinyinList.size() && mAllPinyinList != null && !mAllPinyinList.isEmpty()) {
                String pinyin = mAllPinyinList.get(index).get(0);
                int id = getSyllIndex(pinyin);
                stat[b].match[length - 1] = (short)id;
                b += length;
            } else {
                int count = lookupReadSyll(b, true);
                if (count < 1) {
                    ++b;
                    continue;
                }

                char lastChar = reading[b + count - 1];
                char nextChar = reading[b + count];
                char afterNext = reading[b + count + 1];

                // A delimiter right after the syllable hides the next character from the rules
                // below.
                if (b + count < readingCount && delimExistsAt(b + count)) {
                    nextChar = 0;
                }

                // A syllable ending in o followed by u is shortened by one so the walk resumes at
                // the o; for example, "duou" continues at position 2, where "ou" can be read.
                if (lastChar == 'o' && nextChar == 'u') {
                    count--;
                }

                // When the syllable ends in n, g or r and the next letters could start a syllable,
                // its last letter is also tried as a start without moving b. Example: in "fangan",
                // "fang" is found at 0, and then a lookup from the g at 3 can add "gan"; "fan" at
                // 0 was already stored by the first lookup.
                boolean ngr = (lastChar == 'n' || lastChar == 'g' || lastChar == 'r');// ng or r
                boolean ae = (nextChar == 'a' || nextChar == 'e');	// a or e
                boolean iuv = (nextChar == 'i' || nextChar == 'u' || nextChar == 'v');	// i, u or v
                boolean intooI = nextChar == 'o' && afterNext == 'n';		// o followed by n

                // the last char may also start the next syllable
                if (count > 1 && ngr && (ae || iuv || intooI)) {
                    lookupReadSyll(b + count - 1, false);
                }
                // A multi-letter component at b is stepped over as a whole.
                b += Math.max(componentLength[b], count);
            }
        }

        parsedCount = readingCount;

        /* we also add the second char of "ui", "iu", "ia", ... */
        for (int i = 0; i < readingCount; i += Math.max(componentLength[i], 1)) {
            // Second pass over single-letter positions: a syllable may also start after an i, u or
            // v (not at position 0, and not for an i after f) and after an n, g or r. These
            // matches are added without changing initials.
            if (componentLength[i] > 1) {
                continue;
            }
            char first = reading[i];
            char second = reading[i + 1];

            if (first == 'i' || first == 'u' || first == 'v') {
                // "fi" can not occur in a valid syll
                if (i > 0) {
                    if (reading[i - 1] != 'f' || first != 'i')
                    	lookupReadSyll(i + 1, false);
                }
            }
            // r, n, g as in er, en, eng
            if (first == 'n' || first == 'g' || first == 'r') {
            	lookupReadSyll(i + 1, false);
            }
        }

        // Correction runs before pruning, so its SPELL spans are pruned together with the rest.
        matchTouchCorrection();
        pruneReadingLattice();
    }

    /**
     * Checks a candidate of syllCount ids against the reading. The first indexCount ids must match
     * the fixed ranges index[i] to index[i + 1], and a failure at range i returns -(i + 1). The
     * remaining ids are matched one by one from index[indexCount], each taking the longest span
     * that fits, until the ids or the reading run out; a failure returns -stx, which is 0 when it
     * happens on the first free id and indexCount is 0. On success the end position is returned.
     */
    int matchReadingList(short[] readingId, int syllCount, short[] index, int indexCount, CandReadMatch match) {
        match.flags = 0;

        for (int i = 0; i < indexCount; i++) {
            boolean pass = matchReadingRange(index[i], index[i + 1], readingId[i], match);
            if (!pass) {
                return -(i + 1);
            }
        }
        int stx = indexCount;
        int end;
        for (end = index[indexCount]; end < readingCount && stx < syllCount; stx++) {
            int len = matchSyllAt(end, readingId[stx], match);
            if (len <= 0) {
                return -stx;
            }
            // Boundary bits are relative to index[0] and are added to those already in match.
            // Example: with one fixed range 2 to 4 and syllables 4 to 6 and 6 to 9, bits 2, 4 and
            // 7 are set.
            match.delimMask |= 1 << (end - index[0]);
            end += len;
        }
        match.delimMask |= 1 << (end - index[0]);
        match.syllCount = stx;
        return end;
    }

    /**
     * Tries span lengths from 6 down to 1 that end within parsedCount and returns the first that
     * matches rid, or 0.
     */
    int matchSyllAt(int pos, int rid, CandReadMatch match) {
        int len = 0;

        for (int l = 6; l > 0; l--) {
            if (pos + l > parsedCount) continue;
            if (matchReadingRange(pos, pos + l, rid, match)) {
                len = l;
                break;
            }
        }
        return len;
    }

    /**
     * Chooses by what the lattice holds for the span. An initial is checked as an abbreviation,
     * treated as a double initial when the span is two characters. A real row is compared by id
     * and by its fuzzy alternatives. USER and SPELL spans try each listed alternative until the
     * list ends, and an initial among them decides the result at once.
     */
    boolean matchReadingRange(int beg, int end, int rid, CandReadMatch match) {
        boolean matched = false;

        int index = stat[beg].match[end - beg - 1];
        if (index == RSYLL_INITIAL) {
            matched = matchAbbrev(rid, beg, end - beg == 2 ? true:false, match);
        } else if (index >= 0) {
            matched = matchSyll(index, rid, match);
        } else if (index == RSYLL_USER || index == RSYLL_SPELL) {
            for (int i = 0; i < stat[beg].alt[0].length; i++) {
                index = stat[beg].alt[end - beg - 1][i];
                if (index == RSYLL_NONE) break;
                if (index == RSYLL_INITIAL) {
                    return matchAbbrev(rid, beg, end - beg == 2 ? true:false, match);
                }
                if (index >= 0 && matchSyll(index, rid, match))
                	return true;
            }
        }
        return matched;
    }

    /**
     * True when the row's own id is rid, or when one of its alternative pairs names rid and is
     * allowed: prefix pairs only in full-keyboard mode, other pairs when all their fuzzy bits are
     * on in flags.
     */
    boolean matchSyll(int index, int rid, CandReadMatch match) {
        int syllId;
        boolean result = true;

        if (getSyllIdByIndex(index) != rid) {
            int count = (readingTable[index].length - 8) / 2;

            for (int i = 0; i < count; i++) {
                syllId = readingTable[index][i * 2 + 8];
                int flagBits = readingTable[index][i * 2 + 8 + 1];

                if (syllId == rid) {
                    // prefix patterns are accepted only in qwerty mode
                    if ((flagBits & RM_SYLL_PFX) != 0) {
                        if (getMode() == RMODE_QWERTY)
                            return result;
                    } else {
                        flagBits &= RM_SYLL_ALLFUZZY;
                        if ((flags & flagBits) == flagBits)
                            return result;
                    }
                }
            }
            result = false;
        }
        return result;
    }

    boolean matchAbbrev(int rid, int beg, boolean doubleChar, CandReadMatch match) {
        boolean success = matchAbbrev1(rid, beg, doubleChar);

        if (success)
            match.flags |= RMP_ABBREV;
        return success;
    }

    /**
     * Checks whether the typed character at beg can be the initial of syllable rid, comparing it
     * with the syllable's first letter mapped through the keymap in digit-key mode or left as is
     * otherwise. Only that first typed character is compared. For a two-character span, the
     * syllable's second letter must be h, or the z, c or s fuzzy pair must be on. Ids outside
     * rindex give false.
     */
    boolean matchAbbrev1(int rid, int beg, boolean doubleChar) {
        boolean result = false;

        if (rid < 0 || rid >= rindex.length) return result;
        int index = rindex[rid][0];
        char input = reading[beg];
        char initial = (char)readingTable[index][1];
        char second = (char)readingTable[index][2];
        char[] cmap;

        if (getMode() == RMODE_USER && beg < 128) {
        	cmap = letterToKey;
        } else {
        	cmap = letterToLetter;
        }
        if (doubleChar) { /* zh, ch, sh */
            if (input == cmap[initial]) {
            	if (second == 'h') {
            		result = true;
            	} else if ((flags & RM_SYLL_Z_ZH) != 0 && initial == 'z') {
            		result = true;
            	} else if ((flags & RM_SYLL_C_CH) != 0 && initial == 'c') {
            		result = true;
            	} else if ((flags & RM_SYLL_S_SH) != 0 && initial == 's') {
            		result = true;
            	}
            }
        } else {
            if (input == cmap[initial]) {
            	result = true;
            } else if ((flags & RM_SYLL_F_H) != 0 && (initial == 'h' || initial == 'f')) {
                if (input == cmap['f'] || input == cmap['h'])
                	result = true;
            } else if ((flags & RM_SYLL_N_L) != 0 && (initial == 'n' || initial == 'l')) {
                if (input == cmap['n'] || input == cmap['l'])
                	result = true;
            } else if ((flags & RM_SYLL_L_R) != 0) {
                if ((initial == 'l' || initial == 'r')) {
                    if (input == cmap['l'] || input == cmap['r'])
                    	result = true;
                }
            }
        }
        return result;
    }

    boolean delimExistsAt(int pos) {
        return (delim[pos] == 1);
    }

    /**
     * Prints each parsed position to standard output; dumpReadingAt also returns the syllable
     * strings it printed.
     */
    public void dumpReadingLattice() {
        for (int i = 0; i < parsedCount; i++)
          dumpReadingAt(i);
    }
    
    /**
     * Lists the letters on the phone key typed right after the strings already taken from the
     * filter, leaving out i, u and v; for example, key '3' yields d, e and f. A non-digit key at
     * that position gives null.
     */
    public List<String> dumpInitialLetters() {
    	int beg = 0;
	    List<String> readingFilter = candmgr.getFilter();
	    if(readingFilter!=null && readingFilter.size()>0) {
	    	for(String f : readingFilter) {
	    		if(f!=null) {
	    			beg += f.length();
	    		}
	    	}
	    }
    	char ch = charAt(beg);
    	if (ch < '2' || ch > '9') return null;
    	List<String> letters = new ArrayList<String>();
    	// Walks T9_KEY_MAP group by group. A group whose key is below the target is skipped by its
    	// size from MAP_KEY_COUNT, the matching group is read letter by letter, and the first
    	// higher key ends the walk. For '7' the walk skips the 15 letters of keys 2 to 6, then
    	// reads p, q, r and s.
    	for (int i = 0; i < ReadingManager.T9_KEY_MAP.length(); ) {
    		char comp = ReadingManager.T9_KEY_MAP.charAt(i);
    		if (comp == ch) {
    			char target = (char)(i + 'a');
    			if (target != 'i' && target != 'u' && target != 'v')
    				letters.add(String.valueOf(target));
    			i++;
    			continue;
    		}
    		if (comp >= ch) {
    			break;
    		}
    		i += MAP_KEY_COUNT[comp - '2'];
    	}
    	return letters;
    }
    
    /**
     * Replaces each digit 2 to 9 with the first letter on its phone key and drops every other
     * character; for example, "94" gives "wg".
     */
    public static String UdfToAlpha(String text) {
    	StringBuilder ret = new StringBuilder();
		for (char ch : text.toCharArray()) {
	    	for (int i = 0; i < ReadingManager.T9_KEY_MAP.length(); ) {
	    		char comp = ReadingManager.T9_KEY_MAP.charAt(i);
	    		if (comp == ch) {
	    			char target = (char)(i + 'a');
    				ret.append(String.valueOf(target));
	    			break;
	    		}
	    		if (comp >= ch) {
	    			break;
	    		}
	    		i += MAP_KEY_COUNT[comp - '2'];
	    	}
		}
		return ret.toString();
    }

    /**
     * Prints the spans at statIndex: (I ...) for an initial, (S row:text) for a listed alternative
     * and (id: text) for a fixed row. The text of each syllable shown is also returned.
     */
    public List<String> dumpReadingAt(int statIndex) {
      int index, sindex;
      List<String> readings  = new ArrayList<String>();
      System.out.printf("%2d: %c ", statIndex, reading[statIndex]);
      for (int k = 0; k < 6; k++) {
          index = stat[statIndex].match[k];
          if (index == RSYLL_NONE) continue;
          if (index == RSYLL_SPELL || index == RSYLL_USER) {
              for (int g = 0; g < stat[statIndex].alt[k].length; g++) {
                  sindex = stat[statIndex].alt[k][g];
                  if (sindex == RSYLL_NONE) break;

                  if (sindex == RSYLL_INITIAL) {
                      System.out.printf(k == 0 ? "(I %c) " : "(I %c%c) ", reading[statIndex], reading[statIndex + 1]);
                  } else {
                      System.out.printf("(S %d:%s) ", sindex, String.valueOf(getSyllStringByIndex(sindex)));
                      readings.add(String.valueOf(getSyllStringByIndex(sindex)));
                  }
              }
          } else if (index == RSYLL_INITIAL) {
              System.out.printf(k == 0 ? "(I %c) " : "(I %c%c) ", reading[statIndex], reading[statIndex + 1]);
          } else {
        	  System.out.printf("(%d: %s) ", readingTable[index][7], getSyllStringByIndex(index));
          	  readings.add(String.valueOf(getSyllStringByIndex(index)));
          }
      }
      System.out.println();
      return readings;
    }

    /**
     * Keeps only spans on some path from position 0 to the furthest reachable position. In reach,
     * bit 1 marks positions reachable from the start and bit 2 positions from which the end can be
     * reached. The forward pass sets bit 1 and parsedCount; the backward pass from parsedCount
     * spreads bit 2 and removes any span whose start lacks bit 1 or whose end lacks bit 2.
     * Example: spans 0-1, 0-2 and 2-4 give parsedCount 4, and 0-1 is removed because nothing leads
     * on from 1.
     */
    int pruneReadingLattice() {
    	int[] reach = new int[MAX_BUFFER_LENGTH];
        parsedCount = 0;
        reach[0] |= 1 | 2;

        int l;
        for (int i = 0; i < readingCount; i++) {
            if (reach[i] != 0) {
              for (l = 1; l <= 6; l++) {
                  if (i + l > readingCount) break;
                  int index = stat[i].match[l - 1];
                  if (index == RSYLL_NONE) continue;
                  parsedCount = Math.max(parsedCount, i + l);
                  reach[i + l] |= 1;
              }
            }
        }

        reach[parsedCount] |= 2; // endpoint

        for (int i = parsedCount; i > 0; i--) {
            for (l = 1; l <= 6 && i >= l; l++) {
            	if (stat[i - l].match[l - 1] != RSYLL_NONE) {
                    reach[i - l] |= reach[i] & 2;
                    if ((reach[i] & 2) == 0 || (reach[i - l] & 1) == 0) {
                    	stat[i - l].match[l - 1] = RSYLL_NONE;
                    }
              }
            }
        }

        // length is reset for the first MAX_READING slots and set to the longest kept span for
        // positions before parsedCount; getMaxReach reads it.
        for (int i = 0; i < MAX_READING; i++) {
            stat[i].length = 0;
            if (i < parsedCount) {
	          for (l = 6; l > 0; l--) {
	              if (stat[i].match[l - 1] != RSYLL_NONE) {
	                  stat[i].length = l;
	                  break;
	              }
	          }
            }
      
        }
        return parsedCount;
    }

    /**
     * Resets the reading and its components and empties the candidate lists and every score store.
     * The lists are emptied in place, including a list passed to setReadingString. Stat match
     * entries are left for the next parse to clear.
     */
    void clear() {
    	mAllPinyinList.clear();
    	mAllPinyinFreqList.clear();
        readingCount = 0;
        parsedCount = 0;
        for (int i = 0; i < MAX_READING + 1; i++) {
            reading[i] = 0;
            init[i] = 0;
            delim[i] = 0;
            stat[i].mask1 = stat[i].mask2 = 0;
            componentLength[i] = 0;
            pinyinRecord[i].PinyinFreq.clear();
        }
    }

    /**
     * Marks every span and alternative of slots 0 to MAX_READING as RSYLL_NONE; masks are kept.
     */
    void clearParseStat() {
        for (int i = 0; i < MAX_READING + 1; i++) {
            stat[i].length = 0;
            for (int k = 0; k < 6; k++) {
                stat[i].match[k] = RSYLL_NONE;
                for (int g = 0; g < stat[i].alt[k].length; g++)
                	stat[i].alt[k][g] = RSYLL_NONE;
            }
        }
    }

    /**
     * Returns the span of the index-th syllable from a boundary mask. Bits 1 to parsedCount - 1
     * mark where a syllable starts, bit 0 is ignored, and the last syllable runs to parsedCount.
     * Example: bits 2 and 5 with parsedCount 7 give spans 2, 3 and 2 for indexes 0, 1 and 2, and
     * any higher index also gives 7 - 5 = 2.
     */
    int getReadingSyllLength(long delimMask, int index) {
        int last = 0;
        int count = 0;
        int len = parsedCount;

        for (int i = 1; i < len; i++) {
            if ((delimMask >>> i & 1) != 0) {
                if (count == index) {
                    return i - last;
                }
                last = i;
                count++;
            }
        }
        return len - last;
    }

    /**
     * Scans the whole buffer, not only the typed part, for a component longer than one letter.
     */
    public boolean isAllSingleLetter(){
        boolean ret = true;
        for(int i = 0; i < componentLength.length; i++) {
            if (componentLength[i] > 1) {
               ret = false;
               break;
            }
        }
        return ret;
    }

    /**
     * Builds the display text for a candidate: the syllables joined by apostrophes, each cut to
     * the number of characters it spans, so an abbreviation shows only what was typed. Example:
     * "ni" and "hao" over the typed "nh" with boundary bit 1 give "n'h". A span of 0 or less ends
     * the text.
     */
    char[] getDispReadingString(long delimMask, short[] rids) {
        int maxLength = Math.max(flength() * 2, rids.length * 6);
        char str[] = new char[maxLength];
        int i, len, readingCount = 0;
        int statIndex = 0;

        for (i = 0; i < rids.length; i++) {
        	if (readingCount > 0) {
                str[readingCount++] = '\'';
            }
        	len = getReadingSyllLength(delimMask, i);
        	int statLen = len;
            if (len <= 0) break;
            char s[] = getSyllStringByIndex(rindex[rids[i]][0]);
            // A spell-corrected span over a multi-letter component shows the whole syllable.
            if(stat[statIndex].match[len-1] == RSYLL_SPELL && componentLength[statIndex] > 1) {
                len = s.length;
            }
            len = Math.min(s.length, len);
            statIndex += statLen;
            System.arraycopy(s, 0, str, readingCount, len);
            readingCount += len;
        }
        char ret[] = new char[readingCount];
        System.arraycopy(str, 0, ret, 0, readingCount);
        return ret;
    }

    /**
     * Concatenates the full spelling of the first length syllable ids, stopping early at an id of
     * 512 or more.
     */
    String getFullReadingString(short[] rids, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && rids[i] < 512; i++) {
            char []s = getSyllStringById(rids[i]);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Sum of the letter counts of the first length ids; ids outside the index count as 0.
     */
    int getFullReadingLength(short[] rids, int length) {
        int ret = 0;
        for (int i = 0; i < length; i++)
            ret += getSyllLengthById(rids[i]);
        return ret;
    }

    /**
     * True when the two letters sit next to each other in the qwerty string, in either order; the
     * '#' separators keep row ends apart.
     */
    static boolean isNeighborCharOnQwerty(char ch1, char ch2) {
        boolean result = true;
        for (int i = 1; i < (qwerty.length() - 1); i++) {
            if ((ch1 == qwerty.charAt(i) && ch2 == qwerty.charAt(i - 1)) ||
                    (ch2 == qwerty.charAt(i) && ch1 == qwerty.charAt(i - 1))) {
                return result;
            }
        }
        result = false;
        return result;
    }

    //simple match
    boolean isSimilarSyllOnQwertyLayout(ReadingManager.Stat[] st, int readCharPos, int syllIndex) {
        // Accepts a table row as a correction at readCharPos only when no span of its length
        // exists there. Each letter adds a distance from the candidate list of the component at
        // its position: 0 if it is the list's first entry, 1 if it is elsewhere in the list, and 6
        // if it is absent or there is no list. The row is rejected as soon as the sum exceeds half
        // its length, so a four-letter row may have two letters at distance 1, but a two- or
        // three-letter row only one.
        boolean result = false;
        short[] syll = readingTable[syllIndex];
        int len = syll[0];
        if (stat[readCharPos].match[len - 1] == RSYLL_NONE) {
            int distance = 0;
            for (int i = 0; i < len; i++) {
                int index = getComponentCount(readCharPos + i);
                distance += getDistanceOnQwerty(index , Character.toString((char)syll[i + 1]));
                if ( distance > len / 2) { // simple algorithm
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Counts positions from index onward until one starts a component longer than two letters;
     * matchTouchCorrection uses it to keep correction rows within that run.
     */
    private short getCountContinuousOneLetterInput(int index) {
        short count = 0;
        for (int i = index; i < readingCount; i++) {
            if (componentLength[i] > 2) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Counts the components that start before index, which gives the list index of the component
     * at that position; a slot inside a longer component gets the index of the next component.
     */
    private short getComponentCount(int index) {
        short sum = 0;
        for (int i = 0; i < index; i++) {
            if(componentLength[i] != 0) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Distance of one letter for isSimilarSyllOnQwertyLayout: 0 if target is the first candidate
     * of component index, ignoring case, 1 if it is another candidate, and 6 otherwise.
     */
    private int getDistanceOnQwerty(int index , String target){
        int i = 6;
        int size = mAllPinyinList.size();
        if (size > index) {
            List<String> pinyinList = mAllPinyinList.get(index);
            if(pinyinList != null && pinyinList.contains(target)) {
                return target.equalsIgnoreCase(pinyinList.get(0))? 0 : 1;
            }
        }
        return i;
    }

    /**
     * True when any of the first MAX_READING slots starts a component longer than one letter.
     */
    private boolean isHaveStrokeInput() {
        boolean ret = false;
        for (int i = 0; i < MAX_READING; i++) {
            if(componentLength[i] > 1) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Adds spell-correction spans, only in full-keyboard mode with spelling on and no typed
     * delimiter. All alt lists are cleared, filter strings are replayed from position 0, and then
     * each component from there gets candidates. A multi-letter component lists its candidate
     * strings; a single letter lists table rows of two or more letters that are similar to the
     * typed letters. Each length with candidates becomes a SPELL span, and syllables starting
     * right after it are looked up so the lattice continues.
     */
    void matchTouchCorrection() {
        if (isHaveDelim() ||
            (flags & RM_SYLL_SPELL) == 0 ||
            getMode() != RMODE_QWERTY) {
            return;
        }
        for (int i = 0; i < stat.length; i++) {
            for (int k = 0; k < 6; k++) {
                for (int p = 0; p < 8; p++) {
                    stat[i].alt[k][p] = RSYLL_NONE;
                }
            }
        }	
        int begin = 0;
        if (candmgr != null) {
	        List<String> readingFilter = candmgr.getFilter();
	        if (readingFilter != null && readingFilter.size() > 0) {
	        	for (String f : readingFilter) {
	        		int matchLength = f.length();
	        		// A filter string over a multi-letter component fixes the span to that
	        		// component's length rather than the string's length.
	        		if(componentLength[begin] > 1) {
	        		    matchLength = componentLength[begin];
	        		}
	        		stat[begin].match[matchLength - 1] = (short)getSyllIndex(f);
	        		begin += matchLength;
	        	}
	        }
        }
        int length;
        int i;
        int[] count = new int[7];//1-6
        int haveReadLength = begin;
        while (haveReadLength < readingCount) {
            for (int k = 0; k < count.length; k++)
                count[k] = 0;
            
            length = componentLength[haveReadLength];
            int index = getComponentCount(haveReadLength);
            if (length > 1 && index < mAllPinyinList.size() && mAllPinyinList != null && !mAllPinyinList.isEmpty()) {
            	List<String> pinyinCandidate = mAllPinyinList.get(index);
            	int size = pinyinCandidate.size();
            	for (i = 0; i < size; i++) {
            		String pinyin = pinyinCandidate.get(i);
            		int id = getSyllIndex(pinyin);
            		// alt holds at most 8 entries per length; further candidates are dropped.
            		if (count[length] < 8) {
            			stat[haveReadLength].alt[length - 1][count[length]] = (short) id;
            			count[length]++;
            		}
            	}
			} else {
            for (short k = 0; k < readingTable.length; k++) {
                int slen = readingTable[k][0];
                if (slen < 2)
                    continue;
                // Rows must have a real id, fit within the run of short components, not be listed
                // by isRareSyll, and pass the similarity test.
                if (readingTable[k][7] >= 0 && (slen <= getCountContinuousOneLetterInput(haveReadLength))
                        && !isRareSyll(readingTable[k])
                        && isSimilarSyllOnQwertyLayout(stat,
                        haveReadLength, k) && !isSyllPrefix(k)) {
                    if (count[slen] < 8) {
                        stat[haveReadLength].alt[slen - 1][count[slen]] = k;
                        count[slen]++;
                    }
                }
            }
			}
            for (int k = 1; k < count.length; k++) {
                if (count[k] > 0) {
                    stat[haveReadLength].match[k - 1] = RSYLL_SPELL;
                    lookupReadSyll(haveReadLength + k, false);
                }
            }
            haveReadLength = haveReadLength + length;
        }
    }

    private boolean isHaveDelim(){
        boolean ret = false;
        for (int i = 0; i < readingCount; i++) {
            if(delim[i] == 1){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * True when the digit-key alternatives of the one-character span at pos include an initial;
     * other span types give false.
     */
    boolean containsAbbrevAt(int pos) {
        boolean result = false;

        if (stat[pos].match[0] == RSYLL_USER) {
            for (int i = 0; i < stat[pos].alt[0].length; i++) {
                if (stat[pos].alt[0][i] == RSYLL_INITIAL) {
                    return true;
                }
            }
            return result;
        }
        return result;
    }

    /* these match mask are used to determine whther a reading parse
       could give a new result set by editting the string. If the mask
       isn't changed then there's no meaning to examine reading parsing
       again. It's an optimization to lighten the parsing overhead.
    */
    void saveMatchMask() {
        // Takes a snapshot per position. mask1 bit l is set when a span of length l + 1 exists,
        // and mask2 sets the same low bits whenever the position holds a digit-key initial, since
        // that test does not depend on l. Bits cover only spans that end within vlength().
        for (int i = 0; i < MAX_READING; i++) {
            stat[i].mask1 = stat[i].mask2 = 0;
        }
        for (int i = 0; i < vlength(); i++) {
          int mask1 = 0;
          int mask2 = 0;
          for (int l = 0; l < 6 && i + l < vlength(); l++) {
              if (stat[i].match[l] != RSYLL_NONE)
                  mask1 |= 1 << l;
              if (containsAbbrevAt(i))
                  mask2 |= 1 << l;
          }
          stat[i].mask1 = mask1;
          stat[i].mask2 = mask2;
        }
    }

    /* find out the largest position before $pos, where the match mask doesn't
       change. Reading parsing will need to start at this position. Editting on
       any place after this position will certainly lead to different results,
       thus the parsing must re-run). */
    int getResumePosition(int pos) {
        int rpos = pos;	/* the best pos to resume parsing */
        int cpos = pos;

        // For each position, the bits are compared span length by span length up to pos. A scan
        // that stops before pos, at a mismatch or after all six lengths, sets rpos to i + l, and a
        // later position replaces an earlier one. If no scan stops early, pos is returned.
        for (int i = 0; i < pos; i++) {
            int l;
            for (l = 0; l < 6 && i + l < pos; l++) {
                int mask1Bit = (stat[i].mask1 >> l) & 1;
                int matchBit = stat[i].match[l] == RSYLL_NONE ? 0 : 1;
                if (mask1Bit != matchBit)
                    break;
                int mask2Bit = (stat[i].mask2 >> l) & 1;
                int containAbbrevBit = containsAbbrevAt(i)?1:0;
                if (mask2Bit != containAbbrevBit)
                    break;
              }
              if (i + l < pos && i + l < cpos) {
                  rpos = i + l;
              }
        }
        return rpos;
    }

    /**
     * Adds a character without reparsing. The input is ignored once MAX_READING characters are
     * stored. A quote only marks a delimiter at the next slot. Other characters must be letters in
     * full-keyboard mode, or keys produced by letterToKey in digit mode.
     */
    void appendCharWithoutParsing(char ch) {
        // Appends one character without reparsing, following the rules of the method's own
        // comment.
        boolean result = true;
        if (readingCount >= MAX_READING) {
            return;
      	}
        // A quote is recorded before the keymap check, so it is stored in digit-key mode too.
        if (ch == '\'') {
            delim[readingCount] = 1;
            return;
        } else if (getMode() == RMODE_QWERTY && !((ch >= 'a' && ch <= 'z') || ch == '\'')) {
            return;
      	}
        // In digit-key mode, only keys produced by some letter under letterToKey are kept.
        if (getMode() == RMODE_USER) {
            boolean good = false;
            for (char letter = 'a'; letter <= 'z'; letter++)
            	good |= (letterToKey[letter] == ch);
            good |= (ch == '\'') ? result : false;
            if(!good) return;
      	}

        reading[readingCount] = ch;
        init[readingCount] = ch;
        readingCount++;
        // The slot after the new character is cleared so reading stays zero-terminated.
        reading[readingCount] = 0;
        init[readingCount] = 0;
    }

    void appendString(char[] str, Pair<List<String> , List<Integer>> pinyinFreq) {
        appendStringWithoutParsing(str, pinyinFreq);
        parsePinyin();
    }

    /**
     * Appends a multi-letter component. Its length goes on its first slot, its candidates and
     * scores join the lists in component order, and each character goes through
     * appendCharWithoutParsing. The length is written before those checks, so it stays even if
     * characters are refused.
     */
    void appendStringWithoutParsing(char[] str, Pair<List<String> , List<Integer>>  pinyinFreq) {
        componentLength[readingCount] = (short)str.length;
        if(pinyinFreq != null) {
            mAllPinyinList.add(pinyinFreq.first);
            mAllPinyinFreqList.add(pinyinFreq.second);
        }
        for (char ch : str)
            appendCharWithoutParsing(ch);
    }

    /**
     * Marks the new slot as a one-letter component before appending, then reparses.
     */
    void appendChar(char ch) {
        componentLength[readingCount] = 1;

        appendCharWithoutParsing(ch);
        parsePinyin();
    }

    /**
     * Removes a pending delimiter if there is one, and otherwise the last character, then
     * reparses; with nothing typed it returns without reparsing. The last candidate list is
     * dropped when the removed slot starts a component, which for an appended string is its first
     * character.
     */
    void deleteChar() {
        if (readingCount >= reading.length) {
            readingCount--;
            return;
    	}

        if (delim[readingCount] == 1) {
            delim[readingCount] = 0;
            return;
        }

        if (readingCount == 0)
            return;

        readingCount--;
        reading[readingCount] = 0;
        init[readingCount] = 0;

        if(componentLength[readingCount] > 0) {
            int size = mAllPinyinList.size();
            if(size > 0) {
                mAllPinyinList.remove(size - 1);
                mAllPinyinFreqList.remove(size - 1);
            }
        }
        componentLength[readingCount] = 0;
        parsePinyin();
    }

    /* extent:
         0 - exact match
         1 - match or prefix
         2 - all possible matches
     */
    int getMaxReach(short[] index, int rangeCount, int extent) {
        // Returns how far a match may reach from the end of the rangeCount fixed ranges. Extent 1
        // adds the longest span there; extent 2 takes the furthest end of any span there plus the
        // longest span after it. Example: spans of 1 and 3 at position 2, length 2 at 3 and length
        // 4 at 5 give max(2 + 1 + 2, 2 + 3 + 4) = 9.
        int stx = index[rangeCount];

        if (extent == 0) {
        	/* empty */
        } else if (extent == 1) {
        	stx += stat[stx].length;
        } else {
            int max = stx;
            for (int l = 6; l >= 1; l--) {
        		if (stat[stx].match[l - 1] != RSYLL_NONE &&
        			stx + l + stat[stx + l].length > max) {
        			max = stx + l + stat[stx + l].length;
            }
        }
        stx = max;
        }
        return stx;
    }

    /**
     * Sets _charset[letter - 'a'] for each letter that can start the span of length len at beg.
     * These are the first letter of a fixed row, the typed letter of an initial, the first letters
     * of listed alternatives, and, for an initial among them, the stored init letter or, for a
     * key, every letter mapped to that key. An initial ends the scan of the alternatives.
     */
    void enumKeyInRange(int beg, int len, byte[] _charset) {
        int index = stat[beg].match[len - 1];
        if (index >= 0) {
        	short ch = readingTable[index][1];
        	_charset[ch - 'a'] = 1;
        }
        if (index == RSYLL_INITIAL) {
        	char ch = reading[beg];
        	if (UrlEngine.isABC(ch))
        		_charset[ch - 'a'] = 1;
        }
        for(int i = 0; i < stat[0].alt[0].length; i++) {
        	index = stat[beg].alt[len - 1][i];
        	if (index == RSYLL_NONE)
        		break;
        	if (index == RSYLL_INITIAL) {
        		char initial = init[beg];
        		if (initial >= 'a' && initial <= 'z') {
        			_charset[initial - 'a'] = 1;
        		} else {
        			for (char ch = 'a'; ch <= 'z'; ch++) {
        				char mch = letterToKey[ch];
        				if (mch == reading[beg]) {
        					_charset[ch - 'a'] = 1;
        				}
        			}
        		}
        		break;
        	}
        	_charset[readingTable[index][1] - 'a'] = 1;
        }
    }

    /**
     * Fills sb with the possible first letters in a-to-z order, for one span length, or for all
     * lengths 1 to 6 when len is 0. Full-keyboard mode without spelling throws.
     */
    void enumKeyAt(int beg, int len, StringBuilder sb) {
        if (getMode() != RMODE_USER && (flags & RM_SYLL_SPELL) == 0)	// don't allow partial spell in Qwerty mode
            throw new RuntimeException("invalid call");

        byte[] _charset = new byte[26];
        if (len == 0) {
            for (int l = 1; l <= 6; l++)
                enumKeyInRange(beg, l, _charset);
        } else {
        	enumKeyInRange(beg, len, _charset);
        }

        sb.setLength(0);
        for (int i = 0; i < 26; i++) {
            if (_charset[i] == 1)
            	sb.append((char)(i + 'a'));
        }
    }

    /**
     * Produces letter keys for the first three syllable ranges at most, each range being index[i]
     * to index[i + 1], so index needs count + 1 entries. In full-keyboard mode without spelling,
     * one key is built from the typed letters at the range starts. Otherwise every combination of
     * possible first letters is listed; for example, first letters "bp" and second letters "h"
     * give "bh" and "ph".
     */
    void enumKey(short[] index, int count, ArrayList<String> keys) {
        keys.clear();

        if (count > 3) 
        	count = 3;

        char[] sb = new char[4];
        if (getMode() == RMODE_QWERTY && (flags & RM_SYLL_SPELL) == 0) {
            sb[0] = reading[index[0]];
            if (count > 1) 
            	sb[1] = reading[index[1]];
            if (count > 2) 
            	sb[2] = reading[index[2]];
            keys.add(new String(sb, 0, count));
        } else {
        	StringBuilder firstKeys = new StringBuilder();
        	StringBuilder secondKeys = count < 2 ? null : new StringBuilder();
        	StringBuilder thirdKeys = count < 3 ? null : new StringBuilder();
            enumKeyAt(index[0], index[1] - index[0], firstKeys);
            if (count > 1) 
            	enumKeyAt(index[1], index[2] - index[1], secondKeys);
            if (count > 2) 
            	enumKeyAt(index[2], index[3] - index[2], thirdKeys);
            for (int i = 0; i < firstKeys.length(); i++) {
                sb[0] = firstKeys.charAt(i);
                if (count == 1) {
                	keys.add(new String(sb, 0, 1));
                    continue;
                }
                for (int j = 0; j < secondKeys.length(); j++) {
                    sb[1] = secondKeys.charAt(j);
                    if (count == 2) {
                    	keys.add(new String(sb, 0, 2));
                        continue;
                    }
                    for (int k = 0; k < thirdKeys.length(); k++) {
                        sb[2] = thirdKeys.charAt(k);
                        keys.add(new String(sb, 0, 3));
                    }
                }
            }
        }
    }

    void clearFuzzyPatterns() { flags &= ~RM_SYLL_ALLFUZZY; }

    /**
     * Replaces all fuzzy pairs with the space-separated list. An unknown pair throws after the
     * earlier ones are already set, and an empty string also throws, since it splits into one
     * empty pair.
     */
    void setFuzzyPatterns(String pattern) {
        flags &= ~RM_SYLL_ALLFUZZY;

        String[] pairs = pattern.split(" ");
        if (pairs == null || pairs.length == 0) return;
        for (String p : pairs) {
            setFuzzyPattern(p);
        }
    }

    /**
     * Accepts both orders for f/h, n/l and l/r but only the listed order for the others; anything
     * else throws. resetFuzzyPattern uses the same names to clear a bit.
     */
    void setFuzzyPattern(String p) {
        if (p.equals("f:h") || p.equals("h:f")) {
            flags |= RM_SYLL_F_H;
        } else if (p.equals("n:l") || p.equals("l:n")) {
            flags |= RM_SYLL_N_L;
        } else if (p.equals("l:r") || p.equals("r:l")) {
            flags |= RM_SYLL_L_R;
        } else if (p.equals("z:zh")) {
            flags |= RM_SYLL_Z_ZH;
        } else if (p.equals("c:ch")) {
            flags |= RM_SYLL_C_CH;
        } else if (p.equals("s:sh")) {
            flags |= RM_SYLL_S_SH;
        } else if (p.equals("an:ang")) {
            flags |= RM_SYLL_AN_ANG;
        } else if (p.equals("en:eng")) {
            flags |= RM_SYLL_EN_ENG;
        } else if (p.equals("in:ing")) {
            flags |= RM_SYLL_IN_ING;
        } else if (p.equals("ian:iang")) {
            flags |= RM_SYLL_IAN_IANG;
        } else if (p.equals("uan:uang")) {
            flags |= RM_SYLL_UAN_UANG;
        } else {
            throw new IllegalArgumentException("unknown fuzzy pair " + p);
        }
    }

    void resetFuzzyPattern(String p) {
        if (p.equals("f:h") || p.equals("h:f")) {
            flags &= ~RM_SYLL_F_H;
        } else if (p.equals("n:l") || p.equals("l:n")) {
            flags &= ~RM_SYLL_N_L;
        } else if (p.equals("l:r") || p.equals("r:l")) {
            flags &= ~RM_SYLL_L_R;
        } else if (p.equals("z:zh")) {
            flags &= ~RM_SYLL_Z_ZH;
        } else if (p.equals("c:ch")) {
            flags &= ~RM_SYLL_C_CH;
        } else if (p.equals("s:sh")) {
            flags &= ~RM_SYLL_S_SH;
        } else if (p.equals("an:ang")) {
            flags &= ~RM_SYLL_AN_ANG;
        } else if (p.equals("en:eng")) {
            flags &= ~RM_SYLL_EN_ENG;
        } else if (p.equals("in:ing")) {
            flags &= ~RM_SYLL_IN_ING;
        } else if (p.equals("ian:iang")) {
            flags &= ~RM_SYLL_IAN_IANG;
        } else if (p.equals("uan:uang")) {
            flags &= ~RM_SYLL_UAN_UANG;
        } else {
            throw new IllegalArgumentException("unknown fuzzy pair " + p);
        }
    }

    /**
     * Syllable id of a row, negative for prefix rows.
     */
    static short getSyllIdByIndex(int index) {
        return (short)readingTable[index][7];
    }

    static boolean isSyllPrefix(int index) {
        return (getSyllIdByIndex(index) < 0);
    }

    static void setReadingTable(short[][] rtable) {
        readingTable = rtable;
    }

    /**
     * Letters of a row as a new array whose length is the row's letter count.
     */
    static char[] getSyllStringByIndex(int index) {
        int len = readingTable[index][0];
        char[] str = new char[len];
        for (int i = 0; i < len; i++) {
        	str[i] = (char)readingTable[index][i + 1];
        }
        return str;
    }

    /**
     * Letters of syllable id rid, found through rindex.
     */
    static char[] getSyllStringById(int rid) {
    	int index = rindex[rid][0];
    	return getSyllStringByIndex(index);
    }
    
    static int getSyllLengthById(int rid) {
    	short s = 0;
    	if (rid >= 0 && rid < rindex.length) {
    		int index = rindex[rid][0];
    		if (index >=0 && index < readingTable.length)
    			s = readingTable[index][0];
    	}
    	return s;
    }

    /**
     * Linear scan for the first row spelled exactly as syll; returns its id, or -1 when there is
     * none.
     */
    static int getSyllId(String syll) {
        for (int i = 0; i < readingTable.length; i++) {
            if (syll.length() != readingTable[i][0])
                continue;
            boolean match = true;
            for (int k = 0; k < syll.length(); k++) {
                if (syll.charAt(k) != readingTable[i][k + 1]) {
                    match = false;
                    break;
                }
            }
            if (match) return readingTable[i][7];
        }
        return -1;
    }

    /**
     * Same scan as getSyllId but returns the row index, or -1 when there is none.
     */
    static int getSyllIndex(String syll) { /* linear scan over the reading table */
        for (int i = 0; i < readingTable.length; i++) {
            if (syll.length() != readingTable[i][0])
                continue;
            boolean match = true;
            for (int k = 0; k < syll.length(); k++) {
                if (syll.charAt(k) != readingTable[i][k + 1]) {
                    match = false;
                    break;
                }
            }
            if (match) return i;
        }
        return -1;
    }

    /**
     * Rows left out of spell correction, checked by length and letters; the first case compares
     * only the first two letters of a four-letter row.
     */
    static boolean isRareSyll(short[] syll) {
        return (syll[0] == 4 && syll[1] == 'f' && syll[2] == 'i') ||
                ((syll[0] == 4) && (syll[1] == 'c') && (syll[2] == 'h') && (syll[3] == 'u') && (syll[4] == 'a')) ||// chua
                ((syll[0] == 3) && (syll[1] == 'd') && (syll[2] == 'e') && (syll[3] == 'n')) ||// den
                (syll[0] == 3 && syll[1] == 'r' && syll[2] == 'u' &&
                 syll[3] == 'a') || // rua
                (syll[0] == 3 && syll[1] == 'e' && syll[2] == 'n' &&
                 syll[3] == 'g') || // eng
                (syll[0] == 3 && syll[1] == 'n' && syll[2] == 'o' &&
                 syll[3] == 'u') || // nou
                        (syll[0] == 3 && syll[1] == 'n' && syll[2] == 'u' &&
                                syll[3] == 'n') || // nun
                (syll[0] == 3 && syll[1] == 'r' && syll[2] == 'u' &&
                 syll[3] == 'a') || // rua
                (syll[0] == 2 && syll[1] == 'l' && syll[2] == 'o') ||  // lo
                (syll[0] == 2 && syll[1] == 'y' && syll[2] == 'o') ||// yo
                (syll[0] == 2 && syll[1] == 'e' && syll[2] == 'i');// ei
    }

    public String getReading() {
        return new String(reading ,0,readingCount);
    }

    /**
     * Tries to split the span from start to end into fixed spans recorded in match, writing each
     * span length in order into num.
     */
    boolean parseSuccess(int start, int end, int[] num) {
        return couldParse(start, end, 0, num);
    }

    /**
     * Depth-first split: the remaining span is taken whole if it is a single recorded span,
     * otherwise each span from start is tried, shortest first, with a recursive call for the rest.
     * Only entries above 0 count, so markers and row 0 are skipped. An empty range or one longer
     * than 8 gives false, even if it could be split. Example: start 0 and end 5 with spans 0-2 and
     * 2-5 set num[0] = 2 and num[1] = 3.
     */
    boolean couldParse(int start, int end, int round, int[] num) {
        boolean result = true;
        if (start >= end) {
            return false;
        }
        if ((end - start) > 8) {
            return false;
        }
        if (end - start - 1 >= 0 && stat[start].match[end - start - 1] > 0) {
            num[round] = end - start;
            return result;
        }

        for (int i = 0; i < 8; i++) {
            if (stat[start].match[i] > 0) {
                if (couldParse(start + i + 1, end, round + 1, num)) {
                    num[round] = i + 1;
                    return result;
                }
            }
        }
        result = false;
		return result;
    }
}
