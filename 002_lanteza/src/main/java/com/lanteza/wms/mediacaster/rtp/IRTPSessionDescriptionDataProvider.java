/*
 * Contract for a session description source bound to a media caster. init and setMediaCaster bind
 * the caster, and getSessionDescriptionData turns a configured stream name into session data with
 * a disconnect handler. sessionStart and sessionStop receive the RTP session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	void init(MediaCaster mediaCaster);
	RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String configuredStreamName, int debugLog, IRTPSessionDescriptionSessionHandler handler, IMediaCaster mediacaster);
	boolean doIdle(MediaCaster mediaCaster);
	void sessionStart(RTPSession rtpSession);
	void sessionStop(RTPSession rtpSession);
	MediaCaster getMediaCaster();
	void setMediaCaster(MediaCaster mediaCaster);
}
