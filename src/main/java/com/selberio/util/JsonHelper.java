/*
 * Turns org.json trees into plain Java collections and back. toMap walks a JSONObject key by key
 * and hands each value to fromJson. fromJson recurses through toMap for nested objects and toList
 * for arrays, so any depth of nesting comes out as HashMaps and ArrayLists. toJSON goes the other
 * way in a single JSONObject.wrap call.
 */
package com.selberio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON objects and maps.
 */
public final class JsonHelper
{
	/**
	 * Map becomes JSONObject, collection or array becomes JSONArray, anything else stays itself.
	 */
	public static Object toJSON(Object object) throws JSONException
	{
		return JSONObject.wrap(object);
	}

	public static Map<String, Object> toMap(JSONObject object) throws JSONException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			// Values are converted before insertion, so no JSONObject or JSONArray is left
			// anywhere in the resulting map.
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) throws JSONException
	{
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++)
		{
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	private static Object fromJson(Object value) throws JSONException
	{
		// JSONObject.NULL is a single sentinel object, so an identity check is enough to catch it;
		// it becomes a Java null map or list entry.
		if (value == JSONObject.NULL) return null;
		if (value instanceof JSONObject) return toMap((JSONObject) value);
		if (value instanceof JSONArray) return toList((JSONArray) value);
		return value;
	}
}
