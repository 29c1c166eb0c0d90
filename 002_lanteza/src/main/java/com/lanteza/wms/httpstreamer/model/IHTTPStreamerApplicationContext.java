/*
 * Declares the per-application state of an HTTP streamer. It holds properties, the repeater
 * MediaCaster definition, the stream type and the domain-protection and HTTP-origin settings. It
 * also holds user headers, query-string filtering, 4xx cache control and the session limit per TCP
 * session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	/**
	 * Binds the context to an application instance and a streamer item.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public HTTPStreamerItem getHTTPStreamerItem();
	public IVHost getVHost();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterDef);
	public String getStreamTypeStr();
	public void setStreamTypeStr(String streamTypeStr);
	public boolean isStreamDomainProtectionActive();
	public void setStreamDomainProtectionActive(boolean streamProtectionActive);
	public int getHTTPOriginMode();
	public void setHTTPOriginMode(int httpOriginMode);
	public boolean isHTTPOriginOn();
	public void setUserHTTPHeader(String hdr, String val);
	public Map<String, String> getUserHTTPHeaders();
	/**
	 * Names added here feed filterQueryStr, which takes a query map and returns a map.
	 */
	public void addQueryStrRemoveList(String queryStrName);
	public Map<String, String> filterQueryStr(Map<String, String> queryStr);
	public String getCacheControlStatus4xx();
	public void setCacheControlStatus4xx(String cacheControlStatus4xx);
	/**
	 * The limit is an int with a matching setter.
	 */
	public int getMaxHTTPSessionsPerTCPSession();
	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession);
}
