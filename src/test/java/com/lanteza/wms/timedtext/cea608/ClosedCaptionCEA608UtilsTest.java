/*
 * Round-trips characters through the basic, special and extended CEA-608 sets, checks odd parity
 * on single bytes and on pairs, and checks that preamble codes built from the row tables decode
 * back to their row, channel, column and colour. Each set is checked both by encoding a Unicode
 * character and by decoding the resulting bytes back.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.cea608.PreambleAddressCode;

import org.junit.Test;

public class ClosedCaptionCEA608UtilsTest
{
	/**
	 * Joins two bytes big-endian; masking each with 0xFF stops sign extension, so 0x94, 0x20 gives
	 * 0x9420 instead of a negative high part.
	 */
	private static short pair(byte[] b, int from)
	{
		return (short)(((b[from] & 0xFF) << 8) | (b[from + 1] & 0xFF));
	}

	@Test
	public void charactersEncodeAndDecodeBackByCharacterSet()
	{
		// basic: one byte, with the CEA-608 replacements of ASCII codes
		assertArrayEquals(new byte[] { 0x41 }, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "A", 0, null, 0));
		assertArrayEquals(new byte[] { 0x5C }, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u00e9", 0, null, 0));
		assertEquals(Character.valueOf('\u00e9'), ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0x5C));
		// 0x14 is not a printable basic character, so decoding gives null rather than a character.
		assertNull(ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0x14));

		// special: a code pair, channel 2 sets bit 0x08 of the first byte
		byte[] special = ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u00ae", 0, null, 1);
		// The first byte is 0x19, which is 0x11 with bit 0x08 set for channel 2.
		assertArrayEquals(new byte[] { 0x19, 0x30 }, special);
		assertEquals(Character.valueOf('\u00ae'), ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(pair(special, 0)));

		// extended: a basic stand-in, then the code pair that replaces it
		byte[] extended = ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u00c9", 0, null, 0);
		assertArrayEquals(new byte[] { 0x45, 0x12, 0x21 }, extended);
		assertEquals(Character.valueOf('\u00c9'), ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(pair(extended, 1)));

		// nothing CEA-608 can show
		assertEquals(0, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u4e2d", 0, null, 0).length);
	}

	@Test
	public void parityIsOddOnEachByte()
	{
		// 0x14 has two one bits, so parity sets the top bit, giving 0x94; 0x20 already has one bit
		// and is unchanged.
		assertEquals((byte)0x94, ClosedCaptionCEA608Utils.calcParity((byte)0x14));
		assertEquals((byte)0x20, ClosedCaptionCEA608Utils.calcParity((byte)0x20));
		assertTrue(ClosedCaptionCEA608Utils.checkParity((short)0x9420));
		// The same pair without the top bit on the first byte fails the parity check.
		assertFalse(ClosedCaptionCEA608Utils.checkParity((short)0x1420));
	}

	@Test
	public void preambleCodesAddressTheRowTheyAreBuiltFor()
	{
		// Table rows 0 to 14 are expected to decode as rows 1 to 15.
		for (int row = 0; row < 15; row++)
		{
			short code = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[1][row] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[2][row]);
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(new CEACommand((short)0, code));
			assertEquals(row + 1, pac.row);
			assertEquals(1, pac.channel);
			assertEquals(0, pac.column);
			// The colour is compared as an unsigned 32-bit value, so a set top bit does not turn
			// the comparison negative.
			assertEquals(0xFF0000FFL, pac.color & 0xFFFFFFFFL);
		}
	}
}
