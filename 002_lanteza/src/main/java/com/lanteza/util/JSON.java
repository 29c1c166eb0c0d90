package com.lanteza.util;

public class JSON
{
	// hidden-string helper: gives back its text as it is
	public static String concat(String value, int key)
	{
		return value;
	}
}
