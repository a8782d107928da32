/*
 * Input settings screen. The cloud-candidate and duplex-mode lists show their chosen entry label
 * as the summary, refreshed on resume and whenever a new value is picked. Checking the duplex box
 * disables the two-stroke preference, and unchecking it enables it again; the same rule is applied
 * once in onCreate from the saved setting. Taps on the fuzzy-pinyin, UDP and custom-duplex keys
 * open those screens.
 */
package com.selberio.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.selberio.ime.R;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

/**
 * Input settings prefs module.
 */
public class InputSettingsActivity extends SettingsBaseActivity implements Preference.OnPreferenceChangeListener {

    private CheckBoxPreference mDuplexEnable;
    private CheckBoxPreference m2StrokeEnable;
    private ListPreference mDuplexInput;
    private ListPreference mCloudCandidate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two lists and the duplex checkbox get this activity as change listener; the
        // two-stroke preference gets none, so only its enabled state is managed here.
        mCloudCandidate = (ListPreference) findPreference(getString(R.string.prefs_id_cloud_candidate));
        mDuplexInput = (ListPreference) findPreference(getString(R.string.prefs_id_duplex_setting));
        mDuplexEnable = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_duplex));
        m2StrokeEnable = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_two_stroke));
        mCloudCandidate.setOnPreferenceChangeListener(this);
        mDuplexInput.setOnPreferenceChangeListener(this);
        mDuplexEnable.setOnPreferenceChangeListener(this);
        SettingMgr.SettingMgrImpl setting = SettingMgr.getInstance();
        // The saved setting is parsed with Boolean.parseBoolean, so any text other than "true", in
        // any case, counts as off.
        Boolean boolConverter = Boolean.parseBoolean(setting.getValue(SettingField.DUPLEX_ENABLE));
        if (boolConverter) {
            mDuplexEnable.setChecked(true);
            m2StrokeEnable.setEnabled(false);
        } else {
            mDuplexEnable.setChecked(false);
            m2StrokeEnable.setEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are set on resume so they reflect the current stored values when the screen
        // comes back.
        setSummaryForCloudCandidate(mCloudCandidate.getValue());
        setSummaryForDuplexInput(mDuplexInput.getValue());
    }

    @Override
    protected void setPreferenceXml() {
        addPreferencesFromResource(R.layout.settings_input);
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.prefs_text_input_settings);
    }

    @Override
    protected View.OnClickListener getActionBarHomeBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputSettingsActivity.this.finish();
            }
        };
    }

    /**
     * Each key that matches starts its screen; every click then goes on to the default handling
     * and its result is returned.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        Intent t;
        if (key.equals(getString(R.string.prefs_id_fuzzy_pinyin_settings))) {
            t = new Intent(this, FuzzySettingsActivity.class);
            startActivity(t);
        }

        if (key.equals(getString(R.string.prefs_id_udp))) {
            t = new Intent(this, UdpSettingsActivity.class);
            startActivity(t);
        }

        if (key.equals(getString(R.string.prefs_id_custom_duplex_setting))) {
            t = new Intent(this, CustomDuplexActivity.class);
            startActivity(t);
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Returns true for the three handled keys, so the new value is accepted and stored; for any
     * other key it returns false and the change is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        if (preference.getKey().equals(getString(R.string.prefs_id_cloud_candidate))) {
            // Passes the incoming value, since the preference still holds the old value while this
            // listener runs.
            setSummaryForCloudCandidate(String.valueOf(newValue));
            result = true;
        } else if (preference.getKey().equals(getString(R.string.prefs_id_duplex_setting))) {
            setSummaryForDuplexInput(String.valueOf(newValue));
            result = true;
        } else if (preference.getKey().equals(getString(R.string.prefs_id_duplex))) {
            // For the checkbox, newValue arrives as a Boolean, so the cast matches what
            // CheckBoxPreference delivers.
            if ((Boolean) newValue) {
                mDuplexEnable.setChecked(true);
                m2StrokeEnable.setEnabled(false);
            } else {
                mDuplexEnable.setChecked(false);
                m2StrokeEnable.setEnabled(true);
            }
            result = true;
        }

        return result;
    }

    /**
     * ListPreference keeps entries and values as parallel arrays. The index of the stored value
     * picks the human-readable entry that becomes the summary.
     */
    private void setSummaryForCloudCandidate(String value) {
        int index = mCloudCandidate.findIndexOfValue(value);
        mCloudCandidate.setSummary((String) mCloudCandidate.getEntries()[index]);
    }

    /**
     * Same lookup as for cloud candidates, applied to the duplex-mode list.
     */
    private void setSummaryForDuplexInput(String value) {
        int index = mDuplexInput.findIndexOfValue(value);
        mDuplexInput.setSummary((String) mDuplexInput.getEntries()[index]);
    }
}
