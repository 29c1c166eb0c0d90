/*
 * Holds media caster definitions in a HashMap keyed by name, with lookup and membership tests by
 * name.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

/**
 * The list of mediaCaster definitions, keyed by name
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	/**
	 * Returns the live map, not a copy, so callers change definitions through it.
	 */
	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name);
	}

	public boolean containsMediaCasterDef(String name)
	{
		return mediaCasterDefs.containsKey(name);
	}
}
