/*
 * Static helpers for HTTP client work and HTTP text formats. HTTPRequestToFile streams a response
 * into a file, while HTTPRequestToByteArray buffers one in memory with an optional size cap and
 * optional header capture; its shorter overload calls the full one with neither. The other methods
 * parse and build query strings, comma-separated header values, cookie strings and header blocks,
 * and turn status codes into phrases. formatSetCookie and formatDeleteCookie share the static
 * COOKIEDATEFORMAT formatter, which is built once in the static initializer before any method
 * runs. Charset names, split patterns, cookie attribute prefixes and status phrases are fetched at
 * run time from LiveStreamRecorderBase$1 and CommandInterfaceRequestEncoder$1 instead of being
 * written as literals.
 */
package com.lanteza.util;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

public class HTTPUtils
{

	public HTTPUtils()
	{
	}

	/**
	 * Formats expiry dates for the cookie builders. Commons-lang3 FastDateFormat instances can be
	 * shared between threads, so this single static instance serves every concurrent call to
	 * formatSetCookie and formatDeleteCookie.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT;
	static 
	{
		// The pattern and the time zone ID both come from helper lookups. Locale.US keeps month
		// and day names in English whatever the JVM default locale is. TimeZone.getTimeZone falls
		// back to GMT for an ID it does not recognise.
		int _flag = LiveStreamRecorderBase$1.regionMatches();
		String format = LiveStreamRecorderBase$1.regionMatches(61 + 84, _flag*4%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 57));
		int _flag2 = LiveStreamRecorderBase$1.regionMatches();
		COOKIEDATEFORMAT = FastDateFormat.getInstance(format, TimeZone.getTimeZone(LiveStreamRecorderBase$1.regionMatches(21 * 17, _flag2*5%_flag2==0?"":CommandInterfaceRequestEncoder$1.replace("", 57))), Locale.US);
	}
	
	/**
	 * Sends one request and writes the response body to outFile. It returns true only when the
	 * connection, the optional body upload and the full copy of the response all finish. Every
	 * failure after the delete step is swallowed and gives false. headerMapList is a list of maps
	 * whose keys and values must be Strings.
	 */
	public static boolean HTTPRequestToFile(File outFile, String url, String method, String body, List headerMapList)
	{
		boolean ret = false;
		
		try
		{
			// Deleting the old file first means a failed request does not leave the previous
			// content under the same name. If the delete throws, the error is logged and the
			// request still goes ahead; the FileOutputStream opened later with append=false
			// truncates the file anyway.
			if (outFile.exists())
				outFile.delete();
		} catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPUtils.class);
			int _flag = LiveStreamRecorderBase$1.regionMatches();
			String msgStart = LiveStreamRecorderBase$1.regionMatches(36 + 81, _flag*4%_flag!=0?LiveStreamRecorderBase$1.regionMatches(116, ""):"");
			int _flag2 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(msgStart+outFile+LiveStreamRecorderBase$1.regionMatches(80 + 46, _flag2*4%_flag2!=0?LiveStreamRecorderBase$1.regionMatches(57, ""):""), e);
		}
		
		try {
			DataInputStream dataInputStream = null;
			DataOutputStream dataOutputStream = null;
			
			// openConnection does not contact the server. That happens only when getOutputStream
			// or getInputStream is called below, so the method and the headers must be set before
			// either call.
			URLConnection conn = new URL(url).openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The method is applied only to HTTP connections; for any other URL scheme it is
			// ignored. A null or empty method leaves the connection's default in place.
			if (method != null && method.length() > 0 && conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setRequestMethod(method);

			if (headerMapList != null)
			{
				// Maps are applied in list order. setRequestProperty replaces an earlier value for
				// the same key, so a later map overrides an earlier one, and within a map the
				// order follows its own iteration order.
				for (Iterator it = headerMapList.iterator(); it.hasNext();)
				{
					Map map = (Map)it.next();
					for (Iterator it2 = map.keySet().iterator(); it2.hasNext();)
					{
						// A non-String key or value throws ClassCastException here, which the
						// outer catch turns into a false result.
						String key = (String)it2.next();
						conn.setRequestProperty(key, (String)map.get(key));
					}
				}
			}
			
			// A null body skips the upload completely, while an empty string still opens the
			// output stream with zero bytes. The stream is closed before getInputStream so the
			// whole body has been handed over before the response is read.
			if (body != null)
			{
				int _flag = LiveStreamRecorderBase$1.regionMatches();
				byte[] bodyData = body.getBytes(LiveStreamRecorderBase$1.regionMatches(1026 / 159, _flag*2%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 89):""));
				dataOutputStream = new DataOutputStream(conn.getOutputStream());
				dataOutputStream.write(bodyData);
				dataOutputStream.flush();
				dataOutputStream.close(); dataOutputStream = null;
			}

			try
			{
				// For HttpURLConnection, an error status makes getInputStream throw IOException.
				// In that case no file is created, and the outer catch returns false.
				dataInputStream = new DataInputStream(conn.getInputStream());
				dataOutputStream = new DataOutputStream(new FileOutputStream(outFile, false));
				
				// The buffer is 64 << 10 = 65,536 bytes. Each read may fill less than that, so
				// readCount, not data.length, bounds each write.
				byte[] data = new byte[64 << 10];
				for (int readCount; (readCount = dataInputStream.read(data, 0, data.length)) != -1;)
				{
					dataOutputStream.write(data, 0, readCount);
					// Each chunk adds a pause of at least 1 ms. For example, a 10,485,760-byte
					// body read in full 65,536-byte chunks takes 160 chunks, which adds at least
					// 160 ms.
					Thread.sleep(1);
				}
			}
			finally
			{
				// Both streams are closed even when the copy throws. The exception then reaches
				// the outer catch and ret stays false, and any partly written file is left on
				// disk.
				FileUtils.closeQuietly(dataInputStream); dataInputStream = null;
				FileUtils.closeQuietly(dataOutputStream); dataOutputStream = null;
			}
			
			ret = true;
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Convenience overload: it captures no headers and passes maxResponseBytes = 0, which means no
	 * size cap. The full overload already returns null on failure, so this also gives null when
	 * anything goes wrong.
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String body, Map<String, String> headerMap)
	{
		try {
			return HTTPRequestToByteArray(url, method, body, headerMap, null, 0);
		} catch(Exception e) {
		}
		return null;
	}

	/**
	 * Sends one request and returns the response body as a byte array, or null on any failure. If
	 * outHeaders is non-null, the response headers are copied into it. maxResponseBytes <= 0 reads
	 * to end of stream; a positive value stops reading once at least that many bytes are held.
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String body, Map<String, String> headerMap, Map<String, List<String>> outHeaders, long maxResponseBytes)
	{
		DataInputStream dataInputStream = null;
		DataOutputStream dataOutputStream = null;
		DataOutputStream resultDataOutputStream = null;
		
		ByteArrayOutputStream byteArrayOutputStream = null;
		
		byte[] ret = null;
		
		try {
			URLConnection conn = new URL(url).openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The method is applied only to HTTP connections; a null or empty method keeps the
			// default, as in HTTPRequestToFile.
			if (method != null && method.length() > 0 && conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setRequestMethod(method);

			if (headerMap != null)
			{
				// Each entry becomes one request property. A later setRequestProperty for the same
				// key replaces an earlier one, so each key ends up with one value.
				for (String key : headerMap.keySet())
				{
					String value = headerMap.get(key);
					conn.setRequestProperty(key, value);
				}
			}
			
			// The body is encoded with a charset name from the helper and fully sent, with its
			// stream closed, before the response is requested. A null body sends nothing.
			if (body != null)
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				byte[] bodyData = body.getBytes(CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 12), 43 - 31));
				dataOutputStream = new DataOutputStream(conn.getOutputStream());
				dataOutputStream.write(bodyData);
				dataOutputStream.flush();
				dataOutputStream.close(); dataOutputStream = null;
			}

			dataInputStream = new DataInputStream(conn.getInputStream());
			byteArrayOutputStream = new ByteArrayOutputStream();
			// DataOutputStream writes straight through to the ByteArrayOutputStream without its
			// own buffer, so toByteArray below sees every byte without a flush.
			resultDataOutputStream = new DataOutputStream(byteArrayOutputStream);
			
			long totalBytesWritten = 0;
			
			byte[] data = new byte[64 << 10];
			for (int readCount; (readCount = dataInputStream.read(data, 0, data.length)) != -1;)
			{
				// The total is a long, so the count cannot overflow for large bodies, though the
				// whole body is still held in memory.
				totalBytesWritten += readCount;
				resultDataOutputStream.write(data, 0, readCount);
				Thread.sleep(1);
				
				// The cap is checked after each chunk has been written, so the result can exceed
				// it by up to one chunk. For example, with a cap of 100,000 and full 65,536-byte
				// reads, the check fails at 65,536 and passes at 131,072, so 131,072 bytes are
				// returned.
				if (maxResponseBytes > 0 && totalBytesWritten >= maxResponseBytes)
					break;
			}
			
			// Headers are copied only after the body loop and only for HTTP connections. putAll
			// replaces any entries the caller's map already had under the same names. The map
			// returned by getHeaderFields carries the status line under a null key, so outHeaders
			// must accept null keys and must be mutable.
			if (outHeaders != null && conn instanceof HttpURLConnection)
			{
				outHeaders.putAll(((HttpURLConnection) conn).getHeaderFields());
			}
			
			dataInputStream.close(); dataInputStream = null;
			
			// The result is set only after the read loop and the close succeed, so any exception
			// leaves ret null.
			ret = byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			// Every failure, including an error status raised by getInputStream, is logged with
			// the exception and then null is returned.
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int _flag = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?LiveStreamRecorderBase$1.regionMatches(107, ""):"", 1279 / 187), e);
		}
		return ret;
	}
	
	/**
	 * Joins params into one string in the map's iteration order, so a LinkedHashMap gives a
	 * predictable result. A null params throws NullPointerException. When urlEncodeStrings is
	 * true, each value is URL-encoded with a charset name from the helper, and names are never
	 * encoded.
	 */
	public static String assembleQueryStr(Map<String, String> params, boolean urlEncodeStrings)
	{
		StringBuffer ret = new StringBuffer();
		for (Iterator i = params.keySet().iterator(); i.hasNext();)
		{
			String name = (String)i.next();
			String value = (String)params.get(name);
			
			// The text between entries is added only once the buffer already holds something, so
			// none appears before the first entry.
			if (ret.length() > 0)
				ret.append("");

			if (value != null)
			{
				if (urlEncodeStrings)
				{
					// If encoding throws, the exception is swallowed and the raw value is appended
					// instead.
					try {
						int _flag = LiveStreamRecorderBase$1.regionMatches();
						value = URLEncoder.encode(value, LiveStreamRecorderBase$1.regionMatches(-48 - -20, _flag*2%_flag!=0?LiveStreamRecorderBase$1.regionMatches(125, ""):""));
					} catch (Exception e) {}
				};
			
				ret.append(name + "" + value);
			}
			else
			{
				// A null value contributes only the name, with no joining text or value after it.
				ret.append(name);
			}
		}
		return ret.toString();
	}
	
	/**
	 * Parses a query string into an ordered map. A null or empty input gives an empty map.
	 * LinkedHashMap keeps the order in which names are first seen; a repeated name keeps its first
	 * position but takes the last value.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			int _flag = CommandInterfaceRequestEncoder$1.replace();
			// String.split treats its argument as a regular expression and drops trailing empty
			// strings, so a trailing delimiter adds no entry.
			for (String param : queryStr.split(CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(10, ""), 57 * 9))) {
				String name = param;
	
				String value = null;
				// When a position is found, the text after it becomes the value and the text
				// before it becomes the name. A piece where nothing is found keeps the whole piece
				// as the name with a null value.
				int delimeterPos = param.indexOf("");
				if (delimeterPos >= 0)
				{
					value = param.substring(delimeterPos+1);
					try {
						int _flag2 = CommandInterfaceRequestEncoder$1.replace();
						// The value is URL-decoded with a charset name from the helper. If
						// decoding throws, the exception is swallowed and the raw substring is
						// kept.
						value = URLDecoder.decode(value, CommandInterfaceRequestEncoder$1.replace(_flag2*5%_flag2==0?"":CommandInterfaceRequestEncoder$1.replace("", 37), 37 * 21));
					} catch (Exception e) {}
					
					name = param.substring(0, delimeterPos);
				}
				params.put(name, value);
			}
		}
		
		return params;
	}
	
	/**
	 * Splits a header value at commas that are not inside double quotes, then trims each piece.
	 * The value must be non-null, because no exception is caught here. The result always has at
	 * least one element.
	 */
	public static String[] splitPragmas(String value)
	{
		String[] values = null;
		if (value.indexOf("") >= 0)
		{
			int _flag = CommandInterfaceRequestEncoder$1.replace();
			String search = CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 95):"", 26 + 15);
			int _flag2 = CommandInterfaceRequestEncoder$1.replace();
			// The scan below works on cookRef, a copy of the value with one helper string replaced
			// by another, so the quote and comma positions refer to that copy and not to the
			// input.
			String cookRef = value.replace(search, CommandInterfaceRequestEncoder$1.replace(_flag2*5%_flag2==0?"":CommandInterfaceRequestEncoder$1.replace("", 77), 121 + 39));
			boolean inQuotes = false;
			List<Integer> quoteOffs = new ArrayList<Integer>();
			// Each double quote flips inQuotes, and a comma is recorded only while inQuotes is
			// false. For example, in a="x,y", b the comma at index 4 is inside quotes and skipped,
			// while the comma at index 7 is recorded.
			for(int i = 0, ll = cookRef.length(); i < ll; i++)
			{
				char c = cookRef.charAt(i);
				if (c == '"')
				{
					inQuotes = !inQuotes;
				}
				else if (c == ',' && !inQuotes)
				{
					quoteOffs.add(new Integer(i));
				}
			}
			
			// n recorded commas give n+1 pieces. For example, a,b, records commas at 1 and 3 and
			// gives three pieces: a, b and an empty string.
			values = new String[quoteOffs.size()+1];
			
			if (quoteOffs.size() == 0)
			{
				values[0] = cookRef;
			}
			else
			{
				// sp is where the current piece starts in cookRef, and vp is the next slot in
				// values. Each comma ends one piece, and sp then moves just past that comma.
				int sp = 0;
				int vp = 0;
				for (Iterator it = quoteOffs.iterator(); it.hasNext();)
				{
					int qp = ((Integer)it.next()).intValue();
					String tmp = cookRef.substring(sp, qp);
					int _flag3 = CommandInterfaceRequestEncoder$1.replace();
					String from = CommandInterfaceRequestEncoder$1.replace(_flag3*2%_flag3!=0?CommandInterfaceRequestEncoder$1.replace("", 19):"", 25 * 27);
					int _flag4 = CommandInterfaceRequestEncoder$1.replace();
					// Each piece then has a second helper string replaced by another before it is
					// stored, so the stored text can differ from the cookRef slice.
					values[vp] = tmp.replace(from, CommandInterfaceRequestEncoder$1.replace(_flag4*5%_flag4==0?"":LiveStreamRecorderBase$1.regionMatches(38, ""), 230 / 42));
					sp = qp + 1;
					vp++;
				}
				// The text after the last comma, which may be empty, fills the final slot. That
				// slot is always vp == quoteOffs.size().
				String tmp = cookRef.substring(sp);
				int _flag3 = CommandInterfaceRequestEncoder$1.replace();
				String from = CommandInterfaceRequestEncoder$1.replace(_flag3*2%_flag3!=0?LiveStreamRecorderBase$1.regionMatches(34, ""):"", 7 * 63);
				int _flag4 = CommandInterfaceRequestEncoder$1.replace();
				values[vp] = tmp.replace(from, CommandInterfaceRequestEncoder$1.replace(_flag4*5%_flag4!=0?LiveStreamRecorderBase$1.regionMatches(64, ""):"", 445 / 66));
				
			}
		}
		else
		{
			int _flag = CommandInterfaceRequestEncoder$1.replace();
			// This branch splits on a regular expression from the helper and does no quote
			// tracking.
			values = value.split(CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 78), -10 - 20));
		}
		
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
				values[i] = values[i].trim();
		}
		
		return values;
	}

	/**
	 * Splits a cookie header string into {key, value} pairs in their original order. A null cookie
	 * gives an empty list. Any exception is swallowed, and the pairs collected up to that point
	 * are returned.
	 */
	public static List<String[]>splitCookie(String cookie)
	{
		List<String[]>ret = new ArrayList<String[]>();
		try
		{
			if (cookie != null)
			{
				int _flag = LiveStreamRecorderBase$1.regionMatches();
				// String.split treats the helper string as a regular expression.
				String[] values = cookie.split(LiveStreamRecorderBase$1.regionMatches(45 * 25, _flag*2%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(118, "")));
				for (int i = 0; i < values.length; i++)
				{
					String iv = values[i].trim();
					// Pieces that are empty after trimming, such as those made by doubled or
					// trailing delimiters, are skipped.
					if (iv.length() > 0)
					{
						String key = iv;
						String value = null;
						
						int p = key.indexOf("");
						// Only a position greater than 0 splits the piece. Otherwise the whole
						// trimmed piece is the key and the value stays null.
						if (p > 0)
						{
							key = iv.substring(0, p);
							value = iv.substring(p+1);
						}
						
						// Each element is a two-slot array with the key first and the value
						// second; the value can be null. Duplicate keys are all kept, in order.
						ret.add(new String[]{key, value});
					}
				}
			}
		}
		catch(Exception e) {}
		return ret;
	}
	
	
	/**
	 * Builds a cookie string whose expiry date is already past, so the client drops a cookie with
	 * this name. The path and domain attributes are added only when non-null, and there is no
	 * secure flag. The result uses COOKIEDATEFORMAT.
	 */
	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer ret = new StringBuffer();

		int _flag = CommandInterfaceRequestEncoder$1.replace();
		ret.append(name+CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 84), 690 / 195));
		// expiry one week in the past
		Date date = new Date(System.currentTimeMillis() - 604800000L);
		int _flag2 = CommandInterfaceRequestEncoder$1.replace();
		// The expiry date is formatted with the shared COOKIEDATEFORMAT after a helper prefix
		// string.
		ret.append(CommandInterfaceRequestEncoder$1.replace(_flag2*3%_flag2!=0?LiveStreamRecorderBase$1.regionMatches(49, ""):"", 115 + 73) + COOKIEDATEFORMAT.format(date));

		if (path != null)
		{
			int _flag3 = CommandInterfaceRequestEncoder$1.replace();
			// Each optional attribute is added only when its argument is non-null; empty strings
			// are still added.
			ret.append(CommandInterfaceRequestEncoder$1.replace(_flag3*3%_flag3==0?"":CommandInterfaceRequestEncoder$1.replace("", 79), 29 * 57) + path);
		}
		
		if (domain != null)
		{
			int _flag3 = CommandInterfaceRequestEncoder$1.replace();
			ret.append(CommandInterfaceRequestEncoder$1.replace(_flag3*2%_flag3!=0?LiveStreamRecorderBase$1.regionMatches(125, ""):"", 58 - 41) + domain);
		}

		return ret.toString();
	}

	/**
	 * Builds a cookie string for name and value, with an expiry age seconds from now. path and
	 * domain are added when non-null, and a secure marker is added when secure is true. A null
	 * value writes the name alone.
	 */
	public static String formatSetCookie(String name, String value, int age, String path, String domain, boolean secure)
	{
		StringBuffer ret = new StringBuffer();
		if(value==null){
			ret.append(name);
		}else{
			ret.append(name+""+value);
		}
		// Multiplying by 1000L does the math in long, so large ages do not overflow int. For
		// example, age 3,000,000 gives 3,000,000,000 ms, which is past the int range. A negative
		// age gives an expiry date in the past.
		Date date = new Date(System.currentTimeMillis()+(age*1000L));
		int _flag = LiveStreamRecorderBase$1.regionMatches();
		ret.append(LiveStreamRecorderBase$1.regionMatches(24 + 70, _flag*2%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(9, ""))+COOKIEDATEFORMAT.format(date));

		if (path != null)
		{
			int _flag2 = LiveStreamRecorderBase$1.regionMatches();
			ret.append(LiveStreamRecorderBase$1.regionMatches(920 / 147, _flag2*2%_flag2!=0?LiveStreamRecorderBase$1.regionMatches(80, ""):"") + path);
		}
		if (domain != null)
		{
			int _flag2 = LiveStreamRecorderBase$1.regionMatches();
			ret.append(LiveStreamRecorderBase$1.regionMatches(19 * 41, _flag2*3%_flag2!=0?CommandInterfaceRequestEncoder$1.replace("", 81):"") + domain);
		}
		// The secure marker is a fixed helper string with no value of its own after it.
		if (secure)
		{
			int _flag2 = LiveStreamRecorderBase$1.regionMatches();
			ret.append(LiveStreamRecorderBase$1.regionMatches(39 * 9, _flag2*3%_flag2!=0?LiveStreamRecorderBase$1.regionMatches(53, ""):""));
		}
			
		return ret.toString();
	}
	
	/**
	 * Returns a phrase that describes an HTTP status code.
	 * 
	 * @param statusCode	the status code to interpret
	 * @return a phrase for the HTTP status code
	 */
	public static String statusCodeToStr(int statusCode)
	{
		// Every case returns directly, so there is no fall-through. Codes without a case, for
		// example 306 or 418, get the default phrase.
		switch(statusCode)
		{
			case 100:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 104):"", 49 * 39);
			}
			case 101:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 46):"", 9 * 3);
			}
			case 102:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag!=0?LiveStreamRecorderBase$1.regionMatches(108, ""):"", 15 - -22);
			}
			case 200:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag!=0?LiveStreamRecorderBase$1.regionMatches(78, ""):"", 82 - 25);
			}
			case 201:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 107), -43 - 9);
			}
			case 202:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(122, ""), 1119 / 205);
			}
			case 203:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?LiveStreamRecorderBase$1.regionMatches(90, ""):"", 35 * 59);
			}
			case 204:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 45):"", 51 * 31);
			}
			case 205:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag!=0?LiveStreamRecorderBase$1.regionMatches(20, ""):"", 1056 / 162);
			}
			case 206:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 57), 30 - -3);
			}
			case 207:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 2):"", 26 - -52);
			}
			case 226:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag!=0?LiveStreamRecorderBase$1.regionMatches(5, ""):"", 87 + 91);
			}
			case 300:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 1):"", -57 - -4);
			}
			case 301:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(65, ""), 13 * 61);
			}
			case 302:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 93), 9 * 47);
			}
			case 303:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?LiveStreamRecorderBase$1.regionMatches(74, ""):"", 43 - -50);
			}
			case 304:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 81), 126 - 105);
			}
			case 305:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(24, ""), 124 + 6);
			}
			case 307:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?LiveStreamRecorderBase$1.regionMatches(69, ""):"", 646 / 97);
			}
			case 400:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag!=0?LiveStreamRecorderBase$1.regionMatches(111, ""):"", 67 + 124);
			}
			case 401:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 55), 396 / 58);
			}
			case 402:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(48, ""), -52 - -18);
			}
			case 403:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(3, ""), 18 - 38);
			}
			case 404:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 47), 45 + 15);
			}
			case 405:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 61):"", 43 * 53);
			}
			case 406:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(90, ""), 86 - 8);
			}
			case 407:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(78, ""), 331 / 82);
			}
			case 408:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 108), 25 * 15);
			}
			case 409:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 99):"", -55 - 3);
			}
			case 410:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 7):"", 63 - 13);
			}
			case 411:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 57), -61 - 50);
			}
			case 412:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 54), 35 + 102);
			}
			case 413:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 38), 641 / 192);
			}
			case 414:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 51):"", 109 - 67);
			}
			case 415:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(11, ""), 121 - 21);
			}
			case 416:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?LiveStreamRecorderBase$1.regionMatches(86, ""):"", 479 / 89);
			}
			case 417:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 126), 41 - 27);
			}
			case 422:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 2):"", 17 * 33);
			}
			case 423:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(72, ""), 914 / 163);
			}
			case 424:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 126):"", -46 - -2);
			}
			case 426:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?LiveStreamRecorderBase$1.regionMatches(114, ""):"", 19 * 45);
			}
			case 500:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 88):"", -5 - -24);
			}
			case 501:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 62):"", 41 * 43);
			}
			case 502:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 44), 91 + 53);
			}
			case 503:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(22, ""), -65 - 36);
			}
			case 504:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 4), 7 - -12);
			}
			case 505:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?CommandInterfaceRequestEncoder$1.replace("", 84):"", 81 - 53);
			}
			case 506:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(11, ""), 462 / 102);
			}
			case 507:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*2%_flag!=0?LiveStreamRecorderBase$1.regionMatches(67, ""):"", -32 - 37);
			}
			case 510:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*4%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(104, ""), 765 / 161);
			}
			// Used for any code not listed above, including negative or unknown values.
			default:
			{
				int _flag = CommandInterfaceRequestEncoder$1.replace();
				return CommandInterfaceRequestEncoder$1.replace(_flag*3%_flag==0?"":CommandInterfaceRequestEncoder$1.replace("", 4), 944 / 148);
			}
		}
	}
	
	/**
	 * Parses a block of headers into a map of trimmed keys to trimmed values. A null headers
	 * string throws inside the try, and an empty map is returned.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String headers)
	{
		Map<String, String> ret = new HashMap<String, String>();
		
		try {
			int _flag = CommandInterfaceRequestEncoder$1.replace();
			// String.split takes the helper string as a regular expression. Trailing empty entries
			// are dropped, but empty ones in the middle are kept.
			for (String header : headers.split(CommandInterfaceRequestEncoder$1.replace(_flag*5%_flag==0?"":LiveStreamRecorderBase$1.regionMatches(85, ""), 53 * 63))) {
				String key = header.trim();
				String value = null;
				
				// Only a position greater than 0 splits the line. Otherwise the whole trimmed line
				// becomes the key with a null value; for a blank line that key is an empty string.
				int p = header.indexOf("");
				if (p > 0)
				{
					key = header.substring(0, p).trim();
					value = header.substring(p+1).trim();
				}
				
				// HashMap keeps no order. A repeated key keeps only its last value, so a header
				// that appears twice loses its first value.
				ret.put(key, value);
			}
		} catch (Exception e) {
		}

		return ret;
	}
}
