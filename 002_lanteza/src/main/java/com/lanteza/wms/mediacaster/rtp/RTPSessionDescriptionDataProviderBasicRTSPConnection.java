/*
 * Opens outbound TCP connections through Apache MINA for callers that supply their own
 * IoHandlerAdapter. One shared instance, created lazily by getInstance, owns a single
 * SocketConnector and SocketConnectorConfig, built on first use from a HostPortConfig with address
 * reuse and keep-alive enabled. connect sets the timeout on that shared config, optionally binds a
 * local source address, and blocks until the attempt ends. It returns the session, or null when
 * MINA reports an I/O failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	
	private static Object lock = new Object();
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		// Holding the lock for both the check and the creation stops two concurrent first callers
		// from each building an instance.
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			
			return instance;
		}
	}

	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	/**
	 * The connector and its config are created together on the first call, so connectorConfig is
	 * non-null whenever connect uses it after calling this.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter handler, String remoteHostname, int remotePort, int connectTimeOut, String sourceIP)
	{
		IoSession session = null;
		
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is written to the shared config, so the value stays in place for later
			// calls until another connect overwrites it.
			connectorConfig.setConnectTimeout(connectTimeOut);
			
			ConnectFuture future = null;
			// Binding to port 0 fixes the local interface to sourceIP while letting the operating
			// system choose a free local port.
			if (sourceIP != null)
				future = connector.connect(new InetSocketAddress(remoteHostname,remotePort),new InetSocketAddress(sourceIP,0),handler,connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(remoteHostname,remotePort),handler,connectorConfig);

			// join waits until the attempt completes or fails; on failure getSession throws
			// RuntimeIOException, which the catch turns into a logged null result.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.concat("", 1226 / 217)+remoteHostname+""+remotePort+Base64.endsWith(36 - -9, "")+e.toString());
			session = null;
		}
		
		return session;
	}

}
