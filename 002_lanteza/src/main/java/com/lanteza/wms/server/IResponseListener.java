/*
 * Told when writing a response starts and stops; gives its last and pending client response
 * trackers.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.client.ClientResponseTracker;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage responseMessage);
	public void onResponseWriteStop(RtmpResponseMessage responseMessage);
	public ClientResponseTracker getLastTracker();
	public ClientResponseTracker getPendingTracker();
}
