package com.selberio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;


import java.io.File;
import java.util.function.Function;

/**
 * The user's finger and the system's picker on the app's screens: scrolling a list, typing into a
 * field, and the picture the system's picker hands back.
 */
public class Screens {
	/**
	 * Looks for a view with find, scrolling the screen's lists by half a page, down and then up,
	 * until it shows.
	 */
	public static View scrollTo(View root, Function<View, View> find) {
		View v = find.apply(root);
		AbsListView list = first(root, AbsListView.class);
		// dir runs 1 (down), then -1 (up). The up pass starts where the down pass ended, so the
		// whole list is seen.
		for (int dir = 1; v == null && list != null && dir >= -1; dir -= 2) {
			while (v == null && list.canScrollList(dir)) {
				// Half a page per step, so no row is scrolled past unseen.
				list.scrollListBy(dir * list.getHeight() / 2);
				// Lets the list lay out the rows that scrolled in.
				shadowOf(Looper.getMainLooper()).idle();
				v = find.apply(root);
			}
		}
		return v;
	}

	/** The first shown view of this type under v, depth first. */
	static <T extends View> T first(View v, Class<T> type) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Types text into the field with this resource id name, as the user replaces its content. */
	public static void fill(View root, String name, String text) {
		int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
		// getIdentifier returns 0 for an unknown name; then the platform's own ids are tried.
		EditText field = root.findViewById(id != 0 ? id : root.getResources().getIdentifier(name, "id", "android"));
		if (field == null) {
			throw new IllegalArgumentException("no field " + name);
		}
		field.requestFocus();
		field.setText(text);
		// The cursor ends after the text, as after typing.
		field.setSelection(text.length());
	}

	/** The system's picker answers the screen's request for a picture with this file. */
	public static void pickImage(Activity screen, Intent asked, File file) {
		if (asked == null) {
			throw new IllegalStateException("no request for a picture");
		}
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
	}
}
