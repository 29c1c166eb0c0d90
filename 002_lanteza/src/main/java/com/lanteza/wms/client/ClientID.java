package com.lanteza.wms.client;

// hands out the client ids of a vhost, counting up from a start value
public class ClientID
{
	private int nextId = 0;

	public ClientID(int startId)
	{
		this.nextId = startId;
	}

	public synchronized int incClientID()
	{
		int id = nextId++;
		// MAX_VALUE is never handed out: after MAX_VALUE - 1 the count restarts at 1, so 0 comes
		// only as the start value.
		if (nextId == Integer.MAX_VALUE)
			nextId = 1;
		return id;
	}
}
