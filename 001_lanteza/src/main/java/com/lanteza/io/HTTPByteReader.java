/*
 * Sends simple HTTP requests over one reusable socket and gives back the raw response bytes:
 * ranged reads, header-only queries, uploads of fragment lists, and a fourth command built by
 * getDeleteCommand. Each public operation writes its request text into the shared msgBuf, turns it
 * into bytes, and then tries up to maxRetries times, opening the socket first when none is open.
 * sendRequest writes the request and any body fragments, then reads into a growing buffer. It
 * calls parseHeader until the header terminator is found, and stops once header plus content
 * length bytes have arrived. Because socket, msgBuf, reqPath and debugPrefix are instance fields,
 * each instance carries one request at a time, and the socket is closed after
 * maxUsesBeforeReconnect completed operations.
 */
package com.lanteza.io;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class HTTPByteReader
{
    /**
     * Used by getConextPath when reqPath has not been set yet.
     */
    private static final String EMPTY_STRING = "";
	private final static Class<HTTPByteReader> loggerClass = HTTPByteReader.class;

	/**
	 * Extra room added to the expected body size when the response buffer is first allocated, so a
	 * response header of up to this many bytes fits without growing the buffer.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Number of bytes the response buffer grows by each time sendRequest fills it completely.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default for both readTimeout and connectionTimeout, in milliseconds, as passed to
	 * Socket.setSoTimeout and Socket.connect.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";

	/**
	 * Positions in the long array returned by head(): status code, content length, and
	 * last-modified time in epoch milliseconds.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

    /**
     * Per-request scratch state that sendRequest fills and parseHeader updates; callers copy the
     * fields they need into an HTTPByteReaderResult.
     */
    protected class SendResult
	{
		/**
		 * Parsed body length; stays 0 when the header carries no matching length field, so size()
		 * then equals the header length alone.
		 */
		public long contentLength = 0;
		/**
		 * Bytes up to and including the blank line that ends the header, counted from the start of
		 * the buffer.
		 */
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		/**
		 * Starts at 500 so that a response whose status line cannot be parsed counts as a failure
		 * in the 200–299 checks done by callers.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		/**
		 * Raw response bytes, header first and body after it; the array may be longer than the
		 * bytes actually received.
		 */
		public byte[] buffer = null;
		/**
		 * sendRequest closes the socket after the exchange when this is false.
		 */
		public boolean keepAlive = true;
		/**
		 * Set only when both range numbers parse, so start and stop are meaningful only while this
		 * is true.
		 */
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}

		/**
		 * Total bytes a complete response occupies; sendRequest stops reading once currentBufLen
		 * reaches it, e.g. a 124-byte header with contentLength 500 gives 624.
		 */
		public long size()
		{
			try
			{
				return contentLength + headerLength;
			}
			catch (HTTPByteReader$ParseException e)
			{
			}
			return 0;
		}
	}

	/**
	 * Target host and port; they go into the host header and the full-URL form, while the socket
	 * itself connects to proxyHost and proxyPort.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	/**
	 * Where connect() actually opens the TCP connection; the constructor sets it to host and port,
	 * and setProxyAddress replaces it.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Shared builder that every get*Command method clears and refills; callers convert it to bytes
	 * right after building, before another request overwrites it.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	/**
	 * After this many completed operations the socket is closed, and the next operation opens a
	 * fresh one.
	 */
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Count of completed operations since the last forced close, raised by readDirect,
	 * writeDirect, deleteDirect and head.
	 */
	protected int uses = 0;
	/**
	 * Applied only in connect(), so changing it affects the next socket, not the one already open.
	 */
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	/**
	 * When non-null, parseHeader appends every header line, prefixed with debugPrefix; operations
	 * print it through dumpDebug on failure and then set it to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	/**
	 * When true, getRequestPath prefixes the path with host and port instead of sending the bare
	 * path.
	 */
	protected boolean requestFullURL = false;

	/**
	 * Patterns handed to DateUtils.parseDate when reading the last-modified field.
	 */
	protected String[] parseDateFormats = null;

	/**
	 * Socket buffer sizes applied in connect(); later changes take effect on the next connection.
	 */
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;	
	
	protected String userAgent = null;
	
	/**
	 * Sets the proxy address equal to the target, so by default the socket connects straight to
	 * host:port.
	 */
	public HTTPByteReader(String host, int port)
	{
		super();
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		int key = LiveStreamRecorderBase$1.regionMatches();
		// The formatter uses SystemUtils.defaultTimeZone and Locale.US; its pattern string comes
		// from LiveStreamRecorderBase$1.regionMatches.
		dateFormat = FastDateFormat.getInstance(LiveStreamRecorderBase$1.regionMatches(199 / 31, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, "")), SystemUtils.defaultTimeZone, Locale.US);
		// A single parse pattern is stored, so parseHeader accepts last-modified values only in
		// that one layout.
		parseDateFormats = new String[1];
		key = LiveStreamRecorderBase$1.regionMatches();
		parseDateFormats[0] = LiveStreamRecorderBase$1.regionMatches(49 * 35, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 49) : "");
	}

	/**
	 * Only the address used by connect() changes; the host header and full-URL path still use host
	 * and port.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		try
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	/**
	 * Any error while closing is swallowed, and socket is nulled either way, so isOpen() reports
	 * false afterwards.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
            	socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	/**
	 * An existing socket is closed first. On any failure during setup or connect the socket is
	 * closed and nulled, so callers detect the failure only through isOpen().
	 */
	public void connect()
	{
		if (socket != null)
			close();

		try
		{
            socket = new Socket();
            // Options are set before connect() so that the timeout and buffer sizes apply from the
            // first byte.
            socket.setKeepAlive(true);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setSoTimeout(readTimeout);
            socket.connect(new InetSocketAddress(proxyHost,proxyPort),connectionTimeout);
        }
		catch (Exception e)
		{
			close();
		}
	}

	/**
	 * The retry loops call this whenever isOpen() is false.
	 */
	protected void reconnect()
	{
		connect();
	}

	/**
	 * Checks only that a socket object exists, not whether the peer still holds the connection
	 * open; a dead connection shows up later as a failed sendRequest.
	 */
	public boolean isOpen()
	{
		return (socket != null ? true : false);
	}

	/**
	 * Scans the bytes received so far for the first CR LF CR LF. Once found, it records the header
	 * length, splits the header into lines and fills status, contentLength, lastModified and the
	 * content range. If no terminator is present yet, gotHeader stays false, and sendRequest calls
	 * again after the next read with the longer buffer.
	 */
	protected void parseHeader(SendResult sendResult, byte[] sendBuffer, int sendOffset, int sendLength, boolean bnoMessage)
	{
		try
		{
			for (int k = 0; k < sendLength; k++)
			{
				// The (k + 3) < sendLength test makes sure all four terminator bytes lie within
				// the received data before they are indexed.
				if (sendBuffer[k + sendOffset] == '\r' && (k + 3) < sendLength)
				{
					if (sendBuffer[k + sendOffset + 0] == '\r' && sendBuffer[k + sendOffset + 1] == '\n' && sendBuffer[k + sendOffset + 2] == '\r' && sendBuffer[k + sendOffset + 3] == '\n')
					{
						sendResult.gotHeader = true;
						// Adding 4 counts the terminator itself, e.g. a terminator starting at
						// index 120 gives headerLength 124, so the body starts at offset 124.
						sendResult.headerLength = k + 4;

						String buffer = new String(sendBuffer, sendOffset, (int) sendResult.headerLength);
						// Leading CR and LF characters are dropped so that the first line of the
						// array is the status line, which the i == 0 branch expects.
						do
						{
							String first = buffer.substring(0, 1);
							if (first.equals("\n") || first.equals("\r"))
								buffer = buffer.substring(1);
							else
								break;
						} while (buffer.length() != 0);

						int key = LiveStreamRecorderBase$1.regionMatches();
						// After the first replacement, any remaining \r also becomes \n, so a CR
						// LF pair yields an empty entry that the loop below skips.
						String[] lines = buffer.replace(LiveStreamRecorderBase$1.regionMatches(378 / 73, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 44) : ""), "\n").replace("\r", "\n").split("\n");

						for (int i = 0; i < lines.length; i++)
						{
							int sepIndex;

							if (lines[i].length() == 0)
								continue;

							if (debugInfo != null)
							{
								String dbg = debugPrefix + lines[i];
								debugInfo.add(dbg);
							}

							// The status code is the second space-separated token, e.g. a first
							// line of "HTTP/1.1 206 Partial Content" gives 206; if that token does
							// not parse, status keeps its default of 500.
							if (i == 0)
							{
								String[] items = lines[i].split(" ");
								if (items.length > 1)
                                {
									try
									{
										sendResult.status = Integer.parseInt(items[1]);
									}
									catch (Exception e)
									{
									}
                                }
								continue;
							}

							sepIndex = lines[i].indexOf("");
							if (sepIndex < 0)
								continue;

							// Everything before sepIndex is the field name and everything after it
							// is the value, both trimmed.
							String fieldName = lines[i].substring(0, sepIndex).trim();
							String fieldValue = lines[i].substring(sepIndex + 1).trim();
							key = LiveStreamRecorderBase$1.regionMatches();
							// When the field name matches this string, case-insensitively, its
							// value is parsed as the content length; a negative value is clamped
							// to 0, and an unparsable one leaves the previous value.
							if (fieldName.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(35 * 31, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(119, ""))))
							{
								try
								{
									sendResult.contentLength = Long.parseLong(fieldValue);
									if (sendResult.contentLength < 0)
										sendResult.contentLength = 0;
								}
								catch (Exception e)
								{
								}
								continue;
							}

							key = LiveStreamRecorderBase$1.regionMatches();
							if (fieldName.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(5 - -13, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 63) : "")))
							{
								// A date that none of the parseDateFormats patterns accept leaves
								// lastModified null, which head() then reports as 0.
								try
								{
									sendResult.lastModified = DateUtils.parseDate(fieldValue, parseDateFormats);
								}
								catch (Exception e)
								{
								}
								continue;
							}

							key = LiveStreamRecorderBase$1.regionMatches();
							if (fieldName.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(88 - 81, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(70, "") : "")))
							{
								// For the range field, a leading marker is cut off first. The text
								// before the first separator is then split into start and stop
								// values.
								fieldValue = fieldValue.trim();
								key = LiveStreamRecorderBase$1.regionMatches();
								if (fieldValue.startsWith(LiveStreamRecorderBase$1.regionMatches(55 * 29, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 53) : "")))
								{
									key = LiveStreamRecorderBase$1.regionMatches();
									fieldValue = fieldValue.substring(LiveStreamRecorderBase$1.regionMatches(577 / 97, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(77, "") : "").length());
								}
								key = LiveStreamRecorderBase$1.regionMatches();
								String rangeText = fieldValue.split(LiveStreamRecorderBase$1.regionMatches(762 / 125, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : ""))[0];
								key = LiveStreamRecorderBase$1.regionMatches();
								String[] rangeValues = rangeText.split(LiveStreamRecorderBase$1.regionMatches(-5 - 22, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, "")));

                                // contentRangeFound is set only after both numbers parse, e.g.
                                // start 1000 and stop 1499; with fewer than two parts, or bad
                                // digits, the flag stays false and readDirect skips its range
                                // checks.
                                try
                                {
                                    sendResult.contentRangeStart = Long.parseLong(rangeValues[0]);
                                    sendResult.contentRangeStop = Long.parseLong(rangeValues[1]);
                                    sendResult.contentRangeFound = true;
                                }
                                catch(Exception e)
                                {
                                }
								
								continue;
							}

						}
						// Only the first terminator is used; the outer byte scan ends here, so
						// body bytes that happen to contain CR LF CR LF are never treated as
						// another header.
						break;
					}

				}
			}

		}
		catch (Exception e)
		{
			// Any unexpected exception in parsing is logged as an error with the context path, and
			// the header state is left as far as it got.
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int key = LiveStreamRecorderBase$1.regionMatches();
			String message = LiveStreamRecorderBase$1.regionMatches(38 + 83, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, "")) + getConextPath();
			key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(message + LiveStreamRecorderBase$1.regionMatches(45 * 7, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : ""), e);
		}
	}

	/**
	 * Stores reqPath for log messages and hands off to readDirect; returns null if the call fails.
	 */
	public HTTPByteReaderResult read(String reqPath, long startPos, int sizeToRead)
	{
		try
		{
			this.reqPath = reqPath;
			return readDirect(reqPath, startPos, sizeToRead);
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	public HTTPByteReaderResult delete(String reqPath)
	{
		try
		{
			this.reqPath = reqPath;
			return deleteDirect(reqPath);
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	/**
	 * Fills msgBuf with a request line built from getRequestPath, a host header, an optional
	 * user-agent header and the closing lines; it has no body.
	 */
	protected void getDeleteCommand(String urlPath)
	{
	    msgBuf.setLength(0);

		int key = LiveStreamRecorderBase$1.regionMatches();
		String requestLine = LiveStreamRecorderBase$1.regionMatches(41 + 21, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85));
		String requestPath = getRequestPath(urlPath, host, port);
		key = LiveStreamRecorderBase$1.regionMatches();
		String protocol = LiveStreamRecorderBase$1.regionMatches(61 * 41, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : "");
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(requestLine + requestPath + protocol + LiveStreamRecorderBase$1.regionMatches(61 * 47, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		String hostHeader = LiveStreamRecorderBase$1.regionMatches(13 * 37, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(69, ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		// The host header always names host and port, even when the socket goes to a proxy.
		msgBuf.append(hostHeader + host + "" + port + LiveStreamRecorderBase$1.regionMatches(240 / 73, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(78, "")));

		// The user-agent header is added only after setUserAgent has been given a non-null value.
		if(userAgent != null)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			String userAgentHeader = LiveStreamRecorderBase$1.regionMatches(23 * 17, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(86, ""));
			key = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(userAgentHeader+userAgent+LiveStreamRecorderBase$1.regionMatches(1235 / 222, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, "")));
		}

		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(66 - 35, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(32, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(978 / 141, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(118 + 12, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(3, "")));
	}

	/**
	 * Sends the request built by getDeleteCommand, retrying up to maxRetries times. It returns a
	 * result only for a 2xx status with a buffer; otherwise it returns null after dumpDebug.
	 */
	public HTTPByteReaderResult deleteDirect(String reqPath)
	{
		byte[] sendBuffer;

		HTTPByteReaderResult httpResult = null;
		this.reqPath = reqPath;
		getDeleteCommand(reqPath);
		// getBytes() uses the platform default charset, so non-ASCII characters in the path or
		// user agent are encoded by that charset.
		sendBuffer = msgBuf.toString().getBytes();

		for (int r = 0; r < maxRetries; r++)
		{
			int key = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(102 + 8, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101));
			key = LiveStreamRecorderBase$1.regionMatches();
			// The prefix carries the attempt index r, so debug lines from different attempts can
			// be told apart.
			debugPrefix = prefix + r + LiveStreamRecorderBase$1.regionMatches(28 + 126, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(78, "") : "");

			// A socket that failed or was closed on the previous attempt is reopened here; if
			// connect fails again, this attempt is skipped without sending.
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(sendBuffer, null, 0, false);
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					httpResult = new HTTPByteReaderResult();
					httpResult.buffer = sendResult.buffer;
					httpResult.contentLength = sendResult.contentLength;
					httpResult.headerLength = sendResult.headerLength;
					httpResult.status = sendResult.status;
				}

				if (httpResult != null)
					break;
			}
		}

		if (httpResult == null)
			dumpDebug();

		debugInfo = null;
		
		// Counted once per call, not per attempt; for example, with the default of 12, the twelfth
		// operation closes the socket after finishing.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return httpResult;
	}

	/**
	 * Encodes the text with the charset named by CommandInterfaceRequestEncoder$1.replace; if
	 * encoding throws, nothing is sent and null is returned.
	 */
	public HTTPByteReaderResult write(String reqPath, String postData)
	{
		byte[] dataBytes = null;
		try
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			String charsetName = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "", 31 * 3);
			dataBytes = postData.getBytes(charsetName);
		}
		catch (Exception e)
		{
		}
		if (dataBytes != null)
			return write(reqPath, dataBytes, 0, dataBytes.length);
		else
			return null;
	}

	/**
	 * Wraps the given slice of the array as a single fragment, so the bytes are written straight
	 * from postData without being copied here.
	 */
	public HTTPByteReaderResult write(String reqPath, byte[] postData, int offset, int len)
	{
		try
		{
			PacketFragmentList additionalData = new PacketFragmentList();
			additionalData.addPacketFragment(new PacketFragment(postData, offset, len));
			return write(reqPath, additionalData);
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	public HTTPByteReaderResult write(String reqPath, PacketFragmentList additionalData)
	{
		try
		{
			this.reqPath = reqPath;
			return writeDirect(reqPath, additionalData);
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	/**
	 * Builds a request header like the other commands, plus a length header set to
	 * additionalData.size(). The body itself is not placed in msgBuf; sendRequest writes the
	 * fragments after these header bytes.
	 */
	protected void getPostCommand(String urlPath, PacketFragmentList additionalData)
	{
	    msgBuf.setLength(0);

		int key = CommandInterfaceRequestEncoder$1.replace();
		String requestLine = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(29, ""), 45 * 25);
		String requestPath = getRequestPath(urlPath, host, port);
		key = CommandInterfaceRequestEncoder$1.replace();
		String protocol = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(77, ""), -45 - -27);
		key = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(requestLine + requestPath + protocol + CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, ""), 1418 / 252));
		key = CommandInterfaceRequestEncoder$1.replace();
		String hostHeader = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(93, "") : "", 27 - 20);
		key = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(hostHeader + host + "" + port + CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 68) : "", -19 - -37));

		if(userAgent != null)
		{
			key = CommandInterfaceRequestEncoder$1.replace();
			String userAgentHeader = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(9, "") : "", 16 - 9);
			key = CommandInterfaceRequestEncoder$1.replace();
			msgBuf.append(userAgentHeader+userAgent+CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 66), 21 - -7));
		}

		key = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : "", 1234 / 247));
		key = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7), 608 / 115));
		key = CommandInterfaceRequestEncoder$1.replace();
		String lengthHeader = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(77, ""), 27 * 49);
		// The length sent must match the bytes sendRequest writes from the fragments, or the
		// server reads too few or too many body bytes.
		int size = additionalData.size();
		key = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(lengthHeader + size + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, ""), 15 * 21));
		key = CommandInterfaceRequestEncoder$1.replace();
		msgBuf.append(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : "", 43 * 17));
	}

	/**
	 * Same retry and accounting as deleteDirect, but the fragment list goes with each attempt, and
	 * every failed attempt on an open socket is logged as a warning.
	 */
	public HTTPByteReaderResult writeDirect(String reqPath, PacketFragmentList additionalData)
	{
		byte[] sendBuffer;

		try
		{

			HTTPByteReaderResult httpResult = null;
			this.reqPath = reqPath;
			getPostCommand(reqPath, additionalData);
			sendBuffer = msgBuf.toString().getBytes();

			for (int r = 0; r < maxRetries; r++)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88), 769 / 117);
				key = CommandInterfaceRequestEncoder$1.replace();
				debugPrefix = prefix + r + CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(8, ""), 53 * 23);

				if (!isOpen())
					reconnect();

				if (isOpen())
				{
					// The same additionalData is resent in full on each retry, so fragments must
					// stay unchanged until this method returns.
					SendResult sendResult = sendRequest(sendBuffer, additionalData, 0, false);
					if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
					{
						httpResult = new HTTPByteReaderResult();
						httpResult.buffer = sendResult.buffer;
						httpResult.contentLength = sendResult.contentLength;
						httpResult.headerLength = sendResult.headerLength;
						httpResult.status = sendResult.status;
					}

					if (httpResult != null)
						break;
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						key = CommandInterfaceRequestEncoder$1.replace();
						String message = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(67, ""), 752 / 111);
						String contextPath = getConextPath();
						key = CommandInterfaceRequestEncoder$1.replace();
						String attemptText = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14), 273 / 83);
						key = CommandInterfaceRequestEncoder$1.replace();
						String remainingText = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 116) : "", 34 - 30);
						// Attempts left after this one, e.g. with maxRetries 3, the first failure
						// (r = 0) logs attempt 1 with 2 remaining.
						int remaining = maxRetries - (r + 1);
						key = CommandInterfaceRequestEncoder$1.replace();
						logger.warn(message + contextPath + attemptText + (r + 1) + remainingText + remaining + CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(39, "") : "", 78 + 27));
					}
				}
			}

			if (httpResult == null)
				dumpDebug();

			debugInfo = null;
			
			uses++;
			if (uses >= maxUsesBeforeReconnect)
			{
				uses = 0;
				close();
			}

			return httpResult;

		}
		catch (HTTPByteReader$ParseException e)
		{
		}

		return null;
	}

	/**
	 * Returns urlPath unchanged unless requestFullURL is set. In that case host and port are put
	 * in front of it, which suits requests sent through a proxy.
	 */
	protected String getRequestPath(String urlPath, String host, int port)
	{
		try
		{
			String hostName = urlPath;
			if (requestFullURL == true)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				hostName = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 45) : "", 1276 / 196) + host + "" + port + (urlPath.startsWith("") ? urlPath : "" + urlPath);
			}
			return hostName;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	/**
	 * Builds a host, port and path description used only in log messages; a null reqPath is
	 * treated as empty.
	 */
	protected String getConextPath()
	{
		try
		{
			String contextPath = EMPTY_STRING;
			if (reqPath != null)
				contextPath = reqPath;

			int key = CommandInterfaceRequestEncoder$1.replace();
			return CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 86) : "", 90 + 76) + host + "" + port + (contextPath.startsWith("") ? contextPath : "" + contextPath);
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	/**
	 * Same layout as getDeleteCommand, with its own request line text; head() reads only the
	 * response header.
	 */
	protected void getHeadCommand(String urlPath)
	{
	    msgBuf.setLength(0);		

		int key = LiveStreamRecorderBase$1.regionMatches();
		String requestLine = LiveStreamRecorderBase$1.regionMatches(77 + 39, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(100, "") : "");
		String requestPath = getRequestPath(urlPath, host, port);
		key = LiveStreamRecorderBase$1.regionMatches();
		String protocol = LiveStreamRecorderBase$1.regionMatches(22 + 8, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : "");
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(requestLine + requestPath + protocol + LiveStreamRecorderBase$1.regionMatches(47 * 61, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 87) : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		String hostHeader = LiveStreamRecorderBase$1.regionMatches(45 - -27, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 83) : "");
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(hostHeader + host + "" + port + LiveStreamRecorderBase$1.regionMatches(912 / 138, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17)));

		if(userAgent != null)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			String userAgentHeader = LiveStreamRecorderBase$1.regionMatches(873 / 226, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 74) : "");
			key = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(userAgentHeader+userAgent+LiveStreamRecorderBase$1.regionMatches(20 - -24, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 104) : ""));
		}

		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(-19 - -29, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(3, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(116 - 75, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(89, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(55 * 57, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(5, "")));
	}

	/**
	 * Returns status, content length and last-modified milliseconds at the HEADINDEX_* positions.
	 * Unlike the other operations, any non-null response counts as success whatever its status,
	 * and null is returned only when every attempt fails.
	 */
	public long[] head(String reqPath)
	{
		byte[] sendBuffer;

		try
		{

			long[] httpResult = null;
			this.reqPath = reqPath;
			getHeadCommand(reqPath);
			sendBuffer = msgBuf.toString().getBytes();

			for (int r = 0; r < maxRetries; r++)
			{
				if (!isOpen())
					reconnect();

				if (isOpen())
				{
					// headOnly makes sendRequest stop as soon as the header is parsed, without
					// waiting for body bytes.
					SendResult sendResult = sendRequest(sendBuffer, true);
					if (sendResult != null)
					{
						httpResult = new long[HEADINDEX_SIZE];
						httpResult[0] = (long) sendResult.status;
						httpResult[1] = sendResult.contentLength;
						httpResult[2] = (sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0);
						break;
					}

				}
			}

			uses++;
			if (uses >= maxUsesBeforeReconnect)
			{
				uses = 0;
				close();
			}

			return httpResult;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	/**
	 * Adds a range header from startPos to an inclusive end, e.g. startPos 1000 with sizeToRead
	 * 500 gives 1000 and 1499.
	 */
	protected void getGetCommand(String urlPath, long startPos, int sizeToRead)
	{
		long startOffset = startPos;
		long endOffset = startPos + sizeToRead - 1;

		msgBuf.setLength(0);

		int key = LiveStreamRecorderBase$1.regionMatches();
		String requestLine = LiveStreamRecorderBase$1.regionMatches(-18 - -16, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 69));
		String requestPath = getRequestPath(urlPath, host, port);
		key = LiveStreamRecorderBase$1.regionMatches();
		String protocol = LiveStreamRecorderBase$1.regionMatches(11 * 57, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 86) : "");
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(requestLine + requestPath + protocol + LiveStreamRecorderBase$1.regionMatches(27 * 27, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7)));
		key = LiveStreamRecorderBase$1.regionMatches();
		String hostHeader = LiveStreamRecorderBase$1.regionMatches(1040 / 240, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(hostHeader + host + "" + port + LiveStreamRecorderBase$1.regionMatches(369 / 72, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 67)));

		if(userAgent != null)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			String userAgentHeader = LiveStreamRecorderBase$1.regionMatches(33 * 21, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : "");
			key = LiveStreamRecorderBase$1.regionMatches();
			msgBuf.append(userAgentHeader+userAgent+LiveStreamRecorderBase$1.regionMatches(51 - 34, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 43) : ""));
		}

		key = LiveStreamRecorderBase$1.regionMatches();
		String rangeHeader = LiveStreamRecorderBase$1.regionMatches(925 / 189, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 12));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(rangeHeader + startOffset + "" + endOffset + LiveStreamRecorderBase$1.regionMatches(826 / 140, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94)));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(61 * 13, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(43 - 13, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		msgBuf.append(LiveStreamRecorderBase$1.regionMatches(739 / 218, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, "")));
	}
	
	/**
	 * Requests sizeToRead bytes starting at startPos and accepts a reply only when it is 2xx, its
	 * content length equals sizeToRead, and any reported range matches the requested start and
	 * end. A mismatch moves on to the next attempt.
	 */
	public HTTPByteReaderResult readDirect(String reqPath, long startPos, int sizeToRead)
	{
		byte[] sendBuffer;

		HTTPByteReaderResult httpResult = null;
		this.reqPath = reqPath;
		long startOffset = startPos;
		// Computed the same way as in getGetCommand, so the range check below compares against the
		// exact bounds that were sent.
		long endOffset = startPos + sizeToRead - 1;

		getGetCommand(reqPath, startPos, sizeToRead);
		sendBuffer = msgBuf.toString().getBytes();

		for (int r = 0; r < maxRetries; r++)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 1), 942 / 209);
			key = CommandInterfaceRequestEncoder$1.replace();
			debugPrefix = prefix + r + CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(76, "") : "", 1106 / 162);

			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				// sizeToRead sizes the first buffer, so a full response normally fits without the
				// buffer growing.
				SendResult sendResult = sendRequest(sendBuffer, sizeToRead, false);

				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					// Check that we got back what we requested
					if (sendResult.contentLength != sizeToRead)
						continue;
					if (sendResult.contentRangeFound == true)
					{
						// A range that parsed but starts or stops elsewhere is logged at debug
						// level and the attempt is retried, so a shifted slice is never returned
						// as the requested one.
						if (sendResult.contentRangeStart != startOffset)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
							key = CommandInterfaceRequestEncoder$1.replace();
							logger.debug(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 100) : "", 103 - 75) + sendResult.contentRangeStart + "" + startOffset);
							continue;
						}
						if (sendResult.contentRangeStop != endOffset)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
							key = CommandInterfaceRequestEncoder$1.replace();
							logger.debug(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 56) : "", 35 * 55) + sendResult.contentRangeStop + "" + endOffset);
							continue;
						}
					}

					httpResult = new HTTPByteReaderResult();
					httpResult.buffer = sendResult.buffer;
					httpResult.contentLength = sendResult.contentLength;
					httpResult.headerLength = sendResult.headerLength;
				}

				if (httpResult != null)
					break;
			}
		}

		// dumpDebug runs only when all attempts failed; debugInfo is then cleared either way.
		if (httpResult == null)
			dumpDebug();

		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return httpResult;
	}

	/**
	 * Prints each collected debug line to standard output; does nothing when no list was set.
	 */
	protected void dumpDebug()
	{
		try
		{
			if (debugInfo == null)
				return;
			Iterator<String> it = debugInfo.iterator();
			while (it.hasNext())
			{
				System.out.println(it.next());
			}
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	/**
	 * Header-only or unsized variant: no body fragments, and the buffer starts at MAXHEADERSIZE
	 * bytes.
	 */
	public SendResult sendRequest(byte[] sendData, boolean headOnly)
	{
		try
		{
			return sendRequest(sendData, null, 0, headOnly);
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	public SendResult sendRequest(byte[] sendData, int expectedSize, boolean headOnly)
	{
		try
		{
			return sendRequest(sendData, null, expectedSize, headOnly);
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
		return null;
	}

	/**
	 * Writes sendData and then every fragment with a positive length, and reads until the full
	 * response is in. It returns null if there is no socket, the streams cannot be opened, the
	 * stream ends early, or any exception occurs. In each null case the socket is closed.
	 */
	public SendResult sendRequest(byte[] sendData, PacketFragmentList additionalData, int expectedSize, boolean headOnly)
	{
		SendResult sendResult = null;
		OutputStream out = null;
		InputStream in = null;

		if (socket == null)
			return null;

		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (out == null || in == null)
			return null;

		sendResult = new SendResult();
		// The initial capacity is expectedSize + MAXHEADERSIZE, e.g. 500 + 4096 = 4596 bytes.
		sendResult.buffer = new byte[(int) (expectedSize + MAXHEADERSIZE)];
		try
		{
			out.write(sendData);
			if (additionalData != null)
			{
				List<IPacketFragment> packetFragments = additionalData.getFragments();
				for (IPacketFragment packetFragment : packetFragments)
				{
					int bufLen = packetFragment.getLen();
					// Fragments of zero or negative length are skipped instead of being written.
					if (bufLen <= 0)
						continue;
					byte[] buf = packetFragment.getBuffer();
					out.write(buf, packetFragment.getOffset(), bufLen);

				}
			}

			int currentBufLen = 0;
			int bufferArrayL = sendResult.buffer.length;
			int bytesRead = 0;

			do
			{
				// Free space left in the buffer; when it reaches 0 the array grows by
				// BUFFERINCSIZE and the bytes already read are copied over, e.g. 4596 becomes
				// 5620.
				bufferArrayL = sendResult.buffer.length - currentBufLen;
				if (bufferArrayL <= 0)
				{
					byte[] newArray = new byte[sendResult.buffer.length + BUFFERINCSIZE];
					System.arraycopy(sendResult.buffer, 0, newArray, 0, sendResult.buffer.length);
					sendResult.buffer = newArray;
					bufferArrayL = sendResult.buffer.length - currentBufLen;
				}

				bytesRead = in.read(sendResult.buffer, currentBufLen, bufferArrayL);
				// If the peer closes before the response is complete, the partial result is
				// discarded and the socket is closed below.
				if ((bytesRead == -1))
				{
					sendResult = null;
					break;
				}

				currentBufLen += bytesRead;

				// Parsing runs again on the whole buffer after each read until the terminator
				// appears, because the header may arrive split across several reads.
				if (sendResult.gotHeader == false)
					parseHeader(sendResult, sendResult.buffer, 0, currentBufLen, headOnly);

				// Reading stops once header plus declared content length have arrived, or as soon
				// as the header is in for headOnly. Bytes beyond that in the same read stay in the
				// buffer.
				if (sendResult.gotHeader == true && (currentBufLen >= sendResult.size() || headOnly))
					break;

			} while (true);
		}
        catch (SocketException e)
		{
			// Socket errors and timeouts are logged as warnings with the context path and message;
			// any other exception is logged as an error with its stack trace. All three cases null
			// the result.
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int key = CommandInterfaceRequestEncoder$1.replace();
			String message = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 106), 461 / 108) + getConextPath();
			key = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(message + CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(10, "") : "", 127 - 71) + e.getMessage());
			sendResult = null;
		}
        catch (SocketTimeoutException e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int key = CommandInterfaceRequestEncoder$1.replace();
			String message = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 126), 27 * 63) + getConextPath();
			key = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(message + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(39, ""), 55 * 45) + e.getMessage());
			sendResult = null;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int key = CommandInterfaceRequestEncoder$1.replace();
			String message = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(74, ""), 55 * 37) + getConextPath();
			key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(message + CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 116), -11 - -26), e);
			sendResult = null;
		}

		// Closing after a failure makes the next attempt reconnect instead of reusing a connection
		// that may be half-read.
		if (sendResult == null)
			close();
		else if (sendResult.keepAlive == false)
			close();

		return sendResult;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Read through uses, which is checked after each operation; a value of 1 closes the socket
	 * after every operation.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		try
		{
			this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Values of 0 or less mean the retry loops never run, so the operations return null without
	 * sending anything.
	 */
	public void setMaxRetries(int maxRetries)
	{
		try
		{
			this.maxRetries = maxRetries;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		try
		{
			this.readTimeout = readTimeout;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		try
		{
			this.requestFullURL = requestFullURL;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Like readTimeout and the buffer sizes, this is read only by connect().
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		try
		{
			this.connectionTimeout = connectionTimeout;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		try
		{
			this.sendBufferSize = sendBufferSize;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		try
		{
			this.receiveBufferSize = receiveBufferSize;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * A null value leaves the user-agent header out of every request built afterwards.
	 */
	public void setUserAgent(String userAgent)
	{
		try
		{
			this.userAgent = userAgent;
		}
		catch (HTTPByteReader$ParseException e)
		{
		}
	}
}
