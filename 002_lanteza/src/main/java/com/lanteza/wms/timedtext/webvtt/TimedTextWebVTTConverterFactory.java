/*
 * Builds a converter from a class name given at run time. It loads the class, creates it through
 * its no-argument constructor, casts it to the converter interface and calls init with the reader
 * context.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{
	private static final Class<TimedTextWebVTTConverterFactory> loggerClass = TimedTextWebVTTConverterFactory.class;

	
	/**
	 * Any failure, such as an unknown class, a missing no-argument constructor or a class of the
	 * wrong type, is logged as an error and returns null, so callers must check the result.
	 */
	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext context, String className)
	{
		ITimedTextWebVTTConverter converter = null;

		try 
		{
			@SuppressWarnings("rawtypes")
			Class classDef = Class.forName(className);
			if (classDef == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(-51-36,"")+className);
			}
			else
			{
    			converter = (ITimedTextWebVTTConverter)classDef.newInstance();
    			if(converter == null)
    				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("",122/37)+className);
    			else
    				converter.init(context);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(41*53,"")+e.toString());
		}    
		
		return converter;
    }
}
