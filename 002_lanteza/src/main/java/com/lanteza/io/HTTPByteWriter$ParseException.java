/*
 * An unchecked exception that can be created bare or with a message.
 */
package com.lanteza.io;

public class HTTPByteWriter$ParseException extends RuntimeException
{
	public HTTPByteWriter$ParseException()
	{
	}

	public HTTPByteWriter$ParseException(String message)
	{
		super(message);
	}
}
