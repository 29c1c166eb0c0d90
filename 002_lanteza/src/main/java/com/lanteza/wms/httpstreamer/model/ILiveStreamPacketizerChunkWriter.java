/*
 * Declares a chunk writer for a live packetizer. It says which media kinds it packetizes, takes
 * codec info and validates codec ids. It starts, fills and ends chunks, and handles packets and
 * stream start and reset.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerChunkWriter
{
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	/**
	 * startChunk takes a segment index, video and audio codec ids and a start timecode, while
	 * endChunk takes only an end timecode.
	 */
	public void startChunk(int segmentIndex, int videoCodecId, int audioCodecId, long startTimecode);
	public void endChunk(long endTimecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public boolean isValidAudioCodec(int code);
	public boolean isValidVideoCodec(int code);
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void startStream(IMediaStream stream);
	public void resetStream();
}
