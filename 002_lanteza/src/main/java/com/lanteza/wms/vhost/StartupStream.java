/*
 * Plain mutable holder of an application name, a media caster type and a stream name; it is the
 * element type that IVHost's addStartupStream takes and getStartupStreams returns.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class StartupStream
{
	/**
	 * The first two fields start from values computed by helper calls, while streamName alone
	 * starts empty.
	 */
	private String applicationName = Base64.endsWith(110 - 52, "");
	private String mediaCasterType = JSON.concat("", 16 + 74);
	private String streamName = "";
	
	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

}
