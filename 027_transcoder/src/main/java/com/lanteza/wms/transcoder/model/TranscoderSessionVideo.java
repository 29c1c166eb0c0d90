/*
 * Counts and hands out decoder and encoder buffers under one lock. For the decoder,
 * decoderSentFrames counts buffers handed out and decoderCurrentFrame counts buffers freed. At
 * most decoderTotalFrames may be out at once, so the next-frame getters return -1 once the
 * difference reaches the total. The encoder side works the same way with its own counters, but a
 * buffer is freed only after every encoder counted in encoderFrameCounters has marked it done.
 * Source packets and decoded frames wait in first-in, first-out lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video state of a transcoder session: the source packets waiting for the decoder, the ring
 * of decoder buffers (decoderTotalFrames) and of encoder buffers (encoderTotalFrames) with their
 * counters, the decoded frames waiting for the scaler, the encoder frame sizes and the encodes.
 */
public class TranscoderSessionVideo
{
	/**
	 * Guards the queues, counters, maps, codecInfo, decoderFilter and packetInProcess. The total
	 * and count fields, frame rate, width, height, config info and key frame flags are read and
	 * written without it.
	 */
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * Holds whichever of the H.264, MPEG-4 or MPEG-2 config infos was set last, because all three
	 * setters write this one field.
	 */
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private int decoderFilter = 0;
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Defaults to 1, so only one decoder buffer may be out at a time until setDecoderTotalFrames
	 * raises the limit.
	 */
	private long decoderTotalFrames = 1;
	private List<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;
	/**
	 * Maps an encoder buffer frame number to the count of encoders still reading it.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new HashMap<String, TranscoderSessionVideoEncode>();

	public TranscoderSessionVideoEncode addEncodeSession(String encodeName)
	{
		// A new encode replaces any earlier one of the same name.
		TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(encodeName);
		synchronized(lock)
		{
			encodes.put(encodeName, encode);
		}
		return encode;
	}

	public TranscoderSessionVideoEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodes.get(encodeName);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate while encodes are added; the encode objects
			// themselves are shared.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			// Removes the oldest packet first and returns null when the queue is empty.
			return packets.size() > 0 ? packets.remove(0) : null;
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.get(0) : null;
		}
	}

	/** the next free decoder buffer, or -1 while all are in use */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example with decoderTotalFrames 3: sent 5 and current 2 means 3 are out, so this
			// returns -1. After incDecoderCurrentFrame, current is 3 and this returns 5. The
			// number is only claimed when incDecoderSentFrames is called.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// True only when a packet is queued or marked in process and a decoder buffer is free,
			// using the same test as getDecoderNextFrame.
			return (packets.size() > 0 || packetInProcess) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}

	/** a frame that no encoder needs: its decoder buffer is free again */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerFrames.size() > 0 ? scalerFrames.remove(0) : null;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// True only when a decoded frame is waiting and an encoder buffer is free, using the
			// same test as getEncoderNextFrame.
			return scalerFrames.size() > 0 && encoderSentFrames - encoderCurrentFrame < encoderTotalFrames;
		}
	}

	/** the next free encoder buffer, or -1 while all are in use */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// Example with the default encoderTotalFrames of 1: after one incEncoderSentFrames,
			// this returns -1 until markEncoderFrameDone frees that frame.
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			return ++encoderSentFrames;
		}
	}

	/** count encoders that read the encoder buffer of this frame */
	public void addEncoderFrameCounter(long frame, int encoderCount)
	{
		synchronized(lock)
		{
			// Replaces any earlier count for the same frame. A count of 0 or 1 frees the buffer on
			// the first markEncoderFrameDone.
			encoderFrameCounters.put(new Long(frame), new Integer(encoderCount));
		}
	}

	/** one encoder is done with the frame; after the last one its encoder buffer is free again */
	public void markEncoderFrameDone(long frame)
	{
		Long key = new Long(frame);
		synchronized(lock)
		{
			Integer count = encoderFrameCounters.get(key);
			// A frame that was never registered, or is already freed, is ignored, so a repeated
			// done call cannot advance encoderCurrentFrame twice.
			if (count == null)
				return;
			// Example: a count of 3 drops to 2, then 1, and the third call removes the entry and
			// advances encoderCurrentFrame by one.
			if (count.intValue() <= 1)
			{
				encoderFrameCounters.remove(key);
				encoderCurrentFrame++;
			}
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// Compares by identity, so only the same TranscoderVideoFrameSize object that was
				// added is found, not an equal one.
				if (holder.getVideoFrameSize() == frameSize)
					return holder;
			}
		}
		return null;
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	/**
	 * The int is stored in a long field, and the write is made without the lock that guards the
	 * counters this value bounds.
	 */
	public void setDecoderTotalFrames(int value)
	{
		decoderTotalFrames = value;
	}

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int value)
	{
		encoderTotalFrames = value;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int value)
	{
		encoderCount = value;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int value)
	{
		passThroughCount = value;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo value)
	{
		synchronized(lock)
		{
			codecInfo = value;
		}
	}

	public void setDecoderConfigInfo(H264CodecConfigInfo value)
	{
		decoderConfigInfo = value;
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo value)
	{
		decoderConfigInfo = value;
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo value)
	{
		decoderConfigInfo = value;
	}

	public void setDecoderWidth(int value)
	{
		decoderWidth = value;
	}

	public void setDecoderHeight(int value)
	{
		decoderHeight = value;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double value)
	{
		decoderFrameRate = value;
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

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean value)
	{
		synchronized(lock)
		{
			packetInProcess = value;
		}
	}

	/**
	 * lastDecodeKeyFrame and waitForKeyFrame are plain flags read and written without the lock;
	 * nothing in this class ties them to the packet queue.
	 */
	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean value)
	{
		lastDecodeKeyFrame = value;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean value)
	{
		waitForKeyFrame = value;
	}

	// frame listeners: none is registered, so these hand the frame on to no one
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
