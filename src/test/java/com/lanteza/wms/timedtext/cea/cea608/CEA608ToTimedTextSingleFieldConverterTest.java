package com.lanteza.wms.timedtext.cea.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.CEAToTimedTextConverter;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.List;

import org.junit.Test;

public class CEA608ToTimedTextSingleFieldConverterTest
{
	// roll-up 2, "AB", resume text display, "XY", carriage return (odd parity, CC1): the text-service "XY" stays
	// out of the roll-up caption
	@Test
	public void resumeTextDisplayLeavesRollUpCaption()
	{
		CEAToTimedTextConverter converter = new CEAToTimedTextConverter();
		int[] pairs = {0x9425, 0xC1C2, 0x94AB, 0x58D9, 0x94AD};
		CEACommand[] commands = new CEACommand[pairs.length];
		for (int i = 0; i < pairs.length; i++)
			commands[i] = new CEACommand((short)0, (short)pairs[i]);
		converter.processNext(new TimedTextCEA(0, 0, commands));
		List<TimedTextEntry> captions = converter.getPendingCaptions();
		assertEquals(1, captions.size());
		assertEquals("AB", captions.get(0).getText());
	}

	// field 2 XDS: Future start "AB", a caption code (RCL, CC3), Future continue "CD", end: one packet "ABCD"
	@Test
	public void xdsContinueCodeResumesItsPacket()
	{
		CEAToTimedTextConverter converter = new CEAToTimedTextConverter();
		converter.setXDSParsingEnabled(true);
		int[] pairs = {0x8301, 0xC1C2, 0x1520, 0x0401, 0x43C4, 0x8FE3};
		CEACommand[] commands = new CEACommand[pairs.length];
		for (int i = 0; i < pairs.length; i++)
			commands[i] = new CEACommand((short)1, (short)pairs[i]);
		converter.processNext(new TimedTextCEA(0, 0, commands));
		List<XDSCommand> xds = converter.getPendingXDSData();
		assertEquals(1, xds.size());
		assertEquals(0x0301, xds.get(0).getCommand());
		assertEquals("ABCD", xds.get(0).getBytesAsString());
	}
}
