/*
 * Tests two helpers of the San Jose fragment writer. holderToRTMPBlock turns a packet holder into
 * a complete FLV tag that ends in its previous-tag size. SanJoseRandomAccessBuffer's writeAtomSize
 * goes back to a box start and fills in the 4-byte size once the box's contents are written,
 * including nested boxes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import java.util.Arrays;

import org.junit.Test;

public class SanJoseUtilitiesTest
{
	@Test
	public void packetBecomesFLVTagOfFragment()
	{
		AMFPacket packet = new AMFPacket(9, 1, 5);
		packet.setDataBuffer(new byte[] {0x17, 1, 0, 0, 0x42});
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, 0x01020304L));

		// 11 header bytes, 5 payload bytes and a 4-byte previous tag size give 20.
		assertEquals(11 + 5 + 4, tag.length);
		// type, 24 bit size, 24 bit timestamp then its upper 8 bits, stream id 0
		assertArrayEquals(new byte[] {9, 0, 0, 5, 2, 3, 4, 1, 0, 0, 0}, Arrays.copyOfRange(tag, 0, 11));
		assertArrayEquals(packet.getData(), Arrays.copyOfRange(tag, 11, 16));
		// previous tag size: header and payload
		assertArrayEquals(new byte[] {0, 0, 0, 16}, Arrays.copyOfRange(tag, 16, 20));

		// A holder with no packet yields null instead of a tag.
		assertNull(SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(null, 18, -1, false, 0)));
	}

	@Test
	public void nestedBoxSizesAreFilledInPastTheEstimate()
	{
		// The 4 passed here is below the 17 bytes written, so the writes run past that estimate
		// and the sizes must still land right.
		SanJoseRandomAccessBuffer buf = new SanJoseRandomAccessBuffer(4);
		long outer = buf.getFilePointer();
		buf.write(new byte[4]);
		buf.write(new byte[] {1, 2, 3, 4});
		long inner = buf.getFilePointer();
		buf.write(new byte[4]);
		buf.write(new byte[] {5, 6, 7, 8, 9}, 0, 4);
		buf.write(1);
		// The inner box is closed first: 4 size bytes + 4 data bytes + 1 byte = 9, then the outer
		// box spans 4 + 4 + 9 = 17.
		buf.writeAtomSize(inner);
		buf.writeAtomSize(outer);
		buf.close();

		byte[] box = buf.toArray();
		// Four characters give 5, one byte more than the text itself.
		assertEquals(5, SanJoseUtilities.getABSTStringLength("name"));
		assertEquals(17, box.length);
		assertArrayEquals(new byte[] {0, 0, 0, 17}, Arrays.copyOfRange(box, 0, 4));
		assertArrayEquals(new byte[] {0, 0, 0, 9}, Arrays.copyOfRange(box, 8, 12));
		// The byte from write(1) sits at index 16 after both sizes were patched, so patching did
		// not shift any content.
		assertEquals(1, box[16]);
	}
}
