package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import org.junit.Test;

public class ID3V2FrameTextInformationTest
{
	// encoding 1 is UTF-16 with a byte order mark, here little endian, ended by a two-byte zero
	@Test
	public void utf16TextWithByteOrderMarkIsDecoded()
	{
		byte[] body = {1, (byte) 0xFF, (byte) 0xFE, 'H', 0, 'i', 0, 0, 0};
		ID3V2FrameTextInformation frame = new ID3V2FrameTextInformation("TALB", 0);
		frame.deserializeBody(body, 0, body.length);

		assertEquals("Hi", frame.getValue());
	}
}
