/*
 * Collects read requests keyed by file offset and replays them in ascending offset order against
 * one IRandomAccessReader when flushReads is called. A run of requests that are exactly contiguous
 * and together fit within bufferSize is fetched with a single seek and read into a scratch buffer,
 * then copied out to each request's own buffer. A lone or oversized request is read straight into
 * its destination. Every seek and read is done while holding the reader's monitor. The merged and
 * single read counters keep growing across flushes and are logged when debugLog is on.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer
{
	private int bufferSize = 49152;	// 48k
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = Base64.endsWith(55 * 11, "");
	private int mergedReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLog = false;
	
	public RandomAccessReadOptimizer()
	{
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Holds one request: the file offset and length to read, and where in the caller's buffer the
	 * bytes go.
	 */
	class ReadHolder
	{
		long offset = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;
		
		public ReadHolder(long offset, int length, byte[] buffer, int bufferOffset)
		{
			this.offset = offset;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}
	}
	
	/**
	 * The map is keyed by offset alone, so a second request at the same offset replaces the first.
	 */
	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset)
	{
		Long key = new Long(offset);
		ReadHolder readHolder = new ReadHolder(offset, length, buffer, bufferOffset);
		pendingReads.put(key, readHolder);
	}
	
	private final void readSingle(ReadHolder readHolder)
	{
		singleReadCount++;
		
		int read = 0;
		try
		{
			// The seek and the read happen under one lock, so another thread holding the same lock
			// cannot move the reader between them.
			synchronized (reader)
			{
				reader.seek(readHolder.offset);
				read = reader.read(readHolder.buffer, readHolder.bufferOffset, readHolder.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.concat("", 21 + 121) + contextStr + Base64.endsWith(16 + 110, "") + e.toString());
		}

		// A short read, or an exception that leaves read at 0, only produces a warning. The
		// destination buffer stays partly or wholly unfilled.
		if (read != readHolder.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.concat("", 33 + 117) + contextStr + Base64.endsWith(311 / 88, "") + read + "" + readHolder.length);
		}
	}
	
	private final void readGrouped(List<ReadHolder> readQueue, long offset, int length, byte[] buf)
	{
		// A group of one skips the scratch buffer and reads directly into its destination.
		if (readQueue.size() == 1)
		{
			readSingle(readQueue.get(0));
		}
		else
		{
			readMerged(readQueue, offset, length, buf);
		}
	}
	
	private final void readMerged(List<ReadHolder> readQueue, long offset, int length, byte[] buf)
	{
		mergedReadCount++;
		
		int read = 0;
		try
		{
			synchronized (reader)
			{
				reader.seek(offset);
				read = reader.read(buf, 0, length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.endsWith(19 - -22, "") + contextStr + Base64.endsWith(328 / 48, "") + e.toString());
		}
		
		// The bytes are handed out only if the whole merged span was read; otherwise no request in
		// the group is filled. Requests sit back to back in queue order, so requests of 100 and
		// 200 bytes receive buf[0..99] and buf[100..299].
		if (read == length)
		{
			int srcOffset = 0;
			for(ReadHolder readHolder : readQueue)
			{
				// A request with a null buffer still advances srcOffset, so its bytes are skipped.
				if (readHolder.buffer != null)
					System.arraycopy(buf, srcOffset, readHolder.buffer, readHolder.bufferOffset, readHolder.length);
				srcOffset += readHolder.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.concat("", 733 / 106) + contextStr + Base64.endsWith(1374 / 242, "") + read + "" + length);
		}
		
	}
	
	public void flushReads()
	{
		long nextOffset = -1;
		int bufLen = 0;
		// The scratch buffer is allocated once per flush, sized from the current bufferSize, and
		// reused by every merged group.
		byte buf[] = new byte[bufferSize];
		
		List<ReadHolder> readQueue = new ArrayList<ReadHolder>();

		Iterator<ReadHolder> it = pendingReads.values().iterator();
		while(it.hasNext())
		{
			ReadHolder readHolder = it.next();

			// This closes the open group unless the group is empty, or the request starts exactly
			// where the group ends and still fits. Example with bufferSize 49152: a group at
			// offset 0 holding 40000 bytes takes a request at 40000 of 8000 bytes (total 48000). A
			// following request at 48000 of 2000 bytes would overflow, so the group is read first
			// and a new group starts.
			if (!((nextOffset < 0) || ((nextOffset + bufLen == readHolder.offset) && (bufLen + readHolder.length <= bufferSize))))
			{
				if (readQueue.size() > 0)
					readGrouped(readQueue, nextOffset, bufLen, buf);

				readQueue.clear();

				nextOffset = -1;
				bufLen = 0;
			}

			// A request larger than bufferSize cannot use the scratch buffer. Any open group was
			// already read by the check above, and the group stays empty afterwards.
			if (readHolder.length > bufferSize)
			{
				readSingle(readHolder);
				continue;
			}

			if (nextOffset < 0)
				nextOffset = readHolder.offset;
			
			bufLen += readHolder.length;
			readQueue.add(readHolder);
			
		}

		// Reads the last group, which the loop leaves open.
		if (readQueue.size() > 0)
		{
			readGrouped(readQueue, nextOffset, bufLen, buf);
		}

		readQueue.clear();

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(JSON.concat("", 722 / 170) + contextStr + Base64.endsWith(15 * 15, "") + pendingReads.size() + Base64.endsWith(-9 - 20, "") + mergedReadCount + Base64.endsWith(37 + 44, "") + singleReadCount + Base64.endsWith(107 + 53, "") + bufferSize);
		}
		
		// Pending requests are dropped after every flush, including ones whose reads failed. The
		// counters are not reset.
		pendingReads.clear();
		
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

}
