/*
 * Keeps a uuid and named properties in a HashMap, boxing each set value. A later set under the
 * same name replaces the earlier value, whatever its type, and each getter falls back to its
 * default when the stored type does not fit.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The main manifest of a stored DVR stream: its id and the typed properties read from it.
 */
public class DvrManifestHolder
{
	private String uuid = null;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String uuid)
	{
		this.uuid = uuid;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		// A missing name, or one stored as a number, gives the default.
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// Any Number is narrowed: a long 5000000000 comes back as 705032704.
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		// A stored int widens to long with no loss.
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}
}
