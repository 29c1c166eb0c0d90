/*
 * Shared state for outgoing connections: the parent transport, an open flag that starts true, and
 * a multicast flag that starts false.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}
}
