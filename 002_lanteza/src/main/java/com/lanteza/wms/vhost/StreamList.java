/*
 * Holds stream definitions by name in insertion order. The single-name lookup and the name list
 * lock on the map itself, and the name list is a copy taken under that lock.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamList
{
	private Map<String, StreamItem> streamDefs = new LinkedHashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		synchronized(streamDefs)
		{
			return name == null ? null : streamDefs.get(name);
		}
	}

	public List<String> getStreamTypeNames()
	{
		synchronized(streamDefs)
		{
			return new ArrayList<String>(streamDefs.keySet());
		}
	}
}
