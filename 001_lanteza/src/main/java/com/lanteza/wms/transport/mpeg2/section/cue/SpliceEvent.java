/*
 * Parses one splice event from an MPEG-2 section into public fields, then exposes them through
 * getters, an AMF object and a text form. The constructor reads the event's bytes in a fixed
 * order, and it stops after the first flag byte when the cancel bit is set, so the remaining
 * fields keep their defaults. Program-wide timing goes into spliceTime, per-component timing into
 * componentSplices through the inner ComponentSpliceTime parser, and an optional BreakDuration
 * follows. serializeAMF and toString only read these fields, so both reflect exactly what the
 * constructor filled in.
 */
package com.lanteza.wms.transport.mpeg2.section.cue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.util.HashMap;
import java.util.Map;

public class SpliceEvent
{
	public int eventID = 0;
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;
	/**
	 * Null for cancelled events and whenever programSplice is clear; in extended form it also
	 * stays null when spliceImmediate is set, because no time is read then.
	 */
	public SpliceTime spliceTime;
	/**
	 * Keyed by component tag, so a later component with the same tag replaces the earlier one;
	 * stays empty unless programSplice is clear.
	 */
	public Map<Integer, ComponentSpliceTime> componentSplices = new HashMap<Integer, ComponentSpliceTime>();
	public BreakDuration breakDuration = null;
	/**
	 * Keeps -1 only for cancelled events, since every other event overwrites it from the section.
	 */
	public int programID = -1;
	public int availNum = 0;
	public int availsExpected = 0;
	
	/**
	 * The section's read position must be at the start of the event, and each read advances it, so
	 * skipping or reordering any read misaligns every later field; isExtended selects which splice
	 * time layout is parsed.
	 */
	public SpliceEvent(MPEG2Section section, boolean isExtended)
	{		
		eventID = section.readInt();
		int cflags = section.read();
		// Only the top bit of this byte is used; when it is set, nothing more is read for this
		// event.
		cancel = (cflags & 0x80) == 0x80;
		
		if (!cancel)
		{
			// Bit layout: 0x80 out of network, 0x40 program splice, 0x20 duration present and, in
			// extended form only, 0x10 splice immediate.
			int flags = section.read();

			outOfNetwork = (flags & 0x80) == 0x80;
			programSplice = (flags & 0x40) == 0x40;
			durationFlag = (flags & 0x20) == 0x20;

			if (isExtended)
			{

				spliceImmediate = (flags & 0x10) == 0x10;
				// An immediate splice carries no time, so the SpliceTime read is skipped and
				// spliceTime stays null.
				if (programSplice && !spliceImmediate)
					spliceTime = new SpliceTime(section);
			}
			else
			{
				// The non-extended layout has no immediate flag and stores the program time as one
				// int passed straight to SpliceTime.
				if (programSplice)
					spliceTime = new SpliceTime(section.readInt());
			}

			if (!programSplice)
			{
				// Count byte from 0 to 255; zero leaves componentSplices empty.
				int componentCount = section.read();
				for (int c = 0; c < componentCount; c++)
				{
					ComponentSpliceTime componentSpliceTime = new ComponentSpliceTime(section, isExtended);
					componentSplices.put(componentSpliceTime.componentTag, componentSpliceTime);
				}
			}

			if (durationFlag)
				breakDuration = new BreakDuration(section);

			// These trailing fields come after the optional components and break duration, so they
			// are read last.
			programID = section.readInt(2, 0xffff);
			availNum = section.read();
			availsExpected = section.read();
		}
	}

	public int getEventID()
	{
		return eventID;
	}
	
	public boolean isCancel()
	{
		return cancel;
	}
	
	public boolean isOutOfNetwork()
	{
		return outOfNetwork;
	}

	public boolean isProgramSplice()
	{
		return programSplice;
	}

	public boolean isDurationFlag()
	{
		return durationFlag;
	}
	
	public boolean isSpliceImmediate()
	{
		return spliceImmediate;
	}
	
	public SpliceTime getSpliceTime()
	{
		return spliceTime;
	}
	
	public Map<Integer, ComponentSpliceTime> getComponentSplices()
	{
		return componentSplices;
	}
	
	public BreakDuration getBreakDuration()
	{
		return breakDuration;
	}

	public int getProgramID()
	{
		return programID;
	}
	
	public int getAvailNum()
	{
		return availNum;
	}
	
	public int getAvailsExpected()
	{
		return availsExpected;
	}

	/**
	 * Builds an AMF object with one entry per scalar field, then the break duration entries, the
	 * splice time and a nested object of component times. Any exception is caught and logged, and
	 * whatever was put before it is still returned.
	 */
	public AMFDataObj serializeAMF(SpliceInformationTableSerializeAMFContext context)
	{
		AMFDataObj sedObj = new AMFDataObj();
		
		try
		{
			int seed;
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, ""), 22 - 15), new AMFDataItem(eventID));
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, ""), 17 * 17), new AMFDataItem(cancel));
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, ""), -66 - 18), new AMFDataItem(outOfNetwork));
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 99), 37 - 42), new AMFDataItem(programSplice));
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(5, ""), 48 - 4), new AMFDataItem(durationFlag));
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43), 7 - 52), new AMFDataItem(spliceImmediate));

			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54), 3 * 39), new AMFDataItem(programID));
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") : "", 39 * 45), new AMFDataItem(availNum));
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 111), -26 - -5), new AMFDataItem(availsExpected));
			
			// The two break duration entries appear only when a duration was parsed.
			if (breakDuration != null)
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "", 93 - 72), new AMFDataItem(breakDuration.duration));
				seed = CommandInterfaceRequestEncoder$1.replace();
				sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, ""), -52 - 1), new AMFDataItem(breakDuration.autoReturn));
			}

			// write splice time
			if (spliceTime != null)
			{
				// When spliceTime exists but serializes to null, no splice time key is written at
				// all, unlike the null case below.
				AMFDataObj timeObj = spliceTime.serializeAMF(context);
				if (timeObj != null)
				{
					seed = CommandInterfaceRequestEncoder$1.replace();
					sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 63), 225 / 39), timeObj);
				}
			}
			else
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				// A missing splice time is still written as an empty AMFDataItem, so that key is
				// present whenever spliceTime is null.
				sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, ""), 34 - 58), new AMFDataItem());
			}


			// write component splice times
			AMFDataObj componentSplicesList = new AMFDataObj();
			// Each component becomes an entry named by its tag in decimal, so tag 5 gives the key
			// "5"; components whose time is absent or serializes to null are left out.
			for (Integer componentTag : componentSplices.keySet())
			{
				ComponentSpliceTime componentSpliceTime = componentSplices.get(componentTag);
				
				if (componentSpliceTime.spliceTime != null)
				{
					AMFDataObj timeObj = componentSpliceTime.spliceTime.serializeAMF(context);
					if (timeObj != null)
						componentSplicesList.put("" + componentTag, timeObj);
				}
			}
			seed = CommandInterfaceRequestEncoder$1.replace();
			sedObj.put(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(30, ""), 1362 / 216), componentSplicesList);
		}
		catch (Exception e)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(logClass).error(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : "", 716 / 174), e);				
		}
		
		return sedObj;
	}
	
	private static final String emptyText = "";
	private static final Class<SpliceEvent> logClass = SpliceEvent.class;
	@Override
	public String toString()
	{
		// Appends a label and value for each field, then the break duration, the splice time and
		// each component, trimming one trailing character at the points below before appending the
		// next piece of text.
		StringBuffer strBuf = new StringBuffer();
		int seed;
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(47, "") : "", -34 - -9));
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : "", 372 / 65)+eventID+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, ""), 61 + 2)+cancel+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 44) : "", 345 / 94)+outOfNetwork+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 94) : "", 23 * 7)+programSplice+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 4), 39 + 110)+durationFlag+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(123, ""), 33 * 19)+spliceImmediate+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 114), 1150 / 204)+programID+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 66), 45 * 61)+availNum+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7), 63 - -54)+availsExpected+emptyText);
		seed = CommandInterfaceRequestEncoder$1.replace();
		strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, ""), 43 * 25)+eventID+emptyText);
		if (breakDuration != null)
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 94) : "", 25 * 25)+breakDuration.duration+emptyText);
			seed = CommandInterfaceRequestEncoder$1.replace();
			strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, ""), -21 - -43)+breakDuration.autoReturn+emptyText);
		}
		if (spliceTime != null)
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : "", -17 - -43)+spliceTime.toString()+emptyText);
		}
		
		if (componentSplices.size() > 0 )
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : "", 210 / 70));
			for (Integer componentTag : componentSplices.keySet())
			{
				ComponentSpliceTime componentSpliceTime = componentSplices.get(componentTag);
				strBuf.append(emptyText);
				seed = CommandInterfaceRequestEncoder$1.replace();
				strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 118), 99 + 51)+componentSpliceTime.componentTag+emptyText);
				if (componentSpliceTime.spliceTime != null)
				{
					seed = CommandInterfaceRequestEncoder$1.replace();
					strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 99), 282 / 70)+componentSpliceTime.spliceTime.toString()+emptyText);
				}
				
				// Drops the last character appended for this component before appending the text
				// that closes its entry.
				strBuf.setLength(strBuf.length()-1);
				seed = CommandInterfaceRequestEncoder$1.replace();
				strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 49) : "", 16 - 56));
			}
			// Drops the last character left by the final component entry before appending the text
			// that ends the component list.
			strBuf.setLength(strBuf.length()-1);
			seed = CommandInterfaceRequestEncoder$1.replace();
			strBuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71), 26 + 62));
		}
		
		// Drops the buffer's final character; the buffer is never empty here because the field
		// labels and values were appended above.
		strBuf.setLength(strBuf.length()-1);
		strBuf.append(emptyText);
	
		return strBuf.toString();
	}

	/**
	 * Non-static inner class, so it needs an enclosing SpliceEvent instance. It reads a one-byte
	 * tag and then always reads a time, in the same extended or int layout as the program time,
	 * because components have no immediate case here.
	 */
	public class ComponentSpliceTime
	{
		public int componentTag = 0;
		public SpliceTime spliceTime = null;
		
		public ComponentSpliceTime(MPEG2Section section, boolean isExtended)
		{
			componentTag = section.read();
			if (isExtended)
				spliceTime = new SpliceTime(section);
			else
				spliceTime = new SpliceTime(section.readInt());
		}
	}

	/**
	 * Non-static inner class parsed from a flag byte and an int; its toString gives the
	 * auto-return flag followed by the duration.
	 */
	public class BreakDuration
	{
		public boolean autoReturn = false;
		public long duration = 0;
		
		
		
		public boolean isAutoReturn()
		{
			return autoReturn;
		}
		public void setAutoReturn(boolean autoReturn)
		{
			this.autoReturn = autoReturn;
		}
		public long getDuration()
		{
			return duration;
		}
		public void setDuration(long duration)
		{
			this.duration = duration;
		}
		public BreakDuration(MPEG2Section section)
		{
			int flags1 = section.read();
			autoReturn = (flags1 & 0x80) == 0x80;

			// The flag byte's low bit becomes bit 32 of a 33-bit duration. For example, flags1 =
			// 0x81 sets autoReturn and gives 1 << 32 = 4294967296, and the next int is added to
			// that.
			duration = (flags1 & 0x01L) << 32;
			duration = duration + section.readInt();
		}
		
		@Override
		public String toString()
		{
			// Joins a label and autoReturn with a second label and duration, both labels produced
			// by the regionMatches helper.
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String autoReturnLabel = LiveStreamRecorderBase$1.regionMatches(-66 - 58, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 91));
			seed = LiveStreamRecorderBase$1.regionMatches();
			return (autoReturnLabel+autoReturn+LiveStreamRecorderBase$1.regionMatches(246 / 38, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 31))+duration);
		}
		
	}
}
