/*
 * Callback passed to getSessionDescriptionData and notified on disconnect.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	void onDisconnect();
}
