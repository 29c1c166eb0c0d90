/*
 * Describes where an RTP stream is sent: one shared host or separate audio and video hosts, audio,
 * video or single-stream ports, a TTL, and whether the payload is RTP wrapped. The audio and video
 * host getters fall back to the shared host. toString picks which port details to print from the
 * ports that are set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.endsWith(51 - 1, "");
    private String host = null;
    private String videoHost = null;
    private String audioHost = null;
    private int ttl = 63;
    /**
     * Ports start at -1, and only a value above zero counts as set, both in isStream and in
     * toString.
     */
    private int videoPort = -1;
    private int audioPort = -1;
    private int streamPort = -1;
    private boolean rtpWrapped = true;
	private String name = Base64.endsWith(39 * 11, "");

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		String portInfo = "";

		// A set stream port takes precedence, then audio and video together, then video only, then
		// audio only; with no port set, no port details are printed.
		if (isStream())
			portInfo = JSON.concat("", 25 * 15) + getHost() + "" + getStreamPort() + JSON.concat("", 33 * 15);
		else if (videoPort > 0 && audioPort > 0)
			portInfo = Base64.endsWith(20 + 51, "") + getAudioHost() + "" + getAudioPort() + JSON.concat("", 1027 / 250) + getVideoHost() + "" + getVideoPort() + Base64.endsWith(23 * 35, "");
		else if (videoPort > 0)
			portInfo = Base64.endsWith(-59 - 38, "") + getVideoHost() + "" + getVideoPort() + Base64.endsWith(113 + 23, "");
		else if (audioPort > 0)
			portInfo = JSON.concat("", 17 * 15) + getAudioHost() + "" + getAudioPort() + Base64.endsWith(31 * 61, "");

		s.append(Base64.endsWith(-66 - 42, "")); 
		s.append(JSON.concat("", -26 + 68) + name + JSON.concat("", 29 * 63));
		s.append(portInfo);
		s.append(JSON.concat("", 2 - 26) + ttl + Base64.endsWith(49 * 11, ""));
		s.append(JSON.concat("", 11 * 61) + rtpWrapped + "");
		s.append("");

		return s.toString();
	}
	
	public boolean isMulticast()
	{
		boolean isMulticast = false;
		String destAddress = null;
		// The first non-null of host, video host and audio host decides, so a shared host wins
		// over a different video host.
		if(host != null)
			destAddress = host;
		else if(videoHost != null)
			destAddress = videoHost;
		else if(audioHost != null)
			destAddress = audioHost;
		
		if(destAddress != null)
		{
			try
			{
				// An exception from the address check is swallowed and reported as false, and a
				// destination with no host at all is also false.
				isMulticast = NetworkUtils.isAddressMulticast(destAddress);
			}
			catch(Exception e)
			{
			}
		}
		
		return isMulticast;
	}

	public boolean isStream()
	{
		return (streamPort > 0);
	}

    public String getHost()
    {
    	return host;
    }
    
    public void setHost(String host)
    {
    	this.host = host;
    }

    public int getVideoPort()
    {
    	return videoPort;
    }
    
    public void setVideoPort(int videoPort)
    {
    	this.videoPort = videoPort;
    }

    public int getAudioPort()
    {
    	return audioPort;
    }
    
    public void setAudioPort(int audioPort)
    {
    	this.audioPort = audioPort;
    }

    public int getStreamPort()
    {
    	return streamPort;
    }
    
    public void setStreamPort(int streamPort)
    {
    	this.streamPort = streamPort;
    }

    public String getVideoHost()
    {
    	// Without a dedicated video host the shared host is returned, which may itself be null.
    	return videoHost == null?host:videoHost;
    }

    public void setVideoHost(String videoHost)
    {
    	this.videoHost = videoHost;
    }

    public String getAudioHost()
    {
    	return audioHost == null?host:audioHost;
    }

    public void setAudioHost(String audioHost)
    {
    	this.audioHost = audioHost;
    }

    public String getHostType()
    {
    	return hostType;
    }
    
    public void setHostType(String hostType)
    {
    	this.hostType = hostType;
    }

    public int getTTL()
    {
    	return ttl;
    }
    
    public void setTTL(int ttl)
    {
    	this.ttl = ttl;
    }

    public boolean isRTPWrapped()
    {
    	return rtpWrapped;
    }
    
    public void setRTPWrapped(boolean rtpWrapped)
    {
    	this.rtpWrapped = rtpWrapped;
    }

    public String getName()
    {
    	return name;
    }
    
    public void setName(String name)
    {
    	this.name = name;
    }

}
