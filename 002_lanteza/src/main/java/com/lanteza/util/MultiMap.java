package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// a map that keeps every value put under a key, in the order they came
public class MultiMap<K, V>
{
	/**
	 * Keys keep the order in which they were first put.
	 */
	private Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	public void put(K key, V value)
	{
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The live list of values, duplicates included; null for a key never put. size() counts keys,
	 * not values.
	 */
	public ArrayList<V> get(K key)
	{
		return map.get(key);
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public int size()
	{
		return map.size();
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}
}
