/*
 * Passes each position, seek, length and read call straight to the wrapped RandomAccessFile, so
 * its rules apply. Read returns -1 at end of file, and each read moves the file pointer. The file
 * is neither opened nor closed here.
 */
package com.lanteza.wms.mediareader.webm.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads an open WebM file as an EBML source (the file counterpart of WebMRandomAccessReaderBuffer).
 */
public class WebMRandomAccessReaderFile
{
	private RandomAccessFile file;

	public WebMRandomAccessReaderFile(RandomAccessFile file)
	{
		this.file = file;
	}

	public long getPosition() throws IOException
	{
		return file.getFilePointer();
	}

	public void seek(long position) throws IOException
	{
		file.seek(position);
	}

	public long length() throws IOException
	{
		return file.length();
	}

	public int read() throws IOException
	{
		return file.read();
	}

	public int read(byte[] buffer, int offset, int len) throws IOException
	{
		return file.read(buffer, offset, len);
	}
}
