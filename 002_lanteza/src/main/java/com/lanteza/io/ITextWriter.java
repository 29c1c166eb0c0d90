/*
 * Declares a text file writer set up like the readers. init sets the application instance, stream,
 * base path and media name, and open and close bracket writing. The write overloads take bytes,
 * chars or strings, and isAppend and setAppend carry an append flag.
 */
package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();

	public void write(byte[] bytes, int off, int size);

	public boolean isAppend();

	public void setAppend(boolean append);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int off, int size) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int size) throws IOException;
}
