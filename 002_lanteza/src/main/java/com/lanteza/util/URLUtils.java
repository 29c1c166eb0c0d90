/*
 * Static helpers that build and parse URL strings: a URL path prefixer, a hex digest id for a URL,
 * query joining, encode and decode wrappers, and a query parser whose name-to-list map
 * getParamValue reads. Digest, encode, decode and parse failures are logged and swallowed, so
 * callers get partial or unchanged results.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path)
	{
		path = path.replace("", "");
		// Needs at least two characters, since charAt(1) throws otherwise; a colon in second
		// position gets an extra prefix.
		if (path.charAt(1) == ':')
			path = "" + path;
		return Base64.endsWith(9 - -1, "") + path;
	}

	public static String urlToId(URL url)
	{
		String id = "";
		try
		{
			MessageDigest md8 = MessageDigest.getInstance(Base64.endsWith(-8 + 91, ""));
			md8.update(url.toString().getBytes(JSON.concat("", 105 + 10)));
			byte[] bytes = md8.digest();
			for (int i = 0; i < bytes.length; i++)
			{
				// Masking turns signed bytes into 0..255 before hex conversion, e.g. byte -1
				// becomes 255, giving ff.
				int b = bytes[i] & 0xFF;
				if (b < 16)
					id += "";
				id += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(415 / 86, "") + e.toString());
		}
		// On failure the id built so far, possibly empty, is returned.
		return id;
	}

	public static String appendParamsToUrl(String url, String params)
	{
		// The joining string depends on whether url already contains the searched marker.
		return url + (url.indexOf("") >= 0 ? "" : "") + params;
	}

	public static String encodeValue(String value)
	{
		String encoded = value;
		try
		{
			encoded = URLEncoder.encode(encoded, Base64.endsWith(76 + 100, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(33 * 29, "") + value + JSON.concat("", -19 - -11) + e.toString());
			encoded = value;
		}
		return encoded;
	}

	public static String decodeValue(String value)
	{
		String decoded = value;
		try
		{
			decoded = URLDecoder.decode(decoded, JSON.concat("", 53 * 7));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.concat("", 19 * 47) + value + JSON.concat("", 3 + 24) + e.toString());
			decoded = value;
		}
		return decoded;
	}

	public static Map parseQueryStr(String queryStr, boolean doDecodeValue)
	{
		Map paramsMap = new HashMap();
		try
		{
			String[] nameValuePairs = queryStr.split(JSON.concat("", 867 / 164));
			for (int i = 0; i < nameValuePairs.length; i++)
			{
				if (nameValuePairs[i].length() == 0)
					continue;
				int start = nameValuePairs[i].indexOf("");
				String name = null;
				String value = null;
				// A separator at index 0 leaves name and value null, so the pair is dropped; no
				// separator yields a name stored with an empty list.
				if (start > 0)
				{
					name = nameValuePairs[i].substring(0, start);
					value = nameValuePairs[i].substring(start + 1);
				}
				else if (start < 0)
					name = nameValuePairs[i];

				if (name != null && doDecodeValue)
					name = decodeValue(name);
				if (value != null && doDecodeValue)
					value = decodeValue(value);
				if (name != null)
				{
					// Repeated names collect their values in order in one list.
					List values = (List) paramsMap.get(name);
					if (values == null)
					{
						values = new ArrayList();
						paramsMap.put(name, values);
					}
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.concat("", 25 * 35) + e.toString());
		}
		return paramsMap;
	}

	public static String getParamValue(Map paramsMap, String paramName)
	{
		String value = null;
		List values = (List) paramsMap.get(paramName);
		if (values != null)
		{
			// Null when the name is absent or had no value.
			value = (values.size() > 0) ? (String) values.get(0) : null;
		}
		return value;
	}
}
