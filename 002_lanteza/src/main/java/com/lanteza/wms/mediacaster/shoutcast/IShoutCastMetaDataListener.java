/*
 * Adds and removes IShoutCastMetaDataNotify listeners; removal returns a boolean result.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	void addMetaDataListener(IShoutCastMetaDataNotify listener);
	boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
