package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// one block of received data that a client's worker processes in turn
public class RequestData
{
	private ByteBuffer data;
	private int recvBytes;
	private int rxSendBuffers;
	private List messages;

	public RequestData(ByteBuffer data, int recvBytes, int rxSendBuffers, List messages)
	{
		this.data = data;
		this.recvBytes = recvBytes;
		this.rxSendBuffers = rxSendBuffers;
		this.messages = messages;
	}

	public ByteBuffer getData()
	{
		return data;
	}

	public int getRecvBytes()
	{
		return recvBytes;
	}

	public int getRxSendBuffers()
	{
		return rxSendBuffers;
	}

	public List getMessages()
	{
		return messages;
	}
}
