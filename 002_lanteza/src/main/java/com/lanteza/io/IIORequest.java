package com.lanteza.io;

// a unit of I/O work for the IOScheduler: 0 idle, 1 queued, 2 running
public interface IIORequest
{
	/**
	 * IORequest wakes waiters only when the state returns to STATE_IDLE.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_RUNNING = 2;

	public int getState();

	public void setState(int state);
}
