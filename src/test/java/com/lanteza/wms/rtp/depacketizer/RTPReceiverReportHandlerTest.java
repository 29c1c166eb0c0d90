/*
 * Checks RTP receiver statistics across the 16-bit sequence wrap. RTPSequence extends sequence
 * numbers into a running count. RTPReceiverReportHandler counts the packets it is handed and fills
 * a report block with the sender SSRC, the loss counts and the extended highest sequence.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	static byte[] rtp(int seq, long ssrc)
	{
		byte[] p = new byte[20];
		p[0] = (byte)0x80;
		p[1] = 96;
		BufferUtils.longToByteArray(seq, p, 2, 2);
		// The timestamp is seq × 3000, and payload type 96 is set without a marker.
		BufferUtils.longToByteArray(seq * 3000L, p, 4, 4);
		BufferUtils.longToByteArray(ssrc, p, 8, 4);
		return p;
	}

	@Test
	public void sequenceKeepsCountingOverTheWrapAndBack()
	{
		RTPSequence s = new RTPSequence();
		s.set(65534);
		s.set(65535);
		s.set(1);
		// 1 after 65535 counts as wrapped: 65536 + 1.
		assertEquals(65537, s.longValue());
		s.set(65535); // late packet from before the wrap
		// A late 65535 maps to before the wrap, not to 131071, and the next packet continues from
		// the wrapped count.
		assertEquals(65535, s.longValue());
		s.set(2);
		assertEquals(65538, s.longValue());
	}

	@Test
	public void reportBlockCountsLossOverTheWrap()
	{
		RTPReceiverReportHandler h = new RTPReceiverReportHandler();
		byte[] block = new byte[32];
		// With no packets received yet, no block is filled and the call returns false.
		assertFalse(h.fillInRTCP(block, 8, -1));
		// 65530..65535 and 0..3 sent, 65533 and 1 lost: 10 expected, 8 received
		for (int seq : new int[]{65530, 65531, 65532, 65534, 65535, 0, 2, 3})
		{
			byte[] p = rtp(seq, 0x11223344L);
			h.handleRTPPacket(null, null, p, 0, p.length);
		}
		assertTrue(h.fillInRTCP(block, 8, 0xabcdL));
		assertEquals(0x11223344L, BufferUtils.byteArrayToLong(block, 8, 4));
		// 2 lost of 10 expected, in 256ths: 512 / 10 = 51.
		assertEquals((2 << 8) / 10, block[12] & 0xff);
		assertEquals(2, BufferUtils.byteArrayToLong(block, 13, 3));
		// One wrap plus sequence 3 gives an extended highest sequence of 0x10003.
		assertEquals(0x10003L, BufferUtils.byteArrayToLong(block, 16, 4));
		assertEquals(0xabcdL, BufferUtils.byteArrayToLong(block, 24, 4));
		// nothing lost since the last report
		byte[] p = rtp(4, 0x11223344L);
		h.handleRTPPacket(null, null, p, 0, p.length);
		assertTrue(h.fillInRTCP(block, 8, -1));
		assertEquals(0, block[12] & 0xff);
	}
}
