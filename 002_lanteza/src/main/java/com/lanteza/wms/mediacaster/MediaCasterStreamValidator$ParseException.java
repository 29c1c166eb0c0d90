/*
 * Unchecked exception carrying a parse failure message; callers need not declare it.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterStreamValidator$ParseException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public MediaCasterStreamValidator$ParseException(String message)
	{
		super(message);
	}
}
