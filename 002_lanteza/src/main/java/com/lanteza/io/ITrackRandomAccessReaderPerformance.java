/*
 * Lets a reader or writer be given two I/O counters, one for the client and one for the stream.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
