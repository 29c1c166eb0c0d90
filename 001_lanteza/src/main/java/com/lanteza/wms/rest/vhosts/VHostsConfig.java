package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Where the configuration of a vhost lies.
 */
public class VHostsConfig
{
	// the home folder of the named vhost, or null when it isn't running
	public static String getVHostDir(String vhostName)
	{
		// A null or unknown name is not checked here; the result rests on getInstance.
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		return vhost == null ? null : vhost.getHomePath();
	}
}
