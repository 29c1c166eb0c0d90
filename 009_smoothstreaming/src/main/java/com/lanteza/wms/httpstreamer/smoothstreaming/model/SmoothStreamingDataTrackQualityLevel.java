package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One quality level of a data track: its FourCC and bitrate
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	/**
	 * Both values are kept as given, null included, and cannot change afterwards.
	 */
	public SmoothStreamingDataTrackQualityLevel(String fourCC, String bitrate)
	{
		this.fourCC = fourCC;
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}
