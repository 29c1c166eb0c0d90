package com.lanteza.wms.rtp.model;

// A session started by RTPUtils.startRTPPull: the RTP session and the SDP it was set up from
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	/**
	 * The SDP text, kept alongside the session it set up. Both fields stay null until set.
	 */
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
