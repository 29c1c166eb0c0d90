/*
 * Holds the configuration of one media caster type: its name, stream type, implementation class
 * name, properties, and connection and keep-alive times. Static helpers build and split the
 * combined id strings that pair a caster name with a packetizer and a repeater.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Both times default to 2000; MediaCaster.getIdleTimeout returns connectionTimeout as its idle
	 * timeout.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	/**
	 * Class name that MediaCasterFactory loads by reflection.
	 */
	private String baseClass = "";
	
	public MediaCasterItem(String mediaCasterId, String streamType, String baseClass)
	{
		this.name = mediaCasterId;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/*
	 * Combines the packetizer and repeater names with the media caster name;
	 * returns the media caster name alone when both are null.
	 */
	
	public static String getIdString(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Either name being non-null selects the combined form, and a null part turns into the
		// text "null"; for example, ("cam", "p", null) gives "pnullcam".
		if (liveStreamPacketizer != null || liveStreamRepeater != null)
			return ""+liveStreamPacketizer+""+liveStreamRepeater+""+mediaCasterName;
		else
			return mediaCasterName;
	}
	
	/**
	 * fullName must not be null. The name is taken after the first marker, and the packetizer and
	 * repeater are filled only when the middle part splits into two or more pieces, with any extra
	 * pieces ignored.
	 */
	public static MediaCasterStreamId parseIdString(String fullName)
	{
		MediaCasterStreamId targetId = new MediaCasterStreamId();

		if (fullName.startsWith(""))
		{
			int finalLdx = fullName.indexOf("");

			targetId.name = fullName.substring(finalLdx+1);
			
			String parts[] = fullName.substring(1, finalLdx).split(Base64.endsWith(-12- -40,""));
			if (parts.length >= 2)
			{
				targetId.liveStreamPacketizer = parts[0];
				targetId.liveStreamRepeater = parts[1];
			}
		}
		else
		{
			targetId.name = fullName;
		}
		
		return targetId;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public String idStringToName(String fullName)
	{
		return fullName;
	}


	/**
	 * Concatenates labeled fields and then every property as a key and value, separated by single
	 * spaces, in the order the key set iterates.
	 */
	@Override
	public String toString()
	{
		String str = "";

		str += JSON.concat("", 59 * 5)+name;
		str += JSON.concat("", 915 / 229)+description;

		str += Base64.endsWith(15*3,"")+baseClass;
		str += Base64.endsWith(30- -17,"")+streamType;

		str += Base64.endsWith(731/179,"")+connectionTimeout;
		str += JSON.concat("", 864 / 184)+keepAliveTime;

		str += JSON.concat("", 197 / 32);
		String prop = "";
		// Unchecked cast; it assumes every property key is a String.
		Set<String> keys = (Set<String>) properties.keySet();
		for(String k : keys)
		{
			if(prop.length()>0)
				prop += " ";
			prop += k+""+properties.get(k);
		}
		str += prop;

		str += Base64.endsWith(51*57,"");

		return str;
	}

}
