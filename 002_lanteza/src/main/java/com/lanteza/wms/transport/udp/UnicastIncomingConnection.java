/*
 * Handle for a unicast binding. It keeps its parent transport, its datagram acceptor, a connector
 * index that starts at -1, and the RTP handler adapter, with an open flag that starts true.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;
	public boolean isOpen = true;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * The local address comes from the handler adapter, not from the acceptor, so the adapter must
	 * not be null.
	 */
	public SocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
