/*
 * Messages are collected with addMessage, then serialize writes them in insertion order to the
 * wrapped response's output stream. The close flag reaches that response only when serialize runs.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// The RTSP responses to one request, written in order into the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();
	/**
	 * Can be set at any time while the request is handled; it takes effect only when serialize
	 * runs.
	 */
	private boolean isDidClose = false;

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public List<RTSPResponseMessage> getMessages()
	{
		// Returns the live list, so changes made through it change what serialize writes.
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isDidClose()
	{
		return isDidClose;
	}

	public void setIsDidClose(boolean isDidClose)
	{
		this.isDidClose = isDidClose;
	}

	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
		// Applied after all messages are written; when false, the response's own close flag is
		// left as it was.
		if (isDidClose)
			response.setDidClose(true);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
