/*
 * Static helpers that configure the custom action bar inside a settings activity's content view:
 * they set its title text from a string or a string resource, attach a click listener to its home
 * button, and set the title's height from a scaled dimension. Each helper looks views up by id, so
 * the activity must already have called setContentView with a layout that contains
 * settings_actionbar.
 */
package com.selberio.preferences;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selberio.ime.R;
import com.selberio.util.LayoutFixedHelper;

public class SettingsActionBarHelper {
	public static void setActionBarTitle(Activity owner, int titleId) {
		String title = owner.getApplicationContext().getResources()
				.getString(titleId);
		setActionBarTitle(owner, title);
	}

	public static void setActionBarTitle(Activity owner, String title) {
		LinearLayout actionBar = owner
				.findViewById(R.id.settings_actionbar);
		TextView titleTextView = actionBar
				.findViewById(R.id.settings_actionbar_title);
		titleTextView.setText(title);
	}

	public static void setActionBarHomeBtnClickListener(Activity owner,
			View.OnClickListener listener) {

		LinearLayout actionBar = owner
				.findViewById(R.id.settings_actionbar);

		Button homeBtn = actionBar
				.findViewById(R.id.settings_actionbar_btn);
		homeBtn.setOnClickListener(listener);
	}

	public static void fixedLayout(Activity owner) {
		int height = LayoutFixedHelper.getFixedHeight(owner,
				R.dimen.actionbar_height_scale);

		TextView title = owner
				.findViewById(R.id.settings_actionbar_title);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
		params.height = height;
	}
}
