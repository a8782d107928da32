/*
 * Gathers every device contact's display name and phone numbers from the Android contacts provider
 * and rebuilds two dictionaries from them. Phone numbers go into a PredictionEngine.PredictionDict
 * under the tag 99L. Names are turned into a per-character reading id plus an initial letter and
 * stored in a ContactDict. A reading-string-to-id table is built from ReadingData.readingTable
 * between the two passes, and name conversion depends on it. Each dictionary is cleared and then
 * saved within its own step.
 */
package com.selberio.wizard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Pair;

import com.selberio.engines.ContactDict;
import com.selberio.engines.DictionaryException;
import com.selberio.engines.PredictionEngine;
import com.selberio.engines.ReadingData;
import com.selberio.engines.UnicodeToPinyin;
import com.selberio.util.Logger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ContactOperator {

    public final static char ID_SEPARATOR = ',';
    public final static String FIELD_SEPARATOR = "--";

    private Context mContext = null;
    /**
     * Maps a reading string to its id. It stays null until constructIdMap runs, and
     * getPinyinIdFromChineseName reads it without a null check.
     */
    private Hashtable<String, Integer> mIdTable = null;

    public ContactOperator(Context context) {
        mContext = context;
    }

    /**
     * This is the public method which we can import contacts from android's
     * Contacts Provider.
     */
    public boolean importContactsData() {
        // When getPhoneContacts returns null (no cursor, no contacts, or a query error),
        // updateContactsData receives null and returns true without touching either dictionary.
        return updateContactsData(getPhoneContacts());
    }

    /**
     * This method is used to calculate the readingId of the reading. And
     * put them into a hashTable in order to speed up the generating of the pair
     * for name-id.
     */
    private void constructIdMap() {
        mIdTable = new Hashtable<String, Integer>(16);
        short[][] rTable = ReadingData.readingTable;
        int rTableLen = rTable.length;
        StringBuffer buffer = new StringBuffer(6);
        for (int i = 0; i < rTableLen; i++) {
            short[] rArray = rTable[i];
            // Rows whose slot 7 holds -1 have no id and are left out of the map.
            if (rArray[7] != -1) {
                buffer.setLength(0);
                // Slots 1 to 6 hold the reading's characters, padded with spaces. A row holding
                // 'h','a','o',' ',' ',' ' yields the key "hao".
                for (int j = 1; j < 7; j++) {
                    if (rArray[j] == ' ') break;
                    buffer.append(String.valueOf(((char) rArray[j])));
                }
                // If two rows build the same key, the later row's id replaces the earlier one.
                mIdTable.put(buffer.toString(), (int) rArray[7]);
            }
        }
    }

    private boolean updateContactsData(List<Pair<String, String>> contactList) {
        boolean result = true;
        // A null or empty list leaves both dictionaries as they were and still reports success.
        if (contactList != null && contactList.size() != 0) {
            try {
                updatePhoneNumbers(contactList);
                // This has to run before updateContactName, which looks up every reading in
                // mIdTable. Any exception here turns into false, but by that point
                // updatePhoneNumbers has already called save.
                constructIdMap();
                updateContactName(contactList);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    private void updatePhoneNumbers(List<Pair<String, String>> contactList) throws Exception {
        PredictionEngine.PredictionDict preDict = new PredictionEngine.PredictionDict(mContext);
        // The same tag 99L is passed to clearDict and to every addWordWithoutLock call below.
        preDict.clearDict(99L);
        Pair<String, String> contactEntry;
        String phoneNo;
        Iterator<Pair<String, String>> iterator = contactList.iterator();
        while (iterator.hasNext()) {
            contactEntry = iterator.next();
            phoneNo = contactEntry.second;
            // Contacts that were listed with an empty number because they have no phone row are
            // skipped here. They still reach the name dictionary.
            if (phoneNo != null && !phoneNo.isEmpty()) {
                preDict.addWordWithoutLock(contactEntry.first,
                        phoneNo, 99L);
            }
        }
        preDict.save();
        Logger.i("updatePhoneNumbers", "Done");
    }

    private void updateContactName(List<Pair<String, String>> contactList) throws DictionaryException,
            IOException {
        ContactDict contactDict = new ContactDict(mContext);
        // The dictionary is rebuilt from the list alone. A contact with several numbers appears
        // once per number, so its name is passed to addContactItem that many times.
        contactDict.clearDict();
        Iterator<Pair<String, String>> iterator = contactList.iterator();
        Pair<String, String> e;
        String chineseName;
        UnicodeToPinyin uniToPinyin = new UnicodeToPinyin(mContext);
        Pair<short[], char[]> p;
        while (iterator.hasNext()) {
            e = iterator.next();
            chineseName = e.first;
            p = getPinyinIdFromChineseName(uniToPinyin, chineseName);
            // A null result means some character had no pinyin or no reading id, and the whole
            // name is left out.
            if (p != null) {
                contactDict.addContactItem(chineseName, p.first, p.second);
            }
        }
        contactDict.saveFile();
    }

    private Pair<short[], char[]> getPinyinIdFromChineseName(UnicodeToPinyin uniToPinyin, String chineseName) {
        // An empty name gives two empty arrays rather than null.
        if (chineseName == null) return null;
        short[] pinyinId = new short[chineseName.length()];
        char[] pinyinInitial = new char[chineseName.length()];
        int chineseNameLen = chineseName.length();
        char cha;
        Integer id;
        String pinyin;
        for (int i = 0; i < chineseNameLen; i++) {
            cha = chineseName.charAt(i);
            // ASCII letters serve as their own reading, so 'B' becomes "b" and must be found as a
            // single-letter key. Otherwise the name is dropped.
            if (('a' <= cha && cha <= 'z') || ('A' <= cha && cha <= 'Z')) {
                pinyin = String.valueOf(cha);
            } else {
                pinyin = uniToPinyin.getPinyinForUnicode(cha);
            }
            if (pinyin == null) return null;
            pinyin = pinyin.toLowerCase(Locale.US);
            // postProcess cuts the reading at its first non-letter, so "hao3" is looked up as
            // "hao". The initial stored below comes from the untrimmed lowercased string, so it is
            // 'h'.
            id = mIdTable.get(postProcess(pinyin).toLowerCase(
                    Locale.US));
            if (id == null) return null;
            pinyinId[i] = id.shortValue();
            pinyinInitial[i] = pinyin.charAt(0);
        }
        return new Pair<short[], char[]>(pinyinId, pinyinInitial);
    }

    private String postProcess(String pinyin) {
        StringBuilder pinyinBuilder = new StringBuilder(6);
        int pinyinLen = pinyin.length();
        for (int j = 0; j < pinyinLen; j++) {
            // If the first character is not a letter, the result is "", and the name survives only
            // if "" is a key in mIdTable.
            if (!Character.isLetter(pinyin.charAt(j))) {
                break;
            }
            pinyinBuilder.append(pinyin.charAt(j));
        }
        return pinyinBuilder.toString();
    }

    private List<Pair<String, String>> getPhoneContacts() {
        List<Pair<String, String>> phoneContacts = new LinkedList<Pair<String, String>>();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        Cursor phoneCursor;
        try {
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            // The method returns null in three cases: the provider returns no cursor, there are no
            // contacts, or the catch below fires.
            if (cursor == null) return null;
            if (cursor.getCount() <= 0) {
                cursor.close();
                return null;
            }
            while (cursor.moveToNext()) {
                // Contacts with no display name are skipped entirely.
                if (cursor.getString(1) == null) continue;
                phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ?",
                        new String[]{cursor.getString(0)},
                        null);
                // If the phone query itself returns null, that contact is dropped without a pair.
                if (phoneCursor != null) {
                    if (phoneCursor.getCount() <= 0) {
                        // Runs of spaces are removed from names, so "Ab  Cd" is stored as "AbCd".
                        // An empty number marks a contact that has no phone rows.
                        phoneContacts.add(new Pair<String, String>(cursor.getString(1).replaceAll(" +", ""), ""));
                        phoneCursor.close();
                        continue;
                    }
                    while (phoneCursor.moveToNext()) {
                        // Each phone row adds its own pair, repeating the same name.
                        phoneContacts.add(new Pair<String, String>(cursor.getString(1).replaceAll(" +", ""),
                                phoneCursor.getString(0)));
                    }
                    phoneCursor.close();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception discards the pairs collected so far. The finally block still closes
            // the contacts cursor.
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return phoneContacts;
    }
}
