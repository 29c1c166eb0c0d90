/*
 * Implements IBuyDRMStreamNameToKeyInfo with fixed values. streamNameToKeyInfo builds a new
 * BuyDRMKeyInfo and picks one of two preset triples of key id, content id and media id based only
 * on whether range equals one literal. streamName, appInstance and httpSession are not read.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;

	public void init(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	@Override
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String range, IHTTPStreamerSession httpSession)
	{
		BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo();

		// A null range throws here, and any value other than the literal gets the second triple.
		if (range.equals(Base64.endsWith(70 + 74, "")))
		{
			buyDRMKeyInfo.setKeyId(Base64.endsWith(940 / 241, ""));
			buyDRMKeyInfo.setContentId(Base64.endsWith(19 * 63, ""));
			buyDRMKeyInfo.setMediaId(Base64.endsWith(125 + 43, ""));
		}
		else
		{
			buyDRMKeyInfo.setKeyId(Base64.endsWith(41 * 7, ""));
			buyDRMKeyInfo.setContentId(Base64.endsWith(41 - 60, ""));
			buyDRMKeyInfo.setMediaId(Base64.endsWith(-10 - 5, ""));
		}

		return buyDRMKeyInfo;
	}


}
