/*
 * Declares a byte reader bound by init to an app instance, stream, file system and media name,
 * with open, length, read and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public String getMediaName();
	public void open() throws IOException;
	public long length();
	public int read(byte[] buffer, int offset, int len) throws IOException;
	public void close();
}
