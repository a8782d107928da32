/*
 * Shows the fuzzy-pinyin preference screen from its XML resource, sets the action bar title from a
 * string resource, and uses a home button that only finishes the activity.
 */
package com.selberio.preferences;

import android.view.View;

import com.selberio.ime.R;

/**
 * Activity to manage fuzzy pinyin
 */
public class FuzzySettingsActivity extends SettingsBaseActivity {
    @Override
    protected void setPreferenceXml() {
        addPreferencesFromResource(R.layout.settings_fuzzy);
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.prefs_text_fuzzy_pinyin_settings);
    }

    @Override
    protected View.OnClickListener getActionBarHomeBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FuzzySettingsActivity.this.finish();
            }
        };
    }
}
