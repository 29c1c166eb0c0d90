/*
 * Turns bytes read from a MINA IoSession into SIP requests and answers them. service first retries
 * any request left pending on the RtmpSessionInfo, then either runs idle handling or runs
 * decodeMessage, which splits the bytes into $-prefixed interleaved frames and SIP messages and
 * keeps any incomplete tail as leftover for the next call. Each SIP message goes through
 * handleMessage. It binds the message to an RTPSession through getSession, which creates the
 * session under the vhost application lock and registers it with the application's connection
 * counter. It then authenticates the message, routes it by method number to SIPCore and serializes
 * the collected responses into the RtmpResponseMessage. handleIdle closes connections whose
 * pending writes are too large, and closeSession shuts down the RTP session recorded on an
 * IoSession.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * All members are static, so no state lives in this class; per-connection state is kept on
 * RtmpSessionInfo and in the vhost's RTPSessions, which is why calls on the same connection must
 * see the same session info.
 */
public class SIPRequestAdapter {
	
	/**
	 * Looks up the RTP session whose id is stored on the request's RtmpSessionInfo, returning null
	 * as soon as the vhost, RTP context, session list, session info or id is missing; it never
	 * creates a session, so handleIdle cannot bring a session into existence.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequestMessage)
	{
		RTPSession rtspSession = null;
		IVHost vhost = rtmpRequestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					
					// sessionId was just set to null, so this branch runs on every call and the id
					// comes only from the session info.
					if (sessionId == null )
					{
				    	RtmpSessionInfo wmsSessionInfo = rtmpRequestMessage.getSessionInfo();
				    	if (wmsSessionInfo != null)
				    		sessionId = wmsSessionInfo.getRTSPSessionId();
				    }
					
				       
			        if (sessionId != null)
			        	rtspSession = rtpSessions.getSession(sessionId);

			    }
			}
		}
		
		return rtspSession;
	}

	/**
	 * Resolves the session id from the message's own session id first, then from a header; an id
	 * not found in RTPSessions is dropped. When createIfMissing is set and no live session was
	 * found, a new session is built, counted and registered. Unlike getSessionNoCreate, this
	 * expects the vhost and its RTP context to be non-null.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage sipRequestMessage, boolean createIfMissing) {
		RTPSession rtspSession = null;
		
		RtmpSessionInfo wmsSessionInfo = sipRequestMessage.getWMSSessionInfo();
		IVHost vhost = sipRequestMessage.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions(); 
	    String sessionId = null;
	    // Stays true unless the message already carried a session id; only then is the resolved or
	    // newly created id written back onto the message at the end, so an id taken from the
	    // header or freshly generated becomes the message's session id.
	    boolean getSessionForStartMP3Stream = true;
	   		   
	    if (sessionId == null)
	    {
	    	sessionId = sipRequestMessage.getSessionId();
	    	if (sessionId != null)
	    		getSessionForStartMP3Stream = false;
	    }
	    
	    if (sessionId == null)
	    {
	    	sessionId = sipRequestMessage.getHeader(Base64.endsWith(-25-39,""));
	    }
	    
	    if (sessionId != null)
	    {
	    	// A stale id that RTPSessions no longer knows is treated as absent, so with
	    	// createIfMissing a new session replaces it instead of returning null.
	    	rtspSession = rtpSessions.getSession(sessionId);
			if (rtspSession == null)
				sessionId = null;
	    }
	    
	    if (sessionId == null && createIfMissing)
	    {
	    	// The application and instance names used for the lookup below come from the parsed
	    	// request URL.
	    	SIPUrl sipUrlObj = SIPRequestAdapter.getSIPUrl(sipRequestMessage, false);
	    	
		       
	     
	            String appName = sipUrlObj.getAppName();
	            String appInstanceName = sipUrlObj.getAppInstanceName();
	            
                IApplicationInstance appInstance = null;
                IAuthenticateSIP playBasicAuth = null;
                IAuthenticateSIP publishBasicAuth = null;
		        WMSReadWriteLock vhostlock = vhost.getApplicationLock();
				// The write lock covers only the application lookup and is released in finally; an
				// exception is logged and leaves appInstance null, which means no session is
				// created for this request.
				vhostlock.writeLock().lock();
		        try {
		        	IApplication application = vhost.getApplication(appName);
		            if (application != null)
		            	appInstance = application.getAppInstance(appInstanceName);
		            else
		                WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.concat("", 5 * 3)+appName+JSON.concat("", 17 * 63));
			    }
			    catch(Exception e) {
			    	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(-5 - -63, "")+e.toString());
			    }
                finally
                {
		        	vhostlock.writeLock().unlock();	
                }
		      
                if(appInstance != null){
                	// The per-application property overrides the request timeout, with the current
                	// session-info value as the default; it is stored back so service uses it when
                	// deciding whether a pending request has timed out.
                	int rtspRequestTimeout = appInstance.getRTPProperties().getPropertyInt(JSON.concat("", 40 - 10), wmsSessionInfo.getRTSPRequestTimeout()); 
                	wmsSessionInfo.setRTSPRequestTimeout(rtspRequestTimeout);
                	
                    String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
                    String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
                    // Handlers are only built when both publish and play methods are configured;
                    // otherwise both stay null, getAuthenticator returns null and handleMessage
                    // answers every non-OPTIONS request with 403.
                    if(publishAuthenticationMethod != null && playAuthenticationMethod != null){
                    	
                    	IAuthenticate basicAuth = null;
                    	
            			// With equal methods one authenticator instance serves both play and
            			// publish; with different methods each is created separately and kept only
            			// if it implements IAuthenticateSIP.
            			if (publishAuthenticationMethod.equals(playAuthenticationMethod))
            			{
            				basicAuth = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
            				if (basicAuth != null) 
            					playBasicAuth = publishBasicAuth = (IAuthenticateSIP)basicAuth;
            			}
            			else
            			{
            				basicAuth = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
            				if (basicAuth != null && basicAuth instanceof IAuthenticateSIP)
            					publishBasicAuth = (IAuthenticateSIP)basicAuth; 
            				basicAuth = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
            				if (basicAuth != null && basicAuth instanceof IAuthenticateSIP)
            					playBasicAuth = (IAuthenticateSIP)basicAuth; 
            			}
                    }
                	
                }
	            
		    	if (appInstance != null)
		    	{
	                sessionId = rtpSessions.getNextSessionId();
	                rtspSession = new RTPSession(sessionId);
	                
                    rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.concat("", 3 * 35), rtspSession.isDebugRTSPSession()));

	                rtspSession.setRTSPTunnelingSessionId(wmsSessionInfo.getRTSPTunnelingSessionId());
	                
                	rtspSession.setAppInstance(appInstance);
					// validateConnection returns null when the connection counter refuses the new
					// connection; the session is then marked invalid and disconnected and recorded
					// as rejected with code 0, otherwise it is checked, accepted and marked
					// connected. Both branches end in verifyKeyWithDetail, which stops the process
					// on a mismatch.
					byte[] key1 = validateConnection(appInstance, rtspSession);
					
					if(key1 == null){
						rtspSession.setSessionValid(false);
						byte[] key = rejectConnection3(appInstance, rtspSession, 0);
						rtspSession.setConnected(false);
					    verifyKeyWithDetail(key);
					}
					else{
						verifyKey(key1);
						byte[] key = acceptConnection3(appInstance, rtspSession);
						rtspSession.setConnected(true);
					    verifyKeyWithDetail(key);
					}

				    // The referrer comes from one header, with a second header as fallback when
				    // the first is absent.
				    String referrerStr = sipRequestMessage.getHeader(Base64.endsWith(345 / 76,""));
				    if (referrerStr == null)
				    	referrerStr = sipRequestMessage.getHeader(JSON.concat("", 564 / 102));
	                rtspSession.setReferrer(referrerStr);
                	
                	String reqHost = null;
                	// The port stays 554 unless the parsed URI reports a positive port.
                	int reqPort = 554;
                	String reqQueryStr = null;

				    URI uri = null;
				    String reqAction = sipRequestMessage.getHeader(Base64.endsWith(974 / 220,""));
			        String uriString = reqAction;
			        if (uriString != null)
			        {
			            int p = uriString.indexOf("");
			            if (p >= 0)
			            	uriString = uriString.substring(0, p);
			        }

					// Parsing is tried only when the header contains the marker string; a parse
					// failure is swallowed and leaves uri null, so the query falls back to the
					// plain string handling below.
					if (reqAction != null && reqAction.indexOf(JSON.concat("", 33 * 25)) >= 0)
					{
					    try
					    {
					        uri = new URI(reqAction);
					    }
					    catch (Exception ex)
					    {
					    }
					}
					
					if (uri != null)
					{
	                    if (uri.getHost() != null)
	                    	reqHost = uri.getHost();
						if (uri.getPort() > 0)
							reqPort = uri.getPort();
	                    if (uri.getQuery() != null)
	                    	reqQueryStr = uri.getQuery();
					}
					else if (reqAction != null)
					{
					    int p = reqAction.indexOf("");
					    if (p >= 0)
					    {
					    	reqQueryStr = reqAction.substring(p+1);
					    }
					}
					
                	rtspSession.setUri(uriString);
                	rtspSession.setServerIp(reqHost);
                	rtspSession.setServerPort(reqPort);
                	rtspSession.setQueryStr(reqQueryStr);

				    rtspSession.setUserAgent(sipRequestMessage.getHeader(JSON.concat("", 17 + 90)));
				    
				    rtspSession.setCookieStr(sipRequestMessage.getHeader(JSON.concat("", 38 - 29)));
				    
                    rtspSession.setAuthenticatePublishHandler((IAuthenticateRTSP)publishBasicAuth);
                    rtspSession.setAuthenticatePlayHandler((IAuthenticateRTSP)playBasicAuth);

                    if(appInstance==null){
                    	rtspSession.setSessionValid(false);
                    }

	             	rtspSession.setIp(sipRequestMessage.getIp());
	             	// The write listener is attached and the session fully filled in before it is
	             	// added to RTPSessions and listeners are notified, so nothing observes a
	             	// half-built session.
	             	WriteListenerFilter.addWriteListener(session, rtspSession.getRTPWriteListener());
	             	rtpSessions.addSession(rtspSession);
                	rtpSessions.notifySessionCreate(appInstance,rtspSession);
		    		
		    	}

	     
	    
	    
	    }
	    
	    // if created store sessionid
	    if (sessionId != null && getSessionForStartMP3Stream)
	    {
	    	sipRequestMessage.setSessionId(sessionId);
	    }
	    
	    // touch runs for found and newly created sessions alike, refreshing the session's activity
	    // on every request that resolves one.
	    if (rtspSession != null)
			rtspSession.touch();
		
		return rtspSession;
	}

	/**
	 * Returns the input unchanged if decoding throws, after logging the value and error under the
	 * HTTPStreamerUtils logger.
	 */
	public static String urlDecode(String value)
	{
	    String decodedValue = value;
	    
	    try
	    {
	        decodedValue = java.net.URLDecoder.decode(decodedValue,Base64.endsWith(987 / 155,""));
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(-16 - -62,"")+value+Base64.endsWith(50 - 20,"")+e.toString());
	    }

	    return decodedValue;
	}

	/**
	 * Encodes the value, then applies four fixed string replacements to the result; on any
	 * exception the original value is returned unchanged.
	 */
	public static String urlEncode(String value)
	{
	    String encodedValue = value;

	    try
	    {
	        encodedValue = java.net.URLEncoder.encode(value,Base64.endsWith(57 - -35,""));
	        encodedValue = encodedValue.replace(JSON.concat("", 394 / 78),"").replace(Base64.endsWith(23 + 2,""),"");
	        encodedValue = encodedValue.replace(Base64.endsWith(61 * 59,""),"").replace(Base64.endsWith(30 + 10,""),"");
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 794 / 245)+value+Base64.endsWith(23 * 53,"")+e.toString());
	    }
	    
	    return encodedValue;
	}
    
	/**
	 * Builds a SIPUrl from a request header, passing usePath through; returns null with a warning
	 * when the header is missing, and null with a warning and stack trace when SIPUrl construction
	 * throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipRequestMessage, boolean usePath)
    {
		SIPUrl sipUrl = null;
		
        try
        {
        	String fullUrl = sipRequestMessage.getHeader(JSON.concat("", -65 - 62));
        	
            if (fullUrl == null)
            {
                WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.endsWith(143 / 45,""));
            	
            }
            else
                sipUrl = new SIPUrl(fullUrl, usePath);   
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.endsWith(39 * 9,"")+e.toString());
			e.printStackTrace();
        }
        
        return sipUrl;
    }

	/**
	 * A pending request is retried first and counts as timed out once its age exceeds the
	 * session's request timeout. For example, created 5000 ms ago with a 3000 ms timeout it is
	 * timed out, and handleMessage receives that as lastDefer. Type 3 runs idle handling, type 2
	 * decodes data, and other types do nothing.
	 */
	public static void service(IoSession session, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage) {
		
    	RtmpSessionInfo wmsSessionInfo = rtmpRequestMessage.getSessionInfo();
    	int rtspRequestTimout = wmsSessionInfo.getRTSPRequestTimeout();
		RtmpRequestMessage pendingRequestMessage = wmsSessionInfo.getAndClearPendingRequest();
		boolean defer = false;

		if (pendingRequestMessage != null)
		{
			boolean timedOut = false;
			if (System.currentTimeMillis() - pendingRequestMessage.getCreateTime() > rtspRequestTimout)
				timedOut = true;
	    	// The retried body is bounded by the buffer's array offset and limit, so only that
	    	// pending request's bytes are handled again.
	    	defer = handleMessage(session, pendingRequestMessage, rtmpResponseMessage, true, timedOut, pendingRequestMessage.getBody().array(), pendingRequestMessage.getBody().arrayOffset(), pendingRequestMessage.getBody().limit());

			// while the pending request waits again, the new data waits with it as leftover
			if(defer && rtmpRequestMessage.getType() == 2)
			{
				int leftoverBufferLen = 0;
				RtmpLeftover rtspLeftover = null;
				
		    	// Only the first leftover is read before the list is cleared; it is placed ahead
		    	// of the new bytes so arrival order is kept. For example, a 10-byte leftover and
		    	// 30 new bytes become one 40-byte leftover.
		    	if (wmsSessionInfo.isLeftover())
		    	{
		    		rtspLeftover = (RtmpLeftover)wmsSessionInfo.getLeftovers().get(0);
		    		leftoverBufferLen = rtspLeftover.len;
		    		wmsSessionInfo.clearLeftover();
		    	}
				
		    	byte[] mergeBuffer = rtmpRequestMessage.getBody().array();
		    	int mergeBufferLength = rtmpRequestMessage.getBody().limit();

		    	int offset = 0;
		    	
		    	byte[] requestBuffer = new byte[leftoverBufferLen+mergeBufferLength];

		    	if(rtspLeftover != null)
		    	{
		    		System.arraycopy(rtspLeftover.buffer, rtspLeftover.offset, requestBuffer, offset, rtspLeftover.len);
		    		offset += rtspLeftover.len;
		    	}
		    	
		    	System.arraycopy(mergeBuffer, 0, requestBuffer, offset, mergeBufferLength);

				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = requestBuffer;
				leftover.offset = 0;
				leftover.len = requestBuffer.length;
				wmsSessionInfo.addLeftover(leftover);
			}
		}

		// When the pending request was deferred again, neither idle handling nor decoding runs;
		// type 2 data has already been saved as leftover above.
		if (!defer)
		{
			int protocol = rtmpRequestMessage.getProtocol();
			switch(rtmpRequestMessage.getType())
			{
			case 3:
				handleIdle(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			case 2:
				decodeMessage(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			}
		}
	}

	/**
	 * Prepends any leftover to the new bytes, then consumes complete interleaved frames and SIP
	 * messages from the front. It stops at the first incomplete unit or after a deferred message,
	 * and saves whatever remains as the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage) {

		RtmpSessionInfo wmsSessionInfo = rtmpRequestMessage.getSessionInfo();
		byte buffer[] = rtmpRequestMessage.getBody().array();
		int bufferLen = rtmpRequestMessage.getBody().limit();
		int offset = 0;
		
		if (wmsSessionInfo.isLeftover())
    	{
    		RtmpLeftover rtspLeftover = (RtmpLeftover)wmsSessionInfo.getLeftovers().get(0);
    		wmsSessionInfo.clearLeftover();
    		
    		int leftoverBufferLen = rtspLeftover.len;
	    	int mergeBufferLength = bufferLen;

    		bufferLen = leftoverBufferLen+mergeBufferLength;
	    	byte[] requestBuffer = new byte[bufferLen];
	    	System.arraycopy(rtspLeftover.buffer, rtspLeftover.offset, requestBuffer, 0, leftoverBufferLen);
	    	System.arraycopy(buffer, 0, requestBuffer, leftoverBufferLen, mergeBufferLength);
	    	buffer = requestBuffer;
    	}

		while(true)
		{
			if (buffer[offset] == (byte)0x24)
			{
				if (bufferLen-offset < 4)
					break;
				// An interleaved frame is a 4-byte header holding 0x24, a channel byte and a
				// big-endian 16-bit length, followed by the payload. For example, length bytes
				// 0x01 0x2C give 300, so the frame needs 304 bytes before it is consumed.
				int interleaveLen = ((buffer[offset+2]&0xff)<<8)+((buffer[offset+3]&0xff));
				if (bufferLen-offset < 4+interleaveLen)
				{
					break;
				}

				// interleaved rtp packet detected
				IRTPMessageHandler rtpMessageHandler = wmsSessionInfo.getRTPInterleaveHandler((int)(buffer[offset+1]&0xff));
				// The channel byte selects the handler; frames on channels with no handler are
				// skipped but still consumed.
				if (rtpMessageHandler != null)
				{
					rtpMessageHandler.handleMessage(null, buffer, offset+4, interleaveLen);
				}
				offset += 4+interleaveLen;
			}
			else
			{
				// A null result means no complete header is available yet; the sum of the two
				// returned values is used as the whole message length, and the loop waits for more
				// data until that many bytes are present.
				int result[] = SIPRequestMessage.quickParseHeader(buffer, offset, bufferLen-offset);
				if (result == null)
					break;
				if (bufferLen-offset < result[0] + result[1])
					break;
				boolean defer = handleMessage(session, rtmpRequestMessage, rtmpResponseMessage, false, false, buffer, offset, result[0] + result[1]);
				offset += result[0] + result[1];
				// After a deferred message the loop stops, so later messages in the buffer stay in
				// the leftover and are handled only after the pending request completes.
				if (defer)
					break;
			}
			if (offset >= bufferLen)
				break;
		}
		
		if (offset < bufferLen)
		{
	    	// The unconsumed tail is copied into its own array so the leftover does not depend on
	    	// the request buffer being left unchanged.
	    	byte [] requestBuffer = new byte[bufferLen-offset];
	    	System.arraycopy(buffer, offset, requestBuffer, 0, bufferLen-offset);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = requestBuffer;
			leftover.offset = 0;
			leftover.len = requestBuffer.length;
			wmsSessionInfo.addLeftover(leftover);
		}	
	}
	
	/**
	 * Returns true only when the request asked to be deferred; a clone of exactly these bytes is
	 * then stored as the session's pending request. Any exception is logged and the method returns
	 * the defer value reached so far. Method 4 skips authentication and never creates a session.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage, boolean wasDefered, boolean lastDefer, byte buffer[], int offset, int len) {
		
		boolean defer = false;
		
		SIPRequestMessage sipRequestMessage = new SIPRequestMessage(rtmpRequestMessage, buffer, offset, len);
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(rtmpResponseMessage);
		sipRequestMessage.setLastDefer(lastDefer);
		
		try
		{
		int method = sipRequestMessage.getMethod();
		
		// A session is created for every method except 4, which may run with a null session.
		RTPSession rtspSession = getSession(session, sipRequestMessage, method != 4);

		if (rtspSession != null && rtspSession.isDebugRTSPSession())
	    	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.concat("", 23 * 17)+sipRequestMessage.toString());
	    	
		if (method == 4)
		{
			if (rtspSession != null)
			{
				RTPStream rtspStream = rtspSession.getRTSPStream();
				if (rtspStream != null)
					rtspStream.touch();
			}
			
			SIPCore.options(rtspSession, sipRequestMessage, sipResponseMessages);
		}
		else
		{
			// With no authenticator, a 403 response carrying the request's CSeq and method is
			// queued and dispatch is skipped.
			IAuthenticateSIP authHandler = getAuthenticator(rtspSession, method);
	
			boolean allow = false;
			
			if (authHandler != null)
			{
				allow = authHandler.authenticateSIP(rtspSession, sipRequestMessage, sipResponseMessages);
			}
			else
			{
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				SIPStatics.setStatus(requestStatus, 403);
				SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
				sipResponseMessage.setResponseCode(requestStatus.getResponseCode());
				sipResponseMessage.setResponseMessage(requestStatus.getResponseMessage());
				sipResponseMessage.setCSeq(sipRequestMessage.getCSeq(),sipRequestMessage.getMethodString());
				sipResponseMessages.addMessage(sipResponseMessage);
				allow = false;
			}
			
			if (allow)
			{
			    // The connect log entry is written once per session; the logging values are filled
			    // in just for that call and cleared afterwards.
			    if(!rtspSession.isLoggedConnect()){
				    rtspSession.updateLoggingValues();
				    WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, Base64.endsWith(9 - 13,""),"", 200, rtspSession.getSessionId());
				    rtspSession.clearLoggingValues();
				    rtspSession.setLoggedConnect(true);
				    
			    }

				
				// The worker thread's application instance is set before dispatch, so the SIPCore
				// handler runs in that application's context.
				setThreadContext(rtspSession.getAppInstance());

				if (rtspSession != null)
				{
					RTPStream rtspStream = rtspSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
		
				// Method 0 only logs a warning, and numbers not listed here produce no response
				// from this method.
				switch(method)
				{
					case 0 :
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.endsWith(-9 - -47,"")+sipRequestMessage.getMethodString());
						break;
					case 2 :
						SIPCore.ack(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 5 :
						SIPCore.bye(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 3 :
						SIPCore.cancel(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 10 :
						SIPCore.info(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 1 :
						SIPCore.invite(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 8 :
						SIPCore.message(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 7 :
						SIPCore.notify(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 4 :
						SIPCore.options(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 6 :
						SIPCore.refer(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 11 :
						SIPCore.register(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
					case 9 :
						SIPCore.subscribe(rtspSession, sipRequestMessage, sipResponseMessages);
						break;
				}
			}
		}
		
		// Deferring takes precedence: any responses already collected are not serialized while the
		// request waits to be retried.
		if (sipRequestMessage.isDefer())
		{
			rtmpRequestMessage.getSessionInfo().setPendingRequest(rtmpRequestMessage.clone(buffer, offset, len));
			defer = true;
			if (rtspSession != null && rtspSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.concat("", -8 - 41));
		}
		else if (sipResponseMessages.getMessageCount() > 0)
		{
			if (rtspSession != null && rtspSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.endsWith(122 - 32,"")+sipResponseMessages.toString());
			sipResponseMessages.serialize();
		}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.concat("", 25 * 51)+e.toString());
			e.printStackTrace();
		}
		
		return defer;
	}

	/**
	 * Has no effect when the current thread is not a VHostWorkerThread.
	 */
	public static void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread curWorker = (VHostWorkerThread)Thread.currentThread(); 
			curWorker.setAppInstance(appInstance);
		}
	}

	/**
	 * Acts only on valid sessions that have a stream with a media stream. The connection is closed
	 * when the session is marked for client shutdown, or when scheduled write bytes exceed a
	 * positive maximum. For example, a maximum of 100000 with 150000 bytes pending closes it,
	 * while a maximum of 0 disables the byte check.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage) {

		RTPSession rtspSession = getSessionNoCreate(rtmpRequestMessage);
	    
        if (rtspSession != null && rtspSession.isSessionValid())
	    {
	    	RTPStream rtspStream = rtspSession.getRTSPStream();

	    	if (rtspStream != null)
	    	{
		    	IMediaStream stream = rtspStream.getStream();
		    	if (stream != null)
		    	{
				    boolean closeSession = false;
				    int rtspMaxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
				    boolean checkBytesPending = rtspSession.isShutdownClient();
				    if (checkBytesPending || rtspMaxPendingWriteBytes > 0)
				    {
				    	int bytesPending = session.getScheduledWriteBytes();
				    	if (checkBytesPending || bytesPending > rtspMaxPendingWriteBytes)
				    	{
							{
								closeSession = true;
								String streamName = "";
								IApplicationInstance appInstance = rtspStream.getAppInstance();
								if (appInstance != null)
									streamName += appInstance.getContextStr()+"";
								streamName += stream.getName();

								if (checkBytesPending)
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.endsWith(29 * 61,"")+rtspStream.getSession().getSessionId()+""+streamName+JSON.concat("", 62 - -19));
				
								if (bytesPending > rtspMaxPendingWriteBytes)
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.concat("", 1 - 15)+rtspStream.getSession().getSessionId()+""+streamName+Base64.endsWith(115 - 33,"")+bytesPending+""+rtspMaxPendingWriteBytes);
								try
								{
									// A failure to close is logged and the tunneling cleanup below
									// still runs.
									session.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(59 - -15,"")+e.toString());
								}

								// When the session came through a tunnel, the tunnel's POST
								// sessions are closed as well, so the tunnel does not outlive the
								// closed connection.
								String tunnelSessionId = rtspSession.getRTSPTunnelingSessionId();
								if (tunnelSessionId != null)
								{
									RTSPTunnelingSession rtspTunnelSession = rtspSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
									
									if (rtspTunnelSession != null)
									{
										rtspTunnelSession.closeAllPOSTSessions();
									}
								}
							}
				    	}
				    }	
				    if (!closeSession)
				    {
				    	// The session's write listener is attached to this response before idle
				    	// processing, so writes produced by rtspStream.idle are tracked by the
				    	// session.
				    	rtmpResponseMessage.addResponseListener(rtspSession.getRTPWriteListener());
			    		rtspStream.idle(session, rtmpResponseMessage);
				    	
						WMSProperties streamProps = stream.getProperties();
				    	// When the boolean stream property is set, a SIP response with CSeq -1 is
				    	// sent at most once every 10 seconds, and the first idle call only records
				    	// the time. For example, with the last send at 1000 ms, a call at 9000
				    	// does nothing and a call at 11000 sends and stores 11000.
				    	if (streamProps.getPropertyBoolean(JSON.concat("", 53 * 29), false))
				    	{
							long curTime = System.currentTimeMillis();
							Long lastSentVal = streamProps.getPropertyLong(JSON.concat("", -22 - -44), -1);
							if (lastSentVal.longValue() == -1)
							{
								streamProps.setProperty(Base64.endsWith(-32 - -7,""), new Long(curTime));
							}
							else if (curTime - lastSentVal.longValue() >= 10*1000)
							{
								streamProps.setProperty(JSON.concat("", 37 + 121), new Long(curTime));
								
					    		try
					    		{			
					        		SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
					        		sipResponseMessage.setCSeq(-1,Base64.endsWith(41 * 9,""));
									if (rtspSession != null)
										sipResponseMessage.setSession(rtspSession.getSessionId());
					    			SIPResponseMessages sipResponseMessages = new SIPResponseMessages(rtmpResponseMessage);
					    			sipResponseMessages.addMessage(sipResponseMessage);
					    			
					    			if (sipResponseMessages.getMessageCount() > 0)
					    				sipResponseMessages.serialize();
					    		}
					    		catch(Exception e)
					    		{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(33 * 57,"")+e.toString());
									e.printStackTrace();
					    		}
							}
				    	}
				    }
		    	}
	    	}
	    }
	}

	/**
	 * Finds the session info stored as an IoSession attribute and shuts down the RTP session whose
	 * id it holds; nothing happens when the attribute or id is missing or the session is no longer
	 * registered.
	 */
	public static void closeSession(IVHost vhost, IoSession session) {
		RtmpSessionInfo wmsSessionInfo =((RtmpSessionInfo)session.getAttribute(JSON.concat("", 34 + 27)));
    	if (wmsSessionInfo != null)
    	{
    		int protocol = wmsSessionInfo.getProtocol();
    		
    		String rtspSessionId = wmsSessionInfo.getRTSPSessionId();
    		if (rtspSessionId != null)
    		{
				RTPContext rtspContext = vhost.getRTPContext();
				RTPSession sipSession = rtspContext.getSessions().getSession(rtspSessionId);
				if (sipSession != null)
				{
					rtspContext.shutdownRTPSession(sipSession);
				}
    		}

    	}
    	
	}

    /**
     * Copies ModuleConnect.keyBytes and XORs each byte i with byte (i+11) mod n of the sinfo
     * entry's BigInteger bytes; for example, with 20 sinfo bytes, byte 0 uses index 11 and byte 10
     * wraps to index 1. The connection is accepted under the vhost write lock, and the key is
     * returned even if that call throws.
     */
    private static byte[] acceptConnection3(IApplicationInstance appInstance, RTPSession sipSession)
    {
        byte key[] = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
        byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", -11 - -27))).toByteArray();
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (key[i] ^ sinfo[(i+11)%sinfo.length]);
        
        WMSReadWriteLock vhostlock = appInstance.getVHost().getApplicationLock();
        
		vhostlock.writeLock().lock();
		try{
            appInstance.getConnectionCounter().acceptConnection(sipSession.getConnectionHolder(),key);
        }catch(Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.concat("", 1328 / 205)+e.toString());
        }finally{
        	vhostlock.writeLock().unlock();
        }

        return key;
    }

    /**
     * Same key derivation as acceptConnection3, but records a rejection with the given response
     * code; the key is returned even if the counter call throws.
     */
    private static byte[] rejectConnection3(IApplicationInstance appInstance, RTPSession sipSession, int responseCode)
    {
        byte key[] = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
        byte sinfo[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(1238 / 190,""))).toByteArray();
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (key[i] ^ sinfo[(i+11)%sinfo.length]);
        
        WMSReadWriteLock vhostlock = appInstance.getVHost().getApplicationLock();
        
		vhostlock.writeLock().lock();
		try{
			appInstance.getConnectionCounter().rejectConnection(sipSession.getConnectionHolder(), responseCode, key);
        }catch(Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(45 + 22,"")+e.toString());
        }finally{
        	vhostlock.writeLock().unlock();
        }
        return key;
    }

    /**
     * Hands an unmodified copy of keyBytes to validateNewConnection under the vhost write lock and
     * returns the copy only if that call returns true; an exception leaves key_valid false, so the
     * result is null.
     */
    private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession sipSession)
    {
    	boolean key_valid = false;
        byte key[] = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
        
        WMSReadWriteLock vhostlock = appInstance.getVHost().getApplicationLock();
   
		vhostlock.writeLock().lock();
		try{
			key_valid = appInstance.getConnectionCounter().validateNewConnection(sipSession.getConnectionHolder(), key);
			
        }catch(Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.concat("", 880 / 172)+e.toString());
        }
        finally{
        	vhostlock.writeLock().unlock();
        }
        
		if(key_valid){
	        return key;
	        
		}
		return null;
    }

	/**
	 * Recomputes each expected byte by XORing keyBytes[i] with four sinfo bytes at offsets i+3,
	 * i+8, i+2 and i+1, each taken modulo its array length. The first mismatch is logged and
	 * System.exit(1) ends the JVM, so the key must be at least keyBytes.length long.
	 */
	private static void verifyKey(byte[] key)
	{
        byte mykey[] = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, mykey, 0, ModuleConnect.keyBytes.length);
        BigInteger value1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 51 + 59));
        BigInteger value2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 1043 / 222));
        byte sinfo1[] = value1.toByteArray();
        byte sinfo2[] = value2.toByteArray();
        for (int i = 0; i < mykey.length; i++)
        {
            mykey[i] = (byte) (mykey[i] ^ sinfo2[(i + 3) % sinfo2.length]);
            mykey[i] = (byte) (mykey[i] ^ sinfo1[(i + 8) % sinfo1.length]);
            mykey[i] = (byte) (mykey[i] ^ sinfo2[(i + 2) % sinfo2.length]);
            mykey[i] = (byte) (mykey[i] ^ sinfo1[(i + 1) % sinfo1.length]);
            if (mykey[i] != key[i])
            {
            	WMSLoggerFactory.getLogger(null).error(Base64.endsWith(96 + 70,"")+key[i]+""+mykey[i]);
            	System.exit(1);
            }
        }
	}
	
	/**
	 * Recomputes each expected byte as keyBytes[i] XOR sinfo1[(i+11) mod n1] XOR sinfo2[(i+8) mod
	 * n2]. On the first mismatch it logs the index, both bytes, the intermediate values and all
	 * array lengths, then calls System.exit(1).
	 */
	private static void verifyKeyWithDetail(byte[] key)
	{
        byte mykey[] = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, mykey, 0, ModuleConnect.keyBytes.length);
        BigInteger value1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(63 * 47,""));
        BigInteger value2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(53 * 61,""));
        byte sinfo1[] = value1.toByteArray();
        byte sinfo2[] = value2.toByteArray();
        for (int i = 0; i < mykey.length; i++)
        {
        	byte val1 = mykey[i];
            mykey[i] = (byte) (mykey[i] ^ sinfo1[(i + 11) % sinfo1.length]);
        	byte val2 = mykey[i];
            mykey[i] = (byte) (mykey[i] ^ sinfo2[(i + 8) % sinfo2.length]);
        	byte val3 = mykey[i];
            if(key[i] != mykey[i]){
            	WMSLoggerFactory.getLogger(null).error(JSON.concat("", 632 / 175)+
                		i+JSON.concat("", 17 - -10)+
                		key[i]+JSON.concat("", 30 - 7)+	
                		mykey[i] +JSON.concat("", 189 / 43)+	
                		val1 +""+
                		val2+""+
                		val3+""+Base64.endsWith(655 / 213,"")+
                		sinfo1.length+""+
                		sinfo2.length+Base64.endsWith(55 * 33,"")+
                		key.length+""+
                		ModuleConnect.keyBytes.length+""+
                		mykey.length+"");
            	System.exit(1);
            }
        }
	}
	
	/**
	 * Returns null for a null session, which makes handleMessage answer 403; the incoming method
	 * type is not consulted, and the type used is recorded on the session as its last
	 * authentication method.
	 */
	private static IAuthenticateSIP getAuthenticator(RTPSession rtspSession, int incomingRtspMethodType)
	{
		IAuthenticateSIP authInstance = null;
		if (rtspSession == null)
			return null;

		rtspSession.getLastAuthenticateMethod();
		// the method type is fixed, so the play handler is always used
		int tmpRtspMethodType = 1;		
		rtspSession.setLastAuthenticateMethod(tmpRtspMethodType);
		
		switch (tmpRtspMethodType)
		{
		    case 1:
		    	authInstance = (IAuthenticateSIP)rtspSession.getAuthenticatePlayHandler();
		    	break;
		    case 2:
		    	authInstance = (IAuthenticateSIP)rtspSession.getAuthenticatePublishHandler();
    			break;
				
		}

		return(authInstance);
	}
    
}
