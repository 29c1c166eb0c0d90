package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrChunkIDHandler3;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkIDHandlerFactory
{
	private static final Class<DvrChunkIDHandlerFactory> logClass = DvrChunkIDHandlerFactory.class;

	/**
	 * Creates the chunk ID handler that the manifest's settings name; with no class named the manifest
	 * numbers its chunks itself (returns null).
	 */
	public static IDvrChunkIDHandler3 createInstance3(DvrManifestBase manifest, String className, String label)
	{
		IDvrChunkIDHandler3 handler = null;
		// A null or empty class name returns null without logging.
		if (className == null || className.length() == 0)
			return null;
		try
		{
			// Needs a public no-argument constructor. Class-not-found and construction errors are
			// logged and give null.
			Object obj = Class.forName(className).newInstance();
			// A class of the wrong type is logged, not thrown, and the caller gets null.
			if (obj instanceof IDvrChunkIDHandler3)
				handler = (IDvrChunkIDHandler3)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error(label + "DvrChunkIDHandlerFactory.createInstance3: " + className + " is not an IDvrChunkIDHandler3");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(label + "DvrChunkIDHandlerFactory.createInstance3: " + e.toString());
		}
		return handler;
	}
}
