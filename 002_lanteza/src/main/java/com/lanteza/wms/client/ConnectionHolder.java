package com.lanteza.wms.client;

/**
 * One counted connection of a client (or of a session without one): its transport type and whether
 * it was counted as accepted or rejected, so that it is counted once and released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	/**
	 * Stays 0 until setConnectionType is called.
	 */
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/** Marks the connection counted (accepted or not); false if it already was. */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		// The accepted flag is recorded only by the first grab.
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/** Releases the count: {was counted, was accepted}. */
	public synchronized boolean[] releaseConnection()
	{
		// Returns the state before clearing, so only the first release after a grab reports it was
		// counted; a second release gives {false, false}.
		boolean[] ret = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}
}
