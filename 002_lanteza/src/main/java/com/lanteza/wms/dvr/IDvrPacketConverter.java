/*
 * Declares DvrChunk builders. Audio, video and data chunks each take a start timecode, sequence
 * number, duration and packet holder; the metadata chunk takes two timecodes and one AMFPacket.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long startTimecode, int sequenceNumber, int duration, DvrPacketHolder audioHolder);
	public DvrChunk createDvrVideoChunk(long startTimecode, int sequenceNumber, int duration, DvrPacketHolder videoHolder);
	public DvrChunk createDvrDataChunk(long startTimecode, int sequenceNumber, int duration, DvrPacketHolder dataHolder);
	public DvrChunk createDvrOnMetadataChunk(long startTimecode, long packetTimecode, AMFPacket packet);
}
