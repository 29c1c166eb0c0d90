package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> ownClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writer, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrChunkWriter result = null;

		try
		{
			Object obj = Class.forName(writer).newInstance();
			if (obj instanceof IDvrChunkWriter)
			{
				result = (IDvrChunkWriter) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 41 * 3) + writer + JSON.concat("", 918 / 140));
			}
			
			if (result != null)
			{
				result.init(appInstance, stream, fileSystem, mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(97 - 78, "") + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

}
