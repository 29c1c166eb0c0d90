/*
 * Handle for a multicast binding: its parent transport, its listener, and an open flag that starts
 * true.
 */
package com.lanteza.wms.transport.udp;

public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public MulticastIncoming parent = null;
	public MulticastListener listener = null;
	public boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}
}
