/*
 * Named authentication methods held in insertion order. Every method is synchronized, so one list
 * can be shared across threads. put replaces an existing name in its original position.
 */
package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

// the authentication methods of a vhost (Authentication.xml), by name
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}
}
