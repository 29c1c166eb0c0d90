package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> ownClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writer, IDvrFileSystem fileSystem, String outputMediaName)
	{
		IDvrTextWriter result = null;

		try
		{
			Object obj = Class.forName(writer).newInstance();
			if (obj instanceof IDvrTextWriter)
			{
				result = (IDvrTextWriter) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(5 + 69, "") + writer + JSON.concat("", 358 / 115));
			}
			
			if (result != null)
			{
				result.init(appInstance, stream, fileSystem, outputMediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", -31 - -39) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

}
