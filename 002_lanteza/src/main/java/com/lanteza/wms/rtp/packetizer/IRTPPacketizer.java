/*
 * Writes RTP packets for a track from a stream's AMF packets to an output stream.
 * extractStreamInfo and getDescribeInfo take a codec config packet, and getDescribeInfo returns
 * the track's SDP description. The counters feed RTCP: RTPPacketizerRTCPSender puts getPacketCount
 * and getRTCPOctetCount into its sender report.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode);

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track);

	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfigPacket);

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket packet, AMFPacket codecConfigPacket, int index, int timescale);

	public long getPacketCount();

	public long getByteCount();

	public long getRTCPOctetCount();

	public boolean isRTPWrapped();

	public void setRTPWrapped(boolean isRTPWrapped);

	public int getSDPTypeId();

	public void setSDPTypeId(int sdpTypeId);
}
