/*
 * Declares how an HTTP response is written: its code, headers, body stream and HEAD-response flag.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setResponseCode(int responseCode);
	public OutputStream getOutputStream();
	public void setHeader(String name, String value);
	public void removeHeader(String name);
	public int getHeaderSize();
	public void setHeadResponse(boolean headResponse);
	public boolean isHeadResponse();
}
