package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

// the debug server's settings, as DebuggerUtils.loadConfigFile reads them from its config file
public class DebugServer
{
	/**
	 * Created with the object, so getProperties never returns null.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
