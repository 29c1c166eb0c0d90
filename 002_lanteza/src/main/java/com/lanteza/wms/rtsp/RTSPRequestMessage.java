/*
 * Parses the header block of a text request held in a byte range. The constructor keeps the buffer
 * and runs parseHeaderBytes. That method finds the CR LF CR LF that ends the headers and splits
 * the first line into method, URI and version entries, stored under fixed keys. It stores each
 * later line under its lowercased name and caches the method type, URI, content length, session
 * and transport. The static quickParseHeader and fullParseHeader work on raw bytes without an
 * object. Body, session id, vhost and host-port lookups go back to the buffer or the wrapped
 * request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	
    /**
     * Codes returned by methodNameToType and getMethod. 0 means the name matched none of the known
     * names.
     */
    public static final int METHOD_UNKNOWN = 0;
    public static final int METHOD_DESCRIBE = 1;
    public static final int METHOD_ANNOUNCE = 2;
    public static final int METHOD_GET_PARAMETER = 3;
    public static final int METHOD_OPTIONS = 4;
    public static final int METHOD_PAUSE = 5;
    public static final int METHOD_PLAY = 6;
    public static final int METHOD_RECORD = 7;
    public static final int METHOD_REDIRECT = 8;
    public static final int METHOD_SETUP = 9;
    public static final int METHOD_SET_PARAMETER = 10;
    public static final int METHOD_TEARDOWN = 11;
    public static final int METHOD_GET = 12;

	/**
	 * Holds lowercased header names plus fixed keys for the request-line parts. When a header line
	 * repeats, the later line overwrites the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int methodType = 0;
	private int headerLength = 0;
	private int contentLength = 0;
	private String session = "";
	private String transport = "";
	
	/**
	 * The caller's array is referenced, not copied, so its contents must stay in place while
	 * getBodyAsString may still read the body from it.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	
	private RtmpRequestMessage request = null;
	
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage request, byte[] buffer, int offset, int length)
	{
		this.request = request;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		parseRequest(buffer, offset, length);
	}

	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseHeaderBytes(buffer, offset, length);
	}
	
	public IVHost getVHost()
	{
		return request.getVHost();
	}
	
	public String getHeader(String header)
	{
		return headers.get(header);
	}
	
	/**
	 * Compares the exact, case-sensitive string against each fixed name in turn and returns the
	 * first match, or METHOD_UNKNOWN. parseHeaderBytes uppercases the token before calling.
	 */
	public int methodNameToType(String methodName)
	{
		int mtype = METHOD_UNKNOWN;
		if (methodName.equals(JSON.concat("", -17 - -44)))
			mtype = METHOD_DESCRIBE;
		else if (methodName.equals(JSON.concat("", 909 / 165)))
			mtype = METHOD_ANNOUNCE;
		else if (methodName.equals(JSON.concat("", 198 / 53)))
			mtype = METHOD_GET_PARAMETER;
		else if (methodName.equals(JSON.concat("", 7 - -39)))
			mtype = METHOD_OPTIONS;
		else if (methodName.equals(Base64.endsWith(86 + 113, "")))
			mtype = METHOD_PAUSE;
		else if (methodName.equals(Base64.endsWith(1390 / 249, "")))
			mtype = METHOD_PLAY;
		else if (methodName.equals(Base64.endsWith(6 - -2, "")))
			mtype = METHOD_RECORD;
		else if (methodName.equals(Base64.endsWith(970 / 231, "")))
			mtype = METHOD_REDIRECT;
		else if (methodName.equals(JSON.concat("", 42 - -25)))
			mtype = METHOD_SETUP;
		else if (methodName.equals(JSON.concat("", 3 * 5)))
			mtype = METHOD_SET_PARAMETER;
		else if (methodName.equals(Base64.endsWith(52 - -26, "")))
			mtype = METHOD_TEARDOWN;
		else if (methodName.equals(JSON.concat("", 1486 / 220)))
			mtype = METHOD_GET;
		
		return mtype;
	}
	
	/**
	 * Decodes headerLength bytes with a fixed charset, turns line endings into \n and splits into
	 * lines. A decoding failure is logged and an empty map is returned. Unlike parseHeaderBytes,
	 * it accepts request lines with fewer than three tokens and fills the missing parts with empty
	 * strings.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int headerLength)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}
		
		String[] hlines = null;
		try
		{
			String headerString = new String(buffer, offset, headerLength, Base64.endsWith(50 - 5, ""));
			// Carriage returns left after the first replacement also become line breaks. Any empty
			// lines this creates are skipped by the length check below.
			headerString = headerString.replace(Base64.endsWith(115 + 119, ""), "\n").replace("\r", "\n");
			hlines = headerString.split("\n");
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(195 / 48, ""), e1);
		}

		if (hlines != null)
		{
			for (int i = 0; i < hlines.length; i++)
			{
				if (hlines[i].length() == 0)
					continue;

				// Only index 0 is treated as the request line. If that line is empty it is
				// skipped, and no request-line entries are stored.
				if (i == 0)
				{
					try
					{
						String sl[] = hlines[i].split(" ");
						headers.put(JSON.concat("", 61 * 35), hlines[i]);
						headers.put(JSON.concat("", 105 - 42), sl[0].toUpperCase());
						// substring(1) drops the first character of the second token. If that
						// token is empty (two spaces in a row), substring throws; the catch logs
						// it, and the entries already put stay in the map.
						headers.put(Base64.endsWith(43 - -20, ""), (sl.length > 1) ? sl[1].substring(1) : "");
						headers.put(JSON.concat("", 19 + 116), (sl.length > 2) ? sl[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(761 / 125, "") + hlines[i] + JSON.concat("", 17 * 45) + e.toString());
					}
				}
				else
				{
					try
					{
						String hl[] = hlines[i].split(Base64.endsWith(86 + 87, ""));
						// Lines that give exactly two parts from neither split are dropped without
						// any log.
						if (hl.length != 2)
							hl = hlines[i].split("");
						if (hl.length == 2)
						{
							headers.put(hl[0].toLowerCase(), hl[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", -60 - -36) + hlines[i] + JSON.concat("", 23 * 61) + e.toString());
					}
				}
			}
		}

		return headers;
	}
	

	/**
	 * Quick and simple parsing for the header. Only parse for the headers needed for the initial receive. <br>
	 * Returns an int array, offset: <br>
	 * 0: length of header <br>
	 * 1: content length <br>
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		// Stays null when no terminator is found in the range, which tells the caller the header
		// is not complete yet.
		int[] result = null;

		int headerLength = 0;
		int contentLength = 0;

		// Stops four bytes before the end so that index i+3 stays in range; for a length below 4
		// the loop never runs. Example: "A\r\n\r\n" has length 5, matches at i=1, and gives
		// headerLength 5.
		for (int i = 0; i < length - 3; i++)
		{
			if (buffer[offset + i] == 13)
			{
				if (buffer[offset + i] == 13 && buffer[offset + i + 1] == 10 && buffer[offset + i + 2] == 13 && buffer[offset + i + 3] == 10)
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength > 0)
		{
			String[] hlines = null;

			// Copies only the header bytes, so the decoded text never includes the body.
			byte[] headerBuffer = new byte[headerLength];
			System.arraycopy(buffer, offset, headerBuffer, 0, headerLength);

			try
			{
				String headerString = new String(headerBuffer, JSON.concat("", 45 * 53));
				headerString = headerString.replace(Base64.endsWith(-37 - 53, ""), "\n").replace("\r", "\n");
				hlines = headerString.split("\n");
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(55 * 17, ""), e1);
			}

			if (hlines != null)
			{
				for (int i = 0; i < hlines.length; i++)
				{
					if (hlines[i].length() == 0)
						continue;

					// The request line is skipped, because this pass only needs the length header.
					if (i > 0)
					{
						try
						{
							String hl[] = hlines[i].split(Base64.endsWith(59 * 5, ""));
							if (hl.length != 2)
								hl = hlines[i].split("");
							if (hl.length == 2)
							{
								String key = hl[0];
								if (key.equalsIgnoreCase(Base64.endsWith(162 / 46, "")))
								{
									contentLength = Integer.parseInt(hl[1]);
									// Stops at the first matching header, so later duplicates are
									// ignored. A non-numeric value makes parseInt throw; the catch
									// logs it, the loop goes on, and contentLength stays 0.
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 47 * 19) + hlines[i] + Base64.endsWith(42 - 13, "") + e.toString());
						}
					}
				}
			}

			// When the header is complete but has no length header, the result holds contentLength
			// 0.
			result = new int[2];
			result[0] = headerLength;
			result[1] = contentLength;
		}

		return result;
	}
	

	/**
	 * Resets headerLength and contentLength, then finds the terminator the same way
	 * quickParseHeader does. The logger is kept only when debug is enabled, so the per-header
	 * debug lines cost nothing otherwise. Unlike fullParseHeader, it splits lines on a fixed
	 * separator with no line-ending normalization.
	 */
	private final void parseHeaderBytes(byte[] buffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}
		
		this.headerLength = 0;
		this.contentLength = 0;
		
		for (int i = 0; i < length - 3; i++)
		{
			if (buffer[offset + i] == 13)
			{
				if (buffer[offset + i] == 13 && buffer[offset + i + 1] == 10 && buffer[offset + i + 2] == 13 && buffer[offset + i + 3] == 10)
				{
					this.headerLength = i + 4;
					break;
				}
			}
		}
		
		// Without a terminator the object keeps an empty header map, and getMethod returns
		// METHOD_UNKNOWN.
		if (this.headerLength <= 0)
			return;

		String[] hlines = null;
		
		byte[] headerBuffer = new byte[headerLength];
		
		System.arraycopy(buffer, offset, headerBuffer, 0, headerLength);
		
		try
		{
			String headerString = new String(headerBuffer, JSON.concat("", 18 - 61));
			hlines = headerString.split(JSON.concat("", -7 - 16));
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 19 * 31), e1);
		}
		
		if (hlines != null)
		{
			for (int i = 0; i < hlines.length; i++)
			{
				if (hlines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String sl[] = hlines[i].split(" ");
						
						// With fewer than three space-separated tokens, only an error is logged,
						// and methodType, uri and the request-line entries keep their defaults.
						if (sl.length >= 3)
						{
							String methodString = sl[0].toUpperCase();
							headers.put(Base64.endsWith(114 - 107, ""), hlines[i]);
							headers.put(Base64.endsWith(21 + 109, ""), methodString);
							// Unlike fullParseHeader, the second token is stored whole.
							headers.put(JSON.concat("", 21 - 23), sl[1]);
							headers.put(Base64.endsWith(39 * 41, ""), sl[2]);
							
							this.methodType = this.methodNameToType(methodString);

							if (logger != null)
							{
								logger.debug(JSON.concat("", 94 + 28)+ hlines[i]);
								logger.debug(Base64.endsWith(-55 - -17, "") + methodString);
								logger.debug(JSON.concat("", 118 - 55) + sl[1]);
								logger.debug(JSON.concat("", 2 - 19) + sl[2]);
							}
							this.uri = sl[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", -65 - 14)+ hlines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 98 + 27) + hlines[i] + Base64.endsWith(66 - 17, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String hl[] = hlines[i].split(JSON.concat("", -43 - -56));
						if (hl.length != 2)
							hl = hlines[i].split("");
						if (hl.length == 2)
						{
							headers.put(hl[0].toLowerCase(), hl[1]);
							
							if (logger != null)
								logger.debug(JSON.concat("", 656 / 158)+ hl[0].toLowerCase() + Base64.endsWith(55 * 21, "") + hl[1]);

							// There is no break, so when a header repeats, its last line sets the
							// cached field. If the length value is not numeric, the header map
							// already holds the text, but the contentLength field keeps its
							// previous value.
							if (hl[0].equalsIgnoreCase(Base64.endsWith(39 * 35, "")))
							{
								this.contentLength = Integer.parseInt(hl[1]);
							}
							else if (hl[0].equalsIgnoreCase(Base64.endsWith(53 * 31, "")))
							{
								this.session = hl[1];
							}
							else if (hl[0].equalsIgnoreCase(Base64.endsWith(36 + 106, "")))
							{
								this.transport = hl[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", -40 - -31) + hlines[i] + JSON.concat("", 411 / 96)+ e.toString());
					}
				}
			}
		}
		
	}

	/**
	 * Parses the value from the header map again instead of returning the cached field. A missing
	 * or unparsable value gives 0.
	 */
	public int getContentLength()
	{
		int length = 0;
		String value = headers.get(Base64.endsWith(57 - 6, ""));
		if (value != null)
		{
			try
			{
				length = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		return length;
	}

	public String getMethodString()
	{
		String method = headers.get(Base64.endsWith(49 * 53, ""));
		if (method == null)
			method = Base64.endsWith(-24 - -16, "");
		return method;
	}

	/**
	 * A missing header gives 0. A non-numeric value lets NumberFormatException reach the caller.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String value = headers.get(Base64.endsWith(11 * 43, ""));
		if (value != null)
		{
			cseq = Integer.parseInt(value);
		}
		return cseq;
	}

	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last piece from splitting the stored value, or null when that header is missing.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String value = headers.get(Base64.endsWith(-20 - 63, ""));
		if (value != null)
		{
			String sl[] = value.split("");
			if (sl.length > 0)
				trackId = sl[sl.length - 1];
		}
		return trackId;
	}

	/**
	 * Copies contentLength bytes that follow the header. Example: length 100, headerLength 80 and
	 * content length 30 give 30 > 20, so the exception is logged and "" is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";
		
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				if (buffer == null || contentLength > length - headerLength)
					throw new IndexOutOfBoundsException(String.valueOf(contentLength));
				byte[] data = new byte[contentLength];
				System.arraycopy(buffer, offset + headerLength, data, 0, contentLength);
				body = new String(data, Base64.endsWith(116 - 24, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith(9 - -38, "") + e.toString());
			}
		}
		return body;
	}

	/**
	 * The session id is kept on the wrapped request's session info, not taken from the parsed
	 * header. It is null when there is no session info, and setSessionId then does nothing.
	 */
	public String getSessionId()
	{
		String sessionId = null;

		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionId = sessionInfo.getRTSPSessionId();
		}

		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionInfo.setRTSPSessionId(sessionId);
		}
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return request.getSessionInfo();
	}
	
	/**
	 * Unlike getSessionId, this does not check the session info for null.
	 */
	public String getIp()
	{
		return this.request.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return this.request.getHostPort();
	}
	
	/**
	 * Writes the entry stored under one fixed key first, then every other header except the four
	 * listed keys in HashMap order, and finally the body wrapped in fixed text when the content
	 * length is positive.
	 */
	@Override
	public String toString()
	{
		String postHeaders[] = { Base64.endsWith(57 * 13, ""), JSON.concat("", 239 / 42), JSON.concat("", 23 * 21), JSON.concat("", 43 * 55) };
		List<String> postHeaderList = new ArrayList<String>();
		for (int i = 0; i < postHeaders.length; i++)
			postHeaderList.add(postHeaders[i]);

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(JSON.concat("", 511 / 79)) + "\n");
		for (String key : headers.keySet())
		{
			if (postHeaderList.contains(key))
				continue;
			sb.append(key + Base64.endsWith(25 * 3, "") + headers.get(key) + "\n");
		}
		if (this.getContentLength() > 0)
		{
			sb.append(JSON.concat("", 56 + 105)
					+ this.getBodyAsString()
					+ JSON.concat("", 57 * 59));
		}
		return sb.toString();
	}

	/**
	 * The defer flags are only stored here; nothing in this class reads them.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}
