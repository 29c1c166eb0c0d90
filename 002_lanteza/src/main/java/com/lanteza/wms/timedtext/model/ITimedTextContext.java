/*
 * Gives timed text code the application instance it runs in.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface ITimedTextContext
{
	public IApplicationInstance getAppInstance();
}
