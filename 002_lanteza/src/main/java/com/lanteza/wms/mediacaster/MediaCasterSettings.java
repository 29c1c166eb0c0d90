/*
 * Holds the media caster processor count, which defaults to 2, and a host/port config object
 * created together with the settings.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * The virtual host's media caster connection settings (MediaCasters.xml).
 */
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 2;
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		// Returns the held object itself; there is no setter, so callers change it in place.
		return mediaCasterHostPortConfig;
	}
}
