/*
 * Answers an authenticated HTTP request with the product name, version and build number, joined by
 * fixed fragments and written twice into one response body.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String build = MediaStreamBase.productName;
		
		// Product name, a space, the version, a fragment, then the build number; versionStr then
		// embeds this string twice between three fragments.
		String releaseBuild = build + " " + ReleaseInfo.getVersion() + JSON.concat("", -61 - -45) + ReleaseInfo.getBuildNumber();
		String versionStr = JSON.concat("", 7 + 36) + releaseBuild + Base64.endsWith(47 * 57, "") + releaseBuild + JSON.concat("", 55 - -16);

		try
		{
			resp.getOutputStream().write(versionStr.getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.concat("", 201 / 49) + e.toString());
		}
	}
}
