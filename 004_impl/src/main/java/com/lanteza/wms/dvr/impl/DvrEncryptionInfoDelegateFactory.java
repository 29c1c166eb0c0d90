/*
 * Instantiates a DvrBaseEncryptionInfoDelegate subclass by reflection from its class name, with no
 * store or context. A class of another type, or any exception, is logged and null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		try
		{
			// The class needs a public no-argument constructor. newInstance also passes on any
			// exception the constructor throws, and the catch turns it into a logged null.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBaseEncryptionInfoDelegate)
				delegate = (DvrBaseEncryptionInfoDelegate)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + " is not a DvrBaseEncryptionInfoDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString());
		}
		return delegate;
	}
}
