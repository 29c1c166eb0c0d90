/*
 * Turns a requested stream name into repeater origin URLs. The string form of mapMediaCasterName
 * resolves the name's alias and skips mapping when certain markers appear. Otherwise it fills the
 * origin URL template with host and referrer values taken from the client and decodes it into
 * LiveMediaStreamURL entries. Each entry gets the app, app instance and stream name, and the
 * entries are joined into the returned name. getRepeaterOriginURLs follows the same path without a
 * client and returns the decoded array. The stream overload wraps the mapped name with play
 * parameters. Exceptions and failed decodes are logged, not thrown.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	/**
	 * Shared logger key for every method here.
	 */
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// Mapping is on by default; the alias check or the substring check below can switch it
			// off.
			boolean bMapName = true;

			// decide from the resolved alias whether the name is mapped
		    String decodedName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
		    // Mapping is skipped when the resolved alias contains one marker that the raw name
		    // lacks, meaning the alias added it.
		    if (decodedName.indexOf(Base64.endsWith(563 / 124, "")) >= 0)
		    {
		    	if (streamName.indexOf(Base64.endsWith(21 * 31, "")) < 0)
		    		bMapName = false;
		    }

		    // Lower-casing makes the eight substring tests below case-insensitive.
		    String streamNameLowerCase = streamName.toLowerCase();
		    
		    if (bMapName)
		    {
				// Any one of these substrings in the name disables mapping.
				if (streamNameLowerCase.indexOf(Base64.endsWith(21 * 7, "")) >= 0 ||
					streamNameLowerCase.indexOf(JSON.concat("", 47 + 111)) >= 0 ||
					streamNameLowerCase.indexOf(Base64.endsWith(92 + 109, "")) >= 0 ||
					streamNameLowerCase.indexOf(JSON.concat("", 7 * 5)) >= 0 ||
					
					streamNameLowerCase.indexOf(Base64.endsWith(17 * 19, "")) >= 0 ||
					streamNameLowerCase.indexOf(Base64.endsWith(53 * 57, "")) >= 0 ||
					streamNameLowerCase.indexOf(JSON.concat("", 1 - 36)) >= 0 ||
					streamNameLowerCase.indexOf(Base64.endsWith(15 * 55, "")) >= 0)
				{
					bMapName = false;
				}
		    }

		    if (bMapName)
		    {
		    	// With a client, the client's origin URL replaces the application default
		    	// outright, even when the client's value is null, and a null value leaves the name
		    	// unmapped.
		    	String defRepeaterOriginURL = appInstance.getRepeaterOriginUrl();
		    	String origRepeaterOriginURL = defRepeaterOriginURL;
		    	
		    	// allow client specific override
		    	if (client != null)
		    		origRepeaterOriginURL = client.getRepeaterOriginUrl();
		    	
		    	if (origRepeaterOriginURL != null)
		    	{	
		    		// Replaced by the host of a URI read from a client property. The port is
		    		// appended only when the URI names one, because getPort returns -1 otherwise.
		    		// A parse failure keeps the previous value.
		    		String host = Base64.endsWith(7 + 38, "");
		    		if (client != null)
		    		{
		    			String constVHostSigned = client.getProperties().getPropertyStr(Base64.endsWith(661 / 144, ""));
		    			if (constVHostSigned != null)
				    	{
				    		try
				    		{
				    			URI streamURI = new URI(constVHostSigned);
								host = streamURI.getHost();
				    			int port = streamURI.getPort();
				    			if (port >= 0)
				    				host += "" + port;
							}
				    		catch (Exception e) {}
				    	}
		    		}
		    		
		    		// Derived from the client's referrer URI in the same way as host, with the
		    		// same port and parse-failure handling.
		    		String referTo = Base64.endsWith(102 + 57, "");
		    		if (client != null)
		    		{
		    			String referTo_in = client.getReferrer();
		    			if (referTo_in != null)
		    			{
				    		try
				    		{
				    			URI referToURI = new URI(referTo_in);
				    			referTo = referToURI.getHost();
				    			int port = referToURI.getPort();
				    			if (port >= 0)
				    				referTo += "" + port;
							}
				    		catch (Exception e) {}
		    			}
		    		}

		    		// Supplies the two substitution values that expandEnvironmentVariables places
		    		// into the origin URL template.
		    		Map<String, String> envRefMap = new HashMap<String, String>();
		    		envRefMap.put(Base64.endsWith(17 * 51, ""), host);
		    		envRefMap.put(JSON.concat("", -3 - -43), referTo);
		    		
		    		String repeaterOriginURL = SystemUtils.expandEnvironmentVariables(origRepeaterOriginURL, envRefMap);

				    LiveMediaStreamURL[] originURLs = LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
					
					// Keeps the requested name, because streamName is overwritten with the joined
					// URL list at the end.
					String tSetStreamName = streamName;
					String useThisApp = appInstance.getApplication().getName();
					String useThisAppInstance = appInstance.getName();
					
				    if (originURLs != null)
				    {
				    	if (originURLs.length > 0)
				    	{
				    		String newURLList = "";
					    	for(int c=0;c<originURLs.length;c++)
					    	{
					    		// The app and app instance are filled in only when the URL leaves
					    		// them unset, while the stream name is always overwritten.
					    		LiveMediaStreamURL liveMediaStreamURL = originURLs[c];
					    		
								// add the app name
								if (!liveMediaStreamURL.isApplicationSet() && useThisApp != null)
									liveMediaStreamURL.setApplication(useThisApp);
								if (!liveMediaStreamURL.isAppInstanceSet() && useThisAppInstance != null)
									liveMediaStreamURL.setAppInstance(useThisAppInstance);
						    	liveMediaStreamURL.setStreamName(tSetStreamName);
					    		
						    	if (newURLList.length() > 0)
						    		newURLList += "";
						    	newURLList += liveMediaStreamURL.toString();
					    	}

					    	if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
					    		WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith(864 / 180, "") + tSetStreamName + JSON.concat("", 1298 / 196) + repeaterOriginURL + Base64.endsWith(-29 - 50, "") + newURLList);

					    	// This is the last step in the try block, so a null or empty decode or
					    	// any exception returns the name unchanged.
					    	streamName = newURLList;
				    	}
				    	else
				    	{
				    		WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 510 / 112) + repeaterOriginURL);
				    	}
				    }
				    else
				    {
				    	WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(239 / 35, "") + repeaterOriginURL);
				    }
		    	}
			}
		}
		catch (Exception e)
		{
			// Logs and swallows the exception, so callers always get a name back.
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 30 - -55) + e.toString());
			e.printStackTrace();
		}
		
		return streamName;
	}

	/**
	 * Returns the decoded array rather than a joined string. It is null when mapping is skipped
	 * without an alias match, when the default URL is null, or on an exception.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String defRepeaterOriginURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] originURLs = null;
		
		try {
		   	String repeaterOriginURL = defRepeaterOriginURL;
	   	
			boolean bMapName = true;
	
			// decide from the resolved alias whether the name is mapped
		    String decodedName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
		    // Here the resolved alias itself is decoded into URLs, and clearing bMapName skips the
		    // fill-in loop. Alias URLs are therefore returned as decoded, without app or stream
		    // name changes.
		    if (decodedName.indexOf(Base64.endsWith(43 * 21, "")) >= 0)
		    {
		    	if (streamName.indexOf(Base64.endsWith(-51 - 13, "")) < 0)
		    	{
		    		originURLs = LiveMediaStreamURL.decodeURL(decodedName, false);
		    		bMapName = false;
		    	}
		    }
	
		    String streamNameLowerCase = streamName.toLowerCase();

		    // The eight substring checks mirror the string overload, plus a null check on the
		    // default URL, which this method substitutes for a client value.
		    if ( bMapName   &&
		    		streamNameLowerCase.indexOf(JSON.concat("", 109 - 93)) < 0 &&
		    		streamNameLowerCase.indexOf(JSON.concat("", 23 * 17)) < 0 &&
		    		streamNameLowerCase.indexOf(Base64.endsWith(124 - 93, "")) < 0 &&
		    		streamNameLowerCase.indexOf(Base64.endsWith(6 - 54, "")) < 0 &&
		    		streamNameLowerCase.indexOf(JSON.concat("", 47 + 58)) < 0 &&
		    		streamNameLowerCase.indexOf(JSON.concat("", -55 - -26)) < 0 &&
		    		streamNameLowerCase.indexOf(JSON.concat("", 56 + 42)) < 0 &&
		    		streamNameLowerCase.indexOf(JSON.concat("", 29 * 17)) < 0 &&
		    		defRepeaterOriginURL != null)
		    {
				{
					// Fixed placeholder values are used because no client is available to supply a
					// host or referrer.
					String host = JSON.concat("", 5 * 17);
					String referTo = Base64.endsWith(98 - 52, "");
					
					Map<String, String> envRefMap = new HashMap<String, String>();
				    envRefMap.put(Base64.endsWith(6 + 63, ""), host);
				    envRefMap.put(Base64.endsWith(74 - 52, ""), referTo);
				    
		    		repeaterOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, envRefMap);
	
		    		originURLs = LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
		    	}
							
				String useThisApp = appInstance.getApplication().getName();
				String useThisAppInstance = appInstance.getName();
				
			    if (originURLs != null)
			    {
			    	if (originURLs.length > 0)
			    	{
				    	for(int c=0;c<originURLs.length;c++)
				    	{
				    		LiveMediaStreamURL liveMediaStreamURL = originURLs[c];
				    		
							// add the app name
							if (!liveMediaStreamURL.isApplicationSet() && useThisApp != null)
								liveMediaStreamURL.setApplication(useThisApp);
							if (!liveMediaStreamURL.isAppInstanceSet() && useThisAppInstance != null)
								liveMediaStreamURL.setAppInstance(useThisAppInstance);
					    	// Each URL gets the requested name, not a resolved alias.
					    	liveMediaStreamURL.setStreamName(streamName);
				    	}
				    } 
				    else
				    {
				    	WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 540 / 169) + repeaterOriginURL);
				    }
			    }
			    else
			    {
			    	// A null decode is logged here and returned as null to the caller.
			    	WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 26 + 26) + repeaterOriginURL);
			    }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 1041 / 197) + e.toString());
			e.printStackTrace();
		}
		
	    return originURLs;
	}	
	
	/**
	 * Maps the name through the client attached to the stream, which may be null. The other
	 * arguments are copied unchanged into the result.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String rename, String extension, String query, double start, double length, int flushFLV)
	{
		IClient client = stream.getClient();
    	
		String newStreamName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
		MediaCasterMappedName map = new MediaCasterMappedName();
		map.name = newStreamName;
		map.oldName = rename;
		map.ext = extension;
		map.queryStr = query;
		map.playStart = start;
		map.playLen = length;
		map.playTransition = flushFLV;
		return map;
	}
}
