/*
 * Keeps self-defined phrases in the user dictionary file and registers with DataManager under
 * UDX_NAME so the data can be reloaded.
 */
package com.selberio.engines;

import android.content.Context;

import com.selberio.module.DataManager;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;

/**
 * This class used to store user's self-defined phrases.
 * 
 */
public class UserPhraseDict extends UserDict implements DataManager.IDataChangedListener {

	public UserPhraseDict(final Context context) throws DictionaryException {
		super(context);
		DataManager.getInstance().registerReloadListener(DataManager.UDX_NAME, this);
	}

	@Override
	public String getFilename() {
		return "selberio.v1.udx";
	}

	@Override
	public void reload() {
		try {
			reloadData();
		} catch (DictionaryException e) {
			Logger.e(getFilename(), LoggerInfo.getMethodName()
					+ "->Reload failed.", e);
		}
	}

}
