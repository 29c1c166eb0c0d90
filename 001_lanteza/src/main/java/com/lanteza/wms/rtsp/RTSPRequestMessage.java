/*
 * Parses a text request held in a caller's byte range and keeps its header fields in a map.
 * parseHeaders finds the end of the header block at the first CR LF CR LF, decodes those bytes,
 * and splits the first line into method, URI and version. It splits the other lines into name and
 * value pairs stored under lowercased names. The getters then read that map, and the body is cut
 * from the same buffer starting right after the header block. Session, virtual host, IP and
 * host/port come from the wrapped RtmpRequestMessage. The static helpers fullParseHeader and
 * quickParseHeader parse a buffer without building an instance.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Method codes: methodNameToType maps a name to one of these, and getMethod returns the stored
	 * code. 0 means the name matched none of the twelve known names, or that the request line was
	 * never parsed.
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
	 * Filled by parseHeaders: the request line's parts sit under fixed keys, and every later
	 * header sits under its name in lowercase. It is not cleared before a parse, so entries from
	 * an earlier parseRequest call stay unless a later one overwrites them.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int methodType = 0;
	/**
	 * Byte count of the header block including the closing CR LF CR LF, counted from offset; it
	 * stays 0 when no terminator is found. getBodyAsString uses offset + headerLength as the first
	 * body byte.
	 */
	private int headerLength = 0;
	/**
	 * Set from a matching header line, with negative values raised to 0. getCSeq reads the header
	 * map, not this field.
	 */
	private int cSeq = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	
	/**
	 * The caller's array is kept by reference, not copied. getBodyAsString reads it later, so its
	 * contents must not change while this message is in use.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	
	/**
	 * Source of session info, virtual host and host/port. Those getters call it directly, so it
	 * must be set.
	 */
	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * Plain flags that this class only stores and returns.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * Keeps the buffer slice and parses it at once, so headers, URI and method code are ready when
	 * the constructor returns.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		
		parseRequest(buffer, offset, length);
	}
	
	/**
	 * Can be called again on a new slice. Only headerLength and cSeq are reset, and the other
	 * fields keep earlier values unless the new headers overwrite them. The stored buffer, offset
	 * and length are not changed here, so getBodyAsString still reads from the constructor's
	 * slice.
	 */
	public void parseRequest(byte[] buffer, int offset, int length)
	{
		try
		{
			parseHeaders(buffer, offset, length);
		}
		catch (RTSPRequestMessage$ParseException e)
		{
		}
	}
	
	public IVHost getVHost() 
	{
		try
		{
			return rtmpRequest.getVHost();
		}
		catch (RTSPRequestMessage$ParseException e)
		{
		}
		
		return null;
	}
	
	/**
	 * Header-line names are stored in lowercase, so a lookup with capitals finds nothing for them;
	 * returns null when the key is absent.
	 */
	public String getHeader(String key) 
	{
		try
		{
			return headers.get(key);
		}
		catch (RTSPRequestMessage$ParseException e)
		{
		}
		
		return null;
	}

	/**
	 * Stores the key exactly as given, without lowercasing, and returns the previous value under
	 * that key or null.
	 */
	public String setHeader(String key, String val) 
	{
		try
		{
			return headers.put(key, val);
		}
		catch (RTSPRequestMessage$ParseException e)
		{
		}
		
		return null;
	}
	
	/**
	 * Compares the name against twelve strings in a fixed order and returns the code of the first
	 * match. equals is case-sensitive, which is why parseHeaders uppercases the method first. No
	 * match leaves the result at 0 (METHOD_UNKNOWN).
	 */
	public int methodNameToType(String methodName)
	{
		try
		{
			int ret = 0;
		
			int seed = CommandInterfaceRequestEncoder$1.replace();
			if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 101) : "", 403 / 98)))
				ret = METHOD_DESCRIBE;
			else
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 82) : "", 9 + 114)))
					ret = METHOD_ANNOUNCE;
				else
				{
					seed = CommandInterfaceRequestEncoder$1.replace();
					if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(97, "") : "", -41 - -28)))
						ret = METHOD_GET_PARAMETER;
					else
					{
						seed = CommandInterfaceRequestEncoder$1.replace();
						if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 93), 717 / 123)))
							ret = METHOD_OPTIONS;
						else
						{
							seed = CommandInterfaceRequestEncoder$1.replace();
							if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "", 67 - 35)))
								ret = METHOD_PAUSE;
							else
							{
								seed = CommandInterfaceRequestEncoder$1.replace();
								if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 25) : "", -5 - -19)))
									ret = METHOD_PLAY;
								else
								{
									seed = CommandInterfaceRequestEncoder$1.replace();
									if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34), 21 * 43)))
										ret = METHOD_RECORD;
									else
									{
										seed = CommandInterfaceRequestEncoder$1.replace();
										if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""), 206 / 39)))
											ret = METHOD_REDIRECT;
										else
										{
											seed = CommandInterfaceRequestEncoder$1.replace();
											if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 40), -63 - -43)))
												ret = METHOD_SETUP;
											else
											{
												seed = CommandInterfaceRequestEncoder$1.replace();
												if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 106), 35 * 51)))
													ret = METHOD_SET_PARAMETER;
												else
												{
													seed = CommandInterfaceRequestEncoder$1.replace();
													if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 18) : "", -37 - -32)))
														ret = METHOD_TEARDOWN;
													else
													{
														seed = CommandInterfaceRequestEncoder$1.replace();
														if (methodName.equals(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(58, ""), 79 + 19)))
															ret = METHOD_GET;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			return ret;
		}
		catch (RTSPRequestMessage$ParseException e)
		{
		}
		
		return 0;
	}
	
	/**
	 * Parses the whole given range into a new map, without looking for the end of the header block
	 * first, so body bytes in the range are read as lines too. It returns an empty map when
	 * decoding fails. Unlike parseHeaders, it stores the request-line pieces even when that line
	 * has fewer than three tokens.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offsetWithHeader, int lengthWithHeader)
	{
		Map<String, String> headers = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] tokens = null;
		String[] lines = null;
		try
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			// Decodes all lengthWithHeader bytes from offsetWithHeader, not just the header part.
			String sHeaders = new String(buffer, offsetWithHeader, lengthWithHeader, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 92) : "", 33 + 70));
			
			seed = CommandInterfaceRequestEncoder$1.replace();
			// First swaps one string for a newline and then turns each remaining CR into a
			// newline. After that a CR LF pair gives one empty entry between two lines, and the
			// empty-line check below skips it.
			lines = sHeaders.replace(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30), -22 - 15), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			errLogger.error(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "", -43 - 32), e);
		}
		if (lines == null)
			return headers;

		// Index 0 is taken as the request line even though empty entries are skipped. This is only
		// true when the buffer does not start with a line break.
		for(int i=0; i< lines.length; i++)
		{
			if (lines[i].length() == 0)
				continue;
			
			if (i == 0)
			{
				try
				{
					// Splits on single spaces, so two spaces in a row give an empty token in
					// between.
					tokens = lines[i].split(" ");
					int seed = CommandInterfaceRequestEncoder$1.replace();
					headers.put(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, ""), 32 + 43), lines[i]);

					seed = CommandInterfaceRequestEncoder$1.replace();
					headers.put(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : "", 38 - 50), tokens[0].toUpperCase());
					seed = CommandInterfaceRequestEncoder$1.replace();
					// The second token loses its first character. For a token "/live/a", the
					// stored value is "live/a". An empty second token makes substring throw, and
					// the catch logs the line.
					headers.put(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "", 50 + 105), tokens.length > 1 ? tokens[1].substring(1) : "");
					seed = CommandInterfaceRequestEncoder$1.replace();
					// A missing third token is stored as an empty string rather than left out.
					headers.put(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 84) : "", 1603 / 244), tokens.length > 2 ? tokens[2] : "");
				}
				catch (Exception e)
				{
					WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(37, "") : "", 155 / 45);
					String line = lines[i];
					seed = CommandInterfaceRequestEncoder$1.replace();
					errLogger.error(prefix + line + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54), 7 * 47), e);
				}
			}
			else
			{
				try
				{
					int seed = CommandInterfaceRequestEncoder$1.replace();
					// When this split does not give exactly two parts, the line is split again
					// with an empty pattern. Each piece is then one character, so that second
					// split only gives two parts for a two-character line.
					String[] hdrTokens = lines[i].split(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(112, "") : "", -60 - 9));
					if(hdrTokens.length != 2)
						hdrTokens = lines[i].split("");
					
					if (hdrTokens.length == 2)
					{
						// Only exactly two parts are kept, and the name is lowercased. Later
						// duplicates overwrite earlier ones.
						headers.put(hdrTokens[0].toLowerCase(), hdrTokens[1]);
					}
				}
				catch (Exception e)
				{
					WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
					int seed = CommandInterfaceRequestEncoder$1.replace();
					String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 105), 21 - -30);
					String line = lines[i];
					seed = CommandInterfaceRequestEncoder$1.replace();
					errLogger.error(prefix + line + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(34, ""), 2 + 115), e);
				}
			}
		}
		return headers;
	}
	
	/**
	 * Returns {headerLen, contentLen}, or null when no CR LF CR LF lies in the range. headerLen +
	 * contentLen is the number of bytes the whole message should take from offsetWithHeader.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offsetWithHeader, int lengthWithHeader)
	{
		int headerLen = 0;
		int contentLen = 0;
		// Stopping at lengthWithHeader - 3 keeps the i+3 read inside the range. A range shorter
		// than 4 bytes never enters the loop and yields null.
		for(int i=0; i< (lengthWithHeader-3); i++)
		{
			if(buffer[offsetWithHeader+i] == '\r' && buffer[offsetWithHeader+i+1] == '\n' && buffer[offsetWithHeader+i+2] == '\r' && buffer[offsetWithHeader+i+3] == '\n')
			{
				// If the terminator starts at i = 40, headerLen = 44: 40 bytes of lines plus the
				// four terminator bytes.
				headerLen = i + 4;
				break;
			}
		}

		if (headerLen > 0)
		{
			String[] tokens = null;
			String[] lines = null;
			// Only the header bytes are copied and decoded, so body bytes never reach the line
			// parser.
			byte[] tmpBuffer = new byte[headerLen];
			System.arraycopy(buffer, offsetWithHeader, tmpBuffer, 0, headerLen);
			try
			{
				int seed = CommandInterfaceRequestEncoder$1.replace();
				String sHeaders = new String(tmpBuffer, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "", 87 + 93));
				
				seed = CommandInterfaceRequestEncoder$1.replace();
				lines = sHeaders.replace(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(3, ""), -9 - -46), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				errLogger.error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(6, "") : "", 27 * 7), e);
			}
			if (lines != null)
			{
				// Stops at the first header that matches below. A line that throws is logged and
				// the scan moves on to the next line.
				for(int i=0; i< lines.length; i++)
				{
					// the first line is the request line, not a header
					if (lines[i].length() != 0 && i > 0)
					{
						try
						{
							int seed = CommandInterfaceRequestEncoder$1.replace();
							tokens = lines[i].split(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 78) : "", 29 - -49));
							if(tokens.length != 2)
								tokens = lines[i].split("");
							
							if (tokens.length == 2)
							{
								seed = CommandInterfaceRequestEncoder$1.replace();
								// Matches the header name ignoring case. The value is parsed as an
								// int, and a non-numeric value throws into the catch, which leaves
								// contentLen at 0.
								if (tokens[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(2, ""), 3 * 25)))
								{
									// A negative length is raised to 0, so the returned total
									// never falls below headerLen.
									contentLen = Integer.parseInt(tokens[1]);
									if (contentLen < 0)
										contentLen = 0;
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
							int seed = CommandInterfaceRequestEncoder$1.replace();
							String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(101, "") : "", 736 / 177);
							String line = lines[i];
							seed = CommandInterfaceRequestEncoder$1.replace();
							errLogger.error(prefix + line + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 74), 460 / 89), e);
						}
					}
				}
			}
			return new int[]{headerLen, contentLen};
		}
		return null;
	}
	
	/**
	 * Fills the instance fields from the buffer. If no header terminator is found it returns with
	 * headerLength at 0 and sets nothing else. Each line is parsed in its own try block, so one
	 * bad line is logged and the rest still get parsed.
	 */
	private final void parseHeaders(byte[] buffer, int offsetWithHeader, int lengthWithHeader)
	{
		// Set to null unless debug logging is on, so the per-line debug output below is skipped
		// cheaply.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Only these two fields are reset. uri, methodType, the session and transport values and
		// the map keep what an earlier parse stored unless this one overwrites them.
		headerLength = 0;
		cSeq = 0;
		
		for(int i=0; i< (lengthWithHeader-3); i++)
		{
			if(buffer[offsetWithHeader+i] == '\r' && buffer[offsetWithHeader+i+1] == '\n' && buffer[offsetWithHeader+i+2] == '\r' && buffer[offsetWithHeader+i+3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength <= 0)
			return;
			
		String[] tokens = null;
		String[] lines = null;
		byte[] tmpBuffer = new byte[headerLength];
		System.arraycopy(buffer, offsetWithHeader, tmpBuffer, 0, headerLength);
		try
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String sHeaders = new String(tmpBuffer, LiveStreamRecorderBase$1.regionMatches(77 - 50, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 79)));
			
			seed = LiveStreamRecorderBase$1.regionMatches();
			// Lines are split on one string here, without the CR-to-newline step that the static
			// helpers do.
			lines = sHeaders.split(LiveStreamRecorderBase$1.regionMatches(-48 - 36, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 40) : ""));
		}
		catch (Exception e)
		{
			WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			errLogger.error(LiveStreamRecorderBase$1.regionMatches(241 / 42, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, "")), e);
		}
		if (lines == null)
			return;

		for(int i=0; i< lines.length; i++)
		{
			if (lines[i].length() == 0)
				continue;
			
			if (i == 0)
			{
				try
				{
					tokens = lines[i].split(" ");
					// A request line with fewer than three tokens is logged as an error, and the
					// method, URI and map stay as they were.
					if (tokens.length >= 3)
					{
						String methodStr = tokens[0].toUpperCase();
						int seed = LiveStreamRecorderBase$1.regionMatches();
						headers.put(LiveStreamRecorderBase$1.regionMatches(103 - 21, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : ""), lines[i]);

						seed = LiveStreamRecorderBase$1.regionMatches();
						headers.put(LiveStreamRecorderBase$1.regionMatches(317 / 54, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : ""), methodStr);
						seed = LiveStreamRecorderBase$1.regionMatches();
						headers.put(LiveStreamRecorderBase$1.regionMatches(783 / 223, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(119, "") : ""), tokens[1]);
						seed = LiveStreamRecorderBase$1.regionMatches();
						headers.put(LiveStreamRecorderBase$1.regionMatches(-6 - 29, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83)), tokens[2]);
						
						// Works because methodStr was uppercased. For example, a token "play"
						// becomes "PLAY" before the lookup.
						methodType = methodNameToType(methodStr);
						
						if (logger != null)
						{
							seed = LiveStreamRecorderBase$1.regionMatches();
							logger.debug(LiveStreamRecorderBase$1.regionMatches(679 / 177, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 45) : "") + lines[i]);
							seed = LiveStreamRecorderBase$1.regionMatches();
							logger.debug(LiveStreamRecorderBase$1.regionMatches(74 + 119, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(62, "")) + methodStr);
							seed = LiveStreamRecorderBase$1.regionMatches();
							logger.debug(LiveStreamRecorderBase$1.regionMatches(35 * 21, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(12, "")) + tokens[1]);
							seed = LiveStreamRecorderBase$1.regionMatches();
							logger.debug(LiveStreamRecorderBase$1.regionMatches(449 / 118, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 53)) + tokens[2]);
						}

						// Unlike fullParseHeader, the URI token is kept whole here.
						this.uri = tokens[1];
					}
					else
					{
						WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
						int seed = LiveStreamRecorderBase$1.regionMatches();
						errLogger.error(LiveStreamRecorderBase$1.regionMatches(664 / 216, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : "") + lines[i]);
					}
				}
				catch (Exception e)
				{
					WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
					int seed = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(-64 - -19, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "");
					String line = lines[i];
					seed = LiveStreamRecorderBase$1.regionMatches();
					errLogger.error(prefix + line + LiveStreamRecorderBase$1.regionMatches(42 + 70, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(14, "") : ""), e);
				}
			}
			else
			{
				try
				{
					int seed = LiveStreamRecorderBase$1.regionMatches();
					tokens = lines[i].split(LiveStreamRecorderBase$1.regionMatches(15 * 13, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50)));
					if(tokens.length != 2)
						tokens = lines[i].split("");
					
					if (tokens.length == 2)
					{
						// The pair goes into the map before the checks below. So even when the
						// numeric parse then fails, the raw value stays readable through
						// getHeader.
						headers.put(tokens[0].toLowerCase(), tokens[1]);
						
						if (logger != null)
						{
							seed = LiveStreamRecorderBase$1.regionMatches();
							String prefix = LiveStreamRecorderBase$1.regionMatches(9 * 7, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(31, ""));
							String name = tokens[0].toLowerCase();
							seed = LiveStreamRecorderBase$1.regionMatches();
							logger.debug(prefix + name + LiveStreamRecorderBase$1.regionMatches(367 / 91, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "") + tokens[1]);
						}
						
						seed = LiveStreamRecorderBase$1.regionMatches();
						// The three checks below ignore case and take only the first that matches,
						// and each stores the raw value in its field.
						if (tokens[0].equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(453 / 92, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(1, "") : "")))
						{
							// A non-numeric value throws into the catch below, which leaves cSeq
							// at its reset value of 0.
							cSeq = Integer.parseInt(tokens[1]);
							if (cSeq < 0)
								cSeq = 0;
						}
						else
						{
							seed = LiveStreamRecorderBase$1.regionMatches();
							if (tokens[0].equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(-12 - -46, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15))))
							{
								sessionHeader = tokens[1];
							}
							else
							{
								seed = LiveStreamRecorderBase$1.regionMatches();
								if (tokens[0].equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(1154 / 178, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(125, "") : "")))
								{
									transportHeader = tokens[1];
								}
							}
						}
						
					}
				}
				catch (Exception e)
				{
					WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
					int seed = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(-23 - 49, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(61, ""));
					String line = lines[i];
					seed = LiveStreamRecorderBase$1.regionMatches();
					errLogger.error(prefix + line + LiveStreamRecorderBase$1.regionMatches(37 * 15, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, "")), e);
				}
			}
		}
	}
	

	/**
	 * Reads the stored value and returns 0 when it is absent or not an int. A negative value is
	 * returned as is, but getBodyAsString only reads a body for values above 0.
	 */
	public int getContentLength()
	{
		int ret = 0;
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String sCntLen = headers.get(LiveStreamRecorderBase$1.regionMatches(22 - -5, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(72, "") : ""));
		if (sCntLen != null)
		{
			try
			{
				ret = Integer.parseInt(sCntLen);				
			}catch(Exception e){}
		}
		
		return ret;
	}

	/**
	 * Falls back to a fixed string when the request line was never stored, so the result is never
	 * null.
	 */
	public String getMethodString() 
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String uriStr = headers.get(LiveStreamRecorderBase$1.regionMatches(47 * 17, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 41)));
		if (uriStr == null)
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			uriStr = LiveStreamRecorderBase$1.regionMatches(-36 - 45, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30));
		}
		
		return uriStr;
	}

	
	/**
	 * Reads the header map, not the cSeq field, so a negative value comes back unclamped. A
	 * non-numeric value throws NumberFormatException to the caller, while getContentLength returns
	 * 0 for one.
	 */
	public int getCSeq() 
	{
		int ret = 0;
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String sCSeq = headers.get(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(89, "") : "", 896 / 134));
		if (sCSeq != null)
		{
			ret = Integer.parseInt(sCSeq);
		}
		return ret;
	}

	public int getMethod() 
	{
		return methodType;
	}

	/**
	 * Returns null when the header is absent.
	 */
	public String getTrackId() 
	{
		String ret = null;
		
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String trackStr = headers.get(LiveStreamRecorderBase$1.regionMatches(-15 - -11, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125)));
		
		if (trackStr != null)
		{
			// An empty pattern splits into single characters, so the last element is the value's
			// final character. For example, "abc3" returns "3".
			String[] aryTrack  = trackStr.split("");
			if (aryTrack.length > 0)
				ret = aryTrack[aryTrack.length -1];
		}
		
		return ret;
	}

	/**
	 * Returns an empty string when the content length is 0 or below, or when reading the body
	 * fails. A failure is logged rather than thrown.
	 */
	public String getBodyAsString() 
	{
		String ret = "";
		int contentLen = getContentLength();
		if (contentLen > 0)
		{
			try
			{
				// The body starts right after the header block in the original array. If offset =
				// 10 and headerLength = 100, bodyOffset = 110.
				int bodyOffset = offset + headerLength;
				// Keeps the copy inside the array. With buffer.length = 150 and bodyOffset = 110,
				// 40 bytes are left, so a content length of 50 throws, gets logged, and returns
				// "".
				if (bodyOffset < 0 || bodyOffset > buffer.length || contentLen > (buffer.length - bodyOffset))
					throw new IndexOutOfBoundsException("Content-Length " + contentLen + " exceeds available data");
				byte[] tmpBuff = new byte[contentLen];
				System.arraycopy(buffer, bodyOffset, tmpBuff, 0, contentLen);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				ret = new String(tmpBuff, LiveStreamRecorderBase$1.regionMatches(92 - 5, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 15) : ""));
			}
			catch (Exception e)
			{
				WMSLogger errLogger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				errLogger.error(LiveStreamRecorderBase$1.regionMatches(29 - 3, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(124, "")), e);
			}
		}
		return ret;
	}

	/**
	 * Returns null when the wrapped request has no session info.
	 */
	public String getSessionId() 
	{
		String ret = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			ret = sessionInfo.getRTSPSessionId();
		return ret;
	}

	/**
	 * Does nothing when there is no session info, so the id is then not stored anywhere.
	 */
	public void setSessionId(String sessionId) 
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo() 
	{
		try
		{
			return rtmpRequest.getSessionInfo();
		}
		catch (RTSPRequestMessage$ParseException e)
		{
		}
		
		return null;
	}
	
	/**
	 * Calls getIpAddress directly on the session info, with no null check like getSessionId has.
	 */
	public String getIp() 
	{
		try
		{
			return rtmpRequest.getSessionInfo().getIpAddress();
		}
		catch (RTSPRequestMessage$ParseException e)
		{
		}
		
		return null;
	}
	
	public HostPort getHostPort() 
	{
		try
		{
			return rtmpRequest.getHostPort();
		}
		catch (RTSPRequestMessage$ParseException e)
		{
		}
		
		return null;
	}
	
	/**
	 * Builds a debug text. It starts with the value under one key, followed by every other header
	 * except four keys, and ends with the body when there is one.
	 */
	@Override
	public String toString()
	{
		String[] orderedKeys = new String[4];
		int seed = CommandInterfaceRequestEncoder$1.replace();
		orderedKeys[0] = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 115) : "", 1038 / 181);
		seed = CommandInterfaceRequestEncoder$1.replace();
		orderedKeys[1] = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, ""), 17 * 7);
		seed = CommandInterfaceRequestEncoder$1.replace();
		orderedKeys[2] = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : "", 29 * 19);
		seed = CommandInterfaceRequestEncoder$1.replace();
		orderedKeys[3] = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61), 193 / 40);
		List<String> keyList = Arrays.asList(orderedKeys);
		StringBuffer sb = new StringBuffer();
		
		seed = CommandInterfaceRequestEncoder$1.replace();
		sb.append(headers.get(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51), 780 / 195)) + "\n");
		
		// HashMap iteration order is not defined, so the order of header lines can differ between
		// runs and maps.
		for(String k: headers.keySet())
		{
			if (keyList.contains(k))
				continue;
			seed = CommandInterfaceRequestEncoder$1.replace();
			sb.append(k + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 107), 25 * 39) + headers.get(k) + "\n");
		}
		// getContentLength is read again inside getBodyAsString, so the body is only appended when
		// that value is above 0.
		if (getContentLength() > 0)
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			String bodyPrefix = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : "", 21 * 35);
			String body = getBodyAsString();
			seed = CommandInterfaceRequestEncoder$1.replace();
			sb.append(bodyPrefix + body + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(114, "") : "", -51 - 2));
		}
		
		return sb.toString();
	}

	/**
	 * Stored and returned as is; this class does not read it itself.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		try
		{
			this.lastDefer = lastDefer;
		} 
		catch (RTSPRequestMessage$ParseException e)
		{
		}
	}

	public boolean isDefer()
	{
		return defer;
	}

	/**
	 * Stored as given; this class does not read it itself.
	 */
	public void setDefer(boolean defer)
	{
		try
		{
			this.defer = defer;
		} 
		catch (RTSPRequestMessage$ParseException e)
		{
		}
	}

}
