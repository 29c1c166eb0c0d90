package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup {

	private Set<String> names = new HashSet<String>();
	private String name = Base64.endsWith(963 / 146,"sicge|b");
	private long id = -1L;
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
        /**
         * Add name
         * @param name Name
         * @return True if successful
         */
	public boolean add(String name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.add(name);
		}         
	}
	
        /**
         * Add all names in this set
         * @param names Names
         * @return True if successful
         */
	public boolean addAll(Collection<String> names)
	{
		synchronized(this.names)
		{
			hashString = null;
			return this.names.addAll(names);
		}         
	}

        /**
         * Remove name
         * @param name Name
         * @return True is successful
         */
	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(name);
		}         
	}
	
        /**
         * Verify that a given name exists in the group
         * @param name Name
         * @return True if successful
         */
	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}         
	}
	
        /**
         * Add all names in this set to the given set
         * @param set Set
         */
	public void addNamesToSet(Set<String> set)
	{
		synchronized(names)
		{
			set.addAll(names);
		}         
	}

        /**
         * Return the names in this set
         * @return Names
         */
	public Set<String> getNames()
	{
		Set<String> newNames = new HashSet<String>();
		synchronized(names)
		{
			newNames.addAll(names);
		}         
		return newNames;
	}
	
        /**
         * Build a string from the group name and the sorted names (cached until the names change)
         * @return Hash string of this group
         */
	public String toHashString()
	{
		synchronized(names)
		{
			if (hashString!=null)
				return hashString;
		}         

		String outStr = "|"+name+"|";
		List<String> sortedNames = new ArrayList<String>();

		synchronized(names)
		{
			sortedNames.addAll(names);
			Collections.sort(sortedNames);

			for(String entry: sortedNames)
				outStr += entry+"|";
			
			hashString = outStr;
		}         
		
		return outStr;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public MediaList getMediaList() {
		return mediaList;
	}

	public void setMediaList(MediaList mediaList) {
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties() {
		return properties;
	}
	
	public WMSProperties getProperties(boolean createIfNull)
	{
		if (createIfNull)
		{
			if (properties == null)
				properties = new WMSProperties();
		}
		return properties;
	}
}
