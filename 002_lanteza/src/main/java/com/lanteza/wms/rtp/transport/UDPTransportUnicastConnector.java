/*
 * Only newInstance sets the connector, so an instance made with new returns null from
 * getConnector. The recycler exists from construction either way.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// One datagram connector of a vhost, run on the vhost's transport threads, with its session recycler
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	/**
	 * MINA's expiring recycler drops datagram sessions that stay idle past its expiry time.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		// The vhost and its transport pool must be non-null here, or this throws
		// NullPointerException.
		ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
