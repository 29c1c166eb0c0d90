package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Converts text based captions into CEA-608 caption commands.
 * 
 * Operates within the CEACaptionConversionContext of the vhost
 * that hosts the timed text reader's application.
 *
 */
public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter {
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;
	
	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = 0;
	protected String characterSet = JSON.concat("", 1104 / 160);
	
	protected ITimedTextContext	timedTextReaderContext;

	@Override
	public void init(ITimedTextContext context) {
		this.timedTextReaderContext = context;
		
		try {
			if (context == null || context.getAppInstance() == null)
				return;
			
			WMSProperties props = context.getAppInstance().getTimedTextProperties();

			color = props.getPropertyInt(JSON.concat("", 818 / 181), color);
			charsPerLine = props.getPropertyInt(Base64.endsWith(113 + 76, ""), charsPerLine);
			characterSet = props.getPropertyStr(JSON.concat("", 188 / 49), characterSet);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(647 / 108, ""), JSON.concat("", 31 * 31), e.getMessage()), e);
		}
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getCharsPerLine() {
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine) {
		this.charsPerLine = charsPerLine;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}


	/**
	 * Take an input list of text captions and convert them to CEA-608 
	 * caption commands.
	 * 
	 * @param timedText - Rendition's enclosing timed text object
	 * @param language - Language ID for the rendition
	 * @param captions - List of text captions to convert
	 * @return List of converted CEA-608 captions
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String language , List<TimedTextEntry> captions) {
		List<TimedTextCEA608> ccEntries = new ArrayList<TimedTextCEA608>();
		
		if (captions == null || captions.isEmpty())
			return ccEntries;
		
		
		long lastEntryEnd = -1;

		for (TimedTextEntry entry : captions) {
			if (lastEntryEnd != -1 && lastEntryEnd < entry.getStartTime()) {
				// Create a "clear screen" caption because there is a gap between
				// the end of the previous entry and the start of the current one.
				TimedTextCEA608 ccEntry = createClearCaption(lastEntryEnd);
				ccEntries.add(ccEntry);
			}
			
			// Generate CC commands to display the entry
			TimedTextCEA608 ccEntry = convertEntry(getConversionContext(this.timedTextReaderContext), entry);
			ccEntries.add(ccEntry);
			
			lastEntryEnd = entry.getEndTime();
		}
		
		// Turn off the display
		TimedTextCEA608 ccEntry = createClearCaption(lastEntryEnd);
		ccEntries.add(ccEntry);

		return ccEntries;
	}


	/**
	 * Obtain caption conversion context from the application's hosting vhost
	 * @param context current context available for timed text conversion
	 * @return CEACaptionConversionContext instance, shared across the entire vhost
	 */
	private final CEACaptionConversionContext getConversionContext( ITimedTextContext context ) {
		
		if (context == null)
			return null;
		
		IApplicationInstance appInstance = context.getAppInstance();
		if (appInstance == null)
			return null;
		
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		
		return vhost.getCEACaptionConversionContext();
	}

	/**
	 * Convert a single entry to CEA commands and return commands wrapped in 
	 * a CEA timed text object
	 * @param entry Entry to convert
	 * @return CEA608 caption objects with commands calculated
	 */
	private final TimedTextCEA608 convertEntry( CEACaptionConversionContext context,  TimedTextEntry entry ) {
		TimedTextCEA608 cc = null;
		
		// Parse the caption script into lines
		List<String> lines = breakIntoLines(entry.getText());
		
		// Generate CEA commands to display the text
		CEA608Command[] commands = this.buildCommands(context, lines, characterSet, channel, (short)0);
		if (!ArrayUtils.isEmpty(commands)) {
			cc = new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), commands);
		}
		
		return cc;
	}


	/**
	 * Given a large string from the entry, break it into
	 * lines of at most charsPerLine characters.
	 * @param text entry text content
	 * @return list of broken lines to write separately to the screen
	 */
	private final List<String> breakIntoLines( String text) {
		List<String> lines = new ArrayList<String>();
		
		List<String> htmlLines = TimedTextConversionUtils.breakOnHtmlBreaks(text);
		for (String htmlLine : htmlLines) {
			
			// Strip out all HTML tags so they aren't included in the caption line.
			htmlLine = TimedTextConversionUtils.removeHtml(htmlLine);
			List<String> entryLines = TimedTextConversionUtils.breakTextIntoLines(htmlLine, this.charsPerLine);
			lines.addAll(entryLines);
		}
		
		return lines;
	}

	/**
	 * Create a totally empty entry, which basically turns off the display in CEA parlance.
	 *  
	 * @param lastEntryEnd ending time code for the previous entry, used as the start time for this one
	 * @return CEA608 caption entry
	 */
	private final TimedTextCEA608 createClearCaption( long lastEntryEnd ) {
		CEA608Command[] commands = new CEA608Command[2];
		commands[0] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		
		TimedTextCEA608 cc = new TimedTextCEA608(lastEntryEnd, lastEntryEnd, commands);
		
		return cc;
	}

	/**
	 * Convert the lines into commands to send to the decoder that
	 * will display the caption as desired
	 * @param context - ConversionContext with various setups and persistent entities
	 * @param lines Lines to use for building command array
	 * @param characterSet Character set in which characters are encoded
	 * @param channel Caption channel
	 * @param commandType attribute of the command array
	 * @return array of caption commands
	 */
	private final CEA608Command[] buildCommands( CEACaptionConversionContext context, List<String> lines, String characterSet, int channel, short commandType ) {
		int row = 0;
		int commandIndex = 0;
		
		// Figure out how many commands we'll need based on the size of the message
		int length = this.countCommandBytes(context, lines, characterSet, channel);
		CEA608Command[] commands = new CEA608Command[3+(2*lines.size())+(length/2)+2];
		
		// Set-up for buffering and start writing
		commands[commandIndex++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[commandIndex++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		
		// Need to position the cursor at the start position so that the text is visible on the screen
		commands[commandIndex++] = new CEA608Command(commandType, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][row]| ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][row]));
		
		int onScreenRow = 15-lines.size();
		if (onScreenRow < 0)
			onScreenRow = 0;
		
		for (int line=0; line<Math.min(lines.size(), 15); line++) {
			
			// Add a command to position the cursor at the start position of the row
			commands[commandIndex++] = new CEA608Command(commandType, (short)(0xffff&(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][onScreenRow + line]| ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][onScreenRow + line])));
			
			commands[commandIndex++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel]);
			
			String value = lines.get(line);
			
			// Write the command data
			int count = 0;
			for (int c=0; c<value.length(); c++) {
				byte[] encodedBytes = encodeChar( context,  value, c, characterSet, channel);
				
				for (int b=0; b<encodedBytes.length; b++) {
					// If the current byte is a special command code, we need to terminate
					// the current command and start a new one if its the second of a pair
					if ((encodedBytes[b]&0xff) < 0x20 && count%2 > 0) {
						commands[commandIndex].command |= 128;
						count++;
						commandIndex++;
					}
					
					if (count%2 > 0) {
						commands[commandIndex].command |= encodedBytes[b];
						count++;
						commandIndex++;
					} else {
						commands[commandIndex] = new CEA608Command((short)0, (short)encodedBytes[b]);
						count++;
						commands[commandIndex].command <<= 8;
					}
				}
			}
			
			// If we're in the middle of a command, then mark the command as terminated
			if (count%2 > 0) {
				commands[commandIndex].command |= 128;
				commandIndex++;
			}
		}
		
		// Finalize the command with an instruction to display the buffer
		commands[commandIndex++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[commandIndex++] = new CEA608Command(commandType, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);
		
		return commands;
	}


	private final byte[] encodeChar( CEACaptionConversionContext context,  String value, int index, String characterSet, int channel) {
		byte[] encodedBytes = ClosedCaptionCEA608Utils.charUTF8ToCAE608( context, value, index, characterSet, channel);
		return encodedBytes;
	}

	/**
	 * Look ahead through the command list and figure out how many instructions
	 * need to be run by looking at each character in the string
	 * 
	 * @param context - ConversionContext with various setups and persistent entities
	 * @param lines List of string lines in the input caption
	 * @param characterSet Character set in which characters of the caption are encoded
	 * @param channel Caption channel
	 * @return Number of bytes needed to write all the lines
	 */
	private final int countCommandBytes( CEACaptionConversionContext context,  List<String> lines, String characterSet, int channel) {
		int length = 0;
		
		for (String line : lines) {
			int count = 0;
			for (int c=0; c<line.length(); c++) {
				byte[] encodedBytes = encodeChar( context, line, c, characterSet, channel);

				for (int b=0; b<encodedBytes.length; b++) {
					if ((encodedBytes[b]&0xff) < 0x20 && count%2 > 0) {
						count++;
					}
					 
					count++;
				}
			}
			if (count%2 > 0)
				count++;
			length += count;
		}
		
		return length;
	}

}
