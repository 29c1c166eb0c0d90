package com.lanteza.util;

// a counter that arrives in N bits and wraps: set() takes the wrapped value, get() gives it unwrapped
public class RolloverLong
{
	private final long mask;
	private final long half;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// bits runs from 1 to 64; at 64 the mask covers the whole long.
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
		this.half = bits >= 64 ? Long.MAX_VALUE : 1L << (bits - 1);
	}

	public long get()
	{
		return value;
	}

	// a step back or forth of less than half the range is taken as such; one across the wrap moves the high bits
	public void set(long wrapped)
	{
		wrapped &= mask;
		// The first value is taken as it is, with no high bits.
		if (!isSet)
		{
			value = wrapped;
			isSet = true;
			return;
		}
		// Example with 32 bits: from value 0xFFFFFFF0, set(0x10) gives delta 0x20 and value
		// 0x100000010. A following set(0xFFFFFFE0) steps back to 0xFFFFFFE0.
		long delta = (wrapped - (value & mask)) & mask;
		if (delta >= half)
			delta -= mask + 1;
		value += delta;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
	}
}
