package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import org.junit.Test;

public class H264UtilsTest
{
	@Test
	public void probe()
	{
	}
}
