package com.lanteza.io;

// runs its target's I/O on a scheduler thread; waiters on this object are woken when it is idle again
public class IORequest implements IIORequest, Runnable
{
	private final IIOTarget target;
	private int state = STATE_IDLE;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
		// notifyAll runs only on a return to idle, so waiters should loop on getState until it
		// reads idle.
		if (state == STATE_IDLE)
			notifyAll();
	}

	public void run()
	{
		setState(STATE_RUNNING);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// This is in finally so that waiters wake and the request can be queued again even if
			// the target throws.
			setState(STATE_IDLE);
		}
	}
}
