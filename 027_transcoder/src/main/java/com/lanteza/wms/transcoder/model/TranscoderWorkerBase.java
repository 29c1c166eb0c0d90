/*
 * Shared scheduling and state for transcoder workers. init takes the handler thread pool, session,
 * native session and native handle from the LiveStreamTranscoder. runIfNeeded submits the worker
 * to that pool only when it is idle and the subclass reports waiting work. isRunning, active and
 * frameCount are read and written under lock, which subclasses replace after super.init with a
 * session-level lock shared with other workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.vhost.ThreadPool;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected boolean isRunning = false;
	/**
	 * Subclasses reassign this in their init, so getLock returns whichever monitor is current at
	 * the time of the call.
	 */
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected int maxCycleCount = 20;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession					transcodingSession = null;
	protected TranscoderSessionNative				nativeSession = null;
	protected long									nativeObj = 0L;
	protected boolean								active = true;
	protected long									frameCount = 0L;
	protected String								contextStr = com.lanteza.util.Base64.endsWith(56 + 68, "");
	
	/**
	 * @return the contextStr
	 */
	public String getContextStr() {
		return contextStr;
	}
	
	/**
	 * Called by runIfNeeded while lock is held; subclasses return false when inactive or when
	 * their queue is empty.
	 */
	protected abstract boolean isWorkWaiting();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = this.transcodingSession.getNativeSession();
		this.nativeObj = this.transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if (this.transcodingSession != null)
			this.transcodingSession.doNativeLogging();
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return this.isRunning;
		}
	}
	
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			// The check and the set happen in one critical section, so concurrent producers submit
			// the worker only once; run() must clear isRunning under the lock before exiting, or
			// no later run can be scheduled.
			if (this.isRunning == false && this.isWorkWaiting())
			{
				this.isRunning = true;
				this.threadPool.execute((Runnable)this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}
	
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
	public void setThreadPool(ThreadPool threadPool)
	{
		this.threadPool = threadPool;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}
	}

	/**
	 * Returns isRunning so the caller can tell whether a run may still be in progress after
	 * deactivation.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			return isRunning;
		}
	}
	
	public long incFrameCount()
	{
		synchronized(lock)
		{
			// Post-increment, so the first call returns 0 and leaves the count at 1.
			return frameCount++;
		}
	}
	
	public long getFrameCount()
	{
		synchronized(lock)
		{
			return frameCount;
		}
	}
	
	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}
	
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// Becomes true once at least one frame has been counted, including through
			// setFrameCount.
			return frameCount>0;
		}
	}
	
	
}
