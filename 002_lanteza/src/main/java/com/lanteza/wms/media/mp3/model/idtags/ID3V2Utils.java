package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 sync-safe integers: 7 bits in each byte, the high bit always zero.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] data, int offset, int len)
	{
		int value = 0;
		for(int i=0; i<len; i++)
			value = (value << 7) | (data[offset + i] & 0x7f);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] data, int offset, int len)
	{
		for(int i=len-1; i>=0; i--)
		{
			// Any bits above 7 × len are dropped.
			data[offset + i] = (byte) (value & 0x7f);
			value >>= 7;
		}
	}
}
