package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers of the HDS fragment and bootstrap writers
 */
public class SanJoseUtilities
{
	/**
	 * Size of a null terminated string in a bootstrap info (abst) box
	 */
	public static int getABSTStringLength(String str)
	{
		// The +1 is for the terminating zero byte. A null string takes that 1 byte alone. The
		// length uses the platform default charset.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * The packet of a holder as an FLV tag: 11 byte tag header, payload, 4 byte previous tag size
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder == null ? null : holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		int dataSize = packet.getSize();
		long timecode = holder.getTimecode();
		// An 11 byte tag header comes first, then the payload, then a 4 byte previous tag size.
		byte[] block = new byte[11 + dataSize + 4];
		block[0] = (byte)holder.getType();
		block[1] = (byte)(dataSize >> 16);
		block[2] = (byte)(dataSize >> 8);
		block[3] = (byte)dataSize;
		// FLV stores the low 24 bits of the timecode first and the top 8 bits in byte 7. Bytes 8
		// to 10 stay zero.
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		System.arraycopy(packet.getData(), 0, block, 11, dataSize);
		// The previous tag size covers header and payload. For example, 100 payload bytes give
		// 111.
		int tagSize = 11 + dataSize;
		block[11 + dataSize] = (byte)(tagSize >> 24);
		block[12 + dataSize] = (byte)(tagSize >> 16);
		block[13 + dataSize] = (byte)(tagSize >> 8);
		block[14 + dataSize] = (byte)tagSize;
		return block;
	}
}
