/*
 * Sends RTCP for a packetizer's track, given the current AMF packet and timecode.
 * RTPPacketizerRTCPSender sends a sender report at most every 5000 ms.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);
}
