package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

// a track's sample entry in the stsd atom: the common fields (version, revision level) after
// the entry header (size, type, 6 reserved bytes, data reference index), or the raw entry
// as it was read from a file (pre-formatted, written back as it is)
public class QTWriterTrackCodecConfig
{
	public static final int ENTRYHEADER_SIZE = 16;
	/**
	 * Version and revision level, 2 bytes each, after the 16 byte entry header.
	 */
	private static int baseSize = 4;

	private short version = 0;
	private short revisionLevel = 0;
	private byte[] preFormattedBytes = null;
	/**
	 * The number of sample entries this config stands for; 1 unless a subclass changes it.
	 */
	private int itemCount = 1;

	public QTWriterTrackCodecConfig()
	{
	}

	public boolean isPreFormatted()
	{
		return (preFormattedBytes != null);
	}

	public void setBytes(byte[] bytes)
	{
		this.preFormattedBytes = bytes;
	}

	public byte[] getBytes()
	{
		// The stored array itself is returned, so changes by the caller reach this config.
		if (preFormattedBytes != null)
			return preFormattedBytes;

		byte[] data = new byte[baseSize];
		BufferUtils.intToByteArray(version, data, 0, 2);
		BufferUtils.intToByteArray(revisionLevel, data, 2, 2);
		return data;
	}

	public int getSize()
	{
		return preFormattedBytes != null ? preFormattedBytes.length : baseSize;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}

	// parses a whole sample entry (header included); returns the offset after the fields read or 0
	public int parse(byte[] srcData)
	{
		// A return of 0 means nothing was read and the fields keep their values. An entry needs at
		// least 16 + 4 = 20 bytes.
		if (srcData == null || srcData.length < ENTRYHEADER_SIZE + baseSize)
			return 0;

		int ptr = ENTRYHEADER_SIZE;
		this.version = BufferUtils.byteArrayToShort(srcData, ptr);
		ptr += 2;

		this.revisionLevel = BufferUtils.byteArrayToShort(srcData, ptr);
		ptr += 2;
		return ptr;
	}

	@Override
	public boolean equals(Object codecConfig)
	{
		if (codecConfig instanceof QTWriterTrackCodecConfig)
		{
			QTWriterTrackCodecConfig other = (QTWriterTrackCodecConfig)codecConfig;
			// preFormattedBytes is compared by content; two nulls count as equal.
			return this.version == other.version && this.revisionLevel == other.revisionLevel && Arrays.equals(this.preFormattedBytes, other.preFormattedBytes);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(preFormattedBytes) + version;
	}
}
