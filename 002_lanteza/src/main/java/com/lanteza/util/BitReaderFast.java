/*
 * Reads fields of up to 64 bits from a byte range, most significant bit first, with a bit cursor
 * bitCurr checked against bitTotal (len times 8). Every getter is built on getBit, and peekInt
 * restores the cursor after reading.
 */
package com.lanteza.util;

// reads a byte array bit by bit, most significant bit first
public class BitReaderFast implements IBitReader
{
	public byte[] buffer = null;
	public int offset = 0;
	public int bitCurr = 0;
	public int bitTotal = 0;

	public BitReaderFast(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReaderFast(byte[] buffer, int offset)
	{
		this(buffer, offset, buffer.length - offset);
	}

	public BitReaderFast(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.bitTotal = len * 8;
	}

	public int getBit()
	{
		// Past the end, getBit yields 0 but still advances bitCurr, so count can exceed bitTotal.
		if (bitCurr >= bitTotal)
		{
			bitCurr++;
			return 0;
		}
		// Bit 10 comes from byte offset+1, shifted right by 7-2=5.
		int b = (buffer[offset + (bitCurr >> 3)] >> (7 - (bitCurr & 7))) & 1;
		bitCurr++;
		return b;
	}

	public long getLong(int bits)
	{
		long value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getInt(int bits)
	{
		return (int) getLong(bits);
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign-extends the value: 4 bits reading 1110 (14) become 14-16 = -2.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= 1 << bits;
		return value;
	}

	public int peekInt(int bits)
	{
		int pos = bitCurr;
		int value = getInt(bits);
		bitCurr = pos;
		return value;
	}

	public void getBytes(byte[] dest, int destOffset, int len)
	{
		for (int i = 0; i < len; i++)
			dest[destOffset + i] = (byte) getInt(8);
	}

	public int readExpGolomb()
	{
		int zeros = 0;
		// Counts leading zeros and also stops at the end of the data. For bits 00101, zeros is 2,
		// the next two bits give 1, and the value is 3+1=4.
		while (getBit() == 0 && bitCurr <= bitTotal)
			zeros++;
		return (int) ((1L << zeros) - 1 + getLong(zeros));
	}

	public int readExpGolombSigned()
	{
		int k = readExpGolomb();
		// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
		return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
	}

	public void skip()
	{
		bitCurr++;
	}

	public void skip(int bits)
	{
		bitCurr += bits;
	}

	public boolean isByteAligned()
	{
		return (bitCurr & 7) == 0;
	}

	public void byteAlignment()
	{
		bitCurr = (bitCurr + 7) & ~7;
	}

	// bits read so far
	public int count()
	{
		return bitCurr;
	}

	// bits left
	public int remaining()
	{
		return Math.max(0, bitTotal - bitCurr);
	}
}
