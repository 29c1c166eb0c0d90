/*
 * Builds a DVR playlist request whose window can be narrowed by start and duration query
 * parameters. Both public entry points get a default request in DVR time, for one store or a list
 * of stores, and pass it to buildPlaylistRequest. That method copies the default bounds and reads
 * the query-parameter names and a debug flag from the DVR properties. It then accepts a start and
 * an end only when they fall within the default bounds. Out-of-range or unparseable values are
 * dropped and the default bound stays.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Each build call overwrites this from the properties, using its current value as the
	 * fallback, so successive calls on the same delegate share it.
	 */
	private boolean debugLogging = false;
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore ss, Map<String,String> queryMap)
	{
		DvrPlaylistRequest recording=getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, ss);
		return buildPlaylistRequest(appCtx,queryMap,recording);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> contentList, Map<String,String> queryMap)
	{
		DvrPlaylistRequest recording=getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, contentList);
		return buildPlaylistRequest(appCtx,queryMap,recording);
	}

	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryMap, DvrPlaylistRequest recording)
	{
		// A fresh request is returned even when there is no default, so this method never returns
		// null, though the result may carry only its constructor defaults.
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		if (recording!=null)
		{
			dvrPlaylistRequest.setPlaylistEnd(recording.getPlaylistEnd());
			dvrPlaylistRequest.setPlaylistStart(recording.getPlaylistStart());
		}
		
		WMSProperties wmsProperties = getDvrProperties(appCtx);
		
		// The parameter names come from properties, so the keys looked up in queryMap below are
		// configurable.
		String playlistStartQueryParam = wmsProperties.getPropertyStr(FileChunk.lastIndexOf(-30,""),"");
		String playlistDurationQueryParam = wmsProperties.getPropertyStr(Base64.valueOf("",3),"");
		
		debugLogging = wmsProperties.getPropertyBoolean(Base64.valueOf("",5), debugLogging);
		
		String qStartStr = queryMap.get(playlistStartQueryParam);
		String qDurationStr = queryMap.get(playlistDurationQueryParam);
		
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("",44),FileChunk.lastIndexOf(999,""),playlistStartQueryParam,qStartStr,playlistDurationQueryParam,qDurationStr));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("",-13),FileChunk.lastIndexOf(4,""),recording));
		}
		
		if (recording==null)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("",-48),FileChunk.lastIndexOf(3,"")));
			}
			return dvrPlaylistRequest;
		}
		
		// The start is accepted only inside the default window, and the upper check applies only
		// when the default has an end. Example: with a default of 1000..5000, start=500 is
		// rejected and the start stays 1000, while start=3000 is accepted.
		if (qStartStr!=null)
		{
			try
			{
				// A non-numeric value throws here and the empty catch swallows it, leaving the
				// start unchanged.
				long startTime=Long.parseLong(qStartStr);
				if (startTime<recording.getPlaylistStart())
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.lastIndexOf(118,""), Base64.valueOf("",6),startTime,recording.getPlaylistStart()));
					}
				}
				else if(recording.hasSpecifiedEnd() && startTime>recording.getPlaylistEnd())
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("",20),FileChunk.lastIndexOf(155,""),startTime,recording.getPlaylistEnd()));
					}
				}
				else
				{
					dvrPlaylistRequest.setPlaylistStart(startTime);
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// The end is computed from the start chosen above, so after a rejected start the duration
		// counts from the default start. Example: with a default of 1000..5000 and start=3000,
		// duration=1500 gives an end of 4500, which is accepted, while duration=2500 gives 5500,
		// which is rejected and the end stays 5000.
		if (qDurationStr!=null)
		{
			try
			{
				long duration = Long.parseLong(qDurationStr);
				long endTime = dvrPlaylistRequest.getPlaylistStart()+duration;
				if (endTime<recording.getPlaylistStart())
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.lastIndexOf(6,""),FileChunk.lastIndexOf(-91,""),endTime,recording.getPlaylistStart()));
					}
				}
				else if(recording.hasSpecifiedEnd() && endTime>recording.getPlaylistEnd())
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("",174),Base64.valueOf("",234),endTime,recording.getPlaylistEnd()));
					}
				}
				else
				{
					dvrPlaylistRequest.setPlaylistEnd(endTime);
				}
			}
			catch (Exception e)
			{
			}
		}
		
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("",-100),Base64.valueOf("",47),dvrPlaylistRequest));
		}
		
		return dvrPlaylistRequest;		
	}
}
