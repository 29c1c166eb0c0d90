/*
 * Builds key-server URLs from host, port and request values, sends them through httpRequest, and
 * copies the HTTP status into a VerimatrixKeyResponse. For key requests it also copies the key and
 * location data. Each vermatrix call picks its URL prefix from aUseHTTPS, appends server, port and
 * path pieces, and caps the reply body at 1048576 bytes. Exceptions are logged rather than thrown.
 * The public static flags debugLog and useBackdoorURL are shared by all callers and read at call
 * time.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils {
	
	public final static String VERIMATRIX_REQ_HTTP = "";
	public final static String VERIMATRIX_REQ_HTTPS = "";
	public final static String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public final static String VERIMATRIX_KEYFILE_TYPE_VOD = "";

	/**
	 * When true, vermatrixKeyFileDelete, vermatrixKeyFileCreate and vermatrixKeyFileRequest log
	 * the request URL and returned status; being a plain static field, one setting applies to
	 * every caller.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest replaces the location it found in the reply headers with
	 * one rebuilt from the key server host and port; only the non-smooth branch reads it.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Names whose value list is null are printed but their values are skipped; HttpURLConnection
	 * reports the status line under a null key, which prints as null.
	 */
	static public void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		// headers can have multiple values so walk the list and print each row
		for(String name : headers.keySet())
		{
			System.out.println(Base64.endsWith(119 - 107, "") + name);
			List<String> values = headers.get(name);
			if(values == null)
				continue;
			
			for(String value : values)
			{
				System.out.println(JSON.concat("", -46 - -56) + value);
			}
		}
	}
	
	/**
	 * Returns only the status code; if httpRequest fails internally it returns code 0, and that
	 * value is copied here.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String aKeyServer, int aKeyServerPort, int aKeyServerTimeout, boolean aUseHTTPS)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{
			// setup URL
			String url = aUseHTTPS ? 
							Base64.endsWith(7 * 15, "") : 
							Base64.endsWith(27 * 15, "");
			url += aKeyServer+
					""+
					aKeyServerPort+
					"";
			
			HTTPInternalResponse hresponse = httpRequest(url, Base64.endsWith(-7 - 2, ""), aKeyServerTimeout, null, null, 1048576L); 
			response.code = hresponse.code;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.concat("", 22 - 6)+e.toString());
		}
		
		return response;
	}

	/**
	 * The URL is built in this order: prefix, server, port, a path piece, the channel number, a
	 * separator, then keyFileType.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String aKeyServer, int aKeyServerPort, int aKeyServerTimeout, boolean aUseHTTPS, long aChannelNumber, String keyFileType)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{
            String delKeyURL = aUseHTTPS ?
                    JSON.concat("", 7 + 83) :
                    JSON.concat("", 86 + 110);
			delKeyURL = delKeyURL+	
					aKeyServer+
					""+
					aKeyServerPort+
					Base64.endsWith(16 - 24, "");
			
			delKeyURL += aChannelNumber;
			delKeyURL += Base64.endsWith(210 / 35, "");
			delKeyURL += keyFileType;
			
			// A null reqBody means nothing is written to the connection's output stream.
			HTTPInternalResponse hresponse = httpRequest(delKeyURL, JSON.concat("", 47 * 7), aKeyServerTimeout, null, null, 1048576L); 

			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.concat("", -57 - 24)+delKeyURL+Base64.endsWith(60 + 43, "")+hresponse.code);
			
			response.code = hresponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.concat("", 51 * 3)+e.toString());
		}
		
		return response;
	}
	
	/**
	 * The call fills key, keyId, laurl, lauurl, location and locationBase; on any status other
	 * than 200 only code is set.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String aKeyServer, int aKeyServerPort, int aKeyServerTimeout, boolean aUseHTTPS, String aPlayToken, String aCookie,
			long aSequence, int aResourceType)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{
			// setup the URL
			String delKeyURL = null;
			
			// Smooth resources and all other types use different prefixes and path pieces, but
			// both append play token, cookie and sequence in that order.
			if (aResourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
			    delKeyURL = aUseHTTPS ?
			            JSON.concat("", 63 - 21) :
			            Base64.endsWith(421 / 91, "");
				delKeyURL = delKeyURL+
						aKeyServer+
						""+
						aKeyServerPort+
						Base64.endsWith(-37 - 62, "")+aPlayToken;
                delKeyURL = delKeyURL+
						JSON.concat("", 57 - 39)+aCookie+
						JSON.concat("", 1385 / 207)+aSequence;
			}
			else
			{
			    delKeyURL = aUseHTTPS ?
			            Base64.endsWith(967 / 237, "") :
			            JSON.concat("", 104 + 107);
			    delKeyURL = delKeyURL+
						aKeyServer+
						""+
						aKeyServerPort+
						Base64.endsWith(43 * 35, "")+aPlayToken;
				delKeyURL = delKeyURL+
						JSON.concat("", 19 * 35)+aCookie+
						JSON.concat("", 22 + 100)+aSequence;
				
			}
			HTTPInternalResponse hresponse = httpRequest(delKeyURL, Base64.endsWith(50 + 6, ""), aKeyServerTimeout, null, null, 1048576L); 

			response.code = hresponse.code;
			
			// httpRequest reads a body only on 200 as well, so no other code can yield key bytes.
			if (response.code == 200)
			{
				if (aResourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// In the smooth case the key comes as a hex string in the first value of a
					// header and is decoded to bytes; a missing or empty header leaves the field
					// untouched, as with the next three headers.
					List<String> keys = hresponse.headers.get(Base64.endsWith(1174 / 208, ""));
					if(keys!=null && keys.size() > 0 && keys.get(0)!=null)
					{
						byte[] key = BufferUtils.decodeHexString(keys.get(0));
						if(key!=null)
							response.key = key;
					}
					
					keys = hresponse.headers.get(Base64.endsWith(4 - 46, ""));
					if(keys!=null && keys.size() > 0 && keys.get(0)!=null)
						response.keyId = keys.get(0);
					
					keys = hresponse.headers.get(Base64.endsWith(33 * 33, ""));
					if(keys!=null && keys.size() > 0 && keys.get(0)!=null)
						response.laurl = keys.get(0);
					
					keys = hresponse.headers.get(Base64.endsWith(99 + 100, ""));
					if(keys!=null && keys.size() > 0 && keys.get(0)!=null)
						response.lauurl = keys.get(0);
					
					// location appends keyId, cookie and sequence to the laurl value, each after a
					// separator.
					response.locationBase = response.laurl;
					response.location = response.locationBase+
							JSON.concat("", 63 * 7)+response.keyId+
							Base64.endsWith(5 - -62, "")+aCookie +
							Base64.endsWith(52 - -32, "")+aSequence;
					
				}
				else
				{
					// Non-smooth keys are the raw response body bytes, already capped at 1048576
					// by httpRequest.
					response.key = hresponse.body;
					
					// Up to three header names are tried in order and the first one present
					// supplies the location; if none is present, locationBase and location are
					// left unset.
					List<String> locations = hresponse.headers.get(Base64.endsWith(23 * 53, ""));
					if(locations==null)
						locations = hresponse.headers.get(JSON.concat("", 770 / 189));
					
					if(locations==null)
						locations = hresponse.headers.get(JSON.concat("", 1244 / 243));
					
					if(locations!=null && locations.size() > 0)
					{
						response.locationBase = locations.get(0);
						
						if(useBackdoorURL)
						{
                            response.locationBase = (aUseHTTPS ?
                                    JSON.concat("",  13 - -21) :
                                    JSON.concat("",  49 + 73));
							response.locationBase = response.locationBase+
									aKeyServer+
									""+
									aKeyServerPort+
									Base64.endsWith(26 + 82, "");
						}
						
						// The play token, cookie and sequence are appended to locationBase,
						// whether it came from the header or was rebuilt above.
						response.location = response.locationBase+
								JSON.concat("", 21 * 5)+aPlayToken+
								Base64.endsWith(1491 / 248, "")+aCookie +
								Base64.endsWith(321 / 58, "")+aSequence;
						
					}
				}
			}

			
			// the key itself is never written to the log, only its size
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith(40 - 53, "")+delKeyURL+
					JSON.concat("", 29 * 21)+hresponse.code+
					Base64.endsWith(27 * 63, "")+(response.key==null?"null":response.key.length+" bytes"));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.concat("", 35 - -44)+e.toString());
		}
		
		
		return response;
	}

	/**
	 * The expiry value is added only when aKeyXpir is positive, so 0 or -1 leaves it off. Unlike
	 * the other calls, this one passes an empty reqBody, so httpRequest opens the output stream
	 * and writes zero bytes before reading the reply.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String aKeyServer, int aKeyServerPort, int aKeyServerTimeout, boolean aUseHTTPS, long aChannelNumber,
															   String aMediaName, long aKeyXpir)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{
			// setup url
			String delKeyURL = aUseHTTPS ? 
								Base64.endsWith(33 * 53, "") :
								JSON.concat("", 801 / 225);
			
			delKeyURL = delKeyURL+	
					aKeyServer+
					""+
					aKeyServerPort+
					JSON.concat("", 73 - 8);
					
			delKeyURL += aChannelNumber;
			delKeyURL += Base64.endsWith(330 / 74, "");
			delKeyURL += aMediaName;
			
			if(aKeyXpir > 0)
			{
				delKeyURL += Base64.endsWith(88 - 30, "");
				delKeyURL += aKeyXpir;
			}
			
			// use the httpRequest utility function to call the Verimatrix server
			HTTPInternalResponse hresponse = httpRequest(delKeyURL, JSON.concat("", 34 - 31), aKeyServerTimeout, "", null, 1048576L); 
			
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith(35 * 7, "")+delKeyURL+
					JSON.concat("", 96 + 20)+hresponse.code);

			response.code = hresponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.concat("", 54 - 4)+e.toString());			
		}
		
		return response;
	}

	/**
	 * Holds the result of httpRequest; code stays 0, body null and headers empty unless the
	 * request gets far enough to fill them.
	 */
	static class HTTPInternalResponse {
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/** Sends an HTTP request and collects the response code, headers and body.
	 * 
	 * @param reqURL	the URL to request
	 * @param reqMethod the HTTP method to use: GET, POST, etc
	 * @param reqTimeout	the connect and read timeout
	 * @param reqBody	the request content body, or null for none
	 * @param reqHeaders headers to be added to the request in Name:Value form
	 * @param maxBodySize	the maximum number of response body bytes to read, 0 or less for no limit
	 * @return	the parsed response object
	 */
	public static HTTPInternalResponse httpRequest(String reqURL, String reqMethod, int reqTimeout, String reqBody, Map<String, String> reqHeaders, long maxBodySize) {
		// If the connection is not an HttpURLConnection, this object is returned with its
		// defaults, since only that branch sets anything.
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try {
			DataOutputStream dos = null; 
			DataInputStream dis = null;
			
			URL url = new URL(reqURL);
		    URLConnection urlCon = url.openConnection();
		    if(urlCon==null)
		    	return response;
		    
		    if(urlCon instanceof HttpURLConnection)
		    {
		    	  HttpURLConnection huc = (HttpURLConnection) urlCon;

				  huc.setRequestMethod(reqMethod);
				  // reqTimeout is in milliseconds and applies both to connecting and to each read;
				  // URLConnection treats 0 as no timeout.
				  urlCon.setConnectTimeout(reqTimeout);
				  urlCon.setReadTimeout(reqTimeout);
			      urlCon.setDoInput(true);
			      // Output is enabled for every request, even when no body is given.
			      urlCon.setDoOutput(true);
			      urlCon.setUseCaches(false);
			      

			      // If there are request headers to add, put them in.
			      if(reqHeaders!=null)
			      {
			    	  for (String key : reqHeaders.keySet()) {
			    		  urlCon.setRequestProperty(key, reqHeaders.get(key));
			    	  }
			      }

			      // Add the request body if one was given
			      boolean doBody = true;
			      // A failed body write sets doBody false, which skips reading the reply, so body
			      // stays null while code and headers are still collected below.
			      if(reqBody!=null)
			      {
					  try {
							byte[] tmp = reqBody.getBytes(Base64.endsWith(385 / 69, ""));
							dos = new DataOutputStream(urlCon.getOutputStream());
							dos.write(tmp);
							dos.flush();
							dos.close();
							dos = null;
					  } catch (Exception e) {
						  WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(59 - 19, "")+ e.toString());
						  doBody = false;
					  }
			      }
			      
				  ByteArrayOutputStream dataOutputStream = null;
			      if(doBody)
			      {
					  try {
							dataOutputStream = new ByteArrayOutputStream();
							dos= new DataOutputStream(dataOutputStream);
							// getResponseCode sends the request if it has not gone out yet; any
							// reply other than 200 is logged with a header value, and body ends up
							// as an empty array.
							if(huc.getResponseCode()==HttpURLConnection.HTTP_OK)
							{
								dis = new DataInputStream(urlCon.getInputStream());
								
								int bufferSize = 65536;
								int amtRead = 0;
								long amtReadTotal = 0L;
								byte[] buffer = new byte[bufferSize];
								while (true)
								{
									// The loop reads 65536-byte chunks until end of stream and
									// checks the cap after keeping each chunk. With maxBodySize
									// 1048576 and full chunks it stops after exactly 16; shorter
									// chunks can carry the total past the cap by less than one
									// buffer.
									amtRead=dis.read(buffer, 0, bufferSize);
									if(amtRead == -1)
										break;
									amtReadTotal += amtRead;
									dos.write(buffer, 0, amtRead);
									// The loop pauses 1 ms per chunk; an interrupt here lands in
									// the catch below, which keeps the bytes read so far.
									Thread.sleep(1);
									
									if(maxBodySize > 0 && amtReadTotal >= maxBodySize)
										break;
								}
							}
							else
								WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(JSON.concat("", 514 / 116)+huc.getResponseCode()+" "+urlCon.getHeaderField(Base64.endsWith(23 + 54, "")));
					  } catch (Exception e) {
						  WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(63 * 25, "")+e.toString());		      
					  }
			      }
			      
				  if (dis != null) {
					  try {
							dis.close();
					  } catch(Exception e) {
						  	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(54 + 6, "")+e.toString());						  
					  }
				  }

				  // HttpURLConnection keeps the status from its first call, so reading it again
				  // does not resend the request; if connecting failed, this throws into the outer
				  // catch and code stays 0.
				  response.code = huc.getResponseCode();

			      // get the headers
			      Map<String, List<String>> respHeaders = huc.getHeaderFields();
			      // The headers are copied into the response's own HashMap, including the null key
			      // for the status line.
			      if(respHeaders!=null)
			    	  response.headers.putAll(respHeaders);

					// Add the response body.
					if(dataOutputStream!=null)
						response.body = dataOutputStream.toByteArray();				      
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.concat("", 103 - 26)+e.toString());	
		}
		
		return response;
	}

}
