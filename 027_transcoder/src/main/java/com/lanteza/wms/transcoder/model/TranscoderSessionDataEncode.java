package com.lanteza.wms.transcoder.model;

/** One data encode of a transcoder session (one destination). */
public class TranscoderSessionDataEncode
{
	private String name = null;
	/**
	 * Its own lock by default. setLock replaces it, for example so that encodes share one lock.
	 */
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
