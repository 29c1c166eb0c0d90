package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

// a client connected to a shared object, and the shared object version it last received
public class SharedObjectClient
{
	private IClient client = null;
	/**
	 * Stays 0 until setVersion is called.
	 */
	private int version = 0;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
