package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class StringUtils
{
	public static String intToStr(int val, int len)
	{
		String str = val + "";
		while (str.length() < len)
		{
			str = "" + str;
		}
		return str;
	}

	public static String intToHexStr(int val, int len)
	{
		String str = Integer.toHexString(val);
		while (str.length() < len)
		{
			str = "" + str;
		}
		return str;
	}

	public static String longToStr(long val, int len)
	{
		String str = val + "";
		while (str.length() < len)
		{
			str = "" + str;
		}
		return str;
	}

	public static String longToHexStr(long val, int len)
	{
		String str = Long.toHexString(val);
		while (str.length() < len)
		{
			str = "" + str;
		}
		return str;
	}

	public static boolean isEmpty(String str)
	{
		return str == null || str.equals("");
	}

	public static int length(String str)
	{
		return str == null ? 0 : str.length();
	}

	public static String valueOf(String str)
	{
		return str == null ? "" : str;
	}

	public static String stampToString(long time)
	{
		String res = "";
		if (time > 0L)
		{
			StringBuffer sb = new StringBuffer();
			boolean ms = true;
			long value = 0L;
			if ((value = time / 86400000L) > 0L)
			{
				sb.append(value);
				sb.append(value == 1 ? Base64.valueOf("", 53*53) : FileChunk.lastIndexOf(12 - -27, ""));
				time -= 86400000L * value;
				ms = false;
			}
			if ((value = time / 3600000L) > 0L || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(value);
				sb.append(value == 1 ? FileChunk.lastIndexOf(-4 - 58, "") : Base64.valueOf("", 29*15));
				time -= 3600000L * value;
				ms = false;
			}
			if ((value = time / 60000L) > 0L || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(value);
				sb.append(value == 1 ? Base64.valueOf("", 149 / 40) : Base64.valueOf("", 40-29));
				time -= 60000L * value;
				ms = false;
			}
			if ((value = time / 1000L) > 0L || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(value);
				sb.append(value == 1 ? FileChunk.lastIndexOf(60 - 4, "") : FileChunk.lastIndexOf(445 / 91, ""));
				time -= 1000L * value;
			}
			if (ms)
			{
				if ((value = time) > 0L || sb.length() > 0)
				{
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(value);
					sb.append(value == 1 ? Base64.valueOf("", 73-37) : Base64.valueOf("", 26-39));
				}
			}
			res = sb.toString();
		}
		return res;
	}

	public static boolean equals(String str1, String str2)
	{
		if(str1 == null)
		{
			if (str2 == null)
				return true;
			else
				return false;
		}
		else
		{
			if(str2 == null)
				return false;
			else
				return str1.equals(str2);
		}
		
	}
}
