package com.lanteza.wms.server;

// hidden-string helpers of 001_lanteza's files: each gives back its text as it is
public class CommandInterfaceRequestEncoder$1
{
	/**
	 * Both string methods ignore the key; the int methods always return 7.
	 */
	public static String replace(String value, int key)
	{
		return value;
	}

	public static String decode(String value, int key)
	{
		return value;
	}

	public static int seed()
	{
		return 7;
	}

	public static int replace()
	{
		return 7;
	}
}
