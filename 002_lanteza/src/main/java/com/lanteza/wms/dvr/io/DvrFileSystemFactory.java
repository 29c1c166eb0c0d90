package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> ownClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystem, String context, String mediaScheme)
	{
		IDvrFileSystem result = null;

		try
		{
			Object obj = Class.forName(fileSystem).newInstance();
			if (obj instanceof IDvrFileSystem)
			{
				result = (IDvrFileSystem) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(84 - 75, "") + fileSystem + JSON.concat("", -42 - -18));
			}
			
			if (result != null)
			{
				result.init(appInstance, context, mediaScheme);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", -6 - -35) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

}
