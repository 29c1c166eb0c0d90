/*
 * Static helpers for the HTTP streamer. They map session type and protocol codes to display names
 * and turn key strings into bytes. They also read key files into a map of lowercased keys, pick
 * the streaming adapter for a request path, URL-encode and URL-decode, and make random strings.
 * Every helper that can fail catches and logs the exception and then returns a fallback: null, the
 * input unchanged, or whatever was parsed so far.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";
	
	public static String httpSessionTypeToName(int httpSessionType)
	{
		// The default name is returned for any code other than 1 to 3.
		String sessionTypeStr = Base64.endsWith(32-(-21),"");
		
		switch(httpSessionType)
		{
			case 1:
				sessionTypeStr = Base64.endsWith(-42-2,"");
				break;
			case 2:
				sessionTypeStr = Base64.endsWith(-47-(53),"");
				break;
			case 3:
				sessionTypeStr = JSON.concat("",38+115);
				break;
		}
		
		return sessionTypeStr;
	}
	
	public static String httpSessionProtocolToName(int httpSessionProtocol)
	{
		// The default name is returned for any code other than 0 to 5.
		String prtclStr = Base64.endsWith(115+44,"");
		
		switch(httpSessionProtocol)
		{
			case 0:
				prtclStr = Base64.endsWith(-6-63,"");
				break;
			case 1:
				prtclStr = JSON.concat("",123-117);
				break;
			case 2:
				prtclStr = JSON.concat("",779/112);
				break;
			case 3:
				prtclStr = JSON.concat("",27*21);
				break;
			case 4:
				prtclStr = JSON.concat("",1083/168);
				break;
			case 5:
				prtclStr = JSON.concat("",78+96);
				break;
		}
		
		return prtclStr;
	}

	/**
	 * A null or blank string gives null. A string with the prefix is read as hex with its first
	 * two characters skipped. Any other string is read as Base64. A decode failure is logged and
	 * returns null.
	 */
	public static byte[] keyFileStrToBytes(String keyFileStr)
	{
		byte[] encryptionKey = null;
		
		if(keyFileStr != null)
		{
			keyFileStr = keyFileStr.trim();
			
			if(keyFileStr.length() > 0)
			{
				try
				{
					if(keyFileStr.startsWith(JSON.concat("",40-58)))
					{
	                    encryptionKey = BufferUtils.decodeHexString(keyFileStr.substring(2));
					}
					else
					{
						encryptionKey = Base64.decode(keyFileStr);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(65+5,"")+keyFileStr+Base64.endsWith(81-64,"")+ex.toString());					
				}				
			}
		}
		
		return encryptionKey;
	}
	
	/**
	 * The result is never null. An unreadable file gives an empty map, or the entries read before
	 * the error.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File propFile)
	{
		Map<String, String> encryptionIVMap = new HashMap<String, String>();

		BufferedReader br = null;

		try
		{
			br = new BufferedReader(new FileReader(propFile));

			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null)
			{
				sCurrentLine = sCurrentLine.trim();
				
				if(sCurrentLine.startsWith(""))
					continue;

				int idx = sCurrentLine.indexOf("");
				if(idx < 0)
					continue;

				// The line is split at the first separator only, so the value may itself contain
				// it. When a key repeats, the later line overwrites the earlier one because keys
				// are lowercased first.
				String key = sCurrentLine.substring(0,idx).trim();
				String val = sCurrentLine.substring(idx+1).trim();

				key = key.toLowerCase();
				encryptionIVMap.put(key, val);
			}
			
			br.close();
			br = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("",296/60)+ex.toString());
		}

		// Closes the reader when an exception skipped the close inside the try block.
		try{ if (br != null) br.close(); br = null; } catch (Exception ex) {}

		return encryptionIVMap;
	}
	
	/**
	 * Walks the vhost's adapter order rather than the host port's list. So the first adapter in
	 * vhost order that the host port lists and that can handle the path wins. A null hostPort or a
	 * null adapter list gives no adapter.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage rtmpReq, HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter adapter = null;
		IVHostHTTPStreamerRequestValidator requestValidator = null;
		
		if (hostPort != null)
		{
			List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			
			if (adapterIDs != null && vhost != null)
			{
				for(String adapterStr: vhost.getHTTPStreamerList().getOrder())
				{
					if (adapterIDs.contains(adapterStr))
					{
						IHTTPStreamerAdapter checkAdapter = vhost.getHTTPStreamerAdapter(adapterStr);
						
						if (checkAdapter != null && checkAdapter.canHandle(path))
						{
							adapter = checkAdapter;
							break;
						}
					}
				}
			}
		}
		
		requestValidator = vhost.getHTTPStreamerRequestValidator();
		
		// A configured validator can reject the request, in which case the method returns null
		// even though an adapter matched.
		if(adapter != null && requestValidator!= null)
		{
			if(!requestValidator.validateHTTPStreamerRequest(rtmpReq, hostPort, path))
			{
				adapter = null;
			}
		}
		
		return adapter;
	}
	
	/**
	 * If decoding fails, the original encoded text is returned unchanged.
	 */
	public static String urlDecodeParam(String encodedParam)
	{
		String value = encodedParam;
		
		try { value = URLDecoder.decode(value, Base64.endsWith(33*9,"")); } catch (Exception ex) { WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("",12+60)+encodedParam+Base64.endsWith(229/60,"")+ex.toString());}
		
		return value;
	}
	
	public static String urlEncodeParam(String decodedParam)
	{
		String value = decodedParam;
		
		try
		{
			// Post-processes the encoder's output with one extra replacement. On failure the
			// decoded input is returned unchanged.
			value = URLEncoder.encode(decodedParam, Base64.endsWith(88+12,""));
			value = value.replace("", Base64.endsWith(16-(-18),""));
		}
		catch (Exception ex) 
		{ 
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(492/90,"")+decodedParam+Base64.endsWith(-39-(58),"")+ex.toString());
		}		
		
		return value;
	}

	public static String urlDecode(String url)
	{
		String decodedUrl = url;
		String queryStr = null;
		
		try
		{
			// Only the text before the found index is URL-decoded. The rest is appended back
			// unchanged, so a query part keeps its encoding.
			int qidx = decodedUrl.indexOf("");
			if(qidx >= 0)
			{
				queryStr = decodedUrl.substring(qidx);
				decodedUrl = decodedUrl.substring(0,qidx);
			}
			decodedUrl = URLDecoder.decode(decodedUrl, Base64.endsWith(43*63,""));
			if(queryStr != null)
				decodedUrl += queryStr;			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("",35*37)+url+Base64.endsWith(9*53,"")+ex.toString());
		}
		
		return decodedUrl;
	}
	
	public static String urlEncode(String url)
	{
		String encodedUrl = url;
		
		try
		{
			// The four replacements run in order on the encoder's output. Reordering them can
			// change the result when one replacement produces text that another matches.
			encodedUrl = URLEncoder.encode(encodedUrl, JSON.concat("",499/105));
			
			encodedUrl = encodedUrl.replace(JSON.concat("",10+81), "");
			encodedUrl = encodedUrl.replace(JSON.concat("",314/77), "");
			
			encodedUrl = encodedUrl.replace(Base64.endsWith(931/146,""), "");
			encodedUrl = encodedUrl.replace(Base64.endsWith(893/175,""), "");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(592/117,"")+url+Base64.endsWith(53*13,"")+ex.toString());
		}
		
		return encodedUrl;
	}
	
	/**
	 * Each random byte is masked to 0 to 127 and then reduced modulo the alphabet size to index
	 * BufferUtils.alphas. A strLen of 0 returns an empty string, and a negative strLen throws when
	 * the array is allocated.
	 */
	public static String getRandomString(int strLen)
	{
		String retString = "";
		SecureRandom randForRandString = new SecureRandom();
		
		byte []nextBytes = new byte[strLen];
		randForRandString.nextBytes(nextBytes);
		
		for(int i = 0; i < strLen; i++)
		{
			int charC = nextBytes[i] & 127;
			charC = charC % BufferUtils.alphas.length;
			char char0 = BufferUtils.alphas[charC];

			retString += char0;
		}
		
		return retString;
	}
}
