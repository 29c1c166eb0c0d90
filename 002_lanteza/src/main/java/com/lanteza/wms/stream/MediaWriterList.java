/*
 * Holds MediaWriterItem definitions in a HashMap keyed by name, exposed as the live map.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The list of mediaWriter definitions, keyed by name
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		// Returns null for an unknown name; containsMediaWriterDef separates that case from a null
		// entry.
		return mediaWriterDefs.get(name);
	}

	public boolean containsMediaWriterDef(String name)
	{
		return mediaWriterDefs.containsKey(name);
	}
}
