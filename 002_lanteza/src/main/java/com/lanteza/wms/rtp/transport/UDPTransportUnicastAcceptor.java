package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// One datagram acceptor of a vhost, run on the vhost's transport threads, with its session recycler
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * The vhost's transport thread pool must exist at this point. Each instance gets its own
	 * expiring recycler.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
