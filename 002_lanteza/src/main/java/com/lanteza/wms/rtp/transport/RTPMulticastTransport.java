/*
 * Runs one receive thread per bound socket address and keeps them in a map keyed by that address.
 * bind chooses the multicast or the plain address from the stream type, then binds, registers,
 * configures and starts an RTPMulticastListener as a daemon thread. unbind and unbindAll find
 * entries by the same InetSocketAddress and tell each listener to unbind. The packet-count getters
 * read that listener's counters and fall back to 0.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs the address a listener was registered under with the listener thread that serves it.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	/**
	 * Keyed by the exact address that bind returns, so unbind and the count getters only find an
	 * entry when given an equal host and port.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public RTPMulticastTransport()
	{
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String mcAddress, int mcPort, String address, int port, int streamType)
	{
		InetSocketAddress sockAddress = null;
		
		try
		{
			int bindPort = 0;
			String bindAddress = null;
			
			// stream type 1 binds to the multicast address and port
			if (streamType == 1)
			{
				bindAddress = mcAddress;
				bindPort = mcPort;
				sockAddress = (mcAddress == null) ? new InetSocketAddress(mcPort) : new InetSocketAddress(mcAddress, mcPort);
			}
			else
			{
				bindAddress = address;
				bindPort = port;				
				sockAddress = (address == null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
			}

			// The listener is bound and registered first, then TTL, interface, daemon status and
			// priority are applied, and only then is the thread started.
			RTPMulticastListener runner = new RTPMulticastListener();
			Executor executor = getExecutor();
			runner.setLoggingContextStr(loggingContextStr);
			runner.bind(datagramConfig, executor, messageHandler, bindAddress, bindPort, streamType);
			listeners.put(sockAddress, new MulticastListener(sockAddress, runner));
			
			runner.setTimeToLive(timeToLive);
			runner.setInterfaceAddress(multicastInterfaceAddress);
			// As a daemon thread the listener does not keep the JVM alive on its own.
			runner.setDaemon(true);
			runner.setPriority(Thread.MAX_PRIORITY);
			runner.start();
		}
		catch (Exception e)
		{
			// On failure the address computed so far is still returned, even though no listener
			// may have been registered for it.
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.concat("", 47 - 20) + e.toString());
			e.printStackTrace();
		}
		
		return sockAddress;
	}
	
	public void unbindAll()
	{
		try
		{
			for (InetSocketAddress key : listeners.keySet())
			{
				MulticastListener listener = listeners.get(key);
				if(listener != null)
					listener.listener.unbind();
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.endsWith(1202 / 180, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			// The entry is removed before unbinding, so it is gone from the map even if unbind
			// throws.
			MulticastListener listener = listeners.remove(socketAddress);
			if(listener != null)
				listener.listener.unbind();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.concat("", 725 / 136) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		// An address with no registered listener reports 0 rather than an error.
		long receivedPacketCount = 0;
		MulticastListener listener = listeners.get(address);
		if (listener != null)
			receivedPacketCount = listener.listener.getReceivedPacketCount();
		return receivedPacketCount;
	}	

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long sentPacketCount = 0;
		MulticastListener listener = listeners.get(address);
		if (listener != null)
			sentPacketCount = listener.listener.getSentPacketCount();
		return sentPacketCount;
	}
}
