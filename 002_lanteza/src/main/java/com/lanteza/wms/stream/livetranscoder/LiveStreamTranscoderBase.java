/*
 * Abstract base that stores init's arguments in protected fields for subclasses and builds one
 * merged WMSProperties; the other ILiveStreamTranscoder methods are left to subclasses.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of a live stream transcoder: keeps what init() is given and the transcoder's properties,
 * the application's transcoder properties overlaid with those of the transcoder's item.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created empty per instance; init only adds to it, so a second init call layers its values
	 * over the earlier ones and does not replace them.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.stream = stream;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// appInstance must be non-null, since getTranscoderProperties is called on it without a
		// check.
		WMSProperties appProperties = appInstance.getTranscoderProperties();
		if (appProperties != null)
			properties.putAll(appProperties);
		// Item properties go in after the application's, so an item key overrides the same
		// application key; for example, application bitrate=1000 and item bitrate=500 leave 500.
		if (liveStreamTranscoderItem != null && liveStreamTranscoderItem.getProperties() != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		// Returns the live object, so changes by callers show up in later reads.
		return properties;
	}
}
