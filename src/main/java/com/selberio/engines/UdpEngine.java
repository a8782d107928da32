/*
 * Looks up user-defined phrases by a lowercased pinyin key with the separators removed, in two
 * maps: one loaded from a bundled asset and one from a per-user file on storage. Matches from the
 * built-in map come before customized ones. Each match becomes a candidate. Any phrase containing
 * '%' has its macro tokens (date and time fields, CR/LF, a literal percent) expanded against the
 * current clock at lookup time, so one entry can yield different text at different moments.
 * Display text is shortened: macro phrases end at the first cutoff macro, and plain phrases longer
 * than four chars are cut to four plus an ellipsis. The constructor builds the macro table, loads
 * both maps and then subscribes to DataManager, whose reload callback replaces both maps.
 */
package com.selberio.engines;

import android.content.Context;

import com.selberio.candidates.AssistCandidate;
import com.selberio.candidates.UserDefinedPhraseCandidate;
import com.selberio.module.DataManager;
import com.selberio.util.ChineseNumber;
import com.selberio.util.Logger;
import com.selberio.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Engine for providing the User Defined Phrase candidates
 */
public class UdpEngine extends BaseAssistEngine implements DataManager.IDataChangedListener {
    /**
     * Static but filled by initCutoffMacros on every construction, so it is shared by all
     * instances and gains a repeated "%crlf%" each time; contains() gives the same answer with
     * repeats.
     */
    private static final List<String> CUTOFF_MACROS = new ArrayList<>();
    /**
     * Only applies to macro-free phrases: a six-char phrase shows its first four chars plus the
     * ellipsis, while a four-char phrase shows unchanged.
     */
    private static final int MAX_UDP_PHRASE_DISPLAY = 4;
    // Ellipsis appended to a shortened phrase.
    private static final char ELLIPSIS_CHAR = (char) 0x2026;
    private static final String LOG_TAG = UdpEngine.class.getSimpleName();

    /**
     * A macro token is the text from one '%' to the next, both included, so "%%" is itself a
     * token.
     */
    private static final char MACRO_FLAG = '%';
    private static final String MACRO_FLAG_STRING = String.valueOf(MACRO_FLAG);
    private static final char PINYIN_SEPARATOR = '\'';

    private final Context mAppContext;
    /**
     * Keyed by the normalized pinyin; reloadData assigns a new map to each field rather than
     * editing the current one.
     */
    private ConcurrentHashMap<String, ArrayList<UdpEntry>> mBuildInItems;
    private ConcurrentHashMap<String, ArrayList<UdpEntry>> mCustomizedItems;

    /**
     * Keys are complete tokens including both '%' signs; filled once in the constructor, and any
     * token missing here expands to the empty string.
     */
    private Map<String, IMacroReplacement> mMacros = new HashMap<>();

    private static final char NEWLINE_CHAR = (char) 0x0a;
    private static final char RETURN_CHAR = (char) 0x0D;

    /**
     * Zero-pads single digits: 7 gives "07", while 10 and 59 pass through unchanged; callers pass
     * non-negative Calendar fields.
     */
    private String twoDigitFormat(int target) {
        if (target >= 10)
            return String.valueOf(target);
        return "0" + String.valueOf(target);
    }

    /**
     * Maps each char to CHINESE_DIGITS by its offset from '0', so the input must contain only
     * decimal digits; "2024" looks up indexes 2, 0, 2, 4 in turn.
     */
    private String toChineseNumber(String target) {
        StringBuilder ret = new StringBuilder();
        for (char t : target.toCharArray()) {
            ret.append(ChineseNumber.CHINESE_DIGITS[(int)(t-'0')]);
        }
        return ret.toString();
    }

    /**
     * Indexes the table with the value as given; both callers pass MONTH + 1, so the range is 1 to
     * 12.
     */
    private String toChineseMonth(int month) {
        return String.valueOf(ChineseNumber.CHINESE_MONTH[month]);
    }

    /**
     * Same digit-by-digit lookup as toChineseNumber but in the week-day table; macro_w_c passes a
     * single digit from 0 to 6.
     */
    private String toChineseWeekDay(String target) {
        StringBuilder ret = new StringBuilder();
        for (char t : target.toCharArray()) {
            ret.append(ChineseNumber.CHINESE_WEEK_DAY[(int)(t-'0')]);
        }
        return ret.toString();
    }

    /**
     * Direct index into the table; callers pass minute (0-59), HOUR_OF_DAY (0-23) or HOUR (0-11).
     */
    private String toChineseCounting(int count) {
        return ChineseNumber.CHINESE_COUNTING[count];
    }

    /**
     * Same indexing as toChineseCounting but in the second table; also used for seconds.
     */
    private String toChineseCounting2(int count) {
        return ChineseNumber.CHINESE_COUNTING2[count];
    }

    /**
     * Indexed by day of month, 1 to 31.
     */
    private String toChineseDay(int day) {
        return ChineseNumber.CHINESE_DAY[day];
    }

    /**
     * Both maps are loaded before the listener is registered, so a reload notification always
     * finds maps already in place to replace.
     */
    public UdpEngine(Context context) {
        // The application context is kept for later asset and storage access in every reloadData
        // call.
        mAppContext = context.getApplicationContext();
        initUdpMacros();
        initCutoffMacros();
        reloadData();

        DataManager.getInstance().registerReloadListener(DataManager.UDP_NAME, this);
    }

    /**
     * Lowercase h uses Calendar.HOUR (0-11) and uppercase H uses HOUR_OF_DAY (0-23); doubled
     * letters zero-pad the plain forms, and ":c" forms go through the Chinese tables.
     */
    private void initUdpMacros() {
        mMacros.put("%crlf%", new macro_crlf());
        mMacros.put("%yy%", new macro_yy());
        mMacros.put("%yyyy%", new macro_yyyy());
        mMacros.put("%M%", new macro_M_());
        mMacros.put("%MM%", new macro_MM_());
        mMacros.put("%d%", new macro_d());
        mMacros.put("%dd%", new macro_dd());
        mMacros.put("%h%", new macro_h());
        mMacros.put("%hh%", new macro_hh());
        mMacros.put("%H%", new macro_H_());
        mMacros.put("%HH%", new macro_HH_());
        mMacros.put("%ampm%", new macro_ampm());
        mMacros.put("%AMPM%", new macro_AMPM_());
        mMacros.put("%m%", new macro_m());
        mMacros.put("%mm%", new macro_mm());
        mMacros.put("%s%", new macro_s());
        mMacros.put("%ss%", new macro_ss());
        mMacros.put("%w%", new macro_w());

        mMacros.put("%yy:c%", new macro_yy_c());
        mMacros.put("%yyyy:c%", new macro_yyyy_c());
        mMacros.put("%M:c%", new macro_M_c_());
        mMacros.put("%MM:c%", new macro_MM_c_());
        mMacros.put("%d:c%", new macro_d_c());
        mMacros.put("%dd:c%", new macro_dd_c());
        mMacros.put("%h:c%", new macro_h_c());
        mMacros.put("%hh:c%", new macro_hh_c());
        mMacros.put("%H:c%", new macro_H_c_());
        mMacros.put("%HH:c%", new macro_HH_c_());
        mMacros.put("%ampm:c%", new macro_ampm_c());
        mMacros.put("%AMPM:c%", new macro_AMPM_c_());
        mMacros.put("%m:c%", new macro_m_c());
        mMacros.put("%mm:c%", new macro_mm_c());
        mMacros.put("%s:c%", new macro_s_c());
        mMacros.put("%ss:c%", new macro_ss_c());
        mMacros.put("%w:c%", new macro_w_c());

        // The ":lc" tokens reuse the ":c" handlers; %MM:lc% and %dd:lc% use the single-letter
        // handlers, which here give the same text as their doubled ":c" counterparts.
        mMacros.put("%yy:lc%", new macro_yy_c());
        mMacros.put("%yyyy:lc%", new macro_yyyy_c());
        mMacros.put("%M:lc%", new macro_M_c_());
        mMacros.put("%MM:lc%", new macro_M_c_());
        mMacros.put("%d:lc%", new macro_d_c());
        mMacros.put("%dd:lc%", new macro_d_c());

        // Expands to the empty string, so this token is simply removed from the phrase.
        mMacros.put("%kunlun_version%", new macro_version());

        // Lets a phrase carry a literal percent sign: "%%" becomes "%".
        mMacros.put("%%", new macro_percent());
    }

    private void initCutoffMacros() {
        CUTOFF_MACROS.add("%crlf%");
    }

    @Override
    public List<AssistCandidate> getCandidates(String inputString) {
        List<AssistCandidate> candidates = null;
        String pinyin = toLowerCase(removeSeparators(inputString));

        List<UdpEntry> result = searchEntries(pinyin);
        if (!result.isEmpty()) {
            candidates = new ArrayList<>(result.size());
            for (UdpEntry entry : result) {
                candidates.add(prepareCandidate(entry));
            }
        }
        return candidates;
    }

    /**
     * Builds a candidate whose position is the entry's position minus one. The inserted and shown
     * text start empty and are set on one of the two branches below.
     */
    private AssistCandidate prepareCandidate(UdpEntry entry) {
        UserDefinedPhraseCandidate assist = new UserDefinedPhraseCandidate(
                getEngineId(), entry.getPosition() - 1 /* pos */, "", "",
                entry.isPredefined());

        // A single '%' anywhere sends the phrase down the macro path. That path neither strips
        // newlines nor applies MAX_UDP_PHRASE_DISPLAY, so its shown text is limited only by a
        // cutoff macro.
        if (entry.getPhrase().indexOf(MACRO_FLAG) != -1) {
            StringBuilder candValueBuilder = new StringBuilder(entry.getPhrase());
            int macroStart = -1;
            int macroEnd = -1;
            int searchFrom = 0;
            int cutoff = -1;
                // Replace the macros.
            while (true) {
                // The search resumes after each replacement, so a '%' produced
                // by a replacement is not scanned again. A single leftover '%' with no partner ends
                // the loop and stays in the text.
                macroStart = candValueBuilder.indexOf(MACRO_FLAG_STRING, searchFrom);
                if (macroStart == -1)
                    break;
                macroEnd = candValueBuilder.indexOf(MACRO_FLAG_STRING, macroStart+1);
                if (macroEnd == -1)
                    break;
                // Trace "a%crlf%b": start 1, end 6, token "%crlf%", cutoff becomes 1, the token
                // becomes CR LF, searchFrom becomes 3, and the next search finds no '%', giving
                // "a\r\nb".
                String macro = candValueBuilder.substring(macroStart, macroEnd+1);
                String replacement = getMacroReplacement(macro);
                // Only the first cutoff macro counts. Because everything before macroStart is
                // already expanded, this index is also a position in the final text.
                if (cutoff == -1 && CUTOFF_MACROS.contains(macro))
                    cutoff = macroStart;
                candValueBuilder.replace(macroStart, macroEnd+1, replacement);
                // Trace "%%%d%": "%%" becomes "%", searchFrom becomes 1, the next token found is
                // "%d%" starting at index 1, and the result is "%" followed by the day number.
                searchFrom = macroStart + replacement.length();
            }
            String candValue = candValueBuilder.toString();
            String candShown = candValue;

            // The cutoff index is the position of the first cutoff macro in the
            // expanded text. The shown text ends at that index followed by an ellipsis, while the
            // full expanded value is still inserted.
            if (cutoff != -1) {
                // With "a%crlf%b" the cutoff is 1, so the shown text is "a…" while the inserted
                // value keeps the line break.
                candShown = candValue.substring(0, cutoff) +
                        String.valueOf(ELLIPSIS_CHAR);
            }

            assist.setAssistCandidate(candValue, candShown);
        } else {
            // No macro should be processed.
            String show = entry.getPhrase();
            // The check looks only for LF; CR characters are removed only when an LF is also
            // present, so "a\r\nb" shows as "ab".
            if (entry.getPhrase().contains(String.valueOf(NEWLINE_CHAR))) {
                show = show.replaceAll(String.valueOf(NEWLINE_CHAR), "").replaceAll(
                        String.valueOf(RETURN_CHAR), "");
            }
            // Length is measured after newline removal and counts UTF-16 chars.
            if(show.length() > MAX_UDP_PHRASE_DISPLAY) { 
                show = show.substring(0, MAX_UDP_PHRASE_DISPLAY) +
                        String.valueOf(ELLIPSIS_CHAR);
            }
            // The inserted text is the unmodified phrase, line breaks included; only the shown
            // text is altered.
            assist.setAssistCandidate(entry.getPhrase(), show);
        }

        return assist;
    }

    private String getMacroReplacement(String macro) {

        IMacroReplacement macroReplace = mMacros.get(macro);

        // An unknown token such as "%x%" is replaced by nothing and so vanishes from the text.
        return macroReplace != null? macroReplace.getReplacement() : "";
    }

    /**
     * UDP entries don't have the ' separators
     */
    private final String removeSeparators(String rawKey) {
        // replaceAll treats its pattern as a regex, but the apostrophe has no special meaning
        // there, so it is removed literally.
        return rawKey.replaceAll(String.valueOf(PINYIN_SEPARATOR), "");
    }

    private final String toLowerCase(String pinyin) {
        return pinyin.toLowerCase(Locale.US);
    }

    /**
     * Matching is by exact key only. Entries with the same phrase in both maps are both returned,
     * built-in ones first.
     */
    private List<UdpEntry> searchEntries(String pinyin) {
        // Search the build-in items and customized items.
        ArrayList<UdpEntry> result = new ArrayList<>(0);
        if (mBuildInItems.containsKey(pinyin)) {
            result.addAll(mBuildInItems.get(pinyin));
        }
        if (mCustomizedItems.containsKey(pinyin)) {
            result.addAll(mCustomizedItems.get(pinyin));
        }
        return result;
    }

    /**
     * The two fields are assigned one after the other, so a lookup running during a reload may see
     * a new built-in map with the old customized map.
     */
    private void reloadData() {
        mBuildInItems = loadBuildInUdp(mAppContext);
        mCustomizedItems = loadCustomizedUdp(mAppContext);
    }

    /**
     * If the asset cannot be opened or read, the error is logged and an empty map is returned, so
     * the engine still serves customized phrases.
     */
    private ConcurrentHashMap<String, ArrayList<UdpEntry>> loadBuildInUdp(Context context) {
        ConcurrentHashMap<String, ArrayList<UdpEntry>> map;
        try {
            map = UdpEntry.loadUdpEntries(context.getAssets().open("userdefinephrase.dat"), true);
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Load build-in UDP failed:" + e.getMessage(), e);
            map = new ConcurrentHashMap<>(0);
        }
        return map;
    }

    /**
     * When the user file is missing, an empty file is created and an empty map returned without
     * reading; if creation fails, only a warning is logged and the empty map is still returned.
     */
    private ConcurrentHashMap<String, ArrayList<UdpEntry>> loadCustomizedUdp(Context context) {
        File udpFile = StorageUtils.getUdpFilePath(context);
        ConcurrentHashMap<String, ArrayList<UdpEntry>> map;
        if (!udpFile.exists()) {
            // Create an empty UDP file.
            try {
                udpFile.createNewFile();
            } catch (IOException e) {
                Logger.w(LOG_TAG, "Create new udp file failed." + e.getMessage(), e);
            }
            map = new ConcurrentHashMap<>(0);
        } else {
            map = UdpEntry.loadUdpEntries(udpFile);
        }
        return map;
    }

    @Override
    public void reload() {
        reloadData();
    }

    /**
     * Each implementation reads Calendar.getInstance() when called, so separate macros in one
     * phrase read the clock separately.
     */
    interface IMacroReplacement {
        String getReplacement();
    }

    class macro_percent implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return "%";
        }
    }

    class macro_version implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return "";
        }
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); minus one gives a single digit 0 to 6,
     * with Sunday as 0.
     */
    class macro_w_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseWeekDay(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
        }
    }

    class macro_ss_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseCounting2(Calendar.getInstance().get(Calendar.SECOND));
        }
    }

    class macro_s_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
        }
    }

    class macro_mm_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseCounting2(Calendar.getInstance().get(Calendar.MINUTE));
        }
    }

    class macro_m_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseCounting(Calendar.getInstance().get(Calendar.MINUTE));
        }
    }

    /**
     * HOUR_OF_DAY below 12 selects the first string, so 11:59 gives the first and 12:00 the
     * second.
     */
    class macro_AMPM_c_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12) {
                return "上午";
            } else {
                return "下午";
            }
        }
    }

    /**
     * Same choice and strings as macro_AMPM_c_.
     */
    class macro_ampm_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12) {
                return "上午";
            } else {
                return "下午";
            }
        }
    }

    class macro_HH_c_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseCounting2(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        }
    }

    class macro_H_c_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseCounting(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        }
    }

    /**
     * Calendar.HOUR is 0 at both noon and midnight, so those hours look up index 0.
     */
    class macro_hh_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseCounting2(Calendar.getInstance().get(Calendar.HOUR));
        }
    }

    class macro_h_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseCounting(Calendar.getInstance().get(Calendar.HOUR));
        }
    }

    class macro_dd_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseDay(Calendar.getInstance().get(Calendar.DATE));
        }
    }

    class macro_d_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseDay(Calendar.getInstance().get(Calendar.DATE));
        }
    }

    /**
     * Calendar.MONTH is zero-based; adding one gives 1 for January.
     */
    class macro_MM_c_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseMonth(Calendar.getInstance().get(Calendar.MONTH) + 1);
        }
    }

    class macro_M_c_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseMonth(Calendar.getInstance().get(Calendar.MONTH) + 1);
        }
    }

    class macro_yyyy_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseNumber(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        }
    }

    /**
     * YEAR % 100 drops leading zeros, so 2005 gives "5" and converts as a single digit.
     */
    class macro_yy_c implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return toChineseNumber(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100));
        }
    }

    /**
     * Arabic day index: Sunday gives "0" and Saturday gives "6".
     */
    class macro_w implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        }
    }

    class macro_ss implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return twoDigitFormat(Calendar.getInstance().get(Calendar.SECOND));
        }
    }

    class macro_s implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
        }
    }

    class macro_mm implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return twoDigitFormat(Calendar.getInstance().get(Calendar.MINUTE));
        }
    }

    class macro_m implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
        }
    }

    /**
     * 12:00 through 23:59 give "PM".
     */
    class macro_AMPM_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12)
                return "AM";
            else
                return "PM";
        }
    }

    class macro_ampm implements IMacroReplacement {
        @Override
        public String getReplacement() {
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12)
                return "am";
            else
                return "pm";
        }
    }

    class macro_HH_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return twoDigitFormat(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        }
    }

    class macro_H_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        }
    }

    /**
     * 13:05 has HOUR 1, giving "01"; noon gives "00".
     */
    class macro_hh implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return twoDigitFormat(Calendar.getInstance().get(Calendar.HOUR));
        }
    }

    class macro_h implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.HOUR));
        }
    }

    class macro_dd implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return twoDigitFormat(Calendar.getInstance().get(Calendar.DATE));
        }
    }

    class macro_d implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.DATE));
        }
    }

    class macro_MM_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return twoDigitFormat(Calendar.getInstance().get(Calendar.MONTH) + 1);
        }
    }

    class macro_M_ implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
        }
    }

    class macro_yyyy implements IMacroReplacement {
        @Override
        public String getReplacement() {
            return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        }
    }

    class macro_yy implements IMacroReplacement {
        @Override
        public String getReplacement() {
            // Not zero-padded: 2005 gives "5" rather than "05".
            return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100);
        }
    }

    class macro_crlf implements IMacroReplacement {
        @Override
        public String getReplacement() {
            // Expands to CR/LF. Its position in the phrase is also used as the display cutoff in
            // prepareCandidate.
            return String.valueOf(RETURN_CHAR) + String.valueOf(NEWLINE_CHAR);
        }
    }
}
