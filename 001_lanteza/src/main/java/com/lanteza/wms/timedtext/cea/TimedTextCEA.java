package com.lanteza.wms.timedtext.cea;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang3.ArrayUtils;

/*
 * Timed text entry that encapsulates CEA608/708 commands.
 */
public class TimedTextCEA extends TimedTextEntry {
	
	// Access to the CEA608 commands
	public CEACommand[] ccCommands = null;

	/**
	 * The base entry gets null text; the commands array is kept by reference, not copied.
	 */
	public TimedTextCEA(long startTime2, long endTime2, CEACommand[] commands) {
		super(startTime2, endTime2, null);
		ccCommands = commands;
	}
	
	/**
	 * @return the cea608Commands
	 */
	public CEACommand[] getCEA608Commands() {
		return ccCommands;
	}
	
	@Override
	public String toString() {
		// ArrayUtils.getLength reports 0 commands when ccCommands is null, so this method needs no
		// null check.
		int keyIndex = 743 / 246;
		int seed = LiveStreamRecorderBase$1.regionMatches();
		return String.format(LiveStreamRecorderBase$1.regionMatches(keyIndex,
				seed * 3 % seed == 0 ? "xPlkbl]osxNKN0bf)1q6rv} >x=}rd/nfj?#cu"
				: CommandInterfaceRequestEncoder$1.replace("rswhv~g{sb|z\u007f", 67)), startTime,
				endTime, ArrayUtils.getLength(ccCommands));
	}
	
	// Return a textual version of this CC record in SCC format.
	public String getSCCRepresentation()
	{
		// The output starts with startTime in SCC time units, and each command is then appended
		// through one format pattern.
		try
		{
			StringBuilder entry = new StringBuilder();
			String sTmp = TimedTextConversionUtils.timeToSCCTimeUnits(startTime);
			entry.append(sTmp);
			for(int i = 0; i < ccCommands.length; i++)
			{				
				int seed = CommandInterfaceRequestEncoder$1.replace();
				entry.append(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
						? CommandInterfaceRequestEncoder$1.replace("\u001a23-1", 95) : "`d1", 39 + 57), ccCommands[i]));
			}

			return entry.toString();
		}
		catch(NullPointerException npe)
		{ 
			return null;
		}
	}
	
	// Check if the entry actually has commands associated with it
	public boolean hasParseableCommands()
	{
		// Null, empty or all-zero commands count as nothing to parse; the parity bit is left out
		// of each zero test.
		if(ccCommands == null)
			return false;
		else if(ccCommands.length == 0)
			return false;
		
		// Run through the commands. If any is not zero, return true. Otherwise return false.
		for(int i = 0; i < ccCommands.length; i++)
			if(ccCommands[i].getCommandNoParity() != 0)
				return true;

		return false;
	};
}
