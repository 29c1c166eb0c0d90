/*
 * Parses a program map table from section 0 into the PCR PID, program-level descriptors and
 * elementary streams keyed by PID. Each stream type can be classed as audio or video and mapped to
 * an integer codec code. toBin and binarySize go the other way but cover only the fixed header
 * through the PCR PID.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	// Constants ------------------------------------------------------------------------
	
	public static final int INVALID = -1;

	public static final int PMT_TABLE_ID = 0x02;
	
	public static final int NO_PCR_PID = 0x1FFFF;
	
	// Classes --------------------------------------------------------------------------
	
	public class StreamInfo
	{
		public int streamType = -1;
		public int PID = -1;		
		
		/**
		 * Descriptors grouped by tag.
		 */
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();

		public StreamInfo() {}
		
		/**
		 * Reads one stream entry: a type byte, 13-bit PID and 12-bit descriptor length, then that
		 * many descriptor bytes; e.g. 1B E1 01 F0 00 gives type 0x1B, PID 257 and no descriptors.
		 */
		public StreamInfo(MPEG2Section section)
		{			
			this.streamType = section.read();
			this.PID = section.readInt(2, 0x1FFF);
			
			int deLength = section.readInt(2, 0xFFF);
			
			if (deLength > 0)
			{
				byte[] descriptorData = new byte[deLength];
				section.readBytes(descriptorData, 0, deLength);

				// Descriptors decode from a separate copy, so decoding cannot move the section's
				// position; it stops early when decodeDescriptor returns null.
				ByteBuffer bb = ByteBuffer.wrap(descriptorData);

				while (bb.position() < bb.capacity())
				{
					Descriptor d = Descriptor.decodeDescriptor(bb);
					
					if (d == null)
						break;

					descriptors.put(d.tag, d);
				}
			}		
		}

		
		/**
		 * String method for debugging 
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			
			Iterator<Integer> keys = descriptors.keySet().iterator();
			
			sb.append(String.format(Base64.endsWith(518 / 152, "") + (keys.hasNext() ? System.getProperty(Base64.endsWith(77 - 40, "")) : ""), streamType, PID, isVideoStreamType() ? Base64.endsWith(598 / 97, "") : isAudioStreamType() ? Base64.endsWith(302 / 82, "") : ""));

			while (keys.hasNext())
			{
				int key = keys.next();
				
				Iterator<Descriptor> iterator = descriptors.get(key).iterator();
				while (iterator.hasNext())
					sb.append(Base64.endsWith(55 * 19, "") + iterator.next().toString());
			}
			
			return sb.toString();
		}

		/**
		 * Five fixed bytes (type, PID, length) plus each descriptor's own binarySize.
		 */
		public int binarySize()
		{
			int size = 5; // Fixed size
					
			for (Integer key : descriptors.keySet()) 
			{
				for (Descriptor descriptor : descriptors.get(key))
					size += descriptor.binarySize(); 
			}
				
			return size;			
		}
		
		private final boolean hasAc3Descriptor()
		{
			// True when a descriptor with tag 106 or 122 is present.
			if (descriptors.containsKey(106) || descriptors.containsKey(122))
				return true;
			
			return false;
		}
		
		/**
		 * Type 0x06 counts as audio only when one of those descriptors is present.
		 */
		public boolean isAudioStreamType()
		{
			boolean isAudioStreamType = true;
			
			switch (this.streamType)
			{
				case 0x03: // MPEG1 audio
				case 0x04: // MPEG2 audio
				case 0x0f: // AAC ADTS
				case 0x11: // AAC latm
				case 0x81: // ATSC audio AC_3
				case 0x87: // ATSC E_AC-3 
					break;
				case 0x06:
					isAudioStreamType = hasAc3Descriptor();
					break;
					
				default:
					isAudioStreamType = false;
					break;
			}
			
			return isAudioStreamType;
		}

		/**
		 * Returns an integer code per audio type, or -1 for other types, including 0x06 without
		 * those descriptors.
		 */
		public int getAudioCodec()
		{
			int sct = -1;
			
			switch (this.streamType)
			{
				case 0x03: // MPEG1 audio
					sct = 2;
					break;					
				case 0x04: // MPEG2 audio
					sct = 2;
					break;
				case 0x0f: // AAC ADTS
					sct = 10;
					break;
				case 0x11: // AAC latm
					sct = 10;
					break;
				case 0x81: // ATSC audio AC_3
					sct = 1;
					break;
				case 0x87: // ATSC E_AC-3 
					sct = 1;
					break;
				case 0x06: // private data carrying AC-3
					if (hasAc3Descriptor())
						sct = 1;
					break;
				default:
					break;
			}
						
			return sct;
		}
		

		public boolean isVideoStreamType()
		{
			boolean isVideoStreamType = true;
			
			switch (this.streamType)
			{
				case 0x02: // MPEG2 video
				case 0x10: // MPEG4 part 2
				case 0x1b: // H.264
				case 0x80: // ATSC DigiCipher II video	
				case 0x24: // H265
					break;
				default:
					isVideoStreamType = false;
					break;
			}
			
			return isVideoStreamType;
		}

		
		/**
		 * Type 0x24 is video for isVideoStreamType but has no case here, so it yields -1 like any
		 * unlisted type.
		 */
		public int getVideoCodec()
		{
			int sct = -1;
			
			switch (this.streamType)
			{
				case 0x02:
				case 0x80: // ATSC DigiCipher II video
					sct = 11;
					break;
				case 0x10: // MPEG4 part 2
					sct = 10;
					break;
				case 0x1b: // H.264
					sct = 7;
					break;
			}
						
			return sct;
		}
	}

	// Attributes -----------------------------------------------------------------------

	public int programNo = INVALID;
	public int version = INVALID;
	/**
	 * Set from the 13-bit PCR PID field; stays -1 with the no-argument constructor.
	 */
	public int PCR_PID = INVALID;

	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	
	/**
	 * Keyed by PID in parse order; a repeated PID replaces the earlier entry.
	 */
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();
	
	// Constructor ----------------------------------------------------------------------
	
	public ProgramMapTable()
	{
		this.programNo = 0;
		this.version = 0;
	}
	
	/**
	 * Uses section 0 only; other sections in the map are ignored, and a missing section 0 throws
	 * IllegalArgumentException.
	 */
	public ProgramMapTable(Map<Integer, MPEG2Section> sections)
	{
		MPEG2Section section = sections.get(0);

		if (section == null)
			throw new IllegalArgumentException(Base64.endsWith(117 - 43, ""));
						
		int tableId = section.getTableID();
			
		if (tableId != PMT_TABLE_ID)
			throw new IllegalArgumentException(Base64.endsWith(-64 - 35, "") + tableId);

		// Program no
		programNo = section.getTableIDExtension();
		
		// Version
		version = section.getVersion();
				
		// skip 8 byte section header
		section.skip(8);

		// read PCR pid
		PCR_PID = section.readInt(2, 0x1FFF);
		
		// Parse program descriptors if any
		int deLength = section.readInt(2, 0xFFF);

		if (deLength > 0)
		{
			byte[] descriptorData = new byte[deLength];
			section.readBytes(descriptorData, 0, deLength);

			ByteBuffer bb = ByteBuffer.wrap(descriptorData);
			
			while (bb.hasRemaining())
			{
				Descriptor d = Descriptor.decodeDescriptor(bb);

				if (d == null)
					break;

				programDescriptors.put(d.tag, d);
			}
		}
						
		// Parse stream information
		while (section.getAvailableData() >= 5)
		{
			// Entries are read while at least five bytes remain before the section's last four.
			StreamInfo streamInfo = new StreamInfo(section);
			streams.put(streamInfo.PID, streamInfo);
		}
		
		// Each successful parse prints the table to standard output.
		System.out.println(toString());
	}

	/**
	 * Write the PMT header to a byte buffer.
	 * 
	 * @param buf
	 */
	public void toBin(ByteBuffer buf) 
	{
	    // table id
	    buf.put((byte) 0x02);
	    
	    final int SYNTAX_SECTION_INDICATOR = 1;
	    
	    // section syntax indicator and upper bits of len
	    int sectionLen = binarySize() - 2; // LENGTH FIELD not included!!!
	    // binarySize() is 5, so sectionLen is 3 and byte1 is 0x80: the syntax bit at bit 7 and
	    // length bits 8–9 in the low two bits.
	    int byte1 = SYNTAX_SECTION_INDICATOR << 7 | ((sectionLen & 0x300) >> 8 & 0xFF);
	    buf.put((byte) byte1);
	    
	    // remaining 8 bits of len
	    buf.put((byte) (sectionLen & 0xFF));

	    // program number
	    buf.put((byte) ((programNo & 0xFF00) >> 8));
	    buf.put((byte) (programNo & 0xFF));

	    // version number, current/next indicator
	    int byteX = (version & 0x1F) << 1 | 1;
	    // Version in bits 1–5 with the current flag set; e.g. version 4 gives 0x09.
	    buf.put((byte) byteX);

	    // section number
	    buf.put((byte) 0);

	    // last section number
	    buf.put((byte) 0);

	    // PCR PID
	    buf.put((byte) ((PCR_PID & 0x1F00) >> 8));
	    // PCR PID as its 5 high bits and a low byte; ten bytes are written in all, with no program
	    // info length, streams or CRC.
	    buf.put((byte) (PCR_PID & 0xFF));
	}

	/**
	 * Fixed at 5, independent of descriptors and streams.
	 */
	public int binarySize()
	{
		int s = 5  + 0;
				
		return s;
	}
	
	/**
	 * String method for debugging
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Version and PCR PID first, then each stream tab-indented.
		sb.append(String.format(JSON.concat("", 49 * 11), version, this.PCR_PID));
        Iterator<Map.Entry<Integer, StreamInfo>> it = streams.entrySet().iterator();

        while (it.hasNext())
    		sb.append("\t" + ((StreamInfo)(((Map.Entry)it.next()).getValue())).toString());

        return sb.toString();
	}
}
