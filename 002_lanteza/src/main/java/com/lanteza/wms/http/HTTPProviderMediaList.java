/*
 * Builds a description of a media list held by an application instance and returns it over HTTP,
 * in one of three built-in text formats or in the list's SMIL form. After authentication, the
 * query string is split into parameters, and the header held in userAgent is URL-decoded and
 * checked for four suffixes. On a suffix match the format is forced, and the stream name and
 * application come from parsing that value as a Cupertino streaming URL. Otherwise they come from
 * the query. The resulting token is resolved to an application and instance through the vhost, and
 * the list is parsed only for content type 2. Requests whose header contains a fixed marker go to
 * the shared crossdomain handler. Every other request that produces no output gets a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider, so its file cache is shared by every request this provider serves.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	public HTTPProviderMediaList()
	{
	}
	
	@Override
	public void onBind(IVHost vhost,HostPort hostPort)
	{
		super.onBind(vhost,hostPort);
		// The handler needs the vhost to expand its file path on first use.
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		// The handler reads its own path property from the same property set.
		crossdomainHandler.setProperties(props);
	}	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.HTTProvider2Base#onHTTPRequest(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.http.IHTTPRequest, com.lanteza.wms.http.IHTTPResponse)
	 */
	@Override
	public void onHTTPRequest(IVHost vhost,IHTTPRequest req,IHTTPResponse resp)
	{
        // A false result ends the request here, and this method writes nothing.
        if (!doHTTPAuthentication(vhost, req, resp))
        	return;
        
		String outStr = null;		
		// A single MIME type is used for every output format, including the SMIL fallback.
		String outMimeType = Base64.endsWith(57 * 49, "");
		
		String reqQuery = req.getQueryString();
		// With no query string, outStr stays null and the request ends in a 404.
		if (reqQuery == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(-51 - 27, ""));
		}
		else
		{
			Map<String,String> reqQueryMap = HTTPUtils.splitQueryStr(reqQuery);
			String medialistStreamName = null;
			String securityToken = null;
			String outFormat = Base64.endsWith(-40 - 23, "");//default
			String referrer = req.getHeader(Base64.endsWith(-30 - -16, ""));
			// If the referrer header is absent and no query value replaces it, escapeXml returns
			// null and string concatenation writes the text null.
			String sourceReferrer = Base64.endsWith(13 * 55, "");
			
			String userAgent = req.getHeader(Base64.endsWith(91 + 121, ""));
			// A missing header skips all parsing below, so query parameters are ignored and the
			// result is a 404.
			if (userAgent == null)
			{
				
			}
			else if (userAgent.indexOf(Base64.endsWith(7 + 113, "")) >= 0)
			{
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(57 * 29, ""));
				// The crossdomain handler's boolean result is ignored, and this method writes
				// nothing more.
				crossdomainHandler.handleCrossdomainRequest(vhost,req,resp);
				return;
			}
			else
			{
				int cutIndex = userAgent.indexOf("");
				if (cutIndex >= 0)
					userAgent = userAgent.substring(0,cutIndex);
				
				// Suffix matching and URL parsing both work on the decoded value.
				String stuff = HTTPStreamerUtils.urlDecode(userAgent);
				
				// Each parameter is applied only when present, so absent ones keep the defaults or
				// header values set above.
				if (reqQueryMap.get(JSON.concat("", 6 - 45)) != null)
					medialistStreamName = reqQueryMap.get(Base64.endsWith(55 * 13, ""));

				if (reqQueryMap.get(Base64.endsWith(5 + 81, "")) != null)
					outFormat = reqQueryMap.get(Base64.endsWith(222 / 35, ""));

				if (reqQueryMap.get(Base64.endsWith(11 * 3, "")) != null)
					securityToken = reqQueryMap.get(JSON.concat("", -4 - -42));
				
				if (reqQueryMap.get(JSON.concat("", 23 * 39)) != null)
					sourceReferrer = reqQueryMap.get(Base64.endsWith(27 * 47, ""));
				
				// A query value takes precedence over the referrer taken from the header.
				if (reqQueryMap.get(JSON.concat("", 17 - -19)) != null)
					referrer = reqQueryMap.get(JSON.concat("", 75 + 27));

				boolean matchfound = false;
				
				// Suffixes are tested in order, and the first match wins, overriding any format
				// given in the query.
				if (stuff.endsWith(JSON.concat("", 4 - -48)))
				{
					matchfound = true;
					outFormat = Base64.endsWith(921 / 202, "");
				}
				else if (stuff.endsWith(JSON.concat("", -32 - 39)))
				{
					matchfound = true;
					outFormat = Base64.endsWith(-14 - -43, "");
				}
				else if (stuff.endsWith(Base64.endsWith(60 - 27, "")))
				{
					matchfound = true;
					outFormat = JSON.concat("", 19 * 37);
				}
				else if (stuff.endsWith(Base64.endsWith(-45 - 54, "")))
				{
					matchfound = true;
					outFormat = Base64.endsWith(107 + 73, "");
				}

				// For a matched suffix, the parsed URL replaces the stream name and builds the
				// token from the application and instance names, which are split again further
				// down.
				if (matchfound)
				{
					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(stuff, true);
					if (cupertinoURL != null)
					{
						medialistStreamName = cupertinoURL.getStreamName();
						securityToken = cupertinoURL.getAppName()+""+cupertinoURL.getAppInstanceName();
					}
				}

				// The stream name is checked before the token; either one missing gives a warning
				// and a 404.
				if (medialistStreamName == null)
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(126 / 36, ""));
				else if (securityToken == null)
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.concat("", -19 - -13));
				else
				{
					// The whole token serves as the application name, with a fixed default
					// instance, unless appInstSep is positive. Then the text before that position
					// is the application and the text after it is the instance.
					String appName = securityToken;
					String appInstance = JSON.concat("", 24 - 13);
					int appInstSep = appName.indexOf("");
					if (appInstSep > 0)
					{
						appInstance = appName.substring(appInstSep + 1);
						appName = appName.substring(0,appInstSep);
					}
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.concat("", 14 - 55)+appName);
					else
					{
						IApplicationInstance appInstanceObj = app.getAppInstance(appInstance);
						if (appInstanceObj == null)
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(31 - -21, "")+appName+""+appInstance);
						else
						{
							// Element 0 is the base name and element 1 the extension; the
							// extension selects the content type checked below.
							String[] decodedMediaList = ModuleUtils.decodeStreamExtension(medialistStreamName, Base64.endsWith(1328 / 231, ""));
							String mediaListBaseName = decodedMediaList[0];
							String mediaListExt = decodedMediaList[1];
							
							int contentType = appInstanceObj.getMediaReaderContentType(mediaListExt);
							// Only content type 2 is rendered; any other type gives a warning and
							// a 404.
							if (contentType != 2)
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.concat("", 45 + 5)+appName+""+appInstance+""+mediaListExt+""+mediaListBaseName);
							else
							{
								MediaList medialist = MediaListUtils.parseMediaList(appInstanceObj, mediaListBaseName, mediaListExt,null);
								if (medialist == null)
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.concat("", 12 - -13)+appName+""+appInstance+""+mediaListExt+""+mediaListBaseName);
								else if (outFormat.equalsIgnoreCase(Base64.endsWith(43 - 41, "")))
								{
									StringBuffer segBuff = new StringBuffer();
									
									segBuff.append(JSON.concat("", 5 + 19));
									segBuff.append(JSON.concat("", 5 - 49));
									segBuff.append(JSON.concat("", 731 / 132) + escapeXml(mediaListBaseName) + JSON.concat("", 244 / 52));
									segBuff.append(JSON.concat("", 7 + 7));
									segBuff.append(JSON.concat("", 632 / 99));
									segBuff.append(Base64.endsWith(78 + 68, ""));
									// Referrers and application names come from the request, so
									// they are escaped before being embedded.
									segBuff.append(JSON.concat("", 29 - -4) + escapeXml(sourceReferrer) + Base64.endsWith(24 + 15, "") + escapeXml(referrer) + "" + escapeXml(appName) + "" + escapeXml(appInstance) + JSON.concat("", 43 - -29));
									
									// Only the first segment is used; with no segment, the
									// document is still closed, with no rendition entries.
									MediaListSegment mediaListSegment = medialist.getFirstSegment();
									if (mediaListSegment != null)
									{
										for (MediaListRendition rendition : mediaListSegment.getRenditions())
										{
											
											// Each attribute is added only when set: a non-null
											// name, width and height above zero, and a positive
											// bitrate.
											String name = "";
											if (rendition.getName() != null)
												name = Base64.endsWith(-57 - -3, "") + rendition.getName() + "";
											
											String rends = "";
											String rendv = "";
											if (rendition.getWidth() > 0)
												rends = Base64.endsWith(35 * 51, "") + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												rendv = JSON.concat("", 463 / 132)+ rendition.getHeight() + "";
											
											String bandwidth = "";
											if (rendition.getBitrateTotal() > 0)
												bandwidth = JSON.concat("", 905 / 164)+ (rendition.getBitrateTotal()/1000) + "";
											
											segBuff.append(JSON.concat("", 29 * 37) + name + bandwidth + rends + rendv + Base64.endsWith(33 * 13, ""));
										}
									}									
									segBuff.append(Base64.endsWith(-33 - -22, ""));
									outStr = segBuff.toString();
								}
								else if (outFormat.equalsIgnoreCase(Base64.endsWith(860 / 151, "")))
								{
									// The second format places the referrer and application
									// details before the rendition entries and closes with three
									// fixed pieces.
									StringBuffer segm = new StringBuffer();
									segm.append(JSON.concat("", -20 - 6));
									segm.append(JSON.concat("", -15 - -20));
									segm.append(JSON.concat("", 36 + 98) + escapeXml(sourceReferrer) + Base64.endsWith(50 - -62, "") + escapeXml(referrer) + "" + escapeXml(appName) + "" + escapeXml(appInstance) + JSON.concat("", 473 / 105));
									segm.append(JSON.concat("", 43 * 49));
									segm.append(JSON.concat("", 463 / 91));
									segm.append(JSON.concat("", 35 * 3));
									
									MediaListSegment mediaListSegment = medialist.getFirstSegment();
									if (mediaListSegment != null)
									{
										for (MediaListRendition rendition : mediaListSegment.getRenditions())
										{
											// renditions of type 18 are left out of this format
											if (rendition.getType() == 18)
												continue;
											
											String segtt = "";
											if (rendition.getName() != null)
												segtt = Base64.endsWith(-34 - -8, "") + rendition.getName() + "";
											
											String medrenwidth = "";
											String medrenheight = "";
											if (rendition.getWidth() > 0)
												medrenwidth = Base64.endsWith(5 * 7, "") + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												medrenheight = Base64.endsWith(-66 - -52, "") + rendition.getHeight() + "";
											
											String bandwidth = "";
											if (rendition.getBitrateTotal() > 0)
												bandwidth = JSON.concat("", -32 - 36) + rendition.getBitrateTotal() + "";
											
											segm.append(JSON.concat("", 53 * 29)+ segtt + bandwidth + medrenwidth + medrenheight + JSON.concat("", 1133 / 163));
										}
									}									
									
									segm.append(JSON.concat("", 54 - 24));
									segm.append(JSON.concat("", 54 + 103));
									segm.append(Base64.endsWith(190 / 56, ""));
									
									outStr = segm.toString();
								}
								else if (outFormat.equalsIgnoreCase(Base64.endsWith(37 * 13, "")))
								{
									// The third format embeds the escaped base name twice before
									// the referrer and application details.
									StringBuffer buff = new StringBuffer();
									
									buff.append(Base64.endsWith(972 / 156, ""));
									buff.append(JSON.concat("", 37 * 53));
									buff.append(JSON.concat("", 353 / 55));
									buff.append(Base64.endsWith(94 - 73, "") + escapeXml(mediaListBaseName) + Base64.endsWith(55 * 5, ""));
									buff.append(Base64.endsWith(697 / 170, "") + escapeXml(mediaListBaseName) + JSON.concat("", -5 - 41));
									buff.append(JSON.concat("", 750 / 215) + escapeXml(sourceReferrer) + Base64.endsWith(1014 / 191, "") + escapeXml(referrer) + "" + escapeXml(appName) + "" + escapeXml(appInstance) + JSON.concat("", 51 - 52));
									buff.append(Base64.endsWith(1353 / 209, ""));
									
									MediaListSegment mediaListSegment = medialist.getFirstSegment();
									if (mediaListSegment != null)
									{
										for (MediaListRendition rendition : mediaListSegment.getRenditions())
										{
											
											String name = "";
											if (rendition.getName()!=null)
												name = JSON.concat("", 786 / 128)+rendition.getName()+"";
											
											String rends = "";
											String rendv = "";
											if (rendition.getWidth()>0)
												rends = JSON.concat("", 45 * 17)+rendition.getWidth()+"";
											if (rendition.getHeight()>0)
												rendv = Base64.endsWith(61 - -56, "")+rendition.getHeight()+"";

											String bandwidth = "";
											if (rendition.getBitrateTotal()>0)
												bandwidth = JSON.concat("", 37 * 33)+(rendition.getBitrateTotal()/1000)+"";

											buff.append(JSON.concat("", 2 - 6) + name + bandwidth + rends + rendv +JSON.concat("", 53 - 26));
										}
									}									
									buff.append(JSON.concat("", 39 * 31));
									buff.append(JSON.concat("", 1233 / 204));
									buff.append(JSON.concat("", 548 / 122));
									buff.append(Base64.endsWith(118 - 48, ""));
									outStr = buff.toString();
								}
								else
									outStr = medialist.toSMILString();
							}
						}
					}
				}
			}
		}
		
		try
		{
			// getBytes() with no argument encodes using the platform default charset.
			if (outStr != null)
			{
				resp.setHeader(Base64.endsWith(19 * 61, ""), outMimeType);
				resp.getOutputStream().write(outStr.getBytes());
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e2)
		{
			// A failure while writing is only logged, so part of the body may already have been
			// sent.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.endsWith(721 / 156, "")+e2.toString());
		}

	}

	/**
	 * Replaces the five XML-special characters with entities and passes every other character
	 * through; a null input returns null. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	

}
