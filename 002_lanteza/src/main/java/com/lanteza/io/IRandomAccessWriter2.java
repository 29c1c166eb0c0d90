/*
 * Declares a positioned byte writer tied to an application instance, a stream and a media path.
 * init supplies the names, open and close bracket writing, and seek, getFilePointer and write move
 * through the output. The inherited setters attach client and stream I/O counters.
 */
package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IRandomAccessWriter2 extends ITrackRandomAccessReaderPerformance
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	public void write(byte[] buffer, int offset, int size);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
