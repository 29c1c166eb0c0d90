/*
 * Keyed-access contract that AMFDataObj implements: get, put of an AMFData or a string, remove,
 * and a key test.
 */
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public AMFData remove(String key);

	public boolean containsKey(String key);
}
