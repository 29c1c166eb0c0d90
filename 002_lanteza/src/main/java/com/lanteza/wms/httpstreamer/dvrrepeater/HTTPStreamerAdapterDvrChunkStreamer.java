/*
 * Serves DVR chunk data over HTTP to repeater peers. service either runs timer housekeeping for a
 * TCP session or passes the request to serviceMsg, which validates it, records the idle-close mode
 * and sends matching paths to onDvrChunk. onDvrChunk reads a playback URL from a request header,
 * resolves the application context and HTTP session, and runs a chain of access checks. It then
 * collects the requested chunk index range for each stream type from the DVR stream store and
 * writes the serialized block as the body. sessionIdMap shares one HTTP session id per application
 * instance context across requests, and init must run first so timeouts, mime type and debug flag
 * are set.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Also acts as its own HTTP session factory: onDvrChunk passes this adapter to getOrCreateSession,
 * which can call createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> thisClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	protected boolean debugLog = false;

	/**
	 * Minimum gap in milliseconds between license checks in onDvrChunk; a negative last-check time
	 * forces the first check.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 1000 * 5;							// check once every 5s

	/**
	 * Milliseconds a queued pending request may wait; service drops an older one and answers 404.
	 */
	protected int requestTimeout = 8 * 1000;
	/**
	 * Milliseconds of no I/O after which service closes an idle connection whose last request
	 * asked to close on idle.
	 */
	protected int tcpTimeToLive = 500;
    /**
     * Milliseconds of no I/O, or of an unchanged write backlog, after which service closes the
     * connection.
     */
    protected int tcpKeepAliveTimeout = 5 * 1000;
	
	/**
	 * Content type sent with chunk responses; init can replace it from adapter properties.
	 */
	protected String chunkMimeType = JSON.concat("", -45 + 72);

	/**
	 * Maps an application instance context string to the HTTP session id created for it, so later
	 * requests from the same context reuse that session.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init()
	{
		// Base initialization runs first; every property read below passes the current field value
		// as its fallback, so an absent property keeps the default.
		super.init();
		this.setSessionProtocol(5);

		chunkMimeType = getProperties().getPropertyStr(JSON.concat("", 648 / 124), chunkMimeType);

		requestTimeout = getProperties().getPropertyInt(JSON.concat("", 39 * 45), requestTimeout);
		
		tcpTimeToLive = getProperties().getPropertyInt(JSON.concat("", 429 / 81), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(1 + 27, ""), tcpKeepAliveTimeout);

		// check debug flags
		debugLog = getProperties().getPropertyBoolean(Base64.endsWith(-11 - 9, ""), debugLog);
		// Each debug read uses the previous result as its default, so a vhost-level property
		// overrides the adapter-level one.
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.concat("", 6 - -61), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.endsWith(710 / 122, ""), debugLog);
		// A debug-enabled logger for this class turns debug output on whatever the properties say.
		if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}

	@Override
	public boolean canHandle(String uri)
	{
        int paramsPos = uri.indexOf("");
        if (paramsPos >= 0)
        	uri = uri.substring(0, paramsPos);
		
		// If the base adapter rejects the URI, it is still accepted when it contains a specific
		// marker substring.
		boolean retv = super.canHandle(uri);
		
		if (!retv)
		{
			if (uri.indexOf(JSON.concat("", 55 + 109)) >= 0)
				retv = true;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(
				Base64.endsWith(61 * 57, "") + uri + 
				JSON.concat("", 28 - 55) + retv);
		
		return retv;
	}

	/**
	 * Request type 3 serves no new request: it retries a queued pending request or, if none is
	 * queued, runs idle and stall checks on the TCP session. Every other type goes straight to
	 * serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long currentTime = System.currentTimeMillis();
		if ((rtmpRequest.getType() == 3))
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 39 * 43));
			// Taking the pending request clears it, so serviceMsg must queue it again if the
			// stream still cannot be served.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMessage != null)
			{
				serviceMsg(currentTime, session, pendingRequestMessage, rtmpResponse);
				// A re-queued request is dropped once it is older than requestTimeout. Example:
				// created at 1000 ms and checked at 9500 ms gives 8500 > 8000, so it is cleared
				// and answered with 404.
				if (rtmpSessionInfo.isPendingRequest() && (currentTime-pendingRequestMessage.getCreateTime() > requestTimeout))
				{
					// the pending request timed out
					WMSLoggerFactory.getLogger(thisClass).warn(JSON.concat("", 43 + 58) + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{
				// check tcp timeout
				long writeDelta = currentTime-session.getLastIoTime();

				boolean didClose = false;
				long lastBytesToWriteTimecode;
				long lastBytesToWriteBytes;
				// No queued write bytes means the link is idle: the stall tracker is reset to -1
				// and the close decision uses the time since the last I/O.
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);

					if (rtmpSessionInfo.isCloseOnIdle())
					{
			            // Close-on-idle connections use the short 500 ms default; didClose stays
			            // false here, so linked HTTP sessions are still touched below.
			            if (writeDelta >= tcpTimeToLive)
			            {
			            	session.close();
			            }
					}
					else
					{
			            if (writeDelta >= tcpKeepAliveTimeout)
			            {
			            	session.close();
			            	didClose = true;
			            }
					}
				}
				else
				{
					lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// Stall detection: any change in the queued byte count restarts the timer, and
					// the connection closes only when the same backlog persists past
					// tcpKeepAliveTimeout. Example: 2000 bytes seen at t=0 and still 2000 at
					// t=5001 closes the connection.
					if ((lastBytesToWriteBytes == -1) || (lastBytesToWriteBytes != scheduledWriteBytes))
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTime);
					}
					else
					{
						if ((currentTime - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
				}
				
				// Touching keeps the linked HTTP sessions from expiring only while the TCP session
				// stays open.
				if (!didClose)
				{					
					// touch the HTTP sessions to keep them alive
					Iterator<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession().iterator();
					while (httpSessions.hasNext())
					{
						httpSessions.next().touch(currentTime);
					}
				}
			}
		}
		else
		{
			serviceMsg(currentTime, session, rtmpRequest, rtmpResponse);
		}
	}
	
	/**
	 * Any exception is logged and swallowed, so the response keeps whatever code was set before
	 * the failure.
	 */
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 444 / 70));

			String filePath = rtmpRequest.getPath();
			// A path ending in the given suffix loses its last character before matching.
			if (filePath.endsWith(Base64.endsWith(-38 - 5, "")))
				filePath = filePath.substring(0, filePath.length() - 1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(thisClass).info(JSON.concat("", 110 + 42) + filePath);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
				
			// Processing stops when the base adapter's validity check rejects the request.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost vhost = rtmpRequest.getVHost();

			String connectionHeader = httpRequest.getHeader(JSON.concat("", 284 / 85));
			boolean closeOnIdle = false;
			// The idle-close mode is stored on the session info for every request, so service's
			// idle logic always follows the most recent request.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.endsWith(39 * 33, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
	        
            int paramsPos = filePath.indexOf("");
            if (paramsPos >= 0)
            	filePath = filePath.substring(0, paramsPos);
            

			// Only paths with this suffix reach onDvrChunk; any other path gets no response from
			// this method.
			if (filePath.endsWith(JSON.concat("", 24 - -63)))
			{
				this.onDvrChunk(currentTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.concat("", 90 - 75) + e.toString());
		}		
	}	
	
	/**
	 * Every branch that sets a response code also sets success. A missing playback header, a
	 * missing context or any exception leaves success false, which ends in the 404 at the bottom.
	 */
	public void onDvrChunk(long currentTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean success = false;
		boolean streamNotLoaded = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith(21 * 13, ""));

		String playbackURL = null;
		IHTTPStreamerApplicationContext ctx = null;
		
		try
		{
			// The playback URL comes from a request header and is URL-decoded before parsing.
			playbackURL = req.getHeader(Base64.endsWith(-4 - -32, ""));
			if (playbackURL != null)
			{
				playbackURL = HTTPStreamerUtils.urlDecode(playbackURL);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.endsWith(53 * 39, ""), JSON.concat("", 55 * 61), playbackURL));
				
				DvrStreamingURL url = new DvrStreamingURL(playbackURL, 2);
				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String versionedStreamName = streamName;
				// The versioned name is kept for stream manager and store lookups; the base name
				// is used for the domain string and name resolution.
				streamName = DvrStreamManagerUtils.parseVersionedStreamForBase(versionedStreamName);
				String queryStr = url.getQueryStr();
				String adapterName = getAdapterName();
	
				ctx = getHTTPStreamerAppContext(vhost, appName, appInstance, adapterName, true);
				if (ctx == null)
				{
					// A missing context only logs here; success stays false, so the request ends
					// as 404.
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.concat("", 115 - 70), JSON.concat("", 77 - 18), playbackURL, adapterName));
				}
				else
				{
					IApplicationInstance appInst = ctx.getAppInstance();
					setThreadContext(appInst);
					
					String streamDomainStr =  getStreamDomainStr(appInst, streamName);
					
					boolean useDVR = true;
		        	boolean isRepeater = isRepeater(appInst);
		        	String dvrId = this.determineDvrId(useDVR, isRepeater);
					
		        	DvrChunkFragmentId requestedFragmentId = DvrChunkFragmentId.parseURL(playbackURL);
					// Null on the first request for this application instance, so
					// getOrCreateSession creates a session whose id is stored below.
					String httpOriginSessionId = sessionIdMap.get(appInst.getContextStr());
		        	boolean isNewSession = false;
		        	boolean isHTTPPlayback = ctx.isHTTPOriginOn(); 
		        	boolean isDVRChunkStreamer = true;

					if (isHTTPPlayback)
					{
						// The license check runs at most once per CROSSDOMAIN_READ_FREQUENCY. Any
						// failure inside it becomes a LicensingException, which the outer catch
						// logs, so the request ends as 404.
						if (lastHTTPOriginLicenseCheck < 0 || (currentTime - lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY)
						{
							// check the license
							lastHTTPOriginLicenseCheck = currentTime;
							try
							{
								String sinfo = (String)MediaStreamBase.sinfo.get("");
								String sinfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);  
								if (sinfoStr.indexOf(JSON.concat("", 61 * 43) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && sinfoStr.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", -51 - -54))  + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					// get or create the HTTP session
					HTTPSessionGetResponse httpGetSessionResponse = getOrCreateSession(req, this, ctx, httpOriginSessionId, streamDomainStr, isHTTPPlayback, isDVRChunkStreamer, currentTime);
					// The session and the created flag come from the same response, and a new
					// session's id is recorded for reuse by later requests from this context.
					IHTTPStreamerSession httpSession = httpGetSessionResponse.httpStreamerSession;
					isNewSession = httpGetSessionResponse.didCreate;
					if (isNewSession)
					{
						sessionIdMap.put(appInst.getContextStr(), httpSession.getSessionId());
					}

					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(httpSession, appInst, isRepeater, streamName);

					HTTPStreamerSessionValid validResp = null;
					boolean valid = false;
					boolean active = false;

					// With no session, valid stays false and the request is refused with 403.
					if (httpSession != null)
					{
						validResp = markSessionValid(appInst, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.endsWith(33 * 59, ""), httpSession, req.getRemoteAddr(), currentTime, isDVRChunkStreamer, false);
						valid = validResp.isValidated;
						active = validResp.isActive;
	
						// link the HTTPSession with the rtmpSessionInfo
						httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, ctx);
					}
					
					// The remaining branches each refuse with 403 or serve data, in order: failed
					// validation, inactive session, stream domain mismatch while protection is on,
					// session not accepted, redirect, missing stream manager, canRepeat failure,
					// no chunks, and serialization failure.
					if (!valid)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(JSON.concat("", 11 * 25));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, ctx);
						success = true;
					}
					else if (active && httpSession != null)
					{
						if (httpSession.getAndClearNotifyCreate())
							this.notifySessionCreate(httpSession, appInst);
	
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && ctx.isStreamDomainProtectionActive())
						{
		            		if (debugLog)
							WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.endsWith(41 * 13, ""), Base64.endsWith(5 * 33, ""), playbackURL, streamDomainStr));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, ctx);
							success = true;
	                    }
	                	else
	                	{
							if (active)
							{
								if (httpSession != null && !httpSession.isAcceptSession())
								{
				            		if (debugLog)
		                        		WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.concat("", 27 * 5), JSON.concat("", 5 * 11), playbackURL));								
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, ctx);
									success = true;
								}
								else if (httpSession.isRedirectSession())
		            			{
			                    		WMSLoggerFactory.getLogger(thisClass).info(Base64.endsWith(75 + 2, "") +playbackURL + JSON.concat("", 40 - -46)+httpSession.getSessionId()+Base64.endsWith(417 / 129, "")+httpSession.getRedirectSessionURL());	
		    	                    	httpSession.doSessionRedirect(resp);
		    	                    	success = true;
		            			}
	                			else
	                			{
	                				IDvrStreamManager streamManager = getDvrStreamManager(appInst, dvrId, versionedStreamName);
	                				
	                				if (streamManager == null)
                    				{
                    					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.endsWith(15 * 45, ""), Base64.endsWith(13 * 9, ""), playbackURL, versionedStreamName));
        								resp.setResponseCode(403);
        								setHTTPResponseHeader4xx(resp, ctx);
        								success = true;
                    				}
	                				else 
	                				{
		                				// The fragment id parsed from the URL supplies the stream
		                				// types and an inclusive index range.
		                				ArrayList<Integer> streamTypes = requestedFragmentId.getTypes();
		                				int startIndex = requestedFragmentId.getStartIndex();
		                				int endIndex = requestedFragmentId.getEndIndex();
		                					
		                				if (!canRepeat(streamManager, versionedStreamName, streamTypes, startIndex, endIndex))
	                    				{
	                    					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.endsWith(-61 - 43, ""), JSON.concat("", -60 - 57), playbackURL, versionedStreamName));
	        								resp.setResponseCode(403);
	        								setHTTPResponseHeader4xx(resp, ctx);
	        								success = true;
	                    				}
		                				else
		                				{
				                			DvrRawChunksHolder rawChunksHolder = collectDvrRawChunks(streamManager, versionedStreamName, streamTypes, startIndex, endIndex);
			                    	        // A null holder (no manager or store) and a holder
			                    	        // with zero chunks both end as 403.
			                    	        if (rawChunksHolder != null && rawChunksHolder.getNumberChunks() > 0)
			                    	        {
			                    	        	// only log the first access to the file
			                    	        	if (!httpSession.checkAndSetPlayLogged())
			                    	        		WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), Base64.endsWith(568 / 136, ""), "", 200, httpSession.getStreamName());
		
			                    	            resp.setHeader(JSON.concat("", -30 - 25), chunkMimeType);
			                		        	// The cast requires the context to be the DVR chunk
			                		        	// streamer context; any other type throws, which the
			                		        	// outer catch turns into a 404.
			                		        	resp.setHeader(JSON.concat("", -31 - -59), ((HTTPStreamerApplicationContextDvrChunkStreamer)ctx).getCacheControl());
			                		        	resp.setHeader(JSON.concat("", 33 - 4), getHTTPDate());
		
			                    	            byte[] serializedData = rawChunksHolder.serialize();
			                    	            
			                    	            if (serializedData == null)
	                        	                {
	                        	                    WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.concat("", 56 - -63), Base64.endsWith(3 * 57, ""), playbackURL, versionedStreamName, startIndex, endIndex));
	                        	                 
	        										resp.setResponseCode(403);
	        										setHTTPResponseHeader4xx(resp, ctx);
	        										success = true;
	                        	                    
	                        	                }
	                        	                else
	                        	                {
			          		            			// The body honours the request's byte range, and the
			          		            			// returned length counts toward the stream counter
			          		            			// and, together with the header size, the session
			          		            			// counter.
			          		            			int dataLength = this.setResponseBody(serializedData, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp); 
	                        	                    
			                            	        if (debugLog)
			                            	        	WMSLoggerFactory.getLogger(thisClass).info(JSON.concat("", 16 + 13)+dataLength);
	                        	                    
				        	        	        	if (httpSession != null)
				        	        	        	{
				        	        					IMediaStream stream = httpSession.getStream();
				        	        					if (stream != null)
				        	        	        		{
				        	        	        			stream.getMediaIOPerformance().incrementMessagesOut(dataLength, 1L);
				        	        	        		}
	
				        	        					httpSession.getIOPerformanceCounter().incrementMessagesOut(dataLength+resp.getHeaderSize(), 1L);
	                        	                    }	                        	                  
			         		            			success = true;
	                        	                }	
			                    	        }
			                    	        else
			                    	        {
	        			                    	WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.endsWith(-4 - 6, ""), Base64.endsWith(57 * 27, ""), playbackURL, versionedStreamName, startIndex, endIndex));
	        									resp.setResponseCode(403);
	        									setHTTPResponseHeader4xx(resp, ctx);
	        									success = true;
	        			                    }
		                				}
	                				}	
	                			}
	                		}
	                	}
					}
					else
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, ctx);
						success = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.concat("", -54 - 61) + e.toString());
			e.printStackTrace();
		}
		
		// Unresolved requests end as 404 unless they are flagged to wait for the stream; a flagged
		// request is queued on the session info for service to retry.
		if (!success)
		{
            if (streamNotLoaded)
            {
				// queue the http request and wait for the stream to load before completing the request
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
            {
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, ctx);
            }
		}
	}
	 	
	/**
	 * streamName is ignored, so every stream in an application instance shares one domain string:
	 * the vhost name followed by the context string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInst, String streamName)
	{
		return appInst.getVHost().getName()+""+appInst.getContextStr();
	}

	/**
	 * Returns false when the manager or its store for the name is missing, or when the store is
	 * encrypted but no repeater shared secret is set. The types and index range are used only for
	 * logging.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> streamTypes, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.concat("", 27 * 23), Base64.endsWith(72 - 6, ""), streamManager.getContextStr()+"" + streamName, startIndex, endIndex));

		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.concat("", 53 * 21), Base64.endsWith(15 * 31, ""), streamManager.getContextStr()+"" + streamName));
			return false;
		}

		if (streamStore.hasEncryption())
		{
	        String encMethod = streamManager.getEncryptionRepeaterSharedSecret();
	        if (StringUtils.isEmpty(encMethod))
	        {
				WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.concat("", 69 - 67), JSON.concat("", 681 / 162), streamStore.getContextStr()));
				return false;
	        }
		}
		
		return true;
	}
	
	/**
	 * Returns null only when the manager or store is missing. Otherwise the index is the outer
	 * loop and stream type the inner one. Example: indices 3 to 4 with types [0,1] add up to four
	 * chunks in order (0,3), (1,3), (0,4), (1,4).
	 */
	private final DvrRawChunksHolder collectDvrRawChunks(IDvrStreamManager streamManager,String streamName, ArrayList<Integer> streamTypes, int startIndex, int endIndex)
	{
		DvrRawChunksHolder rawChunkHolder = null;

		if (streamManager == null)
			return rawChunkHolder;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.concat("", 5 * 63), Base64.endsWith(244 / 44, ""), streamManager.getContextStr()+"" + streamName, startIndex, endIndex));

		IDvrStreamStore streamStore = null;
        DvrChunk chunk = null;

        // Get the requested stream store
		streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.endsWith(1297 / 225, ""), Base64.endsWith(33 + 47, ""), streamManager.getContextStr()+"" + streamName));
			return rawChunkHolder;
		}
		
		rawChunkHolder = new DvrRawChunksHolder();
		
		try
		{
			// Get all chunks from the index
			for (int index=startIndex; index<=endIndex; index++)
			{
		    	Iterator<Integer> streamTypeItr = streamTypes.iterator();
		    	while(streamTypeItr.hasNext())
		    	{
		    		int streamType = streamTypeItr.next();
					chunk = streamStore.getDvrChunkByIndex(streamType, index);	
					if (chunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.endsWith(41 * 29, ""), Base64.endsWith(63 * 13, ""), streamType, index));
						
						// Add chunk to the list
						addChunkToHolder(rawChunkHolder, streamType, index, chunk);
					}
					else
					{
						// A missing chunk is logged and skipped, so the holder can hold fewer
						// chunks than the range covers.
						WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.endsWith(45 - 18, ""), JSON.concat("", 33 + 18), streamStore.getContextStr(), streamType, index));
					}
		    	}
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, but the chunks already added are still returned.
			WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.concat("", 21 * 53), JSON.concat("", 109 + 125), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(JSON.concat("", 402 / 72) + rawChunkHolder + JSON.concat("", 1151 / 246) + rawChunkHolder.getNumberChunks());
		
		return rawChunkHolder;
		
	}

	/**
	 * Looks up the manager by the versioned stream name and DVR id; a null result makes onDvrChunk
	 * answer 403.
	 */
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance,String dvrId,String streamName)
    {
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.endsWith(709 / 129, ""), JSON.concat("", 52 - 4), appInstance.getContextStr()+"" + streamName));
		
        return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
    }
	
	/**
	 * Each chunk is wrapped with its stream type and index before it is added to the holder that
	 * onDvrChunk later serializes.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder holder, int streamType, int index, DvrChunk tmpDvrChunk)
	{
		DvrRawChunkBlock rawChunk = new DvrRawChunkBlock(streamType, index, tmpDvrChunk);
		holder.addChunk(rawChunk);
	}
	
    /**
     * Produces the DVR chunk session type for getOrCreateSession.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
    	return new HTTPStreamerSessionDvrChunk();
    }
}
