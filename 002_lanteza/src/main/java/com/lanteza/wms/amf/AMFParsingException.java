/*
 * Unchecked exception for AMF input that cannot be read, also used to carry I/O failures out of
 * serialize.
 */
package com.lanteza.wms.amf;

public class AMFParsingException extends RuntimeException
{
	public AMFParsingException(String message)
	{
		super(message);
	}

	public AMFParsingException(Throwable cause)
	{
		super(cause);
	}
}
