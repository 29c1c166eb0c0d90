/*
 * Unchecked exception with an optional message, so throwing code need not declare it.
 */
package com.lanteza.util;

public class XMLUtils$IOException extends RuntimeException
{
	public XMLUtils$IOException()
	{
	}

	public XMLUtils$IOException(String message)
	{
		super(message);
	}
}
