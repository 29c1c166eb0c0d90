package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrChunkSpansTest
{
	@Test
	public void spansAndGapsComeInTimeOrderOfTheChosenScale()
	{
		DvrChunkSpans spans = new DvrChunkSpans("s");
		DvrChunkSpan first = new DvrChunkSpan(0, 4, 10000, 0, 5000, 100000);
		DvrChunkSpan second = new DvrChunkSpan(5, 9, 10000, 10000, 30000, 200000);
		spans.addSpan(first);
		spans.addSpan(second);
		DvrSpanGap before = new DvrSpanGap(DvrTimeScale.PACKET_TIME, 0, 5000);
		DvrSpanGap between = new DvrSpanGap(DvrTimeScale.PACKET_TIME, 15000, 30000);
		spans.addGap(between);
		spans.addGap(before);

		assertEquals(List.of(before, first, between, second), new ArrayList<Object>(spans.getSpansAndGaps(DvrTimeScale.PACKET_TIME)));
	}
}
