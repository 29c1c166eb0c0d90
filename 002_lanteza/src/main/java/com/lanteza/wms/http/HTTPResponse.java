/*
 * Passes HTTP response calls through to an RtmpResponseMessage, and also holds a HEAD-response
 * flag.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

// the HTTP view of a response message on an HTTP host port
public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage resp = null;
	protected boolean headResponse = false;

	/**
	 * Leaves resp null; every delegating method below dereferences it, so a subclass using this
	 * constructor must set resp before any of them is called.
	 */
	protected HTTPResponse()
	{
	}

	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
	}

	public RtmpResponseMessage getRTMPResponse()
	{
		return resp;
	}

	public void setResponseCode(int responseCode)
	{
		resp.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		resp.removeHeader(name);
	}

	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}

	public void setHeadResponse(boolean headResponse)
	{
		// Only this object stores the flag; it is not passed on to resp.
		this.headResponse = headResponse;
	}

	public boolean isHeadResponse()
	{
		return headResponse;
	}
}
