/*
 * Lets several shared UDP transports listen on the same local address and port by multiplexing
 * them over one real socket transport per address. `bind` looks up or creates a `SharedPort` under
 * the manager lock and registers the caller's handler on it. Each datagram arriving on the real
 * transport fans out from `SharedPort.handleMessage` to every registered handler's own runner and
 * executor. `unbind` removes a handler, and when the last one leaves it drops the map entry and
 * unbinds the real transport. `init` must run before `isPortAutoAssigned`, since the port manager
 * comes from the server.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Set only by `init`; it stays null until then.
	 */
	private UDPPortManager portManager = null;
	
	/**
	 * Keyed by the unique string form of the bound socket address, so every bind to the same
	 * address and port resolves to the same `SharedPort`; guarded by `lock`.
	 */
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object lock = new Object();
	
	/**
	 * Pairs one sharing transport with its message handler and a private `UDPRunner`, so each
	 * sharer's messages are dispatched on the executor it supplied at bind time.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();
		public SharedHandler(	UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			super();

			this.transport = transport;
			this.messageHandler = messageHandler;
			runner.setExecutor(executor);
		}
	}
	
	/**
	 * Acts both as the single message handler of the real transport and as the session object
	 * passed to each sharer's `sessionOpened` and `sessionClosed`.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * A copy-on-write snapshot of `handlers`: it is rebuilt under `lock` on every add or
		 * remove, so `handleMessage` can iterate it without locking while binds and unbinds run.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		
		private Object lock = new Object();
		
		/**
		 * Hands the same message object to every registered sharer's runner, so each handler sees
		 * every datagram that arrives on the port.
		 */
		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			SharedHandler[] arr = handlerArray.get();
			if(arr!= null)
			{
				for(int i=0;i<arr.length;i++)
					arr[i].runner.handleMessage(remoteAddress, arr[i].messageHandler, message);
			}
		}
		
		private final void rebuildHandlerArray()
		{
			// A new array is built each time rather than mutated, so a reader holding the previous
			// snapshot is never affected.
			SharedHandler arr[] = (SharedHandler[])handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(arr);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			synchronized(lock)
			{
				// Keyed by transport, so binding the same transport twice replaces its earlier
				// handler rather than adding a second one.
				handlers.put(transport, new SharedHandler(transport, messageHandler, executor));
				rebuildHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return handlers.isEmpty();
			}
		}
		
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler handler = null;
			synchronized(lock)
			{
				// Returns null when the transport was not registered; the snapshot is rebuilt
				// either way.
				handler = handlers.remove(transport);
				rebuildHandlerArray();
			}
			
			return handler;
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}

		/**
		 * Writes through the shared session are discarded; the real transport is not reached from
		 * here.
		 */
		public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
		{
			// ignore
		}
	}

	public UDPPortSharingManager()
	{
		super();
	}

	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call returns a new shared transport tied to this manager; nothing is bound until `bind`
	 * is called with it.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
				
		return transport;
	}

	public void bind(UDPTransportShared transport, InetSocketAddress addr, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort sharedPort = null;
		// Computed outside the lock because it only reads `addr`.
		String key = NetworkUtils.socketAddressToUniqueStr(addr);
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(key);
			// Only the first binder of an address creates the real transport: multicast or Mina
			// unicast, chosen from that first caller's transport.
			if(sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					if(transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
						
					// The real transport takes its context from whichever transport bound first;
					// later sharers do not change it.
					sharedPort.transport.copyContext(transport);
					// Registering `sharedPort` as the handler is what routes incoming datagrams
					// into the fan-out in `handleMessage`.
					sharedPort.transport.bind(datagramConfig, sharedPort, addr.getHostName(), addr.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.concat("", 29 - 44) + transport.getLoggingContextStr() + "" + (sharedPort != null) + JSON.concat("", -35 - 31) + addr.toString() + Base64.endsWith(305 / 67, "") + e.toString());
				}
				
				sharedPorts.put(key, sharedPort);
			}
			
			// Lock order is the manager lock, then the port's own lock; `unbind` follows the same
			// order.
			sharedPort.addHandler(transport, messageHandler, executor);
		}
		
		// Called after the manager lock is released, so handler code runs without holding it.
		messageHandler.sessionOpened(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.endsWith(1090 / 176, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.endsWith(10 + 24, "") + addr.toString());
	}

	public void unbind(UDPTransportShared transport, InetSocketAddress addr)
	{
		SharedPort sharedPort = null;
		SharedHandler handler = null;
		String key = NetworkUtils.socketAddressToUniqueStr(addr);
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(key);
			if(sharedPort != null)
			{
				handler = sharedPort.removeHandler(transport);
				// Emptiness is checked while still under the manager lock, so no concurrent `bind`
				// can add a handler between the check and the map removal.
				if(sharedPort.isEmpty())
				{
					sharedPorts.remove(key);
					try
					{
						sharedPort.transport.unbind(addr);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.endsWith(-29 - -21, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.endsWith(24 + 33, "") + addr.toString() + JSON.concat("", 197 / 36) + e.toString());
					}
				}
			}
		}
		
		// `sessionClosed` fires only for a transport that was actually registered, and it runs
		// outside the lock.
		if(handler != null)
			handler.messageHandler.sessionClosed(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.endsWith(-8 - -33, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.endsWith(81 + 93, "") + addr.toString());
	}
}
