/*
 * Thread that receives datagrams from one multicast group and passes each to a message handler.
 * bind only stores settings; the socket is opened and joined inside run, first bound to the group
 * address if configured, otherwise to the port alone. unbind leaves the group and sets
 * stopRequested. The loop checks that flag after every receive, timeout or error, so stopping
 * relies on the socket timeout to wake a blocked receive. When the loop ends, running becomes
 * false and the socket is closed.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * Both flags are read and written only under this object's monitor, shared by the synchronized
	 * methods and the blocks in run.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	
	/**
	 * Counts non-empty packets handed on; only the first one triggers a log line.
	 */
	private AtomicLong packetCount = new AtomicLong();
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}

	/**
	 * stopRequested is set in finally, so the receive loop still stops even when leaving the group
	 * throws.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				 socket.leaveGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.endsWith(26 - -48, "") + e.toString());
		}
		finally
		{
			stopRequested = true;			
		}
	}
	
	/**
	 * Only stores settings; nothing is opened until the thread runs.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.concat("", 28 - 49) + e.toString());
		}		
	}
	
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", 13 - -35) + address + "" + port);
			
			InetAddress ia = InetAddress.getByName(address);

			socket = null;
			
			if (config.isMulticastBindToAddress() && socket == null)
			{
				try
				{
					// A failed address-bound socket is swallowed, and the code falls back to
					// binding the port on every local address.
					socket = new MulticastSocket(new InetSocketAddress(ia, port));
				}
				catch (Exception e) {
				}
			}
			
			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(port);
				}
				catch (Exception e) {
				}
			}
			
			// If both attempts failed, socket is null, and this call throws into the catch below;
			// run then sees the null socket and exits with running false.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// A non-zero timeout makes receive throw SocketTimeoutException periodically, so a
			// stop request is noticed; zero would block until a packet arrives.
			socket.setSoTimeout(config.getMulticastTimeout());

			socket.joinGroup(ia);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.endsWith(7 * 9, "") + e.toString());
		}
	}

	@Override
	public void run()
	{
		openSocket();
		
		final int maxPacketSize = config.getDatagramMaximumPacketSize();
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}

			try
			{
				// Receive a packet
				byte[] buffer = new byte[maxPacketSize];
				DatagramPacket rawMessage = new DatagramPacket(buffer, maxPacketSize);
				socket.receive(rawMessage);

				int nrBytes = rawMessage.getLength();
				// Empty datagrams are skipped and not counted.
				if(nrBytes > 0)
				{
					ByteBuffer bbMessage = ByteBuffer.wrap(buffer, 0, nrBytes);
					handler.handleMessage(rawMessage.getSocketAddress(), bbMessage);
					
					long current = packetCount.incrementAndGet();
					if (current == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(17 * 15, "") + address + "" + port);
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
			catch (SocketTimeoutException e)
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
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {
		}
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.concat("", 63 * 53));
	}
}
