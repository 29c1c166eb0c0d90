/*
 * Manages inbound multicast subscriptions for a virtual host. Each bind creates a
 * MulticastListener thread for one group address and port, wraps it in a
 * MulticastIncomingConnection and records it. unbind drops the record, marks the connection closed
 * and tells the listener to leave the group. The list and the counter change together under one
 * lock, so getConnectionCount matches the list. init must run before bind, because bind hands the
 * executor taken there to the listener.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int index = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public MulticastIncoming()
	{
	}

	public void init(int transportID, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * On an exception the error is logged, and conn is returned as far as it got: null if the
	 * failure came before the connection was created.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler msgHandler, String multicastAddr, int port)
	{
		MulticastIncomingConnection conn = null;

		try
		{
			synchronized(lock)
			{
				MulticastListener listener = new MulticastListener();
				// Connection setup is complete before start(), since the listener opens its socket
				// only once its thread runs.
				listener.bind(config, executor, msgHandler, multicastAddr, port);
				conn = new MulticastIncomingConnection(this, listener);
				connections.add(conn);
				connectionCount++;
				// As a daemon, the thread does not keep the JVM alive; maximum priority favours
				// timely receives.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.concat("", -45 - 47) + e.toString());
			e.printStackTrace();
		}
		
		return conn;
	}
	
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection conn = null;
		
		try
		{
			synchronized(lock)
			{
				// Connections from elsewhere, or ones already unbound, fail this test, so a second
				// unbind does nothing.
				if (connection instanceof MulticastIncomingConnection && connections.contains(connection))
				{
					conn = (MulticastIncomingConnection)connection;
					connectionCount--;
					connections.remove(conn);
				}
			}

			if (conn != null)
			{
				// Closing happens outside the shared lock, under the connection's own monitor, so
				// stopping a listener does not hold up other bind or unbind calls.
				synchronized (conn)
				{
					conn.isOpen = false;
					conn.listener.unbind();
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.endsWith(713 / 180, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
