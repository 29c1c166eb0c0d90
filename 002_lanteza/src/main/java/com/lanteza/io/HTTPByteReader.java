/*
 * Sends HTTP requests over one reusable TCP socket and returns the raw response bytes, for ranged
 * reads, posts from fragment lists, deletes and header-only probes. Each public operation records
 * the path, builds its request text into the shared msgBuf and then makes up to maxRetries
 * attempts, reconnecting whenever the socket is closed. sendRequest writes the request and any
 * body fragments, then reads into a growing buffer and calls parseHeader until the header and the
 * declared content length have arrived. After each operation a use counter is bumped, and once it
 * reaches maxUsesBeforeReconnect the socket is closed so the next call opens a fresh connection.
 * Per-request state lives in unsynchronized fields, so an instance should serve one caller at a
 * time.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * HTTPByteReader supports HTTP request\response for byte data.
 */
public class HTTPByteReader
{	
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;
	
	/**
	 * Initial room reserved for the header in the receive buffer; it is not a hard limit, because
	 * sendRequest grows the buffer when it fills.
	 */
	public static final int MAXHEADERSIZE = 4096;
	/**
	 * Step by which sendRequest enlarges a full receive buffer.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default read and connect timeout in milliseconds, as java.net.Socket expects.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
	
	/**
	 * Positions in the array returned by head(); HEADINDEX_SIZE matches that array's length of 3.
	 */
	public static final int HEADINDEX_STATUS=0;
	public static final int HEADINDEX_CONTENTLENGTH=1;
	public static final int HEADINDEX_LASTMODIFIED=2;
	public static final int HEADINDEX_SIZE=3;
	
	/**
	 * Parse and read state for one request/response exchange. status starts at 500 so that a
	 * response without a parsable status line fails every 2xx check.
	 */
	protected class SendResult
	{
		public long contentLength=0;
		public long headerLength=0;
		public long contentRead=0;
		public Date lastModified=null;
		public int status=500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer=null;
		public boolean keepAlive=true;
		public boolean contentRangeFound=false;
		public long contentRangeStart=0;
		public long contentRangeStop=0;

		public SendResult()
		{
		}

		/**
		 * Total bytes expected on the wire. For example, a 200-byte header and 1000 bytes of
		 * content give 1200, and sendRequest stops reading once readLen reaches it.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	/**
	 * host and port are written into the request text, while proxyHost and proxyPort are where the
	 * socket actually connects.
	 */
	protected String host=null;
	protected int port=80;
	protected String reqPath=null;
	protected String proxyHost=null;
	protected int proxyPort=80;	
	protected FastDateFormat dateFormat=null;
	
	protected Socket socket=null;
	
	/**
	 * Shared request builder: each get*Command clears and refills it, and callers convert it to
	 * bytes once, before their retry loop.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	protected int maxRetries=3;
	/**
	 * Once uses reaches this count, the socket is closed after an operation to force a reconnect.
	 */
	protected int maxUsesBeforeReconnect=12;
	protected int uses=0;
	protected int readTimeout=HTTPByteReader.TIMEOUT;
	protected int connectionTimeout=HTTPByteReader.TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line to it, prefixed with debugPrefix. It is
	 * printed only if an operation fails, and is reset to null after every read, write or delete.
	 */
	protected java.util.List<String> debugInfo=null;
	protected String debugPrefix=null;
	protected boolean requestFullURL=false;
	protected String[] parseDateFormats=null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent=null;
	
	/**
	 * The proxy address defaults to the target itself, so connect() goes straight to host:port
	 * unless setProxyAddress is called.
	 */
	public HTTPByteReader(String host,int port)
	{
		this.host=host;
		this.port=port;
		this.proxyHost=host;
		this.proxyPort=port;
		dateFormat=FastDateFormat.getInstance(JSON.concat("", -17 - -12), SystemUtils.defaultTimeZone, Locale.US);
		
		parseDateFormats=new String[1];
		parseDateFormats[0] = JSON.concat("", 73 + 7);
	}
	
	/**
	 * Changes only where the socket connects; the host and port in the request text stay as given
	 * to the constructor. It takes effect on the next connect.
	 */
	public void setProxyAddress(String proxyHost,int proxyPort)
	{
		this.proxyHost=proxyHost;
		this.proxyPort=proxyPort;
	}
	
	/**
	 * Close errors are ignored, and socket is always nulled so isOpen() reports false and the next
	 * operation reconnects.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{			
		}
		socket=null;
	}
	
	/**
	 * Any earlier socket is closed first. Options must be set before connect() so the buffer sizes
	 * and read timeout apply to the new connection.
	 */
	public void connect()
	{
		if (socket != null)
			close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize (this.sendBufferSize);
			socket.setReceiveBufferSize (this.receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort),connectionTimeout);
		}
		catch(Exception e)
		{
			// On any failure the socket is left null; callers see isOpen() false and move to their
			// next retry.
			close();
		}
	}
	
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return socket != null;
	}
	
	/**
	 * Scans the bytes read so far for the first CR LF CR LF. If none is found, it returns without
	 * setting gotHeader, and sendRequest calls it again after the next read. Parse errors on
	 * individual values are swallowed, so the matching fields keep their defaults.
	 */
	protected void parseHeader(SendResult sr, byte[] theData, int off, int readLen, boolean headerOnlyRequest)
	{
		try
		{
			for (int i = 0; i < readLen; i++)
			{
				if (theData[i + off] == '\r')
				{
					// Fewer than four bytes remain after this CR, so the terminator cannot be
					// complete yet; the method waits for more data.
					if (i + 3 >= readLen)
						return;
					if (theData[i+off] == '\r' && theData[i+off+1] == '\n' && theData[i+off+2] == '\r' && theData[i+off+3] == '\n') {
						sr.gotHeader = true;					
						// headerLength counts the terminator. For example, a terminator starting
						// at index 96 gives headerLength 100, so content begins at buffer[100].
						sr.headerLength = i+4;
						String headerString = new String(theData, off, (int) sr.headerLength);
						// Strips leading CR/LF characters so the status line becomes element 0
						// after splitting.
						while(true)
						{
							String startsWith = headerString.substring(0,1);
							if (startsWith.equals("\n") || startsWith.equals("\r"))
								headerString = headerString.substring(1);
							else
								break;
							if (headerString.length() == 0)
								break;
						}
						// Normalizes line breaks to LF before splitting; the empty strings this
						// leaves are skipped below.
						String[] headerStringList = headerString.replace(Base64.endsWith(11 - 35, ""), "\n").replace("\r", "\n").split("\n");
						for (int j = 0; j < headerStringList.length; j++)
						{
							if (headerStringList[j].length()==0)
								continue;
							if (debugInfo != null)
							{
								String dStr = debugPrefix+headerStringList[j];
								debugInfo.add(dStr);
							}
							if (j == 0)
							{
								String[] firstLine = headerStringList[j].split(" ");
								if (firstLine.length > 1)
								{
									try
									{
										// For example, the status line "HTTP/1.1 206 Partial
										// Content" splits on spaces and yields 206. A non-numeric
										// token leaves the default 500.
										sr.status = Integer.parseInt(firstLine[1]);
									}
									catch(Exception e)
									{
									}
								}
							}
							else
							{
								int s = headerStringList[j].indexOf("");
								if (s >= 0)
								{
									// Splits the line at index s into a trimmed key and a trimmed
									// value.
									String theKey = headerStringList[j].substring(0,s).trim();
									String theValue = headerStringList[j].substring(s+1).trim();
									if (theKey.equalsIgnoreCase(Base64.endsWith(22 + 97, "")))
									{
										try
										{
											// Unparsable lengths leave contentLength at 0, which
											// then fails the length check in readDirect.
											sr.contentLength = Long.parseLong(theValue);
										}
										catch(Exception e)
										{
										}
									}
									else
									if (theKey.equalsIgnoreCase(JSON.concat("", 684 / 181)))
									{
										try
										{
											// Tried against parseDateFormats; on failure
											// lastModified stays null, and head() reports it as 0.
											sr.lastModified = DateUtils.parseDate(theValue, parseDateFormats);
										}
										catch(Exception e)
										{
										}
									}
									else
									if (theKey.equalsIgnoreCase(Base64.endsWith(4 - 58, "")))
									{
										// Range value: a fixed prefix is removed if present, the
										// text is cut at one separator, and the first part is
										// split at another into start and stop.
										String headTest = theValue.trim();
										if (headTest.startsWith(Base64.endsWith(90 + 89, "")))
										{
											headTest = headTest.substring(Base64.endsWith(748 / 206, "").length());
										}
										String[] headList=headTest.split(Base64.endsWith(54 + 106, ""))[0].split(Base64.endsWith(1300 / 208, ""));
										// contentRangeFound is set only if both numbers parse;
										// otherwise readDirect treats the response as having no
										// range header.
										try
										{
											sr.contentRangeStart=Long.parseLong(headList[0]);
											sr.contentRangeStop=Long.parseLong(headList[1]);
											sr.contentRangeFound=true;
										}
										catch(Exception e)
										{
										}
									}
								}
							}
						}
						// Only the first header block is parsed; any bytes after headerLength are
						// content.
						return;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 103 + 84)+getConextPath()+JSON.concat("", 7 * 37)+e.toString());
		}
	}
	
	/**
	 * Records the path for error messages and delegates to readDirect.
	 */
	public HTTPByteReaderResult read(String path, long offset, int len)
	{
		this.reqPath=path;
		return readDirect(path, offset, len);
	}
	
	public HTTPByteReaderResult delete(String path)
	{
		this.reqPath=path;
		return deleteDirect(path);
	}
	
	/**
	 * Refills msgBuf with the delete request: request line, host line, an optional user-agent line
	 * and fixed closing lines. No body is sent.
	 */
	protected void getDeleteCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append(Base64.endsWith(867 / 175, "")+getRequestPath(path, host, port)+Base64.endsWith(41 - 30, "")+JSON.concat("", 64 + 23));
		msgBuf.append(Base64.endsWith(897 / 147, "") + host + "" + port + Base64.endsWith(57 + 37, ""));
		if (userAgent != null)
			msgBuf.append(Base64.endsWith(36 + 111, "")+userAgent+Base64.endsWith(25 * 5, ""));		
		msgBuf.append(JSON.concat("", 1093 / 209));
		msgBuf.append(JSON.concat("", 78 + 125));
		msgBuf.append(Base64.endsWith(9 * 27, ""));
	}
	
	/**
	 * Attempts the delete up to maxRetries times and accepts only a 2xx response with a buffer. On
	 * total failure it dumps debug output and returns null.
	 */
	public HTTPByteReaderResult deleteDirect(String path)
	{
		HTTPByteReaderResult sendResult = null;
		this.reqPath=path;
		getDeleteCommand(path);
		// getBytes() uses the platform default charset; the same bytes are resent on every
		// attempt.
		byte[] cmdBytes = msgBuf.toString().getBytes();
		for(int i=0; i<this.maxRetries; i++)
		{
			debugPrefix=JSON.concat("", 315 / 53)+i+JSON.concat("", 44 - 36);
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sendResultInt = sendRequest(cmdBytes,null, 0, false);
				if (sendResultInt != null)
				{
					if (sendResultInt.buffer != null && sendResultInt.status >= 200 && sendResultInt.status < 300)
					{
						sendResult = new HTTPByteReaderResult();
						sendResult.buffer = sendResultInt.buffer;
						sendResult.contentLength = sendResultInt.contentLength;
						sendResult.headerLength = sendResultInt.headerLength;	
						sendResult.status = sendResultInt.status;
					}
				}
				if (sendResult != null)
				{
					break;
				}
			}
		}
		if (sendResult == null)
			dumpDebug();
		debugInfo=null;
		// Counts the operation whether or not it succeeded, so failures also bring the forced
		// reconnect closer.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses=0;
			close();
		}
		return sendResult;
	}

	/**
	 * Encodes the string with a fixed charset name; an encoding failure returns null without
	 * contacting the server.
	 */
	public HTTPByteReaderResult write(String path, String data)
	{
		byte[] dataBuffer=null;
		try
		{
			dataBuffer=data.getBytes(Base64.endsWith(183 / 51, ""));
		}
		catch(Exception e)
		{
			dataBuffer=null;
		}
		if (dataBuffer != null)
			return write(path, dataBuffer, 0, dataBuffer.length);
		else
			return null;
	}

	/**
	 * Wraps the slice data[off, off+readLen) in a one-fragment list without copying it here.
	 */
	public HTTPByteReaderResult write(String path, byte[] data, int off, int readLen)
	{
		PacketFragmentList pfl=new PacketFragmentList();
		pfl.addPacketFragment(new PacketFragment(data, off, readLen));
		return write(path,pfl);
	}

	public HTTPByteReaderResult write(String path,PacketFragmentList pfl)
	{
		this.reqPath=path;
		return writeDirect(path, pfl);
	}

	/**
	 * Builds the post request, with the content length taken from data.size() so the header
	 * matches the fragment bytes sent after it.
	 */
	protected void getPostCommand(String path, PacketFragmentList data)
	{
		msgBuf.setLength(0);
		msgBuf.append(JSON.concat("", 1478 / 251)+getRequestPath(path, host, port)+Base64.endsWith(13 + 74, "")+JSON.concat("", 983 / 149));
		msgBuf.append(Base64.endsWith(99 + 18, "") + host + "" + port + JSON.concat("", 950 / 152));
		if (userAgent != null)
			msgBuf.append(JSON.concat("", 449 / 84)+userAgent+JSON.concat("", 27 * 25));		
		msgBuf.append(Base64.endsWith(63 - 14, ""));
		msgBuf.append(JSON.concat("", 879 / 155));
		msgBuf.append(JSON.concat("", 84 + 22)+data.size()+Base64.endsWith(15 + 98, ""));
		msgBuf.append(JSON.concat("", 1170 / 250));
	}
	
	/**
	 * Same retry, acceptance and use-count flow as deleteDirect, but the fragments in data are
	 * streamed after the request bytes on each attempt.
	 */
	public HTTPByteReaderResult writeDirect(String path, PacketFragmentList data)
	{
		HTTPByteReaderResult sendResult = null;
		this.reqPath=path;
		getPostCommand(path, data);
		byte[] cmdBytes = msgBuf.toString().getBytes();
		for(int i=0; i<this.maxRetries; i++)
		{
			debugPrefix=Base64.endsWith(862 / 226, "")+i+JSON.concat("", 49 * 53);
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sendResultInt = sendRequest(cmdBytes,data, 0, false);
				if (sendResultInt != null)
				{
					if (sendResultInt.buffer != null && sendResultInt.status >= 200 && sendResultInt.status < 300)
					{
						sendResult = new HTTPByteReaderResult();
						sendResult.buffer = sendResultInt.buffer;
						sendResult.contentLength = sendResultInt.contentLength;
						sendResult.headerLength = sendResultInt.headerLength;	
						sendResult.status = sendResultInt.status;
					}
				}
				if (sendResult != null)
				{
					break;
				}
			}
		}
		if (sendResult == null)
			dumpDebug();
		debugInfo=null;
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses=0;
			close();
		}
		return sendResult;
	}
	
	/**
	 * With requestFullURL set, the path is prefixed with fixed text, the host and the port instead
	 * of being sent bare.
	 */
	protected String getRequestPath(String path,String host,int port)
	{
		if (requestFullURL)
			path=Base64.endsWith(956 / 164, "")+host+""+port+(path.startsWith("")?path:""+path);
		return path;
	}
	
	/**
	 * Builds the host, port and path text used only in error log messages; a null reqPath counts
	 * as empty.
	 */
	protected String getConextPath()
	{
		String path="";
		if (reqPath != null)
			path=reqPath;
		return JSON.concat("", 47 - 18)+host+""+port+(path.startsWith("")?path:""+path);
	}
	
	/**
	 * Builds the header-only request for path into msgBuf.
	 */
	protected void getHeadCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append(JSON.concat("", 11 - -15)+getRequestPath(path, host, port)+Base64.endsWith(-65 + 86, "")+Base64.endsWith(5 * 27, ""));
		msgBuf.append(Base64.endsWith(55 * 45, "") + host + "" + port + Base64.endsWith(1011 / 231, ""));
		if (userAgent != null)
			msgBuf.append(JSON.concat("", 92 - 61)+userAgent+JSON.concat("", 3 * 13));		
		msgBuf.append(JSON.concat("", -85 + 97));
		msgBuf.append(Base64.endsWith(126 + 57, ""));
		msgBuf.append(JSON.concat("", 29 * 17));
	}
	
	/**
	 * Returns {status, contentLength, lastModified millis} indexed by the HEADINDEX_ constants, or
	 * null if every attempt failed. The status is not checked here, so a 404 still yields an
	 * array.
	 */
	public long[] head(String path)
	{
		long[] rb=null;
		this.reqPath=path;
		getHeadCommand(path);
		byte[] cmdBytes = msgBuf.toString().getBytes();
		for(int i=0; i<this.maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				// headerOnly makes sendRequest stop as soon as the header is parsed instead of
				// waiting for content bytes.
				SendResult sendResult = sendRequest(cmdBytes, true);
				if (sendResult != null)
				{
					rb=new long[3];
					rb[HEADINDEX_STATUS]=sendResult.status;
					rb[HEADINDEX_CONTENTLENGTH]=sendResult.contentLength;
					rb[HEADINDEX_LASTMODIFIED]=sendResult.lastModified!=null?sendResult.lastModified.getTime():0;
					break;
				}
			}
		}
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses=0;
			close();
		}
		return rb;
	}

	/**
	 * Requests an inclusive byte range. For example, off=100 and len=50 give off2=149, so bytes
	 * 100 to 149 are asked for.
	 */
	protected void getGetCommand(String path, long off, int len)
	{
		long off1=off;
		long off2=off1+len-1;
		msgBuf.setLength(0);
		msgBuf.append(JSON.concat("", 14 - -50)+getRequestPath(path, host, port)+JSON.concat("", 541 / 83)+Base64.endsWith(25 * 29, ""));
		msgBuf.append(Base64.endsWith(551 / 115, "") + host + "" + port + JSON.concat("", 3 * 29));
		if (userAgent != null)
			msgBuf.append(JSON.concat("", 55 * 7)+userAgent+JSON.concat("", 16 + 77));		
		msgBuf.append(JSON.concat("", 11 * 53)+off1+""+off2+JSON.concat("", 16 + 63));
		msgBuf.append(JSON.concat("", 36 + 107));
		msgBuf.append(Base64.endsWith(19 * 57, ""));
		msgBuf.append(JSON.concat("", 343 / 106));
	}

	/**
	 * Reads len bytes at offset off. The returned buffer holds the raw response, so the content
	 * starts at headerLength. It returns null when no attempt passes the checks.
	 */
	public HTTPByteReaderResult readDirect(String path, long off, int len)
	{
		HTTPByteReaderResult rb = null;
		this.reqPath=path;
		long off1=off;
		long off2=off1+len-1;

		getGetCommand(path, off, len);
		byte[] cmdBytes = msgBuf.toString().getBytes();
		for(int i=0; i<this.maxRetries; i++)
		{
			debugPrefix=Base64.endsWith(10 - -13, "")+i+Base64.endsWith(13 * 37, "");
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				// Passing len lets the receive buffer be sized for header plus content, so it
				// usually does not need to grow.
				SendResult sendResult = sendRequest(cmdBytes,len, false);
				if (sendResult != null)
				{
					// A short or oversized body is rejected, even with a 2xx status; for example,
					// len=50 with a content length of 49 triggers a retry.
					if (sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == len)
					{
						// check range headers
						if (sendResult.contentRangeFound)
						{
							if (sendResult.contentRangeStart == off1)
							{
								if (sendResult.contentRangeStop == off2)
								{
									rb = new HTTPByteReaderResult();
									rb.buffer = sendResult.buffer;
									rb.contentLength = sendResult.contentLength;
									rb.headerLength = sendResult.headerLength;										
								}
								else
									WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith(1556 / 250, "")+sendResult.contentRangeStop+""+off2);
							}
							else
								WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", 87 + 15)+sendResult.contentRangeStart+""+off1);
						}
						else
						{
							// Without a range header, the length check alone decides acceptance.
							rb = new HTTPByteReaderResult();
							rb.buffer = sendResult.buffer;
							rb.contentLength = sendResult.contentLength;
							rb.headerLength = sendResult.headerLength;								
						}
					}
				}
				if (rb != null)
					break;
			}
		}
		if (rb == null)
			dumpDebug();
		debugInfo=null;
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses=0;
			close();
		}
		return rb;
	}
	
	/**
	 * Prints the collected header lines to standard output; it does nothing when debugInfo is
	 * null.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		Iterator<String> it = debugInfo.iterator();
	    while (it.hasNext())
	    	System.out.println(it.next());
		
	}
	
	public SendResult sendRequest(byte[] cmdBytes, boolean headerOnly)
	{
		return sendRequest(cmdBytes,null,0,headerOnly);		
	}
	
	public SendResult sendRequest(byte[] cmdBytes, int contentLength, boolean headerOnly)
	{
		return sendRequest(cmdBytes,null,contentLength,headerOnly);
	}
	
	/**
	 * Returns null when there is no socket, when streams cannot be obtained, on early
	 * end-of-stream or on any I/O error. In each failure after the streams are obtained, the
	 * socket is closed so the caller's next attempt reconnects.
	 */
	public SendResult sendRequest(byte[] cmdBytes, PacketFragmentList pfl, int contentLength, boolean headerOnly)
	{
		if (socket == null)
			return null;
		OutputStream os=null; 
		InputStream is = null;
		try
		{
			os=socket.getOutputStream();
			is=socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		if (os == null || is == null)
			return null;
		SendResult sr = new SendResult();
		// Room for the header plus the expected content; contentLength is 0 for deletes, posts and
		// head requests.
		sr.buffer = new byte[MAXHEADERSIZE+contentLength];
		try
		{
			os.write(cmdBytes);
			if (pfl != null)
			{
				// Zero-length and negative-length fragments are skipped rather than written.
				for (IPacketFragment fragment : pfl.getFragments())
				{
					if (fragment.getLen() <= 0)
						continue;
					os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			int readLen=0;
			while(true)
			{
				// When the buffer is full it grows by BUFFERINCSIZE. For example, a 4096-byte
				// buffer holding 4096 bytes becomes 5120 bytes with 1024 free.
				int ol = sr.buffer.length-readLen;
				if (ol <= 0)
				{
					byte[] b = new byte[sr.buffer.length+BUFFERINCSIZE];
					System.arraycopy(sr.buffer, 0, b, 0, sr.buffer.length);
					sr.buffer = b;
					ol = sr.buffer.length-readLen;					
				}
				int nb = is.read(sr.buffer, readLen, ol);
				// The peer closed the connection before a complete response arrived, so the whole
				// exchange counts as failed.
				if (nb == -1)
				{
					sr = null;
					break;
				}
				// Until the header is found, parseHeader rescans from offset 0 over everything
				// read so far.
				readLen+=nb;
				// Check the header to determine length (keep-alive)
				if (!sr.gotHeader)
					parseHeader(sr, sr.buffer, 0,readLen, headerOnly);

				if (sr.gotHeader)
				{
					// Stops once header plus contentLength bytes have arrived, or right after the
					// header for header-only requests.
					if (readLen >= sr.size() || headerOnly)
						break;
				}
			}			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(55 * 41, "")+getConextPath()+JSON.concat("", 5 * 61)+e.toString());
			sr = null;
		}
		// A failed exchange leaves the stream position unknown, so the connection is dropped.
		if (sr == null)
		{
			close();
		}
		else
		if (!sr.keepAlive)
		{
			close();
		}
		return sr;
	}
	
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect=maxUsesBeforeReconnect;
	}
	public int getMaxRetries()
	{
		return maxRetries;
	}
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries=maxRetries;
	}
	public int getReadTimeout()
	{
		return readTimeout;
	}
	/**
	 * The read timeout is applied only in connect(), so a change affects the next connection, not
	 * an open one.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout=readTimeout;
	}
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}
	
	/**
	 * Controls whether getRequestPath prefixes host and port to the path in the request line.
	 */
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}
	
    public int getConnectionTimeout()
    {
    	return connectionTimeout;
    }
    /**
     * Used only by connect(), as the socket connect timeout in milliseconds.
     */
    public void setConnectionTimeout(int connectionTimeout)
    {
    	this.connectionTimeout=connectionTimeout;
    }
    public int getSendBufferSize()
    {
    	return sendBufferSize;
    }
    /**
     * Like the receive buffer size, this is applied to the socket only when connect() creates it.
     */
    public void setSendBufferSize(int sendBufferSize)
    {
    	this.sendBufferSize=sendBufferSize;
    }
    public int getReceiveBufferSize()
    {
    	return receiveBufferSize;
    }
    public void setReceiveBufferSize(int receiveBufferSize)
    {
    	this.receiveBufferSize=receiveBufferSize;
    }
    public String getUserAgent()
    {
    	return userAgent;
    }
    /**
     * When null, the request builders leave out the user-agent line.
     */
    public void setUserAgent(String userAgent)
    {
    	this.userAgent=userAgent;
    }
}
