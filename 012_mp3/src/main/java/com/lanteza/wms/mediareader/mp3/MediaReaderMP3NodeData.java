/*
 * Holds cached index data for one MP3 source: a stream index, a samples index, a checksum and a
 * last-access time. isHitEnd and getExtent read from the stream index, returning false or 0 when
 * it is null. clone builds a fresh object, then copies the state while holding this instance's
 * lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderMP3NodeData implements IMediaIndexItem
{
	private MediaStreamIndex mediaStreamIndex = null;
	private MediaStreamIndex mediaStreamSamples = null;
	private long lastAccessed = 0;
	private String checksum = ""; 

	public MediaReaderMP3NodeData()
	{
		mediaStreamIndex = new MediaStreamIndex();
		mediaStreamSamples = new MediaStreamIndex();
		lastAccessed = 0;
		checksum = Base64.endsWith(89-4,"\u007f|:1*)22:tu"); 
	}

	public MediaStreamIndex getMediaStreamIndex()
	{
		return mediaStreamIndex;
	}

	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex)
	{
		this.mediaStreamIndex = mediaStreamIndex;
	}

	public MediaStreamIndex getMediaStreamSamples()
	{
		return mediaStreamSamples;
	}

	public void setMediaStreamSamples(
	        MediaStreamIndex mediaStreamSamples)
	{
		this.mediaStreamSamples = mediaStreamSamples;
	}

	public boolean isHitEnd()
	{
		return (mediaStreamIndex==null)?false:mediaStreamIndex.isHitEnd();
	}

	/**
	 * Extent is the stream index's length.
	 */
	public int getExtent()
	{
		return (mediaStreamIndex==null)?0:mediaStreamIndex
		        .getLength();
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public void setChecksum(IRandomAccessReader randomAccessReader)
	{
		// Replaces any checksum set earlier with the one MediaIndexCacheSingleton.toChecksum
		// derives from the reader.
		checksum = MediaIndexCacheSingleton.toChecksum(randomAccessReader);
	}

	@Override
	public IMediaIndexItem clone()
	{
		MediaReaderMP3NodeData nodeData = new MediaReaderMP3NodeData();
		synchronized(this)
		{
			// Both indexes are cloned, so the copy shares no index object with this one. A null
			// index makes this line throw NullPointerException.
			nodeData.mediaStreamIndex=mediaStreamIndex.clone();
			nodeData.mediaStreamSamples=mediaStreamSamples.clone();
			nodeData.lastAccessed=lastAccessed;
			nodeData.checksum=checksum;
		}
		return nodeData;	
	}
	
	public long getLastAccessed() {
		return lastAccessed;
	}
	
	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	/**
	 * Stamps the current wall-clock milliseconds. A value of 0 means untouched since construction.
	 */
	public void touch()
	{
		lastAccessed = System.currentTimeMillis();
	}
}
