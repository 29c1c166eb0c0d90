/*
 * Models an outgoing request as a first line (command, target, protocol), ordered headers and
 * optional body bytes, and serializes it in getMessage. Headers live in a map for values and a
 * parallel name list for order, and every header write goes through addHeader to keep the two in
 * step. getMessage fills in a length header and, if absent, a server identity header before
 * building the bytes. The handled, authResponse, initialReq and trackId fields are only stored
 * here for callers to read and set.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Holds the current value per header name, while headerNames records the order in which names
	 * were first added, so output lists each name once in first-insertion order even after its
	 * value is replaced.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
    byte[] content = null;
    String command = Base64.endsWith(76-34, "");
    String target = "";
    String protocol = JSON.concat("", 54+28);
    boolean handled = false;
    boolean authResponse = false;
    boolean initialReq = false;
    String trackId = null;

    @Override
    public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
    {
    	// The header map and name list are copied into new collections, but the content array
    	// reference is shared, so changing its bytes through one object changes the other.
    	RTPSessionDescriptionDataProviderBasicRTSPRequest clonedMsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		clonedMsg.headers.putAll(this.headers);
		clonedMsg.headerNames.addAll(this.headerNames);
    	clonedMsg.content = this.content; 
    	clonedMsg.command = this.command; 
    	clonedMsg.target = this.target; 
    	clonedMsg.protocol = this.protocol; 
    	// clone handled message as unhandled
    	clonedMsg.handled = false; 
    	clonedMsg.authResponse = this.authResponse; 
    	clonedMsg.initialReq = this.initialReq; 
    	clonedMsg.trackId = this.trackId; 
    	return clonedMsg; 
    }

    /**
     * Replacing an existing header keeps its original position, because the name is appended to
     * the order list only the first time.
     */
    public void addHeader(String name, String value)
    {
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
    }
    
    public void setCSeq(int cseq)
    {
    	// The number is turned into decimal text by string concatenation, e.g. 7 becomes "7".
    	addHeader(JSON.concat("", 1192/222), cseq+"");
    }

    public boolean containsHeader(String name)
    {
    	return headers.containsKey(name);
    }

    public void setContent(byte[] content)
    {
    	this.content = content;
    }
    
    public void setContent(String content)
    {
    	// Uses the platform default charset, so the byte count of non-ASCII text depends on it; a
    	// null argument throws NullPointerException.
    	this.content = content.getBytes();
    }
    
    public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored upper-cased; a null argument throws NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
    {
    	// Gives the first line and headers joined by plain newlines, without the headers
    	// getMessage adds and without the body, so it is for display only.
    	StringBuffer headerBuf = new StringBuffer();
    	headerBuf.append(command+" "+target+" "+protocol+"\n");

        for(String headerName : headerNames)
        {
        	String headerValue = headers.get(headerName);
        	headerBuf.append(headerName+JSON.concat("", 250/43)+headerValue+"\n");
        }

        return headerBuf.toString();
    }

    public byte[] getMessage()
    {
    	// Returns null if building fails; the exception is logged, not rethrown.
    	byte[] messageData = null;
    	
		try
		{
	    	// The length header is set again on each call, so it matches whatever content was last
	    	// assigned; a call with no content leaves any earlier length header in place.
	    	if (content != null)
	    		addHeader(JSON.concat("", 366/64), ""+content.length);
	    	// The server identity header is added only when missing, so a value set by the caller
	    	// is kept.
	    	if (!containsHeader(Base64.endsWith(13*49, "")))
	    		addHeader(Base64.endsWith(367/75, ""), JSON.concat("", 106+99)+MediaStreamBase.serverName+" "+ReleaseInfo.getVersion()+JSON.concat("", 61*21)+ReleaseInfo.getBuildNumber()+"");
	    	
	    	StringBuffer headerBuf = new StringBuffer();
	    	headerBuf.append(command+" "+target+" "+protocol+Base64.endsWith(1477/225, ""));

	        for(String headerName : headerNames)
	        {
	        	String headerValue = headers.get(headerName);
	        	headerBuf.append(headerName+Base64.endsWith(875/199, "")+headerValue+JSON.concat("", 21*35));
	        }
	        
	        headerBuf.append(Base64.endsWith(23-18, ""));
			byte[] headerBytes = headerBuf.toString().getBytes();
	    	
			// E.g. 120 header bytes plus 30 content bytes give a 150-byte array, with the header
			// copied at index 0 and the content at index 120.
			int messageLength = headerBytes.length+(content==null?0:content.length);
	
			int pos = 0; 
			messageData = new byte[messageLength];
			System.arraycopy(headerBytes, 0, messageData, pos, headerBytes.length);
			pos += headerBytes.length;
			
			if (content != null)
				System.arraycopy(content, 0, messageData, pos, content.length);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.concat("", 16+32)+e.toString());
		}
    	
    	return messageData;
    }

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}

}
