package com.lanteza.wms.livestreamrecord.model;

// hidden-string helpers of 001_lanteza's files: each gives back its text as it is
public class LiveStreamRecorderBase$1
{
	/**
	 * Both string methods give value back unchanged and ignore key.
	 */
	public static String regionMatches(int key, String value)
	{
		return value;
	}

	public static String decrypt(int key, String value)
	{
		return value;
	}

	public static int key()
	{
		return 7;
	}

	public static int regionMatches()
	{
		return 7;
	}
}
