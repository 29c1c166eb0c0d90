/*
 * Keeps the caption entries for one language in a map sorted by start time, along with a language
 * id and a property bag. Adding, removing and querying all synchronize on the rendition instance.
 * Each query returns a new list, so callers can iterate without holding the lock. The most
 * recently added entry is tracked apart from the map for quick unsynchronized reads.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	private static final Class<TimedTextLanguageRendition> loggerClass = TimedTextLanguageRendition.class;
	
	protected String languageID = null;
	/**
	 * Keyed by each entry's start time, so adding a second entry with the same start time replaces
	 * the first one.
	 */
	private TreeMap<Long, TimedTextEntry> timedText = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();
	/**
	 * The entry passed most recently to addTimedText, which is not necessarily the one with the
	 * latest start time. clearTimedText resets it, but removeTimedText does not.
	 */
	private TimedTextEntry lastTimedText = null;
	
	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getLanguageID()
	{
		return languageID;
	}
	
	public void setLanguageID(String languageID)
	{
			this.languageID = languageID;
	}
	
	synchronized public void clearTimedText()
	{
		timedText.clear();
		lastTimedText = null;
	}
	
	/**
	 * Null entries are ignored, so they never reach the map or lastTimedText.
	 */
	synchronized public void addTimedText(TimedTextEntry timedTextEntry)
	{
		if(timedTextEntry != null)
		{
			timedText.put(timedTextEntry.getStartTime(), timedTextEntry);
			lastTimedText = timedTextEntry;
		}
	}	
	
	/**
	 * Returns the removed entry, or null if no entry starts exactly at timecode.
	 */
	synchronized public TimedTextEntry removeTimedText(long timecode)
	{
		return timedText.remove(timecode);
	}	
	
	/**
	 * Each element goes through the single-entry add, which can be called here because the monitor
	 * is re-entrant. The last element becomes lastTimedText, and null elements are skipped.
	 */
	synchronized public void addTimedText(Collection<TimedTextEntry> timedTextCollection)
	{
		if(timedTextCollection == null)
			return;
		
		for(TimedTextEntry timedTextEntry : timedTextCollection)
		{
			addTimedText(timedTextEntry);
		}
		
	}
	
	/*
	 * Not synchronized.
	 */
	public TimedTextEntry getLastTimedText()
	{
		return lastTimedText;
	}
	
	synchronized public int getNumberCaptions()
	{
		if(timedText == null) return 0;
		return timedText.size();
	}
	
	/*
	 * Synchronized.
	 */	
	synchronized public List<Long> getTimedTextKeys()
	{
		// A copy of the start times in ascending order, so later adds or removes do not change it.
		List<Long> ttList = new ArrayList<Long>();
		ttList.addAll(timedText.keySet());
		return ttList;
	}
		
	/*
	 * Synchronized, query map from startTime to endTime.
	 */	
	synchronized public List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		try
		{
			// Both bounds are inclusive: with entries at 1000, 2000 and 3000 ms, a query from 1000
			// to 2000 returns the first two. Any exception from the copy gives an empty list
			// instead of propagating.
			TreeMap<Long, TimedTextEntry> subMap = TreeMapUtils.subMapCopy(timedText, startTime, true, endTime, true);
			List<TimedTextEntry> ttList = new ArrayList<TimedTextEntry>(subMap.values());
			return ttList;
		}
		catch(Exception e)
		{
		}
		
		return new ArrayList<TimedTextEntry>();
	}		
	
	/*
	 * Synchronized.
	 */	
	synchronized public List<TimedTextEntry> getTimedText()
	{
		// The entries in ascending start-time order, copied into a new list.
		List<TimedTextEntry> ttList = new ArrayList<TimedTextEntry>(timedText.values());
		return ttList;
	}	
	
	synchronized public TimedTextEntry getTimedText(long timecode)
	{
		if(timedText == null || timedText.isEmpty())
			return null;
				
		// Looks up an exact start time only and does not search for the nearest cue; a miss
		// returns null.
		return timedText.get(timecode);
	}

	public String toString()
	{
		String str = String.format(JSON.concat("", 23 * 41), Base64.endsWith(13 * 11, ""), languageID, StringUtils.toStringList(properties));
		return str;
	}	
	
}
