/*
 * Opens outgoing unicast UDP connections through a fixed-size array of MINA datagram connectors,
 * spreading connections across the slots. init must run first, because it sizes the slot array and
 * fetches the vhost's transport executor. connect picks a slot, connects, and records the
 * connection and its slot's count, all under one lock. disconnect undoes those counts and closes
 * the session, and getConnectionCount reads the running total under the same lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Fill target per connector: a slot is reused without comparison while its count is below this
	 * value.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost 														vhost = null;

	private int 														connectorSlots = -1;
	/**
	 * Slots are created lazily by selectConnectorIndex and never cleared; each count is guarded by
	 * lock.
	 */
	private ConnectorHolder[] 											connectors = null;
	private List<UnicastOutgoingConnection>								connections = new ArrayList<UnicastOutgoingConnection>();
	private Object 														lock = new Object();

	private Executor 													executor = null;

	private long 														connectionTotal = 0L;

	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			 this.connector = connector;
		}
	}

	public UnicastOutgoing()
	{
	}

	public void init(int connectorSlots, IVHost vhost)
	{
		this.connectorSlots = connectorSlots;
		this.connectors = new ConnectorHolder[this.connectorSlots];
		this.vhost = vhost;

		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Caller must hold lock. It returns the first empty slot (creating its connector) or the first
	 * slot under MINCONNECTIONS. If all slots are full, it returns the least-loaded slot, earliest
	 * on ties. Example: counts {20, 25, 20} with MINCONNECTIONS 20 yields index 0.
	 */
	private final int selectConnectorIndex()
	{
		int connectorIndex = 0;
		int minConnectors = Integer.MAX_VALUE;

		for (int i = 0; i < this.connectors.length; i++)
		{
			if (this.connectors[i] == null)
			{
				this.connectors[i] = new ConnectorHolder(new DatagramConnector(this.executor));
				connectorIndex = i;
				break;
			}
			else if (this.connectors[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			else if (this.connectors[i].count < minConnectors)
			{
				minConnectors = this.connectors[i].count;
				connectorIndex = i;
			}

		}
		return connectorIndex;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig udpConfig, String addr, int port)
	{
		UnicastOutgoingConnection udoc = null;

		try
		{
			synchronized (this.lock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connectorHolder = this.connectors[connectorIndex];

				InetSocketAddress socketAddress;

				// A null address gives a wildcard socket address with only the port.
				if (addr == null)
					socketAddress = new InetSocketAddress(port);
				else
					socketAddress = new InetSocketAddress(addr, port);

				DatagramConnectorConfig dcConfig = new DatagramConnectorConfig();

				// avoid creating an executor by default - the processor is called directly
				dcConfig.setThreadModel(ThreadModel.MANUAL);

				ExecutorExecutor transportExecutor = new ExecutorExecutor(this.executor);
				// Routes session events for this connection onto the vhost transport executor.
				dcConfig.getFilterChain().addLast(Base64.valueOf("", 46 - 57), new ExecutorFilter(transportExecutor));

				dcConfig.setSessionRecycler(new ExpiringSessionRecycler(0));

				IoSessionConfig ioSessionConfig = dcConfig.getSessionConfig();
				// udpConfig is optional and is applied only when MINA supplies a datagram session
				// config.
				if (udpConfig != null && (ioSessionConfig instanceof DatagramSessionConfig))
					udpConfig.configureSessionConfig((DatagramSessionConfig) ioSessionConfig);

				// create wrapper
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, socketAddress, null);

				ConnectFuture connectFuture = connectorHolder.connector.connect(socketAddress, handlerAdapter, dcConfig);

				// Stores the slot index so disconnect can decrement the same slot's count.
				udoc = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, connectFuture);
				this.connections.add(udoc);
				connectorHolder.count++;

				this.connectionTotal++;
			}

		}
		catch (Exception e)
		{
			// Any failure is logged and connect returns null; counts are raised only after connect
			// returned.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.valueOf("", 57 + 54) + e.toString());
			e.printStackTrace();
		}

		return udoc;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.lanteza.wms.transport.udp.IUDPTransportOutgoing#disconnect(com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection) */
	public void disconnect(IUDPTransportOutgoingConnection udoc)
	{
		IoSession outgoingSession = null;
		UnicastOutgoingConnection uoc = null;

		try
		{
			synchronized (this.lock)
			{
				// Unknown or already-removed connections are ignored, so a repeated disconnect
				// does not decrement the counts twice.
				if ((udoc instanceof UnicastOutgoingConnection) && this.connections.contains(udoc))
				{
					uoc = (UnicastOutgoingConnection) udoc;
					int connectorIndex = uoc.connectorIndex;
					this.connectors[connectorIndex].count--;
					this.connectionTotal--;

					outgoingSession = uoc.connectFuture.getSession();

					this.connections.remove(uoc);
				}
			}

			if (uoc != null)
			{
				// The session is closed outside the manager lock, under the connection's own
				// monitor, after marking it closed.
				synchronized (uoc)
				{
					uoc.isOpen = false;

					if (outgoingSession != null)
						outgoingSession.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.lastIndexOf(42 + 91, "") + e.toString());
			e.printStackTrace();
		}

	}

	public long getConnectionCount()
	{
		synchronized (this.lock)
		{
			return this.connectionTotal;
		}
	}

}
