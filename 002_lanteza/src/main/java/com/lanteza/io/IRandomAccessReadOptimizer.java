/*
 * addRequest takes a file offset and length, a destination buffer and a start within it. The
 * reader, the buffer size and the context string are each settable.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset);

	public void flushReads();

	public String getContextStr();

	public void setContextStr(String contextStr);

	public int getBufferSize();

	public void setBufferSize(int bufferSize);

	public IRandomAccessReader getReader();

	public void setReader(IRandomAccessReader reader);
}
