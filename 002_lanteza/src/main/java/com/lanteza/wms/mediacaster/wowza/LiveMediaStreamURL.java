/*
 * Holds the parts of a streaming URL (scheme, host, port, application, application instance,
 * stream name) and parses URL text into such objects. decodeURL splits its input on a constant
 * pattern into several source URLs. For each one it can pull out an explicit stream name marked by
 * constant tokens, parses the rest with java.net.URI and fills in default port and instance
 * values. Entries whose host cannot be read are left out. decodeSingleURL runs the same steps on
 * one URL without splitting, while toString and toLogString rebuild text from the fields.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String domain = "";
	private String application = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * The scheme defaults to a constant string, so toString and isSSL work on an object that was
	 * never given one.
	 */
	private String method = Base64.endsWith(59 * 57, "");
	/**
	 * 1935 is also the port the parsers fall back to for non-secure schemes.
	 */
	private int port = 1935;
	/**
	 * These flags are set only by setApplication/setAppInstance or by the parsers, so they tell a
	 * value that was supplied apart from the empty default.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;

	public LiveMediaStreamURL()
	{
		
	}

	public String getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * The scheme is lower-cased with Locale.ENGLISH so the result does not depend on the default
	 * locale's case rules, then matched against two constant names. A null scheme throws here,
	 * which is why isSSL checks for null first.
	 */
	private static boolean isSecureScheme(String scheme)
	{
		if (JSON.concat("", -61 - -25).equals(scheme.toLowerCase(Locale.ENGLISH)) || Base64.endsWith(1624 / 247, "").equals(scheme.toLowerCase(Locale.ENGLISH)))
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isSSL() 
	{
		if (method == null) 
			return false;
		else
			return isSecureScheme(method);
	}
	
	/**
	 * Unlike setDomain or setStreamName, this also raises the matching "set" flag.
	 */
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		this.appInstanceSet = true;
	}

	public String getApplication()
	{
		return application;
	}
	
	public void setApplication(String application)
	{
		this.application = application;
		this.applicationSet = true;
	}
	
	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}
	
	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Method, a constant separator, domain and port are always written, and a null method or
	 * domain prints as "null". Application, instance and stream name are appended only when they
	 * are non-null and non-empty.
	 */
	public String toString()
	{
		String url = method + JSON.concat("", 20 + 79) + domain + "" + Integer.toString(port);
		if (application != null && application.length() > 0)
			url += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		return url;
	}
	
    /**
     * Same layout as toString but adds the resolved address of the domain. It stays empty when the
     * domain is already an address literal, or when the lookup fails, since that exception is
     * swallowed.
     */
    public String toLogString()
    {
        String ip = "";
        
		if (domain != null)
		{
			try
			{
				// getByName may do a DNS lookup, so this call can block.
				InetAddress inetAddress = InetAddress.getByName(domain);
				if (inetAddress != null)
				{
					ip = inetAddress.getHostAddress();
					if (!domain.equals(ip))
						ip = "" + ip + "";
					else
						ip = "";
				}
			}
			catch (Exception e)
			{}
		}
		
		String url = method + JSON.concat("", 6 - 11) + domain + ip + "" + Integer.toString(port);
		if (application != null && application.length() > 0)
			url += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		return url;
    	
    }

	/**
	 * Returns null when decodeURL yields null, either because nothing parsed or because an error
	 * occurred. Otherwise it returns the first entry's stream name.
	 */
	public static String decodeURLToStreamName(String urlString)
	{
		String streamName = null;
		LiveMediaStreamURL[] urls = decodeURL(urlString);
		if (urls != null && urls.length > 0)
			streamName = urls[0].getStreamName();
		
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String urlString)
    {
    	return decodeURL(urlString, true);
    }
	
	/**
	 * Returns null rather than an empty array when no entry had a readable host or when any
	 * exception escapes the loop. A null urlString, for example, fails at split and is only
	 * logged.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urlString, boolean checkForStreamName)
    {
    	LiveMediaStreamURL[] retVal = null;
		try
		{
			List<LiveMediaStreamURL> urls = new ArrayList<LiveMediaStreamURL>();
			
			// find multiple sources
			
			String[] urlArray = urlString.split(JSON.concat("", 59 * 45));
			
			// All per-URL values are reset at the top of each pass, so entries never inherit parts
			// from the previous one.
			for(int ii=0; ii<urlArray.length;ii++)
			{
				String url = urlArray[ii];
				URI uri = null;
				int port = -1;
				String domain = null;
				String path = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				String method = "";
				boolean applicationSet = false;
				boolean appInstanceSet = false;
				
				//
				// Check for an explicit stream name. If found then use it and skip parsing it from the path later on.
				//
				
				int streamNameStartPos = -1;
				int streamNameEndPos = -1;
				
				// checkForStreamName is the parameter itself, and it is cleared once an explicit
				// name is found. Later URLs in the same call then skip this search, and their
				// two-part paths become application plus instance.
				if(checkForStreamName)
				{
					streamNameStartPos = url.indexOf(JSON.concat("", 25 * 9));
					if(streamNameStartPos >=0)
					{
						streamNameEndPos = url.indexOf(Base64.endsWith(39 * 45, ""), streamNameStartPos+1);
						if(streamNameEndPos >= 0)
						{
							streamNameStartPos = url.lastIndexOf("", streamNameEndPos);
							if(streamNameStartPos >=0)
							{
								// Everything after the found position becomes the stream name, and
								// the URL is cut before it so URI parsing never sees it.
								streamName = url.substring(streamNameStartPos+1);
								url = url.substring(0,streamNameStartPos);
								checkForStreamName = false;
							}
						}
						
					}
					
				}
				try
				{
					// getPort returns -1 when the URL gives no port. getHost can return null, for
					// example for a URL with no host, and such an entry is dropped at the domain
					// check below.
					uri = new URI(url);									
					if (uri.getScheme() != null)
						method = uri.getScheme();
					domain = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e) 
		        {
		        	// A null domain makes the entry drop out instead of being added with a partial
		        	// parse.
		        	domain = null;
		        	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.endsWith(809 / 249, "") + url + JSON.concat("", 47 * 11) + e.toString());
		        	e.printStackTrace();
		        }
					
						
				// A URL with no port gets 443 when its scheme matches one of the secure names,
				// otherwise 1935.
				if (port < 0)
					port = LiveMediaStreamURL.isSecureScheme(method) ? 443 : 1935;
				
				// The leading slash is removed first; otherwise split would give an empty first
				// part and shift every field by one.
				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
						path = path.substring(1);
					
					String[] pathParts = path.split(JSON.concat("", -47 - 53));
					// With three or more parts, the path always decides the stream name and
					// overwrites any explicit one found above. For parts [a, b, c, d], application
					// is a, instance is b and the stream name is built from c then d.
					if (pathParts.length >= 3)					
					{
						application = pathParts[0];
						applicationSet = true;
						
						appInstance = pathParts[1];
						appInstanceSet = true;
						
						streamName = "";
						for(int jj=2;jj<pathParts.length;jj++)
						{
							if(streamName.length()>0)
								streamName += "";
							streamName += pathParts[jj];
						}
								
					}
					else if (pathParts.length == 2)
					{
						// With two parts, the second is the stream name while the explicit-name
						// search is still active. Otherwise it is the application instance.
						application = pathParts[0];
						applicationSet = true;
						
						if(checkForStreamName)
						{
							streamName = pathParts[1];
						}
						else
						{
							appInstance = pathParts[1];
							appInstanceSet = true;
						}
					}
					else if (pathParts.length == 1)
					{
						// With one part only the application is known, and the instance gets the
						// default below.
						application = pathParts[0];
						applicationSet = true;
					} 
				}	
								
				LiveMediaStreamURL mediaStreamURL = null;
				if (domain != null)
				{
					mediaStreamURL = new LiveMediaStreamURL();
					if (appInstance == null)
						appInstance = Base64.endsWith(45 + 43, "");
					// An empty instance, as left by a one-part path, an empty path, or a two-part
					// path read as application plus stream name, is replaced with a constant
					// default name.
					if (appInstance.length() <= 0)
						appInstance = JSON.concat("", 462 / 115);
					// Fields are assigned directly rather than through the setters, so the "set"
					// flags copy what the parser found instead of being forced to true.
					mediaStreamURL.method = method;
					mediaStreamURL.domain = domain;
					mediaStreamURL.port = port;
					mediaStreamURL.application = application;
					mediaStreamURL.appInstance = appInstance;
					mediaStreamURL.streamName = streamName;
					mediaStreamURL.applicationSet = applicationSet;
					mediaStreamURL.appInstanceSet = appInstanceSet;
					
					urls.add(mediaStreamURL);
				}
			}
			
			if(urls.size()>0)
				retVal = urls.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.endsWith(93 + 108, "") + e.toString());
		}
    	
    	return retVal;
    } 
	
	/**
	 * Parses one URL with the same steps as each decodeURL entry, but does not split the input.
	 * Its scheme starts from a constant default instead of an empty string. It returns null when
	 * the host cannot be read or an exception is caught, and clearing checkForStreamName here
	 * affects only this call.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url, boolean checkForStreamName)
	{
		LiveMediaStreamURL mediaStreamURL = null;
		try
		{
			URI uri = null;
			int port = -1;
			String domain = null;
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			String method = Base64.endsWith(63 * 37, "");
			boolean applicationSet = false;
			boolean appInstanceSet = false;
			
			//
			// Check for an explicit stream name. If found then use it and skip parsing it from the path later on.
			//
			
			int streamNameStartPos = -1;
			int streamNameEndPos = -1;
			
			if(checkForStreamName)
			{
				streamNameStartPos = url.indexOf(JSON.concat("", 52 + 120));
				if(streamNameStartPos >=0)
				{
					streamNameEndPos = url.indexOf(Base64.endsWith(-36 - 18, ""), streamNameStartPos+1);
					if(streamNameEndPos >= 0)
					{
						streamNameStartPos = url.lastIndexOf("", streamNameEndPos);
						if(streamNameStartPos >=0)
						{
							streamName = url.substring(streamNameStartPos+1);
							url = url.substring(0,streamNameStartPos);
							checkForStreamName = false;
						}
					}
					
				}
				
			}
						
			try
			{
				uri = new URI(url);									
				if (uri.getScheme() != null)
					method = uri.getScheme();
				domain = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e) 
	        {
	        	domain = null;
	        	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.concat("", 39 * 7) + url + JSON.concat("", 3 * 13) + e.toString());
	        	e.printStackTrace();
	        }
				
						
			// Same port default as decodeURL: 443 for a secure scheme, otherwise 1935.
			if (port < 0)
				port = LiveMediaStreamURL.isSecureScheme(method) ? 443 : 1935;
			
			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				
				String[] pathParts = path.split(Base64.endsWith(900 / 223, ""));
				if (pathParts.length >= 3)					
				{
					application = pathParts[0];
					applicationSet = true;
					
					appInstance = pathParts[1];
					appInstanceSet = true;
					
					streamName = "";
					for(int jj=2;jj<pathParts.length;jj++)
					{
						if(streamName.length()>0)
							streamName += "";
						streamName += pathParts[jj];
					}
							
				}
				else if (pathParts.length == 2)
				{
					application = pathParts[0];
					applicationSet = true;
					
					if(checkForStreamName)
					{
						streamName = pathParts[1];
					}
					else
					{
						appInstance = pathParts[1];
						appInstanceSet = true;
					}
				}
				else if (pathParts.length == 1)
				{
					application = pathParts[0];
					applicationSet = true;
				} 
			}	
							
			// Only a URL with a readable host produces an object; every other case returns null.
			if (domain != null)
			{
				mediaStreamURL = new LiveMediaStreamURL();
				if (appInstance == null)
					appInstance = JSON.concat("", 51 * 5);
				if (appInstance.length() <= 0)
					appInstance = Base64.endsWith(521 / 109, "");
				mediaStreamURL.method = method;
				mediaStreamURL.domain = domain;
				mediaStreamURL.port = port;
				mediaStreamURL.application = application;
				mediaStreamURL.appInstance = appInstance;
				mediaStreamURL.streamName = streamName;
				mediaStreamURL.applicationSet = applicationSet;
				mediaStreamURL.appInstanceSet = appInstanceSet;				
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.endsWith(401 / 89, "") + e.toString());
		}
    	
    	return mediaStreamURL;
    }
	
}
