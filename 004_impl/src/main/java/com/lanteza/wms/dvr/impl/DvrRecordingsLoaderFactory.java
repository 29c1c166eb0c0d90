/*
 * Creates a recordings loader by reflection from a class name, checks that the instance implements
 * IDvrRecordingsLoader, and initializes it with the given stream manager before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String className)
	{
		IDvrRecordingsLoader recordingsLoader = null;
		try
		{
			// The class needs a public no-argument constructor; a lookup or construction failure
			// lands in the catch below and the method returns null.
			Object objLoader = Class.forName(className).newInstance();
			// A wrong-type instance is logged and dropped, so the cast below sees null and init is
			// skipped.
			if (!(objLoader instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(61,"") + className + FileChunk.lastIndexOf(-8,""));
				objLoader = null;
			}

			recordingsLoader = (IDvrRecordingsLoader) objLoader;
			
			if (recordingsLoader != null)
			{
				recordingsLoader.init(manager);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("",95)+e.toString());
			e.printStackTrace();
		}
		return recordingsLoader;
	}
	
}
