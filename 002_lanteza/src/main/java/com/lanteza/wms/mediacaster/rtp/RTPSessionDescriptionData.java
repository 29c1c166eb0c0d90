/*
 * Carries a provider's answer for one stream name: the SDP text, two port flags, and the RTP
 * stream and provider contexts, all null or false until set. isValid looks only at the text, so
 * contexts alone never make a result valid.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPStreamContext;

/**
 * What a session description provider found for a stream name: the SDP text and how its ports are set up.
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	/**
	 * Both flags default to false, so a result that nobody configures reads as unnegotiated and
	 * multi-port.
	 */
	private boolean portsNegotiated = false;
	private boolean singlePort = false;
	private RTPStreamContext rtpStreamContext = null;
	private RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = null;

	public boolean isValid()
	{
		// Null and "" both give false, while any non-empty text, even " ", gives true; the content
		// is not parsed.
		return sessionDescriptionData != null && sessionDescriptionData.length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		return rtpStreamContext;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		this.rtpStreamContext = rtpStreamContext;
	}

	public RTPSessionDescriptionDataProviderBasicRTSPContext getRTPProviderContext()
	{
		return rtpProviderContext;
	}

	public void setRTPProviderContext(RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext)
	{
		this.rtpProviderContext = rtpProviderContext;
	}
}
