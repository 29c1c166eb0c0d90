/*
 * Holds the shared audio state of one transcoder session: named encode sessions, a FIFO queue of
 * incoming packets, the decoder's audio format and codec, and the frame counters that pace
 * decoding against encoding. Every accessor synchronizes on one lock object, which getLock hands
 * out so callers can group several calls atomically. decoderSentFrames counts frames handed out
 * and decoderCurrentFrame counts frames finished, and new work is allowed only while their
 * difference stays below decoderTotalFrames.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;
	
	/**
	 * Single monitor guarding every mutable field below, including the packet list and both maps,
	 * which are not thread-safe on their own.
	 */
	private Object									lock							= new Object();
	private int										encoderCount					= 0;
	private int										passThroughCount				= 0;
	private MediaCodecInfoAudio						codecInfo 						= null;
	private int										decoderChannels					= 0;
	private int										decoderSampleRate				= 0;
	private List<TranscoderAMFPacketHolder>			packets							= new LinkedList<TranscoderAMFPacketHolder>();
	private long									decoderCurrentFrame				= 0;
    private long									decoderSentFrames				= 0;
	/**
	 * Size of the in-flight window; starting at 1 allows only one sent frame to be outstanding
	 * until it is finished.
	 */
	private long									decoderTotalFrames				= 1;
	private int										decoderCodec					= -1;
	private int										decoderFilter					= 0;
    /**
     * Per-frame countdown: count is how many encoders still have to report the frame before it
     * counts as finished.
     */
    class EncoderFrameHolder
    {
    	long frame = 0;
    	int count = 0;
    }
	private Map<Long, EncoderFrameHolder>			encoderFrameCounters			= new HashMap<Long, EncoderFrameHolder>();
	private Map<String, TranscoderSessionAudioEncode> encodes						= new HashMap<String, TranscoderSessionAudioEncode>();
	
	/**
	 * An encode with the same name replaces the earlier one in the map; the object is built
	 * outside the lock since only the map needs guarding.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(encodeName);
		synchronized(lock)
		{
			encodes.put(encodeName, encode);
		}
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String encodeName)
	{
		TranscoderSessionAudioEncode encode;
		synchronized(lock)
		{
			encode = encodes.get(encodeName);
		}
		return encode;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add
	 * encodes.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> list = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			list.addAll(encodes.values());
		}
		return list;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Removes from the head while addPacket appends at the tail, so packets leave in arrival
	 * order; returns null when the queue is empty.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		TranscoderAMFPacketHolder holder = null;
		synchronized(lock)
		{
			if (packets.size() > 0)
			{
				holder = packets.remove(0);
			}
		}
		return holder;
	}
	
	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}
	
	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder holder = null;
		synchronized(lock)
		{
			if (packets.size() > 0)
			{
				holder = packets.get(0);
			}
		}
		return holder;
	}	
	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packets.size();
		}
	}
	
	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	/**
	 * Returns the next frame index, or -1 when the window is full. With total 1, sent 5 and
	 * current 4, the difference 1 reaches the limit; once current becomes 5 it returns 5. It does
	 * not advance the counter, which incDecoderSentFrames does.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			long frame = decoderSentFrames;
			return frame;
		}
	}
	
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			boolean waiting = packets.size() > 0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
			return waiting;
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
            return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long value)
	{
		synchronized(lock)
		{
			decoderCurrentFrame = value;
		}
	}
	
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
            return decoderCurrentFrame;
		}
	}

	/**
	 * Advances the finished count directly, without consulting the per-frame counters.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
            decoderCurrentFrame++;
		}
	}
	
	/**
	 * Frames never registered are ignored. After addEncoderFrameCounter(7, 3), the third call here
	 * drops the count to 0, advances decoderCurrentFrame by one and removes the entry.
	 */
	public void markEncoderFrameDone(long frame)
	{
		Long frameObj = new Long(frame);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrameCounters.get(frameObj);
			if (holder != null)
			{
				holder.count--;
				if (holder.count <= 0)
				{
		            decoderCurrentFrame++;
	                encoderFrameCounters.remove(frameObj);
				}
			}
		}
	}

	public int getDecoderCodec()
	{
		synchronized(lock)
		{		
			return decoderCodec;
		}
	}
	
	public void setDecoderCodec(int value)
	{
		synchronized(lock)
		{
			decoderCodec = value;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}	
	
	public void setCodecInfo(MediaCodecInfoAudio value)
	{
		synchronized(lock)
		{
			codecInfo = value;
		}
	}

	public void setDecoderTotalFrames(long value)
	{
		synchronized(lock)
		{
			decoderTotalFrames = value;
		}
	}

	public void setEncoderCount(int value)
	{
		synchronized(lock)
		{
			encoderCount = value;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{	
			return encoderCount;
		}
	}
	
	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{	
			decoderChannels = channels;
			decoderSampleRate = sampleRate;
		}
	}
	
	public int getDecoderChannels()
	{
		synchronized(lock)
		{	
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{	
			return decoderSampleRate;
		}
	}
	
	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{	
			decoderSentFrames++;
            return decoderSentFrames;
		}
	}

	/**
	 * Replaces any counter already held for the same frame; a count of 0 or less still needs one
	 * markEncoderFrameDone call to finish the frame.
	 */
	public void addEncoderFrameCounter(long frame, int encoderCount)
	{
		synchronized(lock)
		{	
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frame = frame;
			holder.count = encoderCount;
			this.encoderFrameCounters.put(new Long(frame), holder);
		}
	}
	
	public int getPassThroughCount()
	{
		synchronized(lock)
		{	
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int value)
	{
		synchronized(lock)
		{	
			passThroughCount = value;
		}
	}
	
	public int getDecoderFilter()
	{
		synchronized(lock)
		{	
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int value)
	{
		synchronized(lock)
		{	
			decoderFilter = value;
		}
	}
	
}
