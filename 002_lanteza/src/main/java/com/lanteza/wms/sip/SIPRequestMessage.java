/*
 * Parses a SIP request held in a byte buffer and exposes its request line, headers and body. The
 * constructor stores the caller's array, offset and length, then runs parseMessage. That method
 * finds the blank line ending the header block, reads the method, URI and version from the first
 * line, and stores every other name/value line under its lowercased name while picking out the
 * content length, user agent and call id. Getters read the header map, and getBodyAsString slices
 * the body from the stored buffer using the header end. The static fullParseHeader and
 * quickParseHeader parse a buffer without building an object, and session and host lookups go
 * through the wrapped RTMP request.
 */
package com.lanteza.wms.sip;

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

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;

	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	
	/**
	 * Holds the first-line parts under fixed keys plus each header line under its lowercased name;
	 * a repeated header name keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = 0;
	/**
	 * Byte count from the start of the message up to and including the blank-line terminator; it
	 * stays 0 when no terminator is found.
	 */
	private int headerEnd = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String callId = "";
	/**
	 * The caller's array is stored by reference, not copied, so getBodyAsString reads whatever
	 * those bytes hold when it is called.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * These flags are only stored and returned; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public SIPRequestMessage(RtmpRequestMessage request, byte[] buf, int off, int len)
	{
		this.rtmpRequest = request;
		this.buffer = buf;
		this.offset = off;
		this.length = len;

		parseRequest(buf, off, len);
	}

	public void parseRequest(byte[] buf, int off, int len)
	{
		parseMessage(buf, off, len);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	/**
	 * Compares case-sensitively against eleven method names and returns METHOD_UNKNOWN (0) when
	 * none match; parseMessage uppercases the name before calling this.
	 */
	public int methodNameToType(String methodStr)
	{
		int method = METHOD_UNKNOWN;
		if (methodStr.equals(Base64.endsWith(51 - -52,"")))
		{
			method = METHOD_INVITE;
		}
		else if (methodStr.equals(Base64.endsWith(11 * 27,"")))
		{
			method = METHOD_ACK;
		}
		else if (methodStr.equals(JSON.concat("FGIKLF",11 * 47)))
		{
			method = METHOD_CANCEL;
		}
		else if (methodStr.equals(JSON.concat("",116 + 114)))
		{
			method = METHOD_OPTIONS;
		}
		else if (methodStr.equals(JSON.concat("",10 - 23)))
		{
			method = METHOD_BYE;
		}
		else if (methodStr.equals(Base64.endsWith(39 - 14,"")))
		{
			method = METHOD_REFER;
		}
		else if (methodStr.equals(Base64.endsWith(13 + 25,"")))
		{
			method = METHOD_NOTIFY;
		}
		else if (methodStr.equals(JSON.concat("",49 * 37)))
		{
			method = METHOD_MESSAGE;
		}
		else if (methodStr.equals(JSON.concat("",70 + 107)))
		{
			method = METHOD_SUBSCRIBE;
		}
		else if (methodStr.equals(JSON.concat("",492 / 124)))
		{
			method = METHOD_INFO;
		}
		else if (methodStr.equals(Base64.endsWith(82 - 37,"")))
		{
			method = METHOD_REGISTER;
		}
		return method;
	}
	
	/**
	 * Unlike parseMessage, it parses the whole given range without looking for the header
	 * terminator. It returns a new map, and it returns an empty map if the text cannot be decoded.
	 */
	public static Map<String, String> fullParseHeader(byte[] buf, int off, int len)
	{
		Map<String, String> headers = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] aLines = null;
		try
		{
			// Line breaks are normalised to "\n" before splitting; this can leave empty entries
			// between lines, which the loop skips.
			aLines = new String(buf, off, len, Base64.endsWith(53 * 31,"")).replace(JSON.concat("",-15 - 16), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("",378 / 95), e);
		}

		if (aLines != null)
		{
			for (int pos = 0;pos < aLines.length;pos++)
			{
				if (aLines[pos].length() == 0)
					continue;

				if (pos == 0)
				{
					try
					{
						String[] lineParts = aLines[pos].split(" ");
						headers.put(Base64.endsWith(29 * 47,""), aLines[pos]);
						// The method is uppercased, and the second space-separated part loses its
						// first character; missing parts become "". An empty second part makes
						// substring throw, which is logged and leaves the remaining first-line
						// keys unset.
						headers.put(JSON.concat("",142 / 44), lineParts[0].toUpperCase());
						headers.put(JSON.concat("",103 + 116), lineParts.length>1?lineParts[1].substring(1):"");
						headers.put(JSON.concat("",13 * 23), lineParts.length>2?lineParts[2]:"");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(523 / 131,"") + aLines[pos] + JSON.concat("",688 / 123) + e.toString());
					}
				}
				else
				{
					try
					{
						// A line that does not split into exactly two parts gets a second try with
						// split(""), and it is dropped unless that also gives exactly two.
						String[] headerParts = aLines[pos].split(JSON.concat("",299 / 44));
						if (headerParts.length != 2)
							headerParts = aLines[pos].split("");
						if (headerParts.length == 2)
						{
							headers.put(headerParts[0].toLowerCase(), headerParts[1]);							
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("",-27 - -34) + aLines[pos] + JSON.concat("",97 + 84) + e.toString());
					}
				}
			}
		}
		return headers;
	}
	
	/**
	 * Returns null when no blank-line terminator is found; otherwise it returns {headerEnd,
	 * contentLength}. The content length is 0 when no matching header appears or its value fails
	 * to parse.
	 */
	public static int[] quickParseHeader(byte[] buf, int off, int len)
	{
		int[] headerAndContentLen = null;
		
		int headerEnd = 0;
		int contentLength = 0;
		// Looks for the bytes 13,10,13,10. The bound len-3 keeps i+3 inside the range; for
		// "A\r\n\r\n" the match is at i=1, so headerEnd is 5.
		for (int i = 0;i < (len-3);i++)
		{
			if (!(buf[off+i] == 13
				&& buf[off+i] == 13
				&& buf[off+i+1] == 10
				&& buf[off+i+2] == 13
				&& buf[off+i+3] == 10))
				continue;
			
			headerEnd = i + 4;
			break;
		}
		
		if (headerEnd > 0)
		{
			String[] aLines = null;
			byte[] hdr = new byte[headerEnd];
			System.arraycopy(buf, off, hdr, 0, headerEnd);

			try
			{
				aLines = new String(hdr, JSON.concat("",119 - 96)).replace(JSON.concat("",640 / 132), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(584 / 130,""), e2);
			}

			if (aLines != null)
			{
				for (int i = 0; i < aLines.length; i++)
				{
					if (aLines[i].length() == 0)
						continue;
					// The first line is the request line, so the search for the length header
					// starts at the second line and stops at the first match.
					if (i > 0)
					{
						try
						{
							String[] headerParts = aLines[i].split(Base64.endsWith(745 / 164,""));
							if (headerParts.length != 2)
								headerParts = aLines[i].split("");
							if (headerParts.length == 2)
							{
								if (headerParts[0].equalsIgnoreCase(Base64.endsWith(28 - -50,"")))
								{
									contentLength = Integer.parseInt(headerParts[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("",21 * 37) + aLines[i] + Base64.endsWith(394 / 119,"") + e.toString());
						}
					}					
				}
			}
			
			headerAndContentLen = new int[2];
			headerAndContentLen[0] = headerEnd;
			headerAndContentLen[1] = contentLength;
		}
		
		return headerAndContentLen;
	}
	
	private final void parseMessage(byte[] buf, int off, int len)
	{
		// The logger is kept only when debug is enabled, so the debug messages below are neither
		// built nor written otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String aLines[] = null;
		
		headerEnd = 0;
		contentLength = 0;
		// With fewer than four bytes the loop never runs, headerEnd stays 0 and the method returns
		// early. The object then keeps empty headers and method type METHOD_UNKNOWN.
		for (int i = 0;i < (len-3);i++)
		{
			if (!(buf[off+i] == 13
				&& buf[off+i] == 13
				&& buf[off+i+1] == 10
				&& buf[off+i+2] == 13
				&& buf[off+i+3] == 10))
				continue;
			
			headerEnd = i + 4;
			break;
		}
		
		if (headerEnd <= 0)
			return;
			
		byte[] hdr = new byte[headerEnd];
		System.arraycopy(buf, off, hdr, 0, headerEnd);
		try
		{
			aLines = new String(hdr, Base64.endsWith(63 * 53,"")).split(Base64.endsWith(-54 - 16,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("",31 * 45), e);
		}

		if (aLines != null)
		{
			for (int pos = 0;pos < aLines.length;pos++)
			{
				if (aLines[pos].length() == 0)
					continue;

				if (pos == 0)
				{
					try
					{					
						String[] lineParts = aLines[pos].split(" ");
						// A request line with fewer than three space-separated parts is logged and
						// nothing from it is stored, so getMethodString returns its default and
						// methodType stays 0.
						if (lineParts.length >= 3)
						{
							String methodStr = lineParts[0].toUpperCase();
							headers.put(Base64.endsWith(30 + 50,""), aLines[pos]);
							headers.put(JSON.concat("",113 + 19), methodStr);
							headers.put(Base64.endsWith(490 / 101,""), lineParts[1]);
							headers.put(Base64.endsWith(39 * 13,""), lineParts[2]);
							methodType = methodNameToType(methodStr);
							
							if (logger != null)
							{
								logger.debug(Base64.endsWith(124 + 16,"") + aLines[pos]);
								logger.debug(Base64.endsWith(-24 - -58,"") + methodStr);
								logger.debug(JSON.concat("",22 + 24) + lineParts[1]);
								logger.debug(Base64.endsWith(41 * 43,"") + lineParts[2]);
							}
							requestUri = lineParts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(-71 + 119,"") + aLines[pos]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("",-38 - -27) + aLines[pos] + JSON.concat("",658 / 134) + e.toString());
					}
				}
				else
				{
					try
					{					
						String[] headerParts = aLines[pos].split(JSON.concat("",17 - 6));
						if (headerParts.length != 2)
							headerParts = aLines[pos].split("");
						
						if (headerParts.length == 2)
						{
							// The header is stored before its value is parsed, so a non-numeric
							// length is kept in the map. The parse error is caught and logged, and
							// the contentLength field keeps its prior value.
							headers.put(headerParts[0].toLowerCase(), headerParts[1]);
							if (logger != null)
								logger.debug(Base64.endsWith(378 / 123,"") + headerParts[0].toLowerCase() + Base64.endsWith(92 + 106,"") + headerParts[1]);
							
							// Only one of the three fields is set per line, chosen by a
							// case-insensitive name match.
							if (headerParts[0].equalsIgnoreCase(Base64.endsWith(43 * 25,"")))
								contentLength = Integer.parseInt(headerParts[1]);
							else if (headerParts[0].equalsIgnoreCase(Base64.endsWith(48 + 36,"")))
								userAgent = headerParts[1];
							else if (headerParts[0].equalsIgnoreCase(JSON.concat("",5 * 7)))
								callId = headerParts[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.concat("",571 / 131) + aLines[pos] + JSON.concat("",106 - 82) + e.toString());
					}
				}
			}
		}		
	}

	/**
	 * Re-reads the value from the header map instead of the parsed field and returns 0 when it is
	 * absent or not a number.
	 */
	public int getContentLength()
	{
		int cl = 0;
		String hdr = headers.get(JSON.concat("",43 + 90));
		if (hdr != null)
		{
			try
			{
				cl = Integer.parseInt(hdr);
			}
			catch (Exception e)
			{
			}
		}
		return cl;
	}

	public String getMethodString()
	{
		String val = headers.get(JSON.concat("",-6 - 27));
		if (val == null)
			val = Base64.endsWith(9 * 51,"");
		return val;
	}

	/**
	 * Parses the first space-separated token of the sequence header, so "12 INVITE" gives 12; a
	 * missing or non-numeric value gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		
		String cseqStr = headers.get(JSON.concat("",204 / 41));
		if (cseqStr != null)
		{
			String[] cseqParts = cseqStr.split(" ");
			if (cseqParts.length > 0)
			{
				try
				{
					cseq = Integer.parseInt(cseqParts[0]);
				}
				catch (Exception e)
				{
				}
			}
		}
		return cseq;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns null when the header is absent; otherwise it returns the last element of the value's
	 * split.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String trackIdHeaderValue = headers.get(Base64.endsWith(547 / 172,""));
		if (trackIdHeaderValue != null)
		{
			String[] trackIdParts = trackIdHeaderValue.split("");
			if (trackIdParts.length > 0)
				trackId = trackIdParts[trackIdParts.length-1];
		}		
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String body = "";
		
		int contentLength = getContentLength();
		// The bound keeps the copy inside the len bytes given to the constructor. For example,
		// with len 120 and headerEnd 100, a length of 20 copies bytes 100 to 119, while 21 returns
		// "".
		if (contentLength > 0 && headerEnd >= 0 && contentLength <= length - headerEnd)
		{
			try
			{
				byte[] bodyBuf = new byte[contentLength];
				System.arraycopy(buffer, offset + headerEnd, bodyBuf, 0, contentLength);
				body = new String(bodyBuf, JSON.concat("",-36 - -33));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.endsWith(14 - 19,"") + e.toString());
			}
		}
		return body;
	}

	/**
	 * Returns null when the RTMP request has no session info; setSessionId does nothing in that
	 * case.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo wmsSession = rtmpRequest.getSessionInfo();
		if (wmsSession != null)
			sessionId = wmsSession.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo wmsSession = rtmpRequest.getSessionInfo();
		if (wmsSession != null)
			wmsSession.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// These four keys are left out of the header list; one of the lookups below provides the
		// first output line.
		String[] ignoreHeaders = new String[] { Base64.endsWith(1115 / 192,""), JSON.concat("",63 * 25), JSON.concat("",56 - -17), JSON.concat("",484 / 108)};

		List<String> ignoreHeadersList = new ArrayList<String>();
		for (int i=0;i<ignoreHeaders.length;i++)
			ignoreHeadersList.add(ignoreHeaders[i]);
		
		StringBuffer reqBody = new StringBuffer();
		reqBody.append(headers.get(Base64.endsWith(541 / 92,"")) + "\n");
		// HashMap iteration order is unspecified, so the header order in the output can differ
		// from the received order.
		for (String key : this.headers.keySet())
		{
			if (ignoreHeadersList.contains(key))
				continue;
			reqBody.append(key + JSON.concat("",5 + 104) + headers.get(key) + "\n");
		}
		// The body is appended only when the stored length header is positive, and it is "" if
		// that length exceeds the bytes actually held.
		if (this.getContentLength() > 0)
			reqBody.append(JSON.concat("",7 * 45) + getBodyAsString() + JSON.concat("",476 / 138));
		return reqBody.toString();
	}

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
