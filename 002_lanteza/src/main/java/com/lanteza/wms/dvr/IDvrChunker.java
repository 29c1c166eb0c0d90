/*
 * Declares chunk grouping from a DVR recording time: a String identifier, a long time, an int
 * duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long dvrRecordingTime);
	public long calculateChunkGroupTime(long dvrRecordingTime);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
