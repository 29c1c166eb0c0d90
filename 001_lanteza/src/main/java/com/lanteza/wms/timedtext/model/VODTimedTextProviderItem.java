/*
 * Holds the settings of one timed-text provider entry: name, source type, class name, description,
 * file extension and output type lists, and a property set. The constructor sets the three
 * identifying strings, and setters may replace them later. The list setters ignore null or empty
 * arrays. Otherwise they swap in a fresh list. Getters return the live list and property objects,
 * so changes made by callers reach this item.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class VODTimedTextProviderItem
{
	private static final Class<VODTimedTextProviderItem> ownClass = VODTimedTextProviderItem.class;
	private static final String EMPTY = "";
	
	private String name = null;
	private String sourceType = null;
	private String description = "";
	private String baseClass = null;
	/**
	 * Starts empty rather than null, and setters only ever assign new lists, so the list getters
	 * never return null.
	 */
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	private ArrayList<String> outputTypes = new ArrayList<String>();
	
	/**
	 * Backs setProperty, clearProperty and getProperty, and is also rendered by toString.
	 */
	private WMSProperties properties = new WMSProperties();

	public VODTimedTextProviderItem(String name, String type, String baseClass)
	{
		this.name = name;
		this.sourceType = type;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String classPath)
	{
		this.baseClass = classPath;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setOutputTypes(String[] outputTypes)
	{
		// A null or zero-length array leaves the current list as it is, so setOutputTypes(new
		// String[0]) keeps a previously set list.
		if(ArrayUtils.isEmpty(outputTypes))
			return;
		
		// A new list is allocated instead of clearing the old one, so a list fetched earlier from
		// getOutputTypes keeps its old entries.
		this.outputTypes = new ArrayList<String>();
		for(String outputType : outputTypes)
		{
			this.outputTypes.add(outputType);
		}
	}

	public List<String> getOutputTypes()
	{
		return outputTypes;
	}
	
	public void setFileExtensions(String[] fileExtensions)
	{
		if(ArrayUtils.isEmpty(fileExtensions))
			return;
			
		this.fileExtensions = new ArrayList<String>();
		for(String fileExtension : fileExtensions)
		{
			this.fileExtensions.add(fileExtension);
		}
	}

	public List<String> getFileExtensions()
	{
		return fileExtensions;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Despite its name, this updates sourceType, the value getSourceType returns.
	 */
	public void setType(String type)
	{
		this.sourceType = type;
	}

	@Override
	public String toString()
	{
		// the format string and its leading label are stored encoded
		int formatKey = 1759 / 252;
		int check = LiveStreamRecorderBase$1.regionMatches();
		String format = LiveStreamRecorderBase$1.regionMatches(formatKey,
				check * 3 % check == 0
				? ""
				: LiveStreamRecorderBase$1.regionMatches(26, ""));
		int labelCheck = LiveStreamRecorderBase$1.regionMatches();
		String label = LiveStreamRecorderBase$1.regionMatches(-35 - -54,
				labelCheck * 3 % labelCheck == 0
				? ""
				: CommandInterfaceRequestEncoder$1.replace("", 24));
		// Arguments go in this order: label, name, source type, base class, then output types,
		// file extensions and properties, each flattened by StringUtils.toStringList.
		return String.format(format,
			label,
			name,
			sourceType, baseClass,
			StringUtils.toStringList(outputTypes),
			StringUtils.toStringList(fileExtensions),
			StringUtils.toStringList(properties)
		);
	}
}
