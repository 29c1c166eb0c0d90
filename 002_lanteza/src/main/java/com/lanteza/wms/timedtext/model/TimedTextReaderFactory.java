package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

/**
 * This class creates new ITimedTextReader instances based on
 * {@link MediaReaderItem} instances defined for the application
 * {@link IVHost#getMediaReaders()} that specifies the implementation of each
 * {@link ITimedTextReader} that can be used to parse a given TimedText type.
 * <p>
 * {@see MediaReaderItem},{@link IVHost#getMediaReaders()}
 * </p>
 */
public class TimedTextReaderFactory {
	/**
	 * Class to retrieve logger instance for.
	 */
	private static final Class<TimedTextReaderFactory> selfClass = TimedTextReaderFactory.class;

	/**
	 * Returns a NEW instance of a ITimedTextReader associated with the given
	 * arguments.<br/>
	 * The method returns a NULL instance:
	 * <ul>
	 * <li>When application instance has not been set.</li>
	 * <li>When MediaReaderItem element is not available.</li>
	 * <li>When the requested ITimedTextReader could not be instantiated.</li>
	 * </ul>
	 * @param appInstance
	 *            the application instance associated with the
	 *            ITimedTextReader.
	 * @param mediaReaderItem
	 *            the {@link MediaReaderItem} to use to define the
	 *            {@link ITimedTextReader} associated with this factory.
	 * @param mediaFileName
	 *            the filename associated with the given TimedText to be
	 *            loaded/parsed by this ITimedTextReader instance.
	 * @param requestedStreamName
	 *            the name that will be associated with each loaded TimedText
	 *            instance.
	 * @param timedTextReaderName
	 *            the name associated with the ITimedTextReader.
	 * @return a NEW instance of the ITimedTextReader implementation associated
	 *         with the given MediaReaderItem.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String mediaFileName, String requestedStreamName, String timedTextReaderName) {
		ITimedTextReader timedTextReader = null;

		if (appInstance == null || mediaReaderItem == null)
			return timedTextReader;

		timedTextReader = createReader(appInstance, mediaReaderItem);

		if (timedTextReader != null) {
			MediaStreamMap mediaStreamMap;
			IMediaStream mediaStream;

			mediaStreamMap = appInstance.getStreams();
			mediaStream = new MediaStreamDisconnected();
			mediaStream.init(mediaStreamMap, 0, new WMSProperties());
			mediaStream.setName(requestedStreamName, null, timedTextReaderName, null, 0, -1, 1);

			timedTextReader.init(appInstance, mediaStream, timedTextReaderName, mediaFileName, requestedStreamName);
		}

		return timedTextReader;
	}

	/**
	 * Returns a NEW instance of a ITimedTextReader associated with the given
	 * arguments.<br/>
	 * The method returns a NULL instance:
	 * <ul>
	 * <li>When application instance has not been set.</li>
	 * <li>When vhost instance has not been set.</li>
	 * <li>When the requested ITimedTextReader could not be instantiated.</li>
	 * </ul>
	 * @param appInstance
	 *            the application instance associated with the
	 *            ITimedTextReader.
	 * @param mediaFileName
	 *            the filename associated with the given TimedText to be parsed
	 *            by this ITimedTextReader instance.
	 * @param requestedStreamName
	 *            the name that will be associated with each loaded TimedText
	 *            instance.
	 * @param timedTextReaderName
	 *            the name associated with the ITimedTextReader to be used to
	 *            load TimedText for requestedStreamName.
	 * @return a NEW instance of the ITimedTextReader implementation associated
	 *         with the given MediaReaderItem.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String mediaFileName, String requestedStreamName, String timedTextReaderName) {
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();

		if (vhost == null)
			return null;

		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(timedTextReaderName);

		return getInstance(appInstance, mediaReaderItem, mediaFileName, requestedStreamName, timedTextReaderName);
	}

	/**
	 * Creates the ITimedTextReader associated with given
	 * {@link MediaReaderItem} instance.
	 * <p/>
	 * This method will dynamically instantiate the base class specified in
	 * the MediaReaderItem.
	 * 
	 * @param appInstance
	 *            the application instance associated with the
	 *            ITimedTextReader.
	 * @param mediaReaderItem
	 *            the {@link MediaReaderItem} instance to instantiate.
	 * @return a NEW instance of the requested ITimedTextReader implementation.
	 */
	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem) {
		ITimedTextReader timedTextReader = null;

		try {
			if (mediaReaderItem == null) {
				WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 112 + 116) + mediaReaderItem);
				return timedTextReader;
			}
			Class<?> newReaderClass = Class.forName(mediaReaderItem.getBaseClass());
			timedTextReader = (ITimedTextReader) newReaderClass.newInstance();
			if (timedTextReader != null) {
				if (!(timedTextReader instanceof ITimedTextReader)) {
					WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(7 * 19, "") + newReaderClass + JSON.concat("", 55 - 32));
					return null;
				}

				WMSProperties mediaReaderProperties = new WMSProperties();
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), mediaReaderProperties);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaReaderProperties);

				timedTextReader.setMediaReaderItem(mediaReaderItem);
				timedTextReader.setProperties(mediaReaderProperties);

			} else {
				WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(47 * 39, "") + newReaderClass + JSON.concat("", 873 / 207));
				return null;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith(54 - 14, "") + e.toString());
		}

		return timedTextReader;
	}

}
