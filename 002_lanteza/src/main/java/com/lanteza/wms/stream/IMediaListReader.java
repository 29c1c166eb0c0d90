package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IMediaListReader
{
	void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	String getMediaExtension();
	IHTTPStreamerSession getHTTPStreamerSession();
	void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
