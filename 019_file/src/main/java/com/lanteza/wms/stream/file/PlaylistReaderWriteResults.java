/*
 * Collects what one reader pass produced, and reset zeroes it all. Each setLastTC call advances
 * the last timecode and, on the first call after a reset, also records the first. A firstTC or
 * lastTC of -1 means no packet timecode has been seen yet.
 */
package com.lanteza.wms.stream.file;

/** What a media reader wrote in one pass of a play: packet counts, timecodes, bytes and whether the file ended. */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private long totalSize = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public void incAudioPackets() { audioPackets++; }
	public void incVideoPackets() { videoPackets++; }
	public void incDataPackets() { dataPackets++; }
	public int getAudioPackets() { return audioPackets; }
	public int getVideoPackets() { return videoPackets; }
	public long getFirstTC() { return firstTC; }
	public long getLastTC() { return lastTC; }

	public void setLastTC(long lastTC)
	{
		// For example, after a reset, setLastTC(3000) then setLastTC(3500) gives first 3000 and
		// last 3500; a negative first value leaves firstTC negative, so the next call replaces it.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
	public boolean isHitEnd() { return hitEnd; }
	public void setHitEnd(boolean hitEnd) { this.hitEnd = hitEnd; }
}
