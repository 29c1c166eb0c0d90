/*
 * Checks bit-level and byte-level helpers against hand-worked values: an MSB-first bit reader with
 * Exp-Golomb decoding, big- and little-endian integer packing, hex conversion, an MPEG CRC32 and a
 * counter that extends a 32-bit value across wrap-around.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitsAndBytesTest
{
	// bits MSB first, and Exp-Golomb codes as in an H.264 SPS
	@Test
	public void bitReaderReadsKnownBytes()
	{
		// 1 | 010 | 011 | 00100 | 0001000 ...: ue 0, 1, 2, 3, 7
		BitReader br = new BitReader(new byte[] {(byte) 0xa6, 0x41, 0x00, (byte) 0x80});
		assertEquals(0, br.readExpGolomb());
		assertEquals(1, br.readExpGolomb());
		assertEquals(2, br.readExpGolomb());
		assertEquals(3, br.readExpGolomb());
		assertEquals(7, br.readExpGolomb());
		// The five codes use 1 + 3 + 3 + 5 + 7 = 19 of the 32 bits.
		assertEquals(32 - 19, br.remaining());

		BitReader sr = new BitReader(new byte[] {(byte) 0xf9, 0x23}, 0, 2);
		assertEquals(0xf, sr.getInt(4));
		// The second nibble of 0xf9 is 1001, which read as a signed 4-bit value is -8 + 1 = -7.
		assertEquals(-7, sr.getIntSigned(4));
		assertEquals(0x23, sr.getInt(8));
		assertEquals(0, sr.remaining());
	}

	@Test
	public void bufferUtilsBigAndLittleEndian()
	{
		byte[] b = new byte[6];
		BufferUtils.intToByteArray(0x010203, b, 1, 3);
		assertArrayEquals(new byte[] {0, 1, 2, 3, 0, 0}, b);
		assertEquals(0x010203, BufferUtils.byteArrayToInt(b, 1, 3));
		// The trailing true reads the same three bytes little-endian, so 01 02 03 becomes
		// 0x030201.
		assertEquals(0x030201, BufferUtils.byteArrayToInt(b, 1, 3, true));
		BufferUtils.intToByteArray(0x0a0b, b, 4, 2, true);
		assertEquals(0x0b, b[4]);
		assertEquals(-1, BufferUtils.byteArrayToInt(new byte[] {-1, -1, -1, -1}, 0));
		assertEquals(0xffffffffL, BufferUtils.byteArrayToLong(new byte[] {-1, -1, -1, -1}, 0, 4));
		assertEquals("00ff10", BufferUtils.encodeHexString(new byte[] {0, -1, 16}));
		assertArrayEquals(new byte[] {0, -1, 16}, BufferUtils.decodeHexString("00FF10"));
	}

	// MPEG-2 CRC32 of "123456789" is 0x0376E6E7; the result comes with its bytes swapped, as the callers write it
	@Test
	public void crc32Mpeg()
	{
		long crc = BufferUtils.doCRC32(0xffffffff, "123456789".getBytes(), 0, 9);
		assertEquals(0xe7e67603L, crc);
	}

	@Test
	public void rolloverLongWrapsForwardAndBack()
	{
		RolloverLong r = new RolloverLong(32);
		r.set(0xfffffff0L);
		r.set(0x10);
		// The drop from 0xfffffff0 to 0x10 is taken as a forward wrap, so 2^32 is added.
		assertEquals(0x100000010L, r.get());
		r.set(0xfffffffeL);
		assertEquals(0xfffffffeL, r.get());
		r.setHighBits(0x200000000L);
		assertEquals(0x2fffffffeL, r.get());
	}
}
