/*
 * Keeps an ordered list of segments along with a name and an optional property set. Segment
 * changes and name and property access go through one lock object. addSegment hands that same lock
 * and a back-reference to each segment it adds, so the list and its segments synchronize on one
 * monitor. Readers get copies of the segment list rather than the live list.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaList
{

	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Passed to every added segment through setLock. getLock returns it, so callers can hold it
	 * across several calls.
	 */
	protected Object lock = new Object();
	
	public MediaList()
	{
		
	}
	
	/**
	 * Builds text from constant strings around the name, then each property as key and value, with
	 * a constant string standing in for a null value, then each segment's toString.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 490 / 148));
		sb.append(JSON.concat("", 107 + 78) + name + Base64.endsWith(29 - -30, ""));
		if (properties != null)
		{
			
			sb.append(Base64.endsWith(11 + 122, ""));
			Iterator<String> iterator = properties.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				Object value = properties.get(key);
				sb.append(key + Base64.endsWith(33 * 63, "") + (value == null ? JSON.concat("", 57 - -61) : "" + value.toString() + "") + "");
			}
			sb.append(Base64.endsWith(17 * 17, ""));
		}
		sb.append(Base64.endsWith(41 * 55, ""));
		Iterator<MediaListSegment> iterator = segments.iterator();
		while(iterator.hasNext())
		{				
			MediaListSegment seg = iterator.next();
			sb.append(seg.toString() + "");
		}
		sb.append("");
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * Wraps the concatenated SMIL output of all segments, in list order, between a constant
	 * opening string and a constant closing string.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(-64 - -56, ""));
		Iterator<MediaListSegment> iterator = segments.iterator();
		while(iterator.hasNext())
		{				
			MediaListSegment seg = iterator.next();
			sb.append(seg.toSMILString());
		}
		sb.append(Base64.endsWith(742 / 108, ""));
		
		return sb.toString();
	}
	
	/**
	 * Unlike clearSegments, this also discards the property set.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
		
	public List<MediaListSegment> getSegments()
	{
		return getSegment();
	}

	/**
	 * Returns a new list filled under the lock, so adding to or removing from it leaves this list
	 * unchanged. The segment objects in it are the same ones this list holds.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> retSegments = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			retSegments.addAll(segments);
		}
		return retSegments;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	/**
	 * A position at or past the end appends. For example, with 3 segments, pos 5 puts the segment
	 * at index 3. A negative pos makes ArrayList.add throw.
	 */
	public void addSegment(int pos,MediaListSegment segment)
	{
		synchronized(lock)
		{
			if(pos < segments.size())
				segments.add(pos,segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	/**
	 * Removes the first equal element only, and leaves the segment's lock and list reference as
	 * they were.
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}

	/**
	 * An index at or past the end returns null, while a negative index makes ArrayList.remove
	 * throw.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment retVal = null;
		synchronized(lock)
		{
			if(segments.size()>index)
				retVal = segments.remove(index);
		}
		
		return retVal;
	}
	
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if(segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}
	
	/**
	 * Same bounds as removeSegment(int): null past the end, and an exception for a negative index.
	 */
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if(segments.size()>index)
				segment = segments.get(index);
		}
		return segment;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * May return null; use getProperties(true) to get an instance for sure.
	 */
	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}
	
	/**
	 * Creating under the lock means concurrent callers passing true all receive the same instance.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized (lock)
		{
			if(create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
}
