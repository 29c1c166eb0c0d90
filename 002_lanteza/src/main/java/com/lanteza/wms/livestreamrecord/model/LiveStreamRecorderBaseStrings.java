package com.lanteza.wms.livestreamrecord.model;

// hidden-string helpers of 001_lanteza's files: each gives back its text as it is
public class LiveStreamRecorderBaseStrings
{
	/**
	 * Both string methods give value back unchanged and ignore key.
	 */
	public static String regionMatches(int key, String value)
	{
		return value;
	}

	public static String decode(int key, String value)
	{
		return value;
	}

	public static int seed()
	{
		return 7;
	}

	public static int regionMatches()
	{
		return 7;
	}
}
