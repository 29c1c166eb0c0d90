/*
 * Feeds field 1 byte pairs for a pop-on caption into the converter in timed batches. It checks
 * that nothing is pending until end of caption, which makes the loaded text visible at that
 * batch's time. A later erase of displayed memory yields an entry with empty text at the erase
 * time.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.List;

import org.junit.Test;

public class CEA608ToTimedTextConverterTest
{
	/**
	 * Wraps each pair as a field 0 command and gives the whole batch one start and end time, so a
	 * caption's time is that of the batch holding its command.
	 */
	private static void feed(CEA608ToTimedTextConverter converter, long time, int... pairs)
	{
		CEA608Command[] commands = new CEA608Command[pairs.length];
		for (int i = 0; i < pairs.length; i++)
			commands[i] = new CEA608Command((short)0, (short)pairs[i]);
		converter.processNext(new TimedTextCEA608(time, time, commands));
	}

	@Test
	public void popOnCaptionShowsAtEndOfCaptionAndClearsAtEraseDisplay()
	{
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
		feed(converter, 0, 0x9420, 0x9420);		// resume caption loading (doubled)
		feed(converter, 33, 0x9470, 0x9470);	// preamble: row 15
		feed(converter, 66, 0xC8E9, 0x2080);	// "Hi", " ", null, with odd parity
		// Text loaded off screen stays hidden, so nothing is pending yet.
		assertFalse(converter.hasPendingCaption());
		feed(converter, 100, 0x942F, 0x942F);	// end of caption: the buffer is shown
		List<TimedTextEntry> shown = converter.getPendingCaptions();
		assertEquals(1, shown.size());
		assertEquals("Hi ", shown.get(0).getText());
		// The start time is 100, the batch with end of caption, not 66, when the text arrived.
		assertEquals(100, shown.get(0).getStartTime());

		feed(converter, 2000, 0x942C, 0x942C);	// erase displayed memory
		List<TimedTextEntry> erased = converter.getPendingCaptions();
		assertEquals(1, erased.size());
		assertEquals("", erased.get(0).getText());
		// Clearing the screen is reported as an entry with empty text at 2000 rather than as no
		// entry.
		assertEquals(2000, erased.get(0).getStartTime());
	}
}
