/*
 * Declares a character reader for a media-named text file. init sets the application instance,
 * stream, base path and name, open and close bracket reading, and read and ready follow
 * java.io.Reader's shape.
 */
package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ITextReader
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

	public int read(char[] cbuf, int off, int size) throws IOException;

	public boolean ready() throws IOException;
}
