package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.application.IApplicationInstance;

public interface IShoutCastHeaderDecoder
{
	void setAppInstance(IApplicationInstance appInstance);
}
