/*
 * Serializes outgoing UDP sends onto an executor: callers queue messages, and at most one `run`
 * drains them in arrival order. The `scheduled` flag, read and changed only under the object
 * monitor, decides whether a new run must be submitted.
 */
package com.lanteza.wms.transport.udp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPSender implements Runnable
{
	class UDPMessage
	{
		public IUDPSender handler = null;
		public byte[] buffer = null;
		public int offset = 0, len = 0;
		
		public UDPMessage(IUDPSender handler, byte[] buffer, int offset, int len)
		{
			super();
			this.handler = handler;
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private long packetCount = 0;
	/**
	 * True while a `run` has been submitted and has not yet found the queue empty.
	 */
	private boolean scheduled = false;
	private List<UDPMessage> messages = new ArrayList<UDPMessage>();
	private Executor executor = null;
	
	public UDPSender(Executor executor)
	{
		super();
		this.executor = executor;
	}

	public long incPacketCount()
	{
		return ++packetCount;
	}
	
	/**
	 * Queues the message and submits this runnable only when no run is pending, so a burst of
	 * sends causes a single executor task.
	 */
	public synchronized void handleMessage(IUDPSender handler, byte[] buffer, int offset, int len)
	{
		messages.add(new UDPMessage(handler, buffer, offset, len));
		if(!scheduled)
		{
			scheduled = true;
			executor.execute(this);
		}
	}
	
	/**
	 * Get runner Executor.
	 */
	public Executor getExecutor()
	{
		return executor;
	}

	/**
	 * Set runner Executor. 
	 */
	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void run()
	{
		while(true)
		{
			UDPMessage message = null;
			synchronized(this)
			{
				if(messages.size() > 0)
					message = messages.remove(0);
				else
				{
					// The flag is cleared inside the same monitor that `handleMessage` uses, so a
					// message added right after this point schedules a fresh run instead of being
					// left in the queue.
					scheduled = false;
					break;
				}
			}

			// The send itself runs outside the monitor, so producers are not blocked while a
			// message is sent.
			if(message != null)
				message.handler.handleSendMessage(message.buffer, message.offset, message.len);
		}
	}
}
