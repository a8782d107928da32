/*
 * Editor for a single user-defined phrase entry made of a pinyin spelling, a phrase and a
 * candidate position. Entries are held in a map from UdpEntry key to a list of entries, loaded
 * from the user phrase file on create and on resume and dropped on pause. Starting with intent
 * extras puts the screen in edit mode; without them it creates a new entry. Each save, update or
 * delete rewrites the whole file and then broadcasts a reload so the engine picks up the new data.
 */
package com.selberio.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selberio.engines.UdpEntry;
import com.selberio.ime.R;
import com.selberio.module.DataManager;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.util.IntentActions;
import com.selberio.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class UdpEditorActivity extends Activity {
	private ConcurrentHashMap<String, ArrayList<UdpEntry>> mUserUdpList;

	private EditText mPinyin;
	private EditText mPhrase;
	private EditText mPosition;
	private Button mSave;
	private Button mCancel;
	private Button mDelete;
	/**
	 * Defaults for a new entry: the form is prefilled with position 2 and empty texts. Edit mode
	 * replaces these values from the extras.
	 */
	private int mOriginalPos = 2;
	private String mOriginalPinyin = "";
	private String mOriginalPhrase = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_udp_editor);
		setupActionBar();

		loadData();
		initView();
	}

	@Override
	public void onPause() {
		// Dropping the map here means it is read again on resume, picking up file changes made
		// while the screen was hidden.
		mUserUdpList = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	private void setupActionBar() {
		SettingsActionBarHelper.setActionBarTitle(this,
				R.string.prefs_text_udp_edit);
		SettingsActionBarHelper.setActionBarHomeBtnClickListener(this,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
	}

	private void loadData() {
		File udpFile = StorageUtils.getUdpFilePath(this);
		mUserUdpList = UdpEntry.loadUdpEntries(udpFile);
	}

	private void initView() {
		mPinyin = findViewById(R.id.prefs_id_udp_edit_compose);
		mPhrase = findViewById(R.id.prefs_id_udp_edit_phrase);
		mPosition = findViewById(R.id.prefs_id_udp_edit_position);
		mSave = findViewById(R.id.prefs_id_udp_btn_save);
		mCancel = findViewById(R.id.prefs_id_udp_btn_cancel);
		mDelete = findViewById(R.id.prefs_id_udp_btn_delete);

		// Any extras bundle switches the screen to edit mode. The delete button's visibility is
		// the only edit-mode flag that the save and duplicate checks read.
		Bundle b = getIntent().getExtras();
		if (null != b) {
			mOriginalPinyin = b.getString("pinyin");
			mOriginalPhrase = b.getString("phrase");
			mOriginalPos = b.getInt("position", 2);
			mDelete.setVisibility(View.VISIBLE);
		}

		mPinyin.setText(mOriginalPinyin);
		mPhrase.setText(mOriginalPhrase);
		mPosition.setText(Integer.toString(mOriginalPos));

		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String inputPinyinStr = mPinyin.getText().toString();
				String inputPhraseStr = mPhrase.getText().toString();
				String inputPosition = mPosition.getText().toString();
				// All four checks run, but only the first error is shown, in the order phrase,
				// pinyin, position, duplicate.
				String err1 = checkPhrase(inputPhraseStr);
				String err2 = checkCompose(inputPinyinStr);
				String err3 = checkPosition(inputPosition);
				String err4 = checkDuplicate(inputPinyinStr, inputPhraseStr,
						inputPosition);
				if (null != err1) {
					Toast.makeText(UdpEditorActivity.this, err1,
							Toast.LENGTH_SHORT).show();
				} else if (null != err2) {
					Toast.makeText(UdpEditorActivity.this, err2,
							Toast.LENGTH_SHORT).show();
				} else if (null != err3) {
					Toast.makeText(UdpEditorActivity.this, err3,
							Toast.LENGTH_SHORT).show();
				} else if (null != err4) {
					Toast.makeText(UdpEditorActivity.this, err4,
							Toast.LENGTH_SHORT).show();
				} else {
					int posVal = Integer.parseInt(inputPosition);
					if (mDelete.getVisibility() == View.VISIBLE) {
						// An unchanged edit closes without rewriting the file. A changed edit
						// removes the original entry and adds the new one.
						if (mOriginalPinyin.equals(inputPinyinStr)
								&& mOriginalPhrase.equals(inputPhraseStr)
								&& posVal == mOriginalPos) {
							finish();
						} else {
							UdpEntry oldEntry = new UdpEntry(mOriginalPinyin,
									mOriginalPhrase, mOriginalPos, false);
							UdpEntry newEntry = new UdpEntry(inputPinyinStr,
									inputPhraseStr, posVal, false);
							updateRecord(oldEntry, newEntry);
							finish();
						}
					} else {
						UdpEntry newEntry = new UdpEntry(inputPinyinStr,
								inputPhraseStr, posVal, false);
						insertRecord(newEntry);

						Instrumentation.getInstance().sendActionInstr("UdpItem",
								"save");

						finish();
					}
				}
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UdpEntry udp = new UdpEntry(mOriginalPinyin, mOriginalPhrase,
						mOriginalPos, false);
				deleteRecord(udp);

				Instrumentation.getInstance().sendActionInstr("UdpItem",
						"delete");

				finish();
			}
		});
	}

	private String checkCompose(String text) {
		if (!TextUtils.isEmpty(text)) {
			for (int index = 0; index < text.length(); ++index) {
				final char c = text.charAt(index);
				// Only letters and apostrophe separators are allowed, and an apostrophe may not
				// start or end the text. For example, ni'hao passes, 'nihao and nihao' fail, and
				// ni-hao fails on the hyphen.
				if (c != '\'' && !Character.isLetter(c)) {
					return getString(R.string.prefs_text_udp_compose_illegal);
				}
			}

			if (text.startsWith("\'")) {
				return getString(R.string.prefs_text_udp_compose_illegal_start);
			} else if (text.endsWith("\'")) {
				return getString(R.string.prefs_text_udp_compose_illegal_end);
			}
		} else {
			return getString(R.string.prefs_text_udp_compose_empty);
		}
		return null;
	}

	private String checkPhrase(String text) {
		String retVal = null;
		if (TextUtils.isEmpty(text)) {
			retVal = getString(R.string.prefs_text_udp_phrase_empty);
		} else if (text.length() > 64) {
			retVal = getString(R.string.prefs_text_udp_phrase_no_more_char);
		}

		return retVal;
	}

	private String checkPosition(String text) {
		String retVal = null;
		if (TextUtils.isEmpty(text)) {
			retVal = getString(R.string.prefs_text_udp_position_empty);
		} else if (text.length() > 1 || text.equals("0")) {
			retVal = getString(R.string.prefs_text_udp_position_illegal);
		}

		return retVal;
	}

	private String checkDuplicate(String pinyin, String phrase, String pos) {
		String retVal = null;
		if (null != mUserUdpList) {
			// An empty position counts as 2, matching the default for a new entry.
			UdpEntry udp = new UdpEntry(pinyin, phrase,
					pos.isEmpty() ? 2 : Integer.parseInt(pos), false);
			// The entry being edited is no duplicate of itself.
			UdpEntry edited = new UdpEntry(mOriginalPinyin, mOriginalPhrase, mOriginalPos, false);
			// In edit mode, an entry identical to the one being edited is not reported, so saving
			// without changes reaches the unchanged branch. Otherwise any identical entry under
			// the same key counts as a duplicate. With no list loaded, nothing is reported.
			if (mUserUdpList.containsKey(udp.getKey())
					&& !(mDelete.getVisibility() == View.VISIBLE && UdpEntry.isSame(edited, udp))) {
				ArrayList<UdpEntry> list = mUserUdpList.get(udp.getKey());
				Iterator<UdpEntry> iterator = list.iterator();
				while (iterator.hasNext()) {
					UdpEntry it = iterator.next();
					if (UdpEntry.isSame(it, udp)) {
						retVal = getString(R.string.prefs_text_udp_duplicate_record);
						break;
					}
				}
			}
		}

		return retVal;
	}

	private void saveUserUdpList() {
		File udpFile = StorageUtils.getUdpFilePath(this);
		UdpEntry.saveUdpEntries(udpFile, mUserUdpList);
	}

	private void notifyEngine() {
		// The extra names the UDP data set as the data to reload.
		Intent intent = new Intent(IntentActions.RELOAD_DATA.ACTION);
		intent.putExtra(IntentActions.RELOAD_DATA.NAME, DataManager.UDP_NAME);
		getApplicationContext().sendBroadcast(intent);
	}

	private void saveUdpEntriesAndNotifyEngineReload() {
		// Saving comes before the broadcast, so a receiver that reloads on the notice reads the
		// updated file.
		saveUserUdpList();
		notifyEngine();
	}

	private void addEntry(UdpEntry entry) {
		ArrayList<UdpEntry> list = null;

		if (!mUserUdpList.containsKey(entry.getKey())) {
			list = new ArrayList<UdpEntry>(1);
		} else {
			list = mUserUdpList.get(entry.getKey());
		}

		list.add(entry);
		// Putting the list back is needed when it was just created; for an existing list it stores
		// the same object again.
		mUserUdpList.put(entry.getKey(), list);
	}

	private void removeEntry(UdpEntry entry) {
		ArrayList<UdpEntry> list = mUserUdpList.get(entry.getKey());
		
		// Only the first matching entry is removed. Breaking right after the removal ends the
		// for-each loop before its iterator would see the changed list.
		for (UdpEntry it : list) {
			if (UdpEntry.isSame(entry, it)) {
				list.remove(it);
				break;
			}
		}
		
		// A key whose list becomes empty is removed, so the map holds no empty lists.
		if (list.size() == 0) {
			mUserUdpList.remove(entry.getKey());
		}
	}

	private void insertRecord(UdpEntry entry) {
		addEntry(entry);
		saveUdpEntriesAndNotifyEngineReload();
	}

	private void updateRecord(UdpEntry oldEntry, UdpEntry newEntry) {
		removeEntry(oldEntry);
		addEntry(newEntry);
		saveUdpEntriesAndNotifyEngineReload();
	}

	private void deleteRecord(UdpEntry entry) {
		removeEntry(entry);
		saveUdpEntriesAndNotifyEngineReload();
	}
}
