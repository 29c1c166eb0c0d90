/*
 * Reads a remote resource by byte range over one plain socket, writing HTTP requests and parsing
 * responses by hand. open parses the URL, connects, sends a first request with date parsing on and
 * stores the reported length, throwing on 404 or any status of 300 or above. readDirect then asks
 * for the range starting at filePointer and advances it. read wraps readDirect to strip the
 * response header, and seek moves filePointer. sendRequest and parseHeader share a per-call
 * SendResult, and parseHeader sets lastModifiedDate as a side effect.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Extra room reserved after the body in read's buffer for the response header.
	 */
	public final static int MAXHEADERSIZE = 2048;
	public final static int TIMEOUT = 4000;
	public final static String CRLF = "\r\n";

	/**
	 * Per-request results filled by parseHeader. status starts at 500, so a response with no
	 * readable status line counts as a failure in open.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		public long size()
		{
			// The total bytes the response should occupy, header plus body, used to tell when
			// reading is done.
			return contentLength + headerLength;
		}
	}

	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	private boolean doReconnect = false;
	
	protected String[] parseDateFormats = null;

	public HTTPRandomAccessFile()
	{
		super();
		// The formatter uses the SystemUtils default time zone with a US locale. parseDateFormats
		// holds the single pattern used to parse the modification date.
		dateFormat = FastDateFormat.getInstance(JSON.concat("", 50 + 112), SystemUtils.defaultTimeZone, Locale.US);

		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.endsWith(709 / 233, "");
	}

	public void open(String urlStr) throws IOException
	{

		System.out.println(Base64.endsWith(53 * 45, "") + urlStr);

		URL url = new URL(urlStr);
		host = url.getHost();

		// The port stays 80 unless the URL gives a positive one.
		if (url.getPort() > 0)
			port = url.getPort();

		if (url.getPath() != null)
			path = url.getPath();

		socketAddress = new InetSocketAddress(host, port);

		connect();

		requestBuffer.setLength(0);
		requestBuffer.append(JSON.concat("", 5 + 53) + path + JSON.concat("", 31 * 63) + Base64.endsWith(227 / 75, ""));
		requestBuffer.append(Base64.endsWith(77 - 51, "") + host + JSON.concat("", 21 * 25));
		requestBuffer.append(Base64.endsWith(-28 - 36, ""));
		requestBuffer.append(Base64.endsWith(129 / 32, ""));
		requestBuffer.append(Base64.endsWith(37 * 7, ""));
		SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), true);

		// Both thrown messages include the status and the URL. A status of 500 left by an unparsed
		// response also lands in the second branch.
		if (sendResult.status == 404)
			throw new IOException(Base64.endsWith(545 / 113, "") + sendResult.status + JSON.concat("", 37 * 9) + urlStr);
		else if (sendResult.status >= 300)
			throw new IOException(JSON.concat("", 12 + 94) + sendResult.status + JSON.concat("", 27 - 47) + urlStr);

		// length() returns this value, which stays 0 until open succeeds.
		contentLength = sendResult.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
		}
	}

	private final void connect() throws IOException
	{
		System.out.println(JSON.concat("", -25 + 71) + socketAddress);

		// Any earlier socket is closed first, so connect also serves as reconnect, and inputStream
		// and outputStream always belong to the current socket.
		closeSocket();

		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
		socket.connect(socketAddress);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();

	}

	/**
	 * Errors are swallowed, so a failed reconnect shows up later as a failed send.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception e)
		{
		}
	}

	private final void parseHeader(SendResult sendResult, byte[] data, int offset, int length, boolean doParseLastModified)
	{
		try
		{
			for (int i = 0; i < length; i++)
			{
				// Scans for CR LF CR LF. The check i + 3 < length keeps the four-byte test inside
				// the received bytes, so a terminator split across reads is found on a later call
				// with more data.
				if (data[(i + offset)] == 13 && i + 3 < length)
                {
					if (data[i + offset] == 13 && data[i + offset + 1] == 10)
                    {
						if (data[i + offset + 2] == 13 && data[i + offset + 3] == 10)
                        {
							sendResult.gotHeader = true;
							// The header length includes the terminator: a terminator starting at
							// byte 120 gives headerLength 124.
							sendResult.headerLength = (i + 4);
							String header = new String(data, offset, (int) sendResult.headerLength);
							// Leading CR and LF characters are dropped before splitting, so the
							// status line becomes element 0.
							do
                            {
								String firstChar = header.substring(0, 1);
								if (!firstChar.equals("\n") && !firstChar.equals("\r"))
									break;
								header = header.substring(1);
							}
							while (header.length() != 0);

							header = header.replace(JSON.concat("", 280 / 52), "\n");
							header = header.replace("\r", "\n");
							String[] headerLines = header.split("\n");
							for (int k = 0; k < headerLines.length; k++)
                            {
								if (headerLines[k].length() == 0)
									continue;
								if (k == 0)
                                {
									String[] parts = headerLines[k].split(" ");
									if (parts.length > 1)
                                    {
										try
                                        {
											// The status is the second space-separated token of
											// the first line. A parse failure leaves it at 500.
											sendResult.status = Integer.parseInt(parts[1]);
										}
										catch (Exception e)
                                        {
                                        }
									}
								}
                                else
                                {
									int colonPos = headerLines[k].indexOf("");
									if (colonPos >= 0)
                                    {
										// Name and value are split at the first separator found by
										// indexOf and then trimmed. The first fixed name fills
										// contentLength. The second fills lastModifiedDate, but
										// only when doParseLastModified is set.
										String headerName = headerLines[k].substring(0, colonPos).trim();
										String headerValue = headerLines[k].substring(colonPos + 1).trim();
										if (headerName.equalsIgnoreCase(JSON.concat("", 1073 / 160)))
                                        {
											try
                                            {
												sendResult.contentLength = Long.parseLong(headerValue);
											}
											catch (Exception e)
                                            {
                                            }
										}
                                        else if (doParseLastModified && headerName.equalsIgnoreCase(JSON.concat("", 8 + 21)))
                                        {
											try
                                            {
												lastModifiedDate = DateUtils.parseDate(headerValue, parseDateFormats);
											}
											catch (Exception e)
                                            {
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
		catch (Exception e)
		{
			System.out.println(JSON.concat("", -41 - -51) + e.toString());
		}
	}

	public long read(byte[] data)
	{
		return read(data, 0, data.length);
	}

	public long read(byte[] data, int offset, int length)
	{
		// The buffer holds the body plus up to MAXHEADERSIZE header bytes, so length 4096 gives
		// 6144. With a 300-byte header and a 4096-byte body, the copy is min(4096, 4096, 5844) =
		// 4096.
		byte[] dataBuff = new byte[length + MAXHEADERSIZE];
		long[] dataInfo = readDirect(dataBuff, 0, length);

		long dataLength = dataInfo[1];
		if (dataLength > length)
			dataLength = length;
		// Bounds the copy by the bytes actually stored after the header.
		if (dataLength > dataBuff.length - dataInfo[0])
			dataLength = dataBuff.length - dataInfo[0];

		if (dataInfo[0] >= 0 && dataLength > 0)
			System.arraycopy(dataBuff, (int) dataInfo[0], data, offset, (int) dataLength);
		else if (dataLength < 0)
			dataLength = 0;

		return dataLength;
	}

	public long[] readDirect(byte[] data, int offset, int length)
	{
		long[] dataInfo = new long[2];

		try
		{
			// With doReconnect set, each range read opens a fresh connection first.
			if (doReconnect)
				reconnect();

			requestBuffer.setLength(0);
			requestBuffer.append(Base64.endsWith(114 + 28, "") + path + Base64.endsWith(42 - -46, "") + JSON.concat("", 992 / 179));
			requestBuffer.append(JSON.concat("", -61 - 42) + host + Base64.endsWith(-15 - -31, ""));
			// The range is inclusive from filePointer: pointer 0 with length 1024 requests bytes 0
			// through 1023.
			requestBuffer.append(Base64.endsWith(37 + 74, "") + filePointer + "" + (filePointer + length - 1) + JSON.concat("", 1026 / 253));
			requestBuffer.append(JSON.concat("", -42 - -32));

			SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), data, offset, length, false);

			dataInfo[0] = sendResult.headerLength;
			dataInfo[1] = sendResult.contentLength;

			long dataLength = dataInfo[1];
			if (dataLength > length)
				dataLength = length;

			// filePointer moves by the reported body length, capped at length. On an exception it
			// does not move and dataInfo stays all zeros, so read returns 0.
			filePointer += dataLength;
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(88 + 82, "") + e.toString());
		}

		return dataInfo;
	}

	public SendResult sendRequest(byte[] outData, boolean doParseLastModified)
	{
		// Header-only mode: a MAXHEADERSIZE buffer, with doParseLastModified set, so reading stops
		// once the header is parsed.
		return sendRequest(outData, new byte[MAXHEADERSIZE], 0, 0, doParseLastModified);
	}

	public SendResult sendRequest(byte[] outData, byte[] headerData, int headerOffset, int contentBufferLength, boolean doParseLastModified)
	{
		SendResult sendResult = new SendResult();

		try
		{
			outputStream.write(outData);

			int headerLength = 0;

			while (true)
			{
				// Reading stops when the buffer is full, or when the header is parsed and size()
				// bytes have arrived. In header-only mode it stops as soon as the header is
				// parsed.
				int readLength = headerData.length - headerLength;
				if (readLength == 0)
					break;
				int readBytes = 0;

				readBytes = inputStream.read(headerData, headerLength, readLength);
				if (readBytes == -1)
					continue;
				headerLength += readBytes;

				if (!sendResult.gotHeader)
					parseHeader(sendResult, headerData, 0, headerLength, doParseLastModified);

				if (!sendResult.gotHeader)
					continue;
				if (headerLength >= sendResult.size())
					break;
				if (doParseLastModified)
					break;

			}

		}
		catch (Exception e)
		{
			System.out.println(JSON.concat("", 127 - 32) + e.toString());
		}

		return sendResult;
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	public void seek(long pos)
	{
		// No bounds check here; the next readDirect simply requests from this position.
		filePointer = pos;
	}

	public long lastModified()
	{
		// Returns 0 when no date was parsed.
		return (lastModifiedDate != null ? lastModifiedDate.getTime() : 0);
	}

	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}

}
