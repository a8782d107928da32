/*
 * Keeps contact names as user phrases in their own lexicon file and reloads them when DataManager
 * reports that contact data has changed. getScore supplies the path cost that Decoder uses for
 * phrases whose own score is not negative.
 */
package com.selberio.engines;

import android.content.Context;

import com.selberio.module.DataManager;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

import java.io.IOException;

public class ContactDict extends UserDict implements DataManager.IDataChangedListener {

    private static final String CONTACT_INFO_FILE_NAME = "user_contacts.bin";

    public ContactDict(Context context) throws DictionaryException {
        super(context);
        // Registers for CONTACT_NAME changes, so DataManager calls reload on this instance.
        DataManager.getInstance().registerReloadListener(DataManager.CONTACT_NAME, this);
    }

    @Override
    public String getLexiconFileName() {
        return CONTACT_INFO_FILE_NAME;
    }

    public void addContactItem(String word, short[] pinyins, char[] hint) throws IOException {
        addUserPhrase(word, pinyins, hint);
    }

    @Override
    public boolean begin(DictBase.Iterator it, char[] key, int nkey) {
        return super.begin(it, key, nkey);
    }

    @Override
    public boolean next(DictBase.Iterator it) {
        return super.next(it);
    }

    @Override
    public String getFilename() {
        return "selberio.v1.cntt";
    }

    /**
     * Two or more characters cost -6000 minus 500 per character, so 3 gives -7500; one character
     * or fewer gives -100000.
     */
    public static int getScore(int cnt) {
        return cnt <= 1 ? -100000 : -6000 - cnt * 500;
    }

    @Override
    public void reload() {
        try {
            // Reload failures are logged and not passed on to the caller.
            reloadData();
        } catch (DictionaryException e) {
            Logger.e(getFilename(), LoggerInfo.getMethodName() + "->Reload failed.", e);
        }
    }

}
