/*
 * Receives one message as a buffer slice, with the sender's address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress socketAddress, byte[] buffer, int offset, int length);
}
