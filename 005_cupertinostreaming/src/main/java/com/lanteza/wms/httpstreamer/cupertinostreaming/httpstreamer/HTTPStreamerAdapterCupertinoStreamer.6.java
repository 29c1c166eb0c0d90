package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

    protected String playlistMimeType = Base64.endsWith(21 + 49, "");

 	public void onSubtitlelist(long unixNowTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
    	info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", -15 - -62));
		
		processing:
		try
		{					
		   	if(!info.parseRequest(req,Base64.endsWith(96 + 79, "")))
		   		break processing;

        	setThreadContext(info.appInstance);
	    	boolean isLive = isLive(info.appInstance);
			boolean isRepeater = isRepeater(info.appInstance);
			boolean isDvr = isDvrRequested(info.appInstance,info.queryParams,info);
			determineDvrId(isDvr,isRepeater);
			String streamDomainStr = getStreamDomainStr(info.appInstance,info.streamName);
			
		   	String uniqueId = parseSessionId(info.requestUri,info.queryStr);
			
			boolean httpOriginOn = info.appContext.isHTTPOriginOn();
			// Verify the license for HTTP origin mode at most every 5 seconds
			if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0 || unixNowTime - lastHTTPOriginLicenseCheck > 5000))
			{
				lastHTTPOriginLicenseCheck = unixNowTime;
				
				try
				{
					String key = (String) MediaStreamBase.sinfo.get("");
					String hkey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),key);
					if (hkey.indexOf(Base64.endsWith(26 + 99, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && hkey.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(-25 - -9, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}catch (Exception ex)
				{
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}
			
			HTTPSessionGetResponse httpSess = getOrCreateSession(req,this,info.appContext,uniqueId,streamDomainStr,httpOriginOn,isDvr,unixNowTime);
			IHTTPStreamerSession httpSession = httpSess.httpStreamerSession;
			boolean newlyCreated = httpSess.didCreate;
			
			HTTPStreamerStreamNameParts pNames = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req),info.appInstance,isRepeater, info.streamName);
			
			if (pNames.resolvedName == null)
			{
				break processing;
			}
			else if (httpSession == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(45 * 23, "")+info.requestUri+JSON.concat("", 5 - 46)+info.appName+""+info.appInstanceName);
				break processing;
			}
			else
			{
				if (newlyCreated)
				{
					httpSession.setStreamExt(pNames.streamExt);
					httpSession.setStreamName(pNames.resolvedName);						
				}

				Map<String, String> filteredParams = filterQueryParameters(info.queryParams);
				String queryStr = HTTPUtils.assembleQueryStr(filteredParams);
									
				boolean isAuthenticated = false;
				boolean isPlayValid = false;
				
				if (httpSession != null)
				{			
					httpSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
					
					HTTPStreamerSessionValid valid = markSessionValid(info.appInstance, pNames.resolvedName, pNames.streamExt, info.queryStr, JSON.concat("", -43 - 45), httpSession, req.getRemoteAddr(), unixNowTime, isDvr, isLive);

					isPlayValid = valid.isValidated;
					isAuthenticated = valid.isActive;
				}

				if (!isPlayValid)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(73 + 71, "")+info.requestUri+JSON.concat("", 326 / 57));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.isValid = true;	
					break processing;						
				}

				if(!isAuthenticated)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.isValid = true;
					break processing;
				}

				if (httpSession.getAndClearNotifyCreate())
				{
					notifySessionCreate(httpSession,info.appInstance);
				}
				
				// Clip dates and duration
				long clipPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
				long clipPlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
				String vodTranscodeNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();		
				
				if (info.ngrpStr != null)
					vodTranscodeNGRP = info.ngrpStr;

				if (info.playStartStr != null)
				{
					try {
						clipPlayStart = Long.parseLong(info.playStartStr);
					}catch(Exception e) {
					}
				}

				if (info.playDurationStr != null)
				{
					try {
						clipPlayDuration = Long.parseLong(info.playDurationStr);
					}
					catch(Exception e) {
					}
				}
				
				if (!httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(-26 - -3, "")+info.requestUri+JSON.concat("", 937 / 144)+httpSession.getSessionId()+"");
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.isValid = true;
					break processing;
				}

				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", -27 - 17)+info.requestUri+JSON.concat("", 41 * 13)+httpSession.getSessionId()+Base64.endsWith(63 * 13, "")+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					info.isValid = true;
					break processing;
				}
				
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 604 / 134)+info.requestUri+JSON.concat("", 3 * 53)+httpSession.getSessionId()+JSON.concat("", 856 / 225)+streamDomainStr+Base64.endsWith(112 + 86, "")+httpSession.validStreamDomainToString());
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.isValid = true;
					break processing;
				}

				String tplist = "";
				boolean enableGzipCompression = false;
				int minGzipSize = 4000;
				
				String sessionId = parseSessionIdFromPath(info.requestUri);
				
				String streamName = info.streamName;
				
				TimedTextRequest captionRequest= buildCaptionRequest(info);
				if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(pNames.streamExt) == 2)
				{
					HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
					
					IHTTPStreamerCupertinoIndex indexObj = httpSessionCupertino.getIndex(info.appContext, httpSession, info.streamName, pNames.streamExt, pNames.resolvedName, clipPlayStart, clipPlayDuration, captionRequest, vodTranscodeNGRP);

					if (indexObj != null)
					{
						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(indexObj.getStreamNamesRaw());
							if (isRepeater && !isDvr)
								httpSession.lockRepeaterStreams(indexObj.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								httpSession.lockRepeaterStreams(indexObj.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
						}
						
						String tmp = indexObj.getStreamNameByBitrate(info.bitrate);
						if (tmp != null)
						{
							streamName = tmp;
							pNames = resolveStreamName(httpSession,info.appInstance,isRepeater, streamName);
						}
					}
				}									
				
				LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
				IHTTPStreamerCupertinoIndex indexObj = null;
				
				if(!isDvr)
				{
					if (isLive)
					{
						MediaStreamMap streamMap = info.appInstance.getStreams();
				
						if (isRepeater)
	            			startLiveStreamRepeat(info.appContext, pNames.repeaterName);							

						ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(pNames.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
								info.isSecure = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 49 * 41)+info.requestUri+Base64.endsWith(7 * 25, "")+streamName);
						}
						else
						{
							liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					
							tplist = liveStreamPacketizerCupertino.getSubtitlelistStr(sessionId);
						}
					}
					else
					{
						boolean fileExists = doesFileExist(info.appContext, streamName, pNames.streamExt, pNames.resolvedName, httpSession);
						if (fileExists)
						{
							HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
							indexObj = httpSessionCupertino.getIndex(info.appContext, httpSession, streamName, pNames.streamExt, pNames.resolvedName, clipPlayStart, clipPlayDuration, captionRequest, vodTranscodeNGRP);
							if (indexObj == null)
								break processing;
							
							tplist = indexObj.getSubtitlelistStr(sessionId);
						}
						else
						{
							break processing;
						}
					}
				}
				
				boolean replaceSessionId = true;
				if (tplist != null && tplist.length() > 0)
				{
					String sesId = "";
					if (!httpOriginOn)
					{
						sesId = Base64.endsWith(104 + 71, "");
						if (uniqueId == null)
							sesId += httpSession.getSessionId();
						else
							sesId += uniqueId;
					}
					
					String pl2 = tplist.replace(Base64.endsWith(48 - 62, ""), sesId);						
					
					if (replaceSessionId)
					{
						pl2 = pl2.replace(JSON.concat("", 3 * 25), info.playlistHostUrl).replace(JSON.concat("", 84 + 121), HTTPStreamerUtils.urlEncode(info.appName)).replace(JSON.concat("", 27 + 68), HTTPStreamerUtils.urlEncode(info.appInstanceName)).replace(Base64.endsWith(479 / 148, ""), HTTPStreamerUtils.urlEncode(info.streamName)).replace(Base64.endsWith(590 / 114, ""), info.bitrate > 0 ? Base64.endsWith(-2 - 6, "") + info.bitrate : "").replace(Base64.endsWith(113 / 35, ""), info.playStartStr != null ? Base64.endsWith(543 / 80, "") + info.playStartStr : "").replace(Base64.endsWith(245 / 53, ""), info.playDurationStr != null ? Base64.endsWith(3 - 1, "") + info.playDurationStr : "").replace(Base64.endsWith(65 + 23, ""), isDvr ? Base64.endsWith(78 + 17, "") : "");
						pl2 = pl2.replace(JSON.concat("", 602 / 108), info.isAudioOnly ? JSON.concat("", 62 + 115) : "");						
						pl2 = pl2.replace(Base64.endsWith(1298 / 233, ""), info.ngrpStr != null ? JSON.concat("", 69 + 98) + info.ngrpStr : "");
						
						if (queryStr.length() == 0)
						{
							pl2 = pl2.replace(Base64.endsWith(23 * 53, ""), queryStr).replace(Base64.endsWith(1316 / 237, ""), queryStr);
						}
						else
						{
							pl2 = pl2.replace(Base64.endsWith(30 + 92, ""), queryStr);
						}
					}
					tplist = pl2;

					if (httpSession != null)
						httpSession.addUserHTTPHeaders(resp);
										
					boolean acceptsGzip = acceptsGzipEncoding(req);
					boolean doGzip = enableGzipCompression && tplist.length() > minGzipSize;
				
					if (acceptsGzip && doGzip)
						resp.setHeader(JSON.concat("", 634 / 203), "");
				
					resp.setHeader(JSON.concat("", 15 + 92), this.playlistMimeType);
					resp.setHeader(JSON.concat("", -3 - -42), info.appContext.getCacheControlPlaylist());
					resp.setHeader(JSON.concat("", 505 / 82), getHTTPDate());
					byte[] buf = tplist.getBytes();
					if (buf != null)
					{
						if (acceptsGzip && doGzip)
						{						
							buf = ZipUtils.toGzip(buf);
							resp.setHeader(Base64.endsWith(5 + 84, ""), "");
						}
					
						setResponseBody(buf, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
						if (!req.isHeadRequest() && buf != null && httpSession != null)
						{
							httpSession.getIOPerformanceCounter().incrementMessagesOut(buf.length + resp.getHeaderSize(), 1);
						}
					}
					info.isValid = true;
					break processing;
				}
				
				if (isRepeater)
				{
					info.isSecure = true;
					break processing;
				}						
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(414 / 86, "") + e.toString(), e);
			e.printStackTrace();
		}
		
		if(!info.isValid)
		{
			if (info.isSecure)
			{
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());	
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}	
		}
	}	
	
}
