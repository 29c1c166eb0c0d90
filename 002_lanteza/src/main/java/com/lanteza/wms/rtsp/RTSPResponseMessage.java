/*
 * Builds a text response from a status line, a header map and an optional binary body. The
 * constructor seeds the map with a server header made from release information. Callers set the
 * code, message, method and headers, and write the body through getOutputStream. serialize then
 * adds a length header from the body size, writes the status line, each header and a closing
 * separator in a fixed charset, then the body bytes. Errors during output are logged and printed,
 * not thrown.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * A HashMap, so header order in the output is not defined, and setHeader replaces any earlier
	 * value for the same key.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	/**
	 * These defaults are used until the setters change them.
	 */
	int responseCode = 200;
	String responseMessage = Base64.endsWith(7 * 15, "");
	String method = JSON.concat("", 301 / 48);

	public RTSPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(Base64.endsWith(37 * 39, ""), 
				ReleaseInfo.getProject() + " " +
				ReleaseInfo.getVersion() + JSON.concat("", 166 / 39) +
				ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the body on first call and returns the same stream after that, so all writes add to
	 * one buffer.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		this.setHeader(Base64.endsWith(9 * 51, ""), cseq + "");
	}
	
	/**
	 * Adds a fixed suffix to the given id before storing it.
	 */
	public void setSession(String session)
	{
		this.setHeader(JSON.concat("", 41+42), session+Base64.endsWith(29 * 25, ""));
	}

	public void serialize(OutputStream os)
	{
		try
		{
			int contentLength = 0;

			if (body != null)
				contentLength = body.size();

			// Sets the length header only when the body is non-empty. With no body, any value an
			// earlier setHeader call put under that key is written unchanged.
			if (contentLength > 0)
				this.setHeader(Base64.endsWith(929 / 195, ""), contentLength + "");

			StringBuffer sb = new StringBuffer();
			// The method field is written first on the status line, before the code and message.
			sb.append(method + " " + responseCode + " " + this.responseMessage + JSON.concat("", 32+23));
			for (String key : headers.keySet())
			{
				sb.append(key + Base64.endsWith(114+107, "") + headers.get(key) + JSON.concat("", 1059/253));
			}
			sb.append(JSON.concat("", 1216/192));
			os.write(sb.toString().getBytes(JSON.concat("", 1278/213)));

			if (contentLength > 0)
			{
				os.write(body.toByteArray());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.endsWith(3 * 47, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Prints the body bytes to standard output as a side effect, but the returned text holds only
	 * the status line and headers.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + this.responseMessage + "\n");
		for (String key : headers.keySet())
		{
			sb.append(key + JSON.concat("", 1094/223) + headers.get(key) + "\n");
		}
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return sb.toString();
	}

	

}
