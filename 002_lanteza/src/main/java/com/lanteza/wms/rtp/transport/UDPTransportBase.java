/*
 * Subclasses read the context fields directly. When no RTP context is set, the helpers fall back
 * to a shared cached thread pool, use the class object as the socket lock, and let address
 * bookkeeping always succeed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// State shared by the UDP transports: the RTP context (whose vhost gives the threads and the port manager), multicast settings and the logging context
public abstract class UDPTransportBase
{
	/**
	 * Created on first use under the class lock, then shared by every transport that has no vhost.
	 */
	private static Executor defaultExecutor = null;

	protected RTPContext rtpContext = null;
	/**
	 * Default multicast time-to-live; copyContext carries it over.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	/**
	 * Copies references, so both transports end up sharing the same RTPContext and interface
	 * address object.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	public Executor getExecutor()
	{
		// The vhost's transport pool is used only when both the context and its vhost are set.
		if (rtpContext != null && rtpContext.getVHost() != null)
			return rtpContext.getVHost().getTransportThreadPool().getExecutor();
		synchronized(UDPTransportBase.class)
		{
			if (defaultExecutor == null)
				defaultExecutor = Executors.newCachedThreadPool();
			return defaultExecutor;
		}
	}

	public Object getSocketLock()
	{
		// All transports without a context share one lock, the class object, so they serialize
		// against each other.
		return rtpContext != null ? rtpContext.getLock() : UDPTransportBase.class;
	}

	public boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		// With no context, every acquire and release reports success and nothing is recorded.
		return rtpContext == null || rtpContext.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext == null || rtpContext.releaseSocketAddress(socketAddress);
	}

	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// The base counts are 0; a subclass may override these.
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}
}
