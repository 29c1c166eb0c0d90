/*
 * Checks that the sorter holds video, audio and data packets until the sort time has passed since
 * each was added, then hands them out ordered by absolute timecode, not by arrival order.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	/**
	 * Builds a packet that carries only an absolute timecode, which is all the sorter orders by.
	 */
	private static AMFPacket packet(long absTimecode)
	{
		AMFPacket packet = new AMFPacket(9, 1, 0);
		packet.setAbsTimecode(absTimecode);
		return packet;
	}

	@Test
	public void holdsPacketsForTheSortTimeThenReleasesThemInTimecodeOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(200), 1000);
		sorter.addAudio(packet(100), 1010);
		sorter.addData(packet(300), 1500);

		assertEquals(0, sorter.getPackets(1050, 100).size());

		// At 1110 both earlier packets have waited at least 100 (1110 − 1010 = 100 exactly), so
		// they are released, with audio 100 ahead of video 200.
		List<AMFPacket> out = sorter.getPackets(1110, 100);
		assertEquals(2, out.size());
		assertEquals(100, out.get(0).getAbsTimecode());
		assertEquals(200, out.get(1).getAbsTimecode());

		out = sorter.getPackets(1600, 100);
		assertEquals(1, out.size());
		assertEquals(300, out.get(0).getAbsTimecode());
	}
}
