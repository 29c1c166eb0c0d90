package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 112 - 86));
		sb.append(Base64.endsWith(-47 - -59, "") + name + JSON.concat("", 221 / 36));
		sb.append(Base64.endsWith(115 - 52, "") + description + JSON.concat("", 26 + 9));
		sb.append(JSON.concat("", -22 - 57) + baseClass + "");
		sb.append("");
		return sb.toString();
	}

	/**
	 * Getter for the name field.
	 * This value returns a String object containing the
	 * name value.
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * Setter for the name field.
	 * This property defines the name of the transcoder.
	 */ 
	public void setName(String name) 
	{
		this.name = name;
	}

	/**
	 * Getter for the description field
	 * This value returns a String object containing the
	 * description value.
	 */
	public String getDescription() 
	{
		return description;
	}
	
	/**
	 * Setter for the description field
	 * This property defines the description of the transcoder.
	 */
	public void setDescription(String description) 
	{
		this.description = description;
	}
	
	/**	
	 * Getter for the properties field
	 * This value returns a WMSProperties object containing the
	 * properties 
	 */
	public WMSProperties getProperties() 
	{
		return properties;
	}
	/**
	 * Setter for the properties field
	 * This property defines the properties
	 */
	public void setProperties(WMSProperties properties) 
	{
		this.properties = properties;
	}

	/**
	 * Getter for the baseclass property
	 * This value returns a String containing the base class 
	 */
	public String getBaseClass() 
	{
		return baseClass;
	}
	
	/**
	 * Setter for the baseclass property
	 * This property defines base class for the transcoder 
	 */
	public void setBaseClass(String baseClass) 
	{
		this.baseClass = baseClass;
	}
}
