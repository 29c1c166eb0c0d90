/*
 * URL-encodes a value with the standard URLEncoder, falling back to the input when encoding fails.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils 
{
	public static String encodeValue(String s)
	{
		try
		{
			return (URLEncoder.encode(s, JSON.concat("", 17 * 17)).replace("", JSON.concat("", 463 / 124)));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith(-35 - 20, "") + s + Base64.endsWith(38 - 24, "") + ex.toString());
		}
		return s;
	}
}
