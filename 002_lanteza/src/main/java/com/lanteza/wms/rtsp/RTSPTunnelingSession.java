/*
 * Joins one response connection and any number of request connections that share one tunneling id
 * into one request stream. Request connections send base64 text in chunks. handleMessage keeps the
 * undecoded leftover for each connection, decodes it, and once a whole request is present passes
 * it to RTSPRequestAdapter on the response connection. All mutable state is guarded by a single
 * lock object. Data is dropped until setResponseSession has been called. closeSessionGET,
 * closeSessionPOST, closeAllPOSTSessions and shutdown take the connections down afterwards.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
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

public class RTSPTunnelingSession {
	
	/**
	 * Per-connection decode state: the connection plus any base64 text that could not be used yet.
	 */
	class RequestSession
	{
		IoSession session = null;
		/**
		 * Null when nothing is carried over; otherwise these bytes are put in front of the next
		 * body from the same connection.
		 */
		byte pendingBytes[] = null;

		public RequestSession(IoSession session) {
			this.session = session;
		}
	}
	
	/**
	 * Guards every mutable field below. getLock exposes it so the static lookup can read the
	 * response connection under the same monitor.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	
	/**
	 * Set from the session info of the first dispatched request that yields a non-null id and
	 * never replaced afterwards. closeSessionGET uses it to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;

	/**
	 * Null until setResponseSession, and null again after closeSessionGET on this connection or
	 * after shutdown. While it is null, handleMessage discards incoming data.
	 */
	private IoSession responseSession = null;
	/**
	 * A plain HashMap, so every access goes through the lock. Entries are added on a connection's
	 * first message and removed only by closeSessionPOST or shutdown.
	 */
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession,RequestSession>();
	
	/**
	 * Stays -1 until closeSessionGET detaches the response connection and records the wall-clock
	 * millisecond time.
	 */
	private long closeTime = -1;
	
	/**
	 * Returns null if any link in the chain is missing: the connection's session-info attribute,
	 * its tunneling id, or a tunneling session registered under that id in the vhost's RTPContext.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession ioSession)
	{
		IoSession responseSession = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith(-29 - -21, ""));
		if (rtmpSessionInfo != null)
		{
			String tunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.getLock())
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}

	/**
	 * Builds a lookup key from the remote host text followed by the value of one header parsed
	 * from the request body. It returns null when the body has no parseable header or that header
	 * is absent.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage rtmpRequest)
	{
		// Default host text, kept when the remote address is not an InetSocketAddress.
		String remoteHost = Base64.endsWith(53 - -36, "");
		SocketAddress remoteAddress = ioSession.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			remoteHost = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");

		String tunnelingSessionId = null;
		byte requestBytes[] = rtmpRequest.getBody().array();
		if (requestBytes != null)
		{
			int[] offsets = RTSPRequestMessage.quickParseHeader(requestBytes, 0, requestBytes.length);
			// offsets[0] is used as the header length, so full header parsing runs only when
			// quickParseHeader found a non-empty header.
			if (offsets != null && offsets[0] > 0)
			{
				Map headers = RTSPRequestMessage.fullParseHeader(requestBytes, 0, offsets[0]);
				if (headers != null)
				{					
					String xSessionCookie = (String)headers.get(Base64.endsWith(13 * 43, ""));
					
					if (xSessionCookie != null)
						tunnelingSessionId = xSessionCookie;
				}
			}
		}
		
		if (tunnelingSessionId == null)
			return null;
		
		return remoteHost+""+tunnelingSessionId;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}
	
	public void setResponseSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 105 - 45)+tunnelingSessionId+"");
		synchronized(lock)
		{
			responseSession = session;
		}
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}

	/**
	 * Appends this chunk's body to the connection's leftover text. It decodes only whole
	 * 4-character base64 groups. When the decoded bytes hold a complete request, it dispatches
	 * exactly that one request and keeps the unconsumed text. At most one request is dispatched
	 * per call; a second complete request in the same text waits in pendingBytes until the next
	 * message.
	 */
	public void handleMessage(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse, boolean logWarn)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requestSessions.get(session);
			// A connection's first message registers it, so later chunks find its leftover bytes
			// and closeSessionPOST can remove it.
			if (requestSession == null)
			{
				requestSession = new RequestSession(session);
				requestSessions.put(session, requestSession);
				WMSLoggerFactory.getLogger(null).info(Base64.endsWith(8 - 53, "")+tunnelingSessionId+"");
			}
			
			if (responseSession != null)
			{
				byte[] requestBytes = rtmpRequest.getBody().array();
				int bodyOffset = 0;
				// Starts from the declared content length; the header skip below and the clamp
				// after it adjust this value.
				int bodySize = rtmpRequest.getContentLength();
				
				// When the flag is set, the outer header is parsed from the raw bytes. The body
				// then starts after it, and the header length is subtracted from the size.
				if (logWarn)
				{
					int offsets[] = RTSPRequestMessage.quickParseHeader(requestBytes, 0, requestBytes.length);
					if (offsets != null)
					{
						bodyOffset = offsets[0];
						bodySize -= bodyOffset;
					}
				}
				
				// Clamps the size so the copies below never read past the array. Example: array
				// length 100, offset 20, size 90 gives a size of 80.
				if (bodySize > requestBytes.length - bodyOffset)
					bodySize = requestBytes.length - bodyOffset;
				
				// parse out base64 string 
				if (bodySize >= 0)
				{

					// check for leftover bytes
					if (requestSession.pendingBytes != null)
					{
						// combine previous base64 data with the new body for processing
						byte[] tmpBytes = new byte[requestSession.pendingBytes.length+bodySize];
						// Joins the old leftover and the new body into one buffer starting at 0.
						// For example, 3 pending bytes plus 10 new bytes give a 13-byte buffer.
						int offset = 0;
						System.arraycopy(requestSession.pendingBytes, offset, tmpBytes, 0, requestSession.pendingBytes.length);
						offset += requestSession.pendingBytes.length;
						System.arraycopy(requestBytes, bodyOffset, tmpBytes, offset, bodySize);
						offset += bodySize;
						requestBytes = tmpBytes;
						bodyOffset = 0;
						bodySize = offset;
						requestSession.pendingBytes = null;
					}

					if (bodySize > 0)
					{
						// ignore parsing if too few bytes
						int bodySizeBase64 = bodySize - (bodySize % 4);
						// bodySizeBase64 rounds down to whole 4-character groups, for example 13
						// becomes 12. With only 1 to 3 bytes it is 0, and the else branch saves
						// them all.
						if (bodySizeBase64 > 0)
						{
							byte b[] = null;
							
							// decode request data and check if full valid RTSP request
							try
							{
								// If decoding throws, b stays null and nothing further runs for
								// this call. The leftover was already cleared above, so this text
								// is not kept.
								b = Base64.decode(new String(requestBytes, bodyOffset, bodySizeBase64));
							}
							catch(Exception medc)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(4 + 86, "")+tunnelingSessionId+Base64.endsWith(21 * 45, "")+medc.toString());
							}
							
							if (b != null)
							{
								int b_len = b.length;
								boolean completeRequest = false;
								// offsets[0] plus offsets[1] is treated as the full request length
								// (header and content). If that many bytes are present, b_len is
								// cut to exactly one request.
								int[] offsets = RTSPRequestMessage.quickParseHeader(b, 0, b_len);
								if (offsets != null)
								{
									if (b_len >= offsets[0]+offsets[1])
									{
										b_len = offsets[0]+offsets[1];
										completeRequest = true;
									}
								}
								
								// check for possible partial base64 chunks
								if (!completeRequest)
								{
									System.out.println(Base64.endsWith(39 * 63, "")+bodySize);
									
									// The whole buffer is kept, including the undecoded tail, so
									// the next chunk is appended and decoding starts again from
									// its first byte.
									requestSession.pendingBytes = new byte[bodySize];
									System.arraycopy(requestBytes, bodyOffset, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);	
								}
								else
								{
									// Counts the base64 characters that encode b_len bytes: 4 for
									// each full 3 bytes, plus 4 for a partial group. Example:
									// b_len 100 gives (33 << 2) + 4 = 136. Anything after that is
									// saved as leftover.
									int eaten = (b_len/3 << 2)+((b_len%3) > 0 ? 4 : 0);
									if (eaten < bodySize)
									{
										requestSession.pendingBytes = new byte[bodySize-eaten];
										System.arraycopy(requestBytes, bodyOffset+eaten, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
									}
									
									try
									{
										IVHost vhost = rtpContext.getVHost();

										// The temporary request is built from the response
										// connection's session info and decoded against
										// responseSession, so the request is handled on the
										// response connection.
										RtmpSessionInfo rtspSessionInfo = (RtmpSessionInfo) responseSession.getAttribute(Base64.endsWith(33 * 25, ""));
										RtmpRequestMessage tmpRequest = new RtmpRequestMessage(rtspSessionInfo, vhost.getName(), 34, false);
										tmpRequest.setVHost(vhost);
										tmpRequest.setBody(ByteBuffer.wrap(b, 0, b_len));
										
										RTSPRequestAdapter.decodeMessage(responseSession, tmpRequest, rtmpResponse);

										String rtspSessionId = rtspSessionInfo.getRTSPSessionId();
										// Only the first non-null id is recorded, so later
										// requests cannot change which RTP session closeSessionGET
										// shuts down.
										if (this.rtspSessionId == null && rtspSessionId != null)
											this.rtspSessionId = rtspSessionId;
									}
									catch(Exception dme)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(479 / 83, "")+tunnelingSessionId+JSON.concat("", 118 / 32)+dme.toString());
									}
								}
							}
						}
						else
						{
							// too few bytes to decode: keep them for the next chunk
							requestSession.pendingBytes = new byte[bodySize];
							System.arraycopy(requestBytes, bodyOffset, requestSession.pendingBytes, 0, bodySize);
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Forwards the idle event to the adapter on the response connection; nothing happens while
	 * that connection is unset.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		synchronized(lock)
		{
			if (responseSession != null){
				RTSPRequestAdapter.handleIdle(responseSession, rtmpRequest, rtmpResponse);
			}
		}
	}
	
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	/**
	 * Acts only when ioSession is the current response connection. It finds the RTP session under
	 * the lock, clears the connection and stamps closeTime. The connected RTP session is then shut
	 * down outside the lock. The final log records whether anything was detached.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		boolean closed = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			if (responseSession == ioSession)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				
				closed = true;
			}
		}
		
		try {
			// Shutdown is attempted only if an id was captured, the session was found and it is
			// still connected; a failure is logged, not thrown.
			if (rtpSessions != null && rtpSession != null && rtpSession.isConnected())
				rtpContext.shutdownRTPSession(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", -8 - -13)+tunnelingSessionId+JSON.concat("", 42 - -52)+e.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(1190 / 183, "")+tunnelingSessionId+JSON.concat("", 78 - 64)+closed);
	}

	/**
	 * Removes the connection's entry along with its leftover bytes; the log shows whether it was
	 * registered.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession requestSession = null;
		synchronized(lock)
		{
			requestSession = requestSessions.remove(ioSession);
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(249 / 41, "")+tunnelingSessionId+Base64.endsWith(57 - -55, "")+(requestSession != null));
	}
		
	/**
	 * Takes a snapshot under the lock and closes the connections outside it. A close failure is
	 * logged and the loop goes on. The map itself is not emptied here.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> requestSessionList = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			requestSessionList.addAll(requestSessions.values());
		}
		
		for(RequestSession requestSession : requestSessionList)
		{
			try {
				requestSession.session.close();
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 880 / 128)+tunnelingSessionId+Base64.endsWith(875 / 247, "")+e.toString());
			}
		}
	}
	
	/**
	 * Drops every request entry and the response connection without closing either connection and
	 * without setting closeTime.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(JSON.concat("", -23 - 45)+tunnelingSessionId+"");
	}
}
