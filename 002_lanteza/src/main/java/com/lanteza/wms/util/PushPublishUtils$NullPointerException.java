/*
 * Unchecked exception that can be thrown with or without a message.
 */
package com.lanteza.wms.util;

public class PushPublishUtils$NullPointerException extends RuntimeException
{
	public PushPublishUtils$NullPointerException()
	{
	}

	public PushPublishUtils$NullPointerException(String message)
	{
		super(message);
	}
}
