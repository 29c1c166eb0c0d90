/*
 * Callback that sends one message from a slice of a byte buffer.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] buffer, int offset, int length);
}
