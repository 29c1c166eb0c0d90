/*
 * Builds a live-stream DVR recorder for one stream from a recorder definition by loading the
 * definition's class by name, creating it through its no-argument constructor and initializing it.
 * The application instance is notified once before and once after initialization. Any failure
 * along the way is logged, and the caller receives null.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Factory for creating LiveStreamDvrRecorder's from registered definitions
 */
public class LiveStreamDvrRecorderFactory {
	/**
	 * Create an instance of ILiveStreamDvrRecorder based on
	 * the specified IMediaStream and DvrRecorderItem settings
	 * @param stream
	 * @param dvrRecorderItem
	 * @return ILiveStreamDvrRecorder
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem) {
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		try
		{
			String streamName = stream.getName();
			String dvrRecorderName = dvrRecorderItem.getName();
			String dvrRecorderBaseClass = dvrRecorderItem.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// A name that cannot be resolved throws here, so the catch below logs it and the
			// method returns null.
			Class<?> c = Class.forName(dvrRecorderBaseClass);
	    	if (c == null)
			{
		    	WMSLoggerFactory.getLogger(null).warn(JSON.concat("", -28 - -40)+dvrRecorderBaseClass);
			}
			else
			{
				// A class that does not implement ILiveStreamDvrRecorder, or that lacks an
				// accessible no-argument constructor, throws here and ends in the same catch.
				liveStreamDvrRecorder = (ILiveStreamDvrRecorder)c.newInstance();
				
				if (liveStreamDvrRecorder == null)
		    	{
		    		WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(55 * 9, "")+dvrRecorderBaseClass);
		    	}
		    	else
		    	{
		    		// The create notification comes before init and the init notification after
		    		// it, so listeners can see the recorder both before and after it is
		    		// configured.
		    		appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		    		liveStreamDvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);
		    		appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		    	}
			}
		}
	    catch(Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1407 / 241)+e.toString());
	    }

	    return liveStreamDvrRecorder;
	}
}
