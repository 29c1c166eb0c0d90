package com.lanteza.wms.livestreamrecord.model;

/**
 * The thread of a live stream recorder: calls the recorder's work() until it is told to quit, then its workStop().
 */
public class LiveStreamRecorderWorker extends Thread
{
	private static final long WORK_INTERVAL = 50;

	private ILiveStreamRecord recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = false;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
		// running is already true before start(), so running() reads true right after
		// construction.
		this.running = true;
	}

	public void quit()
	{
		quit = true;
		// The interrupt cuts the sleep short, so the loop sees quit without waiting out the 50 ms.
		interrupt();
	}

	public boolean running()
	{
		return running;
	}

	public void run()
	{
		try
		{
			while(!quit)
			{
				recorder.work();
				try
				{
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
				}
			}
			// After quit, work() runs once more before workStop().
			recorder.work();
			recorder.workStop();
		}
		finally
		{
			// Cleared even when work() or workStop() throws.
			running = false;
		}
	}
}
