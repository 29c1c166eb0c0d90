/*
 * Models a one-byte descriptor with tag 0x8A that carries a cue stream type. The class decodes the
 * type from a buffer, writes it back as tag, length and value, and describes it as text.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	/**
	 * The five known cue stream type codes, 0 through 4. toString gives each its own label and
	 * formats any other value as a number.
	 */
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 1;
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 2;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 3;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 4;
	public int cueStreamType;
	
	public CUEIdentifierDescriptor()
	{
		super();
		tag = 0x8A;
		length = 1;
		// A fresh descriptor has type -1, which is not one of the known codes, so toString prints
		// it through the default numeric branch.
		cueStreamType = -1;
	}
	
	public CUEIdentifierDescriptor(ByteBuffer sits)
	{
		super(sits);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer sits)
	{
		// ByteBuffer.get returns a signed byte, so stored values range from -128 to 127.
		cueStreamType = sits.get();
	}
	
	@Override
	public void toBin(ByteBuffer bb)
	{
		// Always writes exactly three bytes, tag, length 1 and the type cast to a byte, which
		// matches the 3 returned by binarySize.
		bb.put((byte)0x8A);
		bb.put((byte)0x01);
		bb.put((byte)this.cueStreamType);
	}

	@Override
	public int binarySize()
	{
		return 3;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(String.format(JSON.concat("", 37 * 53), getShortClassName(), tag));
		switch (cueStreamType)
		{
		case CUE_STREAM_TYPE_ALL_COMMANDS:
			sb.append(Base64.endsWith(25 + 88, ""));
			break;
		case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
			sb.append(Base64.endsWith(56 - -10, ""));
			break;
		case CUE_STREAM_TYPE_SEGMENTATION:
			sb.append(JSON.concat("", 440 / 104));
			break;
		case CUE_STREAM_TYPE_TIERED_SPLICING:
			sb.append(Base64.endsWith(6 + 57, ""));
			break;
		case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
			sb.append(Base64.endsWith(240 / 55, ""));
			break;
		default:
			if (cueStreamType<=127)
				sb.append(String.format(JSON.concat("", 922 / 179), cueStreamType));
			else
				sb.append(String.format(JSON.concat("", 978 / 253), cueStreamType));
			break;
		}
		// Ends the text with a system property looked up by a key taken from Base64.endsWith.
		sb.append(System.getProperty(Base64.endsWith(101 - 100, "")));
		return sb.toString();
	}	
}
