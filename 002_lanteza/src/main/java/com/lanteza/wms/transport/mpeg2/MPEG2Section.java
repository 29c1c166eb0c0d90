/*
 * Holds one MPEG-2 PSI section in a ByteBuffer that switches between filling and reading. write()
 * copies payload bytes in until the parsed length says the section is complete. The header getters
 * parse the first eight bytes lazily and cache the fields. The first call to read, readBytes,
 * readInt or skip flips the buffer so the body can be walked. Header parsing and the CRC check
 * index from byte 0 whatever the read position.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{
	/**
	 * Starts null; the first write() allocates 4 KiB, which covers the largest section the 10-bit
	 * length allows (1023 + 3 = 1026 bytes).
	 */
	private ByteBuffer buffer = null;
	/**
	 * True while bytes are appended, so position counts bytes written; false once flipped for
	 * reading, so limit marks the end.
	 */
	private boolean writeMode = true;
	
	protected int continuityCounter = -1;

	/**
	 * Byte offsets from the table_id byte at 0: length at 1–2, table id extension at 3–4,
	 * version/current byte at 5, section number at 6, last section number at 7.
	 */
	protected final static int  LENGTH_OFFSET = 1;
	protected final static int  LENGTH_SIZE = 2;	
	
	protected final static byte LENGHT_HIGH_BYTE_MASK = (byte) 0x03;

	
	protected final static int  TABLE_ID_EXT_OFFSET = LENGTH_OFFSET + LENGTH_SIZE;
	protected final static int  TABLE_ID_EXT_LENGHT = 2;
	
	protected final static int  VERSION_OFFSET = TABLE_ID_EXT_OFFSET + TABLE_ID_EXT_LENGHT;
	/**
	 * Version sits in bits 1–5 of byte 5 and the current flag in bit 0; e.g. 0xC9 gives version
	 * (0x08 >> 1) = 4 and current 1.
	 */
	protected final static byte VERSION_MASK = (byte) 0x3E;	
	
	protected final static int  CURNEXT_OFFSET = VERSION_OFFSET;
	protected final static byte CURNEXT_MASK = (byte) 0x01;	
	
	protected final static int  SECTION_OFFSET = VERSION_OFFSET + 1;
	protected final static int  LAST_SECTION_OFFSET = VERSION_OFFSET + 2;	
	
	/**
	 * -1 means not parsed yet; each header getter re-runs parseHeader while its field is still -1,
	 * so fields fill in as more bytes arrive.
	 */
	private int tableId = -1;
	private int sectionLength = -1;
	private int tableIdExtension = -1; 
	private int version = -1;
	private int current =  -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	/**
	 * Cached CRC result: -1 unchecked, 0 valid, 1 invalid.
	 */
	private int crcStatus = -1;

	public MPEG2Section()
	{
	}

	// Reads a section body that is already in the buffer, from its position on
	public MPEG2Section(ByteBuffer buffer)
	{
		// Header parsing and the CRC check still read from index 0 of this buffer, whatever its
		// position.
		this.buffer = buffer;
		this.writeMode = false;
	}
	
	// Reads as many header fields as the buffered bytes allow; the cases fall through
	private final void parseHeader()	
	{
		// The caller's position is saved and restored at the end, so parsing leaves an ongoing
		// write or read where it was.
		int bufOffset = buffer.position();
		
		// In write mode flip exposes the bytes written so far; in read mode the limit already
		// marks the end.
		if (writeMode)
			buffer.flip();
		else
			buffer.position(0);
		
		// Takes at most 8 bytes; with fewer, only fields those bytes fully contain are set, e.g. 5
		// bytes fill table id, length and extension but leave version and section numbers at -1.
		byte[] headArray = new byte[buffer.limit() > (LAST_SECTION_OFFSET + 1) ? (LAST_SECTION_OFFSET + 1) : buffer.limit()];    
		buffer.get(headArray, 0, headArray.length);
		
		// Case labels are array lengths: 7 reaches sectionNo, 6 version, 5 the extension, 3–4 the
		// length and 1–2 only tableId, each falling through to the smaller fields.
		switch(headArray.length)
		{
			case 0:
				break;
			default:
				lastSectionNo = headArray[LAST_SECTION_OFFSET] & 0xFF;
			case (LAST_SECTION_OFFSET + 1) - 1:
				sectionNo = headArray[SECTION_OFFSET] & 0xff;
			case VERSION_OFFSET + 1:
				int currNext = headArray[CURNEXT_OFFSET] & 0xff;
				version = (currNext & VERSION_MASK) >> 1;
				current = (currNext & CURNEXT_MASK);
			case TABLE_ID_EXT_OFFSET + 2:
				tableIdExtension = (headArray[TABLE_ID_EXT_OFFSET] & 0xff) << 8;
				tableIdExtension += (headArray[TABLE_ID_EXT_OFFSET+1] & 0xff) ;
			case TABLE_ID_EXT_OFFSET:
			case TABLE_ID_EXT_OFFSET + 1:
				// Only the low two bits of byte 1 belong to the length, so it is at most 0x3FF.
				sectionLength = (headArray[LENGTH_OFFSET] & 0x03) << 8;
				sectionLength += (headArray[LENGTH_OFFSET+1] & 0xff) ;
			case LENGTH_OFFSET:
			case LENGTH_OFFSET + 1:
				tableId = headArray[0] & 0xff;
				break;
		}	
		
		if (writeMode)
		{
			// rewind then compact returns the buffer to fill mode with position equal to the bytes
			// written, undoing the flip above.
			buffer.rewind();
			buffer.compact();
		}
		
		buffer.position(bufOffset);	
	}

	/**
	 * Returns how many bytes of data it consumed, stopping at the section's end so the caller can
	 * pass the rest on; e.g. with length 13 and a 184-byte payload it takes 3 header bytes, then
	 * 13 more, returning 16.
	 */
	public int write(byte[] data) throws IOException
	{
		if (buffer == null)
		{
			this.buffer = ByteBuffer.allocate(4*1024);
			this.buffer.clear();
		}
				
		// Switching from read mode keeps unread bytes and appends after them.
		if (!writeMode)
		{
			buffer.compact();		
			writeMode = true;
		}
		
        int dataPointer = 0;
        
        // Length still unknown: take only the bytes up to the length field so getSectionLength can
        // parse it below.
        if (getSectionLength() == -1)
        { 
	        int numBytes = TABLE_ID_EXT_OFFSET;
	        if (data.length >= numBytes) {
	       		dataPointer = TABLE_ID_EXT_OFFSET;
	       	} else {
	       		dataPointer = data.length;
	       	}
	       	
	       	buffer.put(data, 0, dataPointer);
        }
        
	    // If the length is still -1 (fewer than 3 bytes so far), numBytes is 2 and nothing more is
	    // copied.
	    int numBytes = getSectionLength() + TABLE_ID_EXT_OFFSET;
        if (buffer.position() < numBytes) {
       		int to = numBytes - buffer.position();
       		if (to > data.length - dataPointer)
       			to = data.length - dataPointer;
       		buffer.put(data, dataPointer, to);
        	dataPointer += to;
      	}

		return dataPointer;
	}
	
	/**
	 * Total bytes held: position while filling, limit once flipped.
	 */
	public int bytesWritten()
	{
		if (writeMode)
			return buffer.position();
		else
			return buffer.limit();
	}

	public int getTableID()
	{
		if (tableId == -1)
			parseHeader();
		
		return tableId;
	}

	public int getSectionLength()
	{
		if (sectionLength == -1)
			parseHeader();
		
		return sectionLength;
	}

	public int getTableIDExtension()
	{
		if (tableIdExtension == -1)
			parseHeader();
		
		return tableIdExtension;
	}

	public int getVersion()
	{
		if (version == -1)
			parseHeader();
		
		return version;
	}

	public boolean isCurrent()
	{
		if (current == -1)
			parseHeader();
		
		return (current == 1) ? true : false;
	}
	
	public int getSectionNo()
	{
		if (sectionNo == -1)
			parseHeader();
		
		return sectionNo;
	}

	public int getLastSectionNo()
	{
		if (lastSectionNo == -1)
			parseHeader();

		return lastSectionNo;
	}
	
	/**
	 * In read mode counts unread bytes minus four, so body loops stop before the section's last
	 * four bytes; in write mode it is the filled count minus four.
	 */
	public int getAvailableData()
	{
		if (writeMode)
			return buffer.position() - TABLE_ID_EXT_OFFSET - 1;
		else
			return buffer.limit() - buffer.position() - TABLE_ID_EXT_OFFSET - 1;	
	}
	
	/**
	 * Runs BufferUtils.doCRC32 over sectionLength + 3 bytes from array index 0 and counts a zero
	 * result as valid; the result is cached, so bytes written later are not rechecked.
	 */
	public boolean CRCIsValid()
	{
		if (crcStatus == -1)
			crcStatus = (BufferUtils.doCRC32(0xffffffff, buffer.array(), 0, getSectionLength() + TABLE_ID_EXT_OFFSET) == 0) ? 0 : 1;
		return crcStatus == 0;
	}
	
	/**
	 * Only in read mode, and it returns to index 0, the start of the header rather than the body.
	 */
	public void rewind()
	{
		if (!writeMode)
			buffer.rewind();
	}
	
	/**
	 * The first read after writing flips the buffer; past the end it returns 0, the same as a real
	 * zero byte.
	 */
	public int read()
	{
		try
		{
			if (writeMode)
			{	
				buffer.flip();
				writeMode = false;
			}
		
			return buffer.get() & 0xFF;
		}
		catch(Exception e)
		{	
		}
	
		return 0;
	}
	
	/**
	 * On underflow nothing is copied and 0 is returned, since ByteBuffer.get throws before
	 * transferring when fewer bytes remain.
	 */
	public int readBytes(byte[] b, int offset, int length)
	{
		try
		{
			if (writeMode)
			{	
				buffer.flip(); 
				writeMode = false;
			}
		
			buffer.get(b, offset, length);
		}
		catch(Exception e)
		{	
			length = 0;
		}
		
		return length;
	}

	public int readInt()
	{
		return readInt(4, 0xffffffff);
	}

	/**
	 * Reads length bytes big-endian, then masks; e.g. E1 01 with mask 0x1FFF gives 0xE101 & 0x1FFF
	 * = 257. On underflow returns 0 unmasked, and bytes already taken stay consumed.
	 */
	public int readInt(int length,int mask)
	{
		int i;
		
		try
		{
			if (writeMode)
			{	
				buffer.flip(); 
				writeMode = false;
			}

			i = 0;

			for(int b=0; b<length; b++)
			{
				if (b>0)
					i = i << 8;
				i |= buffer.get() & 0xff;
			}
		}
		catch(Exception e)
		{	
			return 0;
		}
		
		i = i & mask;
		
		return i;
	}
	
	
	/**
	 * Moving past the limit throws inside and is swallowed, leaving the position unchanged.
	 */
	public void skip(int length)
	{
		try
		{
			if (writeMode)
			{	
				buffer.flip(); 
				writeMode = false;
			}

			buffer.position(buffer.position() + length);			
		}
		catch(Exception e)
		{	
		}
	}
	
	/**
	 * Reads the cached fields without calling parseHeader, so unparsed fields show their -1
	 * sentinel.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(33 * 55, ""), Integer.valueOf(tableId)) +
				String.format(JSON.concat("", 322 / 60), Integer.valueOf(sectionLength)) +
				String.format(Base64.endsWith(655 / 119, ""), Integer.valueOf(version)) + 
				String.format(JSON.concat("", 51 * 5), Integer.valueOf(sectionNo)) +
				String.format(Base64.endsWith(-24 - -40, ""), Integer.valueOf(lastSectionNo));
	}

	/**
	 * Prints sectionLength bytes from index 0, 16 per line, then restores the position; e.g.
	 * length 40 gives lines of 16, 16 and 8. It uses the field directly, so an unparsed -1 prints
	 * no bytes.
	 */
	public String dumpSection(String offset)
	{
		int bufOffset = buffer.position();

		StringBuilder sb = new StringBuilder();
		
		sb.append(offset + Base64.endsWith(593 / 100, ""));

		try
		{

			buffer.position(0);
			int size = 0;
			
			while(size < sectionLength)
			{
				sb.append(offset + Base64.endsWith(47 * 37, ""));
				for(int k=0; k<16; k++)
				{
					sb.append(String.format(Base64.endsWith(45 + 121, ""), Integer.valueOf(read())));
					size++;
					if (size >= sectionLength)
						break;
				}
				sb.append("\n");
			}
		}
		catch(Exception e)
		{
		}
		
		sb.append("\n");
		
		buffer.position(bufOffset);
		
		return sb.toString();
	}	
}
