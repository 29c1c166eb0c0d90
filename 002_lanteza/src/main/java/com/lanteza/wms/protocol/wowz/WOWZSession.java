package com.lanteza.wms.protocol.wowz;

import java.io.IOException;
import java.io.OutputStream;

// WOWZ framing of an RTMP connection: each message goes whole, behind one header of
// HEADER_SIZE bytes (flags, chunk id, type, size, stream id, timecode; big-endian), not chunked
public class WOWZSession
{
	public static final int HEADER_SIZE = 20;

	private int version = 0;
	private int mode = 0;

	public WOWZSession(int version, int mode)
	{
		this.version = version;
		this.mode = mode;
	}

	public int getVersion()
	{
		return version;
	}

	public int getMode()
	{
		return mode;
	}

	public int getHeaderSize(byte flags)
	{
		return HEADER_SIZE;
	}

	public WOWZHeader parseHeader(byte[] data, int offset, int len)
	{
		if (len < HEADER_SIZE)
			return null;
		WOWZHeader header = new WOWZHeader();
		header.flags = data[offset];
		header.cid = readInt(data, offset + 1, 2);
		header.type = data[offset + 3] & 0xFF;
		header.size = readInt(data, offset + 4, 4);
		header.src = readInt(data, offset + 8, 4);
		header.timecode = ((long)readInt(data, offset + 12, 4) << 32) | (readInt(data, offset + 16, 4) & 0xFFFFFFFFL);
		header.isTimecodeAbs = (header.flags & WOWZHeader.FLAG_TIMECODEABS) != 0;
		header.isProtocol = (header.flags & WOWZHeader.FLAG_PROTOCOL) != 0;
		return header;
	}

	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		byte[] buf = new byte[HEADER_SIZE];
		buf[0] = header.flags;
		writeInt(buf, 1, 2, header.cid);
		buf[3] = (byte)header.type;
		writeInt(buf, 4, 4, header.size);
		writeInt(buf, 8, 4, header.src);
		writeInt(buf, 12, 4, (int)(header.timecode >>> 32));
		writeInt(buf, 16, 4, (int)header.timecode);
		out.write(buf);
		return HEADER_SIZE;
	}

	// a message is delimited by its header alone: nothing goes before or after it
	public int sendStart(OutputStream out)
	{
		return 0;
	}

	public int sendStop(OutputStream out)
	{
		return 0;
	}

	// re-frames one RTMP message that is already chunked with a type 0 header (12 bytes)
	public int wrapWrite(OutputStream out, byte[] data, int offset, int len) throws IOException
	{
		if (len < 12 || (data[offset] & 0xC0) != 0)
			return 0;
		WOWZHeader header = new WOWZHeader();
		header.cid = data[offset] & 0x3F;
		header.timecode = readInt(data, offset + 1, 3);
		header.size = readInt(data, offset + 4, 3);
		header.type = data[offset + 7] & 0xFF;
		header.src = (data[offset + 8] & 0xFF) | (data[offset + 9] & 0xFF) << 8 | (data[offset + 10] & 0xFF) << 16 | (data[offset + 11] & 0xFF) << 24;
		header.isTimecodeAbs = true;
		header.updateFlags();
		int bodyLen = Math.min(header.size, len - 12);
		int bytesOut = writeHeader(out, header);
		out.write(data, offset + 12, bodyLen);
		return bytesOut + bodyLen;
	}

	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		if (header.size < 0 || header.cid < 0)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "invalid header: cid " + header.cid + " size " + header.size);
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, null);
	}

	// protocol messages carry session control, none of which changes the session yet
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, null);
	}

	private static int readInt(byte[] data, int offset, int len)
	{
		int v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (data[offset + i] & 0xFF);
		return v;
	}

	private static void writeInt(byte[] buf, int offset, int len, int v)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)v;
			v >>>= 8;
		}
	}
}
