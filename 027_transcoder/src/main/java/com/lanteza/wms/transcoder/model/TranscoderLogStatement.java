package com.lanteza.wms.transcoder.model;

/** A log line that the native transcoder session hands back (level, context and text). */
public class TranscoderLogStatement
{
	public int level = 0;
	/**
	 * contextType starts at -1 and statement at the empty string until the session fills them.
	 */
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = "";
}
