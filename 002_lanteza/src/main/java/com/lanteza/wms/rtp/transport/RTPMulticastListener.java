/*
 * Thread that owns one multicast socket for a single group address and port, and either receives
 * datagrams or sends queued ones. bind must run before the thread starts, since run relies on the
 * stored config, handler, address, port and mode. run opens and joins the socket, opens a session
 * with the handler and loops until unbind sets stopRequested; it then reports sessionClosed and
 * closes the socket. With transportMode 2, write queues datagrams that the loop sends to the
 * group. In other modes, received datagrams go to udpRunner, and queued sends are flushed after
 * each receive or timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{

	/**
	 * The buffer is stored by reference, so the caller must not change it until flushSendQueue has
	 * sent it.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;		
		public SocketAddress destination = null;
	}

	/**
	 * Becomes false only when run leaves its loop; isRunning reads it under the object lock.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	/**
	 * Read only in openSocket, so setTimeToLive affects the socket only if called before the
	 * thread starts; interfaceAddress follows the same rule.
	 */
	private int timeToLive = 0x3f;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	// 2 = send-only socket, anything else receives
	private int transportMode = 1;
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContext = "";
	
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}

	/**
	 * Leaves the group and logs the counters, but does not close the socket. stopRequested is set
	 * in finally even if leaving fails. run notices it only after its next receive, timeout or
	 * one-second wait, and then closes the socket.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));

			long receivedCount = receivedPackets.get();
			long sentCount = sentPackets.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("",-0x5- -0x2)+loggingContext+Base64.endsWith(0x15*0x1B,"")+address+""+port+Base64.endsWith(-0x20-0xFFFFFFD3,"")+sentCount+JSON.concat("",0x19*0x3F)+receivedCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(0x1c+0x23,"")+e.toString());
		}
		finally
		{
    		stopRequested = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores its arguments; the socket is opened later, by run on the listener thread.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int transportMode)
	{
		try
		{
    		this.config = config;
    		this.messageHandler = messageHandler;
    		this.address = address;
    		this.port = port;
    		this.transportMode = transportMode;
    		this.udpRunner.setExecutor(executor);
    		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(0x4c6/0xc9,"")+e.toString());
		}
	}
	
	/**
	 * Send mode uses an unbound MulticastSocket. Receive mode first tries binding to the group
	 * address when the config asks for it, then falls back to binding on the port alone. Creation
	 * errors are swallowed; if no socket results, the first setter below throws, the error is
	 * logged, and run sees a null socket and ends.
	 */
	private final void openSocket()
	{
		try{
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(0x8 - -12,"")+loggingContext+Base64.endsWith(0x48+0x45,"")+address+""+port);
			groupAddress = InetAddress.getByName(address);
			socket = null;
			
			if (transportMode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e) {}
				}
			}
			else
			{
	    		if (config.isMulticastBindToAddress() && socket == null)
	    		{
	    			try
	    			{
	    				socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
	    			}
	    			catch (Exception e) {}
	    		}    		
	
	    		if (socket == null)
	    		{
	    			try
	    			{
	    				socket = new MulticastSocket(port);
	    			}
	    			catch (Exception e) {}
	    		}
			}
			
			
			// Options are applied before joining, and the time-to-live here is the current
			// timeToLive field.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
    		
    		// When set, interfaceAddress selects the interface used for outgoing multicast.
    		if (interfaceAddress != null)
    		{
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(-0x2D+0x35,"")+interfaceAddress.toString());
    			socket.setInterface(interfaceAddress);
    		}
    		
    		// setup supplemental address
    		String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
    		// If the config names an interface address, the group is joined on that interface's
    		// NetworkInterface; otherwise the default interface is used.
    		if (multicastInterfaceAddress != null)
    		{
    			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
    			SocketAddress saddr = new InetSocketAddress(groupAddress, port);
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.endsWith(0x3c9/0x90,"")+saddr.toString()+""+networkInterface.toString());
    			socket.joinGroup(saddr, networkInterface);
    		}
    		else
    		{
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.concat("",0x2D+0x6E)+groupAddress.toString());
    			socket.joinGroup(groupAddress);
    		}
    		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(-0xB-0x21,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Callable from any thread. notify wakes the send loop so it need not wait out its one-second
	 * timeout.
	 */
	public void write(byte[] data, int offset, int len, SocketAddress socketAddr)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = data;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = socketAddr;
		
		synchronized(sendQueue)
		{
			sendQueue.add(sendMessage);
			sendQueue.notify();
		}		

	}
	
	/**
	 * Moves the queue into a local list under the lock, so socket sends happen without blocking
	 * writers. Each message goes to groupAddress and port. sentPackets is counted before each
	 * send, and send failures are dropped.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> _sendQueue = null;
		
		synchronized(sendQueue)
		{
			if (sendQueue.size()>0)
			{
				_sendQueue = new ArrayList<SendMessage>();
				_sendQueue.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (_sendQueue == null)
			return;
		
		for(SendMessage sendMessage : _sendQueue)
		{
			try
			{
				sentPackets.incrementAndGet();
				DatagramPacket datagramPacket = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupAddress, port);
				socket.send(datagramPacket);
			}
			catch (Exception e)
			{
			}
		}
		
	}
	
	public void run()
	{
		// On return, socket may be null if openSocket failed.
		openSocket();		
		RTPMulticastTransportSession multicastTransportSession = new RTPMulticastTransportSession();
		multicastTransportSession.init(this);
		messageHandler.sessionOpened(multicastTransportSession);
		
			if (socket != null)
			{
    			if (transportMode == 2)
    			{
    				// Waits at most 1 s when the queue is empty, so stopRequested is checked at
    				// least once a second.
    				for(;;)
    				{
    					try
    					{
    						synchronized(sendQueue)
    						{
    							if (sendQueue.size()<=0)
    								sendQueue.wait(1000);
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
    					flushSendQueue();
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
            		// A new array is allocated per receive because ByteBuffer.wrap shares it with
            		// udpRunner, which may still be using the previous datagram.
            		int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
            		for(;;)
            		{
            			try
            			{
            				byte[] mBuf = new byte[datagramMaximumPacketSize];
            				DatagramPacket packet = new DatagramPacket(mBuf,mBuf.length);
            				socket.receive(packet);
            				
            				int len = packet.getLength();
            				 
                			if (len > 0)
                			{
	        					ByteBuffer buffer = ByteBuffer.wrap(mBuf, 0, len);
	        					udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, buffer);
	        					// Logs only on the first received packet.
	        					if (receivedPackets.incrementAndGet() == 1)
	        						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(0x359/0xe2,"")+address+""+port);
                			}                		
            				
                    		flushSendQueue();
                    		synchronized(this)
                    		{
                    			if (stopRequested)
                    			{
                    				running = false;
                    				break;
                    			}
                    		}
    					}
                		catch (SocketTimeoutException e)
                		{
                    		flushSendQueue();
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
    			}
			}
			else
			{
				synchronized(this)
    			{
					running = false;
    			}
			}
		
		// Runs on every exit path from the loop, so the handler always gets sessionClosed for the
		// session it opened.
		try
		{
			if (multicastTransportSession != null)
				messageHandler.sessionClosed(multicastTransportSession);
			
			multicastTransportSession = null;
			
			if (socket != null)
			{
				socket.close();
			}
			
		}
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.concat("",0x57-0x37));
	}
	
	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContext;
	}

	public void setLoggingContextStr(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
	
}
