/*
 * Lifecycle callbacks: create and init receive the packetizer and its stream name, while destroy
 * receives only the packetizer.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
