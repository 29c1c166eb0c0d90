/*
 * Passes each write straight to the RTPUDPListener set by init. A write before init throws
 * NullPointerException.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
	{
		listener.write(data, offset, length, remoteAddress);
	}
}
