/*
 * Holds MediaReaderItem definitions in a HashMap keyed by name, exposed as the live map.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The list of mediaReader definitions, keyed by name
 */
public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		// Returns null for an unknown name; containsMediaReaderDef separates that case from a null
		// entry.
		return mediaReaderDefs.get(name);
	}

	public boolean containsMediaReaderDef(String name)
	{
		return mediaReaderDefs.containsKey(name);
	}
}
