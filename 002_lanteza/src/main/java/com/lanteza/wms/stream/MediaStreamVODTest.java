/*
 * A media stream that checks whether playback falls behind wall-clock time. The add*Data methods
 * count bytes until a packet's full size has been seen, then record that packet's timecode.
 * packetComplete compares the newest audio or video timecode with elapsed time and moves the
 * stream into or out of a static registry keyed by source id. Static totals record how many
 * entries were ever added and how long entries stayed before removal. resetTimecodes returns the
 * per-stream state to its initial values.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamVODTest extends MediaStream implements IMediaStreamTimecodeControl
{
	
	/**
	 * Sentinel value meaning no minimum lead has been recorded yet.
	 */
	public static final long MINBEHIND = -100000000000L;
	private boolean behindCheckActive = false;
	private long behindCheckStart = 0;	
	private int audioBytesSeen = 0;
	private int videoBytesSeen = 0;
	private int dataBytesSeen = 0;
	private long audioTimecode = 0;
	private long videoTimecode = 0;
	private long dataTimecode = 0;
	private boolean behindFlagged = false;
	private long minBehindLead = MINBEHIND;
	
	static class BehindHolder
	{
		public BehindHolder(IMediaStream stream)
		{
			this.stream = stream;
			startTime = System.currentTimeMillis();
		}
		public long getTime()
		{
			return System.currentTimeMillis()-startTime;
		}
		public IMediaStream stream = null;
		public long startTime = 0;
	}
	
	/**
	 * Shared by all instances. Every read and write of this map and of both totals is synchronized
	 * on it.
	 */
	private static Map<Integer,BehindHolder> behindList = new HashMap<Integer,BehindHolder>();
	private static long totalBehindTime = 0;
	private static int totalBehindCount = 0;
	
	public static void addBehindList(int src, IMediaStream stream) 
	{
		synchronized(behindList)
		{
			// A second put for the same source replaces the earlier holder and its start time, yet
			// the total count still increases.
			behindList.put(new Integer(src), new BehindHolder(stream));
			totalBehindCount++;
		}
	}

	public static void removeBehindList(int src, IMediaStream stream) 
	{
		synchronized(behindList)
		{
			BehindHolder holder = behindList.remove(new Integer(src));
			// Only a source that is present in the map adds its elapsed milliseconds to the total
			// time.
			if (holder!=null)
				totalBehindTime+=holder.getTime();
		}
	}
	
	public static int getBehindTotalCount()
	{
		synchronized(behindList)
		{
			return totalBehindCount;
		}
	}
	
	public static int getBehindCurrCount()
	{
		synchronized(behindList)
		{
			return behindList.size();
		}
	}

	public static long getBehindTime()
	{
		synchronized(behindList)
		{
			return totalBehindTime;
		}
	}

	@Override
	public void init(MediaStreamMap streams, int streamid, WMSProperties props)
	{
		super.init(streams, streamid, props);
	}

	@Override
	public void publish() {}
	@Override
	public void trim() {}
	@Override
	public int getAudioMissing() { return getAudioSize() - audioBytesSeen; }
	@Override
	public int getVideoMissing() { return getVideoSize() - videoBytesSeen; }
	@Override
	public int getDataMissing() { return getDataSize() - dataBytesSeen; }
	
	@Override
	public void addVideoData(byte[] videoBuf, int videoLen, int readLen)
	{
		videoBytesSeen += readLen;
		// The counter resets only on an exact match with the packet size, so the timecode is taken
		// once the whole packet has been read.
		if (videoBytesSeen == getVideoSize())
		{
			videoBytesSeen = 0;
			videoTimecode = getVideoTC();
		}
	}
	
	@Override
	public void addDataData(byte[] dataBuf, int dataLen, int readLen)
	{
		dataBytesSeen += readLen;
		if (dataBytesSeen == getDataSize())
		{
			dataBytesSeen = 0;
			dataTimecode = getDataTC();
		}
	}
	
	@Override
	public void addAudioData(byte[] audioBuf, int audioLen, int readLen)
	{
		audioBytesSeen += readLen;
		if (audioBytesSeen == getAudioSize())
		{
			audioBytesSeen = 0;
			audioTimecode = getAudioTC();
		}
	}
	
	public void packetComplete()
	{
		if (behindCheckActive)
		{
			long currTime = System.currentTimeMillis()-behindCheckStart;
			// Lead is how far the media timeline runs ahead of the wall time since the check
			// began. For example, 6000 ms after the start, a newest timecode of 8700 gives a lead
			// of 2700, which is not behind. A newest timecode of 6400 gives 400, which is under
			// the 500 limit.
			long currLead = Math.max(audioTimecode,videoTimecode) - currTime;
			if (currLead < 500)
			{
				// behindFlagged makes registration happen once per behind episode, and removal
				// happens only when the stream was flagged.
				if (!behindFlagged)
					addBehindList(getSrc(), this);
				
				if (minBehindLead == MINBEHIND)
					minBehindLead = currLead;
				else
					minBehindLead = Math.min(minBehindLead, currLead);
				
				behindFlagged = true;
			}
			else
			{
				if (behindFlagged)
					removeBehindList(getSrc(), this);
				
				behindFlagged = false;
				minBehindLead = MINBEHIND;
			}
		}
		else
		{
			// The check starts only once the audio timecode passes 2500. The lead therefore begins
			// at least that far ahead of the new wall-clock baseline.
			if (audioTimecode > 2500)
			{
				behindCheckStart =  System.currentTimeMillis();
				behindCheckActive = true;
			}
		}
	}
	
	public void resetTimecodes()
	{
		behindCheckActive = false;
		behindCheckStart = 0;
		audioBytesSeen = 0;
		videoBytesSeen = 0;
		dataBytesSeen = 0;
		audioTimecode = 0;
		videoTimecode = 0;
		dataTimecode = 0;
		behindFlagged = false;
		minBehindLead = MINBEHIND;
	}
}
