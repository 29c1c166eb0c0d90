/*
 * Bundles what a media reader passes to its VOD timed text delegate and providers: the reader, the
 * random-access reader class, application, base path, media name and extension, stream and caption
 * request. The constructor sets every field once. The fields are public, so code can read them
 * directly; getAppInstance serves callers that hold the ITimedTextContext type.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * What a media reader hands its timed text delegate and providers: the media file and the caption request.
 */
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	/**
	 * Public and mutable; any holder of the context can replace these values after construction.
	 */
	public IMediaReader mediaReader;
	public String randomAccessReaderClass;
	public IApplicationInstance appInstance;
	public String basePath;
	public String mediaName;
	public String mediaExtension;
	public IMediaStream stream;
	/**
	 * The caption request that is being served.
	 */
	public TimedTextRequest captionRequest;

	/**
	 * Copies each argument into the field of the same name, in parameter order; no argument is
	 * checked for null.
	 */
	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	/**
	 * Returns the field as it is now, so a later assignment to appInstance shows here.
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
