/*
 * Scans a buffer for chunked framing. Each chunk is a hexadecimal size line ended by CR LF,
 * followed by that many data bytes and another CR LF, and a size of zero ends the stream.
 * skipBytes carries the data still to skip from one processBytes call to the next, so a chunk may
 * span buffers.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int		PROCESS_MSG_COMPLETE	= 0;
	public static final int		PROCESS_MSG_CONTINUE	= 1;
	public static final int		PROCESS_MSG_NEEDDATA	= 2;
	public static final int		PROCESS_MSG_PROBLEM		= 3;

	public int					skipBytes				= 0;

	public RtmpChunkedInfo()
	{
	}

	/**
	 * Reads with absolute get from the given position up to the limit without moving the buffer.
	 * Example: for "5\r\nhello\r\n0\r\n\r\n", the size line sets skipBytes to 5 + 2 = 7 and the
	 * skip lands on index 10. The zero size line then finds its final CR LF at index 13, giving
	 * PROCESS_MSG_COMPLETE.
	 */
	public int processBytes(ByteBuffer itBuffer, int position)
	{
		int result = PROCESS_MSG_CONTINUE;

		int limit = itBuffer.limit();
		int idx = position;
		int startSkipBytes = skipBytes;

		while (idx < limit)
		{
			if (skipBytes > 0)
			{
				// Skipping is capped at the buffered bytes. With skipBytes 7 and only 4 bytes
				// left, 3 stay pending and the call returns PROCESS_MSG_CONTINUE.
				int readBytes = skipBytes;
				if (readBytes > limit - idx)
					readBytes = limit - idx;
				skipBytes -= readBytes;
				idx += readBytes;
			}

			if (idx >= limit)
				break;

			boolean endOfLineBreakFound = false;

			if (skipBytes <= 0)
			{
				for (int i = idx; i < limit - 1; i++)
				{
					if (itBuffer.get(i + 0) == 0x0d && itBuffer.get(i + 1) == 0x0a)
					{
						if (i > idx)
						{
							byte[] data = new byte[i - idx];
							for (int j = 0; j < data.length; j++)
								data[j] = itBuffer.get(idx + j);

							int dataLength = -1;
							String dataStr = "";

							try
							{
								dataStr = new String(data);
								int iExtensions = dataStr.indexOf("");
								if (iExtensions > 0)
								{
									dataStr = dataStr.substring(0, iExtensions);
								}
								// Non-hex text throws and is reported as a problem. A leading
								// minus still parses, so "-1" reaches the negative branch.
								dataLength = Integer.parseInt(dataStr, 16);
							}
							catch (Exception e)
							{
								dataLength = -1;
								idx = i + 2;
								endOfLineBreakFound = true;
								result = PROCESS_MSG_PROBLEM;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.endsWith(32+12, "") + dataStr);
								break;
							}

							if (dataLength == 0)
							{
								// scanning resumes after the terminating line break
								int j = i + 1;
								for (; j < limit - 1; j++)
								{
									if (itBuffer.get(j + 0) == 0x0d && itBuffer.get(j + 1) == 0x0a)
									{
										result = PROCESS_MSG_COMPLETE;
										idx = j + 2;
										endOfLineBreakFound = true;
										break;
									}
								}
								i = j;
								continue;
							}
							else if (dataLength >= 0)
							{
								idx = i + 2;
								endOfLineBreakFound = true;
								skipBytes = dataLength + 2;
								break;
							}
							else
							{
								idx = i + 2;
								endOfLineBreakFound = true;
								result = PROCESS_MSG_PROBLEM;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.endsWith(-25 - -16, "") + dataStr);
								break;
							}
						}
						else
						{
							// zero length count
							idx = i + 2;
							endOfLineBreakFound = true;
							result = PROCESS_MSG_PROBLEM;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.concat("", 38-15));
							break;
						}
					}
				}
			
				if (!endOfLineBreakFound)
				{
					result = PROCESS_MSG_NEEDDATA;
					break;
				}
				
				if(result == PROCESS_MSG_COMPLETE || result == PROCESS_MSG_PROBLEM)
					break;
			}
			
			if(idx >= limit)
				break;
			
		}

		// Undoes any skipping done in this call, so scanning again from the same position repeats
		// it with the same state.
		if (result == PROCESS_MSG_NEEDDATA)
			skipBytes = startSkipBytes;

		return result;
	}

}
