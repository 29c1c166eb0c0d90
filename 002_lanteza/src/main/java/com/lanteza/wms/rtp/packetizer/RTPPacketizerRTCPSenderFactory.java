/*
 * Creates the RTCP sender for a packetizer. A class named in the application's RTP properties is
 * loaded by reflection and built with its no-argument constructor; if no name is set,
 * RTPPacketizerRTCPSender is used. The sender is then initialised with the application, session
 * and packetizer.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
    public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
    {
        IRTPPacketizerRTCPSender ret = null;
        try
        {
	        String className = appInstance.getRTPProperties().getPropertyStr(JSON.concat("", 37 * 39), null);
	        if(className != null)
	        {
	        	// Failures while loading or casting leave ret null, which is logged as a warning
	        	// with the class name, and null is returned.
	        	try
	        	{
		            Class tNewClass = Class.forName(className);
		            if(tNewClass != null)
		            	ret = (IRTPPacketizerRTCPSender)tNewClass.newInstance();
	        	}
	        	catch(Exception e)
	        	{
	        	}
	        }
	        else
	        	ret = new RTPPacketizerRTCPSender();
	        
	        if(ret != null)
	        	ret.init(appInstance,rtpSession, packetizer);
	        else
	        	WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(JSON.concat("", -46 - 13)+className);
        }
        catch(Exception e)
        {
	        // Any other exception, such as a null appInstance, is logged here.
	        WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.concat("", 76 + 12)+e.toString());
        }
        
        return ret;
    }
}
