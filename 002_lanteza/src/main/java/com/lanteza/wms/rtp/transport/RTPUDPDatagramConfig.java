/*
 * Holds default socket settings behind getters. configureSessionConfig copies the traffic class,
 * both buffer sizes and address reuse into a MINA DatagramSessionConfig. The multicast values and
 * the packet size are exposed only through their getters.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// Socket settings of the vhost's incoming and outgoing RTP datagram sockets
public class RTPUDPDatagramConfig
{
	/**
	 * 0 sets no particular IP traffic class, as the socket's setTrafficClass takes it.
	 */
	private int trafficClass = 0;
	/**
	 * Buffer sizes are in bytes: 1024 * 1024 is 1048576 for receiving, and 64 * 1024 is 65536 for
	 * sending.
	 */
	private int receiveBufferSize = 1024 * 1024;
	private int sendBufferSize = 64 * 1024;
	private boolean reuseAddress = true;
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 8192;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setTrafficClass(trafficClass);
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
		sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setReuseAddress(reuseAddress);
	}
}
