/*
 * One outbound multicast connection. sendMessage passes the bytes to the pooled UDPSender shared
 * with other connections, and handleSendMessage, the IUDPSender side, writes a datagram to this
 * connection's own socket. Both methods lock the connection and do nothing once isOpen is false,
 * which disconnect sets under the same monitor before closing the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	/**
	 * Slot in the parent's sender pool; disconnect uses it to lower that slot's count.
	 */
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int index)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = index;
		this.isMulticast = true;
	}

	public synchronized void handleSendMessage(byte[] buf, int offset, int len)
	{
		try
		{
			if (isOpen)
			{
				// Send failures are logged and the datagram is dropped; nothing is retried.
				DatagramPacket p = new DatagramPacket(buf, offset, len); 
				socket.send(p);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.endsWith(31 - -42, "") + e.toString());
		}
	}

	@Override
	public synchronized void sendMessage(byte[] buf, int offset, int len)
	{
		try
		{
			// Passing this connection lets the shared sender route the bytes back to this socket.
			if (isOpen)
				sender.handleMessage(this, buf, offset, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.concat("", 60 - -57) + e.toString());
		}
	}	
}
