/*
 * Parses a text request held in a byte buffer, where the header block ends at the first CR LF CR
 * LF. The first line is split on spaces, and each later line is split into a key and a value. The
 * constructor runs parseHeaders at once. That fills the header map and the method, URI, expires,
 * call id and contact fields, and the getters then read that map. getBodyAsString reads the bytes
 * after the header from the same buffer the constructor was given. Two static helpers parse a
 * buffer without building an object: quickParseHeader returns only header and body lengths, and
 * fullParseHeader returns a full map. Virtual host, session info, client address and host/port
 * come from the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsing adds to the existing header map without clearing it. If parseRequest is called again on
 * the same object, entries from an earlier parse survive wherever the new buffer has no line with
 * the same key.
 */
public class SIPRequestMessage
{
		
	/**
	 * Method codes returned by methodNameToType and getMethod. METHOD_UNKNOWN stays in place for
	 * any name that matches none of the others, and for a request whose first line could not be
	 * parsed.
	 */
	public static final int METHOD_UNKNOWN 	= 0;
	public static final int METHOD_INVITE		= 1;
	public static final int METHOD_ACK		= 2;
	public static final int METHOD_CANCEL		= 3;
	public static final int METHOD_OPTIONS	= 4;
	public static final int METHOD_BYE		= 5;
	public static final int METHOD_REFER		= 6;
	public static final int METHOD_NOTIFY		= 7;
	public static final int METHOD_MESSAGE    = 8;
	public static final int METHOD_SUBSCRIBE  = 9;
	public static final int METHOD_INFO	    = 10;
	public static final int METHOD_REGISTER	    = 11;

	/**
	 * Holds the parts of the first line under fixed keys, alongside every later header line keyed
	 * by its lower-cased name. A later line with the same name overwrites the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Second space-separated token of the first line, stored unchanged. It is set only when that
	 * line has at least three tokens, and stays empty otherwise.
	 */
	private String uri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its four-byte terminator, or 0 when no terminator
	 * was found. getBodyAsString uses it as the body's start within the window.
	 */
	private int headerLength = 0;
	
	/** SIP Session Specific info */
	private int expires = 0;
	/**
	 * callId and contact are taken from matching header lines during parseHeaders. Unlike expires,
	 * they are not reset at the start of a parse.
	 */
	private String callId = "";
	private String contact = "";
	
	/** Request specific info */
	private byte data[] = null;
	/**
	 * offset and length describe the window of data this request occupies. The body is read from
	 * offset plus headerLength, with length minus headerLength bytes available.
	 */
	private int offset = 0;
	private int length = 0;	
	
	/**
	 * Source of the virtual host, session info, client address and host/port. The getters that use
	 * it return null rather than throw when it is null, except getSessionId and setSessionId.
	 */
	private RtmpRequestMessage request = null;
	/**
	 * Plain flags stored for callers through the defer accessors. Nothing in this class reads
	 * them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * Keeps a reference to the caller's array, not a copy. The body later read by getBodyAsString
	 * therefore comes from whatever that region holds at that time, so it must stay unchanged
	 * while this object is in use. Parsing happens here, so the getters work immediately.
	 */
	public SIPRequestMessage(RtmpRequestMessage request, byte data[], int offset, int length) {
		this.request = request;
		this.data = data;
		this.offset = offset;
		this.length = length;
		parseRequest(data, offset, length);
	}

	/**
	 * Only a NullPointerException is swallowed, for example from a null data array with length
	 * above 3. The object then keeps its initial state: an empty map and METHOD_UNKNOWN. Per-line
	 * failures are caught and logged inside parseHeaders itself.
	 */
	public void parseRequest(byte data[], int offset, int length) {
		try
		{
			parseHeaders(data, offset, length);
		}
		catch (NullPointerException ne)
		{
		}
	}
		
	/**
	 * Returns null when no request was supplied, by catching the resulting NullPointerException.
	 */
	public IVHost getVHost()
	{
		try
		{
			return request.getVHost();
		}
		catch (NullPointerException ne)
		{
			return null;
		}
	}

	/**
	 * Later header lines are stored under lower-cased keys, so a caller must pass a lower-case
	 * name to find them. An absent name gives null.
	 */
	public String getHeader(String name)
	{
		try
		{
			return headers.get(name);
		}
		catch (NullPointerException ne)
		{
			return null;
		}
	}
	
	/**
	 * Compares the name case-sensitively against one fixed string per code, in order from INVITE
	 * to REGISTER, and returns the code of the first match. parseHeaders upper-cases the name
	 * before calling. A null name throws NullPointerException at the first equals.
	 */
	public int methodNameToType(String name)
	{
		int type = METHOD_UNKNOWN;	
		
		int check = LiveStreamRecorderBase$1.regionMatches();
		if (name.equals(LiveStreamRecorderBase$1.regionMatches(37 * 43, check * 5 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : "")))
			type = METHOD_INVITE;
		else
		{
			check = LiveStreamRecorderBase$1.regionMatches();
			if (name.equals(LiveStreamRecorderBase$1.regionMatches(-53 - 22, check * 2 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 93) : "")))
				type = METHOD_ACK;
			else
			{
				check = LiveStreamRecorderBase$1.regionMatches();
				if (name.equals(LiveStreamRecorderBase$1.regionMatches(442 / 141, check * 4 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(5, "") : "")))
					type = METHOD_CANCEL;
				else
				{
					check = LiveStreamRecorderBase$1.regionMatches();
					if (name.equals(LiveStreamRecorderBase$1.regionMatches(2 - -60, check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 67) : "")))
						type = METHOD_OPTIONS;
					else
					{
						check = LiveStreamRecorderBase$1.regionMatches();
						if (name.equals(LiveStreamRecorderBase$1.regionMatches(102 + 106, check * 5 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 96))))
							type = METHOD_BYE;
						else
						{
							check = LiveStreamRecorderBase$1.regionMatches();
							if (name.equals(LiveStreamRecorderBase$1.regionMatches(-23 - 2, check * 3 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : "")))
								type = METHOD_REFER;
							else
							{
								check = LiveStreamRecorderBase$1.regionMatches();
								if (name.equals(LiveStreamRecorderBase$1.regionMatches(84 + 38, check * 2 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(106, ""))))
									type = METHOD_NOTIFY;
								else
								{
									check = LiveStreamRecorderBase$1.regionMatches();
									if (name.equals(LiveStreamRecorderBase$1.regionMatches(15 * 35, check * 4 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(46, "") : "")))
										type = METHOD_MESSAGE;
									else
									{
										check = LiveStreamRecorderBase$1.regionMatches();
										if (name.equals(LiveStreamRecorderBase$1.regionMatches(505 / 168, check * 2 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, ""))))
											type = METHOD_SUBSCRIBE;
										else
										{
											check = LiveStreamRecorderBase$1.regionMatches();
											if (name.equals(LiveStreamRecorderBase$1.regionMatches(2 + 101, check * 5 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(121, ""))))
												type = METHOD_INFO;
											else
											{
												check = LiveStreamRecorderBase$1.regionMatches();
												if (name.equals(LiveStreamRecorderBase$1.regionMatches(45 * 47, check * 3 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : "")))
													type = METHOD_REGISTER;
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

		// Falling through every comparison leaves type at METHOD_UNKNOWN.
		return type;
	}

    /**
     * Static, so it touches no instance state. It decodes all length bytes rather than stopping at
     * the blank line, so body lines are also tried as key/value pairs. Unlike parseHeaders, it
     * accepts a first line with fewer than three tokens and stores empty strings for the missing
     * parts.
     */
    public static Map<String, String> fullParseHeader(byte data[], int offset, int length)
    {
        Map<String, String> map = new HashMap<String, String>();
        boolean isDebug = WMSLoggerFactory.getLogger(SIPRequestMessage.class).isDebugEnabled() ? true : false;

        String fields[] = null;
        try
        {
            /** Convert the entire header buffer to a string */
            int check = CommandInterfaceRequestEncoder$1.replace();
            // An unsupported charset name or an out-of-range window throws here. The catch logs it
            // and leaves fields null, so an empty map is returned.
            String header = new String(data, offset, length, CommandInterfaceRequestEncoder$1.replace(check * 2 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(25, ""), 26 - 52));

            /** Split the header up by lines */
            check = CommandInterfaceRequestEncoder$1.replace();
            // After the replacements every CR and LF has become an LF, so consecutive line breaks
            // split into empty entries. The loop below skips those entries.
            fields = header.replace(CommandInterfaceRequestEncoder$1.replace(check * 2 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 8), 1314 / 210), "\n").replace("\r", "\n").split("\n");
        }
        catch (Exception e)
        {
            WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
            int check = CommandInterfaceRequestEncoder$1.replace();
            errorLogger.error(CommandInterfaceRequestEncoder$1.replace(check * 3 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19), 41 * 43), e);
        }

        /** Process each header */
        if (fields != null)
        {
            for (int i = 0; i < fields.length; i++)
            {
                // Skipping empty entries keeps i == 0 meaning the buffer's first entry. A buffer
                // that begins with a line break therefore has no request line, and all of its
                // lines are treated as headers.
                if (fields[i].length() == 0)
                    continue;

                if (i == 0)
                {
                    try
                    {
                        /** First header is split on spaces into method, uri and protocol */
                        String[] trackInfoFields = fields[i].split(" ");

                        // A line made only of spaces splits into an empty array, so index 0 below
                        // throws. The catch logs the line, and the loop continues with the next
                        // one.
                        int check = CommandInterfaceRequestEncoder$1.replace();
                        map.put(CommandInterfaceRequestEncoder$1.replace(check * 2 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : "", -65 - -21), fields[i]);
                        check = CommandInterfaceRequestEncoder$1.replace();
                        map.put(CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95), 3 * 13), trackInfoFields[0].toUpperCase());
                        check = CommandInterfaceRequestEncoder$1.replace();
                        // Stores the second token with its first character removed, so a token
                        // "xab" becomes "ab". A one-token line gives an empty string here.
                        // parseHeaders, by contrast, keeps this token whole.
                        map.put(CommandInterfaceRequestEncoder$1.replace(check * 3 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 19) : "", 1417 / 215), trackInfoFields.length > 1 ? trackInfoFields[1].substring(1) : "");
                        check = CommandInterfaceRequestEncoder$1.replace();
                        // The third token, or an empty string when the line has fewer than three
                        // tokens.
                        map.put(CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, ""), 45 * 39), trackInfoFields.length > 2 ? trackInfoFields[2] : "");
                    }
                    catch (Exception e)
                    {
                        WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
                        int check = CommandInterfaceRequestEncoder$1.replace();
                        String prefix = CommandInterfaceRequestEncoder$1.replace(check * 5 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71), 59 + 96);
                        String line = fields[i];
                        check = CommandInterfaceRequestEncoder$1.replace();
                        errorLogger.error(prefix + line + CommandInterfaceRequestEncoder$1.replace(check * 3 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "", 450 / 70), e);
                    }
                }
                else
                {
                    try
                    {
                        /** Subsequent headers will be key/value pairs */
                        int check = CommandInterfaceRequestEncoder$1.replace();
                        // Only a split that ends in exactly two parts is stored, with the key
                        // lower-cased. Lines with more or fewer parts are dropped without logging.
                        String[] trackInfoFields = fields[i].split(CommandInterfaceRequestEncoder$1.replace(check * 3 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 70), -69 + 87));
                        if (trackInfoFields.length != 2)
                            trackInfoFields = fields[i].split("");
                        if (trackInfoFields.length == 2)
                        {										
                            String key = trackInfoFields[0].toLowerCase();
                            map.put(key, trackInfoFields[1]);
                        }
                    }
                    catch (Exception e)
                    {
                        WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
                        int check = CommandInterfaceRequestEncoder$1.replace();
                        String prefix = CommandInterfaceRequestEncoder$1.replace(check * 4 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 19) : "", 5 + 115);
                        String line = fields[i];
                        check = CommandInterfaceRequestEncoder$1.replace();
                        errorLogger.error(prefix + line + CommandInterfaceRequestEncoder$1.replace(check * 4 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(65, "") : "", 7 - 15), e);
                    }
                }
            }
        }

        return map;
    }

    /**
     * Returns null when the first length bytes hold no CR LF CR LF. Otherwise it returns
     * {headerLength including the terminator, declared body length}. From that pair a caller can
     * tell whether headerLength plus contentLength bytes are already present, without building an
     * object.
     */
    public static int[] quickParseHeader(byte data[], int offset, int length)
    {
        int headerLength = 0;

        // Stopping at length - 3 keeps offset + i + 3 inside the window, and the first terminator
        // found wins. For example, the bytes "AB\r\n\r\nxyz" match at i = 2, giving headerLength
        // 6.
        for (int i = 0; i < length - 3; i++)
        {
            if (data[offset + i] == '\r'
                    && data[offset + i + 1] == '\n'
                    && data[offset + i + 2] == '\r'
                    && data[offset + i + 3] == '\n')
            {
                headerLength = i + 4;
                break;
            }
        }

        if (headerLength > 0)
        {
            int contentLength = 0;
            String fields[] = null;

            /** Copy header data to a temporary buffer */
            byte tempBuffer[] = new byte[headerLength];
            // Only the header bytes are decoded, so body text is never scanned for a length line
            // here.
            System.arraycopy(data, offset, tempBuffer, 0, headerLength);

            /** Convert the entire header buffer to a string */
            try
            {
                int check = LiveStreamRecorderBase$1.regionMatches();
                String header = new String(tempBuffer, LiveStreamRecorderBase$1.regionMatches(96 - 15, check * 5 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, "")));

                /** Split the header up by lines */
                check = LiveStreamRecorderBase$1.regionMatches();
                fields = header.replace(LiveStreamRecorderBase$1.regionMatches(-22 - -32, check * 3 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 46) : ""), "\n").replace("\r", "\n").split("\n");
            }
            catch (Exception e)
            {
                WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
                int check = LiveStreamRecorderBase$1.regionMatches();
                errorLogger.error(LiveStreamRecorderBase$1.regionMatches(-2 - -28, check * 3 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(15, "") : ""), e);
            }

            /** Process each header */
            if (fields != null)
            {
                for (int i = 0; i < fields.length; i++)
                {
                    // The request line is skipped because only key/value lines can carry the body
                    // length.
                    if (fields[i].length() == 0 || i == 0)
                        continue;

                    try
                    {
                        /** Subsequent headers will be key/value pairs */
                        int check = LiveStreamRecorderBase$1.regionMatches();
                        String[] trackInfoFields = fields[i].split(LiveStreamRecorderBase$1.regionMatches(45 * 59, check * 4 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51)));
                        if (trackInfoFields.length != 2)
                            trackInfoFields = fields[i].split("");
                        if (trackInfoFields.length == 2)
                        {
                            String key = trackInfoFields[0];
                            check = LiveStreamRecorderBase$1.regionMatches();
                            // The first line whose key matches a fixed name, ignoring case,
                            // supplies the body length and ends the scan. A negative value is
                            // clamped to 0. A non-numeric value throws, is logged, and the scan
                            // continues with later lines.
                            if (key.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(-63 - 48, check * 2 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 109))))
                            {
                                contentLength = Integer.parseInt(trackInfoFields[1]);
                                if (contentLength < 0)
                                    contentLength = 0;
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
                        int check = LiveStreamRecorderBase$1.regionMatches();
                        String prefix = LiveStreamRecorderBase$1.regionMatches(1038 / 216, check * 2 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(22, "") : "");
                        String line = fields[i];
                        check = LiveStreamRecorderBase$1.regionMatches();
                        errorLogger.error(prefix + line + LiveStreamRecorderBase$1.regionMatches(47 + 1, check * 3 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : ""), e);
                    }
                }
            }
            // contentLength stays 0 when no line matched, so a header-only request yields
            // {headerLength, 0}.
            int[] result = new int[2];
            result[0] = headerLength;
            result[1] = contentLength;
            return result;
        }
        return null;
    }

	/**
	 * Requires offset + length to lie within data, since the terminator scan below indexes data
	 * directly. All instance state except the defer flags and the stored buffer window is written
	 * here.
	 */
	private final void parseHeaders(byte data[], int offset, int length)
	{
		// The logger is kept only when debug output is on. Each debug block below is then skipped
		// by a null check instead of building strings that would be discarded.
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
			
		// headerLength and expires are reset first, so they reflect only the current buffer.
		// headers, uri, method, callId and contact keep any earlier values.
		headerLength = 0;
		expires = 0;
		
		// Same first-match CR LF CR LF scan as quickParseHeader. With no match the method returns,
		// leaving headerLength 0.
		for (int i=0; i<length-3; i++)
		{
			if (     data[offset+i] == '\r'
				  && data[offset+i+1] == '\n'
				  && data[offset+i+2] == '\r'
				  && data[offset+i+3] == '\n'
				)
			{
				headerLength = i+4;
				break;
			}
		}
		
		// Don't process this message unless it has a valid header
		if (headerLength <= 0)
			return;

		String fields[] = null;
		
		/** Copy header data to a temporary buffer */
		byte tempBuffer[] = new byte[headerLength];
		System.arraycopy(data, offset, tempBuffer, 0, headerLength);
	
		/** Convert the entire header buffer to a string */
		try
		{
			int check = CommandInterfaceRequestEncoder$1.replace();
			String header = new String(tempBuffer, CommandInterfaceRequestEncoder$1.replace(check * 2 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : "", 51 * 17));
	
			/** Split the header up by lines */
			check = CommandInterfaceRequestEncoder$1.replace();
			// Unlike the static parsers, this splits the decoded header with one fixed pattern and
			// does not first convert CR to LF.
			fields = header.split(CommandInterfaceRequestEncoder$1.replace(check * 3 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""), 41 - -25));
		}
		catch (Exception e)
		{
			WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
			int check = CommandInterfaceRequestEncoder$1.replace();
			errorLogger.error(CommandInterfaceRequestEncoder$1.replace(check * 5 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(70, ""), -7 - 62), e);
		}
		
		/** Process each header */
		if (fields != null)
		{
			for (int i=0; i<fields.length; i++)
			{
				if (fields[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						/** First header is split on spaces into method, uri and protocol */
						String trackInfo[] = fields[i].split(" ");
						// A first line with fewer than three space-separated tokens is logged as
						// an error. It leaves method, uri and the first-line map entries as they
						// were.
						if (trackInfo.length >= 3)
						{
							String methodName = trackInfo[0].toUpperCase();
							int check = CommandInterfaceRequestEncoder$1.replace();
							// The whole line, the upper-cased method name, the second token and
							// the third token each go under their own fixed key. The getters can
							// then read first-line parts from the same map as ordinary headers.
							headers.put(CommandInterfaceRequestEncoder$1.replace(check * 2 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(59, "") : "", 97 + 64), fields[i]);
							check = CommandInterfaceRequestEncoder$1.replace();
							headers.put(CommandInterfaceRequestEncoder$1.replace(check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : "", 88 + 112), methodName);
							check = CommandInterfaceRequestEncoder$1.replace();
							headers.put(CommandInterfaceRequestEncoder$1.replace(check * 3 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(7, "") : "", 751 / 116), trackInfo[1]);
							check = CommandInterfaceRequestEncoder$1.replace();
							headers.put(CommandInterfaceRequestEncoder$1.replace(check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 36) : "", 770 / 147), trackInfo[2]);	
	
							// Converts the upper-cased name to its code, so any case used on the
							// wire maps to the same code.
							method = methodNameToType(methodName);
															
							if (logger != null)
							{
								check = CommandInterfaceRequestEncoder$1.replace();
								logger.debug(CommandInterfaceRequestEncoder$1.replace(check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 105) : "", 959 / 250)+fields[i]);
								check = CommandInterfaceRequestEncoder$1.replace();
								logger.debug(CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24), -50 - -62)+methodName);
								check = CommandInterfaceRequestEncoder$1.replace();
								logger.debug(CommandInterfaceRequestEncoder$1.replace(check * 4 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 21) : "", -11 - 18)+trackInfo[1]);
								check = CommandInterfaceRequestEncoder$1.replace();
								logger.debug(CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""), 64 - 27)+trackInfo[2]);
							}						
							
							// uri keeps the second token whole, with no character dropped.
							uri = trackInfo[1];
						}
						else
						{
							WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
							int check = CommandInterfaceRequestEncoder$1.replace();
							errorLogger.error(CommandInterfaceRequestEncoder$1.replace(check * 2 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 106), 57 * 43) + fields[i]);
						}
					}
					catch (Exception e)
					{
						WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
						int check = CommandInterfaceRequestEncoder$1.replace();
						String prefix = CommandInterfaceRequestEncoder$1.replace(check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 8) : "", 17 * 55);
						String line = fields[i];
						check = CommandInterfaceRequestEncoder$1.replace();
						errorLogger.error(prefix + line + CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, ""), -9 - 42), e);
					}
						
				}
				else
				{
					try
					{
						/** Subsequent headers will be key/value pairs */
						int check = CommandInterfaceRequestEncoder$1.replace();
						// Later lines are split into key and value. Only a result of exactly two
						// parts is stored and examined below.
						String[] trackInfo = fields[i].split(CommandInterfaceRequestEncoder$1.replace(check * 5 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 99), 9 * 37));
						if (trackInfo.length != 2)
							trackInfo = fields[i].split("");
						if (trackInfo.length == 2)
						{										
							// Keys are lower-cased so getHeader lookups do not depend on the
							// sender's case. A repeated header keeps only its last value.
							headers.put(trackInfo[0].toLowerCase(), trackInfo[1]);
							
							if (logger != null)
							{
								check = CommandInterfaceRequestEncoder$1.replace();
								String prefix = CommandInterfaceRequestEncoder$1.replace(check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : "", 35 * 39);
								String key = trackInfo[0].toLowerCase();
								check = CommandInterfaceRequestEncoder$1.replace();
								logger.debug(prefix + key + CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(59, ""), 706 / 189)+trackInfo[1]);
							}
							
							check = CommandInterfaceRequestEncoder$1.replace();
							// Names are compared ignoring case, against the key before it was
							// lower-cased. A negative expires value becomes 0. A non-numeric one
							// throws and is logged below, leaving expires at its previous value,
							// which is 0 unless an earlier line set it.
							if (trackInfo[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(87, ""), 808 / 194)))
							{
								expires = Integer.parseInt(trackInfo[1]);
								if (expires < 0)
									expires = 0;
							}
							else
							{
								check = CommandInterfaceRequestEncoder$1.replace();
								// Each line is tested against the names in turn and can set at
								// most one of expires, callId and contact. A later line with the
								// same name overwrites the value.
								if (trackInfo[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(check * 3 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, ""), -72 + 73)))
									callId = trackInfo[1];
								else
								{
									check = CommandInterfaceRequestEncoder$1.replace();
									if (trackInfo[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(check * 5 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : "", 3 * 11)))
										contact = trackInfo[1];
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
						int check = CommandInterfaceRequestEncoder$1.replace();
						String prefix = CommandInterfaceRequestEncoder$1.replace(check * 5 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(124, ""), 44 - -12);
						String line = fields[i];
						check = CommandInterfaceRequestEncoder$1.replace();
						errorLogger.error(prefix + line + CommandInterfaceRequestEncoder$1.replace(check * 2 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 122) : "", 47 * 59), e);
					}
				}
			}
		}
	}
	
	/**
	 * Reads the value from the header map on every call. A missing or non-numeric value gives 0,
	 * but a negative number is returned as it is, so callers test for > 0, as getBodyAsString and
	 * toString do.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		int check = CommandInterfaceRequestEncoder$1.replace();
		String contentLengthString = headers.get(CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 56), -38 + 42));
		if (contentLengthString != null)
		{
			try 
			{
				contentLength = Integer.parseInt(contentLengthString);
			}
			catch (Exception e)
			{
				contentLength = 0;
			}
		}
		return contentLength;
	}
	
	/**
	 * Returns the map entry stored for the first line, or a fixed fallback string when that entry
	 * is absent, for example after a failed parse.
	 */
	public String getMethodString()
	{
		int check = LiveStreamRecorderBase$1.regionMatches();
		String methodString = headers.get(LiveStreamRecorderBase$1.regionMatches(25 * 3, check * 2 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(20, "")));
		if (methodString == null)
		{
			check = LiveStreamRecorderBase$1.regionMatches();
			methodString = LiveStreamRecorderBase$1.regionMatches(4 + 35, check * 4 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(59, ""));
		}
		return methodString;
	}
	
	/**
	 * Parses the first space-separated token of one header's value. A value such as "7 X" gives 7,
	 * while a missing header or a non-numeric token gives 0.
	 */
	public int getCSeq()
	{
		int cSeq = 0;
		int check = CommandInterfaceRequestEncoder$1.replace();
		String trackInfoString = headers.get(CommandInterfaceRequestEncoder$1.replace(check * 4 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(2, "") : "", 25 * 35));
		if (trackInfoString != null)
		{
			String trackInfo[] = trackInfoString.split(" ");
			if (trackInfo.length > 0)
			{
				try
				{				
					cSeq = Integer.parseInt(trackInfo[0]);
				}
				catch (Exception e)
				{
					cSeq = 0;
				}
			}
		}
		return cSeq;
	}	
	
	public int getMethod()
	{
		return method;
	}
	
	/**
	 * Returns the last element produced by splitting one header's value, or null when that header
	 * is absent.
	 */
	public String getTrackId()
	{
		String trackIdString = null;
		int check = LiveStreamRecorderBase$1.regionMatches();
		String trackInfoString = headers.get(LiveStreamRecorderBase$1.regionMatches(59 + 17, check * 3 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(69, "") : ""));
		if (trackInfoString != null)
		{
			String trackInfo[] = trackInfoString.split("");
			if (trackInfo.length > 0)
				trackIdString = trackInfo[trackInfo.length-1];
		}
		return trackIdString;
	}
	
	/**
	 * The body starts right after the header terminator, at offset + headerLength, and its size
	 * comes from getContentLength. If the declared size exceeds the bytes present, the explicit
	 * exception is logged and an empty string is returned. For example, with length 120,
	 * headerLength 100 and a declared 30, only 20 bytes are available. Decoding errors end the
	 * same way.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				if (contentLength > this.length - headerLength)
					throw new IndexOutOfBoundsException("contentLength: " + contentLength + " available: " + (this.length - headerLength));
				byte data[] = new byte[contentLength];
				System.arraycopy(this.data, this.offset+headerLength, data, 0, contentLength);
				int check = LiveStreamRecorderBase$1.regionMatches();
				body = new String(data, LiveStreamRecorderBase$1.regionMatches(-60 - -11, check * 3 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(96, "")));
			}
			catch (Exception e)
			{
				WMSLogger errorLogger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
				int check = LiveStreamRecorderBase$1.regionMatches();
				errorLogger.error(LiveStreamRecorderBase$1.regionMatches(13 * 35, check * 2 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, "")), e);
			}			
		}
		return body;
	}
	
	/**
	 * Returns the id stored on the request's session info, or null when there is no session info.
	 */
	public String getSessionId()
	{
		String id = null;
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
		{	
			id = sessionInfo.getRTSPSessionId();
		} 
		return id;
	}

	/**
	 * Does nothing when the request has no session info, so the id is not kept anywhere in that
	 * case.
	 */
	public void setSessionId(String id)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(id);
	}

	/**
	 * Returns null when no request was supplied.
	 */
	public RtmpSessionInfo getWMSSessionInfo()
	{
		try
		{
			return request.getSessionInfo();
		}
		catch (NullPointerException ne)
		{
			return null;
		}
	}
	
	/**
	 * Returns null when either the request or its session info is null, since both cases surface
	 * as the caught NullPointerException.
	 */
	public String getIp()
	{
		try
		{
			return request.getSessionInfo().getIpAddress();
		}
		catch (NullPointerException ne)
		{
			return null;
		}
	}	

	/**
	 * Returns null when no request was supplied.
	 */
	public HostPort getHostPort()
	{
		try
		{
			return request.getHostPort();
		}
		catch (NullPointerException ne)
		{
			return null;
		}
	}
	
	/**
	 * Starts with the map entry under one first-line key, followed by every other entry except
	 * four excluded keys, each as key, separator and value. The body comes last, when
	 * getContentLength is positive. Header order follows HashMap iteration and is not the order in
	 * which the lines were received.
	 */
	@Override
	public String toString()
	{ 
		// The excluded keys go into a list so that contains can test each map key against them.
		String doNotShowHeaders[] = new String[4];
		int check = LiveStreamRecorderBase$1.regionMatches();
		doNotShowHeaders[0] = LiveStreamRecorderBase$1.regionMatches(-25 - -3, check * 4 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 92) : "");
		check = LiveStreamRecorderBase$1.regionMatches();
		doNotShowHeaders[1] = LiveStreamRecorderBase$1.regionMatches(803 / 242, check * 4 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(23, "") : "");
		check = LiveStreamRecorderBase$1.regionMatches();
		doNotShowHeaders[2] = LiveStreamRecorderBase$1.regionMatches(-42 - 40, check * 4 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : "");
		check = LiveStreamRecorderBase$1.regionMatches();
		doNotShowHeaders[3] = LiveStreamRecorderBase$1.regionMatches(57 * 17, check * 2 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(4, "") : "");
		// The list is rebuilt on every call. It only filters output and leaves the map unchanged.
		List<String> doNotShowHeadersList = new ArrayList<String>();
		for (int i=0; i<doNotShowHeaders.length; i++)
			doNotShowHeadersList.add(doNotShowHeaders[i]);
		
		StringBuffer sb = new StringBuffer();
		check = LiveStreamRecorderBase$1.regionMatches();
		sb.append(headers.get(LiveStreamRecorderBase$1.regionMatches(97 - 15, check * 4 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : "")) + "\n");
		
		for (String key : headers.keySet())
		{
			if (doNotShowHeadersList.contains(key))
				continue;
			
			check = LiveStreamRecorderBase$1.regionMatches();
			sb.append(key+LiveStreamRecorderBase$1.regionMatches(56 - 50, check * 5 % check == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, ""))+headers.get(key)+"\n");
		}
		if (getContentLength() > 0)
		{
			check = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(31 * 3, check * 4 % check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 81) : "");
			String body = getBodyAsString();
			check = LiveStreamRecorderBase$1.regionMatches();
			sb.append(prefix+body+LiveStreamRecorderBase$1.regionMatches(853 / 157, check * 2 % check != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : ""));
		}
		return sb.toString();
	}
	
    /**
     * Returns the value last passed to setLastDefer, or false if it was never called.
     */
    public boolean isLastDefer() {
        return lastDefer;
    }

    /**
     * Stores the flag for later reads by isLastDefer. Nothing else in this class uses it.
     */
    public void setLastDefer(boolean defer) {
        try {
            this.lastDefer = defer;
        } catch (NullPointerException ne) {
        }
    }

    /**
     * Returns the value last passed to setDefer, or false if it was never called.
     */
    public boolean isDefer() {
        return defer;
    }

    /**
     * Stores the flag for later reads by isDefer. Nothing else in this class uses it.
     */
    public void setDefer(boolean defer) {
        try {
            this.defer = defer;
        } catch (NullPointerException ne) {
        }
    }
}
