package com.lanteza.wms.application;

import java.util.HashMap;

/**
 * Named settings of the server, a VHost, an application, a stream and the other items: values set
 * from the &lt;Property&gt; entries of the configuration (String, Integer, Long, Double, Boolean or an
 * object) and read back converted to the asked type, or the given default where unset or unreadable.
 */
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public static void cloneProperties(WMSProperties source, WMSProperties dest)
	{
		if (source == null || dest == null)
			return;
		// With either side null nothing is copied; keys already in dest are overwritten, the
		// others kept.
		synchronized(source)
		{
			dest.putAll(source);
		}
	}

	/**
	 * Only the methods declared here lock; get and put inherited from HashMap do not.
	 */
	public synchronized Object getProperty(String name)
	{
		return get(name);
	}

	public synchronized Object setProperty(String name, Object value)
	{
		return put(name, value);
	}


	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public synchronized String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public synchronized int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		// A Number is narrowed: a Double 2.9 gives 2.
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			// Text is trimmed first: " 42 " gives 42, while "4.2" or "abc" gives the default.
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public synchronized long getPropertyLong(String name, long defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).longValue();
		try
		{
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public synchronized double getPropertyDouble(String name, double defaultValue)
	{
		Object value = get(name);
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		try
		{
			return value == null ? defaultValue : Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public synchronized boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		// Only "true" or "false", in any case, are read; "yes" or "1" gives the default.
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value == null)
			return defaultValue;
		String str = value.toString().trim();
		if (str.equalsIgnoreCase("true"))
			return true;
		if (str.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	// each property as "name=value"
	public synchronized String[] getAllAsStrings()
	{
		// Sized under the same lock as the loop, so the count matches the entries.
		String[] ret = new String[size()];
		int i = 0;
		for (java.util.Map.Entry<String, Object> entry : entrySet())
			ret[i++] = entry.getKey() + "=" + entry.getValue();
		return ret;
	}
}
