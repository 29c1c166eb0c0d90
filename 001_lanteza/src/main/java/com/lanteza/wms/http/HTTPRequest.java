/*
 * Builds an HTTP-style request view over an RtmpRequestMessage so callers can query headers,
 * parameters and the body the way they would for a servlet request. The constructor calls
 * parseRequest once. For most protocol values it cuts the message body into header bytes and
 * content bytes and parses the header text into headerMap. For protocol values 51 and 52 it copies
 * header data straight from the message. In both cases parseURL then splits the message path into
 * URL, URI, query string and query parameters. Body parameters are parsed only when
 * parseBodyForParams is called, at most once per instance, and go into the same parameterMap; a
 * static extension table answers MIME lookups without needing an instance.
 */
package com.lanteza.wms.http;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.mina.common.ByteBuffer;

/**
 * Answers every IHTTPRequest query from the maps and byte arrays filled in by the constructor, or
 * from the wrapped message. The lazy body parse adds entries to parameterMap after construction,
 * and the class takes no lock around it.
 */
public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Class handle used only to get a logger inside the static getMimeType, where there is no
	 * instance; the instance methods pass HTTPRequest.class directly.
	 */
	private static final Class<HTTPRequest> CLASS = HTTPRequest.class;
	@SuppressWarnings("unused")
	private static final String CLASSNAME = "HTTPReqeust";

	/**
	 * Reserved headerMap keys that hold the parts of the request line. They are lower case so that
	 * getHeader, which lower-cases the name it is given, finds them. In parseHeader, a later
	 * header row with the same lower-cased name replaces them. In the 51/52 branch it is the other
	 * way round: these keys are written after the copied message headers and win.
	 */
	public static final String WSE_REQUEST_CONTEXT = "context";
	public static final String WSE_REQUEST_PROTOCOL = "protocol";
	public static final String WSE_REQUEST_METHOD = "method";
	/**
	 * Under this key the whole request line is stored, for example "GET /live/cam?x=1 HTTP/1.1".
	 */
	public static final String WSE_REQUEST_INFORMATION = "uri";
	
	/**
	 * The wrapped message. It is read again on each call for content length, port, remote address,
	 * SSL flag, raw path and the method used by isHeadRequest, so those results follow the message
	 * rather than the parsed copies.
	 */
	protected RtmpRequestMessage req = null;
	
	/**
	 * Maps lower-cased header names to one value each. When a name repeats in the header text, the
	 * row parsed last wins because HashMap.put replaces the earlier value.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps each parameter name to its values in arrival order: query values first, then body
	 * values once the body has been parsed. A name given without '=' still gets an entry, holding
	 * an empty list.
	 */
	protected Map<String, List<String>>	parameterMap = new HashMap<String, List<String>>();
	/**
	 * Header and content slices of the body. Both stay null for protocols 51 and 52 and whenever
	 * the message body is null.
	 */
	private byte headerBytes[] = null;
	private byte msgBytes[] = null;
	/**
	 * Set on the first checkParsedMsg call, so the body is turned into parameters at most once.
	 */
	private boolean parsedMsg = false; 

	/**
	 * Raw, undecoded text after the first '?' of the path; stays "" when the path has no '?'.
	 */
	private String queryString = ""; 
	/**
	 * Set by parseURL to "/" plus the whole path including any query, while reqURL holds the path
	 * without the query and without the added slash.
	 */
	protected String reqURI = "";
	protected String reqURL = "";
	/**
	 * Starts as plain http and is switched to https by the constructor when the message reports
	 * SSL; getScheme returns it with the "://" suffix included.
	 */
	private String reqScheme = "http://";
	/**
	 * Only the 51/52 branch fills this from the message; otherwise it stays "" and acts as
	 * getHost's fallback when no host header was parsed.
	 */
	private String host = "";

    /**
     * Parses the message immediately, so every getter after construction sees finished header and
     * query data. Only the body parameters wait for an explicit parseBodyForParams call.
     */
    public HTTPRequest(RtmpRequestMessage req)
    {
    	this.req = req;
    	// Must run before any getter is used. It fills headerMap, the byte slices, the URL fields
    	// and the query parameters in one pass.
    	parseRequest(req);
    	// The scheme comes from the transport's SSL flag, not from any header, so a
    	// forwarded-protocol header sent by a proxy has no effect here.
    	if(req.isSSL())
    		reqScheme = "https://";
    }
    
	/**
	 * Chooses a header source by protocol value. With a body and any protocol other than 51 or 52,
	 * the body is treated as raw header text followed by content bytes. With 51 or 52, the header
	 * values come from the message's own accessors. When the body is null and the protocol is
	 * neither, no header data is parsed. In every case the path is still parsed for URL and query
	 * parameters afterwards.
	 */
	private void parseRequest(RtmpRequestMessage message)
	{
		ByteBuffer buffer = null;
		// The body may be null. That case skips the byte slicing, so headerBytes and msgBytes stay
		// null and getInputStream serves an empty stream.
		buffer = message.getBody();				
		
		// Protocols 51 and 52 carry their headers on the message itself rather than in the body
		if (buffer != null && message.getProtocol() != 52 && message.getProtocol() != 51)
		{
			// The message supplies both lengths. The body is expected to contain the header block
			// immediately followed by the content, and together they set how many bytes are copied
			// out.
			int len = message.getHeaderLength();
			int msgLen = message.getContentLength();
			// A negative content length is clamped to zero, so msgBytes becomes an empty array
			// instead of the array allocation failing; checkParsedMsg then skips it as empty.
			if (msgLen < 0)
				msgLen = 0;
			
			headerBytes = new byte[len];
			msgBytes = new byte[msgLen];
			// Reads from the buffer's start regardless of where earlier reads left the position,
			// so header bytes always come first. This call moves the position of the buffer the
			// message returned.
			buffer.position(0);
			
			// Order matters here: the header slice is taken first and the content slice from the
			// bytes right after it, because get advances the buffer position by the array length
			// each time.
			buffer.get(headerBytes);
			buffer.get(msgBytes);
			
			// Only the header bytes are parsed now. The content bytes are kept raw until
			// parseBodyForParams or getInputStream asks for them.
			parseHeader(headerBytes);
		}
		else if (message.getProtocol() == 52 || message.getProtocol() == 51)
		{
			// Copy the header data supplied by the message into headerMap
			this.host	= message.getHost();
			// Copies each message header into headerMap with its name lower-cased, so getHeader
			// works the same way as in the byte-parsing branch. Collectors.toMap needs the
			// lower-cased names to be distinct and the values to be non-null; otherwise it throws,
			// and the constructor does not catch it.
			headerMap.putAll(Collections.list(message.getHeaderNames()).stream().collect(Collectors.toMap(String::toLowerCase, message::getHeader)));
			// These four puts come after the copied headers, so they replace any message header
			// that happens to have one of the reserved names.
			headerMap.put(WSE_REQUEST_CONTEXT, message.getPath());
			headerMap.put(WSE_REQUEST_PROTOCOL, message.getProtocolStr());
			headerMap.put(WSE_REQUEST_METHOD, message.getMethod());
			// Rebuilds a request line from the message parts. For example, method GET, path
			// "live/cam?x=1" and protocol string "HTTP/1.1" give "GET /live/cam?x=1 HTTP/1.1"; the
			// leading slash is added here because the path does not include it.
			headerMap.put(WSE_REQUEST_INFORMATION, message.getMethod() + " /" + message.getPath() + " " + message.getProtocolStr());
		}

		// Query parameters always come from the message path, never from the request line parsed
		// out of the header bytes, and they are always URL-decoded here whatever decode flag
		// parseBodyForParams later receives.
		parseURL(message.getPath(), true);					
	}

	/**
	 * Splits a path into reqURL, queryString and reqURI, then parses the query into parameterMap.
	 * For example, "live/cam?name=a%20b&flag" gives reqURL "live/cam", queryString
	 * "name=a%20b&flag", reqURI "/live/cam?name=a%20b&flag" and parameters name=["a b"] and
	 * flag=[].
	 */
	private void parseURL(String reqURL, boolean decodeValues)
	{
		// Splits only at the first '?'; any later '?' stays part of the query string and of its
		// values.
		int spi = reqURL.indexOf("?");
		if (spi<0)
		{
			this.reqURL = reqURL;
		}
		else
		{
			queryString = reqURL.substring(spi+1);
			this.reqURL = reqURL.substring(0, spi);
		}
		
		// Built from the parameter rather than from the trimmed field, so reqURI keeps the query
		// string that reqURL drops.
		reqURI = "/" + reqURL;
		
		// When there is no '?', queryString is still "", which splits into a single empty pair
		// that parseIntoParams skips, so no parameters are added.
		parseIntoParams(queryString, decodeValues);
	}
	
	/**
	 * Turns the body into parameters on the first call and does nothing on any later call. The
	 * flag is set before the null, empty and decode checks, so an absent body or a failed decode
	 * is not retried, and the decode choice of the first call is final.
	 */
	private void checkParsedMsg(boolean decodeValues)
	{
		if (parsedMsg)
			return;
		
		parsedMsg = true;
		
		if (msgBytes == null)
			return;
		
		if (msgBytes.length == 0)
			return;
		
		try
		{
			// Treats the body as UTF-8 form text such as "a=1&b=2". Values are appended after the
			// query values for the same name, so getParameter keeps returning the query value
			// first.
			parseIntoParams(new String(msgBytes, "UTF-8"), decodeValues);
		}
		catch(Exception e)
		{
			// A failure is logged and swallowed; parameters already added before it stay in the
			// map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error("HTTPReqeust: checkParsedMsg ", e);
		}
	}
	
	/**
	 * Public trigger for the lazy body parse. decodeValues takes effect only if this is the first
	 * call on the instance.
	 */
	@Override
	public void parseBodyForParams(boolean decodeValues)
	{
		checkParsedMsg(decodeValues);	
	}

	/**
	 * Parses the body without URL-decoding, so "a%20b" and "a+b" are stored literally; a later
	 * call asking for decoding cannot change that.
	 */
	@Override
	public void parseBodyForParams()
	{
		checkParsedMsg(false);		
	}

	/**
	 * Decodes with URLDecoder in UTF-8, which turns '+' into a space and "%XX" sequences into
	 * characters. On malformed input such as "%zz" or a trailing "%" it logs and returns the
	 * original text unchanged instead of failing.
	 */
	private String decodeValue(String value)
	{
		String s = value;
		try
		{
			s = URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error("HTTPReqeust: decodeValue ("+value+") ", e);
		}
		return s;
	}
	
	/**
	 * Splits text of the form k=v&k2=v2 into parameterMap entries, decoding names and values when
	 * asked. Pairs are handled in order and appended to existing lists, so repeated names collect
	 * several values, for example "a=1&a=2" gives a=["1","2"].
	 */
	private void parseIntoParams(String paramsStr, boolean decodeValues)
	{
		try
		{
	        // The regex "[&]" matches a literal '&'. String.split drops trailing empty pieces, and
	        // empty pieces in the middle, from "&&", are skipped just below.
	        String[] pairs = paramsStr.split("[&]");
	        for (int i=0;i<pairs.length;i++)
	        {
	            if (pairs[i].length()==0)
	            	continue;
	        	
	            String key = null;
	            String val = null;
	            
	            // Only the first '=' separates name from value, so "a=b=c" gives name "a" and
	            // value "b=c", and "a=" gives value "", which is stored as an empty string.
	            int t = pairs[i].indexOf("=");
	            // Three cases: '=' after at least one character gives name and value; no '=' gives
	            // a bare name with a null value; '=' at position 0, as in "=5", leaves the name
	            // null so the pair is dropped below.
	            if (t > 0)
	            {
	                key = pairs[i].substring(0,t);
	                val = pairs[i].substring(t+1);
	            }
	            else if (t < 0)
	            {
	                key = pairs[i];
	            }
	            
	            // Decoding happens after splitting, so an encoded "%26" or "%3D" inside a name or
	            // value becomes '&' or '=' without being treated as a separator.
	            if (key != null && decodeValues)
	            	key = decodeValue(key);
	            
	            if (val != null && decodeValues)
	            	val = decodeValue(val);
	            	            
	            // This is where a pair with an empty name, from a leading '=', is discarded.
	            if (key == null)
	            	continue;
	            
        		// The list is created the first time a name appears, even for a bare name, so
        		// getParameterNames includes that name while getParameter returns null for it.
        		List<String> valList = parameterMap.get(key);
	            
        		if (valList == null)
        		{
        			valList = new ArrayList<String>();
        			parameterMap.put(key, valList);
        		}
        		
	            // A bare name adds no value, so "flag" leaves an empty list and "flag&flag=1"
	            // gives flag=["1"].
	            if (val != null)
	            	valList.add(val);
	        }
		}
		catch(Exception e)
		{
			// Any exception stops the rest of the pairs; pairs stored before it remain.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error("HTTPReqeust: parseIntoParams ", e);	
		}
	}
	
	/**
	 * Reads the header bytes as UTF-8 lines. Row 0 is taken as the request line and every later
	 * non-empty row as a "Name: value" header. Each row is parsed inside its own try block, so one
	 * bad row is logged and the rest still get parsed.
	 */
	private void parseHeader(byte headerBytes[])
	{
		String reqLine = null;
		String headerRows[] = null;
		
		try
		{
			reqLine = new String(headerBytes, StandardCharsets.UTF_8);
			// "\r\n" is replaced before a lone "\r", so a CRLF pair becomes one newline rather
			// than two, and old-style CR-only line ends are handled as well.
			reqLine = reqLine.replace("\r\n", "\n").replace("\r", "\n");
			// Trailing empty rows, such as the blank line that ends an HTTP header block, are
			// dropped by split. Empty rows in the middle are skipped in the loop.
			headerRows = reqLine.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error("HTTPReqeust: parseHeader: convert ", e);
		}
		
		if (headerRows == null)
			return;
		
		for (int i=0; i<headerRows.length; i++)
		{
			if (headerRows[i].length()==0)
				continue;
			
			// Only index 0 is read as the request line. If row 0 is empty it is skipped, and row 1
			// is then parsed as an ordinary header rather than as the request line.
			if (i == 0)
			{
				try
				{
					// Splits on single spaces. For example, "GET /vod/a.mp4?x=1 HTTP/1.1" gives
					// method "GET", context "vod/a.mp4?x=1" and protocol "HTTP/1.1". A row of only
					// spaces splits into an empty array, so stokens[0] throws; the catch below
					// logs it and leaves the request-line keys unset.
					String stokens[] = headerRows[i].split(" ");
		    			headerMap.put(WSE_REQUEST_INFORMATION, headerRows[i]);
		    			// The method is upper-cased, so a lowercase "get" is reported as "GET" by
		    			// getMethod.
		    			headerMap.put(WSE_REQUEST_METHOD, stokens[0].toUpperCase());
		    			
		    			// The context stays "/" when the target is missing or only one character
		    			// long, for example a bare "/".
		    			String context = "/";
		    			
		    			if (stokens.length>1 && stokens[1].length()>1)
		    			{	    				
		    				headerMap.put(WSE_REQUEST_CONTEXT, context);
		    				// Drops the first character of the target, normally the leading '/'.
		    				// The context keeps any query string, for example "/live/cam?x=1"
		    				// becomes "live/cam?x=1".
		    				context = stokens[1].substring(1);
		    			}
			    		// This final put sets the context for both outcomes and replaces whatever
			    		// the put inside the branch stored.
			    		headerMap.put(WSE_REQUEST_CONTEXT, context);
			    		// The protocol is "" when the request line has only method and target.
			    		headerMap.put(WSE_REQUEST_PROTOCOL, (stokens.length > 2?stokens[2]:""));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error("HTTPReqeust: parseHeader: context ("+headerRows[i]+") ", e);
				}							
				
			}
			else
			{
				try
				{
					// Tries ": " first so the value loses the single space after the colon, and
					// colons inside the value survive: "Host: h:1935" gives ["Host","h:1935"]. If
					// that does not give exactly two parts, the row is split on ":" instead, which
					// handles "Host:h" but yields three parts for "Host:h:1935".
					String ttokens[] = headerRows[i].split(": ");
					
					if (ttokens.length != 2)
						ttokens = headerRows[i].split(":");
					
					// A row that gives anything other than two parts under both splits, for
					// example one with no colon or with several colons and no ": ", is dropped
					// without logging.
					if(ttokens.length == 2)
					{
						// Names are lower-cased and values stored as they are, with no trimming
						// beyond the split. A later row with the same name replaces the earlier
						// value.
						headerMap.put(ttokens[0].toLowerCase(), ttokens[1]);
					}
					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error("HTTPReqeust: parseHeader: token ("+headerRows[i]+") ", e);
				}
			}			
		}		
	}

	/**
	 * Case-insensitive lookup, because stored names are lower case. It also reaches the reserved
	 * keys, so getHeader("Method") returns the parsed method. Returns null when the header is
	 * absent.
	 */
	@Override
	public String getHeader(String name)
	{
		return headerMap.get(name.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Returns 0 for a missing header and for any value Integer.parseInt rejects, such as "12a" or
	 * " 5" with a leading space. A caller cannot tell a real 0 from an absent or malformed value.
	 */
	@Override
	public int getIntHeader(String name)
	{
		try
		{
			String v = headerMap.get(name.toLowerCase(Locale.ENGLISH));
			if (v == null)
				return 0;
			return Integer.parseInt(v);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
    /**
     * Returns a new set, so changing it does not affect headerMap. It includes the reserved
     * request-line keys alongside the real header names.
     */
    @Override
    public Set<String> getHeaderNames()
    {
    	Set<String> retList = new HashSet<String>();
    	retList.addAll(headerMap.keySet());
    	return retList;
    }
	
	/**
	 * Returns a copy, so the caller can change it without touching the request's own headers.
	 */
	@Override
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> newHeaderMap = new HashMap<String, String>();
		newHeaderMap.putAll(headerMap);
		return newHeaderMap;
	}
	
	/**
	 * Comes from the parsed request line, or from the message method for protocols 51 and 52. It
	 * is null when neither source was parsed, which happens when the body is null and the protocol
	 * is some other value.
	 */
	@Override
	public String getMethod()
	{
		return getHeader(WSE_REQUEST_METHOD);
	}
	
	/**
	 * Returned raw, exactly as it followed the '?', with no decoding.
	 */
	@Override
	public String getQueryString()
    {
		return queryString;
    }
	
	/**
	 * Reads the message's value, not msgBytes.length, so it can be negative even though msgBytes
	 * was clamped to zero length.
	 */
	@Override
	public int getContentLength()
    {
		return req.getContentLength();
    }
	
    /**
     * A leading slash plus the full message path, query string included; for example
     * "live/cam?x=1" gives "/live/cam?x=1".
     */
    @Override
    public String getRequestURI()
    {
    	return reqURI;
    }
    
    /**
     * The path part before the first '?', with no leading slash, scheme or host; for example
     * "live/cam?x=1" gives "live/cam".
     */
    @Override
    public String getRequestURL()
    {
    	return reqURL;
    }
    
    /**
     * Looked up through getHeader, so any capitalization of the header name in the request is
     * matched.
     */
    @Override
    public String getContentType()
    {
    	return getHeader("content-type");
    }
    
    /**
     * Returns the first value stored for the name, which is the query value when the body also has
     * one. Returns null both for an unknown name and for a bare name that was given without '='.
     */
    @Override
    public String getParameter(String key)
    {
    	List<String> valList = parameterMap.get(key);
    	if (valList != null)
    	{
    		if (valList.size()>0)
    			return valList.get(0);
    		return null;
    	}
		return null;
    }
    
    /**
     * Returns a new set built from the current keys. Body parameter names appear only after
     * parseBodyForParams has run.
     */
    @Override
    public Set<String> getParameterNames()
    {
    	Set<String> retList = new HashSet<String>();
    	retList.addAll(parameterMap.keySet());
    	return retList;
    }
    
    /**
     * Copies the values into a new array. A bare name gives an empty array; an unknown name gives
     * null.
     */
    @Override
    public String[] getParameterValues(String key)
    {
    	List<String> valList = parameterMap.get(key);
    	if (valList != null)
    	{
    		String retVals[] = new String[valList.size()];
    		int i = 0;
    		for(String entry : valList)
    			retVals[i++] = entry;    		
    		return retVals;
    	}
		return null;
    }
    
    /**
     * Returns the internal map itself, so changes the caller makes are seen by getParameter and
     * the other parameter getters afterwards.
     */
    @Override
    public Map<String, List<String>> getParameterMap()
    {
    	return parameterMap;
    }
    
    /**
     * Builds a new stream over the same content bytes on each call, so reading it does not consume
     * anything and a later parseBodyForParams still sees the whole body. It serves an empty stream
     * when no body was sliced.
     */
    @Override
    public InputStream getInputStream()
    {
    	return new ByteArrayInputStream(msgBytes != null ? msgBytes : new byte[0]);
    }
    
    /**
     * Comes from the request line, or from the message's protocol string for protocols 51 and 52;
     * it is "" for a request line without a protocol token.
     */
    @Override
    public String getProtocol()
    {
    	return getHeader(WSE_REQUEST_PROTOCOL);
    }
    
    /**
     * Includes the "://" separator, so it can be put directly in front of a host to build a URL.
     */
    @Override
    public String getScheme()
    {
    	return reqScheme;
    }
    
    /**
     * Returns the server's own identification, not the host the client asked for. It is the
     * product name, a space, the release version, then " build" followed by the build number with
     * no space in between.
     */
    @Override
    public String getServerName()
    {
    	return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber();
    }
    
    /**
     * The port comes from the message's host and port, not from any Host header.
     */
    @Override
    public int getServerPort()
    {
    	return req.getHostPort().getPort();
    }
    
    /**
     * The address comes from the session information of the message, that is the peer address,
     * which is the proxy's address when the request went through one.
     */
    @Override
    public String getRemoteAddr()
    {
    	return req.getSessionInfo().getIpAddress();
    }
    
    @Override
    public String getForwardedIP(String trustedProxies)
    {
    	String realIP = "";
        String ips	= getHeader("x-real-ip");
    	String xIPs	= getHeader("x-forwarded-for");
        // null means neither forwarding header is present; callers would then use getRemoteAddr.
        if (ips==null && xIPs==null)
            return null;
        
        // When only x-real-ip is present, it is returned as it is and the proxy list is not
        // applied to it.
        if (ips!=null && xIPs==null)
            return ips;

        // The proxy list is applied only when it is longer than six characters. Whitespace is
        // removed, and each x-forwarded-for entry that equals a comma-separated entry of the list
        // is dropped. The kept entries are trimmed and joined with commas.
        if (trustedProxies!=null && trustedProxies.length()>6 )
        {
            // Whitespace is removed before splitting so that "a, b" and "a,b" give the same list
            // entries.
            trustedProxies = trustedProxies.replaceAll("\\s","");
            String tps[] = trustedProxies.split(",");
            String keptIPs = "";
            // Each forwarded entry is trimmed before the comparison and before being kept, so the
            // rebuilt list has no spaces after its commas.
            for (String xIP : xIPs.split(","))
            	if (!Arrays.asList(tps).contains(xIP.trim()))
            		keptIPs += (keptIPs.length()>0 ? "," : "") + xIP.trim();
            xIPs = keptIPs;
            
            trustedProxies = trustedProxies.replaceAll(",,", ","); // collapse double commas
            
            if (trustedProxies.startsWith(","))
            	trustedProxies = trustedProxies.substring(1);
            
            if (trustedProxies.endsWith(",") )
            	trustedProxies.substring(0, trustedProxies.length()-1);
        }

        if (ips != null && !xIPs.contains(ips))
        	xIPs = xIPs.length()>0 ? ips + "," + xIPs : ips;

        return xIPs;
    }
    
    /**
     * Returns the same peer IP as getRemoteAddr; no reverse DNS lookup is done.
     */
    @Override
    public String getRemoteHost()
    {
    	return req.getSessionInfo().getIpAddress();
    }
    
    /**
     * Read from the message on every call, the same flag the constructor used to choose the
     * scheme.
     */
    @Override
    public boolean isSecure()
    {
    	return req.isSSL();
    }
    
    /**
     * Passes the whole Accept-Language value to new Locale as a language string, with no parsing
     * of lists, regions or quality weights. For example, "en-US,en;q=0.9" becomes a locale whose
     * language is that entire text in lower case. Without the header, "en-us" is used as the
     * language in the same way.
     */
    @Override
    public Locale getLocale()
    {
    	String accept_lang = getHeader("accept-language");
    	if (accept_lang == null)
    		accept_lang = "en-us";
    	return new Locale(accept_lang);
    }
    
    /**
     * The raw message path, query included, unlike getRequestURL, which drops the query.
     */
    @Override
    public String getPath()
    {
    	return req.getPath();
    }
    
    /**
     * 
     * @return header byte array
     */
    @Override
    public byte[] getHeaderBytes() { return headerBytes; }
    
    /**
     * 
     * @return message body byte array
     */
    @Override
    public byte[] getMsgBytes() { return msgBytes; }
    
    /**
     * 
     * @return true if head request
     */
    @Override
    public boolean isHeadRequest()
    {
    	// Checks the message's own method, not the parsed method header, and ignores case, so
    	// "HEAD" and "head" both count.
    	boolean headRequest = false;
    	String requestMethod = req.getMethod();
    	if (requestMethod!=null && requestMethod.equalsIgnoreCase("head"))
    	{
    		headRequest = true;
    	}
    	return headRequest;
    }
    
    /**
     * 
     * @return true if connection upgrade requested
     */
    @Override
    public boolean isUpgradeRequest()
    {
    	boolean returnVal = false;
    	
    	// Splits the Connection header on commas and trims each token, so "keep-alive, Upgrade"
    	// counts as an upgrade request. The match ignores case, and the loop stops at the first
    	// match.
    	String connectionHeaderStr = getHeader("connection");
    	if (connectionHeaderStr != null)
    	{
    		String[] connectionHeaderVals = connectionHeaderStr.split(",");
    		for(int i=0; i<connectionHeaderVals.length;i++)
    		{
    			if(connectionHeaderVals[i].trim().equalsIgnoreCase("upgrade"))
    			{
    				returnVal = true;
    				break;
    			}
    		}
    	}
    	return returnVal;
    }
    
    /**
     * 
     * @return host header, or the host taken from the message
     */
    @Override
    public String getHost()
    {
    	// The Host header is preferred. When it is absent or judged empty by StringUtils.isEmpty,
    	// the method falls back to the host field, which only protocols 51 and 52 fill, so other
    	// requests get "".
    	String hostHeader = getHeader("host");
    	if(!StringUtils.isEmpty(hostHeader))
    		return hostHeader;
    	return host;
    }
    
    //
    // Maps file extensions to MIME types.
    
    private static final Map<String, String> mimetypes = new HashMap<String, String>();
	static {
		// Static table filled once when the class loads; it maps lower-case extensions without the
		// dot to MIME types. Lookups lower-case their input, so any key added with capital letters
		// would never be found. A key added twice keeps the value of the later put.
		mimetypes.put("ez",	"application/andrew-inset");
		mimetypes.put("aw",	"application/applixware");
		mimetypes.put("atom",	"application/atom+xml");
		mimetypes.put("atomcat",	"application/atomcat+xml");
		mimetypes.put("atomsvc",	"application/atomsvc+xml");
		mimetypes.put("ccxml",	"application/ccxml+xml");
		mimetypes.put("cdmia",	"application/cdmi-capability");
		mimetypes.put("cdmic",	"application/cdmi-container");
		mimetypes.put("cdmid",	"application/cdmi-domain");
		mimetypes.put("cdmio",	"application/cdmi-object");
		mimetypes.put("cdmiq",	"application/cdmi-queue");
		mimetypes.put("cu",	"application/cu-seeme");
		mimetypes.put("davmount",	"application/davmount+xml");
		mimetypes.put("dbk",	"application/docbook+xml");
		mimetypes.put("dssc",	"application/dssc+der");
		mimetypes.put("xdssc",	"application/dssc+xml");
		mimetypes.put("ecma",	"application/ecmascript");
		mimetypes.put("emma",	"application/emma+xml");
		mimetypes.put("epub",	"application/epub+zip");
		mimetypes.put("exi",	"application/exi");
		mimetypes.put("pfr",	"application/font-tdpfr");
		mimetypes.put("woff",	"application/font-woff");
		mimetypes.put("gml",	"application/gml+xml");
		mimetypes.put("gpx",	"application/gpx+xml");
		mimetypes.put("gxf",	"application/gxf");
		mimetypes.put("stk",	"application/hyperstudio");
		mimetypes.put("ink",	"application/inkml+xml");
		mimetypes.put("inkml",	"application/inkml+xml");
		mimetypes.put("ipfix",	"application/ipfix");
		mimetypes.put("jar",	"application/java-archive");
		mimetypes.put("ser",	"application/java-serialized-object");
		mimetypes.put("class",	"application/java-vm");
		mimetypes.put("js",	"application/javascript");
		mimetypes.put("json",	"application/json");
		mimetypes.put("jsonml",	"application/jsonml+json");
		mimetypes.put("lostxml",	"application/lost+xml");
		mimetypes.put("hqx",	"application/mac-binhex40");
		mimetypes.put("cpt",	"application/mac-compactpro");
		mimetypes.put("mads",	"application/mads+xml");
		mimetypes.put("mrc",	"application/marc");
		mimetypes.put("mrcx",	"application/marcxml+xml");
		mimetypes.put("ma",	"application/mathematica");
		mimetypes.put("nb",	"application/mathematica");
		mimetypes.put("mb",	"application/mathematica");
		mimetypes.put("mathml",	"application/mathml+xml");
		mimetypes.put("mbox",	"application/mbox");
		mimetypes.put("mscml",	"application/mediaservercontrol+xml");
		mimetypes.put("metalink",	"application/metalink+xml");
		mimetypes.put("meta4",	"application/metalink4+xml");
		mimetypes.put("mets",	"application/mets+xml");
		mimetypes.put("mods",	"application/mods+xml");
		mimetypes.put("m21",	"application/mp21");
		mimetypes.put("mp21",	"application/mp21");
		mimetypes.put("mp4s",	"application/mp4");
		mimetypes.put("doc",	"application/msword");
		mimetypes.put("dot",	"application/msword");
		mimetypes.put("mxf",	"application/mxf");
		// Several unrelated extensions share the generic binary type, so these lookups cannot tell
		// those file kinds apart.
		mimetypes.put("bin",	"application/octet-stream");
		mimetypes.put("dms",	"application/octet-stream");
		mimetypes.put("lrf",	"application/octet-stream");
		mimetypes.put("mar",	"application/octet-stream");
		mimetypes.put("so",	"application/octet-stream");
		mimetypes.put("dist",	"application/octet-stream");
		mimetypes.put("distz",	"application/octet-stream");
		mimetypes.put("pkg",	"application/octet-stream");
		mimetypes.put("bpk",	"application/octet-stream");
		mimetypes.put("dump",	"application/octet-stream");
		mimetypes.put("elc",	"application/octet-stream");
		mimetypes.put("deploy",	"application/octet-stream");
		mimetypes.put("oda",	"application/oda");
		mimetypes.put("opf",	"application/oebps-package+xml");
		mimetypes.put("ogx",	"application/ogg");
		mimetypes.put("omdoc",	"application/omdoc+xml");
		mimetypes.put("onetoc",	"application/onenote");
		mimetypes.put("onetoc2",	"application/onenote");
		mimetypes.put("onetmp",	"application/onenote");
		mimetypes.put("onepkg",	"application/onenote");
		mimetypes.put("oxps",	"application/oxps");
		mimetypes.put("xer",	"application/patch-ops-error+xml");
		mimetypes.put("pdf",	"application/pdf");
		mimetypes.put("pgp",	"application/pgp-encrypted");
		mimetypes.put("asc",	"application/pgp-signature");
		mimetypes.put("sig",	"application/pgp-signature");
		mimetypes.put("prf",	"application/pics-rules");
		mimetypes.put("p10",	"application/pkcs10");
		mimetypes.put("p7m",	"application/pkcs7-mime");
		mimetypes.put("p7c",	"application/pkcs7-mime");
		mimetypes.put("p7s",	"application/pkcs7-signature");
		mimetypes.put("p8",	"application/pkcs8");
		mimetypes.put("ac",	"application/pkix-attr-cert");
		mimetypes.put("cer",	"application/pkix-cert");
		mimetypes.put("crl",	"application/pkix-crl");
		mimetypes.put("pkipath",	"application/pkix-pkipath");
		mimetypes.put("pki",	"application/pkixcmp");
		mimetypes.put("pls",	"application/pls+xml");
		mimetypes.put("ai",	"application/postscript");
		mimetypes.put("eps",	"application/postscript");
		mimetypes.put("ps",	"application/postscript");
		mimetypes.put("cww",	"application/prs.cww");
		mimetypes.put("pskcxml",	"application/pskc+xml");
		mimetypes.put("rdf",	"application/rdf+xml");
		mimetypes.put("rif",	"application/reginfo+xml");
		mimetypes.put("rnc",	"application/relax-ng-compact-syntax");
		mimetypes.put("rl",	"application/resource-lists+xml");
		mimetypes.put("rld",	"application/resource-lists-diff+xml");
		mimetypes.put("rs",	"application/rls-services+xml");
		mimetypes.put("gbr",	"application/rpki-ghostbusters");
		mimetypes.put("mft",	"application/rpki-manifest");
		mimetypes.put("roa",	"application/rpki-roa");
		mimetypes.put("rsd",	"application/rsd+xml");
		mimetypes.put("rss",	"application/rss+xml");
		mimetypes.put("rtf",	"application/rtf");
		mimetypes.put("sbml",	"application/sbml+xml");
		mimetypes.put("scq",	"application/scvp-cv-request");
		mimetypes.put("scs",	"application/scvp-cv-response");
		mimetypes.put("spq",	"application/scvp-vp-request");
		mimetypes.put("spp",	"application/scvp-vp-response");
		mimetypes.put("sdp",	"application/sdp");
		mimetypes.put("setpay",	"application/set-payment-initiation");
		mimetypes.put("setreg",	"application/set-registration-initiation");
		mimetypes.put("shf",	"application/shf+xml");
		mimetypes.put("smi",	"application/smil+xml");
		mimetypes.put("smil",	"application/smil+xml");
		mimetypes.put("rq",	"application/sparql-query");
		mimetypes.put("srx",	"application/sparql-results+xml");
		mimetypes.put("gram",	"application/srgs");
		mimetypes.put("grxml",	"application/srgs+xml");
		mimetypes.put("sru",	"application/sru+xml");
		mimetypes.put("ssdl",	"application/ssdl+xml");
		mimetypes.put("ssml",	"application/ssml+xml");
		mimetypes.put("tei",	"application/tei+xml");
		mimetypes.put("teicorpus",	"application/tei+xml");
		mimetypes.put("tfi",	"application/thraud+xml");
		mimetypes.put("tsd",	"application/timestamped-data");
		mimetypes.put("plb",	"application/vnd.3gpp.pic-bw-large");
		mimetypes.put("psb",	"application/vnd.3gpp.pic-bw-small");
		mimetypes.put("pvb",	"application/vnd.3gpp.pic-bw-var");
		mimetypes.put("tcap",	"application/vnd.3gpp2.tcap");
		mimetypes.put("pwn",	"application/vnd.3m.post-it-notes");
		mimetypes.put("aso",	"application/vnd.accpac.simply.aso");
		mimetypes.put("imp",	"application/vnd.accpac.simply.imp");
		mimetypes.put("acu",	"application/vnd.acucobol");
		mimetypes.put("atc",	"application/vnd.acucorp");
		mimetypes.put("acutc",	"application/vnd.acucorp");
		mimetypes.put("air",	"application/vnd.adobe.air-application-installer-package+zip");
		mimetypes.put("fcdt",	"application/vnd.adobe.formscentral.fcdt");
		mimetypes.put("fxp",	"application/vnd.adobe.fxp");
		mimetypes.put("fxpl",	"application/vnd.adobe.fxp");
		mimetypes.put("xdp",	"application/vnd.adobe.xdp+xml");
		mimetypes.put("xfdf",	"application/vnd.adobe.xfdf");
		mimetypes.put("ahead",	"application/vnd.ahead.space");
		mimetypes.put("azf",	"application/vnd.airzip.filesecure.azf");
		mimetypes.put("azs",	"application/vnd.airzip.filesecure.azs");
		mimetypes.put("azw",	"application/vnd.amazon.ebook");
		mimetypes.put("acc",	"application/vnd.americandynamics.acc");
		mimetypes.put("ami",	"application/vnd.amiga.ami");
		mimetypes.put("apk",	"application/vnd.android.package-archive");
		mimetypes.put("cii",	"application/vnd.anser-web-certificate-issue-initiation");
		mimetypes.put("fti",	"application/vnd.anser-web-funds-transfer-initiation");
		mimetypes.put("atx",	"application/vnd.antix.game-component");
		mimetypes.put("mpkg",	"application/vnd.apple.installer+xml");
		// The m3u8 playlist extension, used for segmented streaming playlists, maps to its own
		// application type rather than to the audio playlist type that m3u gets further down.
		mimetypes.put("m3u8",	"application/vnd.apple.mpegurl");
		mimetypes.put("swi",	"application/vnd.aristanetworks.swi");
		mimetypes.put("iota",	"application/vnd.astraea-software.iota");
		mimetypes.put("aep",	"application/vnd.audiograph");
		mimetypes.put("mpm",	"application/vnd.blueice.multipass");
		mimetypes.put("bmi",	"application/vnd.bmi");
		mimetypes.put("rep",	"application/vnd.businessobjects");
		mimetypes.put("cdxml",	"application/vnd.chemdraw+xml");
		mimetypes.put("mmd",	"application/vnd.chipnuts.karaoke-mmd");
		mimetypes.put("cdy",	"application/vnd.cinderella");
		mimetypes.put("cla",	"application/vnd.claymore");
		mimetypes.put("rp9",	"application/vnd.cloanto.rp9");
		mimetypes.put("c4g",	"application/vnd.clonk.c4group");
		mimetypes.put("c4d",	"application/vnd.clonk.c4group");
		mimetypes.put("c4f",	"application/vnd.clonk.c4group");
		mimetypes.put("c4p",	"application/vnd.clonk.c4group");
		mimetypes.put("c4u",	"application/vnd.clonk.c4group");
		mimetypes.put("c11amc",	"application/vnd.cluetrust.cartomobile-config");
		mimetypes.put("c11amz",	"application/vnd.cluetrust.cartomobile-config-pkg");
		mimetypes.put("csp",	"application/vnd.commonspace");
		mimetypes.put("cdbcmsg",	"application/vnd.contact.cmsg");
		mimetypes.put("cmc",	"application/vnd.cosmocaller");
		mimetypes.put("clkx",	"application/vnd.crick.clicker");
		mimetypes.put("clkk",	"application/vnd.crick.clicker.keyboard");
		mimetypes.put("clkp",	"application/vnd.crick.clicker.palette");
		mimetypes.put("clkt",	"application/vnd.crick.clicker.template");
		mimetypes.put("clkw",	"application/vnd.crick.clicker.wordbank");
		mimetypes.put("wbs",	"application/vnd.criticaltools.wbs+xml");
		mimetypes.put("pml",	"application/vnd.ctc-posml");
		mimetypes.put("ppd",	"application/vnd.cups-ppd");
		mimetypes.put("car",	"application/vnd.curl.car");
		mimetypes.put("pcurl",	"application/vnd.curl.pcurl");
		mimetypes.put("dart",	"application/vnd.dart");
		mimetypes.put("rdz",	"application/vnd.data-vision.rdz");
		mimetypes.put("uvf",	"application/vnd.dece.data");
		mimetypes.put("uvvf",	"application/vnd.dece.data");
		mimetypes.put("uvd",	"application/vnd.dece.data");
		mimetypes.put("uvvd",	"application/vnd.dece.data");
		mimetypes.put("uvt",	"application/vnd.dece.ttml+xml");
		mimetypes.put("uvvt",	"application/vnd.dece.ttml+xml");
		mimetypes.put("uvx",	"application/vnd.dece.unspecified");
		mimetypes.put("uvvx",	"application/vnd.dece.unspecified");
		mimetypes.put("uvz",	"application/vnd.dece.zip");
		mimetypes.put("uvvz",	"application/vnd.dece.zip");
		mimetypes.put("fe_launch",	"application/vnd.denovo.fcselayout-link");
		mimetypes.put("dna",	"application/vnd.dna");
		mimetypes.put("mlp",	"application/vnd.dolby.mlp");
		mimetypes.put("dpg",	"application/vnd.dpgraph");
		mimetypes.put("dfac",	"application/vnd.dreamfactory");
		mimetypes.put("kpxx",	"application/vnd.ds-keypoint");
		mimetypes.put("ait",	"application/vnd.dvb.ait");
		mimetypes.put("svc",	"application/vnd.dvb.service");
		mimetypes.put("geo",	"application/vnd.dynageo");
		mimetypes.put("mag",	"application/vnd.ecowin.chart");
		mimetypes.put("nml",	"application/vnd.enliven");
		mimetypes.put("esf",	"application/vnd.epson.esf");
		mimetypes.put("msf",	"application/vnd.epson.msf");
		mimetypes.put("qam",	"application/vnd.epson.quickanime");
		mimetypes.put("slt",	"application/vnd.epson.salt");
		mimetypes.put("ssf",	"application/vnd.epson.ssf");
		mimetypes.put("es3",	"application/vnd.eszigno3+xml");
		mimetypes.put("et3",	"application/vnd.eszigno3+xml");
		mimetypes.put("ez2",	"application/vnd.ezpix-album");
		mimetypes.put("ez3",	"application/vnd.ezpix-package");
		mimetypes.put("fdf",	"application/vnd.fdf");
		mimetypes.put("mseed",	"application/vnd.fdsn.mseed");
		mimetypes.put("seed",	"application/vnd.fdsn.seed");
		mimetypes.put("dataless",	"application/vnd.fdsn.seed");
		mimetypes.put("gph",	"application/vnd.flographit");
		mimetypes.put("ftc",	"application/vnd.fluxtime.clip");
		mimetypes.put("fm",	"application/vnd.framemaker");
		mimetypes.put("frame",	"application/vnd.framemaker");
		mimetypes.put("maker",	"application/vnd.framemaker");
		mimetypes.put("book",	"application/vnd.framemaker");
		mimetypes.put("fnc",	"application/vnd.frogans.fnc");
		mimetypes.put("ltf",	"application/vnd.frogans.ltf");
		mimetypes.put("fsc",	"application/vnd.fsc.weblaunch");
		mimetypes.put("oas",	"application/vnd.fujitsu.oasys");
		mimetypes.put("oa2",	"application/vnd.fujitsu.oasys2");
		mimetypes.put("oa3",	"application/vnd.fujitsu.oasys3");
		mimetypes.put("fg5",	"application/vnd.fujitsu.oasysgp");
		mimetypes.put("bh2",	"application/vnd.fujitsu.oasysprs");
		mimetypes.put("ddd",	"application/vnd.fujixerox.ddd");
		mimetypes.put("xdw",	"application/vnd.fujixerox.docuworks");
		mimetypes.put("xbd",	"application/vnd.fujixerox.docuworks.binder");
		mimetypes.put("fzs",	"application/vnd.fuzzysheet");
		mimetypes.put("txd",	"application/vnd.genomatix.tuxedo");
		mimetypes.put("ggb",	"application/vnd.geogebra.file");
		mimetypes.put("ggt",	"application/vnd.geogebra.tool");
		mimetypes.put("gex",	"application/vnd.geometry-explorer");
		mimetypes.put("gre",	"application/vnd.geometry-explorer");
		mimetypes.put("gxt",	"application/vnd.geonext");
		mimetypes.put("g2w",	"application/vnd.geoplan");
		mimetypes.put("g3w",	"application/vnd.geospace");
		mimetypes.put("gmx",	"application/vnd.gmx");
		mimetypes.put("kml",	"application/vnd.google-earth.kml+xml");
		mimetypes.put("kmz",	"application/vnd.google-earth.kmz");
		mimetypes.put("gqf",	"application/vnd.grafeq");
		mimetypes.put("gqs",	"application/vnd.grafeq");
		mimetypes.put("gac",	"application/vnd.groove-account");
		mimetypes.put("ghf",	"application/vnd.groove-help");
		mimetypes.put("gim",	"application/vnd.groove-identity-message");
		mimetypes.put("grv",	"application/vnd.groove-injector");
		mimetypes.put("gtm",	"application/vnd.groove-tool-message");
		mimetypes.put("tpl",	"application/vnd.groove-tool-template");
		mimetypes.put("vcg",	"application/vnd.groove-vcard");
		mimetypes.put("hal",	"application/vnd.hal+xml");
		mimetypes.put("zmm",	"application/vnd.handheld-entertainment+xml");
		mimetypes.put("hbci",	"application/vnd.hbci");
		mimetypes.put("les",	"application/vnd.hhe.lesson-player");
		mimetypes.put("hpgl",	"application/vnd.hp-hpgl");
		mimetypes.put("hpid",	"application/vnd.hp-hpid");
		mimetypes.put("hps",	"application/vnd.hp-hps");
		mimetypes.put("jlt",	"application/vnd.hp-jlyt");
		mimetypes.put("pcl",	"application/vnd.hp-pcl");
		mimetypes.put("pclxl",	"application/vnd.hp-pclxl");
		mimetypes.put("sfd-hdstx",	"application/vnd.hydrostatix.sof-data");
		mimetypes.put("mpy",	"application/vnd.ibm.minipay");
		mimetypes.put("afp",	"application/vnd.ibm.modcap");
		mimetypes.put("listafp",	"application/vnd.ibm.modcap");
		mimetypes.put("list3820",	"application/vnd.ibm.modcap");
		mimetypes.put("irm",	"application/vnd.ibm.rights-management");
		mimetypes.put("sc",	"application/vnd.ibm.secure-container");
		mimetypes.put("icc",	"application/vnd.iccprofile");
		mimetypes.put("icm",	"application/vnd.iccprofile");
		mimetypes.put("igl",	"application/vnd.igloader");
		mimetypes.put("ivp",	"application/vnd.immervision-ivp");
		mimetypes.put("ivu",	"application/vnd.immervision-ivu");
		mimetypes.put("igm",	"application/vnd.insors.igm");
		mimetypes.put("xpw",	"application/vnd.intercon.formnet");
		mimetypes.put("xpx",	"application/vnd.intercon.formnet");
		mimetypes.put("i2g",	"application/vnd.intergeo");
		mimetypes.put("qbo",	"application/vnd.intu.qbo");
		mimetypes.put("qfx",	"application/vnd.intu.qfx");
		mimetypes.put("rcprofile",	"application/vnd.ipunplugged.rcprofile");
		mimetypes.put("irp",	"application/vnd.irepository.package+xml");
		mimetypes.put("xpr",	"application/vnd.is-xpr");
		mimetypes.put("fcs",	"application/vnd.isac.fcs");
		mimetypes.put("jam",	"application/vnd.jam");
		mimetypes.put("rms",	"application/vnd.jcp.javame.midlet-rms");
		mimetypes.put("jisp",	"application/vnd.jisp");
		mimetypes.put("joda",	"application/vnd.joost.joda-archive");
		mimetypes.put("ktz",	"application/vnd.kahootz");
		mimetypes.put("ktr",	"application/vnd.kahootz");
		mimetypes.put("karbon",	"application/vnd.kde.karbon");
		mimetypes.put("chrt",	"application/vnd.kde.kchart");
		mimetypes.put("kfo",	"application/vnd.kde.kformula");
		mimetypes.put("flw",	"application/vnd.kde.kivio");
		mimetypes.put("kon",	"application/vnd.kde.kontour");
		mimetypes.put("kpr",	"application/vnd.kde.kpresenter");
		mimetypes.put("kpt",	"application/vnd.kde.kpresenter");
		mimetypes.put("ksp",	"application/vnd.kde.kspread");
		mimetypes.put("kwd",	"application/vnd.kde.kword");
		mimetypes.put("kwt",	"application/vnd.kde.kword");
		mimetypes.put("htke",	"application/vnd.kenameaapp");
		mimetypes.put("kia",	"application/vnd.kidspiration");
		mimetypes.put("kne",	"application/vnd.kinar");
		mimetypes.put("knp",	"application/vnd.kinar");
		mimetypes.put("skp",	"application/vnd.koan");
		mimetypes.put("skd",	"application/vnd.koan");
		mimetypes.put("skt",	"application/vnd.koan");
		mimetypes.put("skm",	"application/vnd.koan");
		mimetypes.put("sse",	"application/vnd.kodak-descriptor");
		mimetypes.put("lasxml",	"application/vnd.las.las+xml");
		mimetypes.put("lbd",	"application/vnd.llamagraphics.life-balance.desktop");
		mimetypes.put("lbe",	"application/vnd.llamagraphics.life-balance.exchange+xml");
		mimetypes.put("123",	"application/vnd.lotus-1-2-3");
		mimetypes.put("apr",	"application/vnd.lotus-approach");
		mimetypes.put("pre",	"application/vnd.lotus-freelance");
		mimetypes.put("nsf",	"application/vnd.lotus-notes");
		mimetypes.put("org",	"application/vnd.lotus-organizer");
		mimetypes.put("scm",	"application/vnd.lotus-screencam");
		mimetypes.put("lwp",	"application/vnd.lotus-wordpro");
		mimetypes.put("portpkg",	"application/vnd.macports.portpkg");
		mimetypes.put("mcd",	"application/vnd.mcd");
		mimetypes.put("mc1",	"application/vnd.medcalcdata");
		mimetypes.put("cdkey",	"application/vnd.mediastation.cdkey");
		mimetypes.put("mwf",	"application/vnd.mfer");
		mimetypes.put("mfm",	"application/vnd.mfmp");
		mimetypes.put("flo",	"application/vnd.micrografx.flo");
		mimetypes.put("igx",	"application/vnd.micrografx.igx");
		mimetypes.put("mif",	"application/vnd.mif");
		mimetypes.put("daf",	"application/vnd.mobius.daf");
		mimetypes.put("dis",	"application/vnd.mobius.dis");
		mimetypes.put("mbk",	"application/vnd.mobius.mbk");
		mimetypes.put("mqy",	"application/vnd.mobius.mqy");
		mimetypes.put("msl",	"application/vnd.mobius.msl");
		mimetypes.put("plc",	"application/vnd.mobius.plc");
		mimetypes.put("txf",	"application/vnd.mobius.txf");
		mimetypes.put("mpn",	"application/vnd.mophun.application");
		mimetypes.put("mpc",	"application/vnd.mophun.certificate");
		mimetypes.put("xul",	"application/vnd.mozilla.xul+xml");
		mimetypes.put("cil",	"application/vnd.ms-artgalry");
		mimetypes.put("cab",	"application/vnd.ms-cab-compressed");
		mimetypes.put("xls",	"application/vnd.ms-excel");
		mimetypes.put("xlm",	"application/vnd.ms-excel");
		mimetypes.put("xla",	"application/vnd.ms-excel");
		mimetypes.put("xlc",	"application/vnd.ms-excel");
		mimetypes.put("xlt",	"application/vnd.ms-excel");
		mimetypes.put("xlw",	"application/vnd.ms-excel");
		mimetypes.put("xlam",	"application/vnd.ms-excel.addin.macroenabled.12");
		mimetypes.put("xlsb",	"application/vnd.ms-excel.sheet.binary.macroenabled.12");
		mimetypes.put("xlsm",	"application/vnd.ms-excel.sheet.macroenabled.12");
		mimetypes.put("xltm",	"application/vnd.ms-excel.template.macroenabled.12");
		mimetypes.put("eot",	"application/vnd.ms-fontobject");
		mimetypes.put("chm",	"application/vnd.ms-htmlhelp");
		mimetypes.put("ims",	"application/vnd.ms-ims");
		mimetypes.put("lrm",	"application/vnd.ms-lrm");
		mimetypes.put("thmx",	"application/vnd.ms-officetheme");
		mimetypes.put("cat",	"application/vnd.ms-pki.seccat");
		mimetypes.put("stl",	"application/vnd.ms-pki.stl");
		mimetypes.put("ppt",	"application/vnd.ms-powerpoint");
		mimetypes.put("pps",	"application/vnd.ms-powerpoint");
		mimetypes.put("pot",	"application/vnd.ms-powerpoint");
		mimetypes.put("ppam",	"application/vnd.ms-powerpoint.addin.macroenabled.12");
		mimetypes.put("pptm",	"application/vnd.ms-powerpoint.presentation.macroenabled.12");
		mimetypes.put("sldm",	"application/vnd.ms-powerpoint.slide.macroenabled.12");
		mimetypes.put("ppsm",	"application/vnd.ms-powerpoint.slideshow.macroenabled.12");
		mimetypes.put("potm",	"application/vnd.ms-powerpoint.template.macroenabled.12");
		mimetypes.put("mpp",	"application/vnd.ms-project");
		mimetypes.put("mpt",	"application/vnd.ms-project");
		mimetypes.put("docm",	"application/vnd.ms-word.document.macroenabled.12");
		mimetypes.put("dotm",	"application/vnd.ms-word.template.macroenabled.12");
		mimetypes.put("wps",	"application/vnd.ms-works");
		mimetypes.put("wks",	"application/vnd.ms-works");
		mimetypes.put("wcm",	"application/vnd.ms-works");
		mimetypes.put("wdb",	"application/vnd.ms-works");
		mimetypes.put("wpl",	"application/vnd.ms-wpl");
		mimetypes.put("xps",	"application/vnd.ms-xpsdocument");
		mimetypes.put("mseq",	"application/vnd.mseq");
		mimetypes.put("mus",	"application/vnd.musician");
		mimetypes.put("msty",	"application/vnd.muvee.style");
		mimetypes.put("taglet",	"application/vnd.mynfc");
		mimetypes.put("nlu",	"application/vnd.neurolanguage.nlu");
		mimetypes.put("ntf",	"application/vnd.nitf");
		mimetypes.put("nitf",	"application/vnd.nitf");
		mimetypes.put("nnd",	"application/vnd.noblenet-directory");
		mimetypes.put("nns",	"application/vnd.noblenet-sealer");
		mimetypes.put("nnw",	"application/vnd.noblenet-web");
		mimetypes.put("ngdat",	"application/vnd.nokia.n-gage.data");
		mimetypes.put("n-gage",	"application/vnd.nokia.n-gage.symbian.install");
		mimetypes.put("rpst",	"application/vnd.nokia.radio-preset");
		mimetypes.put("rpss",	"application/vnd.nokia.radio-presets");
		mimetypes.put("edm",	"application/vnd.novadigm.edm");
		mimetypes.put("edx",	"application/vnd.novadigm.edx");
		mimetypes.put("ext",	"application/vnd.novadigm.ext");
		mimetypes.put("odc",	"application/vnd.oasis.opendocument.chart");
		mimetypes.put("otc",	"application/vnd.oasis.opendocument.chart-template");
		mimetypes.put("odb",	"application/vnd.oasis.opendocument.database");
		mimetypes.put("odf",	"application/vnd.oasis.opendocument.formula");
		mimetypes.put("odft",	"application/vnd.oasis.opendocument.formula-template");
		mimetypes.put("odg",	"application/vnd.oasis.opendocument.graphics");
		mimetypes.put("otg",	"application/vnd.oasis.opendocument.graphics-template");
		mimetypes.put("odi",	"application/vnd.oasis.opendocument.image");
		mimetypes.put("oti",	"application/vnd.oasis.opendocument.image-template");
		mimetypes.put("odp",	"application/vnd.oasis.opendocument.presentation");
		mimetypes.put("otp",	"application/vnd.oasis.opendocument.presentation-template");
		mimetypes.put("ods",	"application/vnd.oasis.opendocument.spreadsheet");
		mimetypes.put("ots",	"application/vnd.oasis.opendocument.spreadsheet-template");
		mimetypes.put("odt",	"application/vnd.oasis.opendocument.text");
		mimetypes.put("odm",	"application/vnd.oasis.opendocument.text-master");
		mimetypes.put("ott",	"application/vnd.oasis.opendocument.text-template");
		mimetypes.put("oth",	"application/vnd.oasis.opendocument.text-web");
		mimetypes.put("xo",	"application/vnd.olpc-sugar");
		mimetypes.put("dd2",	"application/vnd.oma.dd2+xml");
		mimetypes.put("oxt",	"application/vnd.openofficeorg.extension");
		mimetypes.put("pptx",	"application/vnd.openxmlformats-officedocument.presentationml.presentation");
		mimetypes.put("sldx",	"application/vnd.openxmlformats-officedocument.presentationml.slide");
		mimetypes.put("ppsx",	"application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		mimetypes.put("potx",	"application/vnd.openxmlformats-officedocument.presentationml.template");
		mimetypes.put("xlsx",	"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		mimetypes.put("xltx",	"application/vnd.openxmlformats-officedocument.spreadsheetml.template");
		mimetypes.put("docx",	"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		mimetypes.put("dotx",	"application/vnd.openxmlformats-officedocument.wordprocessingml.template");
		mimetypes.put("mgp",	"application/vnd.osgeo.mapguide.package");
		mimetypes.put("dp",	"application/vnd.osgi.dp");
		mimetypes.put("esa",	"application/vnd.osgi.subsystem");
		mimetypes.put("pdb",	"application/vnd.palm");
		mimetypes.put("pqa",	"application/vnd.palm");
		mimetypes.put("oprc",	"application/vnd.palm");
		mimetypes.put("paw",	"application/vnd.pawaafile");
		mimetypes.put("str",	"application/vnd.pg.format");
		mimetypes.put("ei6",	"application/vnd.pg.osasli");
		mimetypes.put("efif",	"application/vnd.picsel");
		mimetypes.put("wg",	"application/vnd.pmi.widget");
		mimetypes.put("plf",	"application/vnd.pocketlearn");
		mimetypes.put("pbd",	"application/vnd.powerbuilder6");
		mimetypes.put("box",	"application/vnd.previewsystems.box");
		mimetypes.put("mgz",	"application/vnd.proteus.magazine");
		mimetypes.put("qps",	"application/vnd.publishare-delta-tree");
		mimetypes.put("ptid",	"application/vnd.pvi.ptid1");
		mimetypes.put("qxd",	"application/vnd.quark.quarkxpress");
		mimetypes.put("qxt",	"application/vnd.quark.quarkxpress");
		mimetypes.put("qwd",	"application/vnd.quark.quarkxpress");
		mimetypes.put("qwt",	"application/vnd.quark.quarkxpress");
		mimetypes.put("qxl",	"application/vnd.quark.quarkxpress");
		mimetypes.put("qxb",	"application/vnd.quark.quarkxpress");
		mimetypes.put("bed",	"application/vnd.realvnc.bed");
		mimetypes.put("mxl",	"application/vnd.recordare.musicxml");
		mimetypes.put("musicxml",	"application/vnd.recordare.musicxml+xml");
		mimetypes.put("cryptonote",	"application/vnd.rig.cryptonote");
		mimetypes.put("cod",	"application/vnd.rim.cod");
		mimetypes.put("rm",	"application/vnd.rn-realmedia");
		mimetypes.put("rmvb",	"application/vnd.rn-realmedia-vbr");
		mimetypes.put("link66",	"application/vnd.route66.link66+xml");
		mimetypes.put("st",	"application/vnd.sailingtracker.track");
		mimetypes.put("see",	"application/vnd.seemail");
		mimetypes.put("sema",	"application/vnd.sema");
		mimetypes.put("semd",	"application/vnd.semd");
		mimetypes.put("semf",	"application/vnd.semf");
		mimetypes.put("ifm",	"application/vnd.shana.informed.formdata");
		mimetypes.put("itp",	"application/vnd.shana.informed.formtemplate");
		mimetypes.put("iif",	"application/vnd.shana.informed.interchange");
		mimetypes.put("ipk",	"application/vnd.shana.informed.package");
		mimetypes.put("twd",	"application/vnd.simtech-mindmapper");
		mimetypes.put("twds",	"application/vnd.simtech-mindmapper");
		mimetypes.put("mmf",	"application/vnd.smaf");
		mimetypes.put("teacher",	"application/vnd.smart.teacher");
		mimetypes.put("sdkm",	"application/vnd.solent.sdkm+xml");
		mimetypes.put("sdkd",	"application/vnd.solent.sdkm+xml");
		mimetypes.put("dxp",	"application/vnd.spotfire.dxp");
		mimetypes.put("sfs",	"application/vnd.spotfire.sfs");
		mimetypes.put("sdc",	"application/vnd.stardivision.calc");
		mimetypes.put("sda",	"application/vnd.stardivision.draw");
		mimetypes.put("sdd",	"application/vnd.stardivision.impress");
		mimetypes.put("smf",	"application/vnd.stardivision.math");
		mimetypes.put("sdw",	"application/vnd.stardivision.writer");
		mimetypes.put("vor",	"application/vnd.stardivision.writer");
		mimetypes.put("sgl",	"application/vnd.stardivision.writer-global");
		mimetypes.put("smzip",	"application/vnd.stepmania.package");
		mimetypes.put("sm",	"application/vnd.stepmania.stepchart");
		mimetypes.put("sxc",	"application/vnd.sun.xml.calc");
		mimetypes.put("stc",	"application/vnd.sun.xml.calc.template");
		mimetypes.put("sxd",	"application/vnd.sun.xml.draw");
		mimetypes.put("std",	"application/vnd.sun.xml.draw.template");
		mimetypes.put("sxi",	"application/vnd.sun.xml.impress");
		mimetypes.put("sti",	"application/vnd.sun.xml.impress.template");
		mimetypes.put("sxm",	"application/vnd.sun.xml.math");
		mimetypes.put("sxw",	"application/vnd.sun.xml.writer");
		mimetypes.put("sxg",	"application/vnd.sun.xml.writer.global");
		mimetypes.put("stw",	"application/vnd.sun.xml.writer.template");
		mimetypes.put("sus",	"application/vnd.sus-calendar");
		mimetypes.put("susp",	"application/vnd.sus-calendar");
		mimetypes.put("svd",	"application/vnd.svd");
		mimetypes.put("sis",	"application/vnd.symbian.install");
		mimetypes.put("sisx",	"application/vnd.symbian.install");
		mimetypes.put("xsm",	"application/vnd.syncml+xml");
		mimetypes.put("bdm",	"application/vnd.syncml.dm+wbxml");
		mimetypes.put("xdm",	"application/vnd.syncml.dm+xml");
		mimetypes.put("tao",	"application/vnd.tao.intent-module-archive");
		mimetypes.put("pcap",	"application/vnd.tcpdump.pcap");
		mimetypes.put("cap",	"application/vnd.tcpdump.pcap");
		mimetypes.put("dmp",	"application/vnd.tcpdump.pcap");
		mimetypes.put("tmo",	"application/vnd.tmobile-livetv");
		mimetypes.put("tpt",	"application/vnd.trid.tpt");
		mimetypes.put("mxs",	"application/vnd.triscape.mxs");
		mimetypes.put("tra",	"application/vnd.trueapp");
		mimetypes.put("ufd",	"application/vnd.ufdl");
		mimetypes.put("ufdl",	"application/vnd.ufdl");
		mimetypes.put("utz",	"application/vnd.uiq.theme");
		mimetypes.put("umj",	"application/vnd.umajin");
		mimetypes.put("unityweb",	"application/vnd.unity");
		mimetypes.put("uoml",	"application/vnd.uoml+xml");
		mimetypes.put("vcx",	"application/vnd.vcx");
		mimetypes.put("vsd",	"application/vnd.visio");
		mimetypes.put("vst",	"application/vnd.visio");
		mimetypes.put("vss",	"application/vnd.visio");
		mimetypes.put("vsw",	"application/vnd.visio");
		mimetypes.put("vis",	"application/vnd.visionary");
		mimetypes.put("vsf",	"application/vnd.vsf");
		mimetypes.put("wbxml",	"application/vnd.wap.wbxml");
		mimetypes.put("wmlc",	"application/vnd.wap.wmlc");
		mimetypes.put("wmlsc",	"application/vnd.wap.wmlscriptc");
		mimetypes.put("wtb",	"application/vnd.webturbo");
		mimetypes.put("nbp",	"application/vnd.wolfram.player");
		mimetypes.put("wpd",	"application/vnd.wordperfect");
		mimetypes.put("wqd",	"application/vnd.wqd");
		mimetypes.put("stf",	"application/vnd.wt.stf");
		mimetypes.put("xar",	"application/vnd.xara");
		mimetypes.put("xfdl",	"application/vnd.xfdl");
		mimetypes.put("hvd",	"application/vnd.yamaha.hv-dic");
		mimetypes.put("hvs",	"application/vnd.yamaha.hv-script");
		mimetypes.put("hvp",	"application/vnd.yamaha.hv-voice");
		mimetypes.put("osf",	"application/vnd.yamaha.openscoreformat");
		mimetypes.put("osfpvg",	"application/vnd.yamaha.openscoreformat.osfpvg+xml");
		mimetypes.put("saf",	"application/vnd.yamaha.smaf-audio");
		mimetypes.put("spf",	"application/vnd.yamaha.smaf-phrase");
		mimetypes.put("cmp",	"application/vnd.yellowriver-custom-menu");
		mimetypes.put("zir",	"application/vnd.zul");
		mimetypes.put("zirz",	"application/vnd.zul");
		mimetypes.put("zaz",	"application/vnd.zzazz.deck+xml");
		mimetypes.put("vxml",	"application/voicexml+xml");
		mimetypes.put("wgt",	"application/widget");
		mimetypes.put("hlp",	"application/winhlp");
		mimetypes.put("wsdl",	"application/wsdl+xml");
		mimetypes.put("wspolicy",	"application/wspolicy+xml");
		// From here the keys are extensions that map to "x-" prefixed, non-registered application
		// types, ordered alphabetically by type.
		mimetypes.put("7z",	"application/x-7z-compressed");
		mimetypes.put("abw",	"application/x-abiword");
		mimetypes.put("ace",	"application/x-ace-compressed");
		mimetypes.put("dmg",	"application/x-apple-diskimage");
		mimetypes.put("aab",	"application/x-authorware-bin");
		mimetypes.put("x32",	"application/x-authorware-bin");
		mimetypes.put("u32",	"application/x-authorware-bin");
		mimetypes.put("vox",	"application/x-authorware-bin");
		mimetypes.put("aam",	"application/x-authorware-map");
		mimetypes.put("aas",	"application/x-authorware-seg");
		mimetypes.put("bcpio",	"application/x-bcpio");
		mimetypes.put("torrent",	"application/x-bittorrent");
		mimetypes.put("blb",	"application/x-blorb");
		mimetypes.put("blorb",	"application/x-blorb");
		mimetypes.put("bz",	"application/x-bzip");
		mimetypes.put("bz2",	"application/x-bzip2");
		mimetypes.put("boz",	"application/x-bzip2");
		mimetypes.put("cbr",	"application/x-cbr");
		mimetypes.put("cba",	"application/x-cbr");
		mimetypes.put("cbt",	"application/x-cbr");
		mimetypes.put("cbz",	"application/x-cbr");
		mimetypes.put("cb7",	"application/x-cbr");
		mimetypes.put("vcd",	"application/x-cdlink");
		mimetypes.put("cfs",	"application/x-cfs-compressed");
		mimetypes.put("chat",	"application/x-chat");
		mimetypes.put("pgn",	"application/x-chess-pgn");
		mimetypes.put("nsc",	"application/x-conference");
		mimetypes.put("cpio",	"application/x-cpio");
		mimetypes.put("csh",	"application/x-csh");
		mimetypes.put("deb",	"application/x-debian-package");
		mimetypes.put("udeb",	"application/x-debian-package");
		mimetypes.put("dgc",	"application/x-dgc-compressed");
		mimetypes.put("dir",	"application/x-director");
		mimetypes.put("dcr",	"application/x-director");
		mimetypes.put("dxr",	"application/x-director");
		mimetypes.put("cst",	"application/x-director");
		mimetypes.put("cct",	"application/x-director");
		mimetypes.put("cxt",	"application/x-director");
		mimetypes.put("w3d",	"application/x-director");
		mimetypes.put("fgd",	"application/x-director");
		mimetypes.put("swa",	"application/x-director");
		mimetypes.put("wad",	"application/x-doom");
		mimetypes.put("ncx",	"application/x-dtbncx+xml");
		mimetypes.put("dtb",	"application/x-dtbook+xml");
		mimetypes.put("res",	"application/x-dtbresource+xml");
		mimetypes.put("dvi",	"application/x-dvi");
		mimetypes.put("evy",	"application/x-envoy");
		mimetypes.put("eva",	"application/x-eva");
		mimetypes.put("bdf",	"application/x-font-bdf");
		mimetypes.put("gsf",	"application/x-font-ghostscript");
		mimetypes.put("psf",	"application/x-font-linux-psf");
		mimetypes.put("otf",	"application/x-font-otf");
		mimetypes.put("pcf",	"application/x-font-pcf");
		mimetypes.put("snf",	"application/x-font-snf");
		mimetypes.put("ttf",	"application/x-font-ttf");
		mimetypes.put("ttc",	"application/x-font-ttf");
		mimetypes.put("pfa",	"application/x-font-type1");
		mimetypes.put("pfb",	"application/x-font-type1");
		mimetypes.put("pfm",	"application/x-font-type1");
		mimetypes.put("afm",	"application/x-font-type1");
		mimetypes.put("arc",	"application/x-freearc");
		mimetypes.put("spl",	"application/x-futuresplash");
		mimetypes.put("gca",	"application/x-gca-compressed");
		mimetypes.put("ulx",	"application/x-glulx");
		mimetypes.put("gnumeric",	"application/x-gnumeric");
		mimetypes.put("gramps",	"application/x-gramps-xml");
		mimetypes.put("gtar",	"application/x-gtar");
		mimetypes.put("hdf",	"application/x-hdf");
		mimetypes.put("install",	"application/x-install-instructions");
		mimetypes.put("iso",	"application/x-iso9660-image");
		mimetypes.put("jnlp",	"application/x-java-jnlp-file");
		mimetypes.put("latex",	"application/x-latex");
		mimetypes.put("lzh",	"application/x-lzh-compressed");
		mimetypes.put("lha",	"application/x-lzh-compressed");
		mimetypes.put("mie",	"application/x-mie");
		mimetypes.put("prc",	"application/x-mobipocket-ebook");
		mimetypes.put("mobi",	"application/x-mobipocket-ebook");
		mimetypes.put("application",	"application/x-ms-application");
		mimetypes.put("lnk",	"application/x-ms-shortcut");
		mimetypes.put("wmd",	"application/x-ms-wmd");
		// This value is replaced by the later put for the same key, so "wmz" finally maps to the
		// metafile type set below.
		mimetypes.put("wmz",	"application/x-ms-wmz");
		mimetypes.put("xbap",	"application/x-ms-xbap");
		mimetypes.put("mdb",	"application/x-msaccess");
		mimetypes.put("obd",	"application/x-msbinder");
		mimetypes.put("crd",	"application/x-mscardfile");
		mimetypes.put("clp",	"application/x-msclip");
		mimetypes.put("exe",	"application/x-msdownload");
		mimetypes.put("dll",	"application/x-msdownload");
		mimetypes.put("com",	"application/x-msdownload");
		mimetypes.put("bat",	"application/x-msdownload");
		mimetypes.put("msi",	"application/x-msdownload");
		mimetypes.put("mvb",	"application/x-msmediaview");
		mimetypes.put("m13",	"application/x-msmediaview");
		mimetypes.put("m14",	"application/x-msmediaview");
		mimetypes.put("wmf",	"application/x-msmetafile");
		// This put comes after the earlier "wmz" entry and replaces it, so this is the value
		// getMimeTypeByExtension returns for "wmz".
		mimetypes.put("wmz",	"application/x-msmetafile");
		mimetypes.put("emf",	"application/x-msmetafile");
		mimetypes.put("emz",	"application/x-msmetafile");
		mimetypes.put("mny",	"application/x-msmoney");
		mimetypes.put("pub",	"application/x-mspublisher");
		mimetypes.put("scd",	"application/x-msschedule");
		mimetypes.put("trm",	"application/x-msterminal");
		mimetypes.put("wri",	"application/x-mswrite");
		mimetypes.put("nc",	"application/x-netcdf");
		mimetypes.put("cdf",	"application/x-netcdf");
		mimetypes.put("nzb",	"application/x-nzb");
		mimetypes.put("p12",	"application/x-pkcs12");
		mimetypes.put("pfx",	"application/x-pkcs12");
		mimetypes.put("p7b",	"application/x-pkcs7-certificates");
		mimetypes.put("spc",	"application/x-pkcs7-certificates");
		mimetypes.put("p7r",	"application/x-pkcs7-certreqresp");
		mimetypes.put("rar",	"application/x-rar-compressed");
		mimetypes.put("ris",	"application/x-research-info-systems");
		mimetypes.put("sh",	"application/x-sh");
		mimetypes.put("shar",	"application/x-shar");
		mimetypes.put("swf",	"application/x-shockwave-flash");
		mimetypes.put("xap",	"application/x-silverlight-app");
		mimetypes.put("sql",	"application/x-sql");
		mimetypes.put("sit",	"application/x-stuffit");
		mimetypes.put("sitx",	"application/x-stuffitx");
		mimetypes.put("srt",	"application/x-subrip");
		mimetypes.put("sv4cpio",	"application/x-sv4cpio");
		mimetypes.put("sv4crc",	"application/x-sv4crc");
		mimetypes.put("t3",	"application/x-t3vm-image");
		mimetypes.put("gam",	"application/x-tads");
		mimetypes.put("tar",	"application/x-tar");
		mimetypes.put("tcl",	"application/x-tcl");
		mimetypes.put("tex",	"application/x-tex");
		mimetypes.put("tfm",	"application/x-tex-tfm");
		mimetypes.put("texinfo",	"application/x-texinfo");
		mimetypes.put("texi",	"application/x-texinfo");
		mimetypes.put("obj",	"application/x-tgif");
		mimetypes.put("ustar",	"application/x-ustar");
		mimetypes.put("src",	"application/x-wais-source");
		mimetypes.put("der",	"application/x-x509-ca-cert");
		mimetypes.put("crt",	"application/x-x509-ca-cert");
		mimetypes.put("fig",	"application/x-xfig");
		mimetypes.put("xlf",	"application/x-xliff+xml");
		mimetypes.put("xpi",	"application/x-xpinstall");
		mimetypes.put("xz",	"application/x-xz");
		mimetypes.put("z1",	"application/x-zmachine");
		mimetypes.put("z2",	"application/x-zmachine");
		mimetypes.put("z3",	"application/x-zmachine");
		mimetypes.put("z4",	"application/x-zmachine");
		mimetypes.put("z5",	"application/x-zmachine");
		mimetypes.put("z6",	"application/x-zmachine");
		mimetypes.put("z7",	"application/x-zmachine");
		mimetypes.put("z8",	"application/x-zmachine");
		mimetypes.put("xaml",	"application/xaml+xml");
		mimetypes.put("xdf",	"application/xcap-diff+xml");
		mimetypes.put("xenc",	"application/xenc+xml");
		mimetypes.put("xhtml",	"application/xhtml+xml");
		mimetypes.put("xht",	"application/xhtml+xml");
		mimetypes.put("xml",	"application/xml");
		mimetypes.put("xsl",	"application/xml");
		mimetypes.put("dtd",	"application/xml-dtd");
		mimetypes.put("xop",	"application/xop+xml");
		mimetypes.put("xpl",	"application/xproc+xml");
		mimetypes.put("xslt",	"application/xslt+xml");
		mimetypes.put("xspf",	"application/xspf+xml");
		mimetypes.put("mxml",	"application/xv+xml");
		mimetypes.put("xhvml",	"application/xv+xml");
		mimetypes.put("xvml",	"application/xv+xml");
		mimetypes.put("xvm",	"application/xv+xml");
		mimetypes.put("yang",	"application/yang");
		mimetypes.put("yin",	"application/yin+xml");
		mimetypes.put("zip",	"application/zip");
		// Audio types start here. "mp3", "mp2" and the other MPEG audio extensions share one type,
		// and "m4a" and "mp4a" map to the MP4 audio type.
		mimetypes.put("adp",	"audio/adpcm");
		mimetypes.put("au",	"audio/basic");
		mimetypes.put("snd",	"audio/basic");
		mimetypes.put("mid",	"audio/midi");
		mimetypes.put("midi",	"audio/midi");
		mimetypes.put("kar",	"audio/midi");
		mimetypes.put("rmi",	"audio/midi");
		mimetypes.put("m4a",	"audio/mp4");
		mimetypes.put("mp4a",	"audio/mp4");
		mimetypes.put("mpga",	"audio/mpeg");
		mimetypes.put("mp2",	"audio/mpeg");
		mimetypes.put("mp2a",	"audio/mpeg");
		mimetypes.put("mp3",	"audio/mpeg");
		mimetypes.put("m2a",	"audio/mpeg");
		mimetypes.put("m3a",	"audio/mpeg");
		mimetypes.put("oga",	"audio/ogg");
		mimetypes.put("ogg",	"audio/ogg");
		mimetypes.put("spx",	"audio/ogg");
		mimetypes.put("s3m",	"audio/s3m");
		mimetypes.put("sil",	"audio/silk");
		mimetypes.put("uva",	"audio/vnd.dece.audio");
		mimetypes.put("uvva",	"audio/vnd.dece.audio");
		mimetypes.put("eol",	"audio/vnd.digital-winds");
		mimetypes.put("dra",	"audio/vnd.dra");
		mimetypes.put("dts",	"audio/vnd.dts");
		mimetypes.put("dtshd",	"audio/vnd.dts.hd");
		mimetypes.put("lvp",	"audio/vnd.lucent.voice");
		mimetypes.put("pya",	"audio/vnd.ms-playready.media.pya");
		mimetypes.put("ecelp4800",	"audio/vnd.nuera.ecelp4800");
		mimetypes.put("ecelp7470",	"audio/vnd.nuera.ecelp7470");
		mimetypes.put("ecelp9600",	"audio/vnd.nuera.ecelp9600");
		mimetypes.put("rip",	"audio/vnd.rip");
		mimetypes.put("weba",	"audio/webm");
		mimetypes.put("aac",	"audio/x-aac");
		mimetypes.put("aif",	"audio/x-aiff");
		mimetypes.put("aiff",	"audio/x-aiff");
		mimetypes.put("aifc",	"audio/x-aiff");
		mimetypes.put("caf",	"audio/x-caf");
		mimetypes.put("flac",	"audio/x-flac");
		mimetypes.put("mka",	"audio/x-matroska");
		mimetypes.put("m3u",	"audio/x-mpegurl");
		mimetypes.put("wax",	"audio/x-ms-wax");
		mimetypes.put("wma",	"audio/x-ms-wma");
		mimetypes.put("ram",	"audio/x-pn-realaudio");
		mimetypes.put("ra",	"audio/x-pn-realaudio");
		mimetypes.put("rmp",	"audio/x-pn-realaudio-plugin");
		mimetypes.put("wav",	"audio/x-wav");
		mimetypes.put("xm",	"audio/xm");
		// Chemical, then image, message and model types follow, each block kept in alphabetical
		// order of the type name.
		mimetypes.put("cdx",	"chemical/x-cdx");
		mimetypes.put("cif",	"chemical/x-cif");
		mimetypes.put("cmdf",	"chemical/x-cmdf");
		mimetypes.put("cml",	"chemical/x-cml");
		mimetypes.put("csml",	"chemical/x-csml");
		mimetypes.put("xyz",	"chemical/x-xyz");
		mimetypes.put("bmp",	"image/bmp");
		mimetypes.put("cgm",	"image/cgm");
		mimetypes.put("g3",	"image/g3fax");
		mimetypes.put("gif",	"image/gif");
		mimetypes.put("ief",	"image/ief");
		mimetypes.put("jpeg",	"image/jpeg");
		mimetypes.put("jpg",	"image/jpeg");
		mimetypes.put("jpe",	"image/jpeg");
		mimetypes.put("ktx",	"image/ktx");
		mimetypes.put("png",	"image/png");
		mimetypes.put("btif",	"image/prs.btif");
		mimetypes.put("sgi",	"image/sgi");
		mimetypes.put("svg",	"image/svg+xml");
		mimetypes.put("svgz",	"image/svg+xml");
		mimetypes.put("tiff",	"image/tiff");
		mimetypes.put("tif",	"image/tiff");
		mimetypes.put("psd",	"image/vnd.adobe.photoshop");
		mimetypes.put("uvi",	"image/vnd.dece.graphic");
		mimetypes.put("uvvi",	"image/vnd.dece.graphic");
		mimetypes.put("uvg",	"image/vnd.dece.graphic");
		mimetypes.put("uvvg",	"image/vnd.dece.graphic");
		mimetypes.put("djvu",	"image/vnd.djvu");
		mimetypes.put("djv",	"image/vnd.djvu");
		// This value is replaced by the text-type put for "sub" further down, so lookups of "sub"
		// never return this image type.
		mimetypes.put("sub",	"image/vnd.dvb.subtitle");
		mimetypes.put("dwg",	"image/vnd.dwg");
		mimetypes.put("dxf",	"image/vnd.dxf");
		mimetypes.put("fbs",	"image/vnd.fastbidsheet");
		mimetypes.put("fpx",	"image/vnd.fpx");
		mimetypes.put("fst",	"image/vnd.fst");
		mimetypes.put("mmr",	"image/vnd.fujixerox.edmics-mmr");
		mimetypes.put("rlc",	"image/vnd.fujixerox.edmics-rlc");
		mimetypes.put("mdi",	"image/vnd.ms-modi");
		mimetypes.put("wdp",	"image/vnd.ms-photo");
		mimetypes.put("npx",	"image/vnd.net-fpx");
		mimetypes.put("wbmp",	"image/vnd.wap.wbmp");
		mimetypes.put("xif",	"image/vnd.xiff");
		mimetypes.put("webp",	"image/webp");
		mimetypes.put("3ds",	"image/x-3ds");
		mimetypes.put("ras",	"image/x-cmu-raster");
		mimetypes.put("cmx",	"image/x-cmx");
		mimetypes.put("fh",	"image/x-freehand");
		mimetypes.put("fhc",	"image/x-freehand");
		mimetypes.put("fh4",	"image/x-freehand");
		mimetypes.put("fh5",	"image/x-freehand");
		mimetypes.put("fh7",	"image/x-freehand");
		mimetypes.put("ico",	"image/x-icon");
		mimetypes.put("sid",	"image/x-mrsid-image");
		mimetypes.put("pcx",	"image/x-pcx");
		mimetypes.put("pic",	"image/x-pict");
		mimetypes.put("pct",	"image/x-pict");
		mimetypes.put("pnm",	"image/x-portable-anymap");
		mimetypes.put("pbm",	"image/x-portable-bitmap");
		mimetypes.put("pgm",	"image/x-portable-graymap");
		mimetypes.put("ppm",	"image/x-portable-pixmap");
		mimetypes.put("rgb",	"image/x-rgb");
		mimetypes.put("tga",	"image/x-tga");
		mimetypes.put("xbm",	"image/x-xbitmap");
		mimetypes.put("xpm",	"image/x-xpixmap");
		mimetypes.put("xwd",	"image/x-xwindowdump");
		mimetypes.put("eml",	"message/rfc822");
		mimetypes.put("mime",	"message/rfc822");
		mimetypes.put("igs",	"model/iges");
		mimetypes.put("iges",	"model/iges");
		mimetypes.put("msh",	"model/mesh");
		mimetypes.put("mesh",	"model/mesh");
		mimetypes.put("silo",	"model/mesh");
		mimetypes.put("dae",	"model/vnd.collada+xml");
		mimetypes.put("dwf",	"model/vnd.dwf");
		mimetypes.put("gdl",	"model/vnd.gdl");
		mimetypes.put("gtw",	"model/vnd.gtw");
		mimetypes.put("mts",	"model/vnd.mts");
		mimetypes.put("vtu",	"model/vnd.vtu");
		mimetypes.put("wrl",	"model/vrml");
		mimetypes.put("vrml",	"model/vrml");
		mimetypes.put("x3db",	"model/x3d+binary");
		mimetypes.put("x3dbz",	"model/x3d+binary");
		mimetypes.put("x3dv",	"model/x3d+vrml");
		mimetypes.put("x3dvz",	"model/x3d+vrml");
		mimetypes.put("x3d",	"model/x3d+xml");
		mimetypes.put("x3dz",	"model/x3d+xml");
		// Text types start here, including the plain-text group that covers "txt", "log", "conf"
		// and similar extensions.
		mimetypes.put("appcache",	"text/cache-manifest");
		mimetypes.put("ics",	"text/calendar");
		mimetypes.put("ifb",	"text/calendar");
		mimetypes.put("css",	"text/css");
		mimetypes.put("csv",	"text/csv");
		mimetypes.put("html",	"text/html");
		mimetypes.put("htm",	"text/html");
		mimetypes.put("n3",	"text/n3");
		mimetypes.put("txt",	"text/plain");
		mimetypes.put("text",	"text/plain");
		mimetypes.put("conf",	"text/plain");
		mimetypes.put("def",	"text/plain");
		mimetypes.put("list",	"text/plain");
		mimetypes.put("log",	"text/plain");
		mimetypes.put("in",	"text/plain");
		mimetypes.put("dsc",	"text/prs.lines.tag");
		mimetypes.put("rtx",	"text/richtext");
		mimetypes.put("sgml",	"text/sgml");
		mimetypes.put("sgm",	"text/sgml");
		mimetypes.put("tsv",	"text/tab-separated-values");
		mimetypes.put("t",	"text/troff");
		mimetypes.put("tr",	"text/troff");
		mimetypes.put("roff",	"text/troff");
		mimetypes.put("man",	"text/troff");
		mimetypes.put("me",	"text/troff");
		mimetypes.put("ms",	"text/troff");
		mimetypes.put("ttl",	"text/turtle");
		mimetypes.put("uri",	"text/uri-list");
		mimetypes.put("uris",	"text/uri-list");
		mimetypes.put("urls",	"text/uri-list");
		mimetypes.put("vcard",	"text/vcard");
		mimetypes.put("curl",	"text/vnd.curl");
		mimetypes.put("dcurl",	"text/vnd.curl.dcurl");
		mimetypes.put("mcurl",	"text/vnd.curl.mcurl");
		mimetypes.put("scurl",	"text/vnd.curl.scurl");
		// This put comes after the image-type "sub" entry and replaces it, so "sub" resolves to
		// this text type.
		mimetypes.put("sub",	"text/vnd.dvb.subtitle");
		mimetypes.put("fly",	"text/vnd.fly");
		mimetypes.put("flx",	"text/vnd.fmi.flexstor");
		mimetypes.put("gv",	"text/vnd.graphviz");
		mimetypes.put("3dml",	"text/vnd.in3d.3dml");
		mimetypes.put("spot",	"text/vnd.in3d.spot");
		mimetypes.put("jad",	"text/vnd.sun.j2me.app-descriptor");
		mimetypes.put("wml",	"text/vnd.wap.wml");
		mimetypes.put("wmls",	"text/vnd.wap.wmlscript");
		mimetypes.put("s",	"text/x-asm");
		mimetypes.put("asm",	"text/x-asm");
		mimetypes.put("c",	"text/x-c");
		mimetypes.put("cc",	"text/x-c");
		mimetypes.put("cxx",	"text/x-c");
		mimetypes.put("cpp",	"text/x-c");
		mimetypes.put("h",	"text/x-c");
		mimetypes.put("hh",	"text/x-c");
		mimetypes.put("dic",	"text/x-c");
		mimetypes.put("f",	"text/x-fortran");
		mimetypes.put("for",	"text/x-fortran");
		mimetypes.put("f77",	"text/x-fortran");
		mimetypes.put("f90",	"text/x-fortran");
		mimetypes.put("java",	"text/x-java-source");
		mimetypes.put("nfo",	"text/x-nfo");
		mimetypes.put("opml",	"text/x-opml");
		mimetypes.put("p",	"text/x-pascal");
		mimetypes.put("pas",	"text/x-pascal");
		mimetypes.put("etx",	"text/x-setext");
		mimetypes.put("sfv",	"text/x-sfv");
		mimetypes.put("uu",	"text/x-uuencode");
		mimetypes.put("vcs",	"text/x-vcalendar");
		mimetypes.put("vcf",	"text/x-vcard");
		// Video types start here. "mp4", "mp4v" and "mpg4" share one type, while "m4v" and "f4v"
		// each map to their own "x-" type.
		mimetypes.put("3gp",	"video/3gpp");
		mimetypes.put("3g2",	"video/3gpp2");
		mimetypes.put("h261",	"video/h261");
		mimetypes.put("h263",	"video/h263");
		mimetypes.put("h264",	"video/h264");
		mimetypes.put("jpgv",	"video/jpeg");
		mimetypes.put("jpm",	"video/jpm");
		mimetypes.put("jpgm",	"video/jpm");
		mimetypes.put("mj2",	"video/mj2");
		mimetypes.put("mjp2",	"video/mj2");
		mimetypes.put("mp4",	"video/mp4");
		mimetypes.put("mp4v",	"video/mp4");
		mimetypes.put("mpg4",	"video/mp4");
		mimetypes.put("mpeg",	"video/mpeg");
		mimetypes.put("mpg",	"video/mpeg");
		mimetypes.put("mpe",	"video/mpeg");
		mimetypes.put("m1v",	"video/mpeg");
		mimetypes.put("m2v",	"video/mpeg");
		mimetypes.put("ogv",	"video/ogg");
		mimetypes.put("qt",	"video/quicktime");
		mimetypes.put("mov",	"video/quicktime");
		mimetypes.put("uvh",	"video/vnd.dece.hd");
		mimetypes.put("uvvh",	"video/vnd.dece.hd");
		mimetypes.put("uvm",	"video/vnd.dece.mobile");
		mimetypes.put("uvvm",	"video/vnd.dece.mobile");
		mimetypes.put("uvp",	"video/vnd.dece.pd");
		mimetypes.put("uvvp",	"video/vnd.dece.pd");
		mimetypes.put("uvs",	"video/vnd.dece.sd");
		mimetypes.put("uvvs",	"video/vnd.dece.sd");
		mimetypes.put("uvv",	"video/vnd.dece.video");
		mimetypes.put("uvvv",	"video/vnd.dece.video");
		mimetypes.put("dvb",	"video/vnd.dvb.file");
		mimetypes.put("fvt",	"video/vnd.fvt");
		mimetypes.put("mxu",	"video/vnd.mpegurl");
		mimetypes.put("m4u",	"video/vnd.mpegurl");
		mimetypes.put("pyv",	"video/vnd.ms-playready.media.pyv");
		mimetypes.put("uvu",	"video/vnd.uvvu.mp4");
		mimetypes.put("uvvu",	"video/vnd.uvvu.mp4");
		mimetypes.put("viv",	"video/vnd.vivo");
		mimetypes.put("webm",	"video/webm");
		mimetypes.put("f4v",	"video/x-f4v");
		mimetypes.put("fli",	"video/x-fli");
		// The "flv" extension maps to the "x-flv" video type.
		mimetypes.put("flv",	"video/x-flv");
		mimetypes.put("m4v",	"video/x-m4v");
		mimetypes.put("mkv",	"video/x-matroska");
		mimetypes.put("mk3d",	"video/x-matroska");
		mimetypes.put("mks",	"video/x-matroska");
		mimetypes.put("mng",	"video/x-mng");
		mimetypes.put("asf",	"video/x-ms-asf");
		mimetypes.put("asx",	"video/x-ms-asf");
		mimetypes.put("vob",	"video/x-ms-vob");
		mimetypes.put("wm",	"video/x-ms-wm");
		mimetypes.put("wmv",	"video/x-ms-wmv");
		mimetypes.put("wmx",	"video/x-ms-wmx");
		mimetypes.put("wvx",	"video/x-ms-wvx");
		mimetypes.put("avi",	"video/x-msvideo");
		mimetypes.put("movie",	"video/x-sgi-movie");
		mimetypes.put("smv",	"video/x-smv");
		mimetypes.put("ice",	"x-conference/x-cooltalk");
		// This entry sits out of alphabetical order, but HashMap ignores insertion order, so its
		// position has no effect on lookups.
		mimetypes.put("php",	"application/x-php");
	};

	/**
	 * Finds a MIME type from the extension at the end of a URI's path. For example,
	 * "/vod/a.MP4?x=1" has the path "/vod/a.MP4", the extension "MP4" and the result "video/mp4".
	 * It returns null when the path has no dot or the extension is unknown. A string that
	 * URI.create rejects, such as one with a raw space or a null, is logged and also gives null.
	 */
	public static String getMimeType(String URI) {
		
		String mimeType = null;
		
		try {
		
			// URI.create separates the path from the query and fragment, so "?x=1" or "#t" never
			// ends up in the extension.
			URI test = java.net.URI.create(URI);
			// Looks for the last dot in the whole path, not just in the final segment, so
			// "/dir.v2/file" gives the extension "v2/file", which no key matches, and the result
			// is null.
			int index = StringUtils.isEmpty(test.getPath()) ?-1 : test.getPath().lastIndexOf(".");
			mimeType = index >= 0 ? getMimeTypeByExtension(test.getPath().substring(index+1)) : null;
			
		} catch(Exception e) {
			// Only the input string is logged, not the exception, and the method then returns the
			// null it started with.
			WMSLoggerFactory.getLogger(CLASS).error("HTTPReqeust.getMimeType: Invalid path: " + URI);
		}
		
		return mimeType;
	}
	
	/**
	 * Expects the extension without a dot: "mp4" finds "video/mp4" but ".mp4" finds nothing. The
	 * input is lower-cased with the English locale so matching ignores case. A null extension
	 * throws here because this method has no catch.
	 */
	public static String getMimeTypeByExtension(String extension) {
		return mimetypes.get(extension.toLowerCase(Locale.ENGLISH));
	}
}
