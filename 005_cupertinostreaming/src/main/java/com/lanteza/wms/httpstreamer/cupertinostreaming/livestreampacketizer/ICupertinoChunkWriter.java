/*
 * Declares the calls that build one chunk: startChunk with the stream mode, codec ids, codec infos
 * and both start timecodes, addToChunk for each packet holder, and endChunk with the closing
 * timecode. The three isPacketize flags report which of audio, video and data packets the writer
 * takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * What CupertinoPacketHandler writes its chunks to
 */
public interface ICupertinoChunkWriter
{
	public void startChunk(int videoStreamMode, int videoCodecId, MediaCodecInfoVideo videoCodec, int audioCodecId, MediaCodecInfoAudio audioCodec, long timecode, long timecode90);

	public void endChunk(long timecode);

	public void addToChunk(CupertinoPacketHolder holder);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();

	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodec);

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodec);
}
