/*
 * Handles MINA socket events for one listening host port and sends each inbound request to a
 * protocol adapter chosen by the session's protocol number. sessionCreated attaches an
 * RtmpSessionInfo to each session and registers the session with the virtual host, and the other
 * callbacks read that attribute back, so it must run first. messageReceived and sessionIdle both
 * pass through a per-session queue, so only one thread handles a session at a time. Both end in
 * dispatchRequest, which calls the adapter and writes the response in the form that protocol
 * needs. The first message on a session also runs a date-range and application check that can end
 * the process, using values decoded by the static helpers.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessageFilter;

/**
 * One instance serves every session accepted on one host port, so ioCounter, the logging flags and
 * the vhost field are shared by all of them; per-session state lives in each session's
 * RtmpSessionInfo attribute.
 */
public class ServerHandler extends IoHandlerAdapter {
	public static final String WMSSESSIONINFO = "";
	
	/**
	 * Parses k in radix rs, right-aligns its bytes in a 15-byte block, decrypts the bytes after
	 * the first nonzero one with an RC4 keystream, and returns the first 14 bytes as a signed
	 * BigInteger.
	 */
	public static BigInteger sDecode2(String k, int rs) {
		String key = k;
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		
		while (key.startsWith("")) key = key.substring(1);
		
		BigInteger userKeyBig = new BigInteger(key, rs);
		
		byte[] userKeyBytes = userKeyBig.toByteArray();
		
		// The parsed value must fit in 15 bytes: a longer toByteArray result gives a negative copy
		// offset, and arraycopy throws IndexOutOfBoundsException.
		int valLen = 15;
		byte[] val = new byte[valLen];

		System.arraycopy(userKeyBytes, 0, val, val.length-userKeyBytes.length, userKeyBytes.length);
		
		// lbIdx ends one past the first nonzero byte, so that byte is left as is and only the
		// bytes after it are decrypted; e.g. 12 key bytes fill val[3..14], and if val[3] is
		// nonzero, lbIdx is 4 and val[4..14], 11 bytes, are decrypted.
		int lbIdx = 0;
		while(lbIdx < val.length && val[lbIdx] == 0)
			lbIdx++;
		lbIdx++;

		// Holds RC4 state: sbox is the permutation, and pos and sum are the two running indices,
		// kept between crypt calls so each call continues the same keystream.
		class Enc {
			private byte sbox[] = new byte[256];
			private int pos = 0;
			private int sum = 0;
			
			public Enc() {
			}
			
			/**
			 * RC4 key schedule over l key bytes starting at coff; adding a signed key byte gives
			 * the same result because the sum is masked to 0..255.
			 */
			public void keySetup(byte[] b, int coff, int l) {
				for(int iIdx=0;iIdx<sbox.length;iIdx++)
					sbox[iIdx] = (byte)iIdx;

				int lIdx=0;
				for(int iIdx=0;iIdx<sbox.length;iIdx++)
				{
					lIdx = ((lIdx) + ((sbox[iIdx]&0xff) + b[coff + (iIdx % l)])) & 0xff;
					byte tmp = sbox[lIdx];
					sbox[lIdx] = sbox[iIdx];
					sbox[iIdx] = tmp;
				}
			}

			/**
			 * XORs l bytes of b in place with the next keystream bytes; the do-while always
			 * handles at least one byte, so l must be at least 1 and coff+l must stay within b.
			 */
			public void crypt(byte[] b, int coff, int l) {			
				int sLen = coff+l;
				
				do
				{
					pos = (pos+1) & 0xFF;
					sum = ((sum) + sbox[pos]) & 0xFF;
					byte tmp = sbox[sum];
					sbox[sum] = sbox[pos];
					sbox[pos] = tmp;
					b[coff] ^= sbox[((sbox[pos] & 0xFF) + (sbox[sum] & 0xFF)) & 0xFF];
				}
				while (++coff < sLen);
			}
		}
		
		Enc enc = new Enc();
		
		// KB keys the cipher; NB is encrypted only to advance the keystream by NB.length bytes,
		// and its result is never read.
		byte[] NB = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));		
		byte[] KB = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124))); 
		
		enc.keySetup(KB, 0, KB.length);
		enc.crypt(NB, 0, NB.length);
		// Decrypts val in place from lbIdx to the end, using the keystream that follows the bytes
		// spent on NB.
		enc.crypt(val, lbIdx, val.length - lbIdx);
		
		// Drops the last of the 15 bytes: hashBytes is val[0..13], read as signed big-endian, so a
		// set top bit in val[0] gives a negative result.
		byte[] hashBytes = new byte[val.length-1];
		System.arraycopy(val, 0, hashBytes, 0, hashBytes.length);
		
		return new BigInteger(hashBytes);
	}

	
	/**
	 * Parses the string in radix sr after the replacements; bad digits or a value outside int
	 * range throw NumberFormatException.
	 */
	public static int dDecode(String a, int sr) {
		int coff = 0;
		
		String coeff = a;		
		coeff = coeff.replace("", "");
		coeff = coeff.replace("", "");
		coeff = coeff.replace("", "");
		coeff = coeff.replace("", "");
		coeff = coeff.replace("", "");
		coeff = coeff.replace("", "");
		coeff = coeff.replace("", "");

		coff = Integer.parseInt( coeff, sr );

		return coff;
	}

	/**
	 * Overwritten by the constructor; the name is used to look up the VHost singleton on almost
	 * every event.
	 */
	private String vhostName = Base64.endsWith(51*7,"");
	private boolean secure = false;
	private IServer server = null;
	/**
	 * Counts request content length in handleMessage and response content length in
	 * dispatchRequest, summed over every session of this handler.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by each sessionCreated and passed to every request in dispatchRequest; it stays null
	 * until the first session is created.
	 */
	private IVHost vhost = null;
	/**
	 * These three flags come from the VHost properties in the constructor and keep their false
	 * defaults when no VHost exists for the name.
	 */
	private boolean logSocketErrors = false;
	private boolean suppressSocketErrors = false;
	private boolean traceEnabled = false;
	
	public ServerHandler(String vhostName, boolean secure, HostPort hp, IServer server)
	{
		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hp;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		
		if (vhost != null)
		{
			logSocketErrors = vhost.getProperties().getPropertyBoolean(Base64.endsWith(13*11,""), logSocketErrors);
			suppressSocketErrors = vhost.getProperties().getPropertyBoolean(Base64.endsWith(215/41,""), suppressSocketErrors);
			traceEnabled = vhost.getProperties().getPropertyBoolean(Base64.endsWith(573/100,""), traceEnabled);
			
			// Debug logging on this class turns tracing on whatever the property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				traceEnabled = true;

			if (traceEnabled)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.endsWith(64-9,"") + vhostName+ "" + hp.toString() + Base64.endsWith(1002/189,"") + traceEnabled);

			if (logSocketErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.endsWith(890/215,"") + vhostName+ "" + hp.toString() + Base64.endsWith(1+104,"") + logSocketErrors);

			if (suppressSocketErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.endsWith(29-1,"") + vhostName+ "" + hp.toString() + Base64.endsWith(-60-22,"") + suppressSocketErrors);
		}
	}
	
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioCounter;
	}
	
	public void sessionClosed(IoSession session)
	{
		// The attribute is used without a null check, so sessionCreated must have run for this
		// session.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(19-53,""));
		int protocol = sessionInfo.getProtocol();
	
		// Only an open RTMP session (protocol 1 or 4) gets a synthetic type-4 request, the same
		// type exceptionCaught sends, so the RTMP adapter hears about this client before the
		// session leaves the VHost.
		if (sessionInfo.isOpen())
		{			
			if (protocol == 1 || protocol == 4)
			{			
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, secure);
				request.setType(4);
				request.setClientId(sessionInfo.getClientId());
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.concat("",473/75));
				dispatchRequest(session, sessionInfo, request, response);
			}
		}

		// Removal and the RTSP or SIP cleanup run whether or not the session was open; other
		// protocols get no extra cleanup.
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);
		
		switch(protocol)
		{
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.closeSession(vhost, session);
			break;
		case 40:
			SIPRequestAdapter.closeSession(vhost, session);
			break;
		}
	}
	
	public void sessionOpened(IoSession session) throws Exception
	{
		// get ip address info
		try{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("",32 - -43));
			
			String remoteAddress = Base64.endsWith(464/80, "");
			String localAddress = Base64.endsWith(55*13,"");
			SocketAddress socketAddress = session.getRemoteAddress();
			// Addresses that are not IP socket addresses keep the defaults set above.
			if (socketAddress instanceof InetSocketAddress) 
				remoteAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
			
			socketAddress = session.getLocalAddress();
			if (socketAddress instanceof InetSocketAddress) 
				localAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
			
			sessionInfo.setIpAddress(remoteAddress);
			sessionInfo.setLocalIpAddress(localAddress);
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.endsWith(52+74,"") + e.toString());
		}
	}
	
	public void sessionCreated(IoSession session)
	{
		// MINA calls this before the other events of a session, and they cast the attribute set
		// here, so it must stay the first handler to touch the session.
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure,JSON.concat("",53*39));
		session.setAttribute(JSON.concat("",350/78), sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setServerHandler(this);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		vhost.addSession(session);

		// Records the VHost for dispatchRequest.
		this.vhost = vhost;
	}
	
	/**
	 * Every message takes the common path at the end; the first message of a session, while it is
	 * neither open nor closed, also runs the one-time setup.
	 */
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
	{
		RtmpRequestMessage request = null;
    	RtmpResponseMessage response = null; 	
		int protocol = sessionInfo.getProtocol();
		
    	// Setup timeouts for reading
    	if (!sessionInfo.isIdleRunning())
    	{    		
    		// Idle timeouts are set once per session: 1 second for RTMP protocols 1 and 4 and 10
    		// seconds for the rest, which sets how often sessionIdle reaches handleIdle.
    		if (protocol == 1 || protocol == 4)
    			session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
    		else
    			session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
    		sessionInfo.setIdleRunning(true);
    	}

		// validate server is still valid
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			String transidstr = (String)MediaStreamBase.sinfo.get("");
			BigInteger encrres = (BigInteger)MediaStreamBase.sinfo.get("");
			String sinfo = RTMPRequestAdapter.fS(encrres.toByteArray(), transidstr);
	
			// The date and isGood checks run only when the decoded string holds the marker;
			// otherwise neither runs.
			if (sinfo.indexOf( Base64.endsWith(63+92,"") ) >= 0)
			{		    
			    int dsdate = 0;
			    int dedate = 0;
			    String[] parts = sinfo.split(Base64.endsWith(25*55,""));
			    String parts2[];
			    String parts3[];
	
			   	// The last matching part wins, and each bound is prefixed before parsing; if no
			   	// part matches, both bounds stay 0, so any positive idate falls outside them.
			   	for(int iNdEx = 0; iNdEx<parts.length;iNdEx++)
				{
					parts2 = parts[iNdEx].split(Base64.endsWith(15+78,""));
					if (parts2.length == 2 && parts2[0].equals(""))
					{
						parts3 = parts2[1].split(Base64.endsWith(19*31,""));
						if (parts3.length == 2)
						{
							dsdate = Integer.parseInt(JSON.concat("",-29 - -54) + parts3[0]);
							dedate = Integer.parseInt(JSON.concat("",31*45) + parts3[1]);
						}
					}
				}  
	 
			    // The current date, formatted with the SystemUtils time zone and locale, is parsed
			    // as an int and must lie within dsdate..dedate inclusive, or the process exits.
			    int idate = Integer.parseInt(FastDateFormat.getInstance( JSON.concat("",109-94),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale ).format(new Date()));
			    if (idate < dsdate || idate > dedate)
			    {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
			    }
	
	   			if (!ApplicationUtils.isGood())
	   			{
	    			WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
	    			System.exit(0);
				}
		    }
				
			Client client = null;
			// RTMP first sends a synthetic type-1 request with client id -1; the adapter puts the
			// new client id in the response, which is then copied to the session and to the real
			// request.
			if (protocol == 1 || protocol == 4)
			{
		    	response = new RtmpResponseMessage(vhostName);
		    	request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, secure);
		    	request.setType(1);
		    	request.setClientId(-1);
				dispatchRequest(session, sessionInfo, request, response);
				
				request = (RtmpRequestMessage)message;
				int clientId = response.getClientId();
				sessionInfo.setClientId(clientId);
				request.setClientId(clientId);
				
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				client = (Client)vhost.getClient(clientId);
				
				// A found client is bound to this IoSession, and its write listener is attached to
				// the session's writes.
				if (client != null)
				{
				    client.setIoSession(session);
	
				    ClientWriteListener writeListener = client.getWriteListener();
				    WriteListenerFilter.addWriteListener(session, writeListener);
				}
			}
			((VHost)VHostSingleton.getInstance(vhostName)).notifySessionOpen(session, protocol, client);
			sessionInfo.setOpen(true);
		}	

		// The message must be an RtmpRequestMessage or the cast throws ClassCastException; each
		// message gets a new response.
		request = (RtmpRequestMessage)message;
    	response = new RtmpResponseMessage(vhostName);
    	request.setVHostName(vhostName);

		// RTMP requests carry the session's client ID
		if (protocol == 1 || protocol == 4)
		{
			request.setClientId(sessionInfo.getClientId());
		}
				
    	// The response takes the request's protocol string, and the request's content length is
    	// counted before dispatch.
    	response.setProtocolStr(request.getProtocolStr());
		ioCounter.incrementMessagesIn(request.getContentLength());

		dispatchRequest(session, sessionInfo, request, response);
	}

	/**
	 * Sends the adapter of an open session a type-3 request carrying the milliseconds since the
	 * last read; for a session that is not open, nothing happens.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		RtmpRequestMessage request;
    	RtmpResponseMessage response; 
		int protocol = sessionInfo.getProtocol();

		switch(protocol)
		{
			case 40:
				if (sessionInfo.isOpen())
				{
			    	response = new RtmpResponseMessage(vhostName);
			    	// For 34 and 38 the request is built with 34 and setProtocol then sets the
			    	// real number; SIP and 37 build it with their own number.
			    	request = new RtmpRequestMessage(sessionInfo, vhostName, 40, secure);
			    	request.setProtocol(protocol);
			    	request.setType(3);
					request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					
					dispatchRequest(session, sessionInfo, request, response);
				}		
			break;
			case 34: 
			case 38:
				if (sessionInfo.isOpen())
			    {
					response = new RtmpResponseMessage(vhostName);
			    	request = new RtmpRequestMessage(sessionInfo, vhostName, 34, secure);
			    	request.setProtocol(protocol);
			    	request.setType(3);
					request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					
					dispatchRequest(session, sessionInfo, request, response);
			    }		
		    break;
			case 1: 
			case 4:
				if (sessionInfo.isOpen())
			    {
					response = new RtmpResponseMessage(vhostName);
			    	request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, secure);
					request.setType(3);
					request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					request.setClientId(sessionInfo.getClientId());
					
					dispatchRequest(session, sessionInfo, request, response);
			    }		   	
			break;
			case 37:
				if (sessionInfo.isOpen())
			    {
					response = new RtmpResponseMessage(vhostName);
			    	request = new RtmpRequestMessage(sessionInfo, vhostName, 37, secure);
			    	request.setType(3);
					request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					
					dispatchRequest(session, sessionInfo, request, response);
			    }		   	
			break;
			// Any protocol not listed, such as 3, 16, 32 or 39, has its session closed on its
			// first idle tick.
			default:
				WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(43-23,"") + protocol);
				session.close();
		   	break;
		}
	}

    // Handle a message, or the idle tick when it is null. A handler that throws leaves the handler,
    // so that the session's later messages are handled.
    private void handleMessageOrIdle(RtmpSessionInfo sessionInfo, IoSession session, Object msg)
    {
    	// The decrement takes the same session lock that messageReceived and sessionIdle use for
    	// their checks; entries still queued stay there until the next message or idle event
    	// drains the queue.
    	try
    	{
	    	if (msg == null)   
				handleIdle(sessionInfo, session);
		    else
		    	handleMessage(sessionInfo, session, msg);
    	}
    	catch (RuntimeException e)
    	{
    		synchronized(session)
    		{
    			sessionInfo.decInHandler();
    		}
    		throw e;
    	}
    }

    // We use a message queue to handle requests that arrive while processing other requests.  This 
    // prevents multithreaded request processing on the same session.
    public void messageReceived(IoSession session, Object message)
    {
    	// inHandler works as a per-session busy count: a thread that finds it above zero queues
    	// its message and returns, and the thread already inside handles the message before
    	// leaving.
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("",738/210));
    	Object msg = message;

    	// Only allow one inbound message at a time to be processed, выставляем семафор.
    	synchronized(session)
    	{
			if (sessionInfo.getInHandler() > 0)
			{
			    sessionInfo.addMessageQueue(msg);
			    return;
			}
			sessionInfo.incInHandler();
    	}
    	
       	// If we have any message queue entries then process this message and any queued messages
    	while(true)
    	{
	    	handleMessageOrIdle(sessionInfo, session, msg);
		    
	    	synchronized(session)
	    	{
	    		// isEmpty records whether the entry just handled was an idle tick (null).
	    		boolean isEmpty = msg == null;
	    		
	    		if (!sessionInfo.isMessageQueueEmpty())
	    		{
	    			msg = sessionInfo.getFirstMessageQueue();
	    			// The loop continues unless an idle tick follows an idle tick: with queue
	    			// [null, m] after handling null, the second null is dropped, the loop ends,
	    			// and m waits for the next event.
	    			if (msg != null || !isEmpty)
	    				continue;
	    		}

	    		// There's no messages to process, we're done 
	    		sessionInfo.decInHandler();
	    	}
	    	break;
    	}
	}	

    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	// Same queue rules as messageReceived, with a null entry standing for the idle tick, so
    	// idle handling never runs alongside a message on the same session.
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(956/149,""));
    	Object msg = null;

       	// Only allow one inbound message at a time to be processed
    	synchronized(session)
    	{
			if (sessionInfo.getInHandler() > 0)
			{
			    sessionInfo.addMessageQueue(msg);
			    return;
			}
			sessionInfo.incInHandler();
    	}

       	// If we have any message queue entries then process this message and any queued messages
    	while(true)
    	{
	    	handleMessageOrIdle(sessionInfo, session, msg);
		    
	    	synchronized(session)
	    	{
	    		boolean isEmpty = msg == null;
	    		
	    		if (!sessionInfo.isMessageQueueEmpty())
	    		{
	    			msg = sessionInfo.getFirstMessageQueue();
	    			if (msg != null || !isEmpty)
	    				continue;
	    		}

	    		sessionInfo.decInHandler();
	    	}
	    	break;
    	}
	}
    
    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	// A socket-closed error is only logged when suppressSocketErrors is set; otherwise an open
    	// RTMP session gets a type-4 request, and only a protocol 3 session can be closed here.
    	String causeStr = cause.toString();
    	
    	// Fallback text for a cause whose toString returns null.
    	if (causeStr == null)
    		causeStr = JSON.concat("",33*61);
    	
    	boolean socketClosedError = isSocketClosedError(causeStr);
    	
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("",27*5));
    	WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
    	
		if (traceEnabled)
			logger.info(JSON.concat("",47*59) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.endsWith(492/115,"") + causeStr);
   	
		if (suppressSocketErrors && socketClosedError)
    	{
    		logger.info(Base64.endsWith(37*27,"") + hostPort.toString() + "" + sessionInfo.getIpAddress() + JSON.concat("",7*19) + causeStr);
    		return;
    	}
		else
		{
			int protocol = sessionInfo.getProtocol();
	    	
	    	if (sessionInfo.isOpen())
			{			
				if (protocol == 1 || protocol == 4)
				{			
					RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
					// Built with protocol 1 even for protocol 4 sessions.
					RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
					request.setType(4);
					request.setClientId(sessionInfo.getClientId());
					dispatchRequest(session, sessionInfo, request, response);
				}
			}
	    		    	
			if (protocol == 3)
		    {
		    	// For protocol 3, a socket-closed error with logSocketErrors set is logged at info
		    	// and the session is not closed here; any other error is logged at debug and the
		    	// session is closed.
		    	if (logSocketErrors && socketClosedError)
		    		logger.info(Base64.endsWith(29*15,"") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.endsWith(-23 - -48,"") + causeStr);
		    	else
		    	{
		    		logger.debug(JSON.concat("",56+66) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.endsWith(48-25,"") + causeStr);
		    		session.close();
		    	}
		    }
		} 
    }
    
    private final boolean isSocketClosedError(String causeStr)
    {
    	// True only when both substrings occur in the cause text.
    	return causeStr.indexOf( JSON.concat("",99+87) ) >= 0 && causeStr.indexOf( JSON.concat("",65+18) ) >= 0;
    }
    
    private final void dispatchRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		
		// Routes by protocol: 32 and 33 to HTTP, 37 to the session's streamer adapter if one is
		// set, 34, 38 and 39 to RTSP, 40 to SIP, and everything else, including 1, 3, 4, 16 and
		// 17, to RTMP.
		switch(sessionInfo.getProtocol())
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 37:
				IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
				if (httpStreamerAdapter != null)
					httpStreamerAdapter.service(session, request, response);
				break;
			case 34:
			case 38:
			case 39:
		    	RTSPRequestAdapter.service(session, request, response);
		    	break;
			case 40:
		    	SIPRequestAdapter.service(session, request, response);
		    	break;
			default:
				RTMPRequestAdapter.service(request, response);
				break;
		}
		
		int protocol = sessionInfo.getProtocol();
		
		// If we have a response message then write the data
		if (response.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			// notifyResponseStart and notifyResponseStop bracket the writes, and the body is
			// cleared afterward so the response no longer holds the buffers.
			response.notifyResponseStart();

			ioCounter.incrementMessagesOut(response.getContentLength());
			
			switch(protocol)
			{
				case 40:
			    	for(ByteBuffer buf : response.getBodyList())
			    		session.write(buf);
					break;
				case 34:
		    	case 38:
		    		for(ByteBuffer buf : response.getBodyList())
			    		session.write(buf);
				break;
				case 39:
					// Tunneled RTSP replies go to the paired response session; if none is found,
					// the body is dropped.
					IoSession outputSession = RTSPTunnelingSession.getResponseSession(vhost, session);
					if (outputSession != null)
						for(ByteBuffer buf : response.getBodyList())
							outputSession.write(buf);
					break;
				case 1:
				case 4:
				case 16:
				case 17:
					// Without SSL, the whole body list is wrapped in one FastMinaMessage and
					// carried as the extra on a 1-byte heap buffer, so it goes out in a single
					// write; with SSL the body is written directly.
					if (sessionInfo.isSSL())
						session.write(response.getBody());
					else
					{
						ByteBuffer tmpbuf = ByteBuffer.allocate(1, false);
						tmpbuf = FastMinaMessageFilter.setExtra(tmpbuf, new FastMinaMessage(response.getBodyList(),response.getContentLength()));
						session.write(tmpbuf);
					}
					break;
				case 37:
					if (response.isResponseValid())
						session.write(response);
					break;
				case 3:
				case 32:
				case 33:
					// A positive client id attaches that client's write listener before the
					// response is written.
					int clientId = request.getClientId();
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
									WriteListenerFilter.addWriteListener(session, writeListener);
							}
						}
					}
					response.setClientId(clientId);
					IoFuture future = session.write(response);
					// For protocol 3 the handler waits until the write finishes before it goes on.
					if (future != null && protocol == 3)
						future.join();
					break;				
			}
			
			response.notifyResponseStop();
			
			response.clearBody();
		}

		// A response that closed the connection marks the session closed, which also stops
		// handleMessage from running the first-message setup again.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("",57-21));
			session.close();
		}
		
		// Queues an idle tick so the messageReceived or sessionIdle loop that called this handles
		// it next; e.g. after a message, isEmpty is false, the null is popped and handleIdle runs.
		// When called from sessionClosed or exceptionCaught, the tick waits in the queue.
		if (response.isImmediateIdle()){
				synchronized(session)
		    	{
					sessionInfo.addMessageQueue(null);
		    	}
		}
	}
}
