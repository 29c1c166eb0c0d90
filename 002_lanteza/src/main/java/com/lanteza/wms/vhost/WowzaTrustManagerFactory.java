package com.lanteza.wms.vhost;

import javax.net.ssl.TrustManager;

/**
 * Static and mutable: every reader sees the latest assignment.
 */
public class WowzaTrustManagerFactory
{
	// null: SSLContext.init uses the platform's default trust managers
	public static TrustManager[] trustManagers = null;
}
