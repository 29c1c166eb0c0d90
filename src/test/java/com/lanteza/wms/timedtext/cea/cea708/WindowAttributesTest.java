package com.lanteza.wms.timedtext.cea.cea708;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class WindowAttributesTest
{
	// the default attributes (no border, bottom-to-top scroll) read back from their own bytes
	@Test
	public void defaultAttributesReadBack()
	{
		byte[] bytes = WindowAttributes.DEFAULT.getCommandBytes();
		assertEquals(WindowAttributes.DEFAULT, new WindowAttributes(Arrays.copyOfRange(bytes, 1, bytes.length)));
	}
}
