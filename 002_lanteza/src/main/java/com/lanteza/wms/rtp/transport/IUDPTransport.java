/*
 * Each bind call takes input and output addresses, a handler and a mode, and returns an address.
 * unbind and the packet counters take an address. Settings such as the RTP context, time to live,
 * multicast interface and logging string are set on the transport itself.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String inIpAddress, int inPort, String outIpAddress, int outPort, int mode);

	public void unbind(InetSocketAddress socketAddress);

	public void unbindAll();

	public long getReceivedPacketCount(InetSocketAddress socketAddress);

	public long getSentPacketCount(InetSocketAddress socketAddress);

	public void setRTPContext(RTPContext rtpContext);

	public void setTimeToLive(int timeToLive);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public String getLoggingContextStr();

	public void setLoggingContextStr(String loggingContextStr);

	public void copyContext(UDPTransportBase transport);
}
