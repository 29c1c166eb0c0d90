package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// runs a client's RTMP requests after the handshake: reads the chunks into functions, then calls them;
// as a task of the vhost pool it works off the data that Client.addRequestData queued
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Parses the chunks in the given buffer range into functions, then runs them; the client is
	 * touched after each of the two steps.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int length)
	{
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, length, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
		client.touch();
	}

	public void run()
	{
		synchronized(this)
		{
			// Stored under the lock so getThread sees the thread running this worker.
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData data;
				// Client.addRequestData queues under this lock: an empty queue and running=false go together
				synchronized(this)
				{
					data = client.getNextRequestData();
					if (data == null)
					{
						running = false;
						return;
					}
				}
				// Processing runs outside the lock, so addRequestData can queue more data
				// meanwhile; the loop picks it up next.
				processNextReq(client.getVHost(), client, data.getData(), data.getData().position(), data.getRecvBytes());
			}
		}
		finally
		{
			// Clears the thread and running also when processing throws, so isRunning never stays
			// true after an exception.
			synchronized(this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
