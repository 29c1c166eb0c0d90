/*
 * Holds the state of one request on a server connection that carries tunnelled RTMP commands and
 * HTTP streaming requests, and decides how that request is handled. The caller first fills in
 * header data (method, path, protocol string, user agent) through the setters, then calls
 * decodeHeader. decodeHeader uses the integer protocol code, the user agent and the first token of
 * the header to settle on a final protocol code and a request type, and it may attach an HTTP
 * streamer adapter. clone copies the decoded state onto a new message over a slice of a byte
 * array, and toString dumps the main HTTP fields.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerInvalidStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerOptionsRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.http2.api.Http2Connection;

public class RtmpRequestMessage
{
	/**
	 * Payload of the request. It stays null until setBody is called or clone wraps a caller's byte
	 * range.
	 */
	private ByteBuffer body = null;
	
	/**
	 * Integer protocol code that decodeHeader tests and rewrites. It compares against 3, 32, 34,
	 * 37, 40, 51 and 52, and only code 3 leads to command classification into type.
	 */
	private int protocol = 3;
	private boolean ssl = false;

	/**
	 * The vhost name
	 */
	private String vHostName;
    
	/**
	 * The sessionInfo for the connection.
	 */
	private RtmpSessionInfo sessionInfo = null;

	/**
	 * The lastReadTime for the connection.
	 */
	private long lastReadTime = 0;
	
	/**
     * The message type.
     */
    private int type = REQTYPE_SEND;

    /**
     * The client id.
     */
    private int clientId = -1;

    /**
     * The message sequence.
     */
    private long sequence = -1;
    
    /**
     * The message content length.
     */
    private int contentLength = 0;

    /**
     * The header length.
     */
    private int headerLength = 0;
    
    /**
     * The user agent string.
     */
    private String userAgent;

    /**
     * The client host port.
     */
    private HostPort hostPort = null;

    /**
     * The vhost
     */
    private IVHost vHost = null;
    
    /**
     * The FCS command
     */
    private String fcsCommand = null;
    
    /**
     * The HTTP protocol string
     */
    private String protocolStr;

    
    /**
     * The content type string
     */
    private String contentType = "";
    
    
    /**
     * The HTTP accept string
     */
    private String accept = "";

    /**
     * The HTTP method string
     */
    private String method = "";
    
    /**
     * No setter exists, so this is only assigned inside decodeHeader and applyHttpAdapter, and it
     * stays null unless one of their branches picks an adapter.
     */
    private IHTTPStreamerAdapter httpStreamerAdapter = null;

    /**
     * The HTTP request path
     */
    private String path = "";
    
    /**
     * Stays -1 only if the currentTimeMillis call were to fail, because both constructors end with
     * initCreateTime.
     */
    private long createTime = -1;
    
    /**
     * Chunked Message
     */
    private boolean chunkedMsg = false; 
    
    /**
     * HTTP pending request session
     */
    private String httpPendingRequestSessionId = null;  

    /**
     * Merged into by setHeaders and never cleared, so a later map overwrites earlier values for
     * the same key.
     */
    private Map<String, String> headers = new HashMap<>();
    
    /**
     * Request host
     */
    private String host = null;

    /**
     * HTTP/2 StreamId
     */
    private int http2StreamId = 0;
    
    /**
     * Kept only by reference for callers; nothing in this class reads it apart from the getter.
     */
    private Http2Connection http2Connection = null;
    
    /**
     * Request scheme
     */
    private String scheme = null;

    /**
     * Used directly and by clone. The three helper calls give vHostName, userAgent and protocolStr
     * non-field defaults, so toString and the protocolStr checks in decodeHeader work before any
     * setter runs.
     */
    public RtmpRequestMessage()
    {
    	// Each helper call produces a value for i, and that value picks which argument the next
    	// helper call receives; the resulting strings are used as the defaults.
    	int i = LiveStreamRecorderBase$1.regionMatches();
    	vHostName = LiveStreamRecorderBase$1.regionMatches(61 * 41, (i*3)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(27,"") : "");
    	i = LiveStreamRecorderBase$1.regionMatches();
    	userAgent = LiveStreamRecorderBase$1.regionMatches(373 / 60, (i*5)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",72));
    	i = LiveStreamRecorderBase$1.regionMatches();
    	protocolStr = LiveStreamRecorderBase$1.regionMatches(17 - -16, (i*2)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(84,"") : "");
    	initCreateTime();
    }
    
    /**
     * Takes the connection's session, vhost name, starting protocol code and SSL flag. The default
     * vHostName from the helper at 162 is replaced at 168 by the parameter, so the parameter
     * always wins, even when it is null.
     */
    public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean isSSL)
    {
    	int i = LiveStreamRecorderBase$1.regionMatches();
    	this.vHostName = LiveStreamRecorderBase$1.regionMatches(8 - 7, (i*4)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",12) : "");
    	i = LiveStreamRecorderBase$1.regionMatches();
    	this.userAgent = LiveStreamRecorderBase$1.regionMatches(11 * 45, (i*4)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(32,""));
    	i = LiveStreamRecorderBase$1.regionMatches();
    	this.protocolStr = LiveStreamRecorderBase$1.regionMatches(32 + 22, (i*3)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117,""));
    	this.sessionInfo = sessionInfo;
    	this.vHostName = vHostName;
    	this.protocol = protocol;
    	this.ssl = isSSL;
    	initCreateTime();
    }
    
	/**
	 * Stamps the creation time in wall-clock milliseconds. Both constructors call it as their last
	 * step, and clone then overwrites the stamp.
	 */
	private final void initCreateTime()
	{
		try
		{
	    	createTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Builds a new message over body[offset, offset+length) and copies the decoded fields by
	 * reference, so sessionInfo, vHost, hostPort and the adapter are shared with this message.
	 * chunkedMsg, the pending session id, headers, host, the HTTP/2 stream data and scheme are not
	 * copied and keep their defaults. Any exception while building the copy makes the method
	 * return null rather than throw.
	 */
	public RtmpRequestMessage clone(byte[] body, int offset, int length)
    {
    	try
    	{
    		// The no-arg constructor sets helper defaults and its own createTime; the assignments
    		// below replace them.
    		RtmpRequestMessage rm = new RtmpRequestMessage();
    		rm.body = ByteBuffer.wrap(body,offset,length);
    		rm.protocol = this.protocol;
    		rm.ssl = this.ssl;
    		rm.vHostName = this.vHostName;
    		rm.sessionInfo = this.sessionInfo;
    		rm.lastReadTime = this.lastReadTime;
    		rm.type = this.type;
    		rm.clientId = this.clientId;
    		rm.sequence = this.sequence;
    		rm.contentLength = this.contentLength;
    		rm.headerLength = this.headerLength;
    		rm.userAgent = this.userAgent;
    		rm.hostPort = this.hostPort;
    		rm.vHost = this.vHost;
    		rm.fcsCommand = this.fcsCommand;
    		rm.protocolStr = protocolStr;
    		rm.contentType = contentType;
    		rm.accept = accept;
    		rm.method = method;
    		rm.httpStreamerAdapter = httpStreamerAdapter;
    		rm.path = path;
    		// Copied last so the clone reports the original request's age instead of the moment it
    		// was cloned.
    		rm.createTime = this.createTime;
    		
    		return rm;
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return null;
    }
    
    /**
     * Appends a helper-produced label before each of method, path, protocolStr, contentType,
     * accept, protocol, vHostName and userAgent, and a helper-produced separator after each one.
     * String concatenation prints a null field as "null" and does not throw.
     */
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();

    	// As in the constructors, each i decides which argument the following helper call
    	// receives.
    	int i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(CommandInterfaceRequestEncoder$1.replace((i*2)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",90) : "",672 / 121));

    	i = CommandInterfaceRequestEncoder$1.replace();
    	String label = CommandInterfaceRequestEncoder$1.replace((i*5)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",8),16 - -57);
    	i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(label+method+CommandInterfaceRequestEncoder$1.replace((i*3)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",77) : "",764 / 120));

    	i = CommandInterfaceRequestEncoder$1.replace();
    	label = CommandInterfaceRequestEncoder$1.replace((i*3)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126,""),1 + 110);
    	i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(label+path+CommandInterfaceRequestEncoder$1.replace((i*4)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",77),246 / 51));

    	i = CommandInterfaceRequestEncoder$1.replace();
    	label = CommandInterfaceRequestEncoder$1.replace((i*3)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",31),25 * 63);
    	i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(label+protocolStr+CommandInterfaceRequestEncoder$1.replace((i*4)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(45,"") : "",120 / 34));

    	i = CommandInterfaceRequestEncoder$1.replace();
    	label = CommandInterfaceRequestEncoder$1.replace((i*3)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",45) : "",18 - 8);
    	i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(label+contentType+CommandInterfaceRequestEncoder$1.replace((i*4)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",100),413 / 123));

    	i = CommandInterfaceRequestEncoder$1.replace();
    	label = CommandInterfaceRequestEncoder$1.replace((i*3)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",45) : "",121 - 37);
    	i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(label+accept+CommandInterfaceRequestEncoder$1.replace((i*4)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(41,"") : "",23 * 19));

    	i = CommandInterfaceRequestEncoder$1.replace();
    	label = CommandInterfaceRequestEncoder$1.replace((i*4)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",49),7 * 27);
    	i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(label+protocol+CommandInterfaceRequestEncoder$1.replace((i*3)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",52),13 - 10));

    	i = CommandInterfaceRequestEncoder$1.replace();
    	label = CommandInterfaceRequestEncoder$1.replace((i*4)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110,""),-53 - 49);
    	i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(label+vHostName+CommandInterfaceRequestEncoder$1.replace((i*5)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(85,"") : "",-2 - 53));

    	i = CommandInterfaceRequestEncoder$1.replace();
    	label = CommandInterfaceRequestEncoder$1.replace((i*2)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(48,""),47 - 59);
    	i = CommandInterfaceRequestEncoder$1.replace();
    	sb.append(label+userAgent+CommandInterfaceRequestEncoder$1.replace((i*5)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",60) : "",867 / 149));

    	sb.append("");
    	return sb.toString();
    }
    
    public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		try
		{
			this.body = body;
		}
		catch(Exception e)
		{
		}
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		try
		{
			this.protocol = protocol;
		}
		catch(Exception e)
		{
		}
	}

	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String vhostName)
	{
		try
		{
			this.vHostName = vhostName;
		}
		catch(Exception e)
		{
		}
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		try
		{
			this.ssl = ssl;
		}
		catch(Exception e)
		{
		}
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		try
		{
			this.sessionInfo = sessionInfo;
		}
		catch(Exception e)
		{
		}
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		try
		{
			this.lastReadTime = lastReadTime;
		}
		catch(Exception e)
		{
		}
	}

	public void setType(int type)
	{
		try
		{
			this.type = type;
		}
		catch(Exception e)
		{
		}
	}
    
    /**
     * Classifies the request in three stages: a protocol 32 request with a matching user agent may
     * become 3; a code still at 32 is mapped by its protocol string prefix or by an HTTP adapter;
     * and code 3 is turned into a REQTYPE value from its header token. The method name is read
     * from message, not from this object, and message must have a non-null method on the adapter
     * paths, because toLowerCase would throw on null.
     */
    public void decodeHeader(IVHost vhost, RtmpRequestMessage message, String userAgent, String[] userAgents, HostPort hostPort, String headerStr)
    {
    	// Reset first so a message that is decoded again does not keep an old type. Only the
    	// protocol 3 stage below changes it.
    	type = REQTYPE_SEND;
    	
    	if (protocol == 32)
    	{
	    	// check if we have a blessed Flash user agent
	    	if (userAgent!=null)
	    	{
	    		// A null list falls back to the shared REQUSERAGENT_FLASH defaults. The first
	    		// substring hit is enough, since every hit gives the same result.
	    		if (userAgents==null)
	    			userAgents = REQUSERAGENT_FLASH;
	    		for(int i=0;i<userAgents.length;i++)
	    		{
	    			if (userAgent.indexOf(userAgents[i])>=0)
	    			{
	    				protocol = 3;
	    				break;
	    			}
	    		}
	    		
	    		// A user-agent match is only tentative. The first header token must equal one of
	    		// five helper-produced strings, or the code goes back to 32 and the request is
	    		// treated as HTTP below.
	    		if (protocol == 3 && headerStr!=null)
	    		{
	    			String[] parts = headerStr.split("");
	    			if (parts == null)
	    			{
	        			protocol = 32;
	    			}
	    			else
	    			{
		    			String testStr = parts[0];
		    			int i = CommandInterfaceRequestEncoder$1.replace();
		    			if (!testStr.equals(CommandInterfaceRequestEncoder$1.replace((i*4)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",25) : "",23 - 10)))
		    			{
		    				i = CommandInterfaceRequestEncoder$1.replace();
		    				if (!testStr.equals(CommandInterfaceRequestEncoder$1.replace((i*2)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(17,"") : "",32 - -20)))
		    				{
		    					i = CommandInterfaceRequestEncoder$1.replace();
		    					if (!testStr.equals(CommandInterfaceRequestEncoder$1.replace((i*2)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(92,"") : "",337 / 103)))
		    					{
		    						i = CommandInterfaceRequestEncoder$1.replace();
		    						if (!testStr.equals(CommandInterfaceRequestEncoder$1.replace((i*4)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(126,"") : "",5 * 7)))
		    						{
		    							i = CommandInterfaceRequestEncoder$1.replace();
		    							if (!testStr.equals(CommandInterfaceRequestEncoder$1.replace((i*2)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",86) : "",55 * 11)))
		    							{
		    								protocol = 32;
		    							}
		    						}
		    					}
		    				}
		    			}
	    			}
	    		}
	    	}
    	}
    	
    	// Reached both when no user agent matched and when the token check at 427 reverted the
    	// code. protocolStr must be non-null here or startsWith throws. A prefix match gives 34 or
    	// 40; otherwise an adapter lookup may promote the code to 37.
    	if (protocol == 32)
    	{
    		int i = CommandInterfaceRequestEncoder$1.replace();
	    	if (protocolStr.startsWith(CommandInterfaceRequestEncoder$1.replace((i*4)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24,""),-38 - 4)))
    		{
	    		protocol = 34;
    		}
	    	else
	    	{
	    		i = CommandInterfaceRequestEncoder$1.replace();
	    		if (protocolStr.startsWith(CommandInterfaceRequestEncoder$1.replace((i*3)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(8,""),-1 - -6)))
	    		{
	    			protocol = 40;
	    		}
	    		else if (hostPort != null && vhost != null)
	    		{
					applyHttpAdapter(vhost, message, hostPort, headerStr, (byte)37);
	    		}
	    	}
    	}
    	else if (protocol == 37 || protocol == 51)
    	{
        	if (hostPort != null && vhost != null)
        	{
				String method = message.getMethod().toLowerCase();
				int i = CommandInterfaceRequestEncoder$1.replace();
        		if (method.equals(CommandInterfaceRequestEncoder$1.replace((i*5)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",12) : "",57 * 39)))
        		{
					httpStreamerAdapter = new HTTPStreamerOptionsRequest(vhost);
        		}
        		else
        		{
					IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, message, hostPort, headerStr);
	    	    	if (adapter != null)
	    	    		httpStreamerAdapter = adapter;
        		}
        	}
    	}
    	else if (protocol == 52)
    	{
    		applyHttpAdapter(vhost, message, hostPort, headerStr, (byte)51);
    	}
    	
		// When the vhost asks to reject invalid persistent HTTP requests, a 37 or 51 request that
		// found no adapter gets an invalid-streamer adapter. This way, for such a vhost, callers
		// never see a null adapter for those two codes.
		if (vhost != null)
		{
    		if (vhost.getHTTPPersistentRejectInvalid())
    		{
            	if ((protocol == 37 || protocol == 51) && (httpStreamerAdapter == null))
            	{
            		httpStreamerAdapter = new HTTPStreamerInvalidStreamer(vhost);
            	}
    		}
		}
    	
    	// Only tunnelled command requests reach this stage. type starts at UNKNOWN and stays there
    	// when no command name matches. headerStr must be non-null here, because it is split and
    	// lowercased without a check.
    	if (protocol == 3)
        {
    		type = REQTYPE_UNKNOWN;
    		
    		int i = CommandInterfaceRequestEncoder$1.replace();
    		CommandInterfaceRequestEncoder$1.replace((i*5)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(63,"") : "",27 - 4);
        	String[] paths = headerStr.split("");
        	String pathKey = headerStr.toLowerCase(Locale.ENGLISH);
        	i = CommandInterfaceRequestEncoder$1.replace();
        	// When the lowercased header contains a helper-produced marker, a fixed helper string
        	// becomes the command key, and clientId and sequence are not parsed.
        	if (pathKey.indexOf(CommandInterfaceRequestEncoder$1.replace((i*5)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",4) : "",47 * 51))>=0)
        	{
        		i = CommandInterfaceRequestEncoder$1.replace();
        		pathKey = CommandInterfaceRequestEncoder$1.replace((i*3)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",118),648 / 118);
        	}
        	else
        	{
        		// Otherwise the first token is the command, and with exactly three tokens the next
        		// two are read as client id and sequence. For example, tokens (cmd, 12, 7) give
        		// clientId 12 and sequence 7. For (cmd, 12, x), parseInt succeeds first, so
        		// clientId becomes 12, while sequence keeps its earlier value.
        		pathKey = paths[0];
        		if (paths.length == 3)
        		{
        			try
        			{
    					this.clientId = Integer.parseInt(paths[1]);
    					this.sequence = Long.parseLong(paths[2]);
        			}
        			catch(Exception e)
        			{}
        		}
        	}
        
        	// Command names are tested in order: IDLE, SEND, OPEN, CLOSE, FCS, CROSSDOMAIN. The
        	// first equal one decides the type. REQTYPE_RTSP is never assigned by this chain.
        	i = CommandInterfaceRequestEncoder$1.replace();
        	if (pathKey.equals(CommandInterfaceRequestEncoder$1.replace((i*4)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16,""),11 + 101)))
            {
                type = REQTYPE_IDLE;
            }
        	else
        	{
            	i = CommandInterfaceRequestEncoder$1.replace();
            	if (pathKey.equals(CommandInterfaceRequestEncoder$1.replace((i*3)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",51) : "",374 / 74)))
                {
                    type = REQTYPE_SEND;
                }
            	else
            	{
	            	i = CommandInterfaceRequestEncoder$1.replace();
    	        	if (pathKey.equals(CommandInterfaceRequestEncoder$1.replace((i*4)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(8,"") : "",45 - 57)))
        	        {
            	    	type = REQTYPE_OPEN;
            	    }
            	    else
            	    {
        				i = CommandInterfaceRequestEncoder$1.replace();
        	    		if (pathKey.equals(CommandInterfaceRequestEncoder$1.replace((i*3)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60,""),804 / 175)))
            	        {
                	    	type = REQTYPE_CLOSE;
            	        }
            	    	else
            	    	{
            				i = CommandInterfaceRequestEncoder$1.replace();
                	    	if (pathKey.equals(CommandInterfaceRequestEncoder$1.replace((i*2)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(5,"") : "",1344 / 246)))
            				{
                    	    	type = REQTYPE_FCS;
                    	    	i = CommandInterfaceRequestEncoder$1.replace();
                    	    	// Starts from a helper default and is replaced by the second token
                    	    	// when the header has at least two tokens, so fcsCommand is never
                    	    	// left null on this branch.
                    	    	fcsCommand = CommandInterfaceRequestEncoder$1.replace((i*2)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(108,""),767 / 217);
                    	    	if (paths.length >= 2)
                    	    		fcsCommand = paths[1];
            				}
            				else
            				{
            					i = CommandInterfaceRequestEncoder$1.replace();
                    	    	if (pathKey.equals(CommandInterfaceRequestEncoder$1.replace((i*3)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",78),81 - 37)))
                           	 	{
            						type = REQTYPE_CROSSDOMAIN;
                           	 	}                    	    	
            				}
            	    	}
            	    }
            	}
        	}
        }
    }

	/**
	 * Attaches an adapter only when both hostPort and vhost are present. Unlike the 37/51 branch,
	 * it also rewrites protocol to proto, and does so only when an adapter is actually set. When
	 * nothing matches, the protocol code is left unchanged; for example 52 stays 52.
	 */
	private final void applyHttpAdapter(IVHost vhost, RtmpRequestMessage message, HostPort hostPort, String headerStr, byte proto)
	{
		if (hostPort != null && vhost != null)
		{
			String method = message.getMethod().toLowerCase();
			int i = LiveStreamRecorderBase$1.regionMatches();
			if (method.equals(LiveStreamRecorderBase$1.regionMatches(45 - 33, (i*3)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24,""))))
			{
				this.protocol = proto;
				httpStreamerAdapter = new HTTPStreamerOptionsRequest(vhost);
			}
			else
			{
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, message, hostPort, headerStr);
	        	if (adapter != null)
	        	{
	        		this.protocol = proto;
	        		httpStreamerAdapter = adapter;
	        	}
			}
		}
	}
	
    /**
     * Returns one of the REQTYPE constants. It is REQTYPE_SEND for every request whose final
     * protocol code is not 3.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Stays -1 unless set directly or parsed from a three-token header.
     */
    public int getClientId()
    {
        return clientId;
    }

    public void setClientId(int clientId)
    {
        try
        {
            this.clientId = clientId;
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Stays -1 unless set directly or parsed from a three-token header.
     */
    public long getSequence()
    {
        return sequence;
    }

    public void setSequence(long sequence)
    {
        try
        {
            this.sequence = sequence;
        }
        catch(Exception e)
        {
        }
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public void setContentLength(int contentLength)
    {
        try
        {
            this.contentLength = contentLength;
        }
        catch(Exception e)
        {
        }
    }

    public int getHeaderLength()
    {
        return headerLength;
    }

    public void setHeaderLength(int headerLength)
    {
        try
        {
            this.headerLength = headerLength;
        }
        catch(Exception e)
        {
        }
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        try
        {
            this.userAgent = userAgent;
        }
        catch(Exception e)
        {
        }
    }

    public HostPort getHostPort()
    {
        return hostPort;
    }

    public void setHostPort(HostPort hostPort)
    {
        try
        {
            this.hostPort = hostPort;
        }
        catch(Exception e)
        {
        }
    }

    public IVHost getVHost()
    {
        return vHost;
    }

    public void setVHost(IVHost vHost)
    {
        try
        {
            this.vHost = vHost;
        }
        catch(Exception e)
        {
        }
    }

    public String getFcsCommand()
    {
        return fcsCommand;
    }
    
    public void setFcsCommand(String fcsCommand)
    {
        try
        {
        	this.fcsCommand = fcsCommand;
        }
        catch(Exception e)
        {
        }
    }

    public String getProtocolStr()
    {
        return protocolStr;
    }

    public void setProtocolStr(String protocolStr)
    {
        try
        {
            this.protocolStr = protocolStr;
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Returns false for a null protocol string. Otherwise it compares the whole string for
     * equality with a helper-produced value, so a prefix match is not enough.
     */
    public boolean isHTTP10()
    {
        if (protocolStr==null)
        	return false;

        int i = CommandInterfaceRequestEncoder$1.replace();
    	return protocolStr.equals(CommandInterfaceRequestEncoder$1.replace((i*5)%i != 0 ? CommandInterfaceRequestEncoder$1.replace("",3) : "",1244 / 193));
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        try
        {
            this.contentType = contentType;
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Null unless decodeHeader selected an adapter. For codes 37 and 51 on a vhost that rejects
     * invalid persistent requests, this is never null after decodeHeader.
     */
    public IHTTPStreamerAdapter getHTTPStreamerAdapter()
    {
        return httpStreamerAdapter;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        try
        {
            this.path = path;
        }
        catch(Exception e)
        {
        }
    }

    public String getAccept()
    {
        return accept;
    }

    public void setAccept(String accept)
    {
        try
        {
            this.accept = accept;
        }
        catch(Exception e)
        {
        }
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        try
        {
            this.method = method;
        }
        catch(Exception e)
        {
        }
    }

	/**
	 * Wall-clock milliseconds from construction, or the source message's value for a clone.
	 */
	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		try
		{
			this.chunkedMsg = chunkedMsg;
		}
		catch(Exception e){}
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		try
		{
			this.httpPendingRequestSessionId = httpPendingRequestSessionId;
		}
		catch(Exception e){}
	}
	
	/**
	 * Enumerates the map's live key set, so a call to setHeaders while a caller is walking this
	 * enumeration changes what it sees. The catch returns null instead of throwing.
	 */
	public Enumeration<String>getHeaderNames(){
		try {
			return Collections.enumeration(headers.keySet());
		}
		catch(Exception e){}
		
		return null;
	}

	/**
	 * Plain HashMap lookup, so names are case-sensitive and a missing name gives null.
	 */
	public String getHeader(String headerName){
		try {
			return headers.get(headerName);
		}
		catch(Exception e){}
		
		return null;
	}

	/**
	 * Merges into the existing map rather than replacing it. A null argument is ignored, and
	 * existing keys take the new values.
	 */
	public void setHeaders(Map<String, String> headers) {
		if(headers != null)
			this.headers.putAll(headers);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		try {
			this.host = host;
		}
		catch(Exception e){}
	}

	public int getHttp2StreamId() {
		return http2StreamId;
	}

	public void setHttp2StreamId(int http2StreamId) {
		try {
			this.http2StreamId = http2StreamId;
		}
		catch(Exception e){}
	}

	public Http2Connection getHttp2Connection() {
		return http2Connection;
	}

	public void setHttp2Connection(Http2Connection http2Connection) {
		try{
			this.http2Connection = http2Connection;
		}
		catch(Exception e){}
	}
	
	public void setScheme(String scheme) {
		try { this.scheme = scheme;}
		catch(Exception e){}
		
	}
	
	public String getScheme() {
		return(this.scheme);
	}

	/**
	 * Builds the context path from path, which must be non-null. It adds a helper prefix when path
	 * does not start with the marker string, then appends the part of path before the marker's
	 * last occurrence.
	 */
	public String getContextPath() {
		String contextPath = "";
		if (!path.startsWith("")) {
			contextPath += "";
		}
		
		contextPath += path.substring(0,path.lastIndexOf(""));
		
		return contextPath;
	}

	/**
	 * Values that decodeHeader stores in type. SEND is also the field's initial value.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	public static final int REQTYPE_CROSSDOMAIN = 7;

  	/**
  	 * Default user-agent substrings that decodeHeader uses when the caller passes a null list. The
  	 * same array instance is shared by every message.
  	 */
  	public static final String[] REQUSERAGENT_FLASH;

  	/**
  	 * Fills the three entries through the helper before publishing the array. Any match returns
  	 * the same result, so the order of the entries does not affect it.
  	 */
  	static
  	{
  		String[] userAgents = new String[3];
  		int i = LiveStreamRecorderBase$1.regionMatches();
  		userAgents[0] = LiveStreamRecorderBase$1.regionMatches(32 - 58, (i*3)%i == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(26,""));
  		i = LiveStreamRecorderBase$1.regionMatches();
  		userAgents[1] = LiveStreamRecorderBase$1.regionMatches(3 * 17, (i*2)%i != 0 ? LiveStreamRecorderBase$1.regionMatches(21,"") : "");
  		i = LiveStreamRecorderBase$1.regionMatches();
  		userAgents[2] = LiveStreamRecorderBase$1.regionMatches(761 / 204, (i*3)%i == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("",60));
  		REQUSERAGENT_FLASH = userAgents;
  	}

}
