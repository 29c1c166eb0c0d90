/*
 * Builds the intersection in a new HashSet and leaves both inputs untouched; a null input yields
 * an empty set.
 */
package com.lanteza.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils
{
	public static <T> Set<T> intersection(Set<T> a, Set<T> b)
	{
		Set<T> result = new HashSet<T>();
		if (a == null || b == null)
			return result;
		result.addAll(a);
		result.retainAll(b);
		return result;
	}
}
