package com.lanteza.wms.media.h263;

import static org.junit.Assert.*;

import com.lanteza.util.BitWriter;

import org.junit.Test;

public class H263UtilsTest
{
	// a QCIF intra picture header after the two zero bytes of the start code: PSC tail, TR 0, PTYPE with source format 2, PQUANT 10
	@Test
	public void standardSourceFormatGivesSizeTypeAndQuantizer()
	{
		byte[] header = {(byte) 0x80, 0x02, 0x08, 0x0A, 0, 0};
		H263Frame frame = H263Utils.decodeH263Header(header, 0, header.length);

		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
		assertEquals(10, frame.qscale);
	}

	// the header that the encoder writes for a key frame reads back as a key frame of its size and quantizer
	@Test
	public void encodedKeyFrameHeaderReadsBack()
	{
		H263Frame frame = new H263Frame();
		frame.width = 176;
		frame.height = 144;
		frame.frameType = 1;
		frame.qscale = 10;
		byte[] header = new byte[6];
		H263Utils.encodeH263Header(new BitWriter(header), frame);
		H263Frame read = H263Utils.decodeH263Header(header, 0, header.length);

		assertEquals(176, read.width);
		assertEquals(1, read.frameType);
		assertEquals(10, read.qscale);
	}
}
