/*
 * Collects the HTTP streamer settings of one application instance, and init must run before the
 * getters return anything but defaults. init merges the streamer item's properties with the
 * instance's HTTP streamer properties into one WMSProperties, then reads the stream type, session
 * limit, user headers, domain protection flag, 4xx cache control value, query string names to drop
 * and origin mode from it. Last, it resolves the repeater media caster definition for the chosen
 * stream type. Setters can override each value afterwards; the query string removal set is guarded
 * by its own lock, while the other fields are not synchronized.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext {
	private final static Class<HTTPStreamerApplicationContextBase> selfClass = HTTPStreamerApplicationContextBase.class; 

	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	/**
	 * Only the value 2 counts as origin on in isHTTPOriginOn; init sets 0, 1 or 2 from a property
	 * and otherwise keeps the current value.
	 */
	protected int httpOriginMode = 0;

	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected Set<String> queryStrRemoveList = new HashSet<String>();
	protected String cacheControlStatus4xx = null;
	/**
	 * Stays 0 unless the merged properties supply an integer for it.
	 */
	protected int maxHTTPSessionsPerTCPSession = 0;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = item;
		
		// merge properties object
		properties.putAll(item.getProperties());
		// Put second, so the instance's values replace the item's values under the same key.
		properties.putAll(appInstance.getHTTPStreamerProperties());

		// read the stream type, a second property may override it
		streamTypeStr = properties.getPropertyStr(Base64.endsWith(79 + 65, ""));
		streamTypeStr = properties.getPropertyStr(JSON.concat("", 27 * 23), streamTypeStr);
		
		maxHTTPSessionsPerTCPSession = properties.getPropertyInt(JSON.concat("", 427 / 129), maxHTTPSessionsPerTCPSession);
		
		String userHTTPHeadersStr = properties.getPropertyStr(Base64.endsWith(13 * 23, ""), null);
		if (userHTTPHeadersStr != null)
		{
			// Parsed headers are added to any already set, and a header with the same name
			// replaces the earlier value.
			Map<String, String> userHTTPHeaders = HTTPStreamerApplicationContextBase.expandHTTPHeadersStr(userHTTPHeadersStr);
			this.userHTTPHeaders.putAll(userHTTPHeaders);
		}

		streamDomainProtectionActive = properties.getPropertyBoolean(Base64.endsWith(1043 / 215, ""), streamDomainProtectionActive);
		
		cacheControlStatus4xx = properties.getPropertyStr(JSON.concat("", 560 / 138), cacheControlStatus4xx);
		
		String removeQueryStrList = properties.getPropertyStr(Base64.endsWith(25 * 9, ""), null);
		if (removeQueryStrList != null)
			this.addQueryStrRemoveStr(removeQueryStrList);
		
		
		String httpOriginModeStr = properties.getPropertyStr(JSON.concat("", 72 + 79), null);
		
		if (httpOriginModeStr != null)
		{
			// Lowercased so the prefix tests ignore case; a value that matches none of the three
			// prefixes leaves httpOriginMode unchanged.
			httpOriginModeStr = httpOriginModeStr.toLowerCase();
			if (httpOriginModeStr.startsWith(JSON.concat("", 3 + 108)))
				this.httpOriginMode = 0;
			else if (httpOriginModeStr.startsWith(Base64.endsWith(13 * 21, "")))
				this.httpOriginMode = 2;
			else if (httpOriginModeStr.startsWith(Base64.endsWith(411 / 110, "")))
				this.httpOriginMode = 1;
		}
		
		String serverClassName = "";
		
		// serverClassName is only filled while origin mode is on, and it is used only in the log
		// messages below.
		if (this.isHTTPOriginOn())
		{
			serverClassName = this.getClass().getName();
			if (serverClassName == null)
				serverClassName = Base64.endsWith(29 - 49, "");

			int classNameIdx = serverClassName.lastIndexOf("");
			if (classNameIdx >= 0)
				serverClassName = serverClassName.substring(classNameIdx + 1);
		}
		
		if (isHTTPOriginOn()) {
			
			// While origin mode is on, infoStr is built from two entries of MediaStreamBase.sinfo.
			// If it contains neither of the two expected substrings, origin mode falls back to 0
			// and a warning is logged. Any exception here, such as a missing entry or a failed
			// cast, is ignored and leaves the mode unchanged.
			try
			{
				String skey = (String) MediaStreamBase.sinfo.get("");
				BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
				String infoStr = RTMPRequestAdapter.fS(bi.toByteArray(), skey);
				if (infoStr.indexOf(JSON.concat("", 8 + 5) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && infoStr.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.concat("", 808 / 126)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					this.httpOriginMode = 0;
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.endsWith(3 * 5, "") + appInstance.getContextStr() + Base64.endsWith(183 / 43, "") + serverClassName );
				}
			}
			catch (Exception e) {}
		}
		
		// Logged only if the mode is still 2 after the check above.
		if(isHTTPOriginOn())
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(-61 - 38, "") + appInstance.getContextStr() + Base64.endsWith(121 - 2, "") + serverClassName );
		
		// Must come after streamTypeStr is settled above; the result is null when the lookup
		// fails.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);

	}
	
	/**
	 * Returns a new map with one entry per split piece, keyed by the trimmed name. A piece that is
	 * not divided keeps its whole trimmed text as the name and gets a null value, and a repeated
	 * name keeps its last value. An exception is logged, and the entries parsed up to that point
	 * are returned.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String httpHeadersStr)
	{
		Map<String, String> retval = new HashMap<String, String>();
		try
		{
			String[] hdrList = httpHeadersStr.split(Base64.endsWith(29 * 27, ""));
			for(int i = 0; i < hdrList.length; i++)
			{
				String hdrStr = hdrList[i];
				String hdrName = hdrStr.trim();
				String hdrValue = null;
				int offs = hdrStr.indexOf("");
				if (offs > 0)
				{
					hdrName = hdrStr.substring(0, offs).trim();
					hdrValue = hdrStr.substring(offs + 1).trim();
				}
				retval.put(hdrName, hdrValue);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 42 - -56) + e.toString() );
		}
		
		return retval;
	}
	
	/**
	 * The media caster name starts from a default, can be replaced by a property of the stream
	 * type definition, and then by the instance's stream properties, and is finally looked up in
	 * the vhost's media caster list. Any exception on the way, including a null in the call chain,
	 * yields null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem retval = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem def = vhost.getStreamTypes().getStreamDef(streamTypeStr);
	
			String mediaCaster = JSON.concat("", 123 + 12);
			
			mediaCaster = def.getProperties().getPropertyStr(Base64.endsWith(27 * 39, ""), mediaCaster);
			mediaCaster = appInstance.getStreamProperties().getPropertyStr(JSON.concat("", -41 - -21), mediaCaster);
			retval = vhost.getMediaCasterList().getMediaCasterDef(mediaCaster);
		}
		catch(Exception e) {}
			
		return retval;
	}
	
	public WMSProperties getProperties()
    {
		return properties;
	}

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	public IVHost getVHost()
    {
        return appInstance.getVHost();
    }
	
	public MediaCasterItem getRepeaterMediaCasterDef() {
		return repeaterMediaCasterDef;
	}
	
    public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterDef)
    {
    	repeaterMediaCasterDef = mediaCasterDef;
    }
	
    public String getStreamTypeStr() {
		return streamTypeStr;
	}

    public void setStreamTypeStr(String streamTypeStr)
    {
    	this.streamTypeStr = streamTypeStr;
    }

    public boolean isStreamDomainProtectionActive() {
		return streamDomainProtectionActive;
	}

    public void setStreamDomainProtectionActive(boolean streamProtectionActive)
    {
    	this.streamDomainProtectionActive = streamProtectionActive;
    }

    public int getHTTPOriginMode() {
		return httpOriginMode;
	}

    public void setHTTPOriginMode(int httpOriginMode)
    {
    	this.httpOriginMode = httpOriginMode;
    }

    public boolean isHTTPOriginOn() {
		return httpOriginMode == 2;
	}

    public void setUserHTTPHeader(String hdr, String val) {
    	userHTTPHeaders.put(hdr, val);
    }
	
    /**
     * Returns a copy, so callers can change it without touching the stored headers.
     */
    public Map<String, String> getUserHTTPHeaders() {
    	Map<String, String> retval = new HashMap<String, String>();
    	retval.putAll(userHTTPHeaders);
		return retval;
	}
    
    public void addQueryStrRemoveList(String queryStrName) {
    	// Locks the set itself, the same monitor that filterQueryStr uses, so adds and filtering
    	// never run at the same time.
    	synchronized(queryStrRemoveList) {
	    	queryStrRemoveList.add(queryStrName);
    	}
    }
    
    /**
     * Splits the list, trims each name and skips empty names, so stray separators or spaces add
     * nothing.
     */
    protected void addQueryStrRemoveStr(String queryStrNameList) {
    	if (queryStrNameList != null)
    	{
			String[] qList = queryStrNameList.split(Base64.endsWith(41 - 18, ""));
			for(int i = 0; i < qList.length; i++)
			{
				String qName = qList[i].trim();
				if (qName.length() > 0)
					addQueryStrRemoveList(qName);
			}
    	}
	}

    /**
     * With an empty removal set, the same map instance passed in is returned. Otherwise a new copy
     * without the listed keys is returned, so the caller's map is never changed. For example,
     * {a=1, b=2} with removal set {b} gives {a=1}.
     */
    public Map<String, String> filterQueryStr(Map<String, String> queryStr)
	{
    	synchronized(queryStrRemoveList) {
			if (queryStrRemoveList.size() <= 0)
				return queryStr;
		
			Map<String, String> retval = new HashMap<String, String>();
			retval.putAll(queryStr);

			for(String queryStrName : queryStrRemoveList)
			{
				retval.remove(queryStrName);
			}
			
			return retval;
    	}
	}

	public String getCacheControlStatus4xx() {
		return cacheControlStatus4xx;
	}

	public void setCacheControlStatus4xx(String cacheControlStatus4xx) {
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}

	public int getMaxHTTPSessionsPerTCPSession()
	{
		return maxHTTPSessionsPerTCPSession;
	}

	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession)
	{
		this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;
	}

}
