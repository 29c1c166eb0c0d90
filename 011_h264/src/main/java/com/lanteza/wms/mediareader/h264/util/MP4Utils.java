/*
 * Parses the body of an MP4 esds atom from a random-access reader into an ESDSData record.
 * readEsdsData walks the nested descriptors in order and calls readDescriptor for each tag and
 * length, while readLength decodes the variable-width length field. Fields are set as they are
 * read, so a failed read leaves only the earlier fields filled.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	final static public int MP4_TAG_ESDS_DESCRIPTOR = 0x3;
	final static public int MP4_TAG_CONFIG_DESCRIPTOR = 0x4;
	final static public int MP4_TAG_SPEC_DESCRIPTOR = 0x5;

	/**
	 * Reads at most four bytes, each adding its low seven bits, and stops at the first byte whose
	 * high bit is clear; for example, 0x81 0x10 gives (1<<7)|0x10 = 144. buf serves only as
	 * scratch space.
	 */
	static int readLength(IRandomAccessReader reader, byte[] buf)
	{
		int len = 0;
		int n = 4;

		try
		{
			int b = 0;
			
			do
			{
				if (n-- == 0)
					break;

				reader.read(buf, 0, 1);
				b = BufferUtils.byteArrayToInt(buf, 0, 1);
				len = (len << 7) | (b & 0x7f);
			}
			while ((b & 0x80) != 0);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("",780/186) + e.toString());
		}

		return len;
	}

	/**
	 * Reads a one-byte tag and then its length, and returns null if a read throws.
	 */
	static MP4Descriptor readDescriptor(IRandomAccessReader reader, byte[] buf)
	{
		MP4Descriptor desc = null;
		try
		{
			reader.read(buf, 0, 1);
			int tag = BufferUtils.byteArrayToInt(buf, 0, 1);
			int len = readLength(reader, buf);
			desc = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("",1396/252) + e.toString());
		}
		return desc;
	}

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}

	}

	static ESDSData readEsdsData(IRandomAccessReader reader)
	{
		ESDSData esds = new ESDSData();
		byte[] buf = new byte[4];
		try
		{
			reader.seek(reader.getFilePointer() + 4);	// version
			MP4Descriptor desc = readDescriptor(reader, buf);
			// The descriptor length is not used here; the reader skips 3 bytes after tag 3 and 2
			// bytes otherwise.
			if (desc.tag == MP4_TAG_ESDS_DESCRIPTOR)
				reader.seek(reader.getFilePointer() + 3);	// track id
			else
				reader.seek(reader.getFilePointer() + 2);	// track id
			
			desc = readDescriptor(reader, buf);
			if (desc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
		        reader.read(buf, 0, 1);
				esds.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);
		        reader.read(buf, 0, 1);
				esds.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);
		        reader.read(buf, 0, 3);
				esds.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);
		        reader.read(buf, 0, 4);
				esds.maxBitRate = BufferUtils.byteArrayToInt(buf);
		        reader.read(buf, 0, 4);
				esds.avgBitRate = BufferUtils.byteArrayToInt(buf);

				desc = readDescriptor(reader, buf);
				// specData is read only for tag 5 with a positive length, so in any other case it
				// keeps its ESDSData default.
				if (desc.tag == MP4_TAG_SPEC_DESCRIPTOR && desc.len > 0)
				{
					esds.specData = new byte[desc.len];
			        reader.read(esds.specData, 0, desc.len);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(44-59, "") + e.toString());
		}
		
		return esds;
	}
}
