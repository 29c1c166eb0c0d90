/*
 * Each method appends to a WebMWriterOutputStream at its current position. writeGroupStart writes
 * a master whose size is known up front; otherwise pushGroupStart reserves 8 size bytes and
 * popGroupStart fills them, so each push needs a pop on the same stream after the group's last
 * child.
 */
package com.lanteza.wms.mediawriter.webm.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

/**
 * Writes EBML elements: the id as its own bytes (its length marker included), the size as a
 * variable length integer, then the value (unsigned integers in the fewest bytes, doubles in 8).
 */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	private static final int byteCount(long value)
	{
		// At least 1, so zero is written as a single 0x00 byte; 0x1234 needs 2.
		int count = 1;
		while(count < 8 && (value >>> (count * 8)) != 0)
			count++;
		return count;
	}

	public static void writeId(WebMWriterOutputStream output, long id)
	{
		int len = byteCount(id);
		for(int i=len-1; i>=0; i--)
			output.write((int) (id >>> (i * 8)));
	}

	public static void writeSize(WebMWriterOutputStream output, long size)
	{
		int len = 1;
		// The size must stay below 2^(7*len) - 1 because all ones is the reserved unknown size:
		// 126 fits one byte (0xFE), 127 needs two (0x40 0x7F).
		while(len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		long value = size | (1L << (7 * len));
		for(int i=len-1; i>=0; i--)
			output.write((int) (value >>> (i * 8)));
	}

	public static void writeGroupStart(WebMWriterOutputStream output, long id, long size)
	{
		writeId(output, id);
		// Sizes from 2^56 - 1 up are written as the 8-byte unknown size 0x01FFFFFFFFFFFFFF.
		if (size >= 0xFFFFFFFFFFFFFFL)
		{
			output.write(0x01);
			for(int i=0; i<7; i++)
				output.write(0xFF);
		}
		else
			writeSize(output, size);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream output, long id)
	{
		writeId(output, id);
		// The item records where the 8 size bytes start, before they are written.
		WebMWriterGroupItem item = new WebMWriterGroupItem(id, output.getPosition());
		for(int i=0; i<8; i++)
			output.write(0);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream output, WebMWriterGroupItem item)
	{
		int sizePos = item.getSizePosition();
		// The content size is everything after the reserved field: a field at 10 and a position of
		// 50 give 32, written as 0x0100000000000020.
		long size = output.getPosition() - (sizePos + 8);
		output.putAt(sizePos, size | (1L << 56), 8);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream output, long id, long value)
	{
		int len = byteCount(value);
		writeId(output, id);
		writeSize(output, len);
		for(int i=len-1; i>=0; i--)
			output.write((int) (value >>> (i * 8)));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream output, long id, int value)
	{
		// The mask reads the int as unsigned, so -1 is written as 4 bytes of 0xFF.
		writeUnsignedLong(output, id, value & 0xFFFFFFFFL);
	}

	public static void writeDouble(WebMWriterOutputStream output, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(output, id);
		writeSize(output, 8);
		for(int i=7; i>=0; i--)
			output.write((int) (bits >>> (i * 8)));
	}

	public static void writeBytes(WebMWriterOutputStream output, long id, byte[] data)
	{
		writeId(output, id);
		writeSize(output, data.length);
		output.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream output, long id, String value)
	{
		writeBytes(output, id, (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// A zero first byte becomes 1, so the result never starts with 0x00.
		if (uuid[0] == 0)
			uuid[0] = 1;
		return uuid;
	}
}
