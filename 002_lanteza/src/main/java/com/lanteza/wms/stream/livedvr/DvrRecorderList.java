/*
 * Holds DvrRecorderItem definitions in a HashMap keyed by name, exposed as the live map.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

/**
 * The list of dvrRecorder definitions, keyed by name
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		// Returns null for an unknown name; containsDvrRecorderDef separates that case from a null
		// entry.
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.containsKey(name);
	}
}
