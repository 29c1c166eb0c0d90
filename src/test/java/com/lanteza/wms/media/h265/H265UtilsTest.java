package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.Arrays;

import org.junit.Test;

public class H265UtilsTest
{
	// set 0 has two negative pictures (-1, -2); set 1 predicts from it with deltaRps -1 and marks every picture used,
	// so no use_delta_flag is sent and each is inferred as 1: the predicted set holds -1, -2, -3
	@Test
	public void predictedShortTermRefPicSetKeepsUsedPictures()
	{
		BitReader br = new BitReader(new byte[] {(byte)0x7F, (byte)0xFC});
		StRefPicSetContext context = new StRefPicSetContext(2);
		context.addEntry(0, H265Utils.parseStRefPicSet(br, context, 2, 0));
		StRefPicSetEntry predicted = H265Utils.parseStRefPicSet(br, context, 2, 1);
		assertEquals(3, predicted.numNegativePics);
		assertArrayEquals(new int[] {-1, -2, -3}, Arrays.copyOf(predicted.deltaPocS0, 3));
	}

	// VPS, SPS and PPS of a 1280x720 4:2:0 8-bit main-profile stream, each behind a 4-byte length
	private static byte[] frame(byte[]... nalUnits)
	{
		int size = 0;
		for (byte[] nalUnit : nalUnits)
			size += 4 + nalUnit.length;
		byte[] frame = new byte[size];
		int offset = 0;
		for (byte[] nalUnit : nalUnits)
		{
			frame[offset + 3] = (byte)nalUnit.length;
			System.arraycopy(nalUnit, 0, frame, offset + 4, nalUnit.length);
			offset += 4 + nalUnit.length;
		}
		return frame;
	}

	private static final byte[] VPS = {0x40, 0x01, 0x0c, 0x01, (byte)0xff, (byte)0xff, 0x01, 0x60, 0x00, 0x00, 0x03, 0x00, (byte)0x90, 0x00, 0x00, 0x03, 0x00, 0x00, 0x03, 0x00, 0x5d, (byte)0x95, (byte)0x98, 0x09};
	private static final byte[] SPS = {0x42, 0x01, 0x01, 0x01, 0x60, 0x00, 0x00, 0x03, 0x00, (byte)0x90, 0x00, 0x00, 0x03, 0x00, 0x00, 0x03, 0x00, 0x5d, (byte)0xa0, 0x02, (byte)0x80, (byte)0x80, 0x2d, 0x16, 0x59, 0x59, (byte)0xa4, (byte)0x93, 0x2b, (byte)0xc0, 0x5a, 0x02, 0x00, 0x00, 0x03, 0x00, 0x02, 0x00, 0x00, 0x03, 0x00, 0x3c, 0x10};
	private static final byte[] PPS = {0x44, 0x01, (byte)0xc1, 0x72, (byte)0xb4, 0x62, 0x40};

	// config taken from a frame sets both the SPS list and the single SPS: the hvcC header carries the SPS's chroma format (4:2:0)
	@Test
	public void hvccFromFrameCarriesSpsChromaFormat()
	{
		RTPPacketCodecConfigInfo config = H265Utils.extractCodecConfigFromFrame(frame(VPS, SPS, PPS), 0, 4 * 3 + VPS.length + SPS.length + PPS.length);
		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(config);
		assertEquals((byte)(0xfc | 1), hvcc[16]);
	}

	// two PPSs stand in one PPS array: the hvcC counts three arrays (VPS, SPS, PPS)
	@Test
	public void hvccCountsArraysNotNalUnits()
	{
		RTPPacketCodecConfigInfo config = H265Utils.extractCodecConfigFromFrame(frame(VPS, SPS, PPS, PPS), 0, 4 * 4 + VPS.length + SPS.length + 2 * PPS.length);
		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(config);
		assertEquals(3, hvcc[H265Utils.HVCC_HEADER_SIZE]);
	}
}
