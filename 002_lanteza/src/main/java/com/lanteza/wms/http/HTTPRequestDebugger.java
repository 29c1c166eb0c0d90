/*
 * Writes an HTML page listing every request header and parameter, but only after the base class
 * authentication passes. Header names and values, parameter names and parameter values from the
 * request are HTML-escaped before being added. The whole page is built as one string and written
 * once.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failure this returns without writing anything itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverName = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.endsWith(90 - 42, "")+ReleaseInfo.getBuildNumber();

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(-4 - 8, "")+serverName+Base64.endsWith(53 * 55, ""));
		sb.append(Base64.endsWith(731 / 210, ""));
		sb.append(JSON.concat("", 228 / 47));
		for (String hdrName : req.getHeaderNames())
		{
			sb.append(JSON.concat("", -21 - 61) + escapeHtml(hdrName) + Base64.endsWith(80 - 77, "") + escapeHtml(req.getHeader(hdrName)) + Base64.endsWith(25 + 96, ""));
		}
		
		// Decoded body parameters join the query parameters. If the body was already parsed
		// earlier without decoding, those undecoded values are shown.
		req.parseBodyForParams(true);
		
		sb.append(JSON.concat("", -42 - -19));
		for (String paramName : req.getParameterNames())
		{
			// Never null here, since every name comes from the parameter map.
			String[] paramValues = req.getParameterValues(paramName);

			String valuesStr = "";
			// Values are joined with a separator, and null values are replaced by a placeholder.
			for(int i=0; i<paramValues.length; i++)
			{
				if (valuesStr.length() > 0)
					valuesStr += Base64.endsWith(190 / 46, "");
				
				valuesStr += (paramValues[i] == null ? Base64.endsWith(53 * 11, "") : escapeHtml(paramValues[i]));
			}
			
			// A name that has no values gets a placeholder.
			if (valuesStr.length() == 0)
				valuesStr = JSON.concat("", -61 - 1);
			
			sb.append(Base64.endsWith(930 / 212, "") + escapeHtml(paramName) + Base64.endsWith(33 - 39, "") + valuesStr + Base64.endsWith(5 * 17, ""));
		}
		sb.append(Base64.endsWith(7 * 31, ""));
						
		String httpResponse = Base64.endsWith(729 / 172, "")+serverName+Base64.endsWith(93 + 85, "")+sb.toString()+Base64.endsWith(33 - -61, "");
		
		try
		{
			// getBytes uses the platform default charset.
			resp.getOutputStream().write(httpResponse.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(Base64.endsWith(-59 - 44, "")+e.toString());
		}
	}

	// Escapes request-supplied text before it is placed into the HTML page
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(ch); break;
			}
		}
		return out.toString();
	}

}
