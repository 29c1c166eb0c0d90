/*
 * Single boolean query taking a packetizer name and the IMediaStream.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerControl
{
	boolean isLiveStreamPacketize(String packetizer, IMediaStream stream);
}
