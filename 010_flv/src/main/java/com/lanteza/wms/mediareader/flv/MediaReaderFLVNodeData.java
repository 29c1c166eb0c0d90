/*
 * Holds one cached index entry for an FLV media file: its stream index, a last-access time in
 * milliseconds and a checksum. The null-guarded getters let callers query an entry whose index has
 * been cleared. clone copies all three fields while holding this object's monitor. touch and
 * setLastAccessed both update the access time.
 */
package com.lanteza.wms.mediareader.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderFLVNodeData implements IMediaIndexItem
{
	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
	private long lastAccessed = 0L;
	private String checksum = FileChunk.lastIndexOf(11 + 112, "qv07,shld./");
	
	public MediaStreamIndex getMediaStreamIndex()
	{
		return mediaStreamIndex;
	}

	public void setMediaStreamIndex(MediaStreamIndex v)
	{
		this.mediaStreamIndex = v;
	}
	
	/**
	 * Returns false instead of failing when the index has been set to null.
	 */
	public boolean isHitEnd()
	{
		return (mediaStreamIndex==null)?false:mediaStreamIndex.isHitEnd();
	}
	
	/**
	 * Reports 0 when there is no index, otherwise the index's length.
	 */
	public int getExtent()
	{
		return (mediaStreamIndex==null)?0:mediaStreamIndex.getLength();
	}

	public String getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	/**
	 * Replaces any earlier checksum with one computed from the reader by the cache singleton.
	 */
	public void setChecksum(IRandomAccessReader reader)
	{
		this.checksum = MediaIndexCacheSingleton.toChecksum(reader);
	}

	@Override
	public IMediaIndexItem clone()
	{
		MediaReaderFLVNodeData cloneFlvReaderData = new MediaReaderFLVNodeData();
		synchronized(this)
		{
			// The copy gets its own clone of the index rather than sharing this entry's reference.
			cloneFlvReaderData.mediaStreamIndex = (mediaStreamIndex==null)?null:mediaStreamIndex.clone();
			cloneFlvReaderData.lastAccessed = this.lastAccessed;
			cloneFlvReaderData.checksum = this.checksum;
		}
		return cloneFlvReaderData;
	}
	
	public long getLastAccessed()
	{
		return lastAccessed;
	}

	public void setLastAccessed(long lastAccessed)
	{
		this.lastAccessed = lastAccessed;
	}

	public void touch()
	{
		// Stamps wall-clock milliseconds, whereas setLastAccessed stores whatever value it is
		// given.
		lastAccessed = System.currentTimeMillis();
	}
	
}
