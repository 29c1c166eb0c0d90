package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> ownClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String persister, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		IDvrManifestPersister result = null;

		try
		{
			Object obj = Class.forName(persister).newInstance();
			if (obj instanceof IDvrManifestPersister)
			{
				result = (IDvrManifestPersister) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 440 / 104) + persister + JSON.concat("", 41 * 41));
			}
			
			if (result != null)
			{
				result.init(appInstance, fileSystem, store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 63 * 25) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

}
