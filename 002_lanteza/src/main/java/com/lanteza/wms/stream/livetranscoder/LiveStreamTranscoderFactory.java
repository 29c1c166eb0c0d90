/*
 * Builds a live stream transcoder by reflection from the class name held in a
 * LiveStreamTranscoderItem and ties it to the stream's application instance. The steps run in a
 * fixed order. The new object first gets its transcoder type. The application is then told it was
 * created. init then receives the stream name, the stream, the item name, the application instance
 * and the item. Last, the application is told the transcoder was initialized. Any exception is
 * logged, and the method returns whatever was assigned by then, which is null if loading or
 * instantiation failed.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory {
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
        // Passes a transcoder type of 1 to the three-argument overload.
        return createInstance(stream,liveStreamTranscoderItem,1);
	}
	
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem, int transcoderType)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;

		try
		{
			String streamName = stream.getName();
	        String transcoderName = liveStreamTranscoderItem.getName();
			
	        String baseClass = liveStreamTranscoderItem.getBaseClass();
	        IApplicationInstance appInstance = stream.getStreams().getAppInstance();

	        // An unknown class name throws ClassNotFoundException, which reaches the catch block
	        // and leaves the result null.
	        Class cls = Class.forName(baseClass);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(39 * 45, "")+baseClass);
			}
			else
			{
				// Needs a public no-argument constructor. A class that is not an
				// ILiveStreamTranscoder fails the cast with ClassCastException, which is also
				// caught below.
				liveStreamTranscoder = (ILiveStreamTranscoder)cls.newInstance();
				if (liveStreamTranscoder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", -50 - -30)+baseClass);
				}
				else
				{
					 liveStreamTranscoder.setTranscoderType(transcoderType);
					 // The create notification is sent before init. The init notification is sent
					 // only if init returns without throwing.
					 appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
					 liveStreamTranscoder.init(streamName, stream, transcoderName, appInstance, liveStreamTranscoderItem);
					 appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
				}
			}
		}
		catch (Exception e)
		{
			// A LicensingException gets its own error text, with the stream's context string
			// substituted into it. Other exceptions log their toString.
			if (e instanceof LicensingException)
			{
				String err = RTMPRequestAdapter.fN(ModuleConnect.getN(171));
				err = err.replace(Base64.endsWith(1476 / 218, ""), stream.getContextStr());
				WMSLoggerFactory.getLogger(null).error(err);
			}
			else
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(51 * 59, "") + e.toString());
			// This line is outside the else, so the stack trace prints for every caught exception.
			e.printStackTrace();
		}

		return liveStreamTranscoder;
	}
}
