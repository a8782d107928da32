/*
 * Keeps an ordered list of favourite symbol strings and stores it in a private app file, one entry
 * per line. The constructor loads that file if it exists. Otherwise it seeds the list from the
 * built-in tab-separated defaults and writes the file at once. addUserSymbols moves or inserts an
 * entry at the front, trims the list and rewrites the whole file. getSymbolsArray returns the
 * list's current order as an array.
 */
package com.selberio.ime;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SymbolsDict {
	private static final String USER_FAVORITE_FILE_NAME = "userSymbols.txt";
	/**
	 * Entries are separated by tabs and split apart in createSymbolsList; the "\\" between tabs is
	 * one backslash entry.
	 */
	private static final String FAVORITE_PUNCTUATIONS_STRING = "，\t。\t？\t！\t；\t……\t、\t,\t.\t?\t!\t;"
			+ "\t…\t@\t^_^\t（）\t《》\t：\t/\t_\t\\\t:\t~\t+\t-\t*\t=\t%\t&";
	/**
	 * Upper bound on list length that addUserSymbols enforces after each insert.
	 */
	private static final int MAX_SAVE_NUMBER = 100;

	private List<String> mUserFavoriteString;
	private Context mContext;

	public SymbolsDict(Context context) throws IOException {
		mContext = context;
		if (isSymbolsFileExist()) {
			openSymbolsFile();
		} else {
			createSymbolsList();
		}
	}

	private boolean isSymbolsFileExist() {
		File priFileDir = mContext.getFilesDir();
		StringBuilder fileName = new StringBuilder(priFileDir.getAbsolutePath());
		// Builds the same path that openFileInput and openFileOutput use, the app's files
		// directory plus the file name.
		fileName.append("/").append(USER_FAVORITE_FILE_NAME);
		File udxFile = new File(fileName.toString());
		return udxFile.exists();
	}

	private void openSymbolsFile() throws IOException {
		FileInputStream fis = mContext.openFileInput(USER_FAVORITE_FILE_NAME);
		BufferedReader bf = new BufferedReader(new InputStreamReader(fis,
				"UTF-8"));
		mUserFavoriteString = new ArrayList<String>();

		// Each line becomes one entry, blank lines included, until readLine returns null at end of
		// stream.
		while (true) {
			String oneLineString = bf.readLine();
			if (oneLineString == null) {
				return;
			} else {
				mUserFavoriteString.add(oneLineString);
			}
		}
	}

	private void createSymbolsList() {
		mUserFavoriteString = new ArrayList<String>();
		String[] result = FAVORITE_PUNCTUATIONS_STRING.split("\t");
		for (String symbolsString : result) {
			mUserFavoriteString.add(symbolsString);
		}
		try {
			saveFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String[] getSymbolsArray() {
		return mUserFavoriteString.toArray(new String[mUserFavoriteString
				.size()]);
	}

	public void addUserSymbols(String symbols) {
		// An existing entry moves to the front and a new one is inserted there: with [a, b, c],
		// adding "b" gives [b, a, c] and adding "x" gives [x, a, b, c].
		if (mUserFavoriteString.contains(symbols)) {
			int index = mUserFavoriteString.indexOf(symbols);
			mUserFavoriteString.remove(index);
			mUserFavoriteString.add(0, symbols);
		} else {
			mUserFavoriteString.add(0, symbols);
		}
		// An insert grows the list by one, so when it reaches 101 entries this drops the one
		// pushed to position 101.
		if (mUserFavoriteString.size() > MAX_SAVE_NUMBER) {
			mUserFavoriteString.remove(MAX_SAVE_NUMBER);
		}
		try {
			saveFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void saveFile() throws IOException {
		FileOutputStream fos = null;
		try {
			fos = mContext.openFileOutput(USER_FAVORITE_FILE_NAME,
					Context.MODE_PRIVATE);
			int size = mUserFavoriteString.size();
			// Writes "\r\n" after every entry but the last, so reading the file back with readLine
			// yields exactly size entries.
			for (int i = 0; i < size - 1; i++) {
				fos.write((mUserFavoriteString.get(i) + "\r\n").getBytes());
			}
			fos.write(mUserFavoriteString.get(size - 1).getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}

	}
}
