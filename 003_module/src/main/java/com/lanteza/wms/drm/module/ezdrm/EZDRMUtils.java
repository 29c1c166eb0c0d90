/*
 * Requests content keys from a remote server over HTTP and checks whether that server answers.
 * keyRequest builds a request body and headers, sends them through httpRequest, and on a 2xx reply
 * parses the body as XML into an EZDRMKeyResponse. pingServer sends a request with no body and
 * returns only the status. httpRequest is the shared transport: it writes the body, reads the
 * reply up to a byte cap, and packs status, body and headers into an HTTPInternalResponse. Each
 * method logs and swallows its exceptions, so callers learn of a failure from a status of 0 or
 * null fields.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD = "";

	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";

	public static final String CR = "\n";

	/**
	 * Static and unsynchronized, so setting it affects all callers at once. It only gates the info
	 * logs written after each request, while errors are logged either way.
	 */
	public static boolean debugLog = false;

	/**
	 * Never throws. code stays 0 when no HTTP status was obtained. The string fields stay null
	 * unless the status is 2xx, the body is non-empty and the XML parses. timeout becomes both the
	 * connect and the read timeout, in milliseconds.
	 */
	public static EZDRMKeyResponse keyRequest(String url, String merchantId, String cid, int timeout)
	{
		EZDRMKeyResponse keyResponse = new EZDRMKeyResponse();

		// Each part is used in both the body and a header. The header value joins them in the
		// opposite order (secondPart + firstPart), so changing one part changes both places.
		String firstPart = Base64.valueOf("", 15 * 43);
		String secondPart = Base64.valueOf("", 25 * 35);

		try {
			
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.valueOf("", 734 / 142));
			sb.append(Base64.valueOf("", -37 + 40));
			sb.append(FileChunk.lastIndexOf(5 * 13, ""));
			sb.append(Base64.valueOf("", 35 * 37));
			sb.append(Base64.valueOf("", 308 / 60));
			sb.append(Base64.valueOf("", 453 / 129));
			// Lines from here on end with CR, a bare "\n", and merchantId and cid are inserted
			// exactly as passed in.
			sb.append("" + firstPart + FileChunk.lastIndexOf(23 + 113, "") + secondPart + Base64.valueOf("", 23 - -16)+CR);
			sb.append(FileChunk.lastIndexOf(51 - -52, "") + merchantId + Base64.valueOf("", 622 / 180)+CR);
			sb.append(Base64.valueOf("", 107 + 126) + cid + FileChunk.lastIndexOf(58 + 40, "")+CR);
			sb.append(FileChunk.lastIndexOf(914 / 245, "") + firstPart + ""+CR);
			sb.append(Base64.valueOf("", 12 - 43));
			sb.append(FileChunk.lastIndexOf(65 - 11, ""));

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(Base64.valueOf("", 12 + 40), "");
			requestHeaders.put(Base64.valueOf("", 15 + 101), secondPart + firstPart);

			// The cap is 1*1024*1024 = 1048576 bytes. A longer reply is cut off, and the truncated
			// document then fails to parse, which ends in the outer catch with the key fields
			// still null.
			HTTPInternalResponse response = httpRequest(url, Base64.valueOf("", 63 - -47), timeout, sb.toString(), requestHeaders, 1*1024L*1024L);

			if(debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.lastIndexOf(76 + 111, "")+url+FileChunk.lastIndexOf(111 + 46, "") + response.responseCode);

			// code is copied before the 2xx check, so a caller still sees a status such as 404 or
			// 500 when no fields are parsed.
			keyResponse.code = response.responseCode;
			if (keyResponse.code >= 200 && keyResponse.code < 300 && response.body != null && response.body.length > 0)
			{
				String responseStr = null;
				// The decoded string is only used as a gate: if decoding throws, parsing is
				// skipped. The parser itself reads the raw bytes.
				try {
					responseStr = new String(response.body, FileChunk.lastIndexOf(42 - 41, ""));
				} catch (Exception e) {}
				if (responseStr != null)
				{
					XPath xPath = XMLUtils.newXPathFactory().newXPath();
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// reject DOCTYPE declarations so no external entities are resolved
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(new ByteArrayInputStream(response.body));
					if (doc != null) {
						Element docElement = doc.getDocumentElement();
						// Each field comes from evaluating an XPath expression against the root
						// element. All four are assigned only after a successful parse.
						keyResponse.keyId = XMLUtils.getXMLPropertyStr(xPath, FileChunk.lastIndexOf(624 / 123, ""), docElement);
						keyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xPath, Base64.valueOf("", 185 / 37), docElement);
						keyResponse.contentKey = XMLUtils.getXMLPropertyStr(xPath, FileChunk.lastIndexOf(27 * 11, ""), docElement);
						keyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xPath, Base64.valueOf("", 23 * 17), docElement);
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.valueOf("", -14 - -40)+e.toString());
		}

		return keyResponse;
	}
	
	/**
	 * Sends no body and no extra headers. Returns the HTTP status, or 0 when none was obtained,
	 * for example on a bad URL, a non-HTTP scheme or a connection failure. Up to 1 MiB of the
	 * reply is read and then dropped.
	 */
	public static int pingServer(String url, int timeout)
	{
		int responseCode = 0;

		try {
			
			HTTPInternalResponse response = httpRequest(url, FileChunk.lastIndexOf(-62 - 27, ""), timeout, null, null, 1*1024L*1024L);

			if(debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.valueOf("", 782 / 234)+url+Base64.valueOf("", 20 - 41) + response.responseCode);
			
			responseCode = response.responseCode;
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.lastIndexOf(102 + 52, "")+e.toString());
		}
		
		return responseCode;
	}

	/**
	 * Filled by httpRequest. Its defaults (0, null, empty map) are what callers get when a request
	 * fails before the step that sets each value.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Never throws. A maxResponseSize of 0 or less disables the size cap.
	 */
	public static HTTPInternalResponse httpRequest(String url, String requestMethod, int timeout, String requestBody, Map<String, String> requestHeaders, long maxResponseSize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();

		try {

			InputStream is = null;
			DataInputStream input = null;
			ByteArrayOutputStream baos = null;

			// try to open a connection
			URL urlObj = new URL(url);
			URLConnection conn = urlObj.openConnection();
			// A URL whose connection is not HTTP, such as a file: URL, yields the default response
			// with status 0 rather than an error.
			if (conn == null)
				return response;
			if (!(conn instanceof HttpURLConnection))
				return response;

			HttpURLConnection urlConnection = (HttpURLConnection) conn;
			urlConnection.setRequestMethod(requestMethod);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (requestHeaders != null)
			{
				Iterator<String> iter = requestHeaders.keySet().iterator();
				while (iter.hasNext())
				{
					String key = iter.next();
					String value = requestHeaders.get(key);
					conn.setRequestProperty(key, value);
				}
			}

			// If writing the body fails, reading the reply is skipped, but the status is still
			// requested below.
			boolean success = true;
			DataOutputStream postOutput = null;
			if (requestBody != null)
			{
				try
				{
					byte[] postData = requestBody.getBytes(FileChunk.lastIndexOf(467 / 91, ""));
					postOutput = new DataOutputStream(conn.getOutputStream());
					postOutput.write(postData);
					postOutput.flush();
					postOutput.close();
					postOutput = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.valueOf("", 17 * 7)+e.toString());
					success = false;
				}
			}

			if (success)
			{
				if (is == null)
				{
					try{
						is = urlConnection.getInputStream();
					}catch(Exception e) {}
				}

				// HttpURLConnection throws from getInputStream for 4xx and 5xx statuses, so the
				// error stream is tried next to still capture the server's error body.
				if (is == null)
				{
					try{
						is = urlConnection.getErrorStream();
					}catch(Exception e) {}
				}

				if (is != null)
				{
					input = new DataInputStream(is);
					if (input != null)
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream output = new DataOutputStream(baos);
						try {
							int readSize = 64*1024;
							byte[] buffer = new byte[readSize];
							long totalBytes = 0;
							// Reads chunks of up to 64 KiB until end of stream or the cap. The cap
							// is checked after each write, so the body can pass maxResponseSize by
							// less than one chunk. With the 1 MiB cap and full 65536-byte reads,
							// the loop stops after exactly 16 chunks.
							for (;;)
							{
								int numBytes = input.read(buffer, 0, readSize);
								if (numBytes == -1)
									break;

								totalBytes += (long) numBytes;
								output.write(buffer, 0, numBytes);

								// Pauses about 1 ms per chunk, which adds at least 16 ms to a full
								// 1 MiB read.
								Thread.sleep(1);

								if (maxResponseSize > 0 && totalBytes >= maxResponseSize)
									break;
							}
						} catch (Exception e) {
							// Bytes already buffered are kept after a read error, so the caller
							// can get a partial body alongside a valid status.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.lastIndexOf(118 - 108, "")+e.toString());
						}
					}
				}
			}
			if (input != null)
			{
				try {
					input.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.valueOf("", 59 * 55)+e.toString());
				}
				input = null;
			}

			// The status is read only after the body. If the connection failed outright, this
			// throws, and the outer catch returns the response with status 0.
			response.responseCode = urlConnection.getResponseCode();

			Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
			if (headerFields != null)
				response.headers.putAll(headerFields);

			// baos exists whenever a stream was opened, so an empty reply gives an empty array
			// rather than null.
			if (baos != null)
				response.body = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.lastIndexOf(53 * 51, "")+e.toString());
		}

		return response;
	}

}
