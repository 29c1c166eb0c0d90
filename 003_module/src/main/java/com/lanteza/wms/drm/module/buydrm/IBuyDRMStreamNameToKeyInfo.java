/*
 * Plug-in with an init that takes the application instance and a lookup that turns a stream name,
 * a range string and an HTTP session into a BuyDRMKeyInfo.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance applicationInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String range, IHTTPStreamerSession httpSession);
}
