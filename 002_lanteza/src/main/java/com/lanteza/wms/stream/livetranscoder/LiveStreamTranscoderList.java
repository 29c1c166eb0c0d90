/*
 * Name-keyed HashMap of LiveStreamTranscoderItem definitions, exposed as the live map, plus a
 * maximum concurrent transcode count.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The list of liveStreamTranscoder definitions, keyed by name
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Stays -1 until set; the setter stores any value without a range check.
	 */
	private int maximumConcurrentTranscodes = -1;

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		// Returns null for an unknown name; containsLiveStreamTranscoderDef separates that case
		// from a null entry.
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}
}
