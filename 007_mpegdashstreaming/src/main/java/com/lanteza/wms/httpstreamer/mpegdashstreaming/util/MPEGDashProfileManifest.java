package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * The MPD text that an index builds for a profile and manifest id
 */
public class MPEGDashProfileManifest
{
	/**
	 * Null until an index sets the MPD text.
	 */
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
