package com.lanteza.wms.client;

// the common face of the connection, licence and simple counters
public abstract class ConnectionCounterBase
{
	/**
	 * Each subclass defines what it counts; only these four values are exposed.
	 */
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();
}
