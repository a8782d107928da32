/*
 * Turns double-pinyin keystrokes, where one letter gives an initial and the next a final, into
 * full pinyin for the composing display. The initials table is indexed by letter and the finals
 * table by letter plus slot 26 for ','. Both come from a built-in XML asset chosen by the mode, or
 * from a user file in custom mode, and reload when settings change. recomposeLast runs once per
 * keystroke: it uses the previous keystroke's type to decide whether the key starts or completes a
 * syllable, then records the raw key and the shown piece. removeLastChar and clear unwind those
 * lists together.
 */
package com.selberio.engines;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.selberio.ime.ComposingCandidatesMgr;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.Logger;
import com.selberio.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DuplexEngine {
    private Context mContext;

    /**
     * Built-in layout assets, indexed by the input mode values 0 to 3; mode 4 reads the user file
     * instead.
     */
    private static String[] mDuplexModeFileNames = new String[] {
            "duplex/microsoft.xml",             // 微软双拼
            "duplex/plusplus.xml",
            "duplex/sougou.xml",                // 搜狗双拼
            "duplex/ziguang.xml"                // 紫光双拼
    };

    /**
     * Shared by every instance and replaced on each reload. Entry i belongs to the letter 'a' + i,
     * and the finals list has an extra entry 26 for ','. A finals entry may hold several choices
     * separated by ';'.
     */
    public static ArrayList<String> mDuplexInitials;
    public static ArrayList<String> mDuplexVowels;

    /**
     * Raw keys that produced a recorded piece, in order; GetLastInitials reads its last letter.
     */
    private String mInputDuplexComposing;
    /**
     * Shown pieces, one per recorded key, each possibly starting with the divider "'";
     * GetDuplexShowComposing joins them.
     */
    private List<String> mShowDuplexComposing;
    /**
     * Type of each handled keystroke, starting with the NULL sentinel so the last element can be
     * read without a size check.
     */
    private List<Integer> mDuplexTypes;
    /**
     * Keystroke types: COMM marks a key with no table meaning, INITIAL and VOWEL mark syllable
     * halves, HOLDER marks the '-' placeholder shown for an 'o' that starts a syllable, and NULL
     * is the sentinel. DUPLEX_INPUT_Custom is an input mode value, not a type.
     */
    private static final int DUPLEX_INPUT_COMM = 0;
    private static final int DUPLEX_INPUT_INITIAL = 1;
    private static final int DUPLEX_INPUT_VOWEL = 2;
    private static final int DUPLEX_INPUT_HOLDER = 3;
    public static final int DUPLEX_INPUT_Custom = 4;
    private static final int DUPLEX_INPUT_NULL = 5;

    /**
     * Each compose call sets this to say whether the returned piece gets a leading "'" divider.
     */
    public boolean mNeedInsertDiv = false;
    public boolean mDuplexEnabled = false;
    private int mDuplexInputMode;

    ComposingCandidatesMgr mComposingCandidatesMgr = null;

    public DuplexEngine(Context context, ComposingCandidatesMgr ccm) {
        mContext = context;
        mComposingCandidatesMgr = ccm;
        mInputDuplexComposing = "";
        mShowDuplexComposing = new ArrayList<String>();
        mDuplexTypes = new ArrayList<Integer>();
        mDuplexTypes.add(DUPLEX_INPUT_NULL);

        SettingMgr.SettingMgrImpl settingMgr =  SettingMgr.getInstance();

        mDuplexEnabled = Boolean.parseBoolean(settingMgr.getValue(SettingField.DUPLEX_ENABLE));    //在读取双拼
        settingMgr.addListener(SettingField.DUPLEX_ENABLE, mDuplexInputModeEnabledListener);

        // The mode must be read before reloadDuplexFile, which uses it to pick the table source
        // and the asset.
        mDuplexInputMode = Integer.parseInt(settingMgr.getValue(SettingField.DUPLEX_INPUT_MODE));
        settingMgr.addListener(SettingField.DUPLEX_INPUT_MODE, mDuplexInputModeChangedListener);

        reloadDuplexFile();
    }

    /*
     * 将双拼对应表读进内存
     */
    public void reloadDuplexFile() {
        // Fresh lists are created first, so a failed or partial load leaves short or empty tables
        // instead of entries mixed with the previous layout.
        mDuplexInitials = new ArrayList<String>();
        mDuplexVowels = new ArrayList<String>();
        /*从自定义文件中读*/
        if(mDuplexInputMode == DUPLEX_INPUT_Custom){
            loadDuplexFromFile();
        }
        /*从asset内置的xml中读*/
        else{
            reloadDuplexXml();
        }
    }

    /**
     * 从配置文件中读出双拼对应表
     */
    private void loadDuplexFromFile() {
        try {
            // If the file does not exist, both tables stay empty.
            File dir = StorageUtils.getCustomDuplexFilePath(mContext);

            if (dir.exists()) {
                InputStream inStream = new FileInputStream(dir);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"), 20 * 1024);
                // The first line fills the initials in order, and each later line appends to the
                // finals. Items are comma-separated key=value pairs and only the value is kept; an
                // item such as "a=" splits into one part and stores "".
                boolean isFirstRow = true;
                String str;
                String[] items;

                while (true) {
                    str = bufferedReader.readLine();
                    if (str == null) {
                        break;
                    }

                    if (isFirstRow) {
                        // A leading byte order mark is dropped so the first item parses.
                        if (str.startsWith("\uFEFF")) {
                            str = str.substring(1);
                        }
                        items = str.split(",");
                        for (String item: items) {
                            // An item without '=' ends loading at once and keeps the entries added
                            // so far.
                            if (!(item.contains("="))) {
                                Logger.w("DuplexEngine", "Load Custom Duplex file failed.");
                                return;
                            }
                            String[] areas = item.trim().split("=");
                            //第一行第二列为空的补全
                            if (areas.length <= 1) {
                                mDuplexInitials.add("");
                            } else {
                                mDuplexInitials.add(areas[1]);
                            }
                        }
                        isFirstRow = false;
                        continue;
                    }

                    items = str.split(",");
                    for (String item: items) {
                        if (!(item.contains("="))) {
                            Logger.w("DuplexEngine", "Load Custom Duplex file failed.");
                            return;
                        }
                        String[] areas = item.trim().split("=");
                        //第二行第二列为空的补全
                        if (areas.length <= 1) {
                            mDuplexVowels.add("");
                        } else {
                            mDuplexVowels.add(areas[1]);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.e("DuplexEngine", "Exception at getting custom duplex. " + e.getMessage(), e);
        }
    }

    /**
     * 从xml中读出双拼对应表
     */
    private void reloadDuplexXml() {
        try {
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            InputStream in = mContext.getResources().getAssets().open(mDuplexModeFileNames[mDuplexInputMode]);
            xmlPullParser.setInput(in, "utf-8");

            int eventType = xmlPullParser.getEventType();
            // Key elements are skipped, and each Initials and Vowels text is appended in document
            // order, so the asset's element order decides which letter each entry belongs to.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("Key".equals(xmlPullParser.getName())) {
                        xmlPullParser.nextText();
                    }
                    if ("Initials".equals(xmlPullParser.getName())) {
                        String initials = xmlPullParser.nextText();
                        mDuplexInitials.add(initials);
                    }
                    if ("Vowels".equals(xmlPullParser.getName())) {
                        String vowels = xmlPullParser.nextText();
                        mDuplexVowels.add(vowels);
                    }
                    break;
                default:
                    break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //输入前两个拼音
    public String composeAsInitials(String newTyping) {
        try {
            mNeedInsertDiv = true;
            // A key with no table slot, or an empty key, throws inside the try and is returned
            // unchanged with no type recorded.
            char c = newTyping.charAt(0);
            //是声母
            int charIndexLast = (int) (c - 'a');
            String initials = mDuplexInitials.get(charIndexLast);
            // When the letter has an initial, the key is shown as that initial; otherwise it stays
            // as typed and is marked COMM.
            if(initials != ""){
                mDuplexTypes.add(DUPLEX_INPUT_INITIAL);
                newTyping = initials;
            }
            else
                mDuplexTypes.add(DUPLEX_INPUT_COMM);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newTyping;
    }

    //输入含有韵母
    public String composeAsVowels(String newTyping, String initials) {
        try {
            boolean bValid = false;
            String newCompose = "";
            char c = newTyping.charAt(0);

            //是韵母, 而且尝试声母加韵母组成完整拼音
            int charIndexCur = (int) (c - 'a');
            // ',' has its own finals slot, 26, after the 26 letters.
            if(c == ',')
                charIndexCur = 26;

            String vowels = mDuplexVowels.get(charIndexCur);
            // The first choice that forms a syllable accepted by checkValidPinyin wins. With
            // initials "zh" and an entry "ong;iong", "zhong" is tried first. With empty initials,
            // the final is tested on its own.
            String []vowelsList = vowels.split(";");

            for(int pos=0; pos<vowelsList.length; pos++)
            {
                if(checkValidPinyin(initials + vowelsList[pos]))
                {
                    bValid = true;
                    newCompose = vowelsList[pos];
                    break;
                }
            }

            //不是韵母, 是声母,但不是abo,
            //不是韵母, 不是声母,比如'g', 不是abo,
            //且不是, , 才自动加入'
            if(bValid == true)
            {
                mDuplexTypes.add(DUPLEX_INPUT_VOWEL);
                mNeedInsertDiv = false;
                newTyping = newCompose;
            }
            else
            {

                // No syllable formed, so the key starts a new syllable. The exceptions are ',' and
                // 'o', which return an empty result with no divider and no type recorded.
                mNeedInsertDiv = true;
                //是标点
                if(c == ',' || c == 'o')
                {
                    mNeedInsertDiv = false;
                    newTyping ="";
                }
                //不是标点而且是能识别的声母
                else
                {
                    String s = mDuplexInitials.get(charIndexCur);
                    if(s != ""){
                        mDuplexTypes.add(DUPLEX_INPUT_INITIAL);
                        newTyping = s;
                    }
                    else
                        mDuplexTypes.add(DUPLEX_INPUT_COMM);
                }
            }
        } catch (Exception e) {
            // On any exception the key is returned as typed, without a divider.
            mNeedInsertDiv = false;
            e.printStackTrace();
        }
        return newTyping;
    }

    //recompose, auto adding ' between syllables
    public String recomposeLast(String newTyping) {
        // Handles one keystroke and returns its shown piece. After an initial the key completes a
        // syllable; after a placeholder it may form a syllable with no initial; otherwise it
        // starts a new one. The divider flag is reset here so each branch decides it again.
        mNeedInsertDiv = false;
        String composing = "";
        if (newTyping != null && newTyping != "") {
            try {
                composing = newTyping;
                char c = newTyping.charAt(0);
                int lastDuplexType = mDuplexTypes.get(mDuplexTypes.size() - 1);

                //是字母
                if((c >= 'a' && c <= 'z') || c == ',')
                {
                    //是韵母
                    if(c == 'o')
                    {
                        //上一个是占位符
                        if(lastDuplexType == DUPLEX_INPUT_HOLDER)
                        {
                            // After a placeholder, 'o' is tried as a final on its own; on success
                            // the '-' piece is removed so the syllable takes its place.
                            composing = composeAsVowels(newTyping, "");
                            //保留o
                            if(composing != null && composing != ""){
                                mShowDuplexComposing.remove(mShowDuplexComposing.size() - 1);
                                mNeedInsertDiv = true;
                            }
                        }
                        //之前输入完了声母, 且类型不是unknown, 按双拼的声母加韵母来拼
                        else if(lastDuplexType == DUPLEX_INPUT_INITIAL)
                        {
                            // After an initial, 'o' completes the syllable. If none forms, the
                            // empty result gets the divider forced on, so the recorded piece is a
                            // lone "'".
                            String lastInitials = GetLastInitials();
                            composing = composeAsVowels(newTyping, lastInitials);
                            //丢弃掉o
                            if(composing == null || composing == "")
                            {
                                composing = "";
                                mNeedInsertDiv = true;
                            }
                        }
                        else
                        {
                            //增加上一个'
                            mDuplexTypes.add(DUPLEX_INPUT_HOLDER);
                            // Otherwise 'o' starts a syllable with no initial yet: a HOLDER type
                            // is pushed and '-' is shown until the next key.
                            mNeedInsertDiv = true;
                            composing = "-";
                        }
                    }
                    //是标点
                    else if(c == ',')
                    {
                        //之前没有输入 过, 或者上一个是韵母, 或者上一个是unknown
                        if(lastDuplexType == DUPLEX_INPUT_NULL ||
                           lastDuplexType == DUPLEX_INPUT_COMM ||
                           lastDuplexType == DUPLEX_INPUT_VOWEL ||
                           lastDuplexType == DUPLEX_INPUT_HOLDER)
                        {
                            //丢弃
                            composing = "";
                            // A ',' that does not follow an initial is dropped, and nothing is
                            // recorded.
                            mNeedInsertDiv = false;
                        }
                        else
                        {
                            //之前输入完了声母, 且类型不是unknown, 按双拼的声母加韵母来拼
                            String lastInitials = GetLastInitials();
                            // After an initial, ',' picks finals slot 26; if no syllable forms it
                            // is dropped as well.
                            composing = composeAsVowels(newTyping, lastInitials);
                            //丢弃掉标点
                            if(composing == null || composing == "")
                            {
                                composing = "";
                                mNeedInsertDiv = false;
                            }
                        }
                    }
                    //是字母
                    else
                    {
                        //之前没有输入过, 或者上一个是非法字符
                        if(lastDuplexType == DUPLEX_INPUT_NULL || lastDuplexType == DUPLEX_INPUT_COMM || lastDuplexType == DUPLEX_INPUT_VOWEL)
                            composing = composeAsInitials(newTyping);
                        else
                        {
                            if(lastDuplexType ==  DUPLEX_INPUT_INITIAL)
                            {
                                String lastInitials = GetLastInitials();
                                composing = composeAsVowels(newTyping, lastInitials);
                            }
                            //移除掉最近的一个"'"
                            else
                            {
                                // After a placeholder, the letter is first tried as a final on its
                                // own, and the '-' piece is removed whenever anything comes back.
                                composing = composeAsVowels(newTyping, "");
                                //保留'
                                if(composing != null && composing != ""){
                                    mShowDuplexComposing.remove(mShowDuplexComposing.size() - 1);
                                    mNeedInsertDiv = true;
                                }
                            }
                        }
                    }
                }
                //是特殊字符
                else
                {
                    //标记上一个字符非法
                    mDuplexTypes.add(DUPLEX_INPUT_COMM);
                    // Keys other than a to z and ',' are kept as typed, marked COMM and set off
                    // with a divider.
                    mNeedInsertDiv = true;
                }

            } catch (Exception e) {
                // Any exception gives an empty piece, which below becomes a lone divider and is
                // recorded.
                composing = "";
                e.printStackTrace();
                mNeedInsertDiv = true;
            }

            // A history of exactly two entries, the sentinel plus one, turns the divider off, so
            // the first syllable has none; for example, a first 'o' shows "-" rather than "'-".
            if(mDuplexTypes.size() == 2)
                mNeedInsertDiv = false;
            if(mNeedInsertDiv)
                composing = "'" + composing;
            // Only non-empty pieces are recorded, so dropped keys leave both the raw string and
            // the display untouched.
            if(composing != null && composing != ""){
                mInputDuplexComposing += newTyping;
                mShowDuplexComposing.add(composing);
            }
        }
        return composing;
    }

    private String GetLastInitials() {
        // Maps the last raw key back to its initial, assuming that key is a letter. If the table
        // entry for 'v' were "zh", a last key 'v' would return "zh".
        char c = mInputDuplexComposing.charAt(mInputDuplexComposing.length() - 1);
        int charIndexLast = (int) (c - 'a');
        return mDuplexInitials.get(charIndexLast);
    }

    public boolean checkValidPinyin(String pinyin) {
        int pinyinLen = pinyin.length();

        // A linear scan of the reading table. Rows with a negative column 7 are skipped, column 0
        // must equal the length, and columns 1 onward must match the letters one by one.
        for (int i = 0; i < ReadingData.readingTable.length; i++) {
            if (ReadingData.readingTable[i][7] < 0)
                continue;

            if (ReadingData.readingTable[i][0] != pinyinLen)
                continue;

            boolean isEqual = true;

            for (int j = 0; j < pinyinLen; j++) {
                char c = (char)ReadingData.readingTable[i][j + 1];

                if (c != pinyin.charAt(j)) {
                    isEqual = false;
                    break;
                }
            }

            if (isEqual == true) {
                return true;
            }
        }

        return false;
    }

    public String GetDuplexShowComposing() {
        String composing = "";
        for(String comp: mShowDuplexComposing){
            composing += comp;
        }
        return composing;
    }

    public void needDeleteDiv() {
        if(mDuplexTypes.size() > 1 && mDuplexTypes.get(mDuplexTypes.size() - 1) == DUPLEX_INPUT_VOWEL){
        }
    }

    public void clear() {
        mInputDuplexComposing = "";
        mShowDuplexComposing.clear();
        mDuplexTypes.clear();
        // The NULL sentinel is put back so later calls can still read the last type.
        mDuplexTypes.add(DUPLEX_INPUT_NULL);
    }

    public void removeLastChar() {
        // The sentinel itself is never popped.
        if(mDuplexTypes.size() > 1){
            mDuplexTypes.remove(mDuplexTypes.size() - 1);
        }
        // With one raw key or none left, the whole display is cleared at once.
        if (mInputDuplexComposing.length() <= 1) {
            mInputDuplexComposing = "";
            mShowDuplexComposing.clear();
        }
        else {
            mInputDuplexComposing = mInputDuplexComposing.substring(0, mInputDuplexComposing.length() - 1);
            mShowDuplexComposing.remove(mShowDuplexComposing.size() - 1);
        }
        // If the key now last was an 'o' placeholder, its '-' piece is shown again, matching the
        // removal done when a key after a placeholder is recorded.
        if(mDuplexTypes.size() > 1 && mDuplexTypes.get(mDuplexTypes.size() - 1) == DUPLEX_INPUT_HOLDER){
            mShowDuplexComposing.add("'" + "-");
        }
    }

    private final SettingMgr.ValueChangedListener mDuplexInputModeEnabledListener = new SettingMgr.ValueChangedListener() {
        @Override
        public void onValueChanged(Class<?> type, String oldValue, String newValue) {
            // Only changes of boolean type update the flag.
            if (type == boolean.class) {
                mDuplexEnabled = Boolean.parseBoolean(newValue);
            }
        }
    };
    /**
     * load duplex mode
     */
    private final SettingMgr.ValueChangedListener mDuplexInputModeChangedListener = new SettingMgr.ValueChangedListener(){
        @Override
        public void onValueChanged(Class<?> type, String oldValue, String newValue) {
            // A mode change rebuilds both tables from the new source right away.
            mDuplexInputMode = Integer.parseInt(newValue);
            reloadDuplexFile();
        }
    };

    /**
     * After add custom duplex, reload duplex file.
     */
    public Handler UpdateDuplexHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1001 reloads only in custom mode, where the tables come from the user file;
            // built-in modes ignore it. The no-argument Handler binds to the looper of the thread
            // that creates the engine.
            if(msg.what == 1001 && mDuplexInputMode == DUPLEX_INPUT_Custom) {
                reloadDuplexFile();
            }
        }
    };
}
