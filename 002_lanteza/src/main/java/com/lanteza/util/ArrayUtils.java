/*
 * Null-tolerant array checks: a null array counts as empty and has length 0, so callers need no
 * separate null test.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static boolean isEmpty(byte[] data)
	{
		return data == null || data.length == 0;
	}

	public static boolean isEmpty(Object[] data)
	{
		return data == null || data.length == 0;
	}

	public static int length(byte[] data)
	{
		return data == null ? 0 : data.length;
	}
}
