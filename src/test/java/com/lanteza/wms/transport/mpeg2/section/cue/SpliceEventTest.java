/*
 * Checks that SpliceEvent parses splice-event bytes read from an MPEG2Section. With a second
 * argument of true, as the insert tests use it, the event has a PTS splice time, break duration,
 * program id and avails count; false gives a UTC splice time. A cancelled event stops after its
 * flag, and component splices are stored in a map by tag.
 */
package com.lanteza.wms.transport.mpeg2.section.cue;

import static org.junit.Assert.*;

import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import org.junit.Test;

public class SpliceEventTest
{
	/**
	 * Writes a three-byte header (table id 0xFC and a 12-bit length) ahead of the payload, then
	 * skips that header so reading starts at the payload; payloads must be under 4096 bytes.
	 */
	private static MPEG2Section section(int... payload) throws Exception
	{
		byte[] data = new byte[payload.length + 3];
		data[0] = (byte)0xFC;
		data[1] = (byte)(0x30 | (payload.length >> 8));
		data[2] = (byte)payload.length;
		for (int i = 0; i < payload.length; i++)
			data[i + 3] = (byte)payload[i];
		MPEG2Section section = new MPEG2Section();
		section.write(data);
		section.skip(3);
		return section;
	}

	@Test
	public void insertEventReadsSpliceTimeThroughAdsParserAndBreakDuration() throws Exception
	{
		SpliceEvent event = new SpliceEvent(section(0, 0, 0, 0x42, 0x7F, 0xE0,
				0xFF, 0, 0, 0, 0x10,
				0x80, 0x00, 0x29, 0x32, 0xE0,
				0, 5, 1, 2), true);
		assertEquals(0x42, event.getEventID());
		assertTrue(event.isOutOfNetwork());
		assertTrue(event.isProgramSplice());
		assertTrue(event.getSpliceTime().timeSpecified);
		assertEquals((1L << 32) | 0x10, event.getSpliceTime().ptsTime);
		assertTrue(event.getBreakDuration().autoReturn);
		// 2700000 ticks of the 90 kHz clock is 30 seconds.
		assertEquals(2700000, event.getBreakDuration().duration);
		assertEquals(5, event.getProgramID());
		assertEquals(2, event.getAvailsExpected());
		assertNotNull(event.getSpliceTime().serializeAMF(new SpliceInformationTableSerializeAMFContext()));
	}

	@Test
	public void scheduleEventCarriesUtcTimeAndCancelSkipsTheRest() throws Exception
	{
		SpliceEvent event = new SpliceEvent(section(0, 0, 0, 7, 0x00, 0x40, 0x5F, 0, 0, 1, 0, 9, 0, 0), false);
		assertEquals(0x5F000001L, event.getSpliceTime().utcSpliceTime);
		assertEquals(9, event.getProgramID());

		SpliceEvent cancelled = new SpliceEvent(section(0, 0, 0, 8, 0x80), true);
		assertTrue(cancelled.isCancel());
		assertNull(cancelled.getSpliceTime());
	}

	@Test
	public void componentSplicesAreKeyedByTag() throws Exception
	{
		SpliceEvent event = new SpliceEvent(section(0, 0, 0, 1, 0x00, 0x00, 2,
				0x21, 0x7F,
				0x22, 0x80, 0, 0, 0, 0x64,
				0, 1, 0, 0), true);
		assertEquals(2, event.getComponentSplices().size());
		assertFalse(event.getComponentSplices().get(0x21).spliceTime.timeSpecified);
		assertEquals(0x64, event.getComponentSplices().get(0x22).spliceTime.ptsTime);
	}
}
