/*
 * Declares the sink a packet handler writes HDS fragments to: a call to start a chunk at a
 * timecode with its stream mode, index and quality, calls to add packet holders, and a call to end
 * it at a timecode. It also takes setters for metadata and codec info, and flags that say which
 * media kinds are packetized.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * What SanJosePacketHandler writes its fragments to (LiveStreamPacketizerSanJose)
 */
public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int streamIndex, int quality, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(SanJosePacketHolder packetHolder);

	public void setMetaData(SanJosePacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
