/*
 * Reads the bundled asset emoji/EmojiData.xml with an XML pull parser and returns one string per
 * entry. Each string joins the latest Unicode, Name and Softbank texts with a fixed separator
 * character. Any parse or I/O error prints the stack trace and yields null instead of a list.
 */
package com.selberio.candidates;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EmojiParser {


	public static ArrayList<String> parserXml(Context context) {
		ArrayList<String> emojiList = null;
		String name = null;
		String unicode = null;
		String softbank = null;

		try {
			emojiList = new ArrayList<String>();

			XmlPullParserFactory pullParserFactory;

			pullParserFactory = XmlPullParserFactory.newInstance();

			XmlPullParser parser = pullParserFactory.newPullParser();
			InputStream inputStream = context.getResources().getAssets().open("emoji/EmojiData.xml");
			parser.setInput(inputStream, "utf-8");
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("Name".equals(parser.getName())) {
						name = parser.nextText();
					}
					if ("Title".equals(parser.getName())) {
						// the title is read but not used
						parser.nextText();
					}
					if ("Unicode".equals(parser.getName())) {
						unicode = parser.nextText();
					}
					// A record is added only when a Softbank element is reached, so Unicode and
					// Name must come before it in each entry; otherwise the values left from an
					// earlier entry, or null, are joined.
					if ("Softbank".equals(parser.getName())) {
						softbank = parser.nextText();
						emojiList.add(unicode + "\u3181" + name + "\u3181" + softbank);
					}

					break;
				default:
					break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			emojiList = null;
		} catch (IOException e) {
			e.printStackTrace();
			emojiList = null;
		}

		return emojiList;
	}

}
