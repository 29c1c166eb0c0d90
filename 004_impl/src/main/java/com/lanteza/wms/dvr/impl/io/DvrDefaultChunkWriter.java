/*
 * Writes chunk bytes to a file named relative to an IDvrFileSystem. init keeps the file system and
 * the name, open creates or truncates the file at its absolute path, write passes bytes straight
 * to the stream, and close ends it.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a DVR chunk as a file of the store's file system.
 */
public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	protected OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public void open() throws IOException
	{
		out = new FileOutputStream(fileSystem.getAbsolutePath(mediaName));
	}

	public void write(byte[] buffer, int offset, int len) throws IOException
	{
		// Unbuffered: each call goes straight to the FileOutputStream, so each small write becomes
		// its own file write.
		out.write(buffer, offset, len);
	}

	public void close()
	{
		try
		{
			if (out != null)
				out.close();
		}
		catch (IOException e)
		{
		}
		// Clearing out makes a second close a no-op; writing again needs a new open.
		out = null;
	}
}
