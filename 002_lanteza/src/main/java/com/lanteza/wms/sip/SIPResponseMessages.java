/*
 * Holds SIP response messages for one RtmpResponseMessage. serialize hands each message that
 * response's output stream in insertion order, and toString joins the messages' own text the same
 * way.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// The SIP responses to one request, written in order into the connection's response
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();
	private boolean isDidClose = false;

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public List<SIPResponseMessage> getMessages()
	{
		// This is the live list, so anything added through it is also serialized.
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
		for (SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
		// The close flag is passed on only after every message is written, and only when true, so
		// false never clears the response's flag.
		if (isDidClose)
			response.setDidClose(true);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
