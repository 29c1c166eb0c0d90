/*
 * Turns timed text entries whose binary data already holds caption command words into CEA-608
 * caption objects. Each entry's bytes are read as big-endian 16-bit words, and the words keep the
 * entry's start and end times. The factory calls init to hand the converter the context it stores.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimedTextIdentityCEA608Converter implements ITimedTextCEA608Converter {
	
	public TimedTextIdentityCEA608Converter() {
	}

    @Override
    public void init(ITimedTextContext ctx)
    {
    	try
    	{
    		// The context is only stored here; the conversion below does not read it.
    		this.ctx = ctx;
    	}
    	catch (TimedTextIdentityCEA608ConverterParseException ddex) {
    	}
    }

	/**
	 * Convert from TimedTextEntry to TimedTextCEA
	 */
	@Override
	public List<TimedTextCEA> convertTextCaptionsToCEA608(TimedTextRepresentation rep, String lang, List<TimedTextEntry> entryList) {
		List<TimedTextCEA> ret = new ArrayList<TimedTextCEA>();

		Iterator<TimedTextEntry> iterator = entryList.iterator();
		while (iterator.hasNext())
		{
			TimedTextEntry entry = iterator.next();
			
			byte[] entryData = entry.getBinaryData();
			// Entries with null data or fewer than two bytes produce nothing, so the result can be
			// shorter than the input list.
			if (entryData != null && entryData.length >= 2)
			{
				// An odd trailing byte is dropped: five bytes give two commands.
				int cmdCount = entryData.length / 2;
				CEACommand[] cmds = new CEACommand[cmdCount];
				int o = 0;
				for (int i = 0; i < cmdCount; i++)
				{
					// Big-endian pairing, so bytes 0x94 and 0x20 make the word 0x9420.
					short cmd = (short)( (entryData[o]&0xFF) << 8 | (entryData[o+1]&0xFF) );
					o += 2;
					cmds[i] = new CEACommand((short)0, cmd);
				}
					
				// The commands keep the entry's own start and end times without any change.
				TimedTextCEA timedTextCEA = new TimedTextCEA(entry.getStartTime(), entry.getEndTime(), cmds);
				ret.add(timedTextCEA);
			}
		}
		return ret;
	}
	
	protected ITimedTextContext ctx = null;
	
	private static final Class<TimedTextIdentityCEA608Converter> CLASS = TimedTextIdentityCEA608Converter.class;

	private static final String TAG = "TimedTextIdentityCEA608Converter";
}
