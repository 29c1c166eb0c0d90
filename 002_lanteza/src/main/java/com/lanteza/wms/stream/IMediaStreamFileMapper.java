/*
 * Maps a stream to a path or File for reading or writing, from the stream alone or from an
 * explicit name, extension and query string.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	String getPath(IMediaStream stream, String name, boolean isWrite);
	File streamToFileForRead(IMediaStream stream);
	File streamToFileForRead(IMediaStream stream, String name, String extension, String queryStr);
	File streamToFileForWrite(IMediaStream stream);
	File streamToFileForWrite(IMediaStream stream, String name, String extension, String queryStr);
}
