package com.lanteza.wms.transcoder.model;

/** A long that the native transcoder session writes back to its caller. */
public class TranscoderLongByReference
{
	/**
	 * Starts at 0. Read it only after the native call has returned.
	 */
	public long value = 0;
}
