package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// the buffers of one response that go out together, carried as a write's extra, with their total size
public class FastMinaMessage
{
	private List<ByteBuffer> bodyList;
	private int size;

	/**
	 * size is stored as given, not summed from bodyList; callers keep the two in step.
	 */
	public FastMinaMessage(List<ByteBuffer> bodyList, int size)
	{
		this.bodyList = bodyList;
		this.size = size;
	}

	public List<ByteBuffer> getBodyList()
	{
		return bodyList;
	}

	public int getSize()
	{
		return size;
	}
}
