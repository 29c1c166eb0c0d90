/*
 * Declares one method returning an ILiveStreamPacketizer for a stream name, packetizer name and
 * create flag.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreams
{
	ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create);
}
