/*
 * Holds one decoded request: the raw body buffer, the header fields copied from the session, a
 * protocol code and a request type. decodeHeader refines code 32 or 37 using the user agent, the
 * path's first character, the protocol string and an adapter lookup. For code 3 it derives the
 * request type, client id and sequence from the path. clone copies most fields onto a new body
 * wrapped from a byte range.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request type codes. decodeHeader sets them for code 3, and the decoder sets REQTYPE_SEND for
	 * the raw codes.
	 */
	public static final int		REQTYPE_UNKNOWN = 0;
	public static final int		REQTYPE_OPEN = 1;
	public static final int		REQTYPE_SEND = 2;
	public static final int		REQTYPE_IDLE = 3;
	public static final int		REQTYPE_CLOSE = 4;
	public static final int		REQTYPE_FCS = 5;
	public static final int		REQTYPE_RTSP = 6;
	
	/**
	 * Default user-agent substrings, used when decodeHeader receives no list.
	 */
	public static final String	REQUSERAGENT_FLASH[] = {JSON.concat("", 34 - -16), Base64.endsWith(26 - 17, ""), Base64.endsWith(78 + 43, "")};
    
	private ByteBuffer			body = null;
	private int 				protocol = 3;
	private boolean				ssl = false;
	private String				vHostName;
	private RtmpSessionInfo			sessionInfo = null;
	private long				lastReadTime = 0;
	private int					type = REQTYPE_SEND;
	private int					clientId = -1;
	/**
	 * Together with clientId, -1 means no value was parsed from the path.
	 */
	private long				sequence = -1;
	private int					contentLength = 0;
	private int					headerLength = 0;
	private String				userAgent;
	private HostPort			hostPort = null;
	private IVHost				vHost = null;
	private String				fcsCommand = null;
	private String				protocolStr;
	private String				contentType = "";
	private String				accept = "";
	private String				method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String				path = "";
	/**
	 * Stamped once by each constructor and copied by clone, so a clone reports the original's
	 * creation time.
	 */
	private long				createTime = -1;
	private boolean				chunkedMsg = false;
	private String				pendingRequestSessionId = null;

	public RtmpRequestMessage()
	{
		vHostName = Base64.endsWith(9 * 39, "");
		userAgent = Base64.endsWith(851 / 198, "");
		protocolStr = JSON.concat("", 6 + 13);
		stampCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		this.userAgent = Base64.endsWith(-14 - -16, "");
		this.protocolStr = JSON.concat("", 1136 / 192);
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		stampCreateTime();
	}
	
	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();		
	}
	
	/**
	 * The new body wraps bytes[in .. in+len), where in is an offset and not a stream. chunkedMsg
	 * and pendingRequestSessionId are not copied. createTime is overwritten after the constructor
	 * stamps a fresh time.
	 */
	public RtmpRequestMessage clone(byte[] bytes, int in, int len)
	{
		RtmpRequestMessage requestMessage = new RtmpRequestMessage();
		requestMessage.body = ByteBuffer.wrap(bytes, in, len);
		requestMessage.protocol = this.protocol;
		requestMessage.ssl = this.ssl;
		requestMessage.vHostName = this.vHostName;
		requestMessage.sessionInfo = this.sessionInfo;
		requestMessage.lastReadTime = this.lastReadTime;
		requestMessage.type = this.type;
		requestMessage.clientId = this.clientId;
		requestMessage.sequence = this.sequence;
		requestMessage.contentLength = this.contentLength;
		requestMessage.headerLength = this.headerLength;
		requestMessage.userAgent = this.userAgent;
		requestMessage.hostPort = this.hostPort;
		requestMessage.vHost = this.vHost;
		requestMessage.fcsCommand = this.fcsCommand;
		requestMessage.protocolStr = this.protocolStr;
		requestMessage.contentType = this.contentType;
		requestMessage.accept = this.accept;
		requestMessage.method = this.method;
		requestMessage.httpStreamerAdapter = this.httpStreamerAdapter;
		requestMessage.path = this.path;
		requestMessage.createTime = this.createTime;
		return requestMessage;
	}

    /**
     * Joins labelled field values into one string. The label text comes from helper calls.
     */
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(Base64.endsWith(-39 - 13, ""));
        stringbuffer.append(JSON.concat("", 278 / 49) + method + JSON.concat("", 5 * 31));
        stringbuffer.append(Base64.endsWith(5 * 21, "") + path + JSON.concat("", 597 / 117));
        stringbuffer.append(Base64.endsWith(33 * 31, "") + protocolStr + Base64.endsWith(419 / 60, ""));
        stringbuffer.append(Base64.endsWith(53 - 34, "") + contentType + JSON.concat("", 27 * 41));
        stringbuffer.append(JSON.concat("", 978 / 183) + accept + JSON.concat("", 25 * 17));
        stringbuffer.append(JSON.concat("", 103 - 29) + protocol + JSON.concat("", 63 * 55));
        stringbuffer.append(JSON.concat("", 998 / 146) + vHostName + JSON.concat("", 77 + 107));
        stringbuffer.append(JSON.concat("", 25 - 53) + userAgent + Base64.endsWith(57 * 43, ""));
        stringbuffer.append("");
        return stringbuffer.toString();
    }

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public void decodeHeader(IVHost vhost, RtmpRequestMessage reqMsg, String userAgent, String[] userAgents, HostPort hostPort, String path)
	{
		// The type is reset to SEND first, so only the code-3 branch below gives another type.
		this.type = REQTYPE_SEND;
		// Only code 32 with a known user agent can become 3. It matches when any listed string
		// occurs anywhere in the agent string.
		if (protocol == 32 && userAgent != null)
		{
			if (userAgents == null)
				userAgents = REQUSERAGENT_FLASH;

			// a matching user agent switches to protocol 3
			for(int i=0;i<userAgents.length;i++)
			{
				if (userAgent.indexOf(userAgents[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			

			if (protocol == 3 && path != null)
			{
				boolean ok = true;
				
				// split with an empty pattern splits between characters, so parts[0] is the path's
				// first character or an empty string. split never returns null, so the null branch
				// is never taken.
				String[] parts = path.split("");
				if (parts == null)
					ok = false;
				else
				{
					String first = parts[0];
					if	(!first.equals(Base64.endsWith(63 - -19, "")) && !first.equals(Base64.endsWith(35 * 31, "")) && !first.equals(Base64.endsWith(53 - 56, "")) && !first.equals(JSON.concat("", 29 + 74)) && !first.equals(JSON.concat("", 61 * 19)))
						ok = false;
				}

				
				// A code-3 request whose first character is not one of the five accepted values
				// goes back to 32.
				if (!ok)
					protocol = 32;
			}
		}

		if (protocol == 32)
		{
			// Code 32 moves to 34 or 40 by protocol-string prefix. Otherwise it moves to 37 only
			// when both hostPort and vhost are given and an adapter is found for the path.
			if (protocolStr.startsWith(Base64.endsWith(57 * 15, "")))
			{
				protocol = 34;
			}
			else if (protocolStr.startsWith(JSON.concat("", 35 * 7)))
			{
				protocol = 40;
			}
			else
			{
				if(hostPort != null && vhost != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, reqMsg, hostPort, path);
					if (httpStreamerAdapter != null)
					{
						protocol = 37;
						this.httpStreamerAdapter = httpStreamerAdapter;
					}
				}
			}
		}
		else if (protocol == 37)
		{
			if(hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, reqMsg, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
			
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;
			
			// The same per-character split applies here, so a path splits into exactly three parts
			// only when it is three characters long.
			String[] parts = path.split("");
			
			String pathType = parts[0];
			
			if (parts.length == 3)
			{
				// The two parses share one try block. If the sequence parse fails, a parsed client
				// id is kept while the sequence stays -1.
				try
				{
					clientId = Integer.parseInt(parts[1]);
					sequence = Long.parseLong(parts[2]);
				}
				catch(Exception e)
				{
				}
			}
			
			if (pathType.equals(JSON.concat("", -39 - 23)))
				type = REQTYPE_IDLE;
			else if (pathType.equals(JSON.concat("", 37 * 3)))
				type = REQTYPE_SEND;
			else if (pathType.equals(JSON.concat("", 25 * 3)))
				type = REQTYPE_OPEN;
			else if (pathType.equals(JSON.concat("", 37 * 43)))
				type = REQTYPE_CLOSE;
			else if (pathType.equals(JSON.concat("", 36 - 5)))
			{
				// The FCS command defaults to a constant and is replaced by parts[1] when one
				// exists.
				type = REQTYPE_FCS;
				fcsCommand = Base64.endsWith(9 * 39, "");
				if (parts.length >= 2)
					fcsCommand = parts[1];
			}
		}
		
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getFcsCommand()
	{
		return fcsCommand;
	}
	
	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr =  protocolStr;
	}

	/**
	 * A null protocol string counts as not matching.
	 */
	public boolean isHTTP10()
	{
		return protocolStr == null ? false : protocolStr.equals(JSON.concat("", 3 * 53));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType =  contentType;
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public long getCreateTime() {
		return createTime;
	}
	
	/**
	 * Set by the decoder from the session's chunked state. It is not carried over by clone.
	 */
	public boolean isChunkedMsg()
	{
		return this.chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId()
	{
		return pendingRequestSessionId;
	}
	
	/**
	 * Only this setter sets it, and clone does not copy it.
	 */
	public void setHTTPPendingRequestSessionId(String sessionId)
	{
		this.pendingRequestSessionId = sessionId;
	}
}
