/*
 * Decodes and encodes an MPEG-2 video stream descriptor (tag 2). Its first byte packs a
 * multiple-frame-rate bit, a four-bit frame rate code and the MPEG-1-only, constrained-parameter
 * and still-picture bits. Two optional bytes may follow: a profile/level byte, then a byte with a
 * two-bit chroma format and a frame-rate-extension bit. decodeDescriptorData fills the public
 * fields from a buffer, toBin writes them back in the same bit layout, and toString renders them
 * as text.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	/**
	 * Codes matched by toString against the four-bit frame rate field; any other value of that
	 * field prints as a plain number.
	 */
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;
	
	public boolean multipleFrameRate = false;
	/**
	 * Stays -1 until decoded; after decoding it holds 0 to 15, because only four bits are read.
	 */
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	
	/**
	 * These keep -1/false unless the optional bytes are present when decoding.
	 */
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;

	public VideoStreamDescriptor()
	{
		this.tag = 2;
		this.length = 5;
	}

	public VideoStreamDescriptor(ByteBuffer dataBuffer)
	{
		super(dataBuffer);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer dataBuffer)
	{
		// Masking with 0xFF turns the signed byte into 0..255 before the bit tests.
		int temp = dataBuffer.get() & 0xFF;
		
		multipleFrameRate = (temp & 0x80) == 0x80;
		// Example: byte 0x9A (1001 1010) gives multipleFrameRate true, (0x18 >> 3) = 3
		// (FRAME_RATE_25), mpeg1Only false, constrainedParameter true, stillPicture false.
		frameRateCode = ((temp & 0x78) >> 3);
		mpeg1Only = (temp & 0x04) == 0x04;
		constrainedParameter = (temp & 0x02) == 0x02;
		stillPicture = (temp & 0x01) == 0x01;

		// The two extra bytes are read when mpeg1Only is set or when the declared length exceeds
		// 1, so a longer descriptor is read fully even without the flag.
		if (mpeg1Only || length > 1)
		{
			mpeg1ProfileLevel = dataBuffer.get() & 0xFF;
			temp = dataBuffer.get() & 0xFF;
			// Chroma format comes from the top two bits and the extension flag from bit 5; the low
			// five bits are ignored.
			mpeg1ChromaFormat = ((temp & 0xC0) >> 6);
			mpeg1FrameRateExt = (temp & 0x20) == 0x20;
		}
	}

	@Override
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)tag);
		// The length byte excludes the tag and length bytes themselves: 5 - 2 = 3.
		bb.put((byte)(binarySize() - 2));

		byte b = 0;
		if(multipleFrameRate)
			b |= 0x80;
		// The code is shifted into bits 3 to 6, and the mask keeps only its low four bits, so a
		// code of 17 is written as 1.
		b |= ((frameRateCode << 3) & 0x78);

		if(mpeg1Only)
			b |= 0x04;
		
		if(constrainedParameter)
			b |= 0x02;

		if(stillPicture)
			b |= 0x01;
		
		bb.put(b);
		
		b = 0;
		// Without mpeg1Only no profile byte is written, and only a single zero byte follows the
		// flag byte.
		if(mpeg1Only)
		{
			bb.put((byte)mpeg1ProfileLevel);
			
			b |= ((mpeg1ChromaFormat << 6) & 0xC0);
			
			if(mpeg1FrameRateExt)
				b |= 0x20;
		}
		
		bb.put(b);
	}

	@Override
	public int binarySize()
	{
		return 5;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The line starts with the class name and tag, adds the frame rate, then MPEG-1 details
		// and flags, and ends with the value of a system property.
		sb.append(String.format(Base64.endsWith(106 - 4, ""), getShortClassName(), tag));
		// When several frame rates are flagged, the frame rate code is not printed.
		if(multipleFrameRate)
			sb.append(JSON.concat("", -43 - 40));
		else
			switch(frameRateCode)
			{
				case FRAME_RATE_23_976:
					sb.append(Base64.endsWith(52 - 10, ""));
					break;
				case FRAME_RATE_24:
					sb.append(JSON.concat("", 90 + 113));
					break;
				case FRAME_RATE_25:
					sb.append(JSON.concat("", -15 - 26));
					break;
				case FRAME_RATE_29_97:
					sb.append(Base64.endsWith(77 - 37, ""));
					break;
				case FRAME_RATE_30:
					sb.append(JSON.concat("", 31 - 21));
					break;
				case FRAME_RATE_50:
					sb.append(Base64.endsWith(219 / 66, ""));
					break;
				case FRAME_RATE_59_94:
					sb.append(Base64.endsWith(125 + 58, ""));
					break;
				case FRAME_RATE_60:
					sb.append(Base64.endsWith(9 - 57, ""));
					break;
				default:
					sb.append(String.format(JSON.concat("", 19 * 61), frameRateCode));
					break;
			}

		if(mpeg1Only)
		{
			sb.append(Base64.endsWith(1141 / 242, ""));
			sb.append(String.format(Base64.endsWith(-47 - 35, ""), mpeg1ProfileLevel));
			sb.append(String.format(Base64.endsWith(5 - -34, ""), mpeg1ChromaFormat));
			if(mpeg1FrameRateExt)
				sb.append(JSON.concat("", 59 * 17));
			sb.append("");
		}

		if(constrainedParameter)
			sb.append(Base64.endsWith(-3 - -27, ""));

		if(stillPicture)
			sb.append(JSON.concat("", 44 - -39));

		sb.append(System.getProperty(Base64.endsWith(503 / 85, "")));
		
		return sb.toString();
	}
}
