/*
 * Live timed text context that gives timed text code the application instance it serves.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextLiveContext implements ITimedTextContext
{
	/**
	 * Public, so code can read or replace it directly as well as through getAppInstance.
	 */
	public IApplicationInstance appInstance;

	public TimedTextLiveContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
