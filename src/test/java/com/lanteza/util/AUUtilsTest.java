package com.lanteza.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class AUUtilsTest
{
	// bytesize bytes land in the buffer at the offset
	@Test
	public void samplesLandAtTheOffset()
	{
		byte[] samples = new byte[4];
		assertTrue(AUUtils.readSamples(new ByteArrayInputStream(new byte[]{1, 2, 3, 4}), samples, 2, 2));
		assertArrayEquals(new byte[]{0, 0, 1, 2}, samples);
	}
}
