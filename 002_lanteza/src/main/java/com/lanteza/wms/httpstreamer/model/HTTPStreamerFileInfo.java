/*
 * Holds a stream's name, size and length, and derives its extension from the name's last part.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		this.fileName = streamName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		if (streamName != null)
		{
			// The extension is searched only after the last '/' or ':'. "vod/clip.mp4" gives
			// "mp4", while "a.b/clip" gives "" because its dot comes before the separator.
			int sep = Math.max(streamName.lastIndexOf('/'), streamName.lastIndexOf(':'));
			int dot = streamName.lastIndexOf('.');
			// With a null name the extension stays null, not "".
			this.fileExt = dot > sep ? streamName.substring(dot + 1) : "";
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
