package com.lanteza.wms.client;

/**
 * One use of a counted licence (a transcoder, a stream): taken once as accepted or rejected,
 * valid only while it is held as accepted, and released once.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * Only the first grab counts: a second returns false and keeps the first outcome.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	/**
	 * A grab recorded as rejected is still held, but not valid.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
