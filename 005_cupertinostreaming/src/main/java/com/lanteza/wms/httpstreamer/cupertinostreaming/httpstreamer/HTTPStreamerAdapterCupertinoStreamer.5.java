package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugLog = false;
	protected String videoMimeType = Base64.endsWith(742/112, "");
	protected String audioAACMimeType = JSON.concat("", 19-54);
	protected String audioMP3MimeType = Base64.endsWith(46 - -59, "");
	protected String audioAC3MimeType = Base64.endsWith(772/242, "");
	
	// Serves a media chunk request; requests that are not handled end in a pending RTMP request or a 404.
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo rinfo = new RequestInfo();
		rinfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 1398/249));

		process:
		try
		{
			if(!rinfo.parseRequest(req, Base64.endsWith(63*11, "")))
				break process;

			setThreadContext(rinfo.appInstance);
			
			boolean live = false;
			boolean repeater = false;
			boolean dvrRequested = false;
			String streamDomainStr = getStreamDomainStr(rinfo.appInstance, rinfo.streamName);

			live = isLive(rinfo.appInstance);
			repeater = isRepeater(rinfo.appInstance);
			dvrRequested = isDvrRequested(rinfo.appInstance, rinfo.queryParams, rinfo);

			String dvrId = determineDvrId(dvrRequested, repeater);

			TimedTextRequest captionRequest = buildCaptionRequest(rinfo);
			String sessionId = parseSessionId(rinfo.requestUri);

			boolean respondWithSessionCookie = rinfo.appContext.isHTTPOriginOn();			
			
			// HTTP origin license is re-checked at most every five seconds
			if(respondWithSessionCookie)
			{
				if(super.lastHTTPOriginLicenseCheck >= 0 && lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck <= 1000*5)
					respondWithSessionCookie = true;
				else
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					
			    	boolean licenseError = true;
			    	try
			    	{
			        	String ssvr = (String)MediaStreamBase.sinfo.get("");
			        	BigInteger serv = (BigInteger)MediaStreamBase.sinfo.get("");
			        	String mainStrx = RTMPRequestAdapter.fS(serv.toByteArray(), ssvr);
			        	String streamme = JSON.concat("", 15*15)+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
			        	if(mainStrx.indexOf(streamme) == -1)
			        	{
			        		streamme = ""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(82-12, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
			        		if(mainStrx.indexOf(streamme) != -1)
			        			licenseError = false;
			        	}
			        	else
			        		licenseError = false;
			    	}
			    	catch(Exception ex) {}
			    	
			    	if(licenseError)
			    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));			
				}
			}			
			
			HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(req, this, rinfo.appContext, sessionId, streamDomainStr, respondWithSessionCookie, dvrRequested, lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
			boolean sessionCreated = sessionGetResponse.didCreate;
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), rinfo.appInstance, repeater, rinfo.streamName);
			if(streamNameParts.resolvedName == null)
				break process;
			
			if(sessionCreated)
			{
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
			}			
			
			if(dvrRequested && httpSession != null && (sessionCreated || httpSession.getDvrSessionInfo() == null))
				httpSession.setDvrSessionInfo(new DvrSessionInfo(rinfo.appInstance, dvrId));
			
			boolean isValid = false;
			boolean authorizeSession = true;
			int sessionType = 0;
			
			// Check authorization
			if(httpSession != null)
			{
				HTTPStreamerSessionValid sessionValid = markSessionValid(rinfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, rinfo.queryStr, JSON.concat("", 836/193), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrRequested, live);
				isValid = sessionValid.isValidated;
				authorizeSession = sessionValid.isActive;
				sessionType = httpSession.getSessionType();
				httpSession.addHTTPSessionToTCPSession(rinfo.rtmpSessionInfo, rinfo.appContext);
			}			

			if(!isValid)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 25*21) + rinfo.requestUri + JSON.concat("", 21+52));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, rinfo.appContext);
				rinfo.isValid = true;
				return;					
			}

			if(!authorizeSession)
			{
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, rinfo.appContext);
				rinfo.isValid = true;
				return;					
			}
			
			if(httpSession.getAndClearNotifyCreate())
				notifySessionCreate(httpSession, rinfo.appInstance);
			
			// Validate streamDomainStr for security
			if(!httpSession.isValidStreamDomainStr(streamDomainStr) && rinfo.appContext.isStreamDomainProtectionActive())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(43-41, "") + rinfo.requestUri + JSON.concat("", 43*45) + streamDomainStr + JSON.concat("", 1224/191) + httpSession.validStreamDomainToString());
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, rinfo.appContext);
				rinfo.isValid = true;
				return;			
			}
			
			if(!authorizeSession)
				break process;

			if(httpSession != null && !httpSession.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 7+127) + rinfo.requestUri + Base64.endsWith(791/202, ""));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, rinfo.appContext);
				rinfo.isValid = true;
				return;
			}
			
			if(httpSession.isRedirectSession())
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 768/135) + rinfo.requestUri + Base64.endsWith(39+35, "") + httpSession.getSessionId() + Base64.endsWith(101+107, "") + httpSession.getRedirectSessionURL());
				httpSession.doSessionRedirect(resp);
				rinfo.isValid = true;
				return;			
			}
			
			int index1 = rinfo.requestUri.lastIndexOf("");
			if(index1 < 0)
				break process;
			String filename = rinfo.requestUri.substring(index1+1);
			index1 = filename.indexOf("");
			if(index1 >= 0)
				filename = filename.substring(0, index1);

			if(sessionType == 0)
				sessionType = this.determineSessionType(live, dvrRequested);

			long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
			long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
			String transcodeSessionId = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

			if(rinfo.ngrpStr != null)
				transcodeSessionId = rinfo.ngrpStr;

			if(rinfo.playStartStr != null)
			{
				try
				{
					playStart = Long.parseLong(rinfo.playStartStr);
				}
				catch(Exception e) {}
			}
			
			if(rinfo.playDurationStr != null)
			{
				try
				{
					playDuration = Long.parseLong(rinfo.playDurationStr);
				}
				catch(Exception e) {}
			}

			HTTPStreamerStreamNameParts tmpStreamNameParts = streamNameParts;
			String playName = rinfo.streamName;			
			
			if(rinfo.bitrate > 0)
			{
				int contentType = rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
				if(contentType == 2)
				{
					IHTTPStreamerCupertinoIndex cupertinoIndex;
					HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
					cupertinoIndex = cupertinoSession.getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, transcodeSessionId);
					if(cupertinoIndex != null)
					{
						if(httpSession != null)
						{
							httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
		
							if(repeater && !dvrRequested)
								httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, rinfo.appContext.getStreamTypeStr());
							else if(dvrRequested && repeater)
								httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, rinfo.appContext.getStreamTypeStr());
						}
						
						String alternateName = cupertinoIndex.getStreamNameByBitrate(rinfo.bitrate);
						if(alternateName != null)
						{
							playName = alternateName;
							tmpStreamNameParts = resolveStreamName(httpSession, rinfo.appInstance, repeater, playName);
						}
					}
				}
			}
	
			ILiveStreamPacketizer liveStreamPacketizer = null;
			LiveStreamPacketizerCupertinoChunk chunk = null;

			// session type 3 is DVR, 2 is VOD, anything else is live
			if(sessionType == 3)
			{
				if(repeater)
					this.startDvrRepeat(rinfo.appContext, tmpStreamNameParts.repeaterName);
				
				String streamName = tmpStreamNameParts.resolvedName;
				
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, streamName, true);
				if(dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 13*31), Base64.endsWith(41-5, ""), rinfo.requestUri, streamName));
					break process;
				}
				
				String dvrStreamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
				
				if(dvrStreamStore == null || !dvrStreamStore.isLoaded())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(13+45, ""), Base64.endsWith(-40+69, ""), rinfo.requestUri, streamName, dvrStreamVersion));
					break process;
				}
				
				IDvrMbrPlaylistAlignment playlistAlignment = null;
				if(httpSession != null)
				{
					playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
					
					DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
					if(dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
						dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(rinfo.appContext, dvrStreamStore, rinfo.queryParams));
				}
				
				chunk = getDvrCupertinoFragments(rinfo.appContext, dvrStreamStore, filename, playlistAlignment);
			}
			else if (sessionType == 2)
			{
				HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
				IHTTPStreamerCupertinoIndex cupertinoIndex;
				cupertinoIndex = httpSession == null ? null : cupertinoSession.getIndex(rinfo.appContext, httpSession, playName, tmpStreamNameParts.streamExt, tmpStreamNameParts.resolvedName, playStart, playDuration, captionRequest, transcodeSessionId);
				if(cupertinoIndex == null)
					break process;

				boolean chunked = ((HTTPStreamerRequest)req).isByteRangeRequest(); 
				chunk = cupertinoIndex.getChunk(filename, rinfo.isAudioOnly, rinfo.bitrate, chunked);
				
				if(cupertinoSession != null)
					cupertinoSession.logVODChunk(chunk);
			}
			else
			{
				MediaStreamMap mediaStreams = rinfo.appInstance.getStreams();
				
				if(repeater)
					this.startLiveStreamRepeat(rinfo.appContext, tmpStreamNameParts.repeaterName);
				
				liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
				if(liveStreamPacketizer == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 1071/209) + rinfo.requestUri + JSON.concat("", 5*15) + tmpStreamNameParts.resolvedName);
					break process;
				}

				chunk = rinfo.isAudioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(filename) :  ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(filename);
				
				HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
				cupertinoSession.logLiveChunk(chunk);
			}
			
			if(chunk != null)
			{
				if(!httpSession.checkAndSetPlayLogged())
					WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), JSON.concat("", 13+125), "", 200, httpSession.getStreamName());

				// stream mode 2 is MP3 audio, 3 is AAC audio, 4 is AC3 audio
				String mimeType = videoMimeType;
				switch(chunk.getStreamMode())
				{
					case 2:
						mimeType = audioMP3MimeType;
						break;
					case 3:
						mimeType = audioAACMimeType;
						break;
					case 4:
						mimeType = audioAC3MimeType;
						break;						
				}
				
				if(httpSession != null)
					httpSession.addUserHTTPHeaders(resp);
				
				resp.setHeader(JSON.concat("", 18+88), mimeType);
				resp.setHeader(Base64.endsWith(5*3, ""), chunk.isCacheable() ? JSON.concat("", 27+37) : rinfo.appContext.getCacheControlMediaChunk());
				resp.setHeader(Base64.endsWith(127-46, ""), getHTTPDate());

				int continueOffset = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
				if(debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", -27 - -38) + continueOffset);
				
				if(httpSession != null)
				{
					IMediaStream stream = httpSession.getStream();
					if(stream != null)
						stream.getMediaIOPerformance().incrementMessagesOut(continueOffset, 1L);

					httpSession.getIOPerformanceCounter().incrementMessagesOut(continueOffset + resp.getHeaderSize(), 1L);
				}
				
				rinfo.isValid = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 15*61) + e.toString());
			e.printStackTrace();
		}
		
        if (!rinfo.isValid)
        {
            if (rinfo.isSecure) {
                rinfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
            }
            else {
                resp.setResponseCode(404);
                setHTTPResponseHeader4xx(resp, rinfo.appContext);
            }
        }
	}
}
