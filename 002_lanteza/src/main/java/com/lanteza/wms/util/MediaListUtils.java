/*
 * Opens a media list, such as a SMIL file, from the application's stream storage path with the
 * reader the vhost maps to its extension. It either returns the parsed MediaList or reports
 * whether the list could be opened. Both entry points share openReader and close the reader once
 * they are done. Any exception is logged with the stream name and turned into a null or false
 * result.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderFactory;

// reads a media list (a file such as a SMIL) of the application's content through the media list reader of its extension
public class MediaListUtils
{
	/**
	 * Null when no media list reader is configured for streamExt; otherwise the reader is returned
	 * already opened.
	 */
	private static IMediaListReader openReader(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (reader == null)
			return null;
		// The application's stream storage path is the base path for both init and open.
		String basePath = appInstance.getStreamStoragePath();
		// No media stream exists here, so init gets null for the stream.
		reader.init(appInstance, null, streamExt, basePath, streamName, httpSession);
		reader.open(basePath, streamExt);
		return reader;
	}

	/**
	 * Null when no reader fits the extension, when the reader did not open, or on an exception.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		try
		{
			IMediaListReader reader = openReader(appInstance, streamName, streamExt, httpSession);
			if (reader != null)
			{
				// A reader that failed to open is still closed, but yields no list.
				if (reader.isOpen())
					mediaList = reader.getMediaList();
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error(streamName + ":" + e.toString());
		}
		return mediaList;
	}

	/**
	 * True only when a reader exists for the extension and reports itself open; the list is not
	 * parsed.
	 */
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		boolean exists = false;
		try
		{
			IMediaListReader reader = openReader(appInstance, streamName, streamExt, httpSession);
			if (reader != null)
			{
				exists = reader.isOpen();
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error(streamName + ":" + e.toString());
		}
		return exists;
	}
}
