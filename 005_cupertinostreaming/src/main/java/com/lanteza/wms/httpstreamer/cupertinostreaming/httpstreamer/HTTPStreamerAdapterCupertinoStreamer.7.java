package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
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
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String ngrpQueryParameter = JSON.concat("", -37 - -17);

	public void onSubtitleChunk(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(15 - -28, ""));

		try
		{
			do
			{
				if (!requestInfo.parseRequest(request, Base64.endsWith(47 + 33, "")))
					break;

				// storing context in thread local
				setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest caption = buildCaptionRequest(requestInfo);

				String requestId = parseSessionId(requestInfo.requestUri);

				boolean trialLicense = requestInfo.appContext.isHTTPOriginOn();

				if (trialLicense)
				{
					if (super.lastHTTPOriginLicenseCheck < 0L || curTimeMillis - super.lastHTTPOriginLicenseCheck > 5000L)
					{
						super.lastHTTPOriginLicenseCheck = curTimeMillis;

						// validate HTTP origin license
						try
						{
							String tmps = (String) MediaStreamBase.sinfo.get("");
							BigInteger nl = (BigInteger) MediaStreamBase.sinfo.get("");
							String ts = RTMPRequestAdapter.fS(nl.toByteArray(), tmps);

							if (ts.indexOf(JSON.concat("", 1447 / 218) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& ts.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.concat("", 41 + 82)) + ""
											+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						} catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(request, this, requestInfo.appContext, requestId, streamDomainStr,
						trialLicense, isDvr, curTimeMillis);
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
				boolean didCreate = httpSessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request),
						requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break;

				if (didCreate)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				if (isDvr && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null))
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));

				boolean isValidated = false;
				boolean isActive = true;

				// check validation token
				int sessionType = 0;
				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName,
							streamNameParts.streamExt, requestInfo.queryStr, JSON.concat("", 72 + 52), httpStreamerSession, request.getRemoteAddr(),
							curTimeMillis, isDvr, isLive);
					isValidated = httpStreamerSessionValid.isValidated;
					isActive = httpStreamerSessionValid.isActive;

					sessionType = httpStreamerSession.getSessionType();

					httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
				}

				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 27 + 124) + requestInfo.requestUri + Base64.endsWith(31 * 23, ""));
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.isValid = true;
					break;
				}
				if (!isActive)
				{
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.isValid = true;
					break;
				}
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, requestInfo.appInstance);

				// check stream domain validation
				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							JSON.concat("", 23 * 35) + requestInfo.requestUri + Base64.endsWith(47 * 25, "") + streamDomainStr
									+ Base64.endsWith(821 / 245, "") + httpStreamerSession.validStreamDomainToString());
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.isValid = true;
					break;
				}

				if (!isActive)
					break;

				if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 118 + 60) + requestInfo.requestUri + Base64.endsWith(105 + 26, ""));
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.isValid = true;
					break;
				}

				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(
							Base64.endsWith(111 + 81, "") + requestInfo.requestUri + Base64.endsWith(-11 - -19, "") + httpStreamerSession.getSessionId()
									+ Base64.endsWith(61 - -44, "") + httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(response);
					requestInfo.isValid = true;
					break;
				}

				String titlePart = null;
				int titleIdx = requestInfo.requestUri.lastIndexOf("");
				if (titleIdx >= 0)
				{
					titlePart = requestInfo.requestUri.substring(titleIdx + 1);
					titleIdx = titlePart.indexOf("");
					if (titleIdx >= 0)
						titlePart = titlePart.substring(0, titleIdx);
				} else
					break;

				if (sessionType == 0)
					sessionType = determineSessionType(isLive, isDvr);

				long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
				String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

				String ngrp = requestInfo.queryParams.get(ngrpQueryParameter);
				if (ngrp != null)
					vodTranscodeNGRP = ngrp;

				// pick the rendition that matches the requested bitrate
				long bitrate = requestInfo.bitrate;
				String resolvedStreamName = requestInfo.streamName;
				HTTPStreamerStreamNameParts httpStreamerStreamNameParts = streamNameParts;
				if (bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					IHTTPStreamerCupertinoIndex httpStreamerIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext,
							httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration,
							caption, vodTranscodeNGRP);
					if (httpStreamerIndex != null)
					{
						if (httpStreamerSession != null)
						{
							httpStreamerSession.addStreamDomainStrs(httpStreamerIndex.getStreamNamesRaw());

							// keep the streams alive for edge servers
							if (isRepeater && !isDvr)
								httpStreamerSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater,
										requestInfo.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								// edge for DVR
								httpStreamerSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), dvrPacketizer, dvrRepeater,
										requestInfo.appContext.getStreamTypeStr());
						}

						String name = httpStreamerIndex.getStreamNameByBitrate(bitrate);
						if (name != null)
						{
							resolvedStreamName = name;
							httpStreamerStreamNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, resolvedStreamName);
						}
					}
				}

				String queryStr = parseSessionIdFromPath(requestInfo.requestUri);
				String content = "";

				if (sessionType == 2)
				{
					// handle VOD file playback
					IHTTPStreamerCupertinoIndex httpStreamerIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino) httpStreamerSession)
							.getIndex(requestInfo.appContext, httpStreamerSession, resolvedStreamName, httpStreamerStreamNameParts.streamExt,
									httpStreamerStreamNameParts.resolvedName, playStart, playDuration, caption, vodTranscodeNGRP);
					if (httpStreamerIndex == null)
						break;

					content = httpStreamerIndex.getSubtitleChunk(titlePart, queryStr, ((HTTPStreamerRequest) request).isByteRangeRequest());
				} else if (sessionType != 3)
				{
					// handle live stream playback
					MediaStreamMap streams = requestInfo.appInstance.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = null;

					// create the repeater-buffer to support this stream
					if (isRepeater)
						startLiveStreamRepeat(requestInfo.appContext, httpStreamerStreamNameParts.repeaterName);

					liveStreamPacketizer = streams.getLiveStreamPacketizer(httpStreamerStreamNameParts.resolvedName, this.liveStreamPacketizer, false);
					if (liveStreamPacketizer == null)
					{
						if (isRepeater)
							requestInfo.isSecure = true;
						else
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(48 + 84, "") + requestInfo.requestUri + Base64.endsWith(-45 - 33, "") + streamNameParts.resolvedName);
					} else
					{
						content = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getSubtitleChunk(titlePart, queryStr,
								((HTTPStreamerRequest) request).isByteRangeRequest());
					}
				}

				String contentCombined = "";
				if (!StringUtils.isEmpty(content))
					contentCombined = contentCombined + content;

				if (httpStreamerSession != null)
					httpStreamerSession.addUserHTTPHeaders(response);

				response.setHeader(Base64.endsWith(237 / 43, ""), "");
				response.setHeader(Base64.endsWith(53 - 35, ""), requestInfo.appContext.getCacheControlPlaylist());
				response.setHeader(Base64.endsWith(387 / 68, ""), getHTTPDate());

				byte[] data = contentCombined.getBytes(Base64.endsWith(33 * 35, ""));
				if (data != null)
				{
					setResponseBody(data, ((HTTPStreamerRequest) request).getByteRange(), (HTTPStreamerResponse) response);

					if (!request.isHeadRequest())
					{
						if (data != null && httpStreamerSession != null)
							httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length + response.getHeaderSize(), 1L);
					}
				}

				requestInfo.isValid = true;
			} while (false);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(11 + 72, "") + e.toString(), e);
			e.printStackTrace();
		}

		if (!requestInfo.isValid)
		{
			if (requestInfo.isSecure)
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, requestInfo.appContext);
			}
		}
	}

}
