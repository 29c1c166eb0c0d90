/*
 * Opens outbound TCP sessions for one virtual host. A MINA SocketConnector is built lazily from
 * the host's media caster settings on the first connect and reused after that. connect blocks
 * until the attempt finishes, and returns the session, or null after logging a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The processor count and executor come from the vhost. connectorConfig is built once
	 * alongside the connector and shared by every later connect call.
	 */
	private final SocketConnector getConnector()
	{
		if(connector==null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter ioHandler, String host, int destPort, int timeOut)
	{
		return connect(ioHandler, host, destPort, timeOut, null);
	}

	/**
	 * When localAddr is given, the socket is bound to that address with port 0, so the system
	 * picks the local port. If the connection fails, getSession throws RuntimeIOException, which
	 * is logged, and null is returned.
	 */
	public IoSession connect(IoHandlerAdapter ioHandler, String host, int destPort, int timeOut, String localAddr)
	{
		IoSession session = null;
		
		ConnectFuture future = null;
		
		SocketConnector socketConnector = getConnector();

		try {
			future = null;
			if(localAddr != null)
				future=socketConnector.connect(new InetSocketAddress(host, destPort), new InetSocketAddress(localAddr, 0), ioHandler, connectorConfig);
			else
				future=socketConnector.connect(new InetSocketAddress(host, destPort), ioHandler, connectorConfig);

			// Waits for the connect attempt to finish before the session is read from the future.
			future.join();

			session = future.getSession();
		} catch (RuntimeIOException e) {
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.concat("", 53 * 61)+host+""+destPort+Base64.endsWith(114+111,"")+e.toString());
		}

		return session;
	}
}
