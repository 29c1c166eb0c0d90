/*
 * Models a one-byte descriptor with tag 0x52 that carries a component tag. The value is read
 * unsigned (0-255) and written back as tag, length 1 and value, three bytes to match binarySize. A
 * fresh instance starts with component tag -1, and toString formats the class name, tag, component
 * tag and a system property into one line.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;
	
	public StreamIdentifierDescriptor()
	{
		super();
		tag = 0x52;
		length = 1;
		componentTag = -1;
	}
	
	public StreamIdentifierDescriptor(ByteBuffer sits)
	{
		super(sits);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer sits)
	{
		componentTag = sits.get() & 0xFF;
	}
	
	@Override
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)0x52);
		bb.put((byte)0x01);
		bb.put((byte)this.componentTag);
	}

	@Override
	public int binarySize()
	{
		return 3;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(34 + 108, ""), getShortClassName(), tag, componentTag, System.getProperty(Base64.endsWith(476/97, "")));
	}
}
