/*
 * Splice schedule command. It reads an unsigned event count (0-255) from the first payload byte,
 * then decodes that many SpliceEvents with the flag false from one shared MPEG2Section, so each
 * event starts where the previous one ended. A count of 0 leaves the list empty. toString reports
 * the name and the event count.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.section.cue.SpliceEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();

	public SpliceScheduleCommand(ByteBuffer sits)
	{
		type = SPLICE_COMMAND_SCHEDULE;
		name = JSON.concat("", 953/223);
		
		int spliceEventCount = sits.get() & 0xFF;
		MPEG2Section section = new MPEG2Section(sits);
		for(int i=0; i<spliceEventCount; i++)
			spliceEvents.add(new SpliceEvent(section, false));
	}
	
	public String toString()
	{
		return String.format(Base64.endsWith(12 + 98, ""), name, spliceEvents.size());
	}
}
