/*
 * Implements ILiveReceiver without keeping any packets. The add*Data methods only add the byte
 * count to a fill level for that type, and the level wraps to zero once a chunk is full. The
 * get*Missing methods subtract that level from the chunk size. Every timecode getter returns -1,
 * the packet getters return null or an empty list, the codec ids are plain stored fields, and
 * isPublishStreamReady always returns true.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/** Live receiver that keeps no packets: it only counts the chunk levels; the live repeater receivers extend it. */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	/**
	 * Bytes counted toward the current chunk of each type. After any add call the level is below
	 * that call's chunkSize, as long as chunkSize is positive.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * Both ids are -1 until a setter stores a value.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency) {}
	public void setMaximumPacketsPerSecond(int maxCount) {}
	public void setSrc(int src) {}

	public int getVideoMissing(int chunkSize)
	{
		// Example: with chunkSize 128 after 100 video bytes, this returns 28. Right after a chunk
		// has closed, it returns the full 128.
		return chunkSize - videoLevel;
	}

	public int getDataMissing(int chunkSize)
	{
		return chunkSize - dataLevel;
	}

	public int getAudioMissing(int chunkSize)
	{
		return chunkSize - audioLevel;
	}

	public void addVideoData(byte[] data, int offset, int len, int chunkSize, long timecode)
	{
		// Only len is used; data, offset and timecode are not read. Bytes that overshoot the chunk
		// are not carried over. For example, level 100 plus 40 with chunkSize 128 gives 0, not 12.
		videoLevel += len;
		if (videoLevel >= chunkSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int chunkSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= chunkSize)
			dataLevel = 0;
	}

	public void addAudioData(byte[] data, int offset, int len, int chunkSize, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= chunkSize)
			audioLevel = 0;
	}

	public long getMaxTimecode() { return -1; }
	public int getPacketCount() { return 0; }
	public AMFPacket getLastPacket() { return null; }
	public AMFPacket getLastKeyFrame() { return null; }
	/**
	 * Returns a new empty list on each call, so anything a caller adds to it is not kept here.
	 */
	public List<AMFPacket> getPlayPackets() { return new ArrayList<AMFPacket>(); }
	public void trim() {}
	public void shutdown() {}
	public void close() {}

	public void resetTimecodes()
	{
		// Clears all three fill levels, so the next bytes of each type start a new chunk. The
		// codec ids are kept.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void updateLoggingValues() {}
	public long getTimecodeOffset() { return 0; }
	public long getLastReceivedAudioTC() { return -1; }
	public long getLastReceivedVideoTC() { return -1; }
	public long getLastReceivedDataTC() { return -1; }
	public long getLastSentAudioTC() { return -1; }
	public long getLastSentVideoTC() { return -1; }
	public long getLastSentDataTC() { return -1; }
	public long getLastFlushAudioTC() { return -1; }
	public long getLastFlushVideoTC() { return -1; }
	public long getLastFlushDataTC() { return -1; }
	public long getLastFlushTimecode() { return -1; }
	public long getLastFlushRTTimecode() { return -1; }
	public long getLastFlushTime() { return -1; }
	public long getLastPacketTC() { return -1; }
	public long getFirstPacketTC() { return -1; }
	public AMFPacket getAudioCodecConfigPacket(long timecode) { return null; }
	public AMFPacket getVideoCodecConfigPacket(long timecode) { return null; }
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet) {}
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet) {}
	public void flush() {}
	public void startAudioPacket() {}
	public void startVideoPacket() {}
	public void startDataPacket() {}
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name) { return null; }
	public int getVideoCodecId() { return videoCodecId; }
	public int getAudioCodecId() { return audioCodecId; }
	public void setVideoCodecId(int videoCodecId) { this.videoCodecId = videoCodecId; }
	public void setAudioCodecId(int audioCodecId) { this.audioCodecId = audioCodecId; }
	public boolean isPublishStreamReady(boolean inclVideo, boolean inclAudio) { return true; }
}
