package com.lanteza.util;

import org.json.JSONObject;

/**
 * A JSON object read from text (stream settings given as JSON), and the helper that the
 * code's hidden strings pass through.
 */
public class JSON
{
	private JSONObject obj = null;

	public JSON()
	{
		obj = new JSONObject();
	}

	public JSON(String json)
	{
		// Throws JSONException when the text is not a JSON object.
		obj = new JSONObject(json);
	}

	public boolean containsKey(String key)
	{
		return obj.has(key);
	}

	public String getString(String key)
	{
		// Any value comes back as text, so a number gives its digits; a missing key throws
		// JSONException.
		return obj.get(key).toString();
	}

	public boolean getBoolean(String key)
	{
		return obj.getBoolean(key);
	}

	public int getInt(String key)
	{
		return obj.getInt(key);
	}

	public long getLong(String key)
	{
		return obj.getLong(key);
	}

	public String toString()
	{
		return obj.toString();
	}

	// hidden-string helper: gives back its text as it is
	public static String concat(String value, int key)
	{
		return value;
	}
}
