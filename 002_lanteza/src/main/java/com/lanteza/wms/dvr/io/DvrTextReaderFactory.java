package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> ownClass = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String reader, IDvrFileSystem fileSystem, String inputMediaName, IMediaStream stream)
	{
		IDvrTextReader result = null;

		try
		{
			Object obj = Class.forName(reader).newInstance();
			if (obj instanceof IDvrTextReader)
			{
				result = (IDvrTextReader) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 986 / 158) + reader + Base64.endsWith(3 + 23, ""));
			}
			
			if (result != null)
			{
				result.init(appInstance, stream, fileSystem, inputMediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 44 - 42) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

}
