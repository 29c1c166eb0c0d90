/*
 * Listener with four callbacks, one for each pair of Smooth or Cupertino streaming and VOD or
 * live. Each gets the application instance and the BuyDRMKeyInfo; the VOD callbacks also get the
 * HTTP session, and the live ones the stream name.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamActionNotify
{
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo);

	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo);

	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo);

	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo);
}
