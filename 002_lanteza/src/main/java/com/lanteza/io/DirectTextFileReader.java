/*
 * Reads characters from a text file located at basePath joined with mediaName. init builds the
 * File and its absolute path, open creates a FileReader on it, and read and ready pass through to
 * that reader until close releases it. All access to the reader is synchronized on fileLock.
 * Unlike the byte reader, I/O errors from read and ready are thrown to the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> ownClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	/**
	 * Guards fileReader in open, close, isOpen, read and ready.
	 */
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;

		// The path is built directly from basePath and mediaName; the stream is stored but not
		// used to resolve it.
		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				close();
			// FileReader decodes using the platform default charset.
			fileReader = new FileReader(file);
		}

	}

	@Override
	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}

	public boolean isOpen()
	{
		boolean ret = false;
		synchronized (fileLock)
		{
			ret = fileReader != null;
		}
		return ret;
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(15 * 57, ";9*.\u00163979)$&yd")+e.toString());
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// Returns 0 on an exception; File.length also gives 0 for a missing file.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("q{qguj9$", -54 - 45)+e.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public int read(char[] cbuf, int off, int size) throws IOException
	{
		synchronized (fileLock)
		{
			// Returns 0 when closed. When open, the FileReader result is passed through unchanged,
			// so -1 marks the end of the file.
			if (fileReader == null)
				return 0;
			
			return fileReader.read(cbuf, off, size);
		}
	}

	@Override
	public boolean ready() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return false;
			
			return fileReader.ready();
		}
	}

}
