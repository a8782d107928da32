/*
 * Lists the user's phrase entries from the storage file as clickable rows, and opens an editor
 * either for one entry or for a new one. The entry map is read from disk when the screen is
 * created and again on every resume, and each read rebuilds the rows from scratch. The map is
 * dropped on pause, so whatever the editor saved is read back in when the user returns. Rows carry
 * pinyin, phrase and position into the editor through intent extras, under the keys declared here.
 */
package com.selberio.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;

import com.selberio.engines.UdpEntry;
import com.selberio.ime.R;
import com.selberio.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class UdpSettingsActivity extends SettingsBaseActivity{

	public static final String KEY_PINYIN = "pinyin";
	public static final String KEY_PHRASE = "phrase";
	public static final String KEY_POSITION = "position";
	public static final int DEFAULT_POSITION = 2;
	
	private ConcurrentHashMap<String, ArrayList<UdpEntry>> mUserUdpList;
	private Preference mAddUdp;
	private PreferenceCategory mCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAddUdp = findPreference(getString(R.string.prefs_id_udp_add_item));
		mCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_id_udp_select));
		// Turning off add-order means the rows follow the group's own sort order, not the map's
		// iteration order.
		mCategory.setOrderingAsAdded(false);
		loadUdpEntriesAndPrepareDisplayList();
	}

	@Override
	public void onPause() {
		// The field is reset here and loaded again in onResume, so the list is never shown from
		// data read before the editor ran.
		mUserUdpList = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadUdpEntriesAndPrepareDisplayList();
	}

	@Override
	protected void setPreferenceXml() {
		addPreferencesFromResource(R.layout.settings_udp);
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.prefs_text_udp);
	}
	
	@Override
	protected View.OnClickListener getActionBarHomeBtnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// An existing row opens the editor with its pinyin, phrase and position as extras. The add
		// item opens it with no extras at all.
		if (preference instanceof UdpListItem) {
			UdpListItem selected = (UdpListItem) preference;
			Intent intent = new Intent(this, UdpEditorActivity.class);
			Bundle extras = new Bundle();
			extras.putString(KEY_PINYIN, selected.getKey());
			extras.putString(KEY_PHRASE, selected.getPhrase());
			extras.putInt(KEY_POSITION, selected.getPosition());
			intent.putExtras(extras);
			startActivity(intent);
		} else if (preference instanceof Preference
				&& preference.equals(mAddUdp)) {
			Intent intent = new Intent(this, UdpEditorActivity.class);
			startActivity(intent);
		} else {
			// Any other preference falls through to the base handling, and that result is returned
			// in place of true.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return true;
	}

	private void loadUdpEntriesAndPrepareDisplayList() {
		File udpFile = StorageUtils
				.getUdpFilePath(this);
		// The map groups lists of entries by a string key. Every entry in every list becomes one
		// row.
		mUserUdpList = UdpEntry.loadUdpEntries(udpFile);
		updateDisplayList();
	}

	private void updateDisplayList() {
		// The old rows are cleared first, so each reload does not add a second set of rows.
		mCategory.removeAll();
		// An empty map leaves the category empty, with only the add item outside it.
		for (String key : mUserUdpList.keySet()) {
			ArrayList<UdpEntry> list = mUserUdpList.get(key);
			for (UdpEntry entry : list) {
				mCategory.addPreference(new UdpListItem(this, entry
						.getPinyin(), entry.getPhrase(), entry.getPosition()));
			}
		}
	}
}
