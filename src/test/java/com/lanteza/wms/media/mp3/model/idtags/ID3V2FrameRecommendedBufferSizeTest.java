package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import org.junit.Test;

public class ID3V2FrameRecommendedBufferSizeTest
{
	// an RBUF body: 24-bit buffer size, embedded-info flag, 32-bit offset to the next tag, nothing after
	@Test
	public void bodyOfEightBytesReadsTheOffsetToNextTag()
	{
		byte[] body = {0, 0x10, 0, 1, 0, 0, 0x04, 0};
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		frame.deserializeBody(body, 0, body.length);

		assertEquals(4096, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(1024, frame.getOffsetToNextTag());
	}
}
