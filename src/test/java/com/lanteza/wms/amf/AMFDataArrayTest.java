/*
 * Serializes a small array in AMF0 and in AMF3, then checks the bytes or the values read back.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AMFDataArrayTest
{
	@Test
	public void strictArrayRoundTripsThroughTheAMF0Reader()
	{
		AMFDataArray array = new AMFDataArray();
		array.add("name");
		array.add(42);
		array.add(true);
		byte[] data = array.serialize();
		assertEquals(AMFData.DATA_TYPE_ARRAY, data[0]);

		AMFData read = AMFData.deserializeInnerObject(ByteBuffer.wrap(data), AMFData.createContextDeserialize());
		assertTrue(read instanceof AMFDataArray);
		AMFDataArray back = (AMFDataArray)read;
		assertEquals(3, back.size());
		assertEquals("name", back.getString(0));
		assertEquals(42, back.getInt(1));
		assertTrue(back.getBoolean(2));
	}

	@Test
	public void amf3EncodingWritesDenseArrayHeader()
	{
		AMFDataArray array = new AMFDataArray();
		array.add(1);
		array.add(2);
		byte[] data = array.serialize(3);
		assertEquals(9, data[0]);
		// The AMF3 array header packs the dense element count above a low bit of 1, which marks an
		// inline value, so 2 items give 5.
		assertEquals((2 << 1) | 1, data[1]);
		// The byte 1 is the empty string that ends the array's associative part, so the dense
		// items follow.
		assertEquals(1, data[2]);
	}
}
