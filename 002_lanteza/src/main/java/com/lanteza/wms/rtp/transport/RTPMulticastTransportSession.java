/*
 * Hands each write to the multicast listener given by init. Call init first, because the listener
 * starts null.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
	{
		listener.write(data, offset, length, remoteAddress);
	}
}
