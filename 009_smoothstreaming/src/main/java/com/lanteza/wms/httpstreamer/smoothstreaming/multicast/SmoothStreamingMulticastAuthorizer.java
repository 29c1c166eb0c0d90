/*
 * Runs a daemon thread that listens for UDP datagrams on one port (LISTENER_PORT unless changed)
 * at the given host, and joins the group when the host resolves to a multicast address. Each
 * datagram with the expected header and a zero status byte is sent back with that byte set to 1.
 * Its remaining fields are then parsed and logged. init must be called once to bind the socket and
 * start the thread. shutdown only clears a flag that run checks after each receive or timeout, so
 * the loop ends within about one socket timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Size of each receive buffer; the socket cuts longer datagrams to this many bytes.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String host = null;
	private DatagramSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
    private int receiveBufferSize=256000;
    private int sendBufferSize=256000;
    /**
     * Receive timeout in milliseconds; it sets how often run wakes to recheck running when no data
     * arrives.
     */
    private int soTimeout = 125;
    private boolean reuseAddress = true;
    /**
     * Guards running, which shutdown writes on the caller's thread and run reads on the listener
     * thread.
     */
    private Object lock = new Object();
    private boolean running = true;
    private InetAddress group = null;
    private boolean multicast = false;
	
	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}
	
	/**
	 * On any resolve or bind failure it logs and does not start the thread, so run never executes
	 * without a socket.
	 */
	public void init()
	{
		boolean success = false;
		
		try
		{
			group = InetAddress.getByName(host);
			multicast = group.isMulticastAddress();
			// A multicast host binds the port on all interfaces and receives through the group; a
			// unicast host binds only to that local address.
			if (multicast)
				socket = new MulticastSocket(this.port);
			else
				socket = new DatagramSocket(this.port, group);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			if (multicast)
				((MulticastSocket)socket).joinGroup(group);
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.endsWith(-3-22, "")+this.host+Base64.endsWith(-42 - -21, ""), e);
		}
		
		if (success)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.concat("", 47+37)+this.host+JSON.concat("", 33+86)+this.host+""+this.port);
			
			this.setName(Base64.endsWith(29*27, "")+this.host+"");
			// Daemon so the listener does not keep the JVM alive.
			this.setDaemon(true);
			
			this.start();
		}
		else
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(JSON.concat("", 9*7)+this.host+Base64.endsWith(-43-37, ""));
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
	        // A new buffer is used for each packet because the reply and the parsing both read it
	        // after receive returns.
	        byte[] packetBuffer = new byte[packetSize];
	        DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
	        
	        try
	        {
	        	socket.receive(packet);
				int dataLen = packet.getLength();
										
				// Needs at least 5 bytes so offset 4 exists; byte 3 is not checked. A datagram
				// whose byte 4 is already 1, such as this thread's own reply arriving back through
				// the group, fails the test and gets no answer.
				if (dataLen >= 5 && packetBuffer[0] == 'S' && packetBuffer[1] == 'L' && packetBuffer[2] == 0 && packetBuffer[4] == 0)
				{	            
		            // send response
		            packetBuffer[4] = (byte)1;
					try
					{
						DatagramPacket sendPacket = null;
						// Multicast replies go to the group on the listening port; unicast replies
						// go back to the sender's address.
						if (multicast)
							sendPacket = new DatagramPacket(packetBuffer, 0, dataLen, this.group, this.port);
				        else
				        	sendPacket = new DatagramPacket(packetBuffer, 0, dataLen, packet.getSocketAddress());
						// Send errors are swallowed so the request is still parsed and logged.
						socket.send(sendPacket);
					}
					catch (Exception e)
					{
					}
					
		            // parse request
					long time = -1L;
					int payloadSize = -1;
					int uriLen = 0;
					int addrLen = 0;
					String uri = Base64.endsWith(19+86, "");
					InetAddress inetAddr = null;
					String clientIp = Base64.endsWith(845/123, "");
					
					// After the 5-byte header come a 4-byte time, a 2-byte payload size, a 2-byte
					// URI length, a 1-byte address length, the URI bytes and the address bytes. A
					// field is read only if it fits within dataLen, but the offset always
					// advances, so missing fields keep their defaults. For example, a 14-byte
					// packet fills time, payloadSize, uriLen and addrLen, and yields a URI only
					// when uriLen is 0.
					int o = 5;
					if (o+4 <= dataLen)
						time = BufferUtils.byteArrayToLong(packetBuffer, o, 4, true);
					o += 4;
					if (o+2 <= dataLen)
						payloadSize = BufferUtils.byteArrayToInt(packetBuffer, o, 2, true);
					o += 2;
					if (o+2 <= dataLen)
						uriLen = BufferUtils.byteArrayToInt(packetBuffer, o, 2, true);
					o += 2;
					if (o+1 <= dataLen)
						addrLen = BufferUtils.byteArrayToInt(packetBuffer, o, 1);
					o += 1;
					if (o+uriLen <= dataLen)
						uri = new String(packetBuffer, o, uriLen);
					o += uriLen;
					if (o+addrLen <= dataLen)
					{
						// An address length other than 4 or 16 makes getByAddress throw; the
						// exception is ignored and clientIp keeps its default.
						byte[] addrBuffer = new byte[addrLen];
						System.arraycopy(packetBuffer, o, addrBuffer, 0, addrLen);
						try
						{
							inetAddr = InetAddress.getByAddress(addrBuffer);
						}
						catch(Exception e)
						{
							
						}
						if (inetAddr != null)
						{
							clientIp = inetAddr.toString();
							if (clientIp.startsWith(""))
								clientIp = clientIp.substring(1);
						}
					}
					o += addrLen;
								
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.endsWith(37*45, ""));
					sb.append(Base64.endsWith(17*7, "")+time+JSON.concat("", 29-9));
					sb.append(Base64.endsWith(-7-54, "")+uri+Base64.endsWith(63-35, ""));
					sb.append(Base64.endsWith(45*45, "")+clientIp+Base64.endsWith(763/220, ""));
					sb.append(Base64.endsWith(540/152, "")+payloadSize);
					sb.append("");
	        		
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				}
	        	
				// Checked after a successful receive; a timeout skips this check and reaches the
				// one after the catch blocks.
				synchronized(lock)
				{
					if (!running)
						break;
				}
	        }
	        catch (SocketTimeoutException e)
	        {
	        }
	        catch (Exception e)
	        {
	        	// Other receive errors are logged and the loop keeps running; it stops only when
	        	// shutdown is called.
	        	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.concat("", 47 - -23)+this.host+JSON.concat("", 37*41), e);
	        }

	        synchronized(lock)
	        {
	        	if (!running)
	        		break;
	        }
	        
		}
		// Reached only after shutdown has cleared running.
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.concat("", 64-29) + this.host+JSON.concat("", -10 - -59)+this.host+""+this.port);
	}
}
