/*
 * Keeps WebVTT cues sorted by start time in a TreeMap. Adding and reading both synchronize on the
 * instance, and an entry whose start time is already present replaces the earlier one.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet
{
	private static final Object name = Base64.endsWith(61+72,"");
	private SortedMap<Long,TimedTextWebVTT> entries = new TreeMap<Long,TimedTextWebVTT>();

	public TimedTextWebVTTSet()
	{
	}
	
	public TimedTextWebVTTSet(List<TimedTextWebVTT> webVTTTimedText)
	{
		synchronized (this)
		{
			if (webVTTTimedText != null)
			{
				for (TimedTextWebVTT entry : webVTTTimedText)
					entries.put(entry.getStartTime(),entry);
			}
		}
	}
	
	public void add(TimedTextWebVTT entry)
	{
		// Locking on this inside the method has the same effect as declaring the method
		// synchronized.
		synchronized(this)
		{
			this.entries.put(entry.getStartTime(),entry);
		}
	}
	
	/**
	 * Hands out the internal map itself, so callers see later additions.
	 */
	public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText()
	{
		return entries;
	}
	
	@Override 
	public String toString()
	{
		return String.format(Base64.endsWith(-4 - -62,""),name, entries);
	}	
}
