/*
 * Creates a live caption provider by reflection from a configuration item. It loads the class
 * named by the item's base class, creates an instance with the no-argument constructor, casts it
 * to ILiveTimedTextProvider, and calls init with the item's name, the item and the context. Any
 * exception is caught and logged. The returned value is null if loading or instantiation failed.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory
{
	private static final Class<LiveTimedTextProviderFactory> selfClass = LiveTimedTextProviderFactory.class;
	
    public static ILiveTimedTextProvider createInstance(TimedTextLiveContext context, LiveTimedTextProviderItem configItem)
    {
        ILiveTimedTextProvider provider = null;

        try
        {
        	String name = configItem.getName();
            String className = configItem.getBaseClass();
            
            @SuppressWarnings("rawtypes")
			Class providerClass = Class.forName(className);
            if (providerClass == null)
            {
                WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 70 + 39) + className);
            }
            else
            {
                // The class needs an accessible no-argument constructor. A class that does not
                // implement ILiveTimedTextProvider fails the cast and is logged below.
                provider = (ILiveTimedTextProvider) providerClass.newInstance();
                if (provider == null)
                {
                    WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 3 + 97) + className);
                }
                else
                {
                    provider.init(name, configItem, context);
                }
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 51 * 63) + e.toString());
        }

        return provider;
    }
}
