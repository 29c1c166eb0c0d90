/*
 * One multicast socket on a single port that can join several groups and hands each received
 * datagram to a registered RTPMulticastGroup. The constructor opens the socket at once. bind and
 * unbind join and leave groups and keep groupsByAddress under the object lock. run receives until
 * quit sets stopRequested; it copies each datagram into its own buffer, looks up the group under
 * the lock and calls the group's handleMessage outside it. Handlers then run on the shared
 * executor, one drain per group.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread {
	
	private boolean running = true;
	private boolean stopRequested = false;

	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;

	/**
	 * Keyed by the textual host address from InetAddress.getHostAddress, as stored by bind and
	 * removed by unbind.
	 */
	private Map<String, RTPMulticastGroup> groupsByAddress = new HashMap<String, RTPMulticastGroup>();
	private InetAddress groupAddress = null;
	
	/**
	 * If the socket cannot be opened, the error is only logged and run ends immediately on the
	 * null socket.
	 */
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		this.openSocket();
	}
	
	private final void openSocket()
	{
    	try{
    		socket = new MulticastSocket(port);
    		socket.setTrafficClass(config.getTrafficClass());
    		socket.setReceiveBufferSize(config.getReceiveBufferSize());
    		socket.setReuseAddress(config.isReuseAddress());
    		socket.setSoTimeout(config.getMulticastTimeout());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(0x2C-0x24, "")+e.toString());
    	}
	}
	
	/**
	 * Only sets the flag; run sees it after the next receive or socket timeout, then closes the
	 * socket.
	 */
	public synchronized void quit()
	{
		this.stopRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Leaves every joined group but keeps the map entries. An exception on one address stops the
	 * remaining leaves.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			RTPMulticastGroup multicastGroup = null;
			for(String address : groupsByAddress.keySet())
			{
				multicastGroup = groupsByAddress.get(address);
				if (multicastGroup != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(0x36+0x8,"")+address+""+port);
					InetAddress iGroup = InetAddress.getByName(address);
					if (socket != null)
						socket.leaveGroup(iGroup);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.concat("",0x17*0x21)+e.toString());
		}
	}

	/**
	 * Resolves the name to the same host-address key that bind used. Returns the number of groups
	 * left, e.g. 1 after unbinding one of two, or -1 on failure. The group is left only if it was
	 * registered.
	 */
	public synchronized int unbind(String address)
	{
		int count = -1;
		try
		{
			InetAddress iGroup = InetAddress.getByName(address);
			String ipAddress = InetAddress.getByName(address).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("",0x4B4/0xB3)+ipAddress+""+port);
			RTPMulticastGroup multicastGroup = groupsByAddress.remove(ipAddress);
			if (multicastGroup != null)
			{
				if (socket != null)
					socket.leaveGroup(iGroup);
			}
			count = groupsByAddress.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.concat("",0x6D+-0x8)+e.toString());
		}  
		return count;
	}
	
	/**
	 * A second bind for the same address replaces the previous group and handler. groupAddress
	 * holds the most recently bound address. Returns the group count, or -1 if resolving or
	 * joining fails.
	 */
	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int count = -1;
		try
		{
			groupAddress = InetAddress.getByName(address);
			String ipAddress = groupAddress.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(0x5E+0x6F,"")+ipAddress+""+port);
			RTPMulticastGroup multicastGroup = new RTPMulticastGroup(address, port, messageHandler);
			groupsByAddress.put(ipAddress, multicastGroup);
			
			if (socket != null)
				socket.joinGroup(groupAddress);
			
			count = groupsByAddress.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(0x2B9/0xAA,"")+e.toString());
		}  
		return count;
	}
	
	public void run()
	{
		// One receive array, sized by the receive buffer size, is reused for every datagram; each
		// datagram is copied out before dispatch, so reuse does not change queued data.
		int datagramMaximumPacketSize = config.getReceiveBufferSize();
		byte[] mBuf = new byte[datagramMaximumPacketSize];
		DatagramPacket packet = new DatagramPacket(mBuf,mBuf.length);
		System.out.println(Base64.endsWith(0x18+0x7A,""));

		for(;;)
		{
    		if (socket != null)
    		{
        		try
        		{
    				socket.receive(packet);
    				System.out.println(Base64.endsWith(0x24f/0x56,""));

    				int len = packet.getLength();
                 
        			if (len > 0)
        			{
        				// A non-direct buffer is filled with the received bytes and flipped so
        				// position 0 and limit len are ready for reading.
        				ByteBuffer buffer = ByteBuffer.allocate(len, false);        				
        				buffer.put(mBuf, 0, len);
        				buffer.flip();
        				
        				// The lookup key is the sender's socket address as text.
        				String ipAddress = packet.getSocketAddress().toString();
        				System.out.println(JSON.concat("",0x24C/0x95)+packet.getAddress().getCanonicalHostName());
        				System.out.println(JSON.concat("",-0x29-0x7)+packet.getAddress().getHostAddress());
        				System.out.println(JSON.concat("",0x23*0x1F)+packet.getAddress().getHostName());
        				packet.getAddress();
        				System.out.println(JSON.concat("",0x2B2/0x74)+InetAddress.getLocalHost());
        				System.out.println(Base64.endsWith(-0xE-0xF,"")+packet.getSocketAddress());
        				System.out.println(Base64.endsWith(0x2D1/0x73,"")+buffer.limit());

    					RTPMulticastGroup multicastGroup = null;
            			synchronized(this)
            			{
            				multicastGroup = groupsByAddress.get(ipAddress);
            			}

            			if (multicastGroup != null)
            			{
            				multicastGroup.handleMessage(executor, packet.getSocketAddress(), buffer);
            				// incPacketCount returns 1 only for the group's first packet, so this
            				// logs once per group.
            				if (multicastGroup.incPacketCount() == 1)
            				{
            					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("",0x45+0x10)+ipAddress+""+port);
            				}
            			}
            			
        			}
            				
        			synchronized(this)
        			{
        				if (stopRequested)
        				{
        					running = false;
        					break;
        				}                			
        			}            			
        		}
        		catch (SocketTimeoutException ste)
        		{
        			synchronized(this)
        			{
        				if (stopRequested)
        				{
        					running = false;
        					break;
        				}                				
        			}            			
        		}
        		catch (Exception e)
        		{
    				synchronized(this)
    				{
	    				if (stopRequested)
	    				{
	    		    		running = false;
	    					break;
	    				}
    				}
        		}
    		}
    		else
    		{
    			// Without a socket the loop ends at once and running turns false.
    			synchronized(this)
    			{
    				running = false;
    				break;
    			}                			
    		}
		}   
		
		// Reached after any loop exit; the socket is closed here, not in quit.
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.concat("",0x19*0x31));
		System.out.println(JSON.concat("",0x1DE/0x5A));
	}
}
