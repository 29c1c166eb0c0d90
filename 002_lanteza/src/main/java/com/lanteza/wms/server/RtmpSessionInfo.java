/*
 * Holds plain per-connection state that the decoder and handler set and read. Only the pending
 * request methods and addHTTPSession take a lock, so every other field relies on the callers'
 * threading. The header fields describe the request being read, and resetHeader clears their sizes
 * and chunk state together. Leftovers, the message queue and the interleave handlers persist
 * across reads until the caller clears them.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one TCP session on a host port: the protocol found in its first bytes, the header of
 * the request being read (HTTP/RTSP), the unread rest of earlier reads, the messages queued while
 * the handler is busy, and the HTTP streamer sessions and RTP interleave channels it carries.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * Protocol code found for the session; 0 until setProtocol is called.
	 */
	private int protocol = 0;
	private String protocolStr = null;
	/**
	 * -1 until a client id is assigned.
	 */
	private int clientId = -1;
	private boolean open = false;
	private boolean closed = false;
	private boolean closeOnIdle = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * Counts handler entries, assuming each incInHandler is matched by a decInHandler. The ++ and
	 * -- are not atomic.
	 */
	private int inHandler = 0;
	private IVHost vhost = null;
	private IServer server = null;
	private HostPort hostPort = null;
	private ServerHandler serverHandler = null;

	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;

	/**
	 * Unused bytes of earlier reads, in arrival order; they stay until clearLeftover.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * FIFO: addMessageQueue appends at the end and getFirstMessageQueue removes from the front.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private RtmpRequestMessage pendingRequest = null;
	private long lastBytesToWriteBytes = 0;
	private long lastBytesToWriteTimecode = 0;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 0;

	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	public void setServerHandler(ServerHandler serverHandler)
	{
		this.serverHandler = serverHandler;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public void resetHeader()
	{
		// Clears only the size and chunk state. Path, method, user agent, content type and accept
		// keep their last values until they are set again.
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		chunkedInfo = null;
		chunkedMsgDone = false;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		// Setting the header length is what marks the header as read. A length of 0 still sets
		// gotHeader.
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getReqSize()
	{
		// Total bytes of one request. For example, a 120-byte header with a content length of 500
		// gives 620.
		return headerLength + contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		// A new chunk description always starts not done, so inChunkedMessage becomes true for any
		// non-null info.
		this.chunkedMsgDone = false;
	}

	public boolean inChunkedMessage()
	{
		// True from setChunkedInfo until setChunkedMsgDone(true) or resetHeader; false whenever no
		// chunk info is set.
		return chunkedInfo != null && !chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public Object getFirstMessageQueue()
	{
		// Returns null on an empty queue, so a queued null looks the same as an empty queue.
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	/**
	 * Reads and clears under the same lock, so two callers cannot both take one pending request.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns the live set. addHTTPSession locks this set, so callers that iterate it need the
		// same lock to see a consistent view.
		return httpSessions;
	}

	/** Keeps the HTTP streamer sessions of this connection, dropping the oldest beyond maxSessions (0: no limit). */
	public void addHTTPSession(HTTPStreamerSessionBase httpSession, int maxSessions)
	{
		synchronized(httpSessions)
		{
			// Removes a session only when a limit is set, the set is full and this session is not
			// already held; the one removed is whichever the HashSet iterator yields first. With
			// maxSessions 2 and two held, adding a third drops one and the size stays 2. Adding
			// one already held removes nothing.
			if (maxSessions > 0 && httpSessions.size() >= maxSessions && !httpSessions.contains(httpSession))
				httpSessions.remove(httpSessions.iterator().next());
			httpSessions.add(httpSession);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Returns null when no handler is registered for the channel.
		return rtpInterleaveHandlers.get(Integer.valueOf(channel));
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// A second handler for the same channel replaces the first.
		rtpInterleaveHandlers.put(Integer.valueOf(channel), handler);
	}

	public void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}
}
