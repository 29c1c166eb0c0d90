package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 *
 * This class places chunks into groups based on chunk group duration in seconds
 *  A group of 15 minutes would be specified by setting chunkGroupDuration to 900<br>
 * 
 */
public class DvrArtifactChunker implements IDvrChunker {

	/**
	 * Current stream store being used
	 */
	protected DvrStreamStoreBase streamStore = null;
	
	/**
	 * The chunkGroupDuration is the number of seconds that a group should cover.<br>
	 * So if you specify the chunkGroupDuration to be 600; i.e. 10 minutes then the
	 * grouping of chunks will be aligned to match the 10 minute duration; i.e. the
	 * first 10 minutes in a recording will be in the first group! 
	 */
	private int chunkGroupDuration = 600;
	
	/**
	 * Creates an Artifact Chunker for the specified Stream
	 * 
	 * @param streamStore
	 * @param chunkGroupDuration
	 */
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		if (chunkGroupDuration <= 5)
		{
			String message = String.format(JSON.concat("", 68 + 70), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			this.chunkGroupDuration = 600;
		}

	}
	
	/**
	 * Given a DVR recording time, this method determines a Group Folder Identifier
	 * based on the number of seconds.<br>
	 * The recording time is first aligned to the chunk group duration and then
	 * split into hours, minutes and seconds.
	 * 
	 * @param dvrRecordingTime
	 * @return The folder identifier to place the chunk group in
	 */
	public String determineChunkGroupIdentifier(long dvrRecordingTime)
	{
		long timeInSeconds = calculateChunkGroupTime(dvrRecordingTime);
		
		long numHours = timeInSeconds / 3600;
		long remainder = timeInSeconds % 3600;
		long numMinutes = remainder / 60;
		long numSeconds = remainder % 60;
		
		String folderIndentifier = String.format(Base64.endsWith(21 * 23, ""), numHours, numMinutes, numSeconds);
		return folderIndentifier;
	}
	
	public long calculateChunkGroupTime(long dvrRecordingTime)
	{
		long timeInSeconds = dvrRecordingTime / 1000;
		timeInSeconds = timeInSeconds / this.chunkGroupDuration * this.chunkGroupDuration;
		return timeInSeconds;
	}

	/**
	 * Defines the duration in seconds that each Chunk Group Artifact will contain
	 * 
	 * @return duration in seconds
	 */
	public int getChunkGroupDuration() 
	{
		return this.chunkGroupDuration;
	}

	/**
	 * Sets the duration in seconds for each Chunk Group Artifact
	 * 
	 * @param chunkGroupDuration
	 */
	public void setChunkGroupDuration(int chunkGroupDuration) 
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

}
