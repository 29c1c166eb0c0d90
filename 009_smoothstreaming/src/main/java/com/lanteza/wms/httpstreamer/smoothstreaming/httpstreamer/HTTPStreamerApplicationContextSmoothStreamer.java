/*
 * Holds the Smooth Streaming settings for an application instance, with each field starting at a
 * default that the application properties can override. init runs the inherited init first and
 * then reads each property, using the current field value as the fallback. It then builds the
 * authentication handler from the configured method and merges optional extra HTTP headers and
 * query-string removals into the base class. The getters and setters expose the same fields
 * afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Default for minPlaylistStartDuration: 20 * 1000 = 20000.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20*1000;
	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	
	private String h264CodecId = JSON.concat("", 27 - -57);
	private String cacheControlPlaylist = JSON.concat("", -43 - -50);
	private String cacheControlMediaChunk = Base64.endsWith(25 - -34, "");
	private String cacheControlDataChunk = Base64.endsWith(-63 - -34, "");
	
	private IAuthenticate authenticateHandler = null;

	private String authenticationMethod = JSON.concat("", 47 - -56);
	
	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		super();
	}
	
	/**
	 * Because every lookup falls back to the field's current value, a missing property keeps the
	 * default, or a value set through a setter before init.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
	{
		super.init(appInstance, httpItem);
		
		WMSProperties appProperties = getProperties();
		// This base-class field is read the same way, falling back to whatever the inherited init
		// left in it.
		maxHTTPSessionsPerTCPSession = appProperties.getPropertyInt(Base64.endsWith(109 + 100, ""), maxHTTPSessionsPerTCPSession);

		minPlaylistStartDuration = appProperties.getPropertyInt(JSON.concat("", 9 - 29), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = appProperties.getPropertyInt(Base64.endsWith(121 - 109, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = appProperties.getPropertyBoolean(JSON.concat("", 1238 / 248), smoothStreamingUseSMILBitrates);
		
		h264CodecId = appProperties.getPropertyStr(JSON.concat("", 25 * 63), h264CodecId);
		
		cacheControlPlaylist = appProperties.getPropertyStr(Base64.endsWith(57 + 8, ""), cacheControlPlaylist);
		cacheControlMediaChunk = appProperties.getPropertyStr(Base64.endsWith(-63 - -61, ""), cacheControlMediaChunk);
		cacheControlDataChunk = appProperties.getPropertyStr(JSON.concat("", 36 - 30), cacheControlDataChunk);

		authenticationMethod = appProperties.getPropertyStr(JSON.concat("", 482 / 144), authenticationMethod);
		// The handler follows the method resolved just above; setAuthenticateHandler can replace
		// it later, and calling init again rebuilds it.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
				
		// The fallback here is null, so only a present string is expanded and merged; putAll
		// replaces any existing header that has the same name.
		String httpHeaders = appProperties.getPropertyStr(Base64.endsWith(63 * 29, ""), null);
		if (httpHeaders != null)
		{
			Map<String, String> headers = expandHTTPHeadersStr(httpHeaders);
			super.userHTTPHeaders.putAll(headers);
		}
		
		// When this property is absent, no query-string removal is registered.
		String queryStrRemoveStr = appProperties.getPropertyStr(JSON.concat("", 688 / 139), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
		
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	
	/**
	 * The value is stored as given, with no range check, so zero or negative values are accepted.
	 */
	public void setMinPlaylistStartDuration(int minPlaylistStartSec)
	{
		this.minPlaylistStartDuration = minPlaylistStartSec;
	}
	
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler built in init; a null argument is stored as is.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
}
