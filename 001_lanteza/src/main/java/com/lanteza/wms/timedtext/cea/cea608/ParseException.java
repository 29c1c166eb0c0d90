/*
 * An unchecked exception that can be created bare or with a message.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class ParseException extends RuntimeException
{
	public ParseException()
	{
	}

	public ParseException(String message)
	{
		super(message);
	}
}
