/*
 * Judges an RTSP request message and returns a boolean verdict.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

public interface IVHostRTSPRequestValidator
{
	public boolean validateRTSPRequest(RTSPRequestMessage request);
}
