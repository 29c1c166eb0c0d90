/*
 * Maps DVR store definitions by name, with lookup and membership checks.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * Returns the live map, so entries added or removed through it change what the lookups below
	 * see.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}
}
