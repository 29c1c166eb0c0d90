/*
 * Binds incoming unicast UDP listeners across a fixed pool of MINA datagram acceptors, spreading
 * connections by per-acceptor counts. `init` sizes the pool and takes the executor from the vhost
 * transport thread pool, and it must precede `bind`. `bind` picks a slot, binds the address with a
 * fallback to the wildcard address, and records the connection. `unbind` reverses the counting
 * under the same lock and then releases the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * The per-acceptor load below which a slot is reused at once before the scan looks any
	 * further.
	 */
	public static int MINCONNECTIONS = 20;
	 
	private IVHost vhost = null;
	private int maxConnectors = -1;
	/**
	 * Fixed at `maxConnectors` slots; a slot stays null until `findConnectorSlot` first needs it.
	 */
	private ConnectorHolder connectors[] = null;
	/**
	 * Only connections listed here are accepted by `unbind`, which guards against unknown or
	 * repeated unbinds.
	 */
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock    = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			super();
			this.acceptor = acceptor;
		}
	}
	
	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		connectors = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Scans in order: the first slot under `MINCONNECTIONS` wins, and a null slot gets a new
	 * acceptor and wins. Otherwise the busiest-free slot is chosen by least count. For example,
	 * counts [25, 22, 30] with no null slot give slot 1. Counts [25, 12, 30] also give slot 1,
	 * found immediately.
	 */
	private final int findConnectorSlot()
	{
        int slot = 0;
        int minCount = Integer.MAX_VALUE;

        for (int i = 0; i < connectors.length; i++)
        {
        	if (connectors[i] == null)
        	{
                // A new acceptor is only created once every earlier slot holds at least
                // `MINCONNECTIONS` connections.
                connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
                slot = i;
                break;
        	}
        	else if (connectors[i].count < MINCONNECTIONS)
        	{
                slot = i;
                break;
        	}
        	else if (connectors[i].count < minCount)
        	{
        		minCount = connectors[i].count;
                slot = i;
            }
        }

        return slot;
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String address, int port)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
		        int slot = findConnectorSlot();
		        ConnectorHolder holder = connectors[slot];
		        
				InetSocketAddress localAddress = null;
				// A null address binds to the wildcard address on the given port.
				if(address == null)
					localAddress = new InetSocketAddress(port);
				else
					localAddress = new InetSocketAddress(address, port);
	
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				// With the MANUAL thread model, the added `ExecutorFilter` decides threading, so
				// session events run on the vhost transport executor.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.endsWith(22 - -20, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				IoSessionConfig sessionConfig = config.getSessionConfig();
				// Datagram options are applied only when a config is given and the session config
				// is the datagram type.
				if(datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
				{
					DatagramSessionConfig datagramSessionConfig = (DatagramSessionConfig)sessionConfig;
					datagramConfig.configureSessionConfig(datagramSessionConfig);
				}
	
				RTPUDPHandler handler = new RTPUDPHandler(messageHandler, localAddress, null);
	
				boolean connected = false;
				String errStr = Base64.endsWith(123 - 56, "");
				try
				{
					holder.acceptor.bind(localAddress, handler, config);
					connected = true;
				}
				catch(Exception e)
				{
					errStr = e.toString();
				}
	
				// if connection failed and address, bind to null address
				if(!connected && localAddress.getAddress() != null)
				{
					// The retry keeps the port and drops only the host, and it gets a new handler
					// so the handler's recorded local address matches what was bound.
					localAddress = new InetSocketAddress(localAddress.getPort());
					handler = new RTPUDPHandler(messageHandler, localAddress, null);
					try
					{
						holder.acceptor.bind(localAddress, handler, config);
						connected = true;
					}
					catch(Exception e)
					{
						errStr = e.toString();
					}
				}
	
				// log connection details
				if(connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(55 * 41, "") + localAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.concat("", 23 - 36) + localAddress.toString() + JSON.concat("", 27 * 63) + errStr);
				
				// The connection is recorded and counted whether or not either bind attempt
				// succeeded; when both failed, the warning log holds the error text.
				connection = new UnicastIncomingConnection(this, holder.acceptor, slot, handler);
				connections.add(connection);
				holder.count++;
				connectionCount++;
			}
		} 
		catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.concat("", 574 / 86) + e.toString());
				e.printStackTrace();
		}

		return connection;
	}
	
	public void unbind(IUDPTransportIncomingConnection conn)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				// Counts are decremented under `lock`, but the socket is released afterwards,
				// outside it, so other binds are not blocked on the unbind.
				if(conn instanceof UnicastIncomingConnection)
				{
					if(connections.contains(conn))
					{
						connection = (UnicastIncomingConnection)conn;
						int slot = connection.connectorIndex;
						ConnectorHolder holder = connectors[slot];
						holder.count--;
						connectionCount--;
						connections.remove(connection);
					}
				}
			}
			
			if(connection != null)
			{
				// Locks on the connection itself so that only one thread at a time releases its
				// adapter and address.
				synchronized(connection)
				{
					connection.handlerAdapter.unbind();
					connection.acceptor.unbind(connection.getAddress());
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.endsWith(1024 / 241, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		// Read under the same lock as the writers, because a plain `long` read is not guaranteed
		// atomic in Java.
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
