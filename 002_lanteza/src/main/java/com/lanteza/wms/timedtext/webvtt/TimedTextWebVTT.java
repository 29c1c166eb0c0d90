/*
 * A WebVTT cue that holds a start time, an end time and text, and renders them through a single
 * format string in toString.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class TimedTextWebVTT extends TimedTextEntry
{
	public TimedTextWebVTT(long startTime, long endTime, String text)
	{
		super(startTime, endTime, text);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(39*7,""),Long.valueOf(this.startTime),Long.valueOf(this.endTime),this.text);
	}
}
