/*
 * Checks that a CEA-708 service writes a caption into the list it was given, timed by the two
 * values last passed to setTiming.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ServiceTest
{
	// a caption flushed after setTiming(1000, 3000) runs from 1000 to 3000
	@Test
	public void entryRunsFromStartToCurrentTime()
	{
		List<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		Service service = new Service("eng", 1, entries, "", false);
		service.defineWindow(0, new byte[6]);
		service.addCharacter('A');
		service.setTiming(1000, 3000);
		// Comes after setTiming so the flushed entry carries those times.
		service.endOfText();
		assertEquals(1000, entries.get(0).getStartTime());
		assertEquals(3000, entries.get(0).getEndTime());
	}
}
