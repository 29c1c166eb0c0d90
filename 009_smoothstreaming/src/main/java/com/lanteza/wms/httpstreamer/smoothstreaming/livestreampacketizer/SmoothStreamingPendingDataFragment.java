package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A data track fragment waiting for its read-ahead fragments
 */
public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 means no start time has been set.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
