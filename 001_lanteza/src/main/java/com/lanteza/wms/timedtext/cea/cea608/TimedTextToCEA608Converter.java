/*
 * Turns timed text caption entries into CEA-608 pop-on caption command sequences. The init method
 * can replace the color, line width and character set with values from the application's timed
 * text properties, keeping the current values when a property is absent.
 * convertTextCaptionsToCEA608 walks the entries in order and emits one command sequence per entry.
 * It adds a clear-screen entry at every gap between one entry's end and the next one's start, and
 * another after the last entry. The channel, color, charsPerLine and characterSet fields are
 * shared state read during conversion, so they must be set before converting.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	/**
	 * Used only to obtain the logger when reading properties fails.
	 */
	private final static Class<TimedTextToCEA608Converter> thisClass = TimedTextToCEA608Converter.class;
	
	private final static String EMPTY = "";
	/**
	 * Used as a row index into COL0_LOWBYTE, so 0 selects that table's first row.
	 */
	public static final int DEFAULT_COLOR = 0x0;
	
	/**
	 * Zero-based index into every per-channel table of ClosedCaptionCEA608Utils.
	 */
	protected int channel = 0;
	/**
	 * Maximum characters per wrapped line; 32 matches the width of a CEA-608 caption row.
	 */
	protected int charsPerLine = 32;
	protected int color = DEFAULT_COLOR;
	protected String characterSet;
	
	protected ITimedTextContext timedTextReaderContext;

	public TimedTextToCEA608Converter()
	{
		// Sets the default characterSet, which init may replace from properties.
		int seed = CommandInterfaceRequestEncoder$1.replace();
		characterSet = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(66, ""), 19 * 61);
	}

	@Override
	public void init(ITimedTextContext context)
	{
		timedTextReaderContext = context;
		// setup config defaults 
		try
		{
			// Without a context or application instance no properties are read, and the
			// constructor and setter values stay in effect.
			if (context!=null && context.getAppInstance()!=null)
			{
				WMSProperties properties =  context.getAppInstance().getTimedTextProperties();
				int colorSeed = LiveStreamRecorderBase$1.regionMatches();
				// Each lookup passes the current value as its fallback. Properties are read in the
				// order color, charsPerLine, characterSet, so a failure partway through leaves the
				// earlier ones updated.
				color = properties.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(74 + 28,
						colorSeed * 3 % colorSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(52, "")), color);
				int charsPerLineKey = 807 / 220;
				int charsPerLineSeed = LiveStreamRecorderBase$1.regionMatches();
				charsPerLine = properties.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(charsPerLineKey,
						charsPerLineSeed * 2 % charsPerLineSeed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115)), charsPerLine);
				int characterSetSeed = LiveStreamRecorderBase$1.regionMatches();
				characterSet = properties.getPropertyStr(LiveStreamRecorderBase$1.regionMatches(11 * 31,
						characterSetSeed * 2 % characterSetSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : ""), characterSet);
			}
		}
		catch (Exception ex)
		{
			// Any exception while reading properties is logged as a warning and otherwise ignored.
			WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
			int formatSeed = LiveStreamRecorderBase$1.regionMatches();
			String format = LiveStreamRecorderBase$1.regionMatches(21 * 35,
					formatSeed * 2 % formatSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(88, "") : "");
			Object[] args = new Object[2];
			int nameSeed = LiveStreamRecorderBase$1.regionMatches();
			args[0] = LiveStreamRecorderBase$1.regionMatches(-29 - 39,
					nameSeed * 4 % nameSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(84, ""));
			args[1] = ex.getMessage();
			logger.warn(String.format(format, args), ex);
		}
		
	}
	
	public int getChannel()
	{
		return channel;
	}

	/**
	 * Not range-checked here; an index outside the tables only fails later, when commands are
	 * built.
	 */
	public void setChannel(int zeroBasedChannelIndex)
	{
		channel = zeroBasedChannelIndex;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	@Override
	public List<TimedTextCEA> convertTextCaptionsToCEA608(TimedTextRepresentation textTrack, String language, List<TimedTextEntry> textCaptions)
	{
		List<TimedTextCEA> cea608Captions = new ArrayList<TimedTextCEA>();
		// Null or empty input returns an empty list, with no trailing clear entry.
		if (textCaptions==null || textCaptions.isEmpty()) // do nothing
			return cea608Captions;
		// -1 means no earlier entry, so the first entry never gets a clear before it.
		long timeOfLastEnd = -1;
		for (TimedTextEntry caption : textCaptions)
		{
			// Example: if A ends at 5000 and B starts at 6000, a clear is inserted at 5000. If B
			// starts at 5000 or earlier, no clear is added and B's caption simply replaces A's.
			if (timeOfLastEnd!=-1 && timeOfLastEnd<caption.getStartTime())
			{
				cea608Captions.add(createClearEntry(timeOfLastEnd));	// clear screen
			}
			// The context is looked up again for each entry and may be null.
			cea608Captions.add(convertEntry(getCEAContext(this.timedTextReaderContext), caption));
			timeOfLastEnd = caption.getEndTime();
		}
		// finish by clearing screen at end
		cea608Captions.add(createClearEntry(timeOfLastEnd));
		return cea608Captions;
	}

	/**
	 * Returns null as soon as the context, app instance or vhost is missing; the null is passed on
	 * to the character encoder.
	 */
	private final CEACaptionConversionContext getCEAContext(ITimedTextContext ctx)
	{
		if (ctx==null)
			return null;
		IApplicationInstance appInstance = ctx.getAppInstance();
		if (appInstance==null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost==null)
			return null;
		return vhost.getCEACaptionConversionContext();
	}

	private final TimedTextCEA convertEntry(CEACaptionConversionContext ctx,  TimedTextEntry caption)
	{
		// break the text into lines
		CEACommand[] commands = buildCommands(ctx, breakIntoLines(caption.getText()), characterSet, channel, (short)0);
		if (ArrayUtils.isEmpty(commands))
			return null;
		// The result keeps the caption's own start and end times; every command in it has delay 0.
		return new TimedTextCEA(caption.getStartTime(), caption.getEndTime(), commands);
	}
	
	/**
	 * Example: "a<br/>b" becomes paragraphs "a" and "b", each wrapped separately, so an HTML break
	 * always starts a new line.
	 */
	private final List<String> breakIntoLines(String text)
	{
		List<String> lines = new ArrayList<String>();
		// first break by HTML <br/>'s 
		for (String paragraph : TimedTextConversionUtils.breakOnHtmlBreaks(text))
		{
			// remove remaining HTML (if any)
			String plainText = TimedTextConversionUtils.removeHtml(paragraph);			
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(plainText, charsPerLine));			
		}
		return lines;
	}
	
	/**
	 * Start and end are both time. Erasing non-displayed memory and then displayed memory blanks
	 * the screen on the current channel.
	 */
	private final TimedTextCEA createClearEntry(long time)
	{
		CEACommand[] commands = new CEACommand[2];
		commands[0] = new CEACommand((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
    	commands[1] = new CEACommand((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		return new TimedTextCEA(time, time, commands);
	}
			
	/**
	 * Layout: three header commands, then for each row a preamble, a BAS code and the text as byte
	 * pairs, then EDM and EOC as the trailer.
	 */
	private final CEACommand[] buildCommands(CEACaptionConversionContext ctx, List<String> lines, String charset, int ichannel, short delay)
    {
    	// CEA-608 captions have 15 rows.
    	int maxRows = 15;
    	
		int commandBytesCount = countCommandBytes(ctx, lines, charset, ichannel);
		// Size is 3 header + 2 per line + one per byte pair + 2 trailer. Example, assuming one
		// byte per character: lines "Hi" and "abc" give 2 + 4 (padded) = 6 bytes, so 3 + 4 + 3 + 2
		// = 12 slots.
		CEACommand[] commands = new CEACommand[3+lines.size()*2+(commandBytesCount/2)+2];
    	
    	int i = 0;
    	commands[i++] = new CEACommand(delay, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[ichannel]);
    	commands[i++] = new CEACommand(delay, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[ichannel]);
    	// The third header command combines the channel's row-0 high byte with the color's row-0
    	// low byte.
    	commands[i++] = new CEACommand(delay, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[ichannel][0]|ClosedCaptionCEA608Utils.COL0_LOWBYTE[this.color][0]));    	

    	// Rows are bottom-aligned: two lines start at row 13 and fill rows 13 and 14. With more
    	// than 15 lines the start is 0 and only the first 15 lines are written.
    	int offsetStartingRow = maxRows-lines.size();
    	if (offsetStartingRow<0)
    		offsetStartingRow = 0;

    	for (int row = 0; row < Math.min(lines.size(), maxRows); row++)
    	{
    		// The row preamble is looked up at the absolute row offsetStartingRow+row in both the
    		// channel and color tables.
    		commands[i++] = new CEACommand(delay, (short) (0xFFFF&(ClosedCaptionCEA608Utils.COL0_HIBYTE[ichannel][offsetStartingRow+row]|ClosedCaptionCEA608Utils.COL0_LOWBYTE[this.color][offsetStartingRow+row])));
    		commands[i++] = new CEACommand(delay, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[ichannel]);
    		String line = lines.get(row);
    		// Counts bytes written in this row; an odd count means the current command holds a
    		// high byte still waiting for its low byte.
    		int bytes = 0;
    		for (int col = 0; col < line.length(); col++)
    		{
    			byte[] bytearr = encodeCharacter(ctx, line,col, charset, ichannel);				
    			for (int jj = 0; jj < bytearr.length; jj++)
    			{
	    			// A byte below 0x20 must start its own pair, so a half-filled pair gets 0x80
	    			// as its low byte and the index moves on.
	    			if ((bytearr[jj]&0xFF)<0x20 && bytes%2>0) 
	    			{
	    				commands[i].command = (short) (commands[i].command | 0x80);
	    				bytes++;
	    				i++;
	    			}
	    			// An even count starts a new command, with the byte shifted into the high
	    			// half.
	    			if (bytes%2<=0)
	    			{
	    				commands[i] = new CEACommand((short) 0, (short) bytearr[jj]);
	    				bytes++;
	    				commands[i].command = (short) (commands[i].command << 8);
	    			}
	    			else
	    			{
	    				// An odd count ORs the byte into the low half, which completes the pair,
	    				// so the next slot is used.
	    				commands[i].command = (short) (commands[i].command | bytearr[jj]);
	    				bytes++;
	    				i++;
	    			}
    			}
    		}
    		// A row that ends on an odd count is padded with 0x80, so the next row starts with an
    		// empty pair.
    		if (bytes%2>0)
    		{
    			commands[i].command = (short) (commands[i].command | 0x80);
    			i++;
    		}
    	}
    	// The trailer clears the displayed memory, and EOC then displays the caption loaded after
    	// RCL.
    	commands[i++] = new CEACommand(delay, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[ichannel]);
    	commands[i++] = new CEACommand(delay, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[ichannel]);
    	
    	return commands;
    }

	/**
	 * Returns the encoded bytes for the character at col; the result can depend on ctx, the
	 * charset and the channel.
	 */
	private final byte[] encodeCharacter(CEACaptionConversionContext ctx, String line, int col, String charset, int ichannel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(ctx, line, col, charset, ichannel);
	}
	
    /**
     * Repeats the pairing and padding rules of buildCommands without writing anything, so the
     * array it sizes has room for every pair.
     */
    private final int countCommandBytes(CEACaptionConversionContext ctx, List<String> lines, String charset, int ichannel)
    {
    	int count = 0;
    	for (String line : lines)
    	{
    		int bytesPerLine = 0;
    		for (int col = 0; col < line.length(); col++)
    		{
    			byte[] bytes = encodeCharacter(ctx, line,col, charset, ichannel);
    			for (int jj = 0; jj < bytes.length; jj++)
    			{
	    			// Example: a byte of 0x20 or above, then a byte below 0x20, then another byte
	    			// counts 1, pads to 2, then 3 and 4, which gives two pairs, just as
	    			// buildCommands writes them.
	    			if ((bytes[jj]&0xFF)<0x20 && bytesPerLine%2>0) 
	    			{
	    				bytesPerLine++;
	    			}
        			bytesPerLine++;
    			}
    		}
    		if (bytesPerLine%2>0)
    		{
    			bytesPerLine++;
    		}
    		count += bytesPerLine;
    	}
    	
    	return count;
    }

}
