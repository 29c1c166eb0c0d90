/*
 * Outgoing UDP transport: init with a size and a vhost, connect to an address and port,
 * disconnect, and count connections.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int size, IVHost vhost);

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
