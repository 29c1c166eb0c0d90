package com.lanteza.wms.stream.rtp;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;

/**
 * The RTP side of an RTSP VOD play: the RTP sequence numbers the next video and audio packets get,
 * the packets the file player wrote into the stream, and the timecode and wall clock time that
 * the pacing of a play restarts from.
 */
public class RTPPlayer
{
	private Object lock = new Object();
	private int nextVideoSequence = 1;
	private int nextAudioSequence = 1;
	private long throttleStartTimecode = -1;
	private long throttleStartTime = -1;

	/**
	 * Lets the owner make this player share its monitor, so the sequence and throttle fields
	 * change under the owner's lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getNextVideoSequence()
	{
		synchronized(lock)
		{
			return nextVideoSequence;
		}
	}

	public void setNextVideoSequence(int nextVideoSequence)
	{
		synchronized(lock)
		{
			// RTP sequence numbers are 16 bits: 65536 is stored as 0 and -1 as 65535.
			this.nextVideoSequence = nextVideoSequence & 0xffff;
		}
	}

	public int getNextAudioSequence()
	{
		synchronized(lock)
		{
			return nextAudioSequence;
		}
	}

	public void setNextAudioSequence(int nextAudioSequence)
	{
		synchronized(lock)
		{
			this.nextAudioSequence = nextAudioSequence & 0xffff;
		}
	}

	/**
	 * The packets waiting in the RTP stream's media stream that lie within duration milliseconds of the first of them.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IMediaStream stream = rtpStream.getStream();
		// A missing stream or packet list gives an empty list, never null.
		List<AMFPacket> packets = stream == null ? null : stream.getPlayPackets();
		if (packets == null)
			return ret;
		long firstTimecode = -1;
		for(AMFPacket packet : packets)
		{
			// The first packet sets the window start. With duration 500 and a first packet at
			// 1000, a packet at 1500 is kept and one at 1501 ends the scan.
			if (firstTimecode < 0)
				firstTimecode = packet.getAbsTimecode();
			// The scan stops at the first packet past the window, so later packets with smaller
			// timecodes are not returned.
			if (packet.getAbsTimecode() - firstTimecode > duration)
				break;
			ret.add(packet);
		}
		return ret;
	}

	public void resetVODThrottling(long startTimecode)
	{
		synchronized(lock)
		{
			// Both values are set under one lock, so a reader holding it sees a matching timecode
			// and start time.
			throttleStartTimecode = startTimecode;
			throttleStartTime = System.currentTimeMillis();
		}
	}
}
