/*
 * A message is built either as a list of AMF values or as raw bytes, and once any bytes exist they
 * replace the body in the payload. The type defaults to the function type. For a client with
 * object encoding 3, getType switches it to the AMF3 function type, unless setType was called,
 * bytes were added or AMF0 is forced. write builds the full chunked message in memory, sends it
 * with one call, and records size, type, source and timecode on the AMFObj.
 */
package com.lanteza.wms.response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

// one outgoing RTMP message (a command, data or raw bytes) and its writing as RTMP chunks
public class ResponseFunction
{
	/**
	 * When true, ResponseFunctions.output stops after writing this message, and the rest stay
	 * queued.
	 */
	public boolean doBreak = false;

	/**
	 * Taken from the client, or 0 when there is none. The value 3 selects the AMF3 types.
	 */
	private int objectEncoding = 0;
	/**
	 * When set, its id is the chunk stream id and write updates it. Otherwise retAMFNumber is the
	 * id.
	 */
	private AMFObj amfObj = null;
	private int retAMFNumber = 3;
	private int type = IVHost.CONTENTTYPE_FUNCTION0;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private boolean typeSet = false;
	private AMFDataList body = new AMFDataList();
	/**
	 * Raw payload. Once it is non-null, it is sent instead of body.
	 */
	private ByteArrayOutputStream bytes = null;

	public ResponseFunction(IClient client)
	{
		this(client, null);
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.objectEncoding = client == null ? 0 : client.getObjectEncoding();
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream == null ? null : stream.getClient(), amfObj);
	}

	/**
	 * Name, transaction id, then an empty AMFDataItem as the third value. The type is left unset
	 * so getType picks it by encoding.
	 */
	public void createDefaultMessage(String name, double transactionId)
	{
		body = new AMFDataList();
		body.add(name);
		body.add(transactionId);
		body.add(new AMFDataItem());
	}

	public void createPlayStatusMessage(String name)
	{
		createDataMessage(name);
	}

	public void createSeekMessage(String name)
	{
		createDataMessage(name);
	}

	private void createDataMessage(String name)
	{
		body = new AMFDataList();
		body.add(name);
		// The type is fixed here, so forceAMF0 only takes effect if it is set before this call.
		setType(objectEncoding == 3 && !forceAMF0 ? IVHost.CONTENTTYPE_DATA3 : IVHost.CONTENTTYPE_DATA0);
	}

	public void createSOMessage(byte[] data, int objectEncoding)
	{
		// Uses the encoding passed in, not the client's.
		setType(objectEncoding == 3 ? IVHost.CONTENTTYPE_SHAREDOBJECTS3 : IVHost.CONTENTTYPE_SHAREDOBJECTS0);
		addBytes(data);
	}

	public void createBroadcastMessage(ByteBuffer data)
	{
		byte[] b = new byte[data.remaining()];
		// duplicate() copies the remaining bytes without moving the caller's buffer position. No
		// type is set, so the message keeps the default type unless setType is called.
		data.duplicate().get(b);
		addBytes(b);
	}

	public void addBody(AMFData data)
	{
		body.add(data == null ? new AMFDataItem() : data);
	}

	public void setBody(int index, AMFData data)
	{
		// Pads with empty items so index exists. For example, index 3 on a one-item body adds
		// three items and then replaces the last one.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public void addBytes(byte[] data)
	{
		if (bytes == null)
			bytes = new ByteArrayOutputStream();
		bytes.write(data, 0, data.length);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
		this.typeSet = true;
	}

	public int getType()
	{
		// For example, encoding 3, no bytes, no setType and no forcing gives
		// CONTENTTYPE_FUNCTION3. Calling setForceAMF0(true) gives the default type instead.
		if (!typeSet && bytes == null && objectEncoding == 3 && !forceAMF0)
			return IVHost.CONTENTTYPE_FUNCTION3;
		return type;
	}

	// the message payload: raw bytes, or the AMF body (AMF3 commands and data start with a 0 byte and switch per value)
	public byte[] getPayload()
	{
		if (bytes != null)
			return bytes.toByteArray();
		int t = getType();
		boolean amf3 = t == IVHost.CONTENTTYPE_FUNCTION3 || t == IVHost.CONTENTTYPE_DATA3;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		if (amf3)
			bos.write(0);
		// The context starts at encoding 0, and AMF3 messages set target encoding 3 on it.
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (amf3)
			context.setTargetEncoding(3);
		body.serialize(out, context);
		return bos.toByteArray();
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	// writes the message as RTMP chunks: a full (type 0) header, then a one-byte header before each further chunk
	public int write(OutputStream out, boolean absolute, int chunkSize)
	{
		try
		{
			byte[] payload = getPayload();
			// The chunk stream id comes from amfObj when there is one, otherwise from retAMFNumber
			// (3 by default).
			int csid = amfObj != null ? amfObj.getId() : retAMFNumber;
			int t = getType();
			ByteArrayOutputStream bos = new ByteArrayOutputStream(payload.length + 32);
			writeBasicHeader(bos, 0, csid);
			long tc = timecode;
			// A timecode of 0xffffff or more does not fit 3 bytes. The field then holds 0xffffff
			// and the full value follows as 4 bytes, including after each later chunk header.
			boolean extended = tc >= 0xffffff;
			write3(bos, extended ? 0xffffff : (int) tc);
			write3(bos, payload.length);
			bos.write(t);
			// The message stream id is written low byte first, unlike the other header fields.
			bos.write(src & 0xff);
			bos.write((src >> 8) & 0xff);
			bos.write((src >> 16) & 0xff);
			bos.write((src >> 24) & 0xff);
			if (extended)
				write4(bos, tc);
			// A chunk size of 0 or less falls back to 128. For example, a 300 byte payload goes
			// out as 128, 128 and 44 bytes, each of the last two after a one-byte header. An empty
			// payload writes only the header.
			int chunk = chunkSize > 0 ? chunkSize : 128;
			for (int pos = 0; pos < payload.length; pos += chunk)
			{
				if (pos > 0)
				{
					writeBasicHeader(bos, 3, csid);
					if (extended)
						write4(bos, tc);
				}
				bos.write(payload, pos, Math.min(chunk, payload.length - pos));
			}
			if (amfObj != null)
			{
				amfObj.setSize(payload.length);
				amfObj.setType(t);
				amfObj.setSrc(src);
				amfObj.setTimecode(tc);
				amfObj.setAbsTimecodeLong(tc);
				amfObj.setNew(false);
			}
			byte[] data = bos.toByteArray();
			out.write(data);
			return data.length;
		}
		catch (IOException e)
		{
			// On an IOException, 0 is returned and the exception is not passed on.
			return 0;
		}
	}

	/**
	 * Ids below 64 fit in the first byte. Ids 64 to 319 use a 0 byte, then id minus 64. Higher ids
	 * use 1, then id minus 64 as two bytes, low byte first. For example, 100 gives 36, and 400
	 * gives 0x50 then 0x01.
	 */
	private static void writeBasicHeader(ByteArrayOutputStream bos, int fmt, int csid)
	{
		if (csid < 64)
			bos.write((fmt << 6) | csid);
		else if (csid < 320)
		{
			bos.write(fmt << 6);
			bos.write(csid - 64);
		}
		else
		{
			bos.write((fmt << 6) | 1);
			bos.write((csid - 64) & 0xff);
			bos.write((csid - 64) >> 8);
		}
	}

	/**
	 * Writes the low 24 bits, most significant byte first.
	 */
	private static void write3(ByteArrayOutputStream bos, int v)
	{
		bos.write((v >> 16) & 0xff);
		bos.write((v >> 8) & 0xff);
		bos.write(v & 0xff);
	}

	private static void write4(ByteArrayOutputStream bos, long v)
	{
		bos.write((int) (v >> 24) & 0xff);
		bos.write((int) (v >> 16) & 0xff);
		bos.write((int) (v >> 8) & 0xff);
		bos.write((int) v & 0xff);
	}
}
