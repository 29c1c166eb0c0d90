/*
 * Writes text to a file located at basePath joined with mediaName. init builds the File, and open
 * creates a FileWriter that either truncates or appends according to the append flag. The char and
 * String writes go to that writer until close flushes and releases it. The writer is guarded by
 * fileLock. Write failures are logged and swallowed, and writes made while closed are silently
 * dropped, so callers get no signal that text was lost.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> ownClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Read only when open runs, so setAppend must be called before open to take effect; with
	 * false, open empties an existing file.
	 */
	protected boolean append = false;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;

		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}


	@Override
	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			// Reopening closes the current writer first; close takes the same lock, which this
			// thread can re-enter.
			if (fileWriter != null)
				close();
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}

	}

	@Override
	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			// FileWriter buffers text, and closing it flushes that text, so writes since open may
			// not reach the file until close.
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	public boolean isOpen()
	{
		boolean ret = false;
		synchronized (fileLock)
		{
			ret = fileWriter != null;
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
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("ao|d\\}w}s\u007fr|#:", -50 - -63)+e.toString());
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(15 - 39, "$,$,8%to")+e.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	// Byte writes are ignored; this writer only handles text.
	@Override
	public void write(byte[] bytes, int off, int size)
	{
	}


	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#isAppend()
	 */
	@Override
	public boolean isAppend()
	{
		return append;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#setAppend(boolean)
	 */
	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#write(char[])
	 */
	@Override
	public void write(char[] cbuf) throws IOException
	{
		// Writes the whole array. A null array throws here, before the lock is taken, because
		// cbuf.length is read first.
		write(cbuf, 0,cbuf.length);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#write(char[], int, int)
	 */
	@Override
	public void write(char[] cbuf, int off, int size) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				// When closed, nothing is written and no error is reported.
				if (fileWriter != null)
					fileWriter.write(cbuf, off, size);
			}
		}
		catch (Exception e)
		{
			// The exception is logged and printed but not rethrown, so the declared IOException
			// never reaches the caller from here.
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("Ig}urfGqmbQqu\u007fLntjz2o51-1#}h", 41 + 4)+e.toString());
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#write(java.lang.String)
	 */
	@Override
	public void write(String str) throws IOException
	{
		// Writes the whole string through the offset form, so it follows the same locking and
		// error handling.
		write(str,0,str.length());
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#write(java.lang.String, int, int)
	 */
	@Override
	public void write(String str, int off, int size) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(-48 - -64, "Tx`vwaBr`m\\rpxImiugq*rtn|l0+")+e.toString());
			e.printStackTrace();
		}
	}


}
