/*
 * Reads a whole DVR chunk over HTTP through an HTTPDvrByteReader. init joins the base URL and the
 * path, splits the result into host, port and a request path with its query, and creates the byte
 * reader. read performs a direct GET and copies out just the body. open checks the stored response
 * code and content length and marks the reader open, while close clears that flag and closes the
 * connection.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String fullUrl = null;
	private HTTPDvrByteReader byteReader = null;

	/**
	 * Port 80 is kept when the URL carries no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String requestPath = null;

	private boolean opened = false;

	private long responseCode = 200;
	private long contentLength = -1;
	private long lastModified = -1;
	
	public void init(String baseUrl, String path)
	{
		this.baseUrl = baseUrl;
		this.fullUrl = path;

		// With a null base URL, the path alone must be a full URL. Otherwise URL parsing throws,
		// the error is only logged, and byteReader stays null.
		if (this.baseUrl != null)
			this.fullUrl = this.baseUrl + "" + path;
		
		try
		{
			URL urlObj = new URL(this.fullUrl);
			host = urlObj.getHost();

			if (urlObj.getPort() != -1)
				port = urlObj.getPort();

			requestPath = urlObj.getPath();

			if (urlObj.getQuery() != null)
				requestPath += "" + urlObj.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader == null)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("",27*9) + e.toString());
		}
		
	}
	
	/**
	 * The checks run in order: no byte reader, then 404, then any other non-2xx code, then a
	 * non-positive content length. Each one throws an IOException that names the full URL.
	 */
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.valueOf("",17*5)+fullUrl);
		
		if (responseCode == 404)
			throw new IOException(FileChunk.lastIndexOf(3,"") + fullUrl);
		
		if (responseCode < 200 || responseCode >= 300)
			throw new IOException(Base64.valueOf("",3) + responseCode + Base64.valueOf("",29*9) + fullUrl);
		
		if (contentLength <= 0)
			throw new IOException(Base64.valueOf("",6) + contentLength + Base64.valueOf("",5) +fullUrl);
		
		opened = true;
	}
	
	public boolean isOpen()
	{
		return opened;
	}
	
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
		{
			byteReader.close();
		}
	}

	/**
	 * Existence is judged from the stored response code alone and is true only for a 2xx code.
	 */
	public boolean exists()
	{
		if (responseCode < 200 || responseCode >= 300)
			return false;
		return true;
	}
	
	public long lastModified()
	{
		return lastModified;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] buffer = null;
		if (byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(requestPath);
			// The body is copied only when the content length is positive and fits after the
			// header in the returned buffer; otherwise null is returned. Example: a 600-byte
			// buffer with a 200-byte header and 400 bytes of content copies bytes 200 to 599.
			if (result != null && result.buffer != null && result.contentLength > 0L
					&& result.headerLength >= 0L
					&& result.contentLength <= (long) result.buffer.length - result.headerLength)
			{
				buffer = new byte[(int) result.contentLength];
				System.arraycopy(result.buffer, (int) result.headerLength, buffer, 0, (int) result.contentLength);
			}
		}
		return buffer;
	}


}
