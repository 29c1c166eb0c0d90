package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitReader;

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
		// Room for 2 sets. Set 0 must be added before set 1 is parsed, because set 1 predicts from
		// it.
		StRefPicSetContext context = new StRefPicSetContext(2);
		context.addEntry(0, H265Utils.parseStRefPicSet(br, context, 2, 0));
		StRefPicSetEntry predicted = H265Utils.parseStRefPicSet(br, context, 2, 1);
		assertEquals(3, predicted.numNegativePics);
		assertArrayEquals(new int[] {-1, -2, -3}, Arrays.copyOf(predicted.deltaPocS0, 3));
	}
}
