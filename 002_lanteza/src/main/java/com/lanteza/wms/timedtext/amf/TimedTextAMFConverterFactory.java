/*
 * Loads the class named by timedTextAMFConverterClass with Class.forName, creates it through its
 * no-argument constructor, casts it to ITimedTextAMFConverter and initializes it with ctx.
 * Exceptions are logged with their toString. The result is null when loading, instantiation or the
 * cast fails, but it is the created object if init throws.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextAMFConverterFactory {
	private static final Class<TimedTextAMFConverterFactory> factoryClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String timedTextAMFConverterClass) {
		ITimedTextAMFConverter timedTextAMFConverter = null;

		try {
			Class cls = Class.forName(timedTextAMFConverterClass);
			if (cls == null)
				WMSLoggerFactory.getLogger(factoryClass).warn(Base64.endsWith(148 / 31, "")
						+ timedTextAMFConverterClass);
			else {
				timedTextAMFConverter = (ITimedTextAMFConverter) cls.newInstance();
				if (timedTextAMFConverter == null)
					WMSLoggerFactory.getLogger(factoryClass).warn(JSON.concat("", 47 - 17)
							+ timedTextAMFConverterClass);
				else
					timedTextAMFConverter.init(ctx);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(factoryClass).error(JSON.concat("", 82 - 39) + e.toString());
		}

		return timedTextAMFConverter;
	}
}
