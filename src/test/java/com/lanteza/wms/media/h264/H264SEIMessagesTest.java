package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import org.junit.Test;

public class H264SEIMessagesTest
{
	// an SEI unit goes in before the first slice, replacing the one there; it reads back message for message
	@Test
	public void injectedMessagesReadBack()
	{
		byte[] payload = {(byte) 0xb5, 0, 0x31, 'G', 'A', '9', '4'};
		H264SEIMessages messages = new H264SEIMessages();
		messages.addMessage(new H264SEIMessage(4, payload, 0, payload.length));

		// NAL units with 4 byte lengths: an old SEI unit, then an IDR slice
		byte[] nals = {0, 0, 0, 4, 0x06, 0x05, 0x01, (byte) 0x80, 0, 0, 0, 3, 0x65, 0x11, 0x22};
		byte[] out = messages.injectSEIMessages(nals, 0, nals.length, 4).toByteArray();

		// NAL header byte, payload type byte, payload size byte, the 7 payload bytes, then the
		// trailing bits byte: 10.
		int seiLen = 1 + 2 + payload.length + 1;
		// 4 + 10 for the new SEI unit and 4 + 3 for the slice: 21. The old SEI unit is gone.
		assertEquals(4 + seiLen + 7, out.length);
		assertEquals(seiLen, out[3]);
		// The IDR slice follows directly after the new SEI unit.
		assertEquals(0x65, out[4 + seiLen + 4]);

		H264SEIMessages read = H264SEIMessages.extractSEIMessages(out, 0, out.length, 4);
		assertEquals(1, read.getMessageCount());
		H264SEIMessage message = read.getMessage(0);
		assertEquals(4, message.getPayloadType());
		assertEquals(payload.length, message.getPayloadLen());
		assertEquals('G', message.getPayloadBuffer()[message.getPayloadOffset() + 3]);
	}

	@Test
	public void extractingFromAnSEIUnitMarksTheMessagesWithTheUnit()
	{
		byte[] sei = {0x06, 0x05, 0x02, 0x11, 0x22, (byte) 0x80};
		H264SEIMessages messages = new H264SEIMessages();
		// 3 is the unit id. Every message taken from this unit carries it.
		H264SEIMessages.extractSEIMessagesFromSEIUnit(messages, 3, sei, 0, sei.length);
		assertEquals(1, messages.getMessageCount());
		assertEquals(5, messages.getMessage(0).getPayloadType());
		assertEquals(3, messages.getMessage(0).getSEIUnitID());
	}
}
