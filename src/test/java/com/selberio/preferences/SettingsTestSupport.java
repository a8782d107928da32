package com.selberio.preferences;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.selberio.host.SystemSettings;
import com.selberio.module.SingletonManager;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * For the settings tests: leftover singletons, and a tap on a row of a settings list by its key
 * (the host's click finds rows by their text).
 */
public class SettingsTestSupport {
	/** Drops the singletons an earlier test class left behind, bound to its own application. */
	public static void forgetLeftoverSingletons() {
		// Only nulls the field; the earlier instance is not released.
		ReflectionHelpers.setStaticField(SingletonManager.class, "sInstance", null);
	}

	public static void makeImeDefault(Context context) {
		SystemSettings.makeImeDefault(context);
	}

	/** Taps the row of the preference with this key, as the user does, and lets the screen settle. */
	public static void click(PreferenceActivity activity, String key) {
		tap(activity, key);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row without running what the tap posted to the main thread. */
	public static void tap(PreferenceActivity activity, String key) {
		// Rows are matched to the preference object by identity, since the host's click matches by
		// text.
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == activity.findPreference(key)) {
				// Clicks with no view; the row position is also passed as its id.
				activity.getListView().performItemClick(null, i, i);
				return;
			}
		}
		// Reached when the key has no row in the current list.
		throw new AssertionError("no row " + key);
	}
}
