/*
 * Declares the receiving side of a live stream. It takes the publisher's audio, video and data
 * bytes chunk by chunk and reports how many bytes of the current chunk are still missing. It also
 * exposes the stored packets, codec config packets, codec ids and the received, sent and flushed
 * timecodes. NullLiveReceiver implements it by only counting chunk fill levels.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	void init(IMediaStream stream);
	void setMaximumLiveLatency(int maximumLiveLatency);
	void setMaximumPacketsPerSecond(int maxCount);
	void setSrc(int src);
	/**
	 * Returns the bytes still needed to fill a chunk of chunkSize. NullLiveReceiver returns
	 * chunkSize minus the bytes it has counted since the last full chunk.
	 */
	int getVideoMissing(int chunkSize);
	int getDataMissing(int chunkSize);
	int getAudioMissing(int chunkSize);
	void addVideoData(byte[] data, int offset, int len, int chunkSize, long timecode);
	void addDataData(byte[] data, int offset, int len, int chunkSize, long timecode);
	void addAudioData(byte[] data, int offset, int len, int chunkSize, long timecode);
	long getMaxTimecode();
	int getPacketCount();
	AMFPacket getLastPacket();
	AMFPacket getLastKeyFrame();
	List<AMFPacket> getPlayPackets();
	void trim();
	void shutdown();
	void close();
	void resetTimecodes();
	void updateLoggingValues();
	long getTimecodeOffset();
	long getLastReceivedAudioTC();
	long getLastReceivedVideoTC();
	long getLastReceivedDataTC();
	long getLastSentAudioTC();
	long getLastSentVideoTC();
	long getLastSentDataTC();
	long getLastFlushAudioTC();
	long getLastFlushVideoTC();
	long getLastFlushDataTC();
	long getLastFlushTimecode();
	long getLastFlushRTTimecode();
	long getLastFlushTime();
	long getLastPacketTC();
	long getFirstPacketTC();
	AMFPacket getAudioCodecConfigPacket(long timecode);
	AMFPacket getVideoCodecConfigPacket(long timecode);
	void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	void flush();
	void startAudioPacket();
	void startVideoPacket();
	void startDataPacket();
	ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	int getVideoCodecId();
	int getAudioCodecId();
	void setVideoCodecId(int videoCodecId);
	void setAudioCodecId(int audioCodecId);
	/**
	 * NullLiveReceiver returns true whatever flags are passed.
	 */
	boolean isPublishStreamReady(boolean inclVideo, boolean inclAudio);
}
