/*
 * Describes one caption output type as a name, a type string and a base interface string, plus a
 * string property bag. The property accessors delegate to WMSProperties, setting, removing and
 * reading values as strings. Nothing here is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem
{
	private static final Class<TimedTextOutputTypeItem> loggerClass = TimedTextOutputTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	/**
	 * A plain string held for callers; nothing in this class reads or checks it.
	 */
	private String baseInterface = null;
	/**
	 * Created per instance, so each item has its own properties; getProperties returns this same
	 * object, so changes made through it are visible here.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextOutputTypeItem(String name, String timedTextType, String baseInterface)
	{
		this.name = name;
		this.timedTextType = timedTextType;
		this.baseInterface = baseInterface;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public String getBaseInterface()
	{
		return baseInterface;
	}

	public void setBaseInterface(String baseInterface)
	{
		this.baseInterface = baseInterface;
	}
	
	/**
	 * Stores the value under name and replaces any earlier value with the same name.
	 */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String toString()
	{
		// The format pattern and the first argument come from helpers; the three string fields
		// follow.
		String str = String.format(JSON.concat("", 980 / 162), Base64.endsWith(-60 - 32, ""), name, timedTextType, baseInterface);
		return str;
	}
	
}
