/*
 * Decodes the AC-3 audio descriptor of a transport stream. The base constructor reads the tag and
 * length, then decodeDescriptorData reads one flags byte whose top four bits say which optional
 * one-byte fields follow. The flagged bytes are read in a fixed order, and any bytes left within
 * the declared length are skipped. This leaves the buffer at the next descriptor.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class AC3Descriptor extends Descriptor
{
	public boolean componentTypeFlag;
	public boolean bsidFlag;
	public boolean mainIdFlag;
	public boolean asvcFlag;
	
	public int componentType;
	public int bsid = 0;
	public int mainId = 0;
	public int asvc = 0;

	public AC3Descriptor()
	{
		super();
		tag = DESCRIPTOR_TAG_AC3;
		// A newly built descriptor carries only the flags byte, so its payload length is 1.
		length = 1;
	}

	public AC3Descriptor(ByteBuffer bb)
	{
		super(bb);
	}
	
	protected byte readFlags(ByteBuffer bb)
	{
		// Bit 0x80 flags the component type, 0x40 the bsid, 0x20 the main id and 0x10 the asvc.
		// The low four bits are ignored.
		byte bv = bb.get();
		componentTypeFlag = (bv & 0x80) == 0x80;
		bsidFlag = (bv & 0x40) == 0x40;
		mainIdFlag = (bv & 0x20) == 0x20;
		asvcFlag = (bv & 0x10) == 0x10;
		return bv;
	}

	protected int readData(ByteBuffer bb)
	{
		// Counts one byte for each field that is present, so decodeDescriptorData can tell how
		// much of the payload was consumed.
		int cntr = 0;
		
		if(componentTypeFlag)
		{
			componentType = bb.get();
			cntr++;
		}

		if(bsidFlag)
		{
			bsid = bb.get();
			cntr++;
		}

		if(mainIdFlag)
		{
			mainId = bb.get();
			cntr++;
		}
		
		if(asvcFlag)
		{
			asvc = bb.get();
			cntr++;
		}
		
		return cntr;
	}

	@Override
	public void decodeDescriptorData(ByteBuffer bb)
	{
		// Starts at 1 to account for the flags byte read just below.
		int cntr = 1;
		
		readFlags(bb);
		
		cntr += readData(bb);

		// skip any remaining bytes of the descriptor
		if(cntr < length)
		{
			byte[] data = new byte[length-cntr];
			bb.get(data);
		}
	}

	protected void toStringAddFlags(StringBuilder sb)
	{
		sb.append(JSON.concat("",4 - -24)+componentTypeFlag+Base64.endsWith(38-2,"")+bsidFlag+JSON.concat("",912/194)+mainIdFlag+Base64.endsWith(57*53,"")+asvcFlag);
	}

	protected void toStringAddData(StringBuilder sb)
	{
		// Only fields whose flag is set are printed, and each one is followed by the value of a
		// system property.
		if(componentTypeFlag)
		{
			sb.append(Base64.endsWith(37*17,"")+componentType+System.getProperty(Base64.endsWith(59-29,"")));
		}
		if(bsidFlag)
		{
			sb.append(Base64.endsWith(-16 - -58,"")+bsid+System.getProperty(Base64.endsWith(13*57,"")));
		}
		if(mainIdFlag)
		{
			sb.append(JSON.concat("",50 - -4)+mainId+System.getProperty(Base64.endsWith(34 - -14,"")));
		}
		if(asvcFlag)
		{
			sb.append(Base64.endsWith(68-4,"")+asvc+System.getProperty(Base64.endsWith(79+31,"")));
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.endsWith(-7-19,""),getShortClassName(), Integer.valueOf(tag)));
		toStringAddFlags(sb);
		sb.append(System.getProperty(JSON.concat("",47 - -24)));
		toStringAddData(sb);
		return sb.toString();
	}

}
