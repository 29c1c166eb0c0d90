/*
 * Hands out outbound multicast connections for a virtual host. Each connect opens and configures a
 * MulticastSocket on the given port, joins the group, and pairs it with a UDPSender from a fixed
 * pool of poolSize slots. One sender serves many connections, and the slot's count tracks how
 * many. disconnect reverses this under the same lock, then closes the socket under the
 * connection's monitor. init must run first to size the pool and fetch the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * One pool slot: a shared sender and the number of live connections using it.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}

	/**
	 * Load below which a slot is taken at once without looking further.
	 */
	public static int MINCONNECTIONS = 20;		
	
	private int maxConnectors = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder connectors[] = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;
		
	public MulticastOutgoing()
	{
	}

	public void init(int poolSize, IVHost vhost)
	{
		this.maxConnectors = poolSize;
		connectors = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		this.executor = vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * The caller must hold lock. Slots are scanned in order: an empty slot gets a new sender and
	 * wins; otherwise the first slot under MINCONNECTIONS wins; failing both, the least-loaded
	 * slot wins, the earliest on a tie. Example with MINCONNECTIONS 20: counts [25, 22, 30] give
	 * index 1, and [25, 19] also give 1, at once.
	 */
	private final int findConnector()
	{
		int ret = 0;
		
		int lowest = Integer.MAX_VALUE;
		for(int i = 0; i < connectors.length; i++)
		{
			if(connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new UDPSender(executor));
				ret = i;
				break;
			}
			else if(connectors[i].count < MINCONNECTIONS)
			{
				ret = i;
				break;
			}
			else if(connectors[i].count < lowest)
			{
				lowest = connectors[i].count;
				ret = i;
			}
		}
		
		return ret;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String multicastAddr, int port)
	{
		MulticastOutgoingConnection conn = null;
		MulticastSocket socket = null;
		
		try
		{
			synchronized(lock)
			{
				int index = findConnector();
				
				ConnectorHolder ch = connectors[index];
				
				InetAddress ia = InetAddress.getByName(multicastAddr);
				// The socket binds the port on all local addresses before it joins the group.
				socket = new MulticastSocket(port);
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
				socket.joinGroup(ia);

				conn = new MulticastOutgoingConnection(this, socket, ch.sender, index);
				connections.add(conn);
				ch.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.concat("", 23 * 9) + e.toString());
		}
		
		// If setup failed after the socket was created, the socket is closed here, so no
		// half-configured socket stays open.
		if (conn == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e) {
				}
				socket = null;
			}
		}

		return conn;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection conn = null;
		MulticastSocket socket = null;
		
		try
		{
			synchronized(lock)
			{
				// Foreign or already-disconnected connections are ignored, so the slot count is
				// never decremented twice.
				if (connection instanceof MulticastOutgoingConnection && this.connections.contains(connection))
				{
					conn = (MulticastOutgoingConnection)connection;
					
					int index = conn.connectorIndex;
					connectors[index].count--;
					connectionCount--;
					socket = conn.socket;
					this.connections.remove(conn);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.endsWith(59 * 5, "") + e.toString());
		}
		
		if (conn != null)
		{
			// The connection's monitor is the one its synchronized send methods use, so the socket
			// is not closed in the middle of a send.
			synchronized(conn)
			{
				conn.isOpen = false;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e) {
					}
					socket = null;
				}
			}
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
