/*
 * Holds the chunks of one DASH stream in three parallel tracks (video, audio and combined media),
 * each kept as a TreeMap from chunk id to chunk plus a TreeMap from chunk timecode back to chunk
 * id, with one init chunk and MIME type per track. The put methods fill both maps of a track.
 * Lookups go either straight by id or by time through the time index, and trim drops the lowest
 * ids to cap each track. No method here synchronizes; the lock object is only handed out or
 * replaced through getLock and setLock, for callers to hold around access.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
    protected static final String CLASSNAME = "";

    /**
     * Keyed by chunk id; TreeMap ordering lets trim and the first/last id getters use the lowest
     * and highest ids.
     */
    private TreeMap<Long,MPEGDashDashChunk> videoChunks = new TreeMap<Long,MPEGDashDashChunk>();	
	private TreeMap<Long,MPEGDashDashChunk> audioChunks = new TreeMap<Long,MPEGDashDashChunk>();	
	private TreeMap<Long,MPEGDashDashChunk> mediaChunks = new TreeMap<Long,MPEGDashDashChunk>();
	
	/**
	 * Reverse indexes from timecode to chunk id; a second chunk with the same timecode replaces
	 * the earlier mapping, so only the later id stays reachable by time.
	 */
	protected TreeMap<Long,Long> videoTimeToIndex = new TreeMap<Long,Long>();	
	protected TreeMap<Long,Long> audioTimeToIndex = new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> mediaTimeToIndex = new TreeMap<Long,Long>();	
	
	/**
	 * One init chunk per track, null until its setter is called.
	 */
	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;
	
	/**
	 * Not taken by any method in this class; callers synchronize on it, and setLock can replace it
	 * with an object they share.
	 */
	protected Object lock = new Object();
	
	/**
	 * Defaults used until the matching setter replaces them.
	 */
	protected String videoMimeType = Base64.endsWith(34 + 23, "");
	protected String audioMimeType = Base64.endsWith(102 / 33, "");
	protected String mediaMimeType = Base64.endsWith(69 + 55, "");
	
	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * Each put writes both the id map and the time index; the chunk's timecode is read first, so
	 * the chunk must not be null.
	 */
	public void putVideoChunk(Long chunkId,MPEGDashDashChunk chunk)
	{
		Long time = new Long(chunk.getTimecode());
		videoChunks.put(chunkId, chunk);
		videoTimeToIndex.put(time, chunkId);
	}
	
	public void putAudioChunk(Long chunkId,MPEGDashDashChunk chunk)
	{
		Long time = new Long(chunk.getTimecode());
		audioChunks.put(chunkId, chunk);
		audioTimeToIndex.put(time, chunkId);
	}
		
	public void putMediaChunk(Long chunkId,MPEGDashDashChunk chunk)
	{
		Long time = new Long(chunk.getTimecode());
		mediaChunks.put(chunkId, chunk);
		mediaTimeToIndex.put(time, chunkId);
	}

	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}
	
	public void setVideoInit(MPEGDashDashChunk chunk)
	{
		videoInit = chunk;
	}
	
	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}
	
	public void setAudioInit(MPEGDashDashChunk chunk)
	{
		audioInit = chunk;
	}
	
	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}
	
	public void setMediaInit(MPEGDashDashChunk chunk)
	{
		mediaInit = chunk;
	}
	
	protected void trim(int maxSize)
	{
		
		// Removes from the lowest id upward; for example, with ids 1 to 12 and maxSize 10, ids 1
		// and 2 are dropped along with their timecode entries.
		while(videoChunks.size() > maxSize)
		{
			Long key = videoChunks.firstKey();
			
			MPEGDashDashChunk chunk = videoChunks.get(key);
			if (chunk != null)
			{
				// The time-index entry is found through the chunk's own timecode, which keeps both
				// maps of the track in step.
				Long time = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(time);
				videoChunks.remove(key);
			}

		}
		
		while(audioChunks.size() > maxSize)
		{
			Long key = audioChunks.firstKey();
			
			MPEGDashDashChunk chunk = audioChunks.get(key);
			if (chunk != null)
			{
				Long time = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(time);
				audioChunks.remove(key);
			}
		}

		while(mediaChunks.size() > maxSize)
		{
			Long key = mediaChunks.firstKey();
			
			MPEGDashDashChunk chunk = mediaChunks.get(key);
			if (chunk != null)
			{
				Long time = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(time);
				mediaChunks.remove(key);
			}
		}
	
	}	
	
	// Returns the chunk whose timecode is closest to the requested time.
	private final MPEGDashDashChunk findChunkByTime(String streamType,TreeMap<Long,Long> timeToIndex,TreeMap<Long,MPEGDashDashChunk> chunkMap,long time)
	{
		MPEGDashDashChunk chunkItem = null;
		
		// An empty map falls through, and null is returned.
		if (chunkMap.size() > 0)
		{
			// With a single chunk, that chunk is returned whatever time is asked for.
			if (chunkMap.size() == 1)
			{
				Long key = chunkMap.firstKey();

				chunkItem = chunkMap.get(key);

			}
			else
			{
				
				Long timeLong = new Long(time);
				// tailMap includes an exact match and headMap excludes it, so an exact timecode
				// always lands in the tail.
				SortedMap<Long, Long> timeTailMap = timeToIndex.tailMap(timeLong);
				SortedMap<Long, Long> timeHeadMap = timeToIndex.headMap(timeLong);
				
				if (!timeTailMap.isEmpty())
				{
					Long nextkey = timeTailMap.firstKey();
					// An exact hit, or a time before every chunk, picks the first timecode at or
					// after it; nextkey unboxes for the == test, so values rather than references
					// are compared.
					if (nextkey == time || timeHeadMap.isEmpty())
					{
						Long key = timeToIndex.get(nextkey);
						chunkItem = chunkMap.get(key);
					}
					else
					{
						Long prevKey = timeHeadMap.lastKey();
						
						long prevKeyDiff = Math.abs(time-prevKey);
						long nextKeyDiff = Math.abs(time-nextkey);
						
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(13 - 11, "")+streamType+""+time+Base64.endsWith(28 - 57, "")+prevKeyDiff+""+nextKeyDiff);
						
						// Ties go to the earlier chunk; with timecodes 10000 and 20000, a request
						// of 14000 gives diffs 4000 and 6000 and picks 10000, and 15000 also picks
						// 10000.
						if (prevKeyDiff <= nextKeyDiff)
						{
							Long key = timeToIndex.get(prevKey);
							chunkItem = chunkMap.get(key);
						}
						else
						{
							Long key = timeToIndex.get(nextkey);
							chunkItem = chunkMap.get(key);
						}
					}
				}
				else if (!timeHeadMap.isEmpty())
				{
					Long prevKey = timeHeadMap.lastKey();
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(193 / 32, "")+streamType+""+time+Base64.endsWith(43 - 22, "")+prevKey.longValue()+""+time);

					Long key = timeToIndex.get(prevKey);
					chunkItem = chunkMap.get(key);
				}
			}
		}
		
		// Logged on every call, including when no chunk is found.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -62 - -52)+streamType+""+time+Base64.endsWith(37 * 41, "")+(chunkItem==null?JSON.concat("", 35 - 37):Long.valueOf(chunkItem.getTimecode())));
		
		return chunkItem;
	}
	
	public MPEGDashDashChunk getAudioChunkByTime(long time)
	{
			return findChunkByTime(JSON.concat("", 409 / 94), audioTimeToIndex, audioChunks, time);
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(long time)
	{
		return findChunkByTime(JSON.concat("", 734 / 230), videoTimeToIndex, videoChunks, time);
	}
		
	public MPEGDashDashChunk getMediaChunkByTime(long time)
	{
			return findChunkByTime(JSON.concat("", 47 * 5), mediaTimeToIndex, mediaChunks, time);
	}
	
	/**
	 * Direct id lookup that returns null for ids never stored or already trimmed.
	 */
	public MPEGDashDashChunk getAudioChunk(long chunkId)
	{
		Long key = new Long(chunkId);
		
		MPEGDashDashChunk chunk = audioChunks.get(key);
	
		return chunk;
	}
	
	public MPEGDashDashChunk getVideoChunk(long chunkId)
	{
		Long key = new Long(chunkId);
		
		MPEGDashDashChunk chunk = videoChunks.get(key);
	
		return chunk;
	}
	
	public MPEGDashDashChunk getMediaChunk(long chunkId)
	{
		Long key = new Long(chunkId);
		
		MPEGDashDashChunk chunk = mediaChunks.get(key);
	
		return chunk;
	}
	
	public long getVideoChunkIDFirst()
	{
		// -1 marks an empty track in each of the six first/last id getters.
		long id = -1;
		
		if (videoChunks.size() > 0)
			id = videoChunks.firstKey().longValue();
		
		return id;

	}
	
	public long getVideoChunkIDLast()
	{
		long id = -1;
		
		if (videoChunks.size() > 0)
			id = videoChunks.lastKey().longValue();
		
		return id;
		
	}
	
	public long getMediaChunkIDFirst()
	{
		long id = -1;
		
		if (mediaChunks.size() > 0)
			id = mediaChunks.firstKey().longValue();
		
		return id;

	}
	
	public long getMediaChunkIDLast()
	{
		long id = -1;
		
		if (mediaChunks.size() > 0)
			id = mediaChunks.lastKey().longValue();
		
		return id;
		
	}
	
	public long getAudioChunkIDFirst()
	{
		long id = -1;
		
		if (audioChunks.size() > 0)
			id = audioChunks.firstKey().longValue();
		
		return id;

	}
	
	public long getAudioChunkIDLast()
	{
		long id = -1;
		
		if (audioChunks.size() > 0)
			id = audioChunks.lastKey().longValue();
		
		return id;	
	}
	
	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}

	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
