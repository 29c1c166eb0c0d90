/*
 * Builds timed-text readers. One overload looks up the MediaReaderItem for a media type on the
 * application's virtual host; the other instantiates the item's class by reflection. It then
 * attaches a disconnected stream named after the media and calls init. Any failure returns null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
    private static final Class<TimedTextReaderFactory> loggerClass = TimedTextReaderFactory.class;
    private static final String unusedText = "";
    
	/**
	 * Returns null when either the application or the reader definition is null. Otherwise it
	 * creates the reader and, if that succeeds, initializes it with a new stream.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String basePath, String mediaName, String mediaType)
	{
		try
		{
			ITimedTextReader reader = null;
			if (appInstance == null)
				return reader;
			if (mediaReaderItem == null)
				return reader;

			reader = createReader(appInstance, mediaReaderItem);

			if (reader != null)
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				// A disconnected stream registered with the application's stream map gives the
				// reader a named stream and a lock object without a live connection.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(mediaName, null, mediaType, null, 0.0, -1.0, 1);
				// init runs after createReader has set the media reader item, which init needs in
				// order to read the file extension.
				reader.init(appInstance, stream, mediaType, basePath, mediaName);
			}
			return reader;
		}
		catch (TimedTextReaderFactoryException e)
		{
			return null;
		}
	}
	
	/**
	 * Resolves mediaType to a reader definition through the virtual host's media readers, then
	 * delegates to the other overload. A null application or virtual host yields null.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String mediaType)
	{
		try
		{
			if (appInstance == null)
				return null;
			
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return null;
			
			MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(mediaType);
			return getInstance(appInstance, mediaReaderItem, basePath, mediaName, mediaType);
		}
		catch (TimedTextReaderFactoryException e)
		{
			return null;
		}
	}

	/**
	 * Loads the definition's base class, constructs it with the no-argument constructor, and gives
	 * it the definition and the merged properties. Errors are logged, not thrown.
	 */
	@SuppressWarnings("null")
	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		Class<?> clObj = null;
		ITimedTextReader reader = null;

		try
		{
			if (mediaReaderItem != null)
			{
				// Throws ClassNotFoundException for an unknown class name, which the catch below
				// logs, leaving reader null.
				clObj = Class.forName(mediaReaderItem.getBaseClass());
				reader = (ITimedTextReader)clObj.newInstance();

				if (reader == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(871 / 248, prefixSeed * 4 % prefixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(38, ""));
					int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
					logger.error(prefix + clObj + LiveStreamRecorderBase$1.regionMatches(12 + 52, suffixSeed * 3 % suffixSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(121, "")));
					return null;
				}
				
				if (!(reader instanceof ITimedTextReader))
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					int prefixSeed = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(-29 - 25, prefixSeed * 4 % prefixSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 113) : "");
					int suffixSeed = LiveStreamRecorderBase$1.regionMatches();
					logger.error(prefix + clObj + LiveStreamRecorderBase$1.regionMatches(57 - -36, suffixSeed * 5 % suffixSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 99)));
					return null;
				}

				// The item's properties are copied into a fresh set first, then the application's
				// media reader properties.
				WMSProperties props = new WMSProperties();
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				
				// The media reader item is stored before any init call because init depends on it.
				reader.setMediaReaderItem(mediaReaderItem);
				reader.setProperties(props);
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				logger.error(LiveStreamRecorderBase$1.regionMatches(714 / 151, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "") + mediaReaderItem);
			}
		}
		catch(Exception e)
		{
			// An exception raised after construction, for example while setting properties, still
			// leaves reader assigned, so that instance is returned.
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(31 + 82, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85)), e);
		}

		return reader;
	}
}
