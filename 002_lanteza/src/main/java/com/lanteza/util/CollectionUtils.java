/*
 * Null-tolerant collection helpers: a null collection or map counts as empty with size 0. The
 * floor lookups return null both for a null map and for a key with no entry at or below it.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		return map == null ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		Map.Entry<K, V> entry = map == null ? null : map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
