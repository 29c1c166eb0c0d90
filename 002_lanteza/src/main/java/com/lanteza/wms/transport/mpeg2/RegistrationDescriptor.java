/*
 * Holds a registration descriptor: a 4-byte format identifier plus optional extra identification
 * bytes, decoded from a buffer and written back with tag 5. binarySize counts two header bytes,
 * four identifier bytes and any extra bytes, and toBin uses it for the length byte.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

import java.nio.ByteBuffer;

public class RegistrationDescriptor extends Descriptor 
{
	// Constants ------------------------------------------------------------------------
	
	public static final int REG_IDENTIFICATION_SCTE_SPLICE_FORMAT = 0x43554549;

	// Attributes -----------------------------------------------------------------------
	
	public int formatIdentifier = 0; 
	
	public byte[] additionalIdentificationData = null;

	// Constructor ----------------------------------------------------------------------
	
	public RegistrationDescriptor()
	{
		this.tag = 5; 
		this.length = 6;
	}
	
	/**
	 * @param buffer
	 */
	public RegistrationDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	// Methods --------------------------------------------------------------------------
	
	@Override
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// With fewer than 4 bytes left nothing is read and formatIdentifier stays 0.
		if (buffer.remaining() < 4)
			return;

		formatIdentifier = (int)buffer.getInt();
		
		if (length > 4)
		{
			// Extra bytes are capped by what the buffer holds; e.g. length 9 with 3 bytes left
			// copies 3, not 5.
			int additionalLength = Math.min(length - 4, buffer.remaining());
			additionalIdentificationData = new byte[additionalLength];
			buffer.get(additionalIdentificationData, 0, additionalLength);
		}
	}

	@Override
	public void toBin(ByteBuffer buf) 
	{
		buf.put((byte)5);
		// Length byte excludes tag and length; e.g. 3 extra bytes give size 9 and length 7.
		buf.put((byte)(binarySize() - 2));
		buf.putInt(formatIdentifier);
		
		if (additionalIdentificationData != null)
			buf.put(additionalIdentificationData);
	}
	
	@Override
	public int binarySize() 
	{
		int s = 6;
		
		if (additionalIdentificationData != null)
			s = s + additionalIdentificationData.length;
		
		return s;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.endsWith(89 - 36, ""), getShortClassName(), Integer.valueOf(tag)));
		
		try
		{
			// Shows the identifier's four bytes as text in the platform default charset, falling
			// back to hex if that throws.
			sb.append(" " + new String(ByteBuffer.allocate(4).putInt(formatIdentifier).array()));
		}
		catch(Exception e)
		{
			sb.append(Base64.endsWith(1086 / 190, "") + Integer.toHexString(formatIdentifier));
		}
		
		if (additionalIdentificationData != null)
			sb.append(DebugUtils.formatBytes(data, 0, data.length));

		sb.append(System.getProperty(Base64.endsWith(1677 / 250, "")));
		return sb.toString();
	}	
}
