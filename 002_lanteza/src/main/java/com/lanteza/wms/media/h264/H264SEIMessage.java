package com.lanteza.wms.media.h264;

/**
 * One SEI message of an H.264 SEI NAL unit: its payload type and a slice of a buffer that holds its payload.
 */
public class H264SEIMessage
{
	private int payloadType = 0;
	/**
	 * Holds the caller's array as given, so later changes to that array show here.
	 */
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private int payloadLen = 0;
	/**
	 * -1 when no SEI unit id has been assigned.
	 */
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this(payloadType, payloadBuffer, payloadOffset, payloadLen, -1);
	}

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen, int seiUnitID)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
		this.seiUnitID = seiUnitID;
	}

	/**
	 * Writes an SEI payload type or size value: one 0xFF byte for each full 255, then the rest.
	 * With a null buffer it only counts the bytes.
	 * @return the number of bytes
	 */
	public static int writeSEIValue(long value, byte[] buffer, int offset)
	{
		int count = 0;
		// Example: 300 writes 0xFF then 45, which is 2 bytes. 255 writes 0xFF then 0, also 2
		// bytes. 254 writes one byte.
		while (value >= 255)
		{
			if (buffer != null)
				buffer[offset + count] = (byte)0xff;
			count++;
			value -= 255;
		}
		if (buffer != null)
			buffer[offset + count] = (byte)value;
		count++;
		return count;
	}

	/**
	 * The size of this message once written: type and size values plus the payload
	 */
	public int getSize()
	{
		// Example: type 5 with a 20-byte payload gives 1 + 1 + 20 = 22.
		return writeSEIValue(payloadType, null, 0) + writeSEIValue(payloadLen, null, 0) + payloadLen;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
