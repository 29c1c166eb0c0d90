/*
 * Adapts an RtmpResponseMessage to the HTTP response model. Every setter and getter here delegates
 * to the wrapped message. The constructor sets up minimal headers on that message. toString
 * reports the response code and body length, and adds a content range only for partial-content
 * responses.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.Iterator;
import java.util.Map;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{	
		this.resp = resp;
		resp.initHeadersMinimal();
	}
	
	public void setContentLength(long len)
	{
		// The length is forced on the message rather than taken from the body.
		resp.setForcedContentLength(len);
	}

	public void setProtocolStr(String protocolStr)
	{
		resp.setProtocolStr(protocolStr);
	}

	public void setSendHeader(boolean sendHeader)
	{
		resp.setSendHeader(sendHeader);
	}
	
	public boolean isSendHeader()
	{
		return resp.isSendHeader();
	}

	public void setSendBody(boolean sendBody)
	{
		resp.setSendBody(sendBody);
	}
	
	public boolean isSendBody()
	{
		return resp.isSendBody();
	}

	public void setForcedContentLength(int forcedContentLength)
	{
		resp.setForcedContentLength(forcedContentLength);
	}

	public long getForcedContentLength()
	{
		return resp.getForcedContentLength();
	}
	
	@Override
	public String toString()
	{
		String contentRangeStr = ""; 
		// Only a 206 partial-content response searches the headers for a range entry; any other
		// code leaves the range text empty.
		if (resp.getResponseCode() == 206)
		{
			Iterator<Map.Entry<String,String>> it = resp.getHeaders().entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String,String> entry = it.next();
				if (entry.getKey() != JSON.concat("", 59 * 3))
					continue;
				contentRangeStr = Base64.endsWith(53 + 121, "") + entry.getValue();
				// Stops at the first matching header.
				break;
			}
		}
		return String.format(JSON.concat("", 25 * 41),resp.getResponseCode(), resp.getBodyLength(), contentRangeStr); 
	}
}
