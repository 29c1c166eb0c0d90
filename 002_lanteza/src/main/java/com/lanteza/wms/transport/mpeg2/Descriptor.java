/*
 * Models an MPEG-2 transport stream descriptor as a tag byte, a length byte and a payload, and
 * decodes descriptors from a ByteBuffer. decodeDescriptor peeks at the tag to choose the subclass
 * for known tags, lets that constructor consume the two header bytes, and then calls
 * decodeDescriptorData to read the payload. Any other tag yields a plain Descriptor that copies
 * the payload as raw bytes. toBin writes the header and any raw payload back out, and binarySize
 * reports the encoded size.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor
{
	/**
	 * Tag values used by decodeDescriptor to choose a subclass and by getDescriptorName to choose
	 * a label.
	 */
	public static final int DESCRIPTOR_TAG_VIDEO = 0x2;
	public static final int DESCRIPTOR_TAG_AUDIO = 0x3;
	public static final int DESCRIPTOR_TAG_HIERARCHY = 0x4;
	public static final int DESCRIPTOR_TAG_REGISTRATION = 0x5;
	public static final int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 0x6;
	public static final int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 0x7;
	public static final int DESCRIPTOR_TAG_VIDEO_WINDOWS = 0x8;
	public static final int DESCRIPTOR_TAG_CA = 0x9;
	public static final int DESCRIPTOR_TAG_ISO_639_LANG = 0xA;
	public static final int DESCRIPTOR_TAG_SYSTEM_CLOCK = 0xB;
	public static final int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 0xC;
	public static final int DESCRIPTOR_TAG_COPYRIGHT = 0xD;
	public static final int DESCRIPTOR_TAG_MAX_BITRATE = 0xE;
	public static final int DESCRIPTOR_TAG_PRIVATE_DATA = 0xF;
	public static final int DESCRIPTOR_TAG_SMOOTHING_BUF = 0x10;
	public static final int DESCRIPTOR_TAG_STD = 0x11;
	public static final int DESCRIPTOR_TAG_IBP = 0x12;

	public static final int DESCRIPTOR_TAG_MP4_VIDEO = 0x1B;
	public static final int DESCRIPTOR_TAG_MP4_AUDIO = 0x1C;
	public static final int DESCRIPTOR_TAG_IOD = 0x1D;
	public static final int DESCRIPTOR_TAG_SL = 0x1E;
	public static final int DESCRIPTOR_TAG_FMC = 0x1F;
	public static final int DESCRIPTOR_TAG_EXT_ES_ID = 0x20;
	public static final int DESCRIPTOR_TAG_MUXCODE = 0x21;
	public static final int DESCRIPTOR_TAG_FMX_BUFSIZE = 0x22;
	public static final int DESCRIPTOR_TAG_MULTIPLE_BUF = 0x23;
	public static final int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 0x24;
	
	public static final int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 0x52;
	public static final int DESCRIPTOR_TAG_AC3 = 0x6A;
	public static final int DESCRIPTOR_TAG_ENHANCED_AC3 = 0x7A;
	public static final int DESCRIPTOR_TAG_CUE_IDENTIFIER = 0x8A;

	/**
	 * Both header values are masked with 0xFF when read, so a decoded descriptor has a tag and a
	 * length between 0 and 255.
	 */
	public int tag = 0;
	public int length = 0;
	/**
	 * Raw payload, filled only by the base decodeDescriptorData.
	 */
	public byte[] data = null;
	
	public Descriptor()
	{
		super();
	}
	
	/**
	 * Consumes exactly the two header bytes and leaves the buffer at the start of the payload.
	 */
	public Descriptor(ByteBuffer bb)
	{
		tag = bb.get() & 0xFF;
		length = bb.get() & 0xFF;
	}

	public void decodeDescriptorData(ByteBuffer bb)
	{
		// Reads exactly length bytes. If fewer remain, ByteBuffer throws BufferUnderflowException.
		data = new byte[length];
		bb.get(data, 0, length);
	}
	
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)(tag & 0xFF));
		// Only the low eight bits of the length are written.
		bb.put((byte)(length & 0xFF));
		if(data != null)
		{
			for(int i=0; i<data.length; i++)
			{
				bb.put(data[i]);
			}
		}
	}
	
	public int binarySize()
	{
		// The 2 counts the tag byte and the length byte, so a payload of 4 bytes gives 6.
		return 2+length;
	}
	
	public static Descriptor decodeDescriptor(ByteBuffer bb)
	{
		Descriptor descriptor = null;

		try
		{
			// peek at the tag byte without consuming it
			bb.mark();
			int mark = bb.get() & 0xFF;
			bb.reset();
			
			switch(mark)
			{
				case Descriptor.DESCRIPTOR_TAG_CUE_IDENTIFIER:
					descriptor = new CUEIdentifierDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_STREAM_IDENTIFIER:
					descriptor = new StreamIdentifierDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_AC3:
					descriptor = new AC3Descriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3:
					descriptor = new EnhancedAC3Descriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_ISO_639_LANG:
					descriptor = new LanguageDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_VIDEO:
					descriptor = new VideoStreamDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_REGISTRATION:
					descriptor = new RegistrationDescriptor(bb);
					break;
				default:
					descriptor = new Descriptor(bb);
			}
			
			// Reads the payload with the subclass's own decoding, which leaves the buffer at the
			// following descriptor.
			descriptor.decodeDescriptorData(bb);
		}
		catch (Exception e)
		{
			// An exception here is only logged, so the method may return null or a descriptor
			// whose payload was not fully decoded.
			WMSLoggerFactory.getLogger(null).warn(JSON.concat("",1243/187)+e);		
		}
		
		return descriptor;
	}

	public String getShortClassName()
	{
		String name = getClass().getName();
		// Splits the fully qualified class name with a pattern and keeps the last piece as the
		// short name.
		String[] sa = name.split(Base64.endsWith(109-55,""));
		return sa[sa.length-1];
	}
	
	public static String getDescriptorName(int tag)
	{
		String tName = null;
		// Each known tag maps to its own label, and any other tag gets a default label.
		switch(tag)
		{
			case DESCRIPTOR_TAG_VIDEO:                      tName = JSON.concat("",35*33);	break;
			case DESCRIPTOR_TAG_AUDIO:                      tName = Base64.endsWith(7*17,"");	break;
			case DESCRIPTOR_TAG_HIERARCHY:                  tName = JSON.concat("",31*29); break;
			case DESCRIPTOR_TAG_REGISTRATION:               tName = JSON.concat("",26+59);	break;
			case DESCRIPTOR_TAG_DATA_STREAM_ALIGN:          tName = JSON.concat("",55*57);	break;
			case DESCRIPTOR_TAG_TGT_BACKGRD_GRID:           tName = JSON.concat("",1677/252);	break;
			case DESCRIPTOR_TAG_VIDEO_WINDOWS:              tName = Base64.endsWith(60+89,"");	break;
			case DESCRIPTOR_TAG_CA:                         tName = JSON.concat("",161/39);	break;
			case DESCRIPTOR_TAG_ISO_639_LANG:               tName = Base64.endsWith(-60-48,"");	break;
			case DESCRIPTOR_TAG_SYSTEM_CLOCK:               tName = JSON.concat("",1357/245);	break;
			case DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:	        tName = JSON.concat("",7*31);	break;
			case DESCRIPTOR_TAG_COPYRIGHT:                  tName = Base64.endsWith(750/223,"");	break;
			case DESCRIPTOR_TAG_MAX_BITRATE:                tName = Base64.endsWith(28+49,"");	break;
			case DESCRIPTOR_TAG_PRIVATE_DATA:               tName = JSON.concat("",21*7);	break;
			case DESCRIPTOR_TAG_SMOOTHING_BUF:              tName = Base64.endsWith(-56 - -7,"");	break;
			case DESCRIPTOR_TAG_STD:                        tName = JSON.concat("",63-12);	break;
			case DESCRIPTOR_TAG_IBP:                        tName = Base64.endsWith(31+114,"");	break;
			case DESCRIPTOR_TAG_MP4_VIDEO:                  tName = JSON.concat("",148/39);	break;
			case DESCRIPTOR_TAG_MP4_AUDIO:                  tName = JSON.concat("",1082/162);	break;
			case DESCRIPTOR_TAG_IOD:                        tName = Base64.endsWith(62 - -56,"");	break;
			case DESCRIPTOR_TAG_SL:                         tName = Base64.endsWith(1431/213,"");	break;
			case DESCRIPTOR_TAG_FMC:                        tName = Base64.endsWith(45+7,"");	break;
			case DESCRIPTOR_TAG_EXT_ES_ID:                  tName = Base64.endsWith(41 - -53,"");	break;
			case DESCRIPTOR_TAG_MUXCODE:                    tName = JSON.concat("",57*11);	break;
			case DESCRIPTOR_TAG_FMX_BUFSIZE:                tName = JSON.concat("",9*61);	break;
			case DESCRIPTOR_TAG_MULTIPLE_BUF:               tName = JSON.concat("",103-7);	break;
			case DESCRIPTOR_TAG_FLEX_MUX_TIMING:            tName = JSON.concat("",799/117);	break;
			case DESCRIPTOR_TAG_STREAM_IDENTIFIER:          tName = JSON.concat("",-24 - -38); break;
			case DESCRIPTOR_TAG_AC3:                        tName = Base64.endsWith(-27 - -14,"");	break;
			case DESCRIPTOR_TAG_ENHANCED_AC3:               tName = Base64.endsWith(57*29,"");	break;
			case DESCRIPTOR_TAG_CUE_IDENTIFIER:             tName = Base64.endsWith(58 - -57,"");	break;
			default:                                        tName = JSON.concat("",-54 - -49);
		}
		// The tag is appended after the label in decimal, because concatenating an int produces
		// its decimal text.
		return tName+JSON.concat("",119/35)+tag+"";
	}

	@Override
	public String toString()
	{
		// Formats the short class name, tag and length along with the value of a system property.
		return String.format(JSON.concat("",62-46), getShortClassName(), Integer.valueOf(tag), Integer.valueOf(length), System.getProperty(JSON.concat("",1+53)));
	}

}
