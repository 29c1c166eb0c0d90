package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/** A source packet waiting for its decoder, with the system time it arrived. */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = 0;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		// The arrival time is taken here, so build the holder at the moment the packet arrives.
		this.systime = System.currentTimeMillis();
	}
}
