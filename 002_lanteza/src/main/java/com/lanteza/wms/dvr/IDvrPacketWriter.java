/*
 * Declares a writer that tells whether it can record audio, video and data. It takes audio and
 * video codec info and metadata packets, and offers startChunk, addToChunk and endChunk with codec
 * ids and timecodes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
	public void sendOnMetadata(long reportingTimecode, AMFPacket amfPacket);
	public void startChunk(int chunkFlags, int videoCodec, int audioCodec, long dataPacketTimecode, long reportingTimecode90);
	public void endChunk(long videoReportedTimecode, long chunkEndTimecode);
	public void addToChunk(DvrPacketHolder packetHolder);
}
