/*
 * Holds the CORS headers for a streaming application and writes them onto HTTP responses. The
 * first init call copies built-in name/value pairs into a main map and an age map. It then reads
 * each properties source in list order to set the enable flags and to remove, set and append
 * header values. getHeaders merges the two maps according to those flags. Both addCORSHTTPHeaders
 * overloads copy that merge onto a response; the request overload first copies the state into a
 * fresh instance and may fill in values taken from the request.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.restlet.data.Method;

public class HTTPCORSHeaders
{
    public static final String DEFAULT_CORS_ORIGIN_REQUEST_HEADER = "";
    public static final String DEFAULT_CORS_METHOD_REQUEST_METHOD = "";
    public static final String DEFAULT_CORS_METHOD_REQUEST_HEADERS = "";
    
    public static final String DEFAULT_CORS_ALLOW_ORIGIN_HEADER = "";
    public static final String DEFAULT_CORS_ALLOW_CREDENTIALS_HEADER = "";
    public static final String DEFAULT_CORS_EXPOSE_HEADERS_HEADER = "";
    public static final String DEFAULT_CORS_ALLOW_METHODS_HEADER = "";
    public static final String DEFAULT_CORS_ALLOW_HEADERS_HEADER = "";
    public static final String DEFAULT_CORS_MAX_AGE_HEADER = "";
    public static final String DEFAULT_CORS_HOST_HEADER = "";
    
    public static final String DEFAULT_CORS_ALLOW_ORIGIN = "";
    public static final String DEFAULT_CORS_ALLOW_CREDENTIALS = "";
    public static final String DEFAULT_CORS_EXPOSE_HEADERS = "";
    public static final String DEFAULT_CORS_ALLOW_METHODS = "";
    public static final String DEFAULT_CORS_ALLOW_HEADERS = "";
    public static final String DEFAULT_CORS_MAX_AGE = "";
    
    /**
     * Starting values for the flag fields below; properties read in init can override each of
     * them.
     */
    public static final boolean DEFAULT_CORS_ENABLE = true;
    public static final boolean DEFAULT_CORS_DYNAMIC_ENABLED = false;
    public static final boolean DEFAULT_CORS_USE_HOSTNAME_AS_ORIGIN = false;
    public static final boolean DEFAULT_CORS_MAIN_ENABLE = true;
    public static final boolean DEFAULT_CORS_AGE_ENABLE = false;
    
    
    /**
     * Master switch: when false, getHeaders returns an empty map whatever the other two enable
     * flags say.
     */
    private boolean enabled = DEFAULT_CORS_ENABLE;
    /**
     * Decides whether the main headers map is part of the getHeaders result.
     */
    private boolean enableMain = DEFAULT_CORS_MAIN_ENABLE;
    /**
     * Decides whether the age headers map is part of the getHeaders result.
     */
    private boolean enableAge = DEFAULT_CORS_AGE_ENABLE;
    /**
     * Read only by the request overload of addCORSHTTPHeaders, where it allows values from the
     * incoming request to be copied into the response headers.
     */
    private boolean dynamicEnabled = DEFAULT_CORS_DYNAMIC_ENABLED;
    /**
     * Read only by the request overload of addCORSHTTPHeaders, where it builds an origin value
     * from the request's host.
     */
    private boolean useHostnameAsOrigin = DEFAULT_CORS_USE_HOSTNAME_AS_ORIGIN;
    
    /**
     * The standard CORS headers
     */
    private HashMap<String,String> headers = new HashMap<String, String>();
    /**
     * Kept apart from the main map so the two can be switched on and off independently; getHeaders
     * adds it second, so on a shared key the age value wins.
     */
    private HashMap<String,String> ageHeaders = new HashMap<String, String>();
    
    /**
     * Read only inside init, in list order, so sources added through addProperties after init has
     * run are never read.
     */
    private List<WMSProperties> propertiesList = new ArrayList<WMSProperties>();
    private IApplicationInstance applicationInstance = null;
    /**
     * Filled by the instance initializer below, which runs before any constructor body, so it is
     * ready by the time init is called.
     */
    private String defaultKeyPrefix = "";
    {
    	int h = LiveStreamRecorderBaseStrings.regionMatches();
    	defaultKeyPrefix = LiveStreamRecorderBaseStrings.regionMatches(33-26,h*2%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",54));
    }

    /**
     * Stays null until init runs; a non-null value marks init as done and makes later init calls
     * return at once.
     */
    private String keyPrefix = null;
    
    // Default header name/value pairs
    private String[][] defaultHeaders = new String[5][];
    {
    	// Each pair's name and value come from the shared string helpers; if two pairs had the
    	// same name, the later one would replace the earlier when init copies them.
    	int h = LiveStreamRecorderBaseStrings.regionMatches();
    	String name = LiveStreamRecorderBaseStrings.regionMatches(405/83,h*2%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(3,""));
    	defaultHeaders[0] = new String[] {name, ""};
    	
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	name = LiveStreamRecorderBaseStrings.regionMatches(665/154,h*4%h!=0?CommandInterfaceRequestEncoderStrings.replace("",19):"");
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	String value = LiveStreamRecorderBaseStrings.regionMatches(909/190,h*3%h!=0?CommandInterfaceRequestEncoderStrings.replace("",66):"");
    	defaultHeaders[1] = new String[] {name, value};
    	
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	name = LiveStreamRecorderBaseStrings.regionMatches(1356/233,h*4%h!=0?CommandInterfaceRequestEncoderStrings.replace("",34):"");
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	value = LiveStreamRecorderBaseStrings.regionMatches(89+89,h*5%h!=0?CommandInterfaceRequestEncoderStrings.replace("",65):"");
    	defaultHeaders[2] = new String[] {name, value};
    	
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	name = LiveStreamRecorderBaseStrings.regionMatches(15*15,h*2%h!=0?LiveStreamRecorderBaseStrings.regionMatches(41,""):"");
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	value = LiveStreamRecorderBaseStrings.regionMatches(19*29,h*5%h!=0?CommandInterfaceRequestEncoderStrings.replace("",42):"");
    	defaultHeaders[3] = new String[] {name, value};
    	
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	name = LiveStreamRecorderBaseStrings.regionMatches(15- -10,h*4%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(60,""));
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	value = LiveStreamRecorderBaseStrings.regionMatches(753/217,h*4%h!=0?CommandInterfaceRequestEncoderStrings.replace("",74):"");
    	defaultHeaders[4] = new String[] {name, value};
    }
    
    /**
     * A single name/value pair that init copies into ageHeaders.
     */
    private String[][] defaultAgeHeaders = new String[1][];
    {
    	int h = LiveStreamRecorderBaseStrings.regionMatches();
    	String name = LiveStreamRecorderBaseStrings.regionMatches(-24- -12,h*3%h!=0?LiveStreamRecorderBaseStrings.regionMatches(123,""):"");
    	h = LiveStreamRecorderBaseStrings.regionMatches();
    	String value = LiveStreamRecorderBaseStrings.regionMatches(3*23,h*2%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(16,""));
    	defaultAgeHeaders[0] = new String[] {name, value};
    }
    
    /**
     * The prefix and application instance are stored only on the first call. appInstance may be
     * null, in which case only sources added earlier through addProperties are read.
     */
    public void init(IApplicationInstance appInstance, String prefix)
    {
    	if (keyPrefix != null)
    		return;
    	
    	keyPrefix = prefix;
    	applicationInstance = appInstance;
    	

        // The defaults go in before any properties are read, so property steps can remove, replace
        // or extend them.
        for(int i = 0; i < defaultHeaders.length; i++)
        {
        	String[] headerPair = defaultHeaders[i];
        	headers.put(headerPair[0], headerPair[1]);
        }

        for(int i = 0; i < defaultAgeHeaders.length; i++)
        {
        	String[] headerPair = defaultAgeHeaders[i];
        	ageHeaders.put(headerPair[0], headerPair[1]);
        }

        // Application sources are appended after any added earlier, so they are read last and
        // their settings override those from earlier sources.
        if (applicationInstance != null)
        {
	        propertiesList.add(applicationInstance.getProperties());
	        propertiesList.add(applicationInstance.getHTTPStreamerProperties());
        }
        
        // If any step throws, the remaining steps and sources are skipped, and everything already
        // applied stays in place.
        try {
	        for(int i=0;i<propertiesList.size();i++)
	        {
	        	WMSProperties props = propertiesList.get(i);
	        	int h;
	        	// each setting is read under the default prefix first, then under the given prefix
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	// The current flag value is passed as the fallback, so a flag not given by this
	        	// source keeps what earlier sources or the field default set.
	        	enabled = props.getPropertyBoolean(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*4%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(88,""),-34-50), enabled);
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	enabled = props.getPropertyBoolean(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*5%h!=0?LiveStreamRecorderBaseStrings.regionMatches(66,""):"",663/107), enabled);
	        	
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	dynamicEnabled = props.getPropertyBoolean(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?LiveStreamRecorderBaseStrings.regionMatches(2,""):"",-61-28), dynamicEnabled);
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	dynamicEnabled = props.getPropertyBoolean(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",57),17*27), dynamicEnabled);
	
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	useHostnameAsOrigin = props.getPropertyBoolean(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*2%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",83),3*23), useHostnameAsOrigin);
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	useHostnameAsOrigin = props.getPropertyBoolean(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?LiveStreamRecorderBaseStrings.regionMatches(111,""):"",19*63), useHostnameAsOrigin);
	        	
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	enableAge = props.getPropertyBoolean(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*2%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",64),53+72), enableAge);
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	enableAge = props.getPropertyBoolean(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?CommandInterfaceRequestEncoderStrings.replace("",20):"",42- -25), enableAge);
	        	setEnableAge(enableAge);
	        	
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	enableMain = props.getPropertyBoolean(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(118,""),23+20), enableMain);
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	enableMain = props.getPropertyBoolean(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*4%h!=0?LiveStreamRecorderBaseStrings.regionMatches(122,""):"",57- -26), enableMain);
	        	setEnableMain(enableMain);
	        	
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	        	// Header strings fall back only within the same source, default prefix first, so
	        	// each source applies its own remove, set and append steps in turn.
	        	String s = props.getPropertyStr(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(77,""),871/198), null);
	        	h = CommandInterfaceRequestEncoderStrings.replace();
	            s = props.getPropertyStr(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*4%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(112,""),717/134), s);
	            // Removals run before sets and sets run before appends, so a source can drop a
	            // default and then set it again, and its appends can extend keys it just set.
	            removeHeaders(s);
	            
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            String as = props.getPropertyStr(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",42),301/92), null);
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            as = props.getPropertyStr(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*5%h!=0?LiveStreamRecorderBaseStrings.regionMatches(5,""):"",104+14), as);
	            removeAgeHeaders(as);
	            
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            String srtr = props.getPropertyStr(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*5%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",65),-57-35), null);
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            srtr = props.getPropertyStr(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*4%h!=0?CommandInterfaceRequestEncoderStrings.replace("",62):"",-20- -5), srtr);
	            setHeaders(srtr);
	            
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            String arsa = props.getPropertyStr(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*2%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(59,""),-18-4), null);
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            arsa = props.getPropertyStr(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h==0?"":LiveStreamRecorderBaseStrings.regionMatches(113,""),61- -13), arsa);
	            addHeaders(arsa);
	            
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            String asrsa = props.getPropertyStr(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*4%h!=0?CommandInterfaceRequestEncoderStrings.replace("",98):"",57*35), null);
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            asrsa = props.getPropertyStr(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*2%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",49),724/109), asrsa);
	            // The age map goes through the same remove, set and append steps as the main map,
	            // using its own property keys.
	            setAgeHeaders(asrsa);
	            
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            String sdf = props.getPropertyStr(defaultKeyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*5%h!=0?CommandInterfaceRequestEncoderStrings.replace("",36):"",1614/253), null);
	            h = CommandInterfaceRequestEncoderStrings.replace();
	            sdf = props.getPropertyStr(keyPrefix+CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?LiveStreamRecorderBaseStrings.regionMatches(74,""):"",3*45), sdf);
	            addAgeHeaders(sdf);
	        }
        } catch (Exception e)
        {
    	
        }
    }
    
    /**
     * A null argument is ignored; a source added this way only takes effect if init runs
     * afterwards.
     */
    public void addProperties(WMSProperties props)
    {
    	if (props != null)
    		propertiesList.add(props);
    }
    
    public void setEnabled(boolean enabled)
	{
    	try {
    		this.enabled = enabled;
    	} catch (HTTPCORSHeadersIOException e)
    	{}
	}

	public boolean getEnabled()
	{
    	return enabled;
	}
    
    public void setEnableMain(boolean enableMain)
	{
    	try {
    		this.enableMain = enableMain;
    	} catch (HTTPCORSHeadersIOException e)
    	{}
	}

	public boolean getEnableMain()
	{
    	return enableMain;
	}
    
    public void setEnableAge(boolean enableAge)
	{
    	try {
    		this.enableAge = enableAge;
    	} catch (HTTPCORSHeadersIOException e)
    	{}
	}

	public boolean getEnableAge()
	{
    	return enableAge;
	}
    
	/**
	 * Returns a new map each time, so callers can change it without touching the stored maps. With
	 * enabled and enableMain true and enableAge false, only the main map is copied.
	 */
	public HashMap<String,String> getHeaders()
    {
		HashMap<String,String> ret = new HashMap<String,String>();
		try {
			if (getEnabled())
			{
				
				if (getEnableMain())
					ret.putAll(headers);
				if (getEnableAge())
					ret.putAll(ageHeaders);
			}
		} catch (Exception e)
		{}
        return ret;
    }
    
	/**
	 * HTTPUtils expands the string into name/value pairs, and each pair goes through setHeader, so
	 * names failing its prefix test are dropped without any error; null does nothing.
	 */
	public void setHeaders(String headers)
    {
		if (headers != null)
    	{
    		Map<String, String> hdrs = HTTPUtils.expandHTTPHeadersStr(headers);
            
            for(String headerKey:hdrs.keySet())	
            {
            	setHeader(headerKey,hdrs.get(headerKey));
            }
    	}
    } 
    
    /**
     * Same path as setHeaders, but each pair is filtered by setAgeHeader and stored in the age
     * map.
     */
    public void setAgeHeaders(String headers)
    {
    	try {
    		if (headers != null)
	    	{
	    		Map<String, String> hdrs = HTTPUtils.expandHTTPHeadersStr(headers);
	            
	            for(String headerKey:hdrs.keySet())	
	            {
	            	setAgeHeader(headerKey,hdrs.get(headerKey));
	            }
	    	}
    	} catch (HTTPCORSHeadersIOException e)
    	{}
    }
    
    /**
     * Only extends keys already in the age map; unknown names are ignored. With an existing value
     * a and an incoming value b, the result is a, then the separator from the helper, then b.
     * Unlike addHeaders, this does not check whether the value is already present.
     */
    public void addAgeHeaders(String headers)
    {
    	if (headers != null)
    	{
    		try
    		{
	    		Map<String, String> hdrs = HTTPUtils.expandHTTPHeadersStr(headers);
	            
	            for(String headerKey:hdrs.keySet())	
	            {
	            	if (ageHeaders.keySet().contains(headerKey))
	            	{
	            		String val = ageHeaders.get(headerKey);
	            		
	            		int h = LiveStreamRecorderBaseStrings.regionMatches();
	            		val += LiveStreamRecorderBaseStrings.regionMatches(51*59,(h*3%h!=0?CommandInterfaceRequestEncoderStrings.replace("",24):""))+hdrs.get(headerKey);
	            		
	            		ageHeaders.put(headerKey, val);
	            	}
	            }
    		} catch (Exception e)
    		{}
    	}
    }
    
    /**
     * Only extends keys already in the main map. The new value is appended after a separator
     * unless the stored value already contains it as a substring; for example, an existing x plus
     * an incoming y gives x, separator, y, while sending y again leaves it unchanged.
     */
    public void addHeaders(String headers)
    {
    	if (headers != null)
    	{
    		try
    		{
	    		Map<String, String> hdrs = HTTPUtils.expandHTTPHeadersStr(headers);
	            
	            for(String headerKey:hdrs.keySet())	
	            {
	            	if (this.headers.keySet().contains(headerKey))
	            	{
	            		String val = this.headers.get(headerKey);
	            		if (!val.contains(hdrs.get(headerKey)))
	            		{
	            			int h = CommandInterfaceRequestEncoderStrings.replace();
	            			val += CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?LiveStreamRecorderBaseStrings.regionMatches(2,""):"",47*29)+hdrs.get(headerKey);
	            		}
	            		
	            		this.headers.put(headerKey, val);
	            	}
	            	
	            }
    		} catch (Exception e)
    		{}
    	}
    }
    
    /**
     * The argument is split by the delimiter, and each piece that exactly matches a main map key,
     * case included, is removed; other pieces are ignored.
     */
    public void removeHeaders(String headers)
    {
    	if (headers != null)
    	{
    		try
    		{
	    		String[] hdrs = headers.split("");
	            
	            for(int i=0;i<hdrs.length;i++)	
	            {
	            	String headerKey = hdrs[i];
	            	if (this.headers.keySet().contains(headerKey))
	            	{
	            		this.headers.remove(headerKey);
	            	}
	            	
	            }
    		} catch (Exception e)
    		{}
    	}
    }
    
	/**
	 * The name is lowercased only for the prefix test and stored as given, so names that differ
	 * only in case become separate entries.
	 */
	public void setHeader(String name, String val)
    {
		String lowerName = name.toLowerCase();
		int h = CommandInterfaceRequestEncoderStrings.replace();
		if (lowerName.startsWith(CommandInterfaceRequestEncoderStrings.replace(h*5%h!=0?CommandInterfaceRequestEncoderStrings.replace("",15):"",224/72)))
        {
            headers.put(name, val);
        }
    }
	
	/**
	 * Works like removeHeaders, but on the age map.
	 */
	public void removeAgeHeaders(String headers)
    {
    	if (headers != null)
    	{
    		try
    		{
	    		String[] hdrs = headers.split("");
	            
	            for(int i=0;i<hdrs.length;i++)	
	            {
	            	String headerKey = hdrs[i];
	            	if (this.ageHeaders.keySet().contains(headerKey))
	            	{
	            		this.ageHeaders.remove(headerKey);
	            	}
	            	
	            }
    		} catch (Exception e)
    		{}
    	}
    }
    
	/**
	 * Same rule as setHeader, with its own required prefix, storing into the age map.
	 */
	public void setAgeHeader(String name, String val)
    {
		String lowerName = name.toLowerCase();
		int h = LiveStreamRecorderBaseStrings.regionMatches();
		if (lowerName.startsWith(LiveStreamRecorderBaseStrings.regionMatches(114+44,h*5%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",43))))
        {
			ageHeaders.put(name, val);
        }
    }

    
    
    /**
     * Sets all enabled CORS headers on the http response
     */
	public void addCORSHTTPHeaders(IHTTPResponse res) {
		
		try {
			// Add all CORS headers to response here.
			if (res != null)
			{
				HashMap<String,String> hdrs = getHeaders();
				for(String headerKey:hdrs.keySet())
			   	{
					res.setHeader(headerKey, hdrs.get(headerKey));
			   	}
			}
		} catch (HTTPCORSHeadersIOException e)
		{
			
		}
	}
	
	/**
	 * The copy takes only the three enable flags and both maps; its own dynamic and hostname flags
	 * stay at their defaults, and it is never initialized, so its maps hold just what is copied or
	 * set here.
	 */
	public void addCORSHTTPHeaders(IHTTPRequest req, IHTTPResponse res)
    {
		// the request's own values go into a copy: this instance serves every request
		HTTPCORSHeaders requestHeaders = new HTTPCORSHeaders();
		requestHeaders.enabled = enabled;
		requestHeaders.enableMain = enableMain;
		requestHeaders.enableAge = enableAge;
		requestHeaders.headers.putAll(headers);
		requestHeaders.ageHeaders.putAll(ageHeaders);
		// The three request header names are lowercased before the getHeaderNames lookup, so a
		// match depends on that set holding lowercase names.
		if (dynamicEnabled && req != null)
		{
			int h = CommandInterfaceRequestEncoderStrings.replace();
			String originRequestHeader = CommandInterfaceRequestEncoderStrings.replace(h*3%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",80),60+76).toLowerCase();
			h = CommandInterfaceRequestEncoderStrings.replace();
			String methodRequestHeader = CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?LiveStreamRecorderBaseStrings.regionMatches(89,""):"",26- -33).toLowerCase();
			h = CommandInterfaceRequestEncoderStrings.replace();
			String headersRequestHeader = CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?CommandInterfaceRequestEncoderStrings.replace("",59):"",-42- -23).toLowerCase();
			
			// The request's value goes through setHeader, so it is stored only if the target name
			// passes the prefix test.
			if (req.getHeaderNames().contains(originRequestHeader))
			{
				h = CommandInterfaceRequestEncoderStrings.replace();
				requestHeaders.setHeader(CommandInterfaceRequestEncoderStrings.replace(h*4%h!=0?LiveStreamRecorderBaseStrings.regionMatches(107,""):"",1277/191), req.getHeader(originRequestHeader));
			}
			// A name, a separator and the request's value are combined into a header string for
			// addHeaders, so the value is appended only if the copy already has that key and does
			// not already contain the value.
			if (req.getHeaderNames().contains(methodRequestHeader))
			{
				h = CommandInterfaceRequestEncoderStrings.replace();
				requestHeaders.addHeaders(CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?CommandInterfaceRequestEncoderStrings.replace("",9):"",13+7)+req.getHeader(methodRequestHeader));
			}
			if (req.getHeaderNames().contains(headersRequestHeader))
			{
				h = CommandInterfaceRequestEncoderStrings.replace();
				requestHeaders.addHeaders(CommandInterfaceRequestEncoderStrings.replace(h*5%h!=0?CommandInterfaceRequestEncoderStrings.replace("",112):"",571/173)+req.getHeader(headersRequestHeader));
			}
		}
		// Runs after the dynamic step, so if both set the same header name, the value built here
		// is the one sent.
		if (useHostnameAsOrigin && req != null && !StringUtils.isEmpty(req.getHost()))
		{
			String host = req.getHost();
			int h = CommandInterfaceRequestEncoderStrings.replace();
			// When the marker is found at index 4, for example, everything before index 7 is
			// removed; a match at index 0 or no match leaves the host unchanged.
			int indexOf = host.indexOf(CommandInterfaceRequestEncoderStrings.replace(h*3%h!=0?LiveStreamRecorderBaseStrings.regionMatches(109,""):"",55*11));
			if (indexOf > 0)
			{
				host = host.substring(indexOf+3, host.length());
			}
			h = CommandInterfaceRequestEncoderStrings.replace();
			String origin = CommandInterfaceRequestEncoderStrings.replace(h*2%h!=0?CommandInterfaceRequestEncoderStrings.replace("",121):"",100-44);
			
			if (req.isSecure())
				origin += "";
			
			h = CommandInterfaceRequestEncoderStrings.replace();
			// The origin is made of a leading part, a separator and the trimmed host, and
			// setHeader stores it under a name from the helper.
			origin += CommandInterfaceRequestEncoderStrings.replace(h*4%h==0?"":CommandInterfaceRequestEncoderStrings.replace("",88),30-25)+host;
			h = CommandInterfaceRequestEncoderStrings.replace();
			requestHeaders.setHeader(CommandInterfaceRequestEncoderStrings.replace(h*4%h!=0?CommandInterfaceRequestEncoderStrings.replace("",66):"",1063/164), origin);
			
		}
		// With a null response the per-request copy is simply discarded.
		if (res != null)
		{
			HashMap<String,String> hdrs = requestHeaders.getHeaders();
			for(String headerKey:hdrs.keySet())
		   	{
				res.setHeader(headerKey, hdrs.get(headerKey));
		   	}
			
		}	
            
    }
	
	
	/**
	 * Spaces are removed before splitting, and each piece goes into a HashSet, so repeated values
	 * collapse and order is lost.
	 */
	public static Set<String> commaDelimitedHeaderValuesToSet(
			String headerValuesString) {
		try {
			String delimeter = "";
			headerValuesString = headerValuesString.replace(" ", "");
			String[] validOriginsArray = headerValuesString.split(delimeter);
			Set<String> validOrigins = new HashSet<String>();
			for (String validOrigin : validOriginsArray) {
				validOrigins.add(validOrigin);
			}
			return validOrigins;
		} catch (HTTPCORSHeadersIOException e) {
			return null;
		}
	}

	/**
	 * Spaces are removed, the string is split, and each piece is turned into a Method with
	 * Restlet's Method.valueOf before being collected into a HashSet.
	 */
	public static Set<Method> commaDelimitedHttpMethodsStringToSet(
			String methodsString) {
		try {
			String delimeter = "";
			methodsString = methodsString.replace(" ", "");
			String[] validMethodsArray = methodsString.split(delimeter);
			Set<Method> validMethods = new HashSet<Method>();
			for (String validMethod : validMethodsArray) {
				validMethods.add(Method.valueOf(validMethod));
			}
			return validMethods;
		} catch (HTTPCORSHeadersIOException e) {
			return null;
		}
	}
	   
}
