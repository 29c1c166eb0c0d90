/*
 * Declares a text reader bound by init to an app instance, stream, file system and media name.
 * read fills a char range and returns an int count.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;
import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	public int read(char[] buffer, int offset, int len) throws IOException;
	public void close();
}
