/*
 * Creates an IDvrChunkUtcDelegate by reflection from a class name, without calling any init on it.
 * A class of another type, or any exception, is logged with the store's context string and the
 * result is null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			// Any failure to load or construct the class, such as a missing class or no public
			// no-argument constructor, goes to the catch and leaves delegate null.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkUtcDelegate)
				delegate = (IDvrChunkUtcDelegate)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance[" + store.getContextStr() + "]: " + className + " is not an IDvrChunkUtcDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance[" + store.getContextStr() + "]: " + e.toString());
		}
		return delegate;
	}
}
