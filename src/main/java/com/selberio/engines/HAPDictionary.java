/*
 * Binds a UdxDictionary to its own data file. It also registers with DataManager so a data change
 * reloads the dictionary in place. Reload errors are logged and not thrown, so a failed reload
 * leaves the dictionary as it was.
 */
package com.selberio.engines;

import android.content.Context;

import com.selberio.module.DataManager;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

/**
 * To be concrete type of Hot And Popular dictionary.
 *
 */
public class HAPDictionary extends UdxDictionary implements DataManager.IDataChangedListener {

    public HAPDictionary(Context context) throws DictionaryException {
        super(context);
        // The listener is registered only after the base constructor has loaded the dictionary, so
        // reload never runs before that.
        DataManager.getInstance().registerReloadListener(DataManager.HAP_NAME, this);
    }

    @Override
    public String getFilename() {
        return "selberio.v1.hap";
    }

    @Override
    public void reload() {
        try {
            this.reloadData();
        } catch (DictionaryException e) {
            Logger.e(this.getFilename(), LoggerInfo.getMethodName() + "->Reload failed.", e);
        }
    }
}
