/*
 * An unchecked exception that can be created with or without a message.
 */
package com.lanteza.io;

public class HTTPSByteWriter$IOException extends RuntimeException
{
	public HTTPSByteWriter$IOException()
	{
	}

	public HTTPSByteWriter$IOException(String message)
	{
		super(message);
	}
}
