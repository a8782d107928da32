/*
 * Stands in for the phone's contacts provider. It holds a static list of names and answers two
 * kinds of query: the contacts list, and one person's phone number by id.
 */
package com.selberio.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's contacts provider, as the host plays it: the people added, each with a phone
 * number. start() registers it, empty.
 */
public class Contacts extends ContentProvider {
	/**
	 * Static, so it is shared with the provider instance Robolectric creates; onCreate clears it,
	 * so names added before start() are lost.
	 */
	private static final List<String> sNames = new ArrayList<String>();

	public static void start() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** A person the user adds to the phone's contacts. */
	public static void add(String name) {
		sNames.add(name);
	}

	@Override
	public boolean onCreate() {
		sNames.clear();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// A person's id is their list position plus one, so the second name added gets id 2. The
		// contacts URI returns every person as an id and a name; any other URI returns the phone
		// of the person whose id is args[0].
		for (int i = 0; i < sNames.size(); i++) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				cursor.addRow(new Object[] { String.valueOf(i + 1), sNames.get(i) });
			} else if (args[0].equals(String.valueOf(i + 1))) {
				// Appending the index gives each person a different number. The projection must
				// name one column here and two on the contacts URI, since MatrixCursor rejects a
				// row of another width.
				cursor.addRow(new Object[] { "1380013800" + i });
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
