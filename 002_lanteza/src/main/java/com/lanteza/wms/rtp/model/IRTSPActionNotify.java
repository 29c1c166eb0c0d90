/*
 * One callback for each of eleven RTSP methods, from DESCRIBE to TEARDOWN. Each callback is given
 * the RTP session, the request message and the response messages for that request. Which callbacks
 * are called, and in what order, is up to the caller that holds the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
