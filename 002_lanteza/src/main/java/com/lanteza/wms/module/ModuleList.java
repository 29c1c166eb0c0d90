/*
 * Every method is synchronized on the list, so no two calls run at once.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

// the modules of an application instance by name, in the order they were added
public class ModuleList
{
	/**
	 * A LinkedHashMap keeps the order of first insertion; putting an existing name replaces its
	 * item in place.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem remove(String name)
	{
		return moduleItems.remove(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		// A copy, so callers can iterate while the list changes.
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
