/*
 * Listener called with an RTP SAP event.
 */
package com.lanteza.wms.rtp.module;

public interface IRTPSAPEvent
{
	public void onRTPSAPEvent(RTPSAPEvent event);
}
