/*
 * Declares a reader that yields a MediaList for a stream. init takes the application instance,
 * stream, read type, base path, media name and HTTP streamer session. open takes a base path and
 * extension, and isOpen, getMediaList and close follow.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	void setProperties(WMSProperties props);
	void open(String basePath, String mediaExtension);
	boolean isOpen();
	MediaList getMediaList();
	void close();
	String getMediaExtension();
	IHTTPStreamerSession getHTTPStreamerSession();
	void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
