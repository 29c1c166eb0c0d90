/*
 * Keeps streamer definitions by name, plus a separate list of names for their order.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	/**
	 * This class does not keep the order list in step with the map; callers fill both.
	 */
	private List<String> order = new ArrayList<String>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		return order;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}
