/*
 * Stores the WebVTT cues of one language in a map sorted by start time. Every method that touches
 * the map is synchronized on the instance, so one thread can add cues while another queries them.
 * Each query hands back a newly built list, so a caller can change what it receives without
 * altering the stored cues.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT
{
	private static final Class<TimedTextLanguageRenditionWebVTT> logClass = TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;
	
	/**
	 * Only one cue is kept per start time; adding a cue whose start time is already present
	 * replaces the earlier one.
	 */
	private TreeMap<Long, TimedTextWebVTT> captionsByStartTime = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID = languageID;
	}
	
	public String getLanguageID()
	{
		return languageID;
	}

	public synchronized int getNumberCaptions()
	{
		if (captionsByStartTime == null)
			return 0;
		
		return captionsByStartTime.size();
	}

	/**
	 * The keys come back in ascending start-time order, as a snapshot taken under the lock.
	 */
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> ret = new ArrayList<Long>();
		ret.addAll(captionsByStartTime.keySet());
		return ret;
	}

	public synchronized void clearTimedText()
	{
		captionsByStartTime.clear();
	}

	public synchronized void addTimedText(TimedTextWebVTT timedText)
	{
		if (timedText != null)
		{
			captionsByStartTime.put(timedText.getStartTime(), timedText);
		}
	}

	public synchronized List<TimedTextWebVTT> getTimedText(long startTime, long endTime)
	{
		// Both bounds are passed as inclusive, so cues starting exactly at startTime or endTime
		// are returned. Only start times are compared, so a cue that began before startTime but is
		// still showing is left out.
		TreeMap<Long, TimedTextWebVTT> submap = TreeMapUtils.subMapCopy(captionsByStartTime, startTime, true, endTime, true);
		return new ArrayList<TimedTextWebVTT>(submap.values());
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		return new ArrayList<TimedTextWebVTT>(captionsByStartTime.values());
	}

	public synchronized TimedTextWebVTT getTimedText(long startTime)
	{
		if (captionsByStartTime == null || captionsByStartTime.isEmpty())
			return null;
		
		return captionsByStartTime.get(startTime);
	}
	
	public synchronized void removeTimedText(long startTime)
	{
		captionsByStartTime.remove(startTime);
	}

	/**
	 * A null collection is ignored, and null entries inside it are skipped by the single-cue
	 * overload.
	 */
	public synchronized void addTimedText(Collection<TimedTextWebVTT> vttTextList)
	{
		if (vttTextList == null)
			return;
		
		for(TimedTextWebVTT vttText : vttTextList)
		{
			addTimedText(vttText);
		}
	}

	public synchronized long getDuration()
	{
		if (captionsByStartTime == null || captionsByStartTime.isEmpty())
			return 0;
		
		// The duration is the end time of the cue with the latest start, not the largest end time.
		// For example, cues at 0–10000 and 2000–3000 give 3000.
		Long lastStartTime = captionsByStartTime.lastKey();
		TimedTextWebVTT endTimedText = captionsByStartTime.get(lastStartTime);
		if (endTimedText == null)
			return 0;
		
		return endTimedText.getEndTime();
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(13+78, ""), Base64.endsWith(12-(-52), ""), languageID);
	}
}
