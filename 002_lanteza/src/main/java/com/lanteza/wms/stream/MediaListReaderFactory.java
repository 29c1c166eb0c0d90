package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory to support instantiation of media list reader objects
 */
public class MediaListReaderFactory
{
	/**
	 * Instantiates a media list reader
	 * @param appInstance Application instance
	 * @param mediaReaderList Media reader list
	 * @param id Media reader ID
	 */
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String id)
	{
		IMediaListReader reader = null;
		
		try
		{	
			MediaReaderItem readerItem = mediaReaderList.getMediaReaderDef(id.toLowerCase());
			if (readerItem != null)
			{
				// grab the IMediaListReader instance
				reader = (IMediaListReader)Class.forName(readerItem.getBaseClass()).newInstance();
				if (reader != null)
				{
					// apply the reader item properties, then the application instance's media reader properties
					WMSProperties newProps = new WMSProperties();
					WMSProperties.cloneProperties(readerItem.getProperties(), newProps);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), newProps);

					reader.setMediaReaderItem(readerItem);
					reader.setProperties(newProps);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.concat("", 87-5)+ id);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.endsWith(39*37, "") + e.toString());
		}
		
		return reader;
	}
}
