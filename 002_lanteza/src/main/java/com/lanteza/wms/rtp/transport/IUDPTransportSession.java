/*
 * Sends length bytes of data, starting at offset, to remoteAddress.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress);
}
