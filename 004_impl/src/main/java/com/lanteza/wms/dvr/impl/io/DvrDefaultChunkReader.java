/*
 * Reads a chunk file named relative to an IDvrFileSystem. init keeps the file system and the name,
 * open makes a stream on the resolved absolute path, read fills caller buffers and close releases
 * the stream. read needs a prior open.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a DVR chunk file of the store's file system.
 */
public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	protected InputStream in = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public void open() throws IOException
	{
		in = new FileInputStream(fileSystem.getAbsolutePath(mediaName));
	}

	/**
	 * The size comes from the file system, not from the open stream, so it does not depend on
	 * open.
	 */
	public long length()
	{
		return fileSystem.getSize(mediaName);
	}

	public int read(byte[] buffer, int offset, int len) throws IOException
	{
		// Loops because one InputStream.read may return fewer bytes than asked. The total is short
		// only at end of file: asking for 1000 bytes with 600 left returns 600, and the next call
		// returns 0.
		int total = 0;
		while (total < len)
		{
			int cnt = in.read(buffer, offset + total, len - total);
			if (cnt < 0)
				break;
			total += cnt;
		}
		return total;
	}

	public void close()
	{
		// Errors from close are dropped and in is cleared afterwards, so a second close does
		// nothing more.
		try
		{
			if (in != null)
				in.close();
		}
		catch (IOException e)
		{
		}
		in = null;
	}
}
