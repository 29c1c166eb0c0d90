/*
 * Reads a DVR manifest named relative to an IDvrFileSystem as UTF-8 text. init keeps the file
 * system and the name, exists and length ask the file system, open makes the reader, read fills
 * char buffers and close releases the reader.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a DVR manifest text file of the store's file system.
 */
public class DvrDefaultTextReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	protected Reader reader = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public boolean exists()
	{
		// Asks the file system, so no open is needed first.
		return fileSystem.exists(mediaName);
	}

	public void open() throws IOException
	{
		// Always decodes as UTF-8, whatever the platform default, which is the same charset
		// DvrDefaultTextWriter encodes with.
		reader = new InputStreamReader(new FileInputStream(fileSystem.getAbsolutePath(mediaName)), StandardCharsets.UTF_8);
	}

	public long length()
	{
		// This is the file size in bytes, which for UTF-8 text can be more than the number of
		// chars read: a file holding only é is 2 bytes but 1 char.
		return fileSystem.getSize(mediaName);
	}

	public int read(char[] buffer, int offset, int len) throws IOException
	{
		// Loops until len chars are read or the reader ends, because one Reader.read may return
		// fewer; a short total means end of file.
		int total = 0;
		while (total < len)
		{
			int cnt = reader.read(buffer, offset + total, len - total);
			if (cnt < 0)
				break;
			total += cnt;
		}
		return total;
	}

	public void close()
	{
		try
		{
			// Errors from close are dropped and reader is cleared, so repeating close is harmless.
			if (reader != null)
				reader.close();
		}
		catch (IOException e)
		{
		}
		reader = null;
	}
}
