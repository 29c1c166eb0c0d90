/*
 * A handler for a track's incoming RTP and RTCP packets, set up by init with its context and
 * configuration item. canHandle says whether it accepts a track, and startup and shutdown bracket
 * its use per track. Each packet arrives as buffer, offset and length with the sender's address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public boolean canHandle(RTPTrack rtpTrack);

	public void startup(RTPTrack rtpTrack);

	public void shutdown(RTPTrack rtpTrack);

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length);

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
