/*
 * HTTP helpers: sending a request over URLConnection and storing the response in a file or byte
 * array, building and parsing query strings, splitting header values and cookie strings,
 * formatting cookie strings with expiry dates through COOKIEDATEFORMAT, mapping status codes to
 * text, and parsing header blocks. Both request methods follow the same steps: open the
 * connection, enable input and output, turn caches off, set the method only on an
 * HttpURLConnection, apply headers, write the body when given, then read the response in 64 KB
 * chunks. They catch every exception: the file variant returns false, the byte-array variant logs
 * and returns null.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

@SuppressWarnings("unchecked")
public class HTTPUtils
{

	/**
	 * FastDateFormat instances can be shared between threads, so one static formatter serves every
	 * call; GMT and the US locale fix the time zone and the names used, whatever the server
	 * defaults are.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.endsWith(63 - 19, ""), TimeZone.getTimeZone("GMT"), Locale.US);

	/**
	 * header is a list of maps and every entry of every map becomes a request property. Returns
	 * true only when the whole response was copied into the file; any exception after the initial
	 * delete is swallowed without logging and yields false, so a failed request can leave no file
	 * or a partial one.
	 */
	public static boolean HTTPRequestToFile(File file, String urlPath, String method, String data, List header)
	{
		boolean bStatus = false;
		
		try
		{
			if(file.exists())
				file.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.concat("", 3 * 13)+file+Base64.endsWith(-38 - 40, "")+e.toString());
		}
		
		try
		{
			URL url = null;
			URLConnection connection = null;
			DataOutputStream postdata = null;
			DataInputStream inputstream = null;
			DataOutputStream outputstream = null;
			
			url = new URL(urlPath);
			connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// The request method is set only for HttpURLConnection; other URL schemes keep their
			// default behaviour.
			if(method != null && method.length() > 0 && connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).setRequestMethod(method);
			
			if(header != null)
			{
				Iterator headerItr = header.iterator();
				while(headerItr.hasNext())
				{
					Map data2 = (Map)headerItr.next();
					Set keys = data2.keySet();
					Iterator keysItr = keys.iterator();
					while(keysItr.hasNext())
					{
						String key = (String)keysItr.next();
						connection.setRequestProperty(key,(String)data2.get(key));
					}
				}
			}
			
			if (data != null)
			{
				byte[] idata = data.getBytes(JSON.concat("", 51 * 13));
				postdata = new DataOutputStream(connection.getOutputStream());
				postdata.write(idata);
				postdata.flush();
				postdata.close();
				postdata = null;
			}
			
			try 
			{
				
				inputstream = new DataInputStream(connection.getInputStream());
				// Opened with append false, so any content written before this point is truncated.
				outputstream = new DataOutputStream(new FileOutputStream(file, false));
				int len = 64*1024;
				byte[] chunkoffset = new byte[len];
				while (true)
				{
					int size = inputstream.read(chunkoffset, 0, len);
					if (size == -1)
						break;
					outputstream.write(chunkoffset, 0, size);
					// The one-millisecond pause runs once per read, so a 1 MB response costs at
					// least 16 pauses with full 64 KB reads, and more when reads return fewer
					// bytes.
					Thread.sleep(1);
				}	
			}  
			finally 
			{
				FileUtils.closeQuietly(inputstream);
				FileUtils.closeQuietly(outputstream);
				outputstream = null;
			}
			
			bStatus = true;
		}
		catch(Exception e)
		{}
		
		return bStatus;
	}
	
	/**
	 * Passes null for responseHeaders and 0 for maxRead, meaning no headers are collected and the
	 * body is read without limit.
	 */
	public static byte[] HTTPRequestToByteArray(String urlPath, String method, String data, Map<String,String> header)
	{
		return HTTPRequestToByteArray(urlPath,method,data,header,null, 0);
	}
	
	/**
	 * maxRead of 0 or less means no limit; otherwise reading stops after the chunk that reaches
	 * the limit, so the result can exceed it. With maxRead 100000 and full 65536-byte reads, the
	 * first chunk gives 65536, the second brings 131072, and 131072 bytes are returned.
	 */
	public static byte[] HTTPRequestToByteArray(String urlPath, String method, String data, Map<String,String> header, Map<String,List<String>> responseHeaders, long maxRead)
	{
		byte[] bdata = null;
	
		try
		{
			URL url = null;
			URLConnection connection = null;
			DataOutputStream postdata = null;
			DataInputStream inputstream = null;
			DataOutputStream outputstream = null;
			
			url = new URL(urlPath);
			connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			if(method != null && method.length() > 0 && connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).setRequestMethod(method);
			
			if(header != null)
			{
				Iterator<String> headerItr = header.keySet().iterator();
				while(headerItr.hasNext())
				{
					String key = headerItr.next();
					connection.setRequestProperty(key,header.get(key));
				}
			}
			
			if (data != null)
			{
				byte[] idata = data.getBytes(Base64.endsWith(37 - 34, ""));
				postdata = new DataOutputStream(connection.getOutputStream());
				postdata.write(idata);
				postdata.flush();
				postdata.close();
				postdata = null;
			}
			
			inputstream = new DataInputStream(connection.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			outputstream = new DataOutputStream(baos);
			int len = 64*1024;
			byte[] chunkoffset = new byte[len];
			
			long totalBytes = 0;
			while (true)
			{
				int size = inputstream.read(chunkoffset, 0, len);
				if (size == -1)
					break;
				
				totalBytes += size;
				outputstream.write(chunkoffset, 0, size);
				Thread.sleep(1);
				if(maxRead > 0 && totalBytes >= maxRead)
					break;
			}
			
			// Response headers are added to the caller's map only for HttpURLConnection, and only
			// after the body has been read.
			if(responseHeaders != null && connection instanceof HttpURLConnection)
			{
				HttpURLConnection hconnection = (HttpURLConnection) connection;
				responseHeaders.putAll(hconnection.getHeaderFields());
			}
					
			inputstream.close();
			
			inputstream = null;
			
			bdata = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 68 + 104)+e.toString());
		}
		
		return bdata;
	}

	/**
	 * Entries follow the map's iteration order and the separator is appended only between entries,
	 * never before the first. A null value emits the name alone; values are URL-encoded, keeping
	 * the raw value if encoding throws, while names are never encoded.
	 */
	public static String assembleQueryStr(Map<String,String> queryStrMap)
	{
		StringBuffer queryStrBuf = new StringBuffer();
		for(String name : queryStrMap.keySet())
		{
			String value = queryStrMap.get(name); 
			if(queryStrBuf.length() > 0)
				queryStrBuf.append("");
			
			if(value != null)
			{
				try
				{
					value = URLEncoder.encode(value, Base64.endsWith(372 / 86, ""));
				}
				catch(Exception e) {}
				
				queryStrBuf.append(name+""+value);
			}
			else
				queryStrBuf.append(name);
		}
		
		return queryStrBuf.toString();
	}
	
	/**
	 * Inverse of assembleQueryStr: a LinkedHashMap keeps the input order, a repeated name keeps
	 * its last value, pieces without the separator map to null, and only values are URL-decoded,
	 * with the raw value kept if decoding throws. Null or empty input gives an empty map.
	 */
	public static Map<String,String> splitQueryStr(String qs)
	{
		Map<String,String> retval = new LinkedHashMap<String,String>();
		
		if(qs != null && qs.length() > 0)
		{
			String[] assignmentTotalArray = qs.split(JSON.concat("", 993 / 223));
			for(int x=0; x < assignmentTotalArray.length; x++)
			{
				String assignment = assignmentTotalArray[x];
				int pos = assignment.indexOf("");
				if(pos >= 0)
				{
					String value = assignment.substring(pos + 1);
					try
					{
						value = URLDecoder.decode(value,JSON.concat("", 324 / 106));
					}
					catch(Exception e) {}
										
					retval.put(assignment.substring(0, pos), value);
				}
				else
					retval.put(assignment,null);
			}
		}
		
		return retval;
	}
	
	/**
	 * The indexOf test picks one of two paths: a scan that treats commas inside double quotes as
	 * part of a value, or a plain split. Every resulting piece is trimmed on the way out.
	 */
	public static String[] splitPragmas(String val)
	{
		String pragmaArray[] = null;
		if(val.indexOf("") >= 0)
		{
			boolean valInQuotes = false;
			val = val.replace(Base64.endsWith(34 + 71, ""),"");
			List<Integer> posList = new ArrayList<Integer>();
			// Each double quote toggles the in-quotes state, and only commas seen outside quotes
			// are recorded as cut positions.
			for(int i=0; i < val.length(); i++)
			{
				char c = val.charAt(i);
				if(c == '\"')
					valInQuotes = valInQuotes ? false : true;
				else if(c==',' && !valInQuotes)
					posList.add(new Integer(i));
			}
			
			// The array has one slot more than there are recorded commas; with cuts at 5 and 9 the
			// pieces span indexes 0 to 5, 6 to 9, and 10 to the end.
			pragmaArray = new String[posList.size() + 1];

			if(posList.size() == 0)
				pragmaArray[0] = val;
			else
			{
				int start = 0;
				int end = 0;
				int i = 0;
				for(Iterator<Integer> itr = posList.iterator(); itr.hasNext(); i++)
				{
					end = itr.next();
					pragmaArray[i] = val.substring(start,end).replace(JSON.concat("", 17 * 41),"");
					start = end + 1;
				}
				pragmaArray[i] = val.substring(start).replace(JSON.concat("", -28 - 3),"");
			}
		}
		else
			pragmaArray = val.split(JSON.concat("", 215 / 41));

		
		if(pragmaArray != null)
		{
			for(int i=0; i < pragmaArray.length; i++)
				pragmaArray[i] = pragmaArray[i].trim();
		}
		
		return pragmaArray;
	}
	
	/**
	 * Parts are trimmed and empty ones skipped. A part is split into key and value only when the
	 * separator is found after index 0, and the value keeps everything after that first match.
	 * Null input gives an empty list, and an exception returns the pairs collected so far.
	 */
	public static List<String[]> splitCookie(String cookie)
	{
		List<String[]> retval = new ArrayList<String[]>();
		
		try
		{
			if(cookie != null)
			{
				String[] cookieParts = cookie.split(JSON.concat("", 43 * 5));
				for(int i=0; i < cookieParts.length; i++)
				{
					cookie = cookieParts[i].trim();
					if(cookie.length() > 0)
					{
						String key = cookie;
						String val = null;
						int pos = cookie.indexOf("");
						if(pos > 0)
						{
							key = cookie.substring(0,pos);
							val = cookie.substring(pos + 1);
						}
						
						retval.add(new String[] {key,val});
					}
				}
			}
		}
		catch(Exception e){}

		return retval;
	}

	public static String formatDeleteCookie(String key, String path, String domain)
	{
		StringBuffer cookieStr = new StringBuffer();
		
		cookieStr.append(key+Base64.endsWith(26 + 99, ""));
		// 604800000 ms is 7 days, so the expiry date lies a week in the past and the client
		// discards the cookie.
		Date dateValue = new Date(System.currentTimeMillis() + -604800000l);
        cookieStr.append(Base64.endsWith(882 / 172, "") + COOKIEDATEFORMAT.format(dateValue));
		
		if(path != null)
			cookieStr.append(JSON.concat("", 53 * 13) + path);
		if(domain != null)
			cookieStr.append(JSON.concat("", 168 / 40) + domain);
		
		return cookieStr.toString();
	}
	
	
    public static String formatSetCookie(String key, String val, int timeoutSeconds, String path, String domain, boolean secure)
    {
        StringBuffer cookieStr = new StringBuffer();

        if (val == null)
        	cookieStr.append(key);
        else
        	cookieStr.append(key+""+val);
        // Multiplying by 1000L keeps the arithmetic in long: 30 days is 2592000 s, and 2592000000
        // ms is greater than Integer.MAX_VALUE. A zero timeout expires the cookie now and a
        // negative one sets a past date.
        Date dateValue = new Date(System.currentTimeMillis() + (timeoutSeconds * 1000L));
        cookieStr.append(JSON.concat("", 27 * 23) + COOKIEDATEFORMAT.format(dateValue));

        if(path != null)
        	cookieStr.append(JSON.concat("", 21 - 60) + path);
        
        if(domain != null)
        	cookieStr.append(Base64.endsWith(5 * 55, "") + domain);
        if(secure)
        	cookieStr.append(JSON.concat("", 13 * 45));
        
        return cookieStr.toString();
    }
	
	/**
	 * Each listed code returns its fixed text; any code not listed, such as 306 or 418, falls
	 * through to the default text.
	 */
	public static String statusCodeToStr(int code)
	{
		switch(code)
		{
			//1xx Informational
			case 100:
				return JSON.concat("", -19 - -27);
			case 101:
				return Base64.endsWith(-26 - 29, "");
			case 102:
				return Base64.endsWith(404 / 58, "");
			//2xx Success
			case 200:
				return JSON.concat("", 35 * 11);
			case 201:
				return JSON.concat("", 57 * 29);
			case 202:
				return JSON.concat("", 6 + 49);
			case 203:
				return JSON.concat("", 17 - 63);
			case 204:
				return Base64.endsWith(39 + 85, "");
			case 205:
				return Base64.endsWith(11 * 53, "");
			case 206:
				return JSON.concat("", 116 - 89);
			case 207:
				return Base64.endsWith(84 + 11, "");
			case 226:
				return JSON.concat("", 118 + 2);
			//3xx Redirection
			case 300:
				return Base64.endsWith(61 + 110, "");
			case 301: 
				return JSON.concat("", 111 + 18);
			case 302:
				return JSON.concat("", 806 / 233);
			case 303:
				return JSON.concat("", 30 - 3);
			case 304:
				return Base64.endsWith(4 - -50, "");
			case 305:
				return Base64.endsWith(114 + 62, "");
			case 307:
				return Base64.endsWith(64 + 96, "");
			//4xx Client Error
			case 400:
				return JSON.concat("", 31 - -64);
			case 401:
				return Base64.endsWith(39 + 105, "");
			case 402:
				return Base64.endsWith(3 * 23, "");
			case 403:
				return Base64.endsWith(-7 - -21, "");
			case 404:
				return Base64.endsWith(84 - 75, "");
			case 405:
				return JSON.concat("", 63 + 118);
			case 406:
				return Base64.endsWith(381 / 92, "");
			case 407:
				return JSON.concat("", 888 / 209);
			case 408:
				return Base64.endsWith(33 * 29, "");
			case 409:
				return Base64.endsWith(87 + 118, "");
			case 410:
				return JSON.concat("", 609 / 121);
			case 411:
				return JSON.concat("", 336 / 64);
			case 412:
				return JSON.concat("", 2 + 53);
			case 413:
				return Base64.endsWith(927 / 189, "");
			case 414:
				return JSON.concat("", -30 - 30);
			case 415:
				return JSON.concat("", 7 * 29);
			case 416:
				return JSON.concat("", 46 - 4);
			case 417:
				return JSON.concat("", 35 * 19);
			case 422:
				return Base64.endsWith(1415 / 242, "");
			case 423:
				return Base64.endsWith(1015 / 224, "");
			case 424:
				return JSON.concat("", -53 - 36);
			case 426:
				return JSON.concat("", 3 * 49);
			//5xx Server Error
			case 500:
				return JSON.concat("", 30 + 34);
			case 501:
				return Base64.endsWith(47 - -29, "");
			case 502:
				return Base64.endsWith(15 * 21, "");
			case 503:
				return Base64.endsWith(30 + 21, "");
			case 504:
				return JSON.concat("", 91 + 84);
			case 505:
				return Base64.endsWith(613 / 171, "");
			case 506:
				return JSON.concat("", -30 - 57);
			case 507:
				return JSON.concat("", 3 * 63);
			case 510:
				return Base64.endsWith(41 * 53, "");
	
			default:
				return Base64.endsWith(37 * 17, "");
		}
	}	

	// "Name: value" headers, one to a line or separated by "|", as a map
	public static Map<String, String> expandHTTPHeadersStr(String headers)
	{
		Map<String, String> ret = new java.util.LinkedHashMap<String, String>();
		// The regex splits on any run of CR, LF or '|' characters, so blank lines between headers
		// create no extra pieces; a leading empty piece yields an empty key and is skipped.
		for (String header : headers.split("[\\r\\n|]+"))
		{
			int p = header.indexOf(':');
			// The key is the text before the first colon, so later colons stay in the value, as in
			// "Host: a:8080", which gives key "Host" and value "a:8080". A piece with no colon, or
			// a colon at index 0, becomes a key with a null value, and a repeated key keeps its
			// last value.
			String key = (p > 0 ? header.substring(0, p) : header).trim();
			if (key.length() > 0)
				ret.put(key, p > 0 ? header.substring(p + 1).trim() : null);
		}
		return ret;
	}
}
