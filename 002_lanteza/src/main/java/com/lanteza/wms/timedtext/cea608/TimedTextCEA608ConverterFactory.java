/*
 * Builds a CEA-608 converter from a class name by reflection. The class is loaded, instantiated
 * through its no-argument constructor, and initialised with the given timed-text context before it
 * is returned.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory {
	
	private static final Class<TimedTextCEA608ConverterFactory> logClass = TimedTextCEA608ConverterFactory.class;
	
	/**
	 * A load or instantiation failure leaves the result null. An exception from init is logged,
	 * but the created instance is still returned, so a non-null result does not prove
	 * initialisation succeeded.
	 */
	public static ITimedTextCEA608Converter createInstance(ITimedTextContext context, String className) {
		ITimedTextCEA608Converter instance = null;
		
		try {
			@SuppressWarnings("unchecked")
			Class<ITimedTextCEA608Converter> clazz = (Class<ITimedTextCEA608Converter>) Class.forName(className);
			if (clazz == null) {
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 62 - -34)+className);
			} else {
				instance = clazz.newInstance();
				if (instance == null) {
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 59 * 3)+className);
				} else {
					instance.init(context);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(53 * 19, "")+e.toString());
		}
		
		return instance;
	}
	
}
