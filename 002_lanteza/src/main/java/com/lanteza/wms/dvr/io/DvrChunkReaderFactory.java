package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> ownClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String reader, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrChunkReader result = null;

		try
		{
			Object obj = Class.forName(reader).newInstance();
			if (obj instanceof IDvrChunkReader)
			{
				result = (IDvrChunkReader) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(50 - 39, "") + reader + Base64.endsWith(-10 - -28, ""));
			}
			
			if (result != null)
			{
				result.init(appInstance, stream, fileSystem, mediaName);
				if (result instanceof ITrackRandomAccessReaderPerformance)
				{
					if(stream != null)
					{	
						((ITrackRandomAccessReaderPerformance)result).setStreamIOTracker(stream.getMediaIOPerformance());
						IClient client = stream.getClient();
						if(client != null)
							((ITrackRandomAccessReaderPerformance)result).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", 172 / 48) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

}
