/*
 * Holds the video renditions of a live playlist in a LinkedHashMap keyed by bitrate string, so
 * iteration follows put order, along with the audio stream's name and bitrate. put numbers each
 * entry by position, get finds entries by key or by that number, and remapBitrates rebuilds the
 * map under new keys in the same order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate playlist (SMIL): the video renditions by bitrate key in playlist order and
 * the audio stream
 */
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// The index is the map size before the insert, so distinct keys put in order get 0, 1, 2
		// and so on.
		entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		// A linear scan over the entries, giving null when no entry carries the index.
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (entry.getIndex() == index)
				return entry;
		}
		return null;
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	// the video streams and the audio stream
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		// The audio stream is listed last, and only when it is set and not already one of the
		// video stream names. Repeated video names stay as they are.
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	// key the entries by new bitrates (old key to new key), keeping their order
	public void remapBitrates(Map<String, String> remappedBitrates)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> item : entries.entrySet())
		{
			// Keys with no mapping keep their old value. With entries "500" and "1000" and the map
			// {"500" -> "480"}, the result is "480" then "1000", and the first entry's bitrate
			// becomes "480". If two old keys map to one new key, the later entry takes the earlier
			// one's place.
			String bitrate = remappedBitrates.containsKey(item.getKey()) ? remappedBitrates.get(item.getKey()) : item.getKey();
			item.getValue().setBitrate(bitrate);
			newEntries.put(bitrate, item.getValue());
		}
		entries = newEntries;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
