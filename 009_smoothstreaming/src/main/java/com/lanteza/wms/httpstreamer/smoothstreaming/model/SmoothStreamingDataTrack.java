/*
 * A plain holder for one data track's manifest attributes and its quality levels, with no locking
 * of its own.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data (text) track that a live manifest lists: its type, name, sub type, language and quality levels
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;
	/**
	 * There is no setter: getQualityLevels returns this list itself, so callers add levels by
	 * changing it. It starts empty, not null.
	 */
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
