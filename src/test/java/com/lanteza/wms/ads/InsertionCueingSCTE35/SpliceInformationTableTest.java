/*
 * Builds SCTE-35 splice_info_section bytes by hand, loads them into an MPEG2Section and parses
 * them with SpliceInformationTable. The tests then check pts_adjustment, the time_signal,
 * splice_insert and splice_null commands, and the descriptor loop.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.*;

import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import org.junit.Test;

public class SpliceInformationTableTest
{
	// splice_info_section: pts_adjustment 100, tier 0xFFF, the command, no descriptors, a CRC
	private static SpliceInformationTable parse(int type, int... command) throws Exception
	{
		// Header bytes: table_id 0xFC; 0x30 sets the flag bits with the section length's high
		// nibble at 0; protocol and encryption are 0; pts_adjustment is 0x64 = 100. Tier 0xFFF
		// spans byte 10 and the top nibble of byte 11. The 12-bit splice_command_length is split
		// into that byte's low nibble and byte 12, and the command type follows.
		int[] head = { 0xFC, 0x30, 0, 0, 0, 0, 0, 0, 0x64, 0, 0xFF, 0xF0 | (command.length >> 8), command.length, type };
		// The 6 extra bytes are a zero descriptor_loop_length (2 bytes) and 4 CRC bytes that are
		// left at zero.
		byte[] data = new byte[head.length + command.length + 6];
		for (int i = 0; i < head.length; i++)
			data[i] = (byte)head[i];
		for (int i = 0; i < command.length; i++)
			data[head.length + i] = (byte)command[i];
		// section_length counts every byte after the first three. These sections are short enough
		// that it fits in data[2] alone.
		data[2] = (byte)(data.length - 3);
		MPEG2Section section = new MPEG2Section();
		section.write(data);
		return new SpliceInformationTable(section);
	}

	@Test
	public void timeSignalCarriesItsPtsTime() throws Exception
	{
		// 0xFF sets time_specified, the six reserved bits and bit 32 of pts_time, so 0xFF 00 00 00
		// 10 gives (1 << 32) | 0x10.
		SpliceInformationTable sit = parse(SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL, 0xFF, 0, 0, 0, 0x10);
		assertEquals(100, sit.ptsAdjustment);
		SpliceTime time = ((SpliceTimeSignalCommand)sit.command).time;
		assertTrue(time.timeSpecified);
		assertEquals((1L << 32) | 0x10, time.ptsTime);
	}

	@Test
	public void spliceInsertCarriesTheOutOfNetworkEvent() throws Exception
	{
		// event 42, not cancelled, out of network + program splice + immediate, program 7
		SpliceInformationTable sit = parse(SpliceCommand.SPLICE_COMMAND_INSERT, 0, 0, 0, 42, 0x7F, 0xDF, 0, 7, 0, 0);
		// 0x7F leaves splice_event_cancel_indicator at 0. 0xDF = 1101 1111 sets out_of_network,
		// program_splice and splice_immediate with duration_flag 0, so no break_duration is read.
		// The bytes 0, 7 give unique_program_id 7, and two zero bytes follow for the avail fields.
		SpliceInsertCommand insert = (SpliceInsertCommand)sit.command;
		assertEquals(42, insert.event.getEventID());
		assertTrue(insert.event.isOutOfNetwork());
		assertTrue(insert.event.isSpliceImmediate());
		assertEquals(7, insert.event.getProgramID());
	}

	@Test
	public void spliceNullHasNoCommandBytes() throws Exception
	{
		// With no command bytes the command length is 0, so the type byte is followed directly by
		// the descriptor loop length.
		assertTrue(parse(SpliceCommand.SPLICE_COMMAND_NULL).command instanceof SpliceNullCommand);
	}

	// a splice_null table with two avail descriptors (both tag 0): each is kept
	@Test
	public void descriptorsOfOneTagAreAllKept() throws Exception
	{
		// pts_adjustment is 0 here. descriptor_loop_length 20 holds two 10-byte descriptors: tag
		// 0, length 8, a 4-byte identifier and a 4-byte avail id of 1 and then 2. Four zero CRC
		// bytes close the section.
		int[] bytes = { 0xFC, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF, 0xF0, 0, SpliceCommand.SPLICE_COMMAND_NULL, 0, 20,
			0, 8, 0x43, 0x55, 0x45, 0x49, 0, 0, 0, 1, 0, 8, 0x43, 0x55, 0x45, 0x49, 0, 0, 0, 2, 0, 0, 0, 0 };
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		data[2] = (byte)(data.length - 3);
		MPEG2Section section = new MPEG2Section();
		section.write(data);
		SpliceInformationTable sit = new SpliceInformationTable(section);
		assertEquals(2, sit.spliceDescriptors.size());
		// data[7] equal to 2 shows that data holds the 8 bytes after tag and length, and that the
		// second descriptor is not the first one stored twice.
		assertEquals(2, sit.spliceDescriptors.get(1).data[7]);
	}
}
