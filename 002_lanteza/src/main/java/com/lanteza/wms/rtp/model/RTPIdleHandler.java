package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// Registered with the vhost's idle workers for an RTP session; fires the session's idle event
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long time)
	{
		// Calls doIdle on every call; the time argument is not passed on.
		rtpSession.doIdle();
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}
}
