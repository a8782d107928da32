package com.selberio.preferences;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;

import com.selberio.host.ImeHost;
import com.selberio.ime.SelbeRio;
import com.selberio.module.SingletonManager;

import java.util.Collections;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the settings tests: the input-method settings screen that enables
 * SelbeRio, the picker that makes it the default, and a tap on a row of a settings list.
 */
public class SettingsTestSupport {
	/** Drops the singletons an earlier test class left behind, bound to its own application. */
	public static void forgetLeftoverSingletons() {
		ReflectionHelpers.setStaticField(SingletonManager.class, "sInstance", null);
	}

	public static void enableIme(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
				context.getPackageName(), SelbeRio.class.getName(), "SelbeRio", MainSettingsActivity.class.getName())));
	}

	public static void makeImeDefault(Context context) {
		enableIme(context);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				new ComponentName(context, SelbeRio.class).flattenToShortString());
	}

	/** Types the letters on the running keyboard. */
	public static void type(ImeHost host, String letters) {
		for (char c : letters.toCharArray()) {
			host.tap(String.valueOf(c));
		}
	}

	/** Taps the row of the preference with this key, as the user does, and lets the screen settle. */
	public static void click(PreferenceActivity activity, String key) {
		tap(activity, key);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row without running what the tap posted to the main thread. */
	public static void tap(PreferenceActivity activity, String key) {
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == activity.findPreference(key)) {
				activity.getListView().performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Opens the list preference with this key and picks the entry at index in its dialog. */
	public static void choose(PreferenceActivity activity, String key, int index) {
		click(activity, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, index, index);
		ShadowLooper.idleMainLooper();
	}
}
