/*
 * Builds an IDvrChunkInterceptorDelegate by reflection from a class name and passes it the store
 * through init. A class of another type, or any exception, is logged with the store's context
 * string and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate interceptor = null;
		try
		{
			// Needs a public no-argument constructor. A missing class or a failing constructor
			// lands in the catch below.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkInterceptorDelegate)
			{
				interceptor = (IDvrChunkInterceptorDelegate)obj;
				// init runs only after the type check passes, so an object of the wrong type is
				// never initialized.
				interceptor.init(store);
			}
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance[" + store.getContextStr() + "]: " + className + " is not an IDvrChunkInterceptorDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance[" + store.getContextStr() + "]: " + e.toString());
		}
		return interceptor;
	}
}
