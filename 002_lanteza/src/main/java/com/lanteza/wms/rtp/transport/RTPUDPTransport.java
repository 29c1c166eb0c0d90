/*
 * Binds UDP listeners on local socket addresses, one RTPUDPListener thread per address, all
 * sharing one UDPRunner that runs on the executor from the base class. bind resolves the local
 * address, stops any listener already on that address, then starts a new daemon listener thread
 * for it. unbind and unbindAll remove listeners from the map and stop them. The listeners map is
 * the only record of what is bound, and nothing here synchronizes access to it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the resolved local address, so a second bind on the same address replaces the first
	 * listener.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	/**
	 * Created on the first bind and then shared by every listener; its executor is set only at
	 * creation, so later results of getExecutor() are never applied to it.
	 */
	private UDPRunner udpRunner = null;

	public RTPUDPTransport()
	{
		
	}

	/**
	 * The local address is built before any step that can throw, so the caller gets it back even
	 * when starting the listener fails.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandlerAdapter, String bindAddress, int bindPort, String remoteAddress, int remotePort, int mode)
	{
		InetSocketAddress inetSocketAddr = null;
		try
		{
			Executor executor = getExecutor();
			
			if (udpRunner == null)
			{
				udpRunner = new UDPRunner();
				udpRunner.setExecutor(executor);
			}

			// A null or empty string, or either of two fixed strings, selects the wildcard address
			// on bindPort; any other value is resolved as a host.
			if (bindAddress != null && !bindAddress.equals(Base64.endsWith(104-58, "")) && !bindAddress.equals(Base64.endsWith(98+96, "")) && !bindAddress.equals(""))
			{
				inetSocketAddr = new InetSocketAddress(bindAddress, bindPort);
			}
			else
			{
				inetSocketAddr = new InetSocketAddress(bindPort);
			}
			
			// Removing the old listener first keeps at most one listener per address, and it is
			// unbound and stopped before the new one is created.
			RTPUDPListener existingListener = listeners.remove(inetSocketAddr);
			if (existingListener != null)
			{
				existingListener.unbind();
				existingListener.quit();
			}
			
			RTPUDPListener listener = new RTPUDPListener(datagramConfig, inetSocketAddr, messageHandlerAdapter, udpRunner);
			listeners.put(inetSocketAddr, listener);
			
			// As a daemon, a listener thread never keeps the JVM alive; priority 10 is
			// Thread.MAX_PRIORITY.
			listener.setDaemon(true);
			listener.setName(JSON.concat("", 114+88)+inetSocketAddr.toString());
			listener.setPriority(10);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(40-9, "")+inetSocketAddr+Base64.endsWith(24- -30, "")+e.toString());
		}
		
		return inetSocketAddr;
	}

	public void unbind(InetSocketAddress inetSocketAddr)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(inetSocketAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.concat("", -18-39)+inetSocketAddr+JSON.concat("", 52+100)+e.toString());
		}
	}

	public void unbindAll()
	{
		// Iterates over a copy of the keys because unbind removes entries from the map during the
		// loop.
		Iterator<SocketAddress> it = new ArrayList<SocketAddress>(listeners.keySet()).iterator();
		while(it.hasNext())
			unbind((InetSocketAddress)it.next());
	}
}
