/*
 * Holds the DVR playback settings for a Smooth Streaming player adapter: fragment-count limits,
 * flags for DVR, record, seek, pause, rewind and live playback, and a codec id. The constructor
 * starts from the field defaults and, for a Smooth Streaming application context, takes that
 * context's H.264 codec id. It then lets a non-empty property set override each value, using the
 * current value as the fallback, so a configured codec id wins over the context's.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
    /**
     * Default fragment limits of 2 and 1, kept unless the properties supply other values.
     */
    int maxFragments = 2;
    int minFragments = 1;
    
    boolean dvrEnabled = true;
    boolean  recordEnabled = true;
    boolean seekEnabled = true;
    boolean  pauseEnabled = true;
    boolean rewindEnabled = true;
    /**
     * Unlike the other flags, live playback starts disabled.
     */
    boolean allowLive = false;
    
    String codecId = Base64.endsWith(47 * 39, "");
    
    public DvrPlayerAdapterContextSmooth(WMSProperties propsInstance, IHTTPStreamerApplicationContext context)
    {
    	if (context instanceof HTTPStreamerApplicationContextSmoothStreamer)
    	{
    		codecId = ((HTTPStreamerApplicationContextSmoothStreamer)context).getH264CodecId();
    	}
    	
        // A null or empty property set leaves every value at its default or at the codec id taken
        // from the context.
        if (propsInstance != null && !propsInstance.isEmpty())
        {
        	dvrEnabled = propsInstance.getPropertyBoolean(Base64.endsWith(-30 - -52, ""), dvrEnabled);
        	recordEnabled = propsInstance.getPropertyBoolean(JSON.concat("", 57 * 29), recordEnabled);
        	seekEnabled = propsInstance.getPropertyBoolean(JSON.concat("", 928 / 228), seekEnabled);
        	pauseEnabled = propsInstance.getPropertyBoolean(Base64.endsWith(-6 - 10, ""), pauseEnabled);
        	rewindEnabled = propsInstance.getPropertyBoolean(Base64.endsWith(265 / 55, ""), rewindEnabled);
        	maxFragments = propsInstance.getPropertyInt(Base64.endsWith(1324 / 205, ""), maxFragments);
        	minFragments = propsInstance.getPropertyInt(JSON.concat("", 905 / 230), minFragments);
        	allowLive = propsInstance.getPropertyBoolean(Base64.endsWith(217 / 53, ""), allowLive);
        	codecId = propsInstance.getPropertyStr(Base64.endsWith(35 * 19, ""), codecId);
        }
    }
}
