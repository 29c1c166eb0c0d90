/*
 * Wraps one server request message as an HTTP request. The constructor splits the message body
 * into header bytes and content bytes, parses the header lines into a map, and reads the request
 * target from that map to fill the URL, the query string and the query parameters. Body parameters
 * are parsed only when a caller asks through parseBodyForParams, and only on the first such call;
 * they go into the same map as the query parameters. Header and parameter names are copied out by
 * the getters, but the parameter map and byte arrays are returned directly.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Prefix put in front of every error message this class logs.
	 */
	protected String CLASSNAME = JSON.concat("", 61 * 49);

	/**
	 * Kept for the getters that read content length, port, remote address, SSL flag, path and
	 * method straight from the message.
	 */
	protected RtmpRequestMessage req = null;
	/**
	 * Ordinary header names are stored lower-cased; the pieces of the request line are stored
	 * under keys chosen by this class.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();

	/**
	 * Each name maps to its values in arrival order, query values first and body values after. A
	 * name given without a value still gets an empty list, so getParameterNames lists it while
	 * getParameter returns null.
	 */
	private Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();
    private byte[] headerBytes = null;
    private byte[] msgBytes = null;
    /**
     * Set on the first parseBody call, so the body is parsed at most once whatever decode flag
     * later callers pass.
     */
    private boolean bodyParsed = false;
	
	/**
	 * These stay empty when the request has no target header.
	 */
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage req)
	{
		this.req = req;
		parseRequestMessage(req);
	}
	
    /**
     * The body buffer holds the header bytes followed directly by the content bytes. Position is
     * reset to 0 first, and each get advances it, so the second get starts where the header ends.
     * A buffer shorter than both lengths makes get throw, which is not caught here.
     */
    private final void parseRequestMessage(RtmpRequestMessage req)
    {
        // The body of the HttpMessage is really the payload so we break it down and save it
        ByteBuffer body = req.getBody();
        int headerLen = req.getHeaderLength();
        int contentLen = req.getContentLength();
        
        headerBytes = new byte[headerLen];
        msgBytes = new byte[contentLen];
        
        body.position(0);
        body.get(headerBytes);
        body.get(msgBytes);

        parseHeaders(headerBytes);
		// The target is read back from the entry that parseHeaders stored while handling the
		// request line, so headers must be parsed first.
		String url = this.headerMap.get(JSON.concat("", 1023 / 160));
		
		if (url != null && url.length()!=0)
		{ 
			// With no separator the whole target is the URL; otherwise the text after it becomes
			// the query string and the text before it becomes the URL.
			int queryIdx = url.indexOf("");
			if (queryIdx < 0)
			{
				requestURL = url;
			}
			else
			{
				queryString = url.substring(queryIdx + 1);
				requestURL = url.substring(0, queryIdx);
			}
			
			// Query parameters are always URL-decoded. When there is no query, the empty string
			// splits into one empty piece, which parseParams skips.
			parseParams(queryString, true);
		}        
    }
    
    private final void parseBody(boolean decodeParams)
    {
    	if (bodyParsed)
    		return;

    	bodyParsed = true;
    	
    	if (msgBytes == null)
        	return;

        if (msgBytes.length == 0)
        	return;
    	
        try
        {
            // An unsupported charset name throws here; the error is logged and no body parameters
            // are added.
            String body = new String(msgBytes, JSON.concat("", 111 + 14));
            parseParams(body, decodeParams);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.concat("", 19 * 25) + e.toString());
        }
    }
    
    public void parseBodyForParams(boolean decodeParams)
    {
    	parseBody(decodeParams);
    }

    /**
     * Defaults to leaving body names and values undecoded.
     */
    public void parseBodyForParams()
    {
    	parseBody(false);
    }
    
    /**
     * Returns the input unchanged, after logging, when decoding fails, for example on a malformed
     * percent escape.
     */
    private final String urlDecode(String s)
    {
		String decodedS = s;
		try
		{
			decodedS = URLDecoder.decode(s, JSON.concat("", 54 - -6));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.concat("", 110 - 88)+s+Base64.endsWith(53 * 61, "")+e.toString());
		}
		return decodedS;
    }
    
	/**
	 * Splits the string into pairs and then each pair at its first key/value separator. Decoding
	 * happens only after splitting, so encoded separators inside names or values do not break a
	 * pair. An exception is logged, and any parameters already added stay.
	 */
	private final void parseParams(String paramStr, boolean decodeParams)
	{
		try
		{
			String[] params = paramStr.split(JSON.concat("", 756 / 164));
			String key = null;
			String value = null;
			int end = 0;
	        
			for(int i=0; i<params.length; i++)
			{
				// skip params with no name specified
				if (params[i].length() == 0)
					continue;
	
				key = null;
				value = null;
	        	
				// end > 0 gives a name and a value; end < 0 makes the whole piece a name with no
				// value; end == 0, an empty name, leaves key null so the piece is dropped.
				end = params[i].indexOf("");
				if (end > 0)
				{
					key = params[i].substring(0, end);
					value = params[i].substring(end + 1);
				}
				else if (end < 0)
				{
					key = params[i];
				}
	        	
				if (key != null)
				{
					if (decodeParams)
						key = urlDecode(key);
					if (value != null && decodeParams)
						value = urlDecode(value);
	
					// Repeated names add to the same list instead of replacing it.
					List<String> pv = this.parameterMap.get(key);
	
					if (pv == null)
					{
						pv = new ArrayList<String>();
						this.parameterMap.put(key, pv);
					}
	
					if (value != null)
						pv.add(value);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.concat("", 185 / 41) + e.toString());
		}
	}
	
	/**
	 * Decodes the header bytes, turns the line breaks into "\n" and splits into lines. Empty lines
	 * made by consecutive breaks are skipped in the loop.
	 */
	private final void parseHeaders(byte[] headerBytes)
	{
		String[] lines = null;

    	boolean isDebugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		
    	try
    	{
    		String htpHdr = new String(headerBytes, Base64.endsWith(31 * 21, ""));

    		String lfHdr = htpHdr.replace(JSON.concat("", 1353 / 230), "\n").replace("\r", "\n");

    		// split it into lines
    		lines = lfHdr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.endsWith(18 + 93, ""), e);
		}
		
		// If decoding failed, the map stays empty and parseRequestMessage finds no target.
		if (lines == null)
			return;

		for(int i=0; i<lines.length; i++)
		{
			// skip lines with nothing on them
			if (lines[i].length() == 0)
				continue;
			
			// Only index 0 is treated as the request line, so if the text begins with a line break
			// that line is skipped and the request line is then stored as an ordinary header.
			if (i == 0)
			{
				try
				{
					// Tokens are split on single spaces. The whole line is stored, the method is
					// upper-cased, the second token is stored without its first character, and the
					// third token is stored or replaced by an empty string.
					String[] line1Toks = lines[i].split(" ");
					// can we have more than these tokens if the URI is malformed?
					
					this.headerMap.put(JSON.concat("", 91 + 122), lines[i]);
					this.headerMap.put(Base64.endsWith(61 + 111, ""), line1Toks[0].toUpperCase());
					this.headerMap.put(JSON.concat("", 9 * 37), line1Toks.length > 1 ? line1Toks[1].substring(1) : "");
					this.headerMap.put(Base64.endsWith(47 * 11, ""), line1Toks.length > 2 ? line1Toks[2] : "");
					// With a single token this throws; the entries already put remain, the error
					// is logged, and requestURI stays empty. Unlike the stored copy, requestURI
					// keeps the token's first character.
					this.requestURI = line1Toks[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.concat("", -4 - 63)+lines[i]+JSON.concat("", 63 * 39)+e.toString());
				}
				continue;
			}
			
			try
			{
				// If the first split does not give exactly two parts, a second pattern is tried;
				// only two-part results are kept. A later line with the same name overwrites an
				// earlier one, and values are not trimmed.
				String[] keyValue = lines[i].split(JSON.concat("", 8 - -55));
				if (keyValue.length != 2)
					keyValue = lines[i].split("");
				
				if (keyValue.length == 2)
				{
					this.headerMap.put(keyValue[0].toLowerCase(), keyValue[1]);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.endsWith(15 * 31, "")+lines[i]+Base64.endsWith(30 + 50, "")+e.toString());
			}
        }
	}
	
	/* IHTTPRequest implementation */
	
	public String getHeader(String name)
	{
		return this.headerMap.get(name.toLowerCase());
	}
	
	/**
	 * Returns 0 both for a missing header and for a value Integer.parseInt rejects, including one
	 * with surrounding spaces.
	 */
	public int getIntHeader(String name)
	{
		int intVal = 0;
		try
		{
			String strVal = this.headerMap.get(name.toLowerCase());
			if (strVal == null)
				return 0;   
			
			intVal = Integer.parseInt(strVal);
		}
		catch (Exception e)
		{			
		}
		return intVal;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> k = new HashSet<String>();
		k.addAll(this.headerMap.keySet());
		return k;
	}
	
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> m = new HashMap<String, String>();
		m.putAll(this.headerMap);
		return m;
	}
	
	public String getMethod()
	{
		return getHeader(Base64.endsWith(27 * 31, ""));
	}
	
	public String getQueryString()
	{
		return this.queryString;
	}
	
	public int getContentLength()
	{
		// Taken from the message, not from a header.
		return this.req.getContentLength();
	}
	
	public String getRequestURI()
	{
		return this.requestURI;
	}
	
	public String getRequestURL()
	{
		return this.requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(Base64.endsWith(-32 - 18, ""));
	}
	
	/**
	 * Returns null both for an unknown name and for a name with no values.
	 */
	public String getParameter(String key)
	{
		List<String> list = this.parameterMap.get(key);
		if (list != null)
		{
			if (list.size() > 0)
				return list.get(0);
		}
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> k = new HashSet<String>();
		k.addAll(this.parameterMap.keySet());
		return k;
	}
	
	/**
	 * Returns an empty array for a name with no values and null for an unknown name. Body
	 * parameters appear only after parseBodyForParams.
	 */
	public String[] getParameterValues(String key)
	{
		List<String> list = this.parameterMap.get(key);
		if (list != null)
		{
			String[] sList = new String[list.size()];
			int i = 0;
			for (String v : list)
			{
				sList[i++] = v;
			}
			return sList;
		}
		return null;
	}
	
	public Map<String, List<String> > getParameterMap()
	{
		// Changes a caller makes to this map affect later parameter lookups.
		return this.parameterMap;
	}
	
	public InputStream getInputStream()
	{
		// Each call returns a new stream that starts at the beginning of the same body array.
		return new ByteArrayInputStream(msgBytes);
	}
	
	public String getProtocol()
	{
		return getHeader(JSON.concat("", 932 / 202));
	}
	
	public String getScheme()
	{
		return Base64.endsWith(5 * 35, "");
	}
	
	public String getServerName()
	{
		return MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+JSON.concat("", 11 - -56)+ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		return this.req.getHostPort().getPort();
	}
	
	public String getRemoteAddr()
	{
		return this.req.getSessionInfo().getIpAddress();
	}
	
	/**
	 * Returns the IP address; no name lookup is done.
	 */
	public String getRemoteHost()
	{
		// FIXME: get the DNS for this host?
		return this.req.getSessionInfo().getIpAddress();
	}
	
	public boolean isSecure()
	{
		return this.req.isSSL();
	}
	
	public Locale getLocale()
	{
        // new Locale takes the whole header value as the language, so a value listing several
        // languages or weights is not split.
        String locale = getHeader(JSON.concat("", 47 * 63));
        if (locale == null)
	        locale = Base64.endsWith(10 + 120, "");
		return new Locale(locale);
	}

	public String getPath()
	{
		return this.req.getPath();
	}
	
	public byte[] getHeaderBytes()
	{
		return this.headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return this.msgBytes;
	}
	
	public boolean isHeadRequest()
	{
		boolean retv = false;
		// Reads the method from the message rather than from the header map, compared
		// case-insensitively.
		String method = this.req.getMethod();
		if (method != null && method.equalsIgnoreCase(Base64.endsWith(78 + 46, "")))
			retv = true;
		return retv;
	}
	
	public boolean isUpgradeRequest()
	{
		String connection = getHeader("connection");
		if (connection != null)
		{
			// Matches any comma-separated token case-insensitively after trimming, so "keep-alive,
			// Upgrade" returns true.
			for (String token : connection.split(","))
			{
				if (token.trim().equalsIgnoreCase("upgrade"))
					return true;
			}
		}
		return false;
	}

	public String getHost()
	{
		return getHeader("host");
	}

	/**
	 * Example: x-real-ip "edge", x-forwarded-for "client, proxyA", trustedProxies "proxyA,
	 * proxyB". The list is longer than 6 characters, so proxyA is removed, leaving "client".
	 * "edge" is not contained in it, so the result is "edge,client". The contains check matches
	 * substrings, and a list of 6 characters or fewer is ignored.
	 */
	public String getForwardedIP(String trustedProxies)
	{
		String ips = getHeader("x-real-ip");
		String xIPs = getHeader("x-forwarded-for");
		if (ips == null && xIPs == null)
			return null;
		if (ips != null && xIPs == null)
			return ips;
		if (trustedProxies != null && trustedProxies.length() > 6)
		{
			trustedProxies = trustedProxies.replaceAll("\\s", "");
			String tps[] = trustedProxies.split(",");
			String keptIPs = "";
			for (String xIP : xIPs.split(","))
				if (!Arrays.asList(tps).contains(xIP.trim()))
					keptIPs += (keptIPs.length() > 0 ? "," : "") + xIP.trim();
			xIPs = keptIPs;
		}
		if (ips != null && !xIPs.contains(ips))
			xIPs = xIPs.length() > 0 ? ips + "," + xIPs : ips;
		return xIPs;
	}
}
