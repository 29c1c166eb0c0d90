package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// Extends the 16 bit RTP sequence number of the packets of a track (RFC 3550 A.1) to a value that keeps counting over the wrap
public class RTPSequence
{
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (length >= 4)
			set(((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
	}

	public void set(int sequence)
	{
		if (value < 0)
		{
			value = sequence;
			return;
		}
		// Going from 65535 to 0 adds 65536, giving 65536. Going back from 65536 to 65535 removes
		// it again, but the count never drops below the first cycle.
		long last = value & 0xffff;
		long cycles = value - last;
		long diff = sequence - last;
		if (diff < -0x8000)
			cycles += 0x10000;
		else if (diff > 0x8000 && cycles > 0)
			cycles -= 0x10000;
		value = cycles + sequence;
	}

	public long longValue()
	{
		return value;
	}
}
