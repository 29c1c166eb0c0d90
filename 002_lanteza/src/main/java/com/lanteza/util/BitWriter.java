package com.lanteza.util;

// writes values into a byte array bit by bit, most significant bit first
public class BitWriter
{
	private byte[] buffer = null;
	private int offset = 0;
	private int bitCurr = 0;

	public BitWriter(byte[] buffer)
	{
		this(buffer, 0);
	}

	public BitWriter(byte[] buffer, int offset)
	{
		this.buffer = buffer;
		this.offset = offset;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int pos = offset + (bitCurr >> 3);
			int mask = 1 << (7 - (bitCurr & 7));
			if (((value >> i) & 1) != 0)
				buffer[pos] |= mask;
			else
				buffer[pos] &= ~mask;
			bitCurr++;
		}
	}

	public int count()
	{
		return bitCurr;
	}
}
