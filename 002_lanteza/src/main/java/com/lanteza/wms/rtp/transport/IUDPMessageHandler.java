/*
 * Callbacks from a UDP transport: a session opening, a session closing, and each message with its
 * sender's address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);

	public void sessionClosed(IUDPTransportSession session);

	public void handleMessage(SocketAddress remoteAddress, Object message);
}
