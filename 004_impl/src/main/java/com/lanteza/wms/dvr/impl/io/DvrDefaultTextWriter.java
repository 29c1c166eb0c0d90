/*
 * Writes a DVR manifest as text to a file named relative to an IDvrFileSystem. init keeps the file
 * system and the name, setAppend chooses between truncating and appending, open makes the UTF-8
 * writer, write adds text and close flushes and ends it.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a DVR manifest as a UTF-8 text file of the store's file system.
 */
public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	/**
	 * False by default, so open truncates an existing file; set it to true before open to add to
	 * the end instead.
	 */
	protected boolean append = false;
	protected Writer writer = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// append is read only here, so calling setAppend after open takes effect at the next open.
		writer = new OutputStreamWriter(new FileOutputStream(fileSystem.getAbsolutePath(mediaName), append), StandardCharsets.UTF_8);
	}

	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	public void close()
	{
		try
		{
			// Closing the OutputStreamWriter flushes the bytes its encoder holds, so written text
			// may not reach the file before close.
			if (writer != null)
				writer.close();
		}
		catch (IOException e)
		{
		}
		writer = null;
	}
}
