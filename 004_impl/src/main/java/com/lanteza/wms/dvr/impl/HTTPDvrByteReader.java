/*
 * HTTP byte reader that issues one GET for a path and returns the response buffer together with
 * the header and content lengths. readDirect builds the request text in the inherited msgBuf and
 * tries sendRequest up to maxRetries times, reconnecting whenever the socket is not open. It
 * closes the connection after maxUsesBeforeReconnect calls. sendRequest writes the request and
 * reads until the header is parsed, then resizes the buffer for the announced content and keeps
 * reading until the response is complete.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String path)
	{
		// msgBuf is reused across requests, so it is cleared before the request line, host,
		// optional user agent and closing lines are appended in order.
		msgBuf.setLength(0);
		msgBuf.append(Base64.valueOf("",5) + getRequestPath(path, host, port) + FileChunk.lastIndexOf(611,"") + FileChunk.lastIndexOf(2365,""));
		msgBuf.append(FileChunk.lastIndexOf(4,"") + host + "" + port + FileChunk.lastIndexOf(5,""));
		if (userAgent != null)
			msgBuf.append(Base64.valueOf("",43) + userAgent + FileChunk.lastIndexOf(123,""));
		msgBuf.append(Base64.valueOf("",4));
		msgBuf.append(FileChunk.lastIndexOf(24,""));
		msgBuf.append(FileChunk.lastIndexOf(-80,""));
	}

	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult hbrr = null;
		this.reqPath = reqPath;

		getGetCommand(reqPath);

		byte msg[] = msgBuf.toString().getBytes();

		// Attempts stop at the first 2xx response that has a buffer. Other statuses or failed
		// sends move on to the next attempt, and once maxRetries attempts are used up the method
		// returns null.
		for (int attemptNo = 0; attemptNo < maxRetries; attemptNo++)
		{
			debugPrefix = Base64.valueOf("",5) + attemptNo + FileChunk.lastIndexOf(4,"");

			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				HTTPByteReader.SendResult sendResult = sendRequest(msg, 0, false);

				if (sendResult != null && sendResult.buffer != null)
				{
					if (sendResult.status >= 200 && sendResult.status < 300)
					{
						hbrr = new HTTPByteReaderResult();
						hbrr.buffer = sendResult.buffer;
						hbrr.contentLength = sendResult.contentLength;
						hbrr.headerLength = sendResult.headerLength;
					}
				}
				
				if (hbrr != null)
					break;
			}

		}

		// This counts once per call, whether or not the call succeeded. Example: starting from
		// zero with a limit of 5, the fifth call closes the socket, so the next call reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return hbrr;
	}
	
	public HTTPByteReader.SendResult sendRequest(byte[] msg, int startPos, boolean readAllData)
	{
		// With no socket, or if its streams can't be obtained, the method returns null without
		// closing anything.
		if (socket == null)
			return null;

		InputStream is = null;
		OutputStream os = null;

		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (os == null || is == null)
			return null;

		HTTPByteReader.SendResult sendResult = this.new SendResult();
		// The buffer starts at startPos plus 4096 bytes and grows by 1024 bytes whenever it fills
		// before the header is parsed.
		sendResult.buffer = new byte[startPos + 4096];

		try
		{
			os.write(msg);

			int totalCnt = 0;

			// The loop runs until the header is parsed and then, unless readAllData is set, until
			// totalCnt reaches the size the result reports.
			do
			{
				int readCapacity = sendResult.buffer.length - totalCnt;
				if (readCapacity <= 0)
				{
					byte[] tmpBuf = new byte[sendResult.buffer.length + 1024];
					System.arraycopy(sendResult.buffer, 0, tmpBuf, 0, sendResult.buffer.length);
					sendResult.buffer = tmpBuf;
					readCapacity = sendResult.buffer.length - totalCnt;
				}

				int cnt = is.read(sendResult.buffer, totalCnt, readCapacity);
				// End of stream before the response is complete counts as a failure: the result is
				// dropped and the connection is closed below.
				if (cnt == -1)
				{
					sendResult = null;
					break;
				}
				totalCnt += cnt;

				if (!sendResult.gotHeader)
				{
					this.parseHeader(sendResult, sendResult.buffer, 0, totalCnt, readAllData);
					if (sendResult.gotHeader)
					{
						// A negative content length, or one too large for an int-indexed array, is
						// rejected before anything is allocated.
						if (sendResult.contentLength < 0 || sendResult.contentLength > (long) (Integer.MAX_VALUE - cnt))
						{
							sendResult = null;
							break;
						}
						// The buffer is reallocated to the bytes of the current read plus the
						// announced content length, and those bytes are copied across.
						byte[] tmpBuf = new byte[cnt + (int) sendResult.contentLength];
						System.arraycopy(sendResult.buffer, 0, tmpBuf, 0, cnt);
						sendResult.buffer = tmpBuf;
						readCapacity = sendResult.buffer.length - totalCnt;
					}
				}

			} while (!sendResult.gotHeader || (totalCnt < sendResult.size() && !readAllData));
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("",4) + getConextPath() + Base64.valueOf("",158) + e.toString());
			sendResult = null;
		}

		// Any failure closes the connection, and so does a successful response without keep-alive,
		// so the next readDirect reconnects.
		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
			close();

		return sendResult;
	}


}
