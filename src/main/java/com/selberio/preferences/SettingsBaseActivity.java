/*
 * Template for preference screens with a custom action bar. onCreate loads the subclass's
 * preference XML, then sets the shared frame layout, then fills in the action bar title and
 * home-button listener. Subclasses may therefore look up preferences only after super.onCreate
 * returns.
 */
package com.selberio.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import com.selberio.ime.R;

public abstract class SettingsBaseActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPreferenceXml();
		setContentView(R.layout.settings_activity_frame);

		setupActionBar();
	}

	private void setupActionBar() {
		SettingsActionBarHelper.setActionBarTitle(this, getActionBarTitle());
		SettingsActionBarHelper.setActionBarHomeBtnClickListener(this,
				getActionBarHomeBtnClickListener());
	}

	protected abstract void setPreferenceXml();

	protected abstract String getActionBarTitle();

	protected abstract View.OnClickListener getActionBarHomeBtnClickListener();
}
