/*
 * Serialises delivery of received UDP messages. Producers queue messages with handleMessage or
 * handleMessages, and the runner schedules itself on the executor only when no run is active, so
 * at most one run drains the queue at a time and messages are handled in the order queued.
 * setExecutor must be called before the first message is queued. Each run handles a batch and then
 * resubmits itself, which lets other executor tasks interleave.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	/**
	 * Pairs a message with the handler that receives it, so one runner can serve many listeners.
	 */
	public class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;

		public UDPMessage(SocketAddress clientSocketAddr, IUDPMessageHandler messageHandlerAdapter, Object message)
		{
			this.socketAddr = clientSocketAddr;
			this.handler = messageHandlerAdapter;
			this.message = message;
		}
	}

	private long packetCount = 0;
	/**
	 * True from the moment a run is scheduled until a run finds the queue empty or a handler
	 * throws; guarded by lock.
	 */
	private boolean isRunning = false;

	private LinkedList<UDPMessage> messages = new LinkedList<UDPMessage>();
	private Executor executor = null;
	
	private Object lock = new Object();

	public UDPRunner()
	{
	}
	
	public long incPacketCount()
	{
		return ++packetCount;
	}

	public void handleMessages(List<UDPMessage> messageList)
	{
		boolean doexec = false;
		synchronized(lock)
		{
			// The queue and the flag change together under the lock, so a message added while a
			// run is finishing is either taken by that run or starts a new one.
			messages.addAll(messageList);
			if (!isRunning)
			{
				isRunning = true;
				doexec = true;
			}
		}
		if (doexec)
		{
			// Called outside the lock, so the lock is not held while the executor accepts the
			// task.
			executor.execute(this);
		}
	}
	
	public void handleMessage(SocketAddress socketAddr, IUDPMessageHandler messageHandlerAdapter, Object message)
	{
		UDPMessage udpMessage = new UDPMessage(socketAddr, messageHandlerAdapter, message);
		boolean doexec = false;
		synchronized(lock)
		{
			messages.add(udpMessage);
			if (!isRunning)
			{
				isRunning = true;
				doexec = true;
			}
		}
		if (doexec)
		{
			executor.execute(this);
		}
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void run()
	{
		int messageCount = 0;
		boolean reschedule = false;
		while (true)
		{
			UDPMessage udpMessage = null;
			synchronized(lock)
			{
				if (!messages.isEmpty())
				{
					// hand the rest of the queue to a fresh run after a batch
					if (messageCount > 50)
					{
						// Reached after 51 messages in this run, because the check happens before
						// each take; isRunning stays true so producers don't schedule a second run
						// meanwhile.
						reschedule = true;
						break;
					}
					udpMessage = messages.remove();
				}
				else
				{
					// Cleared under the same lock as the emptiness check, so a producer that adds
					// afterwards sees false and schedules a new run.
					isRunning = false;
					break;
				}
			}

			if (udpMessage != null)
			{
				try
				{
					udpMessage.handler.handleMessage(udpMessage.socketAddr, udpMessage.message);
				}
				catch (RuntimeException e)
				{
					// stop running, so that the next message schedules a run again
					synchronized(lock)
					{
						isRunning = false;
					}
					// The exception propagates to the executor; messages still queued wait until
					// the next handleMessage call schedules a run.
					throw e;
				}
				messageCount++;
			}
		}
		if (reschedule)
		{
			executor.execute(this);
		}
	}
}
