/*
 * Serializes delivery of queued multicast messages for one group onto an executor. handleMessage
 * appends a message and, if no drain is running, submits this object to the executor. run then
 * removes messages in FIFO order under the lock and calls the handler outside it. The draining
 * flag keeps at most one run submitted per group, so this group's handler receives messages one at
 * a time and in arrival order.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class RTPMulticastGroup implements Runnable
{

	class MulticastMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		
		public MulticastMessage(SocketAddress socketAddr, Object message)
		{
			this.socketAddr = socketAddr;
			this.message = message;
		}
	}
	
	private String ipAddress = null;
	private int port = 0;
	private long packetCount = 0;
	private IUDPMessageHandler handler = null;
	/**
	 * True while a run task is submitted or active; it is read and written only under this
	 * object's lock.
	 */
	private boolean draining = false;
	
	private List<MulticastMessage> pendingMessages = new ArrayList<MulticastMessage>();
	
	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.ipAddress = address;
		this.port = port;
		this.handler = handler;
	}
	
	/**
	 * Returns the updated count, so the first call returns 1, which callers use to detect the
	 * first packet.
	 */
	public long incPacketCount()
	{
		packetCount += 1;
		return packetCount;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}

	public IUDPMessageHandler getHandler()
	{
		return handler;
	}
	
	/**
	 * Queuing and the draining check share one lock, so a message added while run is finishing is
	 * either seen by that run or triggers a new submission.
	 */
	public synchronized void handleMessage(Executor executor, SocketAddress socketAddr, Object message)
	{
		this.pendingMessages.add(new MulticastMessage(socketAddr, message));
		if (!draining)
		{
			draining = true;
			executor.execute(this);
		}
	}

	public void run()
	{
		MulticastMessage mcastMessage = null;
		
		for(;;)
		{
			synchronized(this)
			{
				// Clears draining under the same lock as the emptiness check, so a concurrent
				// handleMessage cannot be left without a drain.
				if (this.pendingMessages.size() <= 0)
				{
					draining = false;
					break;
				}
				mcastMessage = this.pendingMessages.remove(0);
			}
			
			if (mcastMessage != null)
			{
				try
				{
					handler.handleMessage(mcastMessage.socketAddr, mcastMessage.message);
				}
				catch (RuntimeException e)
				{
					// stop draining, so that the next message is handed to the executor again
					synchronized(this)
					{
						draining = false;
					}
					// Messages still queued stay there until the next handleMessage call submits a
					// new run.
					throw e;
				}
			}
		}
		
	}
	
}
