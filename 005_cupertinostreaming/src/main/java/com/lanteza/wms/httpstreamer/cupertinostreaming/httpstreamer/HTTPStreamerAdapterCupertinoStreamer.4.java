package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS;

    protected String keyMimeType = Base64.endsWith(2 + 63, "");

    protected String playStartQueryParameter = Base64.endsWith(985 / 190, "");
    protected String dvrPlaylistStartQueryParameter = JSON.concat("", 899 / 163);
    protected String playDurationQueryParameter = Base64.endsWith(1652 / 238, "");
    protected String dvrPlaylistDurationQueryParameter = JSON.concat("", 887 / 197);
    protected String ngrpQueryParameter = JSON.concat("", -37 - -17);

    
    // Serves the encryption key for an HLS session; responds with 403 or 404 on failure.
    public void onEncKey(long ts, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        RequestInfo ri = new RequestInfo();
        ri.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.concat("", 14 + 41));
        keyRequest:
        try
        {
            boolean didCreate = false;
            if (!ri.parseRequest(req, JSON.concat("", 1 - -33)))
                break keyRequest;
            
            setThreadContext(ri.appInstance);

            boolean enableOnEncKey = ri.appContext.isEnableOnEncKey();
            if (!enableOnEncKey)
            {
                String msg = JSON.concat("", 69 + 114) + ri.requestUri + JSON.concat("", 3 + 36);
                WMSLoggerFactory.getLogger(CLASS).warn(msg);
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, ri.appContext);
                ri.isValid = true;
            }
            else
            {
                String domainStr = getStreamDomainStr(ri.appInstance, ri.streamName);
                boolean isLive = isLive(ri.appInstance);
                boolean isRepeater = isRepeater(ri.appInstance);
                boolean isDvrRequested = isDvrRequested(ri.appInstance, ri.queryParams, ri);
                String dvrId = determineDvrId(isDvrRequested, isRepeater);
                TimedTextRequest captionRequest = buildCaptionRequest(ri);
                String sessionId = parseSessionId(ri.requestUri);

                boolean isSecure = ri.appContext.isHTTPOriginOn();
                if (isSecure && (super.lastHTTPOriginLicenseCheck < 0L || (ts - super.lastHTTPOriginLicenseCheck) > 5000))
                {
                    super.lastHTTPOriginLicenseCheck = ts;
                    try
                    {
                        String minfo = (String) MediaStreamBase.sinfo.get("");
                        String sinfoMD5 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), minfo);
                        if (sinfoMD5.indexOf(Base64.endsWith(623 / 104, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0xac))) < 0 && sinfoMD5.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(114 / 33, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0xac))) < 0)
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00)));
                    }
                    catch (Exception e)
                    {
                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00)));
                    }
                }
                
                // get or create the HTTP streamer session
                HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, ri.appContext, sessionId, domainStr, isSecure, isDvrRequested, ts);
                IHTTPStreamerSession newSession = sessionResp.httpStreamerSession;
                didCreate = sessionResp.didCreate;
                
                HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(newSession, req), ri.appInstance, isRepeater, ri.streamName);
                if (parts.resolvedName == null)
                    break keyRequest;
                
                if (didCreate)
                {
                    newSession.setStreamExt(parts.streamExt);
                    newSession.setStreamName(parts.resolvedName);
                }

                boolean isValidated = false;
                boolean isActive = false;

                if (newSession != null)
                {
                    HTTPStreamerSessionValid ssv = markSessionValid(ri.appInstance, parts.resolvedName, parts.streamExt, ri.queryStr, Base64.endsWith(1022 / 211, ""), newSession, req.getRemoteAddr(), ts, isDvrRequested, isLive);
                    isValidated = ssv.isValidated;
                    isActive = ssv.isActive;
                    newSession.addHTTPSessionToTCPSession(ri.rtmpSessionInfo, ri.appContext);
                }

                if (newSession != null)
                {
                    if (!isValidated)
                    {
                        String msg = JSON.concat("", 19 * 27) + ri.requestUri + JSON.concat("", 7 - 32);
                        WMSLoggerFactory.getLogger(CLASS).warn(msg);
                        resp.setResponseCode(403);
                        setHTTPResponseHeader4xx(resp, ri.appContext);
                        ri.isValid = true;
                    }
                    else if (!isActive)
                    {
                        resp.setResponseCode(403);
                        setHTTPResponseHeader4xx(resp, ri.appContext);
                        ri.isValid = true;
                    }
                    else
                    {
	                    long playStart = newSession == null ? 0 : newSession.getPlayStart();
	                    long playDuration = newSession == null ? -1 : newSession.getPlayDuration();
	                    String vodTranscodeNGRP = newSession == null ? null : newSession.getVODTranscodeNGRP();
	                    String ngrpPlayParam = ri.queryParams.get(ngrpQueryParameter);
	                    if (ngrpPlayParam != null)
	                    	vodTranscodeNGRP = ngrpPlayParam;

	                    String playStartParam = ri.queryParams.get(playStartQueryParameter);
	                    if(playStartParam == null && isDvrRequested)
	                    {
	                    	playStartParam = ri.queryParams.get(dvrPlaylistStartQueryParameter);
	                    }
	                    if (playStartParam != null)
	                    {
	                        try
	                        {
	                            playStart = Long.parseLong(playStartParam);
	                        } catch (Exception e) {}
	                    }
                    
	                    String playDurationParam = ri.queryParams.get(playDurationQueryParameter);
	                    if(playDurationParam == null && isDvrRequested)
	                    {
	                    	playDurationParam = ri.queryParams.get(dvrPlaylistDurationQueryParameter);
	                    }
	                    if (playDurationParam != null)
	                    {
	                        try
	                        {
	                        	playDuration = Long.parseLong(playDurationParam);
	                        } catch (Exception e) {}
	                    }

	                    HTTPStreamerStreamNameParts encKeyParts = parts;
	                    String encKeyStreamName = ri.streamName;
	                    if (ri.bitrate > 0 && ri.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
	                    {
	                        IHTTPStreamerCupertinoIndex indexFile1 = ((HTTPStreamerSessionCupertino)newSession).getIndex(ri.appContext, newSession, ri.streamName, parts.streamExt, parts.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
	                        if (indexFile1 != null)
	                        {
	                            if (newSession != null)
	                            {
	                                newSession.addStreamDomainStrs(indexFile1.getStreamNamesRaw());

	                                if (isRepeater && !isDvrRequested)
	                                	newSession.lockRepeaterStreams(indexFile1.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, ri.appContext.getStreamTypeStr());
	                                else if(isDvrRequested && isRepeater)
	                                	newSession.lockRepeaterStreams(indexFile1.getStreamNames(), dvrPacketizer, dvrRepeater, ri.appContext.getStreamTypeStr());
	                            }

	                            // use the rendition that matches the requested bitrate
	                            String _streamName = indexFile1.getStreamNameByBitrate(ri.bitrate);
	                            if (_streamName != null)
	                            {
	                            	encKeyStreamName = _streamName;
		                            encKeyParts = resolveStreamName(newSession, ri.appInstance, isRepeater, encKeyStreamName);
	                            }
	                        }
	                    }

	                    CupertinoEncInfo encInfo = null;

	                    // DVR request
	                    if (isDvrRequested)
	                    {
	                        // get the DVR stream manager
	                        String streamName = encKeyParts.resolvedName;
	                        IDvrStreamManager dsm = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, streamName, true);
	                        if (dsm == null)
	                        {
	                            String msg = JSON.concat("", 57 - -24) + ri.requestUri + JSON.concat("", 53 * 29) + streamName;
	                            WMSLoggerFactory.getLogger(CLASS).warn(msg);
	                            break keyRequest;
	                        }
	                        String streamVersion = getOrDetermineDvrStreamVersion(dsm, newSession, streamName);

	                        if (dsm.getStreamStore(streamVersion) == null)
	                        {
	                            String msg = Base64.endsWith(51 * 53, "") + ri.requestUri + Base64.endsWith(3 * 45, "") + streamName + "" + streamVersion;
	                            WMSLoggerFactory.getLogger(CLASS).warn(msg);
	                            break keyRequest;
	                        }
	                        if (dsm instanceof DvrStreamManagerBase)
	                        {
	                            List lstChunks = ((DvrStreamManagerBase)dsm).getCurrentEncryptions();
	                            if (lstChunks.isEmpty())
	                                break keyRequest;
	                            
	                            for (Iterator i = lstChunks.iterator(); i.hasNext();)
	                            {
	                                IDvrEncryptionInfo _encInfo = (IDvrEncryptionInfo)i.next();
	                                if (_encInfo instanceof CupertinoEncInfo)
	                                {
	                                    encInfo = (CupertinoEncInfo)_encInfo;
	                                    break;
	                                }
	                            }
	                        }
	                        if (encInfo == null)
	                            break keyRequest;
	                    }
	                    // Live request
	                    else if (isLive)
	                    {
	                        ILiveStreamPacketizer liveStreamPacketizer = ri.appInstance.getStreams().getLiveStreamPacketizer(encKeyParts.resolvedName, this.liveStreamPacketizer, false);
	                        if (liveStreamPacketizer == null)
	                        {
	                            String msg = Base64.endsWith(-55 - 56, "") + ri.requestUri + JSON.concat("", -47 - 61) + this.liveStreamPacketizer;
	                            WMSLoggerFactory.getLogger(CLASS).warn(msg);
	                            break keyRequest;
	                        }
	                        encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
	                    }
	                    // VOD
	                    else
	                    {
	                        IHTTPStreamerCupertinoIndex indexFile = newSession == null ? null : ((HTTPStreamerSessionCupertino)newSession).getIndex(ri.appContext, newSession, encKeyStreamName, encKeyParts.streamExt, encKeyParts.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
	                        if (indexFile == null)
	                            break keyRequest;
	                        encInfo = indexFile.getEncInfo();
	                    }

	                    if (encInfo != null && encInfo.isInternal())
	                    {
	                        ri.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)newSession, req, resp);

	                        if (!newSession.isAcceptSession())
	                        {
	                            String msg = Base64.endsWith(68 - 31, "") + ri.requestUri + Base64.endsWith(25 - -56, "");
	                            WMSLoggerFactory.getLogger(CLASS).warn(msg);
	                            resp.setResponseCode(403);
	                            setHTTPResponseHeader4xx(resp, ri.appContext);
	                            ri.isValid = true;
	                        }
	                        else if (newSession.isRedirectSession())
	                        {
	                            String msg = JSON.concat("", 39 * 59) + ri.requestUri + Base64.endsWith(-46 - -63, "") + newSession.getSessionId() + JSON.concat("", 57 * 57) + newSession.getRedirectSessionURL();
	                            WMSLoggerFactory.getLogger(CLASS).info(msg);
	                            newSession.doSessionRedirect(resp);
	                            ri.isValid = true;
	                        }
	                        else
	                        {
	                            byte[] encKeyBytes = encInfo.getEncKeyBytes();
	                            if (encKeyBytes != null)
	                            {
	                                ri.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)newSession, req, resp, encKeyBytes);
	                                if (newSession != null)
	                                    newSession.addUserHTTPHeaders(resp);
	                                resp.setHeader(Base64.endsWith(-58 - 9, ""), keyMimeType);
	                                resp.setHeader(Base64.endsWith(30 - 62, ""), ri.appContext.getCacheControlEncKey());
	                                resp.setHeader(Base64.endsWith(51 * 51, ""), getHTTPDate());
	                                resp.getOutputStream().write(encKeyBytes);
	                                if (encKeyBytes != null && newSession != null)
	                                	newSession.getIOPerformanceCounter().incrementMessagesOut(encKeyBytes.length + resp.getHeaderSize(), 1);
	                                ri.isValid = true;
	                            }
	                        }
	                    }
                    }
                }

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(1458 / 241, "") + e.toString());
            e.printStackTrace();
        }
        if (!ri.isValid)
        {
            if (ri.isSecure)
            {
                // keep the request pending on the RTMP session
                ri.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
            {
                resp.setResponseCode(404);
                setHTTPResponseHeader4xx(resp, ri.appContext);
            }
        }
    }
    
    static
    {
        CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
    }
}
