package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

/** A session event queued for the threaded handler: its type, message, idle status or exception. */
public class ServerHandlerEvent
{
	/**
	 * All four fields are set only by the constructor, so a queued event does not change; parts an
	 * event does not use stay null.
	 */
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
