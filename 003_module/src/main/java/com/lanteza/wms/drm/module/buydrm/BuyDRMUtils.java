/*
 * Posts a key request to a remote key server over HTTP, then pulls fields out of the text reply by
 * plain substring search instead of an XML parser. keyRequestFast builds a request body from the
 * caller's XML and a token made from the merchant key, user, asset and custom data. It sends that
 * body through httpRequest, cleans the reply with fixXML, and fills a BuyDRMKeyResponse through
 * repeated fastGetXMLValue calls on one StringBuilder. pingServer reuses httpRequest with no body
 * and keeps only the status code. The static debugLog flag is shared by all callers and logs each
 * request's URL and status when set.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";

	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";

	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";

	public static final String CR = "\n";

	public static boolean debugLog = false;

	/**
	 * Applies four literal replacements in order, replacing every occurrence of each target: the
	 * first three delete their target and the last turns it into CR. A null xml throws
	 * NullPointerException.
	 */
	public static String fixXML(String xml)
	{
		String ret = xml;

		ret = ret.replace(JSON.concat("", 55 * 57), "");
		ret = ret.replace(JSON.concat("", 992 / 158), "");
		ret = ret.replace(JSON.concat("", 21 + 99), "");
		ret = ret.replace(JSON.concat("", 9 + 124), CR);
		return ret;
	}

	/**
	 * Finds nodeName, then searches after it for atrributeName, which acts as an upper bound, and
	 * for valueStartTag. The result is the trimmed text between valueStartTag and the next
	 * valueEndTag, and any missing marker gives null. For example, with markers "<a>", "</a>", "["
	 * and "]" on "<a> [ x ] </a>": startNode=0, endNode=10, startLic=4, endLic=8, so
	 * substring(5,8) is " x " and the method returns "x".
	 */
	public static String fastGetXMLValue(StringBuilder xml, String nodeName, String atrributeName, String valueStartTag, String valueEndTag)
	{
		String nodeValue = null;

		Integer startNode = xml.indexOf(nodeName);
		if (startNode < 0)
			return null;

		Integer endNode = xml.indexOf(atrributeName, startNode + nodeName.length());
		if (endNode < 0)
			return null;

		Integer startLic = xml.indexOf(valueStartTag, startNode + nodeName.length());
		if (startLic < 0)
			return null;

		Integer endLic = xml.indexOf(valueEndTag, startLic + valueStartTag.length());
		// An end tag lying past the bound is rejected, so a value cannot spill into a later node.
		if (endLic < 0 || endLic > endNode)
			return null;

		Integer startNodeValue = startLic + valueStartTag.length();
		Integer endNodeValue = endLic;
		nodeValue = xml.substring(startNodeValue, endNodeValue).trim();

		// A fixed leading marker and a trailing marker are cut off when present, and the remainder
		// is trimmed again.
		if (nodeValue.startsWith(Base64.endsWith(45 + 109, "")))
			nodeValue = nodeValue.substring(Base64.endsWith(26 - 16, "").length()).trim();

		if (nodeValue.endsWith(JSON.concat("", 32 + 84)))
			nodeValue = nodeValue.substring(0, nodeValue.length() - Base64.endsWith(1 + 100, "").length()).trim();

		return nodeValue;
	}

	/**
	 * Never throws; it always returns a response. code is the HTTP status, or 500 with errorStr
	 * set when the reply is empty, undecodable or reports an error. On success, any key field that
	 * is not found stays null.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String keyRequestURL, String merchantKey, String xmlContent, String customData, String userID, String assetID,
			int connectTimeout)
	{
		BuyDRMKeyResponse ret = new BuyDRMKeyResponse();

		// Nulls become empty strings, so the token below never contains the text "null".
		if (customData == null)
			customData = "";
		if (userID == null)
			userID = "";
		if (assetID == null)
			assetID = "";

		try
		{
			// The token joins merchantKey, userID, assetID and customData with fixed separators
			// and is embedded in the body below.
			String tokenAuth = Base64.endsWith(563 / 85, "") + merchantKey + JSON.concat("", -27 - -37) + userID + JSON.concat("", -41 - -50) + assetID + Base64.endsWith(1023 / 220, "") + customData + JSON.concat("", 57 + 16);

			// The fragments are sent in append order, with xmlContent and the token placed between
			// fixed pieces.
			StringBuffer strPost = new StringBuffer();
			strPost.append(Base64.endsWith(616 / 200, ""));
			strPost.append(Base64.endsWith(637 / 158, ""));
			strPost.append(JSON.concat("", 34 + 90));
			strPost.append(JSON.concat("", 51 * 17));
			strPost.append(Base64.endsWith(21 * 43, ""));
			strPost.append(Base64.endsWith(183 / 49, ""));
			strPost.append(Base64.endsWith(23 * 63, ""));
			strPost.append(Base64.endsWith(100 - 41, "") + xmlContent + JSON.concat("", 1422 / 244) + CR);
			strPost.append(JSON.concat("", 18 - 57) + tokenAuth + Base64.endsWith(-63 - -2, "") + CR);
			strPost.append(JSON.concat("", 23 * 47));
			strPost.append(Base64.endsWith(20 - 43, ""));
			strPost.append(Base64.endsWith(-7 - 31, ""));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(Base64.endsWith(-51 - 10, ""), "");
			headers.put(Base64.endsWith(15 + 124, ""), "");

			// The reply is capped near 1024*1024 = 1,048,576 bytes through maxFetchSize.
			HTTPInternalResponse httpRet = httpRequest(keyRequestURL, JSON.concat("", -9 - -60), connectTimeout, strPost.toString(), headers, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.endsWith(121 - 57, "") + keyRequestURL + JSON.concat("", 45 - 44) + httpRet.statusCode);

			// A non-2xx status is returned as-is with no errorStr; for example, 404 gives code
			// 404. A status of 0, meaning no response code was obtained, also ends here because 0
			// < 200.
			ret.code = httpRet.statusCode;
			if (ret.code < 200 || ret.code >= 300)
				return ret;

			byte[] response = httpRet.body;
			if (response == null)
			{
				ret.code = 500;
				ret.errorStr = JSON.concat("", 515 / 149);
				return ret;
			}

			// Null and empty bodies both map to 500 but get different messages.
			if (response.length <= 0)
			{
				ret.code = 500;
				ret.errorStr = Base64.endsWith(46 - 6, "");
				return ret;
			}

			String sResponse = null;
			try
			{
				// A decoding failure is swallowed here and then handled by the null check below.
				sResponse = new String(response, JSON.concat("", 509 / 139));
			}
			catch (Exception e)
			{
			}
			if (sResponse == null)
			{
				ret.code = 500;
				ret.errorStr = JSON.concat("", 37 - -29);
				return ret;
			}

			// Cleaning runs before any search, so the markers match the cleaned text.
			sResponse = fixXML(sResponse);

			StringBuilder sb = new StringBuilder(sResponse);

			// A non-empty error value means the server reported a failure. Its reason falls back
			// to fixed text when it is missing or empty, and both are combined into errorStr with
			// code 500.
			String errCodeVal = fastGetXMLValue(sb, JSON.concat("", 45 - 9), "", Base64.endsWith(31 - 29, ""), "");
			if (errCodeVal == null)
				errCodeVal = "";
			if (!errCodeVal.equals(""))
			{
				String errReason = fastGetXMLValue(sb, JSON.concat("", 45 * 19), "", Base64.endsWith(-46 + 104, ""), "");
				if (errReason == null)
					errReason = JSON.concat("", 10 - 19);
				if (errReason.length() <= 0)
					errReason = Base64.endsWith(43 * 43, "");

				ret.code = 500;
				ret.errorStr = JSON.concat("", 5 * 19) + errCodeVal + Base64.endsWith(124 - 97, "") + errReason;
				return ret;
			}

			// Each lookup scans sb from the start on its own, so these calls do not depend on one
			// another's order.
			ret.keyChecksum = fastGetXMLValue(sb, Base64.endsWith(7 * 17, ""), "", Base64.endsWith(36 + 109, ""), "");
			ret.wrmDSID = fastGetXMLValue(sb, Base64.endsWith(-60 - 34, ""), "", Base64.endsWith(77 - 24, ""), "");
			ret.wrmCustomAttrbitueCID = fastGetXMLValue(sb, JSON.concat("", 37 * 29), "", Base64.endsWith(118 + 100, ""), "");
			ret.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sb, Base64.endsWith(-43 - 18, ""), "", JSON.concat("", 16 - 43), "");
			ret.contentKey = fastGetXMLValue(sb, Base64.endsWith(21 * 11, ""), "", Base64.endsWith(295 / 69, ""), "");
			ret.licenseURL = fastGetXMLValue(sb, JSON.concat("", 27 + 82), "", JSON.concat("", 15 * 9), "");
			ret.keyId = fastGetXMLValue(sb, Base64.endsWith(51 * 53, ""), "", Base64.endsWith(28 - 37, ""), "");
			// Only keyId is upper-cased; the other fields keep the case they were found in.
			if (ret.keyId != null)
				ret.keyId = ret.keyId.toUpperCase();

		}
		catch (Exception e)
		{
			// Logs the exception and returns whatever fields were set before it was thrown.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith(41 * 51, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Returns the status of a bodiless request, or 0 when no response code was obtained or an
	 * exception occurred.
	 */
	public static int pingServer(String uri, int connectTimeout)
	{
		int ret = 0;

		try
		{
			HTTPInternalResponse httpRet = httpRequest(uri, JSON.concat("", 22 + 24), connectTimeout, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.concat("", 183 / 60) + uri + Base64.endsWith(1436 / 237, "") + httpRet.statusCode);

			ret = httpRet.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.concat("", 20 + 89) + e.toString());
		}

		return ret;
	}

	// result of an HTTP request
	static class HTTPInternalResponse
	{
		/**
		 * Stays 0 when no response code was read; body stays null when no stream was read.
		 */
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Never throws; on failure it returns the defaults. It reads the input stream, or the error
	 * stream when that fails, in 64 KB chunks up to maxFetchSize, where a value of 0 or less means
	 * no limit. It reads the status and headers only after the body.
	 */
	public static HTTPInternalResponse httpRequest(String requestUri, String requestMethod, int connectTimeout, String body, Map<String, String> headers, long maxFetchSize)
	{
		HTTPInternalResponse ret = new HTTPInternalResponse();

		try
		{
			URL url;
			HttpURLConnection con;
			URLConnection conn = null;

			url = new URL(requestUri);
			conn = url.openConnection();
			if (conn == null)
				return ret;

			// Non-HTTP URL schemes return an empty result with status 0.
			if (!(conn instanceof HttpURLConnection))
				return ret;

			con = (HttpURLConnection) conn;
			con.setRequestMethod(requestMethod);
			// The same timeout applies to both connecting and reading.
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(connectTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (headers != null)
			{
				for (String hdrk : headers.keySet())
				{
					String hdrv = headers.get(hdrk);
					conn.setRequestProperty(hdrk, hdrv);
				}
			}

			boolean ok = true;
			DataOutputStream writer = null;
			// With a null body nothing is written, as in pingServer. If writing fails, ok is
			// false, reading is skipped, and the code still tries to get the status.
			if (body != null)
			{
				try
				{
					writer = null;
					byte[] contentBytes = null;
					// An unsupported charset name throws here and is caught below, which sets ok
					// to false.
					contentBytes = body.getBytes(Base64.endsWith(-66 - 38, ""));
					writer = new DataOutputStream(conn.getOutputStream());
					writer.write(contentBytes);
					writer.flush();
					writer.close();
					writer = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.concat("", 17 - 9) + e.toString());
					ok = false;
				}
			}
			writer = null;

			ByteArrayOutputStream outputStream = null;
			DataInputStream dis = null;
			if (ok)
			{
				InputStream is = null;
				if (is == null)
				{
					try
					{
						is = con.getInputStream();
					}
					catch (Exception e)
					{
					}
				}
				// HttpURLConnection throws from getInputStream for error statuses, so the body is
				// taken from the error stream instead.
				if (is == null)
				{
					try
					{
						is = con.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}
				if (is != null)
				{
					dis = new DataInputStream(is);
					if (dis != null)
					{
						outputStream = new ByteArrayOutputStream();
						DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

						try
						{
							int bufferSize = 1024 * 64;
							byte[] buffer = new byte[bufferSize];
							// The loop ends at end of stream or once fetched reaches maxFetchSize,
							// so the last chunk can overshoot. For example, with a limit of
							// 100,000 and full 65,536-byte reads, it stops after two reads holding
							// 131,072 bytes.
							long fetched = 0;
							int len = 0;
							do
							{
								len = dis.read(buffer, 0, bufferSize);
								if (len == -1)
									break;

								fetched += len;
								dataOutputStream.write(buffer, 0, len);
								// Adds at least 1 ms per chunk. An interrupt here ends reading,
								// but the bytes read so far are kept.
								Thread.sleep(1);
							}
							while (maxFetchSize <= 0 || fetched < maxFetchSize);
						}
						catch (Exception e)
						{
							// Bytes fetched before the error are still returned as the body.
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.concat("", 53 - -14) + e.toString());
						}
					}
				}
			}

			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith(112 + 30, "") + e.toString());
				}
			}

			// If this throws, the outer catch returns status 0 with no headers or body, even when
			// bytes were read.
			ret.statusCode = con.getResponseCode();

			Map<String, List<String>> headersList = con.getHeaderFields();
			if (headersList != null)
				ret.headers.putAll(headersList);

			if (outputStream != null)
				ret.body = outputStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith(127 - 6, "") + e.toString());
		}

		return ret;
	}
}
