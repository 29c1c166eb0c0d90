/*
 * Accepts base64-encoded request data arriving on one or more request connections, reassembles it
 * into complete requests and hands each to RTSPRequestAdapter for handling on a single response
 * connection. Each RequestSession keeps the undecoded tail of its own connection between calls, so
 * a request split across chunks is decoded once all its bytes have arrived. Every mutable field is
 * guarded by the one lock object, which the static lookup also takes from outside. The response
 * session must be set before request data is processed; closing it records a close time and shuts
 * down the matching RTP session. Request connections are tracked in a map and removed one by one,
 * closed together, or all dropped on shutdown.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Response and request connections share this object, so the fields below are read and written
 * only inside synchronized(lock), apart from a few log lines.
 */
public class RTSPTunnelingSession
{
	/**
	 * Exposed through getLock so callers such as getResponseSession can hold it across several
	 * calls.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String sessionId = null;
	/**
	 * Filled from the session info after the first request that yields an id, and later used by
	 * closeSessionGET to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;
	/**
	 * The connection that decodeMessage is given for every reassembled request; while it is null,
	 * handleMessage discards incoming data.
	 */
	private IoSession responseSession = null;
    /**
     * Keyed by request connection so that each one has its own leftover buffer.
     */
    private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession,RequestSession>();
    /**
     * Stays -1 until closeSessionGET detaches a matching response session.
     */
    private long closeTime = -1;
    /**
     * Refreshed from the vhost properties at the start of every handleMessage call, so a property
     * change takes effect on the next chunk.
     */
    private boolean verboseLogging = false;
    
	/**
	 * Per-connection state holding the connection and the base64 characters received but not yet
	 * consumed.
	 */
	class RequestSession
	{
		IoSession session = null;
		/**
		 * Null when nothing is pending; otherwise these bytes are placed in front of the next
		 * chunk's content.
		 */
		byte[] leftover = null;
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
	/**
	 * Walks from a connection to its session info attribute, then to the tunneling id, then to the
	 * tunneling session in the vhost's RTP context. It returns null as soon as any step is
	 * missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;
		int key = LiveStreamRecorderBase$1.regionMatches();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(LiveStreamRecorderBase$1.regionMatches(57 * 29, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(54, "") : ""));
		if (rtmpSessionInfo != null)
		{
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					// Taking the lock here is allowed because getResponseSession takes the same
					// reentrant monitor again.
					synchronized (rtspTunnelingSession.getLock())
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}

	private static final String EMPTY_STRING = "";
	/**
	 * Builds a lookup key from the caller's address and a session id read from the request's
	 * header. It returns null when the body has no parsable header, when that header lacks the
	 * value, or when the parser throws.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		try
		{
			String rtspSessionId = null;
			
			int key = CommandInterfaceRequestEncoder$1.replace();
			String addressString = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 70), 23 * 29);
			SocketAddress remoteAddress = session.getRemoteAddress();
			// Only socket addresses that carry an IP address replace the default address text.
			if (remoteAddress instanceof InetSocketAddress)
			{
				addressString = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");
			}	        
			
	        byte[] body = request.getBody().array();
			if (body != null)
			{
	            // Index 0 of the result is the header length; the full header is parsed only when
	            // that length is positive.
	            int[] bodySizeExclusiveHeader = RTSPRequestMessage.quickParseHeader(body, 0, body.length);
	            if (bodySizeExclusiveHeader != null && bodySizeExclusiveHeader[0] > 0)
	            {
	                // parse full header
                	Map<String,String> header = RTSPRequestMessage.fullParseHeader(body, 0, bodySizeExclusiveHeader[0]);
                    if (header != null)
                    {
                    	int headerKey = CommandInterfaceRequestEncoder$1.replace();
                		String sid = header.get(CommandInterfaceRequestEncoder$1.replace(headerKey * 4 % headerKey != 0 ? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 1052 / 178));
	                    if (sid != null)
	                    	rtspSessionId = sid;
                    }
	            }
				
			}
			
			// With no session id there is no key at all, even though the address is known.
			if (rtspSessionId == null)
				return null;
			
			// The key combines the address text and the session id, so the same id arriving from
			// two addresses gives two different keys.
			return addressString + EMPTY_STRING + rtspSessionId;
		}
		catch(RTSPTunnelingSession$Exception e)
		{
			
		}
		
		return null;
	}

	/**
	 * Only the context and the id are set here; the response session arrives later through
	 * setResponseSession.
	 */
	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.sessionId = rtspTunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			session = responseSession;
		}
		return session;
	}
	
	/**
	 * Replaces any earlier response session without closing it; the log line is written before the
	 * lock is taken.
	 */
	public void setResponseSession(IoSession session)
	{
		int key = CommandInterfaceRequestEncoder$1.replace();
		int key2 = CommandInterfaceRequestEncoder$1.replace();
		WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 9) : "", 959 / 207) + session.getLocalAddress().toString() + CommandInterfaceRequestEncoder$1.replace(key2 * 4 % key2 != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : "", 2 - 43) + sessionId + "");
		
	    synchronized(lock)
	    {
	        this.responseSession = session;
	    }
		
	}

	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		synchronized(lock)
		{
			rtpContext = this.rtpContext;
		}
		return rtpContext;
	}
	
	
	
	public String getRTSPTunnelingSessionId()
	{
		String sessionId = null;
		synchronized(lock)
		{
			sessionId = this.sessionId;
		}
		return sessionId;
	}
	
	/**
	 * Processes one chunk from a request connection: it merges the chunk with that connection's
	 * leftover, decodes whole base64 groups and, once a complete request is present, dispatches
	 * it. At most one request is dispatched per call; any bytes after it stay in leftover until
	 * the next chunk arrives on this connection.
	 */
	public void handleMessage(IoSession requestSession, RtmpRequestMessage inboundRequest, RtmpResponseMessage outboundResponse, boolean isPost) {
		
		WMSProperties props = rtpContext.getVHost().getProperties();
		
		int propertyKey = CommandInterfaceRequestEncoder$1.replace();
		verboseLogging = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(propertyKey * 4 % propertyKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(47, ""), 867 / 165), verboseLogging);

		synchronized (lock) {
			
			// The first chunk from a connection registers it, so closeSessionPOST and
			// closeAllPOSTSessions can find it later.
			RequestSession megaSplitSession = requestSessions.get(requestSession);	
			if (megaSplitSession == null) {
				megaSplitSession = new RequestSession(requestSession);
				requestSessions.put(requestSession,megaSplitSession);
				int key = CommandInterfaceRequestEncoder$1.replace();
				int key2 = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75), 41 * 11) + requestSession.getLocalAddress().toString() + CommandInterfaceRequestEncoder$1.replace(key2 * 3 % key2 != 0 ? LiveStreamRecorderBase$1.regionMatches(67, "") : "", 199 / 42) + sessionId + "");
				
				// Diagnostic only; every failure in this block is ignored so logging cannot stop
				// processing.
				if (verboseLogging) {
					try {
						String decoded = new String(inboundRequest.getBody().array());
						int splitKey = CommandInterfaceRequestEncoder$1.replace();
						String[] decodedSplit = decoded.split(CommandInterfaceRequestEncoder$1.replace(splitKey * 4 % splitKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54), 595 / 149));
						if (decodedSplit.length > 1) {
							decoded = new String(Base64.decode(decodedSplit[1]));
							int logKey = CommandInterfaceRequestEncoder$1.replace();
							int logKey2 = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace(logKey * 3 % logKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83), 16 - -58) + inboundRequest.getHostPort().getPort() + CommandInterfaceRequestEncoder$1.replace(logKey2 * 5 % logKey2 != 0 ? LiveStreamRecorderBase$1.regionMatches(84, "") : "", 3 * 29) + decoded + "");
						} else {
							try {
								decoded = new String(Base64.decode(decodedSplit[0]));
								int logKey = CommandInterfaceRequestEncoder$1.replace();
								int logKey2 = CommandInterfaceRequestEncoder$1.replace();
								WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace(logKey * 4 % logKey != 0 ? LiveStreamRecorderBase$1.regionMatches(15, "") : "", 13 * 7) + inboundRequest.getHostPort().getPort() + CommandInterfaceRequestEncoder$1.replace(logKey2 * 3 % logKey2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 49) : "", 32 + 58) + decoded + "");
							} catch (Exception ignore) {}
						}
					} catch (Exception ignore) {}
				}
			}
			
			// Without a response session the chunk is dropped, and the connection's existing
			// leftover is left untouched.
			if (responseSession != null) {
				
				byte[] body = inboundRequest.getBody().array();
				int headerSize = 0;
				// For a POST this count includes the header bytes, which are subtracted below once
				// the header length is known.
				int contentLength = inboundRequest.getContentLength();				
				
				if (verboseLogging) {
					try {
						int splitKey = CommandInterfaceRequestEncoder$1.replace();
						String[] split = new String(body).split(CommandInterfaceRequestEncoder$1.replace(splitKey * 3 % splitKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(73, ""), 30 + 22));
						if (split.length > 1) {
							int logKey = CommandInterfaceRequestEncoder$1.replace();
							int logKey2 = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace(logKey * 2 % logKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, ""), 39 - 11) + inboundRequest.getHostPort().getPort() + CommandInterfaceRequestEncoder$1.replace(logKey2 * 4 % logKey2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : "", 18 - 1) + split[0] + "");
						}
					} catch (Exception ignore) {}
				}

				if (isPost) {
		            int[] headerInfo = RTSPRequestMessage.quickParseHeader(body, 0, body.length);
		            if (headerInfo != null) {
		            	headerSize = headerInfo[0];
		            	contentLength -= headerSize;
		            }
				}
				
				// Rejects counts that would read outside body. For example, a body of 50 bytes
				// with a 40-byte header and content length 20 returns here, because 20 > 50 - 40.
				if (contentLength < 0 || headerSize < 0 || headerSize > body.length || contentLength > body.length - headerSize)
					return;
				
				// Leftover 2 bytes plus content 10 gives a 12-byte body; headerSize becomes 0
				// because the merged array has no header in front.
				if (megaSplitSession.leftover != null) {
					byte[] newBody = new byte[megaSplitSession.leftover.length + contentLength];
					int offset = 0;		            
					System.arraycopy(megaSplitSession.leftover, 0, newBody, offset, megaSplitSession.leftover.length);
					offset += megaSplitSession.leftover.length;
					System.arraycopy(body, headerSize, newBody, offset, contentLength);
					offset += contentLength;
					body = newBody;
					headerSize = 0;
					contentLength = offset;						
					megaSplitSession.leftover = null;
				} 		            
	
				if (contentLength > 0) 
				{
					// Base64 decodes in 4-character groups, so 14 characters give length 12 and
					// the last 2 are not decoded this time.
					int length = contentLength - (contentLength % 4);
					// A length of 0 means only 1 to 3 characters are present; the else branch
					// keeps them as leftover.
					if (length > 0) {						
						byte[] decoded = null;
						try {
							// A decode failure is logged and leaves decoded null, so nothing below
							// runs for this chunk.
							decoded = Base64.decode(new String(body,headerSize,length));
						} catch (Exception e) {
							int logKey = CommandInterfaceRequestEncoder$1.replace();
							int logKey2 = CommandInterfaceRequestEncoder$1.replace();
		        			WMSLoggerFactory.getLogger(null).warn(CommandInterfaceRequestEncoder$1.replace(logKey * 5 % logKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(59, ""), 39 + 90) + sessionId + CommandInterfaceRequestEncoder$1.replace(logKey2 * 3 % logKey2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(75, ""), 1457 / 229), e);
						}
						
						if (decoded != null) {
		        			int offset = 0;
		    	            int size = decoded.length;
		    	            boolean hasFullRequest = false;
		    	            // The request is complete when the decoded bytes cover header length
		    	            // plus the value at index 1; length is then trimmed to exactly that
		    	            // sum.
		    	            int[] headerSizeExclusiveHeader = RTSPRequestMessage.quickParseHeader(decoded, offset, size);
		    	            if (headerSizeExclusiveHeader != null && size >= headerSizeExclusiveHeader[0] + headerSizeExclusiveHeader[1]) {
		    	            	// full request is included in decoded data, so remove any additional bytes from decoding
		    	            	length = (headerSizeExclusiveHeader[0] + headerSizeExclusiveHeader[1]);
		    	            	hasFullRequest = true;
		    	            }
		    	            		
		    	            // An incomplete request keeps the whole merged chunk, including any
		    	            // characters past length, so the next call decodes it all again from
		    	            // the start.
		    	            if (!hasFullRequest) {
		    	            	int printKey = CommandInterfaceRequestEncoder$1.replace();
		    	            	System.out.println(CommandInterfaceRequestEncoder$1.replace(printKey * 3 % printKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 114), 675 / 197) + contentLength);
		    					megaSplitSession.leftover = new byte[contentLength];
		    					System.arraycopy(body, headerSize, megaSplitSession.leftover, 0, megaSplitSession.leftover.length);
		    	            } else {
		    					// base64-encoded length of the full request, used to clip leftover data
		    					int decodedLength = length/3*4 + ((length%3>0) ? 4 : 0);
		    					if (decodedLength < contentLength) {
	    		    				megaSplitSession.leftover = new byte[contentLength-decodedLength];
	    		    				System.arraycopy(body, headerSize+decodedLength, megaSplitSession.leftover, 0, megaSplitSession.leftover.length);
		    					}
		    		        	try {
				        			IVHost vhost = rtpContext.getVHost();
				            		if (verboseLogging) {
				            			int logKey = CommandInterfaceRequestEncoder$1.replace();
				            			int logKey2 = CommandInterfaceRequestEncoder$1.replace();
					        			WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace(logKey * 2 % logKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 62), 469 / 150) + inboundRequest.getHostPort().getPort() + CommandInterfaceRequestEncoder$1.replace(logKey2 * 3 % logKey2 != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 57 * 57) + new String(decoded) + "");
				            		}
				            		
				            		int attributeKey = CommandInterfaceRequestEncoder$1.replace();
				            		// The session info comes from the response connection, not the
				            		// request connection, so state changed by decodeMessage ends
				            		// up on the response side.
				            		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) responseSession.getAttribute(CommandInterfaceRequestEncoder$1.replace(attributeKey * 5 % attributeKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "", 57 * 49));
				        			RtmpRequestMessage rtpRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
				        			rtpRequest.setVHost(vhost);
				        			// Only the complete request is wrapped, without any decoded
				        			// bytes that follow it.
				        			rtpRequest.setBody(ByteBuffer.wrap(decoded,0,length));
				        			
				        			// Responses to the decoded request are written on the response
				        			// connection passed here.
				        			RTSPRequestAdapter.decodeMessage(this.responseSession, rtpRequest, outboundResponse);
				        			
				        			String repsonseRTSPSessionId = sessionInfo.getRTSPSessionId();	       
				        			// Only the first non-null id is kept; later changes in the
				        			// session info are ignored.
				        			if (this.rtspSessionId == null && repsonseRTSPSessionId != null) {
				        				this.rtspSessionId = repsonseRTSPSessionId;
				        			}
	    		        		} catch(Exception e) {
	    		        			int logKey = CommandInterfaceRequestEncoder$1.replace();
	    		        			int logKey2 = CommandInterfaceRequestEncoder$1.replace();
	    		        			WMSLoggerFactory.getLogger(null).warn(CommandInterfaceRequestEncoder$1.replace(logKey * 2 % logKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, ""), 808 / 142) + sessionId + CommandInterfaceRequestEncoder$1.replace(logKey2 * 3 % logKey2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 62) : "", 107 + 93), e);
	    		        		}
		    	            }
						}
					} else {
						// too few bytes to decode: keep them for the next chunk
						megaSplitSession.leftover = new byte[contentLength];
						// The chunk is copied from headerSize, which is 0 when leftover was merged
						// in above.
						System.arraycopy(body, headerSize, megaSplitSession.leftover, 0, contentLength);
					}
				}
			}
		}
	}
	
	/**
	 * Idle events are forwarded only while a response session is attached; otherwise nothing
	 * happens.
	 */
	public void handleIdle(IoSession requestSession, RtmpRequestMessage inboundRequest, RtmpResponseMessage outboundResponse) {
        
		synchronized (lock) {
			if (responseSession != null) {
				RTSPRequestAdapter.handleIdle(responseSession, inboundRequest, outboundResponse);
			}
		}
	}
	
	/**
	 * Returns -1 until the response session has been closed through closeSessionGET.
	 */
	public long getCloseTime()
	{
		long ret = -1;
		synchronized(lock)
		{
			ret = closeTime;
		}
		return ret;
	}
	
	/**
	 * Acts only when the given connection is the current response session, so closing some other
	 * connection just logs matched as false. The RTP session is found under the lock but shut down
	 * after it is released.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean matched = false;
		
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{			
			if (responseSession == session)
			{
				// Without a learned session id, no RTP session is looked up and none is shut down.
				if (rtspSessionId != null) {
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				matched = true;
				closeTime = System.currentTimeMillis();
			}
		}

		// A shutdown failure is logged and does not stop the final log line.
		try {
			if (rtpSessions != null && rtpSession != null) {
				if (rtpSession.isConnected())
					rtpContext.shutdownRTPSession(rtpSession);
			}
		} catch(Exception e) {
			int logKey = LiveStreamRecorderBase$1.regionMatches();
			int logKey2 = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(null).error(LiveStreamRecorderBase$1.regionMatches(-30 - 62, logKey * 2 % logKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14)) + sessionId + LiveStreamRecorderBase$1.regionMatches(-3 - 24, logKey2 * 2 % logKey2 != 0 ? LiveStreamRecorderBase$1.regionMatches(29, "") : ""), e);
		}

		int logKey = LiveStreamRecorderBase$1.regionMatches();
		int logKey2 = LiveStreamRecorderBase$1.regionMatches();
		int logKey3 = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBase$1.regionMatches(37 - 57, logKey * 4 % logKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, "")) + 
				(responseSession!=null ? responseSession.getLocalAddress().toString() : "") + LiveStreamRecorderBase$1.regionMatches(279 / 41, logKey2 * 5 % logKey2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117, "")) + 
				sessionId + LiveStreamRecorderBase$1.regionMatches(105 - 51, logKey3 * 2 % logKey3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 9)) + matched);
		
	}

	/**
	 * Removing the entry also discards any pending leftover for that connection; the log records
	 * whether an entry was found.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session) {
		
		RequestSession detachedRequestSession = null;
		synchronized(lock) {			
			detachedRequestSession = requestSessions.remove(session);
		}
		
		int logKey = CommandInterfaceRequestEncoder$1.replace();
		int logKey2 = CommandInterfaceRequestEncoder$1.replace();
		int logKey3 = CommandInterfaceRequestEncoder$1.replace();
		WMSLoggerFactory.getLogger(null).info(CommandInterfaceRequestEncoder$1.replace(logKey * 4 % logKey != 0 ? LiveStreamRecorderBase$1.regionMatches(64, "") : "", 5 * 63) + (responseSession != null ? responseSession.getLocalAddress().toString() : "") + CommandInterfaceRequestEncoder$1.replace(logKey2 * 2 % logKey2 != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : "", 9 * 55) + sessionId + CommandInterfaceRequestEncoder$1.replace(logKey3 * 4 % logKey3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, ""), 503 / 101) + (detachedRequestSession != null));
	}

	/**
	 * Copies the map under the lock and closes outside it; the map itself is not changed here.
	 */
	public void closeAllPOSTSessions() {
		List<RequestSession> requestSessionList = new ArrayList<RequestSession>();
		synchronized (lock) {
			requestSessionList.addAll(requestSessions.values());
		}
		// A failure to close one connection is logged and the loop moves on to the next.
		for (RequestSession rs : requestSessionList) {
			try {
				rs.session.close();
			} catch (Exception e) {
				int logKey = CommandInterfaceRequestEncoder$1.replace();
				int logKey2 = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(null).error(CommandInterfaceRequestEncoder$1.replace(logKey * 3 % logKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 108) : "", 559 / 91) + sessionId + CommandInterfaceRequestEncoder$1.replace(logKey2 * 4 % logKey2 != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : "", 9 * 39), e);
			}
		}
	}
	
	/**
	 * Forgets all connections without closing any of them, and leaves rtspSessionId and closeTime
	 * as they were.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
            requestSessions.clear();
			responseSession = null;
		}
		
		int logKey = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.getLogger(null).info(LiveStreamRecorderBase$1.regionMatches(46 - 20, logKey * 4 % logKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90)) + sessionId + "");
	}
	
}
