/*
 * Converts between byte arrays and numbers, strings and hex text, and computes the MPEG-2 CRC32.
 * byteArrayToLong and longToByteArray do all the numeric work; every int, short and fixed-width
 * overload forwards to them with a length and a byte order. Strings are decoded as UTF-8. A
 * 256-entry table, filled once in the static block, drives doCRC32 one byte at a time.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// byte/number conversions: big-endian unless the reverse flag asks for little-endian
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static final int[] CRC32_MPEG = new int[256];

	/**
	 * Each entry is byte i placed in the top 8 bits and put through eight shift-and-xor steps with
	 * the polynomial. This lets doCRC32 advance the remainder a whole byte per lookup.
	 */
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int c = i << 24;
			for (int j = 0; j < 8; j++)
				c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04c11db7 : c << 1;
			CRC32_MPEG[i] = c;
		}
	}

	public static int byteArrayToInt(byte[] data)
	{
		// When data is longer than four bytes, the int cast keeps only the last four.
		return byteArrayToInt(data, 0, data.length, false);
	}

	public static int byteArrayToInt(byte[] data, int offset)
	{
		return byteArrayToInt(data, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len)
	{
		return byteArrayToInt(data, offset, len, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len, boolean reverse)
	{
		return (int) byteArrayToLong(data, offset, len, reverse);
	}

	public static long byteArrayToLong(byte[] data)
	{
		return byteArrayToLong(data, 0, data.length, false);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len)
	{
		return byteArrayToLong(data, offset, len, false);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len, boolean reverse)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// With reverse, bytes are taken from the end backwards, so {0x01,0x02} gives 0x0102
			// normally and 0x0201 reversed. Each byte is masked to 0..255 so that no sign bits
			// leak in.
			int b = data[offset + (reverse ? len - 1 - i : i)] & 0xff;
			value = (value << 8) | b;
		}
		return value;
	}

	public static short byteArrayToShort(byte[] data, int offset)
	{
		return (short) byteArrayToLong(data, offset, 2, false);
	}

	public static short byteArrayToShort(byte[] data, int offset, int len)
	{
		return (short) byteArrayToLong(data, offset, len, false);
	}

	public static String byteArrayToString(byte[] data)
	{
		return new String(data, StandardCharsets.UTF_8);
	}

	public static String byteArrayToString(byte[] data, int offset, int len)
	{
		return new String(data, offset, len, StandardCharsets.UTF_8);
	}

	// the text from offset up to (not including) the terminator byte or the end
	public static String byteArrayToString(byte[] data, int offset, byte terminator)
	{
		int end = offset;
		while (end < data.length && data[end] != terminator)
			end++;
		return new String(data, offset, end - offset, StandardCharsets.UTF_8);
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value & 0xffffffffL, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		// The mask zeroes the bytes above four: -1 with len 6 gives 00 00 ff ff ff ff.
		return longToByteArray(value & 0xffffffffL, len);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len, boolean reverse)
	{
		longToByteArray(value, data, offset, len, reverse);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] data = new byte[len];
		longToByteArray(value, data, 0, len, false);
		return data;
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len, boolean reverse)
	{
		for (int i = 0; i < len; i++)
		{
			// Normally the low byte goes to the last position; reverse puts it first. 0x0102 in
			// two bytes becomes {01,02}, or {02,01} reversed. Bits above len bytes are dropped.
			int pos = reverse ? offset + i : offset + len - 1 - i;
			data[pos] = (byte) (value & 0xff);
			value >>= 8;
		}
	}

	public static int getUnsignedShort(ByteBuffer data)
	{
		return data.getShort() & 0xffff;
	}

	public static String encodeHexString(byte[] data)
	{
		return data == null ? null : encodeHexString(data, 0, data.length);
	}

	public static String encodeHexString(byte[] data, int offset, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
			sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
		return sb.toString();
	}

	public static byte[] decodeHexString(String hex)
	{
		if (hex == null)
			return null;
		hex = hex.trim();
		// A leading 0x or 0X is dropped and an odd digit count is padded with a 0 in front, so
		// "0xabc" becomes bytes 0a bc. Non-hex digits make Integer.parseInt throw
		// NumberFormatException.
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if ((hex.length() & 1) != 0)
			hex = "0" + hex;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return data;
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Returns false for null arrays or for data shorter than the prefix; an empty prefix
		// matches any non-null data.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	// MPEG-2 CRC32 (poly 0x04C11DB7); crc in and out with its bytes swapped, as the callers write it low byte first
	public static long doCRC32(int crc, byte[] data, int offset, int len)
	{
		int c = Integer.reverseBytes(crc);
		for (int i = offset; i < offset + len; i++)
			c = (c << 8) ^ CRC32_MPEG[((c >>> 24) ^ data[i]) & 0xff];
		// Masked into a long so that the result is never negative.
		return Integer.reverseBytes(c) & 0xffffffffL;
	}
}
