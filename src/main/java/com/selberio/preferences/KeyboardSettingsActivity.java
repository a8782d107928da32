/*
 * Settings screen for keyboard options that turns the chosen keyboard-height list entry into a
 * height and passes it straight to the resize listener held by ImeContext. The height comes from
 * two fraction resources and is computed once in onCreate, after the base class has loaded the
 * preference XML, then used in onPreferenceChange. The list summary is kept in step with the
 * current or newly chosen value. A tap on the skin entry opens SelbeRioSkinActivity.
 */
package com.selberio.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.View;

import com.selberio.ime.ImeContext;
import com.selberio.ime.R;
import com.selberio.skin.SelbeRioSkinActivity;

public class KeyboardSettingsActivity extends SettingsBaseActivity implements Preference.OnPreferenceChangeListener{
	private ListPreference keyboardAdjustment;
	
	// 键盘高度
	private float keyboardHeightMax;
	private float keyboardHeightMedium;
	private float keyboardHeightMin;
	/**
	 * Values of the adjustment list; onPreferenceChange parses them from the list's string entry
	 * values.
	 */
	private final int KEYBOARD_HEIGHT_LOW = 0;	// 键盘高度较矮
	private final int KEYBOARD_HEIGHT_MEDIUM = 1;	// 键盘高度普通
	private final int KEYBOARD_HEIGHT_HIGH = 2;	// 键盘高度较高
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// findPreference works here because super.onCreate has already loaded the keyboard
		// preference XML.
		keyboardAdjustment = (ListPreference) findPreference(getString(R.string.prefs_id_keyboard_adjustment));
		keyboardAdjustment.setOnPreferenceChangeListener(this);
		
		// 获取键盘高度
		float max, min;
		TypedValue maxValue = new TypedValue(), minValue= new TypedValue();
		
		getResources().getValue(R.fraction.root_height_max, maxValue, true);
		getResources().getValue(R.fraction.root_height_min, minValue, true);
		max = TypedValue.complexToFloat(maxValue.data);
		min = TypedValue.complexToFloat(minValue.data);
		// Medium is the midpoint of the resource range and high is two thirds of the way up, so
		// high stays below the resource maximum. Worked example: min 0.3 and max 0.6 give low 0.3,
		// medium 0.45 and high 0.5.
		keyboardHeightMedium = (max-min)/2 + min;
		keyboardHeightMax = (max-min)*2/3 + min;
		keyboardHeightMin = min;
	}
	
	@Override
	protected void setPreferenceXml() {
		addPreferencesFromResource(R.layout.settings_keyboard);
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.prefs_text_keyboard);
	}
	
	@Override
	protected View.OnClickListener getActionBarHomeBtnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 显示当前键盘高度
		setSummaryForCloudCandidate(keyboardAdjustment.getValue());
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		
		if (key.equals(getString(R.string.prefs_id_keyboard_skin))) {
			Intent intent = new Intent(this, SelbeRioSkinActivity.class);
			startActivity(intent);
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Shows the label of the entry matching a list value as the summary; the value must be one of
	 * the list's entry values for the index lookup to find it.
	 */
	private void setSummaryForCloudCandidate(String value) {
		int index = keyboardAdjustment.findIndexOfValue(value);
		keyboardAdjustment.setSummary((String) keyboardAdjustment.getEntries()[index]);
	}

	@SuppressWarnings("null")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false, when no resize listener is registered, makes the preference framework
		// reject the new value and not persist it. When true is returned, a parsed value outside 0
		// to 2 is still accepted but resizes nothing.
		boolean refresh = false;
		if (preference.getKey().equals(
				getString(R.string.prefs_id_keyboard_adjustment)) && null != ImeContext.getInstance().mKeyboardResizeListener) {
			setSummaryForCloudCandidate(String.valueOf(newValue));
			int value = Integer.parseInt((String)newValue);
			refresh = true;
			switch (value) {
			case KEYBOARD_HEIGHT_LOW:
				ImeContext.getInstance().mKeyboardResizeListener.onResize(keyboardHeightMin);
				break;
			case KEYBOARD_HEIGHT_MEDIUM:
				ImeContext.getInstance().mKeyboardResizeListener.onResize(keyboardHeightMedium);
				break;
			case KEYBOARD_HEIGHT_HIGH:
				ImeContext.getInstance().mKeyboardResizeListener.onResize(keyboardHeightMax);
				break;
			default:
				break;
			}
		}

		return refresh;
	}
}
