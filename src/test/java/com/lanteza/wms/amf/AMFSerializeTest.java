package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import org.junit.Test;

public class AMFSerializeTest
{
	// an RTMP command (name, transaction id, object) written in AMF0 and read back
	@Test
	public void commandListRoundTripAMF0()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("fpad", false);
		obj.put("capabilities", 15);
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(obj);
		list.add(new AMFDataItem());

		byte[] bytes = list.serialize();
		// An AMF0 string is marker 2, a 16-bit big-endian length of 7, then the bytes.
		assertArrayEquals(new byte[] {2, 0, 7, 'c', 'o', 'n', 'n', 'e', 'c', 't'}, java.util.Arrays.copyOf(bytes, 10));

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(4, back.size());
		assertEquals("connect", back.getString(0));
		// The number 1.0 reads back as int 1.
		assertEquals(1, back.getInt(1));
		AMFDataObj o = back.getObject(2);
		assertEquals("live", o.getString("app"));
		assertEquals(false, o.getBoolean("fpad"));
		assertEquals(15, o.getInt("capabilities"));
		assertEquals(AMFData.DATA_TYPE_NULL, back.get(3).getType());
		// Serializing again gives the same bytes, so these types survive the round trip unchanged.
		assertArrayEquals(bytes, back.serialize());
	}

	// an AMF3 command (RTMP type 17) as the server writes it: AMF0 items, each object after an AMF3 switch
	// marker; U29 integers at their byte boundaries, and strings and objects sent again as references
	@Test
	public void amf3IntegersAndReferences()
	{
		// Each pair sits on either side of a U29 length step at 7, 14 and 21 bits; 0x0fffffff and
		// -0x10000000 are the 29-bit signed limits.
		int[] values = {0, 0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0x0fffffff, -1, -0x10000000};
		AMFDataObj obj = new AMFDataObj();
		for (int i = 0; i < values.length; i++)
			obj.put("v" + i, values[i]);
		obj.put("k", "same");
		obj.put("j", "same");
		AMFDataList list = new AMFDataList();
		list.add("onStatus");
		list.add(0.0);
		list.add(obj);
		list.add(obj);

		AMFDataContextSerialize out = AMFData.createContextSerialize(0);
		out.setTargetEncoding(3);
		byte[] bytes = list.serialize(out);
		assertEquals(2, bytes[0]);
		// 3 + 8 is the "onStatus" string (marker, 2-byte length, 8 bytes) and 9 the number 0.0
		// (marker, 8-byte double); the object starts at byte 20.
		assertEquals(AMFData.DATA_TYPE_AMF3_SWITCH, bytes[3 + 8 + 9]);

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(4, back.size());
		assertEquals("onStatus", back.getString(0));
		AMFDataObj o = back.getObject(2);
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], o.getInt("v" + i));
		// "j" reads back through the string reference to the value of "k".
		assertEquals("same", o.getString("j"));
		// The second obj is written as a reference, so reading it back gives the same instance.
		assertSame(o, back.getObject(3));
	}

	// a wrong marker is a parse error, not a silent value
	@Test(expected = AMFParsingException.class)
	public void unknownMarkerFails()
	{
		AMFData.deserializeInnerObject(ByteBuffer.wrap(new byte[] {(byte) 0x7f}), AMFData.createContextDeserialize());
	}
}
