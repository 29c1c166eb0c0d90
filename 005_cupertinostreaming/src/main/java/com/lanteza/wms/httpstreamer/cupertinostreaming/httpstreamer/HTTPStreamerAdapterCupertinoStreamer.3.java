package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = Base64.endsWith(21 + 49, "");

	// Builds and sends the playlist for a playlist or chunklist request. When nothing was sent,
	// the request is either left pending (repeater streams not yet available) or answered with 404.
	public void onPlaylist(long currentTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.concat("", 346 / 93));
		try
		{
			handlePlaylist:
			{
				if (!reqInfo.parseRequest(req, Base64.endsWith(45 + 114, "")))
					break handlePlaylist;
				String requestUri = reqInfo.requestUri;
				String queryStr = reqInfo.queryStr;
				setThreadContext(reqInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				String requestSessionId = parseSessionId(requestUri, queryStr);

				boolean isHTTPOrigin = reqInfo.appContext.isHTTPOriginOn();
				if(isHTTPOrigin)
				{
					if(super.lastHTTPOriginLicenseCheck<0 || (currentTime-super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = currentTime;
						try
						{
							String signature = (String)MediaStreamBase.sinfo.get("");
							String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), signature);
							if(check.indexOf(Base64.endsWith(27 * 13, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && check.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.concat("", 81 + 125))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				boolean isIndexRequest = !reqInfo.streamingUrl.isChunkList();

				boolean isLive = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				boolean isDVR = isDvrRequested(reqInfo.appInstance, reqInfo.queryParams, reqInfo);
				String dvrId = determineDvrId(isDVR, isRepeater);

				// Find or create session
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, reqInfo.appContext, requestSessionId, streamDomainStr, isHTTPOrigin, isDVR, currentTime);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean didCreateSession = httpSessionResp.didCreate;

				DvrPlaylistRequest playlistRequest = null;
				IDvrMbrPlaylistAlignment alignment = null;
				List<IDvrStreamStore> dvrStores = null;

				TimedTextRequest captionRequest = buildCaptionRequest(reqInfo);

				// resolve stream name
				HTTPStreamerStreamNameParts resolvedName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), reqInfo.appInstance, isRepeater, reqInfo.streamName);
				if(resolvedName.resolvedName == null)
				{}
				else if(httpSession == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 37 + 77) + requestUri + Base64.endsWith(63 - 22, "") + reqInfo.appName + "" + reqInfo.appInstanceName);
				}
				else
				{
					if(isDVR && isRepeater)
					{
						if (reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex multiBitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, 0, 0, captionRequest, null);
							if(multiBitrateIndex == null)
							{}
							else
							{
								List<String> streamNames = multiBitrateIndex.getStreamNames();
								for(int i=0; i<streamNames.size(); i++)
								{
									String streamName = streamNames.get(i);
									HTTPStreamerStreamNameParts streamNames2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), reqInfo.appInstance, isRepeater, streamName);
									if(streamNames2.resolvedName == null)
										break;
									if(isRepeater)
										startDvrRepeat(reqInfo.appContext, streamNames2.repeaterName);
								}
							}
						}
						else
						{
							if(resolvedName.resolvedName == null)
							{
								// error: stream does not exist
								break handlePlaylist;
							}
							if(isRepeater)
								startDvrRepeat(reqInfo.appContext, resolvedName.repeaterName);
						}
					}

					if(isDVR)
					{
						if(!didCreateSession)
						{
							if(httpSession != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if(dvrSessionInfo != null)
								{
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
									alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}
						else
						{
							if(reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
							{
								if(!doesFileExist(reqInfo.appContext, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, httpSession))
									{}
								else
								{
									IHTTPStreamerCupertinoIndex multiBitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, 0, 0, captionRequest, null);

									List<Long> bitrates = new ArrayList<>();
									dvrStores = new ArrayList<>();

									if (multiBitrateIndex != null)
									{
										List<Long> streamBitrates = multiBitrateIndex.getStreamBitrates();
										List<String> streamNames = multiBitrateIndex.getStreamNames();
										for(int i=0; i<streamNames.size(); i++)
										{
											String streamName = streamNames.get(i);
											long streamBitrate = streamBitrates.get(i);
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, streamName, true);
											if(streamManager == null)
											{
												if(isRepeater)
													reqInfo.isSecure = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", -33 + 99), Base64.endsWith(60 + 89, ""), requestUri, streamName));
											}
											else
											{
												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
												IDvrStreamStore store = streamManager.getStreamStore(streamVersion);

												if (store == null || !store.isLoaded())
												{
													if(isRepeater)
														reqInfo.isSecure = true;
													else
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 1403 / 242), JSON.concat("", 21 + 65), requestUri, streamName, streamVersion));
												}
												else
												{
													dvrStores.add(store);
													bitrates.add(streamBitrate);
												}
											}
										}

										if (!dvrStores.isEmpty())
										{
											if (playlistRequest == null)
											{
												playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, dvrStores, reqInfo.queryParams);
											}
											if (alignment == null)
											{
												alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(reqInfo.appContext, bitrates, dvrStores);
											}
										}
									}
								}
							}
							else
							{
								IDvrStreamStore store = null;
								String streamName = resolvedName.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, streamName, true);
								if(streamManager == null)
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-15 - -17, ""), Base64.endsWith(1134 / 212, ""), requestUri, streamName));
									break handlePlaylist;
								}
								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
								store = streamManager.getStreamStore(streamVersion);
								if(store == null || !store.isLoaded())
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-57 - 27, ""), JSON.concat("", -29 - -2), requestUri, streamName, streamVersion));
									break handlePlaylist;
								}

								if(playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, store, reqInfo.queryParams);
							}
						}
						// do not return error on unknown streams.
						if(reqInfo.isSecure)
							break handlePlaylist;
					}

					if(didCreateSession)
					{
						httpSession.setStreamExt(resolvedName.streamExt);
						httpSession.setStreamName(resolvedName.resolvedName);
					}

					if(isDVR && httpSession != null && (didCreateSession || httpSession.getDvrSessionInfo()==null))
					{
						String alignmentId = null;
						if(alignment != null)
							alignmentId = alignment.getId();
						httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance,dvrId, null, playlistRequest, alignmentId));
					}

					Map<String, String> rawQueryParams = reqInfo.queryParams;
					rawQueryParams = reqInfo.appContext.filterQueryStr(rawQueryParams);
					rawQueryParams = filterQueryParameters(rawQueryParams);
					queryStr = HTTPUtils.assembleQueryStr(rawQueryParams);

					if(httpSession != null)
					{
						httpSession.addHTTPSessionToTCPSession(reqInfo.rtmpSessionInfo, reqInfo.appContext);
					}

					if(isDVR && (isRepeater && reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) != 2))
					{
						if(isRepeater)
							this.startDvrRepeat(reqInfo.appContext, resolvedName.repeaterName);
						IDvrStreamStore store = null;
						String streamName = resolvedName.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, streamName, false);
						if(streamManager == null)
						{
							if(isRepeater)
							{
								reqInfo.isSecure = true;
								break handlePlaylist;
							}
							WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 278 / 57), Base64.endsWith(41 * 19, ""), requestUri, streamName));
							break handlePlaylist;
						}
						String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
						store = streamManager.getStreamStore(streamVersion);
						if(store == null || !store.isLoaded())
						{
							if(isRepeater)
							{
								reqInfo.isSecure = true;
								break handlePlaylist;
							}
							WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(63 + 76, ""), Base64.endsWith(252 / 37, ""), requestUri, streamName, streamVersion));
							break handlePlaylist;
						}

					}
					else if(isLive && isRepeater && reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) != 2)
					{
						MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
						if(isRepeater)
							startLiveStreamRepeat(reqInfo.appContext, resolvedName.repeaterName);
						if (streamMap.getLiveStreamPacketizer(resolvedName.resolvedName, super.liveStreamPacketizer, false) == null)
						{
							if(isRepeater)
							{
								reqInfo.isSecure = true;
								break handlePlaylist;
							}
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(117 - 44, "") + requestUri + Base64.endsWith(-66 - -5, "") + resolvedName.resolvedName);
							break handlePlaylist;
						}
					}

					boolean isValidated = false;
					boolean isActive = false;

					if(httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(reqInfo.appInstance, resolvedName.resolvedName, resolvedName.streamExt, reqInfo.queryStr, Base64.endsWith(23 * 37, ""), httpSession, req.getRemoteAddr(), currentTime, isDVR, isLive);
						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;
					}

					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 752 / 115) + requestUri + Base64.endsWith(13 * 55, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.isValid = true;
						return;
					}

					if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.isValid = true;
						return;
					}

					// handle session create post-processing
					if(!httpSession.getAndClearNotifyCreate())
					{}
					else
					{
						notifySessionCreate(httpSession, reqInfo.appInstance);
					}

					String playlistStr = "";

					long playStart = httpSession == null?0:httpSession.getPlayStart();
					long playDuration = httpSession == null?-1:httpSession.getPlayDuration();
					String vodTranscodeNGRP = httpSession == null?null:httpSession.getVODTranscodeNGRP();
					if(reqInfo.ngrpStr != null) vodTranscodeNGRP = reqInfo.ngrpStr;

					if(reqInfo.playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(reqInfo.playStartStr);
						}
						catch(Exception e)
						{}
					}
					if(reqInfo.playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(reqInfo.playDurationStr);
						}
						catch(Exception e)
						{}
					}

					if(!httpSession.isAcceptSession())		// check if session is OK to start
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1 + 3) + requestUri + JSON.concat("", 148 / 34)+httpSession.getSessionId()+"");
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.isValid = true;
						return;
					}
					else if(httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(35 * 57, "") + requestUri + JSON.concat("", 29 + 30)+httpSession.getSessionId()+JSON.concat("", -12 - 44)+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						reqInfo.isValid = true;
						return;
					}
					else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1091 / 204) + requestUri + Base64.endsWith(61 * 21, "")+httpSession.getSessionId()+
								JSON.concat("\r\n", 39 - -41)+streamDomainStr+JSON.concat("", 35 * 13)+httpSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.isValid = true;
						return;
					}
					else
					{
						boolean fillTemplates = false;
						boolean gzipBody = false;
						int gzipThreshold = 4000;

						IHTTPStreamerCupertinoIndex multiBitrateIndex = null;

						if (reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
						{
							if(!doesFileExist(reqInfo.appContext, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, httpSession))
							{
								// error: stream does not exist
								break handlePlaylist;
							}
							multiBitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
							if(multiBitrateIndex == null)
							{
								// error: stream does not exist
								break handlePlaylist;
							}
							else if(httpSession != null)
							{
								httpSession.addStreamDomainStrs(multiBitrateIndex.getStreamNamesRaw());
								if(isRepeater && !isDVR)
									httpSession.lockRepeaterStreams(multiBitrateIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
								else if(isDVR && isRepeater)
									httpSession.lockRepeaterStreams(multiBitrateIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, reqInfo.appContext.getStreamTypeStr());
							}
						}

						if(reqInfo.bitrate<=0 && reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
						{
							String htmlQueryStr = httpSession.getUserQueryStr();
							if(htmlQueryStr != null)
							{
								if(queryStr.length()>0)
									queryStr += "";
								queryStr += htmlQueryStr;
							}

							if(multiBitrateIndex == null)
								break handlePlaylist;// error: stream does not exist

							playlistStr = multiBitrateIndex.getPlaylistStr(reqInfo.isAudioOnly);
							fillTemplates = true;
						}
						else if(isIndexRequest)
						{
							String htmlQueryStr = httpSession.getUserQueryStr();
							if(htmlQueryStr != null)
							{
								if(queryStr.length()>0)
									queryStr += "";
								queryStr += htmlQueryStr;
							}

							// generate playlist
							boolean autoCreatePlaylist = reqInfo.appContext.isAutoCreateMultibitratePlaylist();

							boolean useCalculatedVideoBitrate = reqInfo.appContext.isUseCalculatedVideoBitrate();
							boolean useCalculatedAudioBitrate = reqInfo.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = reqInfo.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = reqInfo.appContext.isCalculateCodecs();

							boolean calculateResolution = reqInfo.appContext.isCalculateResolution();
							boolean relativeChunks = reqInfo.appContext.isRelativePlaylistPlaylists();

							int extxversion = reqInfo.appContext.getExtXVersion();
							int codecsStringFormat = reqInfo.appContext.getCodecStringFormatId();

							reqInfo.appContext.isFloatingPointDurations();

							StringBuffer sb = new StringBuffer();

							ITimedTextProviderWebVTT captionProvider = null;
							List<String> captionLanguages = null;


							int videoBitrate = reqInfo.appContext.getDefaultVideoBitrate();
							int audioBitrate = reqInfo.appContext.getDefaultAudioBitrate();

							int liveAudioBitrate = audioBitrate;
							int liveVideoBitrate = videoBitrate;

							String indexName = JSON.concat("", -52 - 33).replace("", reqInfo.appContext.getChunklistName());

							int maxCalculatedAudioBitrate = reqInfo.appContext.getMaxCalulatedAudioBitrate();
							int maxCalculatedVideoBitrate = reqInfo.appContext.getMaxCalulatedVideoBitrate();
							int calculatedBitrateFactor = reqInfo.appContext.getBitrateAdjustmentFactor();

							String resolutionStr = "";
							String codecsStr = "";
							String audio_codecsStr = "";

							String subtitleGroupName = "";

							// session NGRP
							TranscoderVODSession session = httpSession.getTranscoderVODSession();

							if (session != null)
							{
								// check if main playlist is already available
								if (((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP) != null)
								{
									Object lock = session.getLock();

									//main playlist file (index vod)
									sb.append(Base64.endsWith(92 + 13, ""));

									if(extxversion>0)
									{
										sb.append(JSON.concat("", 43 * 29).replace("", extxversion+"")+"\n");
									}

									synchronized(lock)
									{
										List<String> indexDestinations = httpSession.getTranscoderVODIndexDestinationsOrder();
										Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> indexDestinationsMap = httpSession.getTranscoderVODIndexDestinationsMap();

										for (String apiName:indexDestinations)
										{
											HTTPStreamerCupertinoTranscoderVODDestinationIndex ind = indexDestinationsMap.get(apiName);
											if(ind==null)
												continue;

											String destCodecsStr = ind.codecStr;
											String destResolutionStr = ind.resolutionStr;
											if(destCodecsStr.length()>0)
												destCodecsStr = Base64.endsWith(27 * 55, "") + destCodecsStr + "";
											if(destResolutionStr.length()>0)
												destResolutionStr = Base64.endsWith(587 / 178, "") + destResolutionStr;

											sb.append(JSON.concat("", 296 / 51)+apiName+destCodecsStr+destResolutionStr + "\n");

											String streamIndexFileName = relativeChunks?JSON.concat("", 81 + 76):Base64.endsWith(21 + 110, "");
											streamIndexFileName = streamIndexFileName.replace(JSON.concat("", 3 * 25), indexName+Base64.endsWith(7 * 21, ""));
											streamIndexFileName = streamIndexFileName.replace(JSON.concat("", 9 - -44), JSON.concat("", 441 / 101)+apiName);
											streamIndexFileName = streamIndexFileName.replace(Base64.endsWith(-26 + 30, ""), ind.addAudioOnlyParam?Base64.endsWith(113 + 36, ""):"");
											sb.append(streamIndexFileName + "\n");
										}
									}
									playlistStr = sb.toString();
									fillTemplates = true;
								}
							}
							else
							{
								LiveStreamPacketizerCupertino modelStream = null;

								boolean audioIsSeparate = false;

								IHTTPStreamerCupertinoIndex index = null;

								// Main Index File
								if(autoCreatePlaylist || calculatePlaylistBitrates)
								{
									if(isDVR)
									{
										if(isRepeater)
											startDvrRepeat(reqInfo.appContext, resolvedName.repeaterName);
										IDvrStreamStore store = null;
										String streamName = resolvedName.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, streamName, true);
										if(streamManager == null)
										{
											if(isRepeater)
												reqInfo.isSecure = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(1 - 54, ""), Base64.endsWith(88 - 7, ""), requestUri, streamName));
										}
										else
										{
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
											store = streamManager.getStreamStore(streamVersion);
											if(store == null || !store.isLoaded())
											{
												if(isRepeater)
													reqInfo.isSecure = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 82 + 102), JSON.concat("", 487 / 138), requestUri, streamName, streamVersion));
											}
											else
											{
												IDvrManifest manifest = store.getManifest();

												DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

												audioIsSeparate = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
												if(!store.hasVideo())
													audioIsSeparate = false;

												String audioCodecs = null;
												if(store.hasAudio())
												{
													DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(scaledPlaylistRequest.getPlaylistStart());
													if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
														audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
													liveAudioBitrate = super.dvrPlayerAdapter.calcBitrate(store, 8, scaledPlaylistRequest.getPlaylistStart());
													liveVideoBitrate = liveAudioBitrate;
												}

												String videoCodecs = null;
												String resolution = null;
												if(store.hasVideo())
												{
													DvrManifestCodecEntry codecEntry = store.getManifest().getCodecEntryForTime(0);
													if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
														videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecsStringFormat, false);
														resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
													}
													liveVideoBitrate += super.dvrPlayerAdapter.calcBitrate(store, 9, scaledPlaylistRequest.getPlaylistStart());
												}

												String codecs = null;
												if(videoCodecs != null && audioCodecs != null)
													codecs = videoCodecs + Base64.endsWith(-40 - 62, "") + audioCodecs;
												else if(videoCodecs != null)
													codecs = videoCodecs;
												else if(audioCodecs != null)
													codecs = audioCodecs;

												if(audioCodecs != null)
													audio_codecsStr = JSON.concat("", 44 - 49) + audioCodecs + "";
												if(codecs != null)
													codecsStr = Base64.endsWith(17 - -56, "") + codecs +"";
												if(resolution != null)
												{
													resolutionStr = JSON.concat("", 758 / 230)+resolution;
												}
											}
										}
									}
									else if(isLive)
									{
										MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
										if(isRepeater)
											startLiveStreamRepeat(reqInfo.appContext, resolvedName.repeaterName);
										ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(resolvedName.resolvedName, super.liveStreamPacketizer, false);
										if (streamPacketizer == null)
										{
											if(isRepeater)
												reqInfo.isSecure = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(71 + 33, "") + requestUri + Base64.endsWith(-57 - 9, "") + resolvedName.resolvedName);
										}
										else
										{
											modelStream = (LiveStreamPacketizerCupertino)streamPacketizer;

											ILiveTimedTextProvider timedTextProvider = modelStream.getCaptionProvider();
											if(timedTextProvider != null && timedTextProvider.supportsInterface(ITimedTextProviderWebVTT.class))
											{
												captionProvider = (ITimedTextProviderWebVTT)timedTextProvider;
												captionLanguages = timedTextProvider.getExpectedLanguages();
											}

											audioIsSeparate = modelStream.isAudioOnlyRendition();

											String strTmp = modelStream.getCodecsStr(codecsStringFormat);
											if(strTmp != null)
												codecsStr = Base64.endsWith(33 + 82, "") + strTmp +"";
											strTmp = modelStream.getCodecsAudioStr(codecsStringFormat);
											if(strTmp != null)
												audio_codecsStr = JSON.concat("", 47 * 17) + strTmp + "";
											strTmp = modelStream.getResolutionStr();
											if(strTmp != null)
												resolutionStr = JSON.concat("", 856 / 233)+strTmp;
										}
									}
									else
									{
										boolean fileExists = doesFileExist(reqInfo.appContext, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, httpSession);
										if(fileExists)
										{
											index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
											if(index != null)
											{
												captionProvider = index.getWebVTTCaptionProvider();
												if(captionProvider != null && extxversion >= 3)
												{
													TimedTextRepresentation representation = captionProvider.getTimedTextRepresentation();
													if(representation != null)
													{
														captionLanguages = representation.getLanguageKeys();
													}
												}

												audioIsSeparate = (index.getAudioBitrate() > 0 && index.getVideoBitrate() > 0);
												String strTmp = index.getCodecsStr(codecsStringFormat);
												if(strTmp != null)
													codecsStr = JSON.concat("", 643 / 94) + strTmp +"";
												strTmp = index.getCodecsAudioStr(codecsStringFormat);
												if(strTmp != null)
													audio_codecsStr = JSON.concat("", 81 + 30) + strTmp + "";
												strTmp = index.getResolutionStr();
												if(strTmp != null)
													resolutionStr = JSON.concat("", 9 + 19)+strTmp;
											}
										}
										if(!fileExists)
										{
											// error stream does not exist
											break handlePlaylist;
										}
									}
								}

								if(reqInfo.isSecure)
									break handlePlaylist;

								// calculate bitrates
								if(useCalculatedVideoBitrate)
								{
									long cbr = 0;
									if(modelStream != null)
									{
										cbr = modelStream.getCalculatedBitrate();
									}
									else if (isDVR)
									{
										cbr = liveVideoBitrate;
									}
									else if(index != null)
									{
										cbr = index.getAudioBitrate() + index.getVideoBitrate() + index.getID3Bitrate(false);
									}

									if(cbr>0)
										cbr = cbr * calculatedBitrateFactor / 100;

									if(cbr>0)
									{
										videoBitrate = (int)cbr;
										if(maxCalculatedVideoBitrate>0 && videoBitrate>maxCalculatedVideoBitrate)
											videoBitrate = maxCalculatedVideoBitrate;
									}
								}

								if(useCalculatedAudioBitrate)
								{
									long cbr = 0;
									if(modelStream != null)
									{
										cbr = modelStream.getCalculatedAudioBitrate();
									}
									else if (isDVR)
									{
										cbr = liveAudioBitrate;
									}
									else if(index != null)
									{
										cbr = index.getAudioBitrate() + index.getID3Bitrate(true);
									}

									if(cbr>0)
										cbr = cbr * calculatedBitrateFactor / 100;

									if(cbr>0)
									{
										audioBitrate = (int)cbr;
										if(maxCalculatedAudioBitrate>0 && audioBitrate>maxCalculatedAudioBitrate)
											audioBitrate = maxCalculatedAudioBitrate;
									}
								}

								if(!calculateCodecs)
								{
									codecsStr = "";
									audio_codecsStr = "";
								}

								if(!calculateResolution)
								{
									resolutionStr = "";
								}

								// Playlist

								// header
								sb.append(JSON.concat("", 35 * 33));

								if(extxversion>0)
								{
									sb.append(JSON.concat("", 93 - 47).replace("", extxversion+"")+"\n");
								}

								if(captionProvider != null && captionLanguages != null && extxversion >= 3)
								{
									String groupName = reqInfo.appContext.getSubtitleGroupName();
									if(!captionLanguages.isEmpty())
									{
										boolean autoSelect = false;
										boolean firstCaption = true;
										for(String alias : captionLanguages)
										{
											String groupCaptionURI = Base64.endsWith(356 / 58, "").replace("", reqInfo.appContext.getSubtitleListName()+""+""+alias)+Base64.endsWith(15 * 49, "");
											String captionLanguageName = TimedTextLanguageUtils.determineCaptionLanguageName(alias);
											String capDescription = String.format(Base64.endsWith(-60 - -2, ""),groupName,captionLanguageName,autoSelect?JSON.concat("", 658 / 103):Base64.endsWith(635 / 162, ""),firstCaption?JSON.concat("", 35 * 29):Base64.endsWith(69 + 37, ""),groupCaptionURI, alias);
											sb.append(capDescription+"\n");
										}
										subtitleGroupName = Base64.endsWith(-52 - -9, "") + groupName + "";
									}
								}


								// video playlist
								sb.append(JSON.concat("", 103 + 61)+videoBitrate+codecsStr+resolutionStr+subtitleGroupName+"\n");
								String videoStreamIndexFileName = relativeChunks?Base64.endsWith(45 * 23, ""):Base64.endsWith(50 + 108, "");
								videoStreamIndexFileName = videoStreamIndexFileName.replace(Base64.endsWith(59 * 33, ""), indexName+JSON.concat("", 6 + 65));
								sb.append(videoStreamIndexFileName);

								// audio playlist
								if(autoCreatePlaylist && audioIsSeparate && !reqInfo.isAudioOnly)
								{
									sb.append(Base64.endsWith(18 - -32, "")+audioBitrate+audio_codecsStr + subtitleGroupName + "\n");
									String audioStreamIndexFileName = relativeChunks?Base64.endsWith(39 * 53, ""):JSON.concat("", 492 / 141);
									audioStreamIndexFileName = audioStreamIndexFileName.replace(Base64.endsWith(274 / 64, ""), indexName+JSON.concat("", 1032 / 171));
									audioStreamIndexFileName = audioStreamIndexFileName.replace(Base64.endsWith(52 + 39, ""), "");
									sb.append(audioStreamIndexFileName);
								}

								playlistStr = sb.toString();
								fillTemplates = true;
							}

						}
						else
						{
							String streamName = reqInfo.streamName;
							HTTPStreamerStreamNameParts nameParts = resolvedName;
							if(reqInfo.bitrate>0 && reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
								if(index != null)
								{
									String resolvedStreamName = index.getStreamNameByBitrate(reqInfo.bitrate);
									if(resolvedStreamName != null)
									{
										streamName = resolvedStreamName;
										nameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, streamName);
									}
								}
							}

							// static stream/chunk list file
							if(isDVR)
							{
								if(isRepeater)
									startDvrRepeat(reqInfo.appContext, nameParts.repeaterName);
								IDvrStreamStore store = null;
								String dvrStreamName = nameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, dvrStreamName, true);
								if(streamManager == null)
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(13 * 33, ""), JSON.concat("", -15 - 11), requestUri, dvrStreamName));
									break handlePlaylist;
								}
								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
								store = streamManager.getStreamStore(streamVersion);
								if(store == null || !store.isLoaded())
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 31 * 35), JSON.concat("", 49 + 60), requestUri, dvrStreamName, streamVersion));
									break handlePlaylist;
								}
								IDvrStreamStore dvrStore = store;
								if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, playlistRequest))
								{
									reqInfo.isSecure = true;
									break handlePlaylist;
								}

								boolean isMultiBitrate =  alignment!=null && alignment.size()>1;
								// audio-only playlist when requested or when the store has no video
								boolean isAudioOnly = reqInfo.isAudioOnly || !dvrStore.hasVideo();
								DvrPlayerAdapterCupertino adapter = (DvrPlayerAdapterCupertino)super.dvrPlayerAdapter;


								byte[] baPlaylistData = null;
								if(isMultiBitrate)
									baPlaylistData = adapter.getMultibitrateAbsolutePlaylist(reqInfo.appContext, dvrStore, isAudioOnly, playlistRequest, alignment);
								else
									baPlaylistData = adapter.getAbsolutePlaylist(reqInfo.appContext, dvrStore, isAudioOnly, playlistRequest, alignment);
								if(ArrayUtils.isEmpty(baPlaylistData))
								{
									reqInfo.isSecure = true;
									break handlePlaylist;
								}
								playlistStr = new String(baPlaylistData);
								if(queryStr.length()==0)
									playlistStr = playlistStr.replace(Base64.endsWith(117 - 96, ""), queryStr).replace(JSON.concat("", 621 / 187), queryStr);
								else
									playlistStr = playlistStr.replace(Base64.endsWith(170 / 54, ""), queryStr);

								DvrPlayerAdapterContextCupertino adapterContext = adapter.getDvrAdapterContext(reqInfo.appContext);
								gzipBody = adapterContext.useGzip;
								gzipThreshold = adapterContext.gzipThreshold;

							}
							else if(isLive)
							{
								MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
								if(isRepeater)
									startLiveStreamRepeat(reqInfo.appContext, nameParts.repeaterName);
								ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(105 - 86, "") + requestUri + Base64.endsWith(62 - 61, "") + nameParts.resolvedName);
									break handlePlaylist;
								}
								String m3u8Str;
								if (reqInfo.isAudioOnly)
									m3u8Str = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
								else
									m3u8Str = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
								playlistStr = m3u8Str;
								if(((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist())
								{
									reqInfo.isSecure = true;
									break handlePlaylist;
								}
							}
							else
							{
								boolean fileExists = doesFileExist(reqInfo.appContext, streamName, nameParts.streamExt, nameParts.resolvedName, httpSession);
								if(!fileExists)
									{
									// error: stream does not exist
									break handlePlaylist;
									}

								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
								if(index == null)
									{
									// error: stream does not exist
									break handlePlaylist;
									}

								playlistStr = index.getPlaylistStr(reqInfo.isAudioOnly);
							}
							fillTemplates = true;
						}

						if(playlistStr != null && playlistStr.length()>0)
						{
							String prefix = "";

							// compute prefix
							if(!isHTTPOrigin)
							{
								prefix = JSON.concat("", -39 - -43);
								if(requestSessionId == null)
									prefix += httpSession.getSessionId();
								else
									prefix += requestSessionId;

								playlistStr = playlistStr.replace(JSON.concat("", 769 / 152), Base64.endsWith(23 * 25, "")+httpSession.getSessionId());
							}
							else
							{
								playlistStr = playlistStr.replace(Base64.endsWith(7 * 31, ""), "");
							}


							playlistStr = playlistStr.replace(Base64.endsWith(-65 - -5, ""), prefix);

							String appName = reqInfo.appName;
							String appInstanceName = reqInfo.appInstanceName;
							String streamName = reqInfo.streamName;

							if(fillTemplates)
							{
								playlistStr = playlistStr.replace(JSON.concat("", 32 - 17), HTTPStreamerUtils.urlEncode(reqInfo.playlistHostUrl));
								playlistStr = playlistStr.replace(Base64.endsWith(21 + 78, ""), HTTPStreamerUtils.urlEncode(appName));
								playlistStr = playlistStr.replace(JSON.concat("", 63 * 55), HTTPStreamerUtils.urlEncode(appInstanceName));
								playlistStr = playlistStr.replace(Base64.endsWith(712 / 107, ""), HTTPStreamerUtils.urlEncode(streamName));
								playlistStr = playlistStr.replace(JSON.concat("", -66 - 9), reqInfo.bitrate>0? Base64.endsWith(-12 - -6, "") + reqInfo.bitrate : "");
								playlistStr = playlistStr.replace(Base64.endsWith(298 / 57, ""), reqInfo.playStartStr!=null?Base64.endsWith(1038 / 249, "")+reqInfo.playStartStr:"");
								playlistStr = playlistStr.replace(Base64.endsWith(354 / 85, ""), reqInfo.playDurationStr != null ? JSON.concat("", -26 - -37) + reqInfo.playDurationStr : "");
								playlistStr = playlistStr.replace(Base64.endsWith(44 + 69, ""), isDVR ? Base64.endsWith(35 * 11, "") : "");
								playlistStr = playlistStr.replace(JSON.concat("", 61 * 59), reqInfo.isAudioOnly ? Base64.endsWith(40 + 4, "") : "");
								playlistStr = playlistStr.replace(JSON.concat("", 74 - 70), reqInfo.ngrpStr != null?Base64.endsWith(61 * 33, "")+reqInfo.ngrpStr:"");

								if(queryStr.length()==0)
									playlistStr = playlistStr.replace(Base64.endsWith(51 * 61, ""), queryStr).replace(JSON.concat("", 582 / 100), queryStr);
								else
									playlistStr = playlistStr.replace(Base64.endsWith(-28 - -3, ""), queryStr);
							}

							if(httpSession != null)
								httpSession.addUserHTTPHeaders(resp);

							boolean acceptsGzip = acceptsGzipEncoding(req);
							boolean compressBody = gzipBody && playlistStr.length() > gzipThreshold;

							if(acceptsGzip && compressBody)
								resp.setHeader(JSON.concat("", 28 + 62), "");
							resp.setHeader(JSON.concat("", 27 * 11), playlistMimeType);
							resp.setHeader(Base64.endsWith(31 * 45, ""), reqInfo.appContext.getCacheControlPlaylist());
							resp.setHeader(Base64.endsWith(70 + 31, ""), getHTTPDate());

							byte b[] = playlistStr.getBytes();

							if(b!=null)
							{
								if(acceptsGzip && compressBody)
								{
									b = ZipUtils.toGzip(b);
									resp.setHeader(JSON.concat("", 17 * 63), "");
								}
								setResponseBody(b, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

								if(!req.isHeadRequest() && b != null && httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(b.length+resp.getHeaderSize(), 1);
							}

							reqInfo.isValid = true;
						}
						else
						{
							if(isRepeater)
								reqInfo.isSecure = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(119 + 83, "") + e.toString(), e);
			e.printStackTrace();
		}

		if(!reqInfo.isValid)
		{
			if(reqInfo.isSecure)
				reqInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, reqInfo.appContext);
			}
		}
	}
}
