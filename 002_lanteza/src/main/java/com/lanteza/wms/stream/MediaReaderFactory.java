package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory for media reader instance creation
 * @see IMediaReader
 */
public class MediaReaderFactory
{
	/**
	 * Creates a media reader instance.
	 * @param appInstance Application instance
	 * @param mediaReaderList Media reader list
	 * @param id Media reader ID
	 * @return Media reader
	 */
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String id)
	{
		IMediaReader reader = null;
		
		try
		{	
			
			MediaReaderItem readerItem = mediaReaderList.getMediaReaderDef(id.toLowerCase());
			if (readerItem != null)
			{
				// grab the IMediaReader instance
				reader = (IMediaReader)Class.forName(readerItem.getBaseClass()).newInstance();
				if (reader != null)
				{
					// apply the reader item properties, then the application instance's media reader properties
					WMSProperties newProps = new WMSProperties();
					WMSProperties.cloneProperties(readerItem.getProperties(), newProps);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), newProps);

					reader.setMediaReaderItem(readerItem);
					reader.setProperties(newProps);
					appInstance.notifyMediaReaderCreate(reader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.concat("", 95+117)+ id);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.concat("", 52+107) + e.toString());
		}
		
		return reader;
	}
}
