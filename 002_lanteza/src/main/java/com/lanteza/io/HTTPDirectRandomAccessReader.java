/*
 * Serves media reads from a URL over HTTP. init builds the URL from the stream name, an optional
 * prefix from the media reader properties and, when needed, the extension. It then issues a HEAD
 * through HTTPByteReader and stores the status, length and modification time. open checks those
 * stored values, and read asks the byte reader for each range starting at the inherited pos,
 * copying the body after the response header into the caller's buffer.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;

	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	
	private boolean opened = false;
	/**
	 * httpStatus starts at 200 and contentLength at -1. So if no HEAD result is stored, exists()
	 * reports true while open() fails on the length check.
	 */
	private long httpStatus = 200;

	private long contentLength = -1;
	private long lastModifiedTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String fullName, String extension)
	{
		super.init(appInstance, stream, name, fullName, extension);
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(Base64.endsWith(4 + 93, ""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}

		boolean appendExtension = false;

		// The extension is appended when lastDot is negative or lies before lastQuestionMark.
		int lastQuestionMark = fullName.lastIndexOf("");
		int lastDot = fullName.lastIndexOf("");
		if (lastDot < 0)
			appendExtension = true;
		else if (lastQuestionMark >= 0 && lastDot < lastQuestionMark)
			appendExtension = true;
		
		if (appendExtension)
			fullName = fullName + "" + extension;
		
		url = fullName;
		if (urlPrefix != null)
			url = urlPrefix + "" + fullName;

		try
		{
			URL urlObj = new URL(url);
			
			if (urlObj != null)
			{
				host = urlObj.getHost();
				// The port stays 80 when the URL gives none, since getPort returns -1 in that
				// case.
				if (urlObj.getPort() != -1)
					port = urlObj.getPort();
				
				path = urlObj.getPath();
				
				if (urlObj.getQuery() != null)
					path += "" + urlObj.getQuery();
				
				byteReader = new HTTPByteReader(host, port);
				if (byteReader != null)
				{
					// head returns the status, content length and modification time, in that
					// order.
					long[] headData = byteReader.head(path);
					if (headData != null)
					{
						httpStatus = headData[0];
    					contentLength = headData[1];
    					lastModifiedTime = headData[2];
    				}
				}
			}

		}
		catch (Exception e)
		{
			// Any URL or connection error is only logged. byteReader may stay null, which open
			// then reports as an IOException.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(JSON.concat("", -46 - -59)+e.toString());
		}

	}
	
	@Override
    public void open() throws IOException
    {
		// The checks run in order: no reader, then 404, then any other non-2xx status, then a
		// non-positive length.
		if (byteReader == null)
			throw new IOException(Base64.endsWith(56 + 100, "")+url);
		else if (httpStatus == 404)
			throw new IOException(Base64.endsWith(36 + 89, "")+url);
		else if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(Base64.endsWith(886 / 168, "")+httpStatus+Base64.endsWith(69 + 109, "")+url);
		else if (contentLength <= 0)
			throw new IOException(Base64.endsWith(1207 / 195, "")+contentLength+Base64.endsWith(-62 - 47, "")+url);
		opened = true;
    }

	@Override
    public boolean isOpen()
    {
		return opened;
    }
	
    @Override
    public void close() throws IOException
    {
    	opened = false;
    	if (byteReader != null)
    		byteReader.close();
    }

    @Override
    public boolean exists()
    {
    	if (httpStatus >= 200 && httpStatus < 300)
    		return true;
    	
    	return false;
    }

    @Override
    public long lastModified()
    {
        return lastModifiedTime;
    }
      
    @Override
    public long length()
    {
    	return contentLength;
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
    {
		int totalRead = 0;

		if (opened && byteReader != null)
		{
			long endRange = pos + length;
			
			// Clamps to what remains: contentLength 1000, pos 900 and length 200 give length 100.
			// At or past the end, length is zero or less and nothing is read.
			if (endRange > contentLength)
				length = ((int)(contentLength - pos));
				
			if (length > 0)
			{
				HTTPByteReaderResult result = byteReader.read(path, pos, length);
				
				if (result != null && result.buffer != null && result.contentLength > 0)
				{
					// The copy is bounded by the reported body length, the requested length and
					// the bytes actually held after the header. pos advances only by what was
					// copied.
					long copyLength = Math.min(result.contentLength, length);
					copyLength = Math.min(copyLength, result.buffer.length - result.headerLength);
					if (result.headerLength >= 0 && copyLength > 0)
					{
						System.arraycopy(result.buffer, (int) result.headerLength, buffer, offset, (int) copyLength);
						pos += copyLength;
						totalRead += copyLength;
					}
				}
			}
		}

		return totalRead;
    }

	
}
