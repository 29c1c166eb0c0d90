/*
 * Unchecked exception with no message or cause, carrying only its type.
 */
package com.lanteza.wms.transport.mpeg2.section.cue;

public class SpliceEventException extends RuntimeException
{
	public SpliceEventException()
	{
	}
}
