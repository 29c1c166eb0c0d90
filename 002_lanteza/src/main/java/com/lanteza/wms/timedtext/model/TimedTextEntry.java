/*
 * One caption cue with start and end times that carries either text or binary caption data tagged
 * by type. It also has optional id, style, region, language, service id and a property bag. Reads
 * and writes of id, and reads of the property bag, synchronize on a per-entry lock object. Callers
 * can get that lock to guard other compound use. The other fields are plain and unsynchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	private static final Class<TimedTextEntry> loggerClass = TimedTextEntry.class;
	
	/**
	 * The int codes stored in binaryType. The text-only constructor leaves binaryType at 0, which
	 * is BINARY_TYPE_NONE.
	 */
	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;
	public static final int BINARY_TYPE_CEA708 = 2;

	/**
	 * Ties each binary type to its int constant; the combined constructor stores that int, not the
	 * enum.
	 */
	public enum BinaryType
	{
		CEA608(BINARY_TYPE_CEA608), CEA708(BINARY_TYPE_CEA708);

		private final int value;

		BinaryType(int value)
		{
			this.value = value;
		}
	}

	protected long startTime;
	protected long endTime;
	protected int binaryType;
	protected String text;
	protected byte [] binaryData;
	protected String id;
	protected String styleRef;
	protected String regionRef;
	protected WMSProperties properties;
	protected String language = null;
	protected int serviceId = 0;
	/**
	 * Guards id and is the monitor for getProperties. Each constructor replaces the initial object
	 * with a fresh one, so entries never share a lock.
	 */
	protected Object lock = new Object();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		// The defaults set here are overwritten a few lines later by the constructor's arguments.
		this.endTime = -1;
		this.text = null;
		this.id = null;
		this.styleRef = null;
		this.regionRef = null;
		this.properties = new WMSProperties();
		this.lock = new Object();
		
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	/**
	 * Binary-only entry: text stays null, so getSampleSize reports 0 for it.
	 */
	public TimedTextEntry(long startTime, long endTime, int binaryType, byte [] data)
	{
		this.endTime = -1;
		this.text = null;
		this.id = null;
		this.styleRef = null;
		this.regionRef = null;
		this.properties = new WMSProperties();
		this.lock = new Object();
				
		this.startTime = startTime;
		this.endTime = endTime;
		this.binaryData = data;
		this.binaryType = binaryType;

	}

	/**
	 * Delegates to the binary constructor and then sets the text. A null binaryType throws
	 * NullPointerException at binaryType.value.
	 */
	public TimedTextEntry(long startTime, long endTime, String text, BinaryType binaryType, byte [] data)
	{
		this(startTime, endTime, binaryType.value, data);
		this.text = text;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public int getServiceId()
	{
		return serviceId;
	}

	public void setServiceId(int serviceId)
	{
		this.serviceId = serviceId;
	}

	public long getStartTime()
	{
		return startTime;
	}
	public long getEndTime()
	{
		return endTime;
	}
	
	public String getText()
	{
		return text;
	}
	
	public int getBinaryType() {
		return binaryType;
	}
	public byte[] getBinaryData()
	{
		return binaryData;
	}
	
	public String getStyleRef() {
		return styleRef;
	}

	public void setStyleRef(String styleRef) {
		this.styleRef = styleRef;
	}
	
	public String getRegionRef() {
		return regionRef;
	}

	public void setRegionRef(String regionRef) {
		this.regionRef = regionRef;
	}

	/**
	 * Lets callers synchronize on the same monitor used by getId, setId and getProperties.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * The lock only covers fetching the reference; changes made through the returned WMSProperties
	 * are not synchronized by this class.
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public String getId()
	{
		synchronized(lock)
		{	
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized(lock)
		{	
			this.id = id;
		}
	}
	
	/**
	 * Size is the text's character count. Binary data is not counted, so a binary-only entry
	 * reports 0.
	 */
	public long getSampleSize()
	{
		if(text != null)
			return(long)text.length();
		return 0;
	}
	
	public String toString()
	{
		String str = String.format(JSON.concat("", 45 * 35), Base64.endsWith(82 + 89, ""), startTime, endTime, styleRef, regionRef, binaryType, text);
		return str;
	}	
	
}
