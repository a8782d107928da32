/*
 * Reads the Pinyin.txt asset as GB2312 text and adds every space-separated token on each line to
 * one static trie shared across the program. Constructing an instance is what fills it, and each
 * further construction adds every token again. Any read error is silently swallowed and stops
 * loading at that point.
 */
package com.selberio.twoStroke;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GetValidPinyin {
	public static PinyinTrie pinyinTrie = new PinyinTrie();

	public GetValidPinyin(Context context) {
		try {
			InputStream iStreamPinyin = context.getResources().getAssets()
					.open("Pinyin.txt");
			BufferedReader bfPinyin = new BufferedReader(
					new InputStreamReader(iStreamPinyin, "GB2312"));
			String inString;
			while ((inString = bfPinyin.readLine()) != null) {
				String[] pinyinStrings = inString.split(" ");
				for (int i = 0; i < pinyinStrings.length; i++)
					pinyinTrie.addPinyinStringIntoTrieTree(pinyinStrings[i]);
			}
		} catch (Exception e) {
		}
	}

}
