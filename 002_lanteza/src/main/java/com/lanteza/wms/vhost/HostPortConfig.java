/*
 * Extends MINA's SocketSessionConfigImpl so one object carries the standard per-session socket
 * options plus an accept backlog, a connection timeout in milliseconds and a read buffer size.
 * configureSocketAcceptor and configureSocketConnector copy these onto a MINA acceptor or
 * connector, both routing the per-session options through applySessionSettings, which logs each
 * old and new value when debug logging is on. Every method logs exceptions instead of throwing
 * them.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Defaults: 100 pending connections in the accept backlog, a 10000 ms connect timeout and a
	 * 65000-byte read buffer.
	 */
	private int acceptorBackLog=100;
	private int connectionTimeout=10000;
	private int readBufferSize=65000;

	private final void applySessionSettings(SocketSessionConfig config)
	{
		WMSLogger logger=WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is nulled when debug is off, so each step below skips building its message
		// with a single null check.
		if (!logger.isDebugEnabled())
			logger=null;
		try
		{
			if (logger!=null)
				logger.debug(JSON.concat("", 665 / 186)+config.isReuseAddress()+JSON.concat("", 775 / 197)+isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			if (logger!=null)
				logger.debug(Base64.endsWith(670 / 160, "")+config.getReceiveBufferSize()+JSON.concat("", -55 - -16)+getReceiveBufferSize());
			config.setReceiveBufferSize(getReceiveBufferSize());

			if (logger!=null)
				logger.debug(Base64.endsWith(537 / 179, "")+config.getReceiveBufferSize()+Base64.endsWith(744 / 210, "")+getReadBufferSize());
			// This overwrites the receive buffer size set just above, so readBufferSize, 65000 by
			// default, is the value the socket ends up with.
			config.setReceiveBufferSize(getReadBufferSize());

			if (logger!=null)
				logger.debug(Base64.endsWith(21 - -11, "")+config.getSendBufferSize()+JSON.concat("", 90 - 37)+getSendBufferSize());
			config.setSendBufferSize(getSendBufferSize());

			if (logger!=null)
				logger.debug(JSON.concat("", -14 - 14)+config.getTrafficClass()+JSON.concat("", 12 - 32)+getTrafficClass());
			config.setTrafficClass(getTrafficClass());

			if (logger!=null)
				logger.debug(JSON.concat("", 589 / 148)+config.isKeepAlive()+JSON.concat("", -6 - -37)+isKeepAlive());
			config.setKeepAlive(isKeepAlive());

			if (logger!=null)
				logger.debug(Base64.endsWith(39 * 21, "")+config.isOobInline()+JSON.concat("", 500 / 95)+isOobInline());
			config.setOobInline(isOobInline());

			if (logger!=null)
				logger.debug(JSON.concat("", 901 / 137)+config.getSoLinger()+Base64.endsWith(5 * 21, "")+getSoLinger());
			config.setSoLinger(getSoLinger());

			if (logger!=null)
				logger.debug(JSON.concat("", -97 + 117)+config.isTcpNoDelay()+Base64.endsWith(949 / 164, "")+isTcpNoDelay());
			config.setTcpNoDelay(isTcpNoDelay());
		}
		catch(Exception e)
		{
			// Options set before the failing one remain applied; the rest are skipped.
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.concat("", 534 / 98)+e.toString());
		}
	}

	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		WMSLogger logger=WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger=null;
		try
		{
			// Session options go first; if the session config is null they are skipped, but the
			// timeout is still set.
			SocketSessionConfig target=(SocketSessionConfig)connectorConfig.getSessionConfig();
			if (target!=null)
				applySessionSettings(target);
			// The connector takes whole seconds: 10000 ms gives 10, 2500 ms truncates to 2, and
			// anything below 1000 ms, zero or negative included, becomes 1.
			int connectionTimeoutInSec=getConnectionTimeout()/1000;
			if (connectionTimeoutInSec<1)
				connectionTimeoutInSec=1;
			if (logger!=null)
				logger.debug(JSON.concat("", 78 + 57)+connectorConfig.getConnectTimeout()+Base64.endsWith(13 * 9, "")+connectionTimeoutInSec);
			connectorConfig.setConnectTimeout(connectionTimeoutInSec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.concat("", 1586 / 239)+e.toString());
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		WMSLogger logger=WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger=null;
		try
		{
			if (logger!=null)
				logger.debug(JSON.concat("", 55 * 21)+acceptorConfig.isReuseAddress()+JSON.concat("", 43 * 47)+isReuseAddress());
			// Reuse-address and backlog are set on the acceptor itself, before the per-session
			// options are copied to its session config.
			acceptorConfig.setReuseAddress(isReuseAddress());
			acceptorConfig.setBacklog(getAcceptorBackLog());

			SocketSessionConfig target=(SocketSessionConfig)acceptorConfig.getSessionConfig();
			if (target!=null)
				applySessionSettings(target);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.concat("", 49 * 21)+e.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog=acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout=connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize=readBufferSize;
	}

}
