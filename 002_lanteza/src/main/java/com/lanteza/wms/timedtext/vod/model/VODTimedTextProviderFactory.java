/*
 * Builds a caption provider from its configuration item. It loads the class named by the item's
 * base class, creates it with the no-argument constructor, and calls init with the item's name,
 * the item, the media reader and the context. Any failure is logged and returns null, so callers
 * must check the result.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> loggerClass = VODTimedTextProviderFactory.class;
	
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		IVODTimedTextProvider instance = null;
		
		try
		{
			String name = item.getName();
			
			String baseClass = item.getBaseClass();
			// Class.forName throws for an unknown class instead of returning null, so that case
			// ends in the catch block.
			Class<?> cls = Class.forName(baseClass);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 1050 / 212) + baseClass);
			}
			else
			{
				// A class that does not implement IVODTimedTextProvider fails this cast with
				// ClassCastException, which is also caught below.
				instance = (IVODTimedTextProvider)cls.newInstance();
				if(instance == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(55 - -7, "") + baseClass);
				}
				else
					instance.init(name, item, mediaReader, ctx);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(9 - 57, "") + e.toString());
		}
		
		return instance;
	}	
}
