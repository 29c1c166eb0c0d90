/*
 * Builds a depacketizer from a configuration item. The item's properties are merged first and the
 * application instance's RTP properties second, so the latter win on matching keys. An optional
 * wrapper class named by a property is created, then the item's base class; when both exist, the
 * wrapper is given the depacketizer and returned in its place. Properties are set before init,
 * which init depends on, and any failure is logged and yields null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		// Same as the three-argument form with no application instance, so only the item's
		// properties apply.
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDepacketizer = null;
		
		try
		{
			WMSProperties properties = new WMSProperties();
			if (rtpDePacketizerItem != null)
				properties.putAll(rtpDePacketizerItem.getProperties());
			if (appInstance != null)
				properties.putAll(appInstance.getRTPProperties());

			IRTPDePacketizerWrapper depacketizerWrapper = null;
			String depacketizerWrapperClass = properties.getPropertyStr(JSON.concat("", 78 + 12));
			if (depacketizerWrapperClass != null)
			{
				try
				{
					depacketizerWrapper = (IRTPDePacketizerWrapper)Class.forName(depacketizerWrapperClass).newInstance();
				}
				catch (Exception e)
				{
					// A wrapper that cannot be created is logged and skipped, and the unwrapped
					// depacketizer is still returned.
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith(61 * 19, "") + depacketizerWrapperClass + JSON.concat("", 90 + 63) + e.toString());
					e.printStackTrace();
					depacketizerWrapper = null;
				}
			}

			String depacketizerBaseClass = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class<?> depacketizerClass = Class.forName(depacketizerBaseClass);
				if (depacketizerClass == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.concat("", 47 * 47) + depacketizerWrapperClass + "");
				}
				else
					rtpDepacketizer = (IRTPDePacketizer)depacketizerClass.newInstance();
			}
			catch (Exception e)
			{
				// Licensing failures leave the result null without being logged here.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith(11 * 15, "") + depacketizerBaseClass + Base64.endsWith(-39 - -23, "") + e.toString());
					e.printStackTrace();
				}
			}

			if (rtpDepacketizer != null)
			{
				if (depacketizerWrapper != null)
				{
					depacketizerWrapper.setDePacketizer(rtpDepacketizer);
					// From here on, setProperties and init go to the wrapper, which is what the
					// caller receives.
					rtpDepacketizer = depacketizerWrapper;
				}
				
				rtpDepacketizer.setProperties(properties);				
				rtpDepacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.concat("", 31 - 24) + e.toString());
			e.printStackTrace();
		}
		
		
		return rtpDepacketizer;
	}
}
