/*
 * Checks that SanJoseRepeaterHolder survives serialize followed by deserialize. The serialized
 * header and data parts are joined into one byte array, as wire does, and deserialize reads that
 * array back. One test round-trips a holder wrapping an FLV video tag. The other round-trips a
 * chunk-start holder carrying key bytes, then shortens its input and expects null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SanJoseRepeaterHolderTest
{
	// what the repeater player sends for one holder: its header, then its data
	private static byte[] wire(SanJoseRepeaterHolderSerialized s)
	{
		// A null data buffer counts as zero data bytes whatever getDlen reports, so a header-only
		// holder copies just its header.
		int dlen = s.getData() == null ? 0 : s.getDlen();
		// copyOfRange zero-pads past the end of the header array, which leaves room for dlen bytes
		// at index hlen; arraycopy then overwrites that room with the data.
		byte[] out = Arrays.copyOfRange(s.getHeader(), s.getHoffset(), s.getHoffset() + s.getHlen() + dlen);
		if (dlen > 0)
			System.arraycopy(s.getData(), s.getDoffset(), out, s.getHlen(), dlen);
		return out;
	}

	@Test
	public void fragmentDataCrossesTheRepeater()
	{
		byte[] tag = {9, 0, 0, 2, 0, 0, 40, 0, 0, 0, 0, 0x17, 1, 0, 0, 0, 13};
		// The assertions below read back type 9, codec 7 and timecode 1040, plus the tag bytes
		// given here by offset and length.
		SanJoseTSHolder ts = new SanJoseTSHolder(9, 7, tag, 0, tag.length, 1040);
		ts.setKey(true);
		ts.setDuration(40);

		// Only chunk id 3 is checked after the round trip; the first argument, 12, is not read
		// back.
		byte[] sent = wire(new SanJoseRepeaterHolder(12, 3, ts).serialize());
		SanJoseRepeaterHolder got = SanJoseRepeaterHolder.deserialize(sent, 0, sent.length);

		assertEquals(SanJoseRepeaterHolder.REPEATER_TS, got.getRepeaterType());
		assertEquals(3, got.getChunkId());
		SanJoseTSHolder h = got.getHolder();
		assertEquals(9, h.getType());
		assertEquals(7, h.getCodec());
		assertTrue(h.isKey());
		assertEquals(40, h.getDuration());
		assertEquals(1040, h.getTimecode());
		assertArrayEquals(tag, Arrays.copyOfRange(h.getBlock(), h.getOffset(), h.getOffset() + h.getLen()));
	}

	@Test
	public void chunkStartKeepsItsKeyBytesAndATruncatedOneIsDropped()
	{
		byte[] key = {1, 2, 3, 4, 5};
		// Chunk id 8, timecode 5000 and the five key bytes must all come back from the round trip.
		byte[] sent = wire(new SanJoseRepeaterHolder(1, 8, 2, 7, 10, "k", 5000, key).serialize());
		SanJoseRepeaterHolder got = SanJoseRepeaterHolder.deserialize(sent, 0, sent.length);
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, got.getRepeaterType());
		assertEquals(8, got.getChunkId());
		assertEquals(5000, got.getTimecode());
		assertArrayEquals(key, got.getEncRepeaterBytes());

		// the key bytes cut short: the header claims more than arrives
		sent[1] -= 2;
		// Given two bytes fewer than before, deserialize reports the short input with null rather
		// than throwing.
		assertNull(SanJoseRepeaterHolder.deserialize(sent, 0, sent.length - 2));
	}
}
