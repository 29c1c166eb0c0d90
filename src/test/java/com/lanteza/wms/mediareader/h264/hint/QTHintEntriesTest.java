package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QTHintEntriesTest
{
	// a hint sample that starts 2 bytes into its record: the entry count is read at pos like every other field
	@Test
	public void entryCountIsReadAtTheSamplePosition()
	{
		byte[] record = {0, 0, /* sample: */ 0, 1, 0, 0, /* entry: */ 0, 0, 0, 0, 0x60, 96, 0x12, 0x34, 0, 0, 0, 0};
		QTHintEntries entries = new QTHintEntries();
		// Parsing starts at offset 2, with the length shortened by the same 2 bytes.
		entries.parseEntry(record, 2, record.length - 2);
		assertEquals(1, entries.entryCount);
		// The sequence number comes from record bytes 12 and 13, found relative to pos rather than
		// to 0.
		assertEquals(0x1234, entries.hintEntries[0].seqNum);
		assertEquals((byte)0xE0, entries.hintEntries[0].headerInfo[0]);
	}
}
