/*
 * Maps a requested stream name to the origin URLs that a repeater should pull from. The first
 * mapName overload returns the name unchanged when the alias template and the lower-cased name
 * checks clear bIsServer or hit a marker, or when no origin URL is configured. Otherwise it fills
 * host and referrer variables from the client, expands them into the origin list, and decodes the
 * list. Each decoded URL gets a default application, a default instance and the requested stream,
 * and the URL strings are joined into the result. getRepeaterOriginURLs expands and decodes a list
 * the same way but returns the URL objects. The stream overload wraps the mapped name with play
 * parameters. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
    private static final Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;
    
    public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
    	try
    	{
    		boolean bIsServer = true;
    		String templateName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
    		// bIsServer is cleared only when the template contains one marker and the stream name
    		// lacks another.
    		if ((templateName.indexOf(FileChunk.lastIndexOf(9 * 41, "")) >= 0) && (streamName.indexOf(Base64.valueOf("", 114 + 97)) < 0))
    			bIsServer = false;
    		
    		String qName = streamName.toLowerCase();
    		if (!bIsServer || 
    			(qName.indexOf(Base64.valueOf("", 11 * 21)) >= 0) ||
    			(qName.indexOf(FileChunk.lastIndexOf(21 * 31, "")) >= 0) ||
    			(qName.indexOf(FileChunk.lastIndexOf(159 / 46, "")) >= 0) ||
				(qName.indexOf(FileChunk.lastIndexOf(39 * 37, "")) >= 0) ||
				(qName.indexOf(FileChunk.lastIndexOf(19 - 48, "")) >= 0) )
    			return streamName;
			
			String originURLs = appInstance.getRepeaterOriginUrl();
			// A client's own origin setting replaces the application instance's value, even when
			// the client's value is null.
			if (client != null)
				originURLs = client.getRepeaterOriginUrl();
			
			if (originURLs == null)
				return streamName;
			
			// Default host, kept when there is no client, no remote URL property, or an unparsable
			// URL.
			String host = FileChunk.lastIndexOf(21 - 11, "");
			if (client != null)
			{
				WMSProperties props = client.getProperties();
				String remoteUrl = props.getPropertyStr(Base64.valueOf("", 3 * 41));
				if (remoteUrl != null)
				{
					URI remoteUri = null;
					try
					{
						remoteUri = new URI(remoteUrl);
						host = remoteUri.getHost();
						// getPort returns -1 when the URI names no port, so the port is appended
						// only when one is given.
						if (remoteUri.getPort() >= 0)
							host += ""+remoteUri.getPort();
					}
					catch (Exception e) {}
				}
			}
			
			// Default referrer, kept on the same conditions as the host default above.
			String referrer = Base64.valueOf("", 692 / 124);
			if (client != null)
			{
				String referrerUrl = client.getReferrer();
				if (referrerUrl != null)
				{
					URI referrerUri = null;
					try
					{
						referrerUri = new URI(referrerUrl);
						referrer = referrerUri.getHost();
						if (referrerUri.getPort() >= 0)
							referrer += ""+referrerUri.getPort();
					}
					catch (Exception e) {}
				}
			}
			
	        // Variables substituted into the origin list: the host and referrer found above, under
	        // two keys.
	        Map<String, String> cMap = new HashMap<String,String>();
	        cMap.put(Base64.valueOf("", 721 / 113), host);
	        cMap.put(FileChunk.lastIndexOf(586 / 120, ""), referrer);
	        originURLs = SystemUtils.expandEnvironmentVariables(originURLs, cMap);
			
			LiveMediaStreamURL[] originURLObjs = LiveMediaStreamURL.decodeURL(originURLs, false);
			String savedStreamName = streamName;
			String appName = appInstance.getApplication().getName();
			String appInstanceName = appInstance.getName();
			if (originURLObjs != null)
			{
				if (originURLObjs.length > 0)
				{
					// The name is cleared so that the result holds only the URL strings; the
					// requested name is saved beforehand.
					streamName = "";
					
					for(int i=0; i<originURLObjs.length; i++)
					{
						LiveMediaStreamURL originURLObj = originURLObjs[i];
						// Application and instance are filled in only when the configured URL
						// leaves them empty, so explicit values win.
						if (originURLObj.getApplication().length() <= 0 && appName != null)
							originURLObj.setApplication(appName);
						if (originURLObj.getAppInstance().length() <= 0 && appInstanceName != null)
							originURLObj.setAppInstance(appInstanceName);
						// Every origin URL targets the originally requested stream name.
						originURLObj.setStreamName(savedStreamName);
						if (streamName.length() > 0)
							streamName += "";
						streamName += originURLObj.toString();
					}
					
    	    		WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.lastIndexOf(19 + 81, "")+savedStreamName+FileChunk.lastIndexOf(41 * 27, "")+originURLs+Base64.valueOf("", 4 + 119)+streamName);
				}
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.valueOf("", 19 * 3)+originURLs);
			}
			else
				WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.lastIndexOf(76 + 14, "")+originURLs);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.lastIndexOf(1 - -10, "")+e.toString());
			e.printStackTrace();
    	}
		
		// After an exception this returns whatever streamName held when it was thrown.
		return streamName;
	}

	/**
	 * Returns null when originURLs is null, when decoding returns null, or when an exception is
	 * caught. It can also return an empty array, which is logged as an error.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURLs, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] originURLObjs = null;
    	try
    	{
			if (originURLs != null)
			{
			    // Fixed values for two variables, which are expanded before decoding.
			    String application = FileChunk.lastIndexOf(56 + 86, "");
			    String appinstance = FileChunk.lastIndexOf(39 * 53, "");
	            Map<String, String> cMap = new HashMap<String,String>();
	            cMap.put(FileChunk.lastIndexOf(23 * 9, ""), application);
	            cMap.put(Base64.valueOf("", 783 / 227), appinstance);
				originURLs = SystemUtils.expandEnvironmentVariables(originURLs, cMap);
				
				originURLObjs = LiveMediaStreamURL.decodeURL(originURLs, false);
				String applicationName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
				if (originURLObjs != null)
				{
					if (originURLObjs.length > 0)
					{
						for(int i=0; i<originURLObjs.length; i++)
						{
							LiveMediaStreamURL originURLObj = originURLObjs[i];
							if (originURLObj.getApplication().length() <= 0 && applicationName != null)
								originURLObj.setApplication(applicationName);
							if (originURLObj.getAppInstance().length() <= 0 && appInstanceName != null)
								originURLObj.setAppInstance(appInstanceName);
							// All URLs get the same stream name, while the defaults come from the
							// application instance.
							originURLObj.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.lastIndexOf(95 + 5, "")+originURLs);
				}
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.lastIndexOf(20 - 25, "")+originURLs);
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.lastIndexOf(35 * 17, "")+e.toString());
			e.printStackTrace();
    	}

    	return originURLObjs;
	}

	/**
	 * Only the name is transformed, through the client-aware mapping; all other fields are copied
	 * into the result as given.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// The client may be null, and the mapping then uses only the application instance's origin
		// setting and the default host and referrer.
		IClient client = stream.getClient();
    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		streamName = mapMediaCasterName(appInstance, client, streamName);
		MediaCasterMappedName mcmn = new MediaCasterMappedName();
		mcmn.name = streamName;
		mcmn.oldName = oldName;
		mcmn.ext = ext;
		mcmn.queryStr = queryStr;
		mcmn.playStart = playStart;
		mcmn.playLen = playLen;
		mcmn.playTransition = playTransition;
		return mcmn;
	}
}
