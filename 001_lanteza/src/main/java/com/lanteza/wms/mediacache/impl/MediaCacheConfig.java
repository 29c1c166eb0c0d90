package com.lanteza.wms.mediacache.impl;

/**
 * The media cache's writer and read-ahead pool sizes and pending request limits, as the server tuning sets them.
 */
public class MediaCacheConfig
{
	/**
	 * Pending sizes are long and pool sizes are int. All of them stay 0 until the tuning sets
	 * them.
	 */
	private long maxPendingWriteRequestSize = 0;
	private long maxPendingReadAheadRequestSize = 0;
	private int cacheWriterPoolSize = 0;
	private int cacheReadAheadPoolSize = 0;

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}
}
