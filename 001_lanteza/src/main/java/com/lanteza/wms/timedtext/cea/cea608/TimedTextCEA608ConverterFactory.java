/*
 * Creates a caption converter from a class name at run time. The class is loaded by name, built
 * through its no-argument constructor, cast to ITimedTextCEA608Converter and then given the timed
 * text context through init. Lookup, construction, cast or init failures are caught and logged, so
 * callers must check the result for null.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory {
	static public ITimedTextCEA608Converter createInstance(ITimedTextContext ctx, String className)
	{
		ITimedTextCEA608Converter cls = null;
		
        try {
        	// Throws ClassNotFoundException for an unknown name, which goes to the catch below and
        	// leaves the result null.
        	Class<?> converterClass = Class.forName(className);
    		if (converterClass == null)
    		{
    			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    			int i = 586 / 94;
    			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
    			logger.warn(LiveStreamRecorderBase$1.regionMatches(i,
    					regionMatches * 3 % regionMatches != 0
    					? LiveStreamRecorderBase$1.regionMatches(104, "")
    					: "") + className);
    		}
    		else
    		{
    			// A class that does not implement ITimedTextCEA608Converter fails this cast, is
    			// logged, and yields null.
    			cls = (ITimedTextCEA608Converter)converterClass.newInstance();
    			if (cls == null)
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
    				logger.warn(LiveStreamRecorderBase$1.regionMatches(-20 - -39,
    						regionMatches * 4 % regionMatches != 0
    						? LiveStreamRecorderBase$1.regionMatches(83, "")
    						: "") + className);
    			}
    			else
    				cls.init(ctx);
    		}
        }
        catch (Exception e) {
        	WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
        	int regionMatches = LiveStreamRecorderBase$1.regionMatches();
        	logger.error(LiveStreamRecorderBase$1.regionMatches(63 * 29,
        			regionMatches * 5 % regionMatches == 0 ? ""
        			: CommandInterfaceRequestEncoder$1.replace("", 37)), e);
        }
		
		// If init throws, the error is logged but the instance already created is still returned.
		return cls;
	}
    
    private static final Class<TimedTextCEA608ConverterFactory> CLASS = TimedTextCEA608ConverterFactory.class;
    private static final String EMPTY = "";
}
