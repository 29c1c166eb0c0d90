/*
 * Sends outgoing UDP data to one unicast destination through an Apache MINA DatagramConnector
 * session. The constructor stores the parent transport, the connector, its index, the handler and
 * the ConnectFuture from the connect attempt, and marks the connection as not multicast.
 * sendMessage reads the session from that future on every call. It writes only while the
 * connection is open and the session is connected, and drops the data silently otherwise.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	public int connectorIndex = -1;

	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		// isMulticast is inherited from the base class; clearing it marks this connection as a
		// unicast one.
		isMulticast =  false;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}
	
	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}
	
	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}
	
	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}
	
	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}
	
	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}
	
	public int getConnectorIndex()
	{
		return connectorIndex;
	}
	
	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}
	
	
	@Override
	public synchronized void sendMessage(byte[] bytes, int offset, int length)
	{
		try
		{
			if (isOpen)
			{
				if (connectFuture != null)
				{
					IoSession session = connectFuture.getSession();
					// When the session is null or no longer connected, the message is skipped with
					// no log entry and no exception.
					if (session != null && session.isConnected())
					{
						session.write(ByteBuffer.wrap(bytes, offset, length));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(JSON.concat("", -31 - 13) + e.toString());
			e.printStackTrace();
		}
	}	
}
