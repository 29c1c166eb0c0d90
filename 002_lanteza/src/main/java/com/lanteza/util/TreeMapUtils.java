package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		return map == null ? null : map.ceilingKey(key);
	}

	// a copy of the range, so the caller may walk it while the map changes
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// The copy keeps the map's ordering. A fromKey above toKey throws
		// IllegalArgumentException.
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
