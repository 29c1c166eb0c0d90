/*
 * Turns a stream of CEA-608 caption byte pairs into timed text entries and, optionally, XDS
 * packets. The outer converter receives each TimedTextCEA608 packet and hands it to one inner
 * converter per field (0 and 1), each of which keeps only the commands carrying its own field
 * number. Each inner converter runs a mode state machine over control codes, draws characters into
 * per-channel display and back memories, and queues finished captions and XDS commands in lists
 * guarded by their own monitors. Callers feed packets through processNext, may call flush at the
 * end of input, and drain results with getPendingCaptions and getPendingXDSData, which empty the
 * queues. Warnings and errors travel from the inner converters through the outer notify methods to
 * a pluggable handler, which by default is the outer converter logging them.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.cea608.PreambleAddressCode;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	/**
	 * Every log line, including those written by the inner per-field converter, is obtained
	 * through this class.
	 */
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;
	
	/**
	 * Index equals the field number; the constructor fills exactly two entries.
	 */
	private CEA608ToTimedTextSingleFieldConverter fieldConverters[];
	
	/**
	 * Starts as this instance so its own handleParserWarning and handleParserError log the
	 * messages; setting null makes both notify methods drop them.
	 */
	private ICEA608TimedTextParserErrorHandler errorHandler = this;
	
	/**
	 * These two flags gate only the default handler below; a replacement handler ignores them.
	 */
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;

	private boolean debugVerboseParsing = false;
	private boolean skipParityWarnings = false;
	/**
	 * Four slots exist, but the setter, getter and processNext only reach indexes 0 and 1 because
	 * the bounds check uses fieldConverters.length, which is 2; both reachable fields start
	 * enabled.
	 */
	private boolean fieldEnabled[] = {true, true, false, false};
	
	/**
	 * Each inner converter gets its field number and a reference back to this instance, which it
	 * uses to report warnings and errors.
	 */
	public CEA608ToTimedTextConverter(){
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}

	/**
	 * An out-of-range field is ignored without error; for example field 2 fails 2 > 1 and returns
	 * before touching the array.
	 */
	public void setFieldEnabled(short field, boolean enabled)
	{
		if(field<0 || field > fieldConverters.length-1)
			return;
		
		fieldEnabled[field] = enabled;
	}
	
	/**
	 * Out-of-range fields report false rather than throwing.
	 */
	public boolean isFieldEnabled(short field)
	{
		if(field<0 || field > fieldConverters.length-1)
			return false;
		
		return fieldEnabled[field];
	}
	
	/**
	 * XDS parsing is set only on the field 1 converter, so the field 0 converter keeps its default
	 * of false.
	 */
	public void setXDSParsingEnabled(boolean xdsParsingEnabled) {
		fieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}

	public boolean isXDSParsingEnabled() {
		return fieldConverters[1].isXDSParsingEnabled();
	}

	public ICEA608TimedTextParserErrorHandler getParserErrorHandler() {
		return errorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public boolean isDebugVerboseParsing() {
		return debugVerboseParsing;
	}

	/**
	 * The flag is stored here and also pushed to both inner converters, which read their own
	 * copies while parsing.
	 */
	public void setDebugVerboseParsing(boolean debugVerboseParsing) {
		this.debugVerboseParsing = debugVerboseParsing;
		fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
	}

	public boolean isSkipParityWarnings() {
		return skipParityWarnings;
	}

	/**
	 * Like the verbose flag, this is copied into both inner converters, where verifyParity reads
	 * it.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings) {
		this.skipParityWarnings = skipParityWarnings;
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}

	/**
	 * The same packet is passed to both converters and each one filters commands by field; a
	 * disabled field skips the call entirely, so its currentTime does not advance either.
	 */
	public void processNext(TimedTextCEA608 cc)
	{
		if(fieldEnabled[0])
			fieldConverters[0].processNext(cc);
		if(fieldEnabled[1])
			fieldConverters[1].processNext(cc);
	}

	/**
	 * Both fields are flushed whether or not they are enabled; a disabled field simply has nothing
	 * buffered.
	 */
	public void flush()
	{
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}

	/**
	 * Locks this instance while asking both fields; each field also locks its own list inside.
	 */
	public boolean hasPendingCaption()
	{
		synchronized(this){
			return (fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption());
		}
	}

	/**
	 * The early check avoids taking the lock when nothing is queued; results list field 0 entries
	 * before field 1, and each inner call clears its queue.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		
		if(!hasPendingCaption())
			return entries;

		synchronized(this){
			entries.addAll(fieldConverters[0].getPendingCaptions());
			entries.addAll(fieldConverters[1].getPendingCaptions());
		}
		
		return entries;
	}
	
	/**
	 * Same pattern as hasPendingCaption, but for the XDS queues.
	 */
	public boolean hasPendingXDSData()
	{
		synchronized(this){
			return (fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData());
		}
	}
	
	/**
	 * Drains both XDS queues into one fresh list, field 0 first; an empty list is returned when
	 * nothing is queued.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> xdsCommands = new ArrayList<XDSCommand>();
		
		if(!hasPendingXDSData())
			return xdsCommands;

		synchronized(this){
			xdsCommands.addAll(fieldConverters[0].getPendingXDSData());
			xdsCommands.addAll(fieldConverters[1].getPendingXDSData());
		}
		
		return xdsCommands;
	}

	/**
	 * A command is rejected only when CEA608XDSUtils describes it with exactly the fixed marker
	 * string built here; every other description counts as valid.
	 */
	public boolean isValidXDSCommand(short command) {
		if(JSON.concat("", 303 / 57).equals(CEA608XDSUtils.getXDSCommandString(command)))
			return false;
		else
			return true;
	}

	/**
	 * The source passed to the handler is always this outer converter, even when the message came
	 * from an inner field converter.
	 */
	public void notifyParserWarning(String warning)
	{
		if (errorHandler != null)
			errorHandler.handleParserWarning(this, warning);
	}
	
	public void notifyParserError(String msg)
	{
		if (errorHandler != null)
			errorHandler.handleParserError(this, msg);
	}
	
	/**
	 * Default handler: writes warnings at warn level unless warningsEnabled is false.
	 */
	public void handleParserWarning(CEA608ToTimedTextConverter parser, String warning) {
		if(warningsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(warning);
	}
	
	/**
	 * Errors are also written at warn level, gated separately by errorsEnabled.
	 */
	public void handleParserError(CEA608ToTimedTextConverter parser, String error) {
		if(errorsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(error);
	}
	
	/**
	 * Holds all parsing state for one field: current mode, active channel, timing, two memories
	 * per channel and the output queues.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter converter;
		
		private short fieldNumber;
		
		private boolean debugVerbose = false;
		private boolean skipParity = false;
		
		/**
		 * Raw command of the last control code, with parity bits; parseCommand compares against it
		 * to skip an immediate repeat.
		 */
		private short lastCommand;

		// 0 none, 1 pop-on, 2-4 roll-up (2-4 rows), 5 paint-on, 6 text, 7 ITV, 8 XDS
		private int captionMode = 0;

		/**
		 * Set from every control code in parseCommand, then used by the character, tab and
		 * backspace drawing helpers that have no channel of their own.
		 */
		private short channel = 0; // 0,1 for f1; 0,1 for f2

		/**
		 * -1 means no start is set; processNext and enterPopOnMode fill it from currentTime, and
		 * addEntry and emitMemory move it forward.
		 */
		protected long currentStartTime = -1;
		/**
		 * Start time of the packet being parsed; used as the end time of every emitted entry.
		 */
		protected long currentTime = 0;
		private long lastDrawTime = -1;
		private long lastTime = -1;
		
		/**
		 * Index equals channel; handleControlCodeEOC swaps the display and back memory objects of
		 * a channel, so which object sits in which array changes over time.
		 */
		private CEA608DisplayMemory displayMemories[];
		private CEA608DisplayMemory backMemories[];
		
		/**
		 * Every read and write of this list locks the list itself, so producers and the drain
		 * methods do not interleave.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		
		/**
		 * Packet currently receiving data bytes; null means incoming XDS data bytes are dropped.
		 */
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		
		/**
		 * Mode in force when an XDS packet started or continued, restored when the packet ends.
		 */
		private int savedMode = 0;

		/**
		 * Packets keyed by command number, so a continue code can resume filling the same packet
		 * that an earlier start code created.
		 */
		private HashMap<Short,XDSCommand> xdsCommandsByType = new HashMap<Short,XDSCommand>();
		
		private boolean xdsParsingEnabled = false;

		private boolean channelsEnabled[] = {true,true};
		private boolean fieldsActive[] = {true,true};
		
		/**
		 * Shared one-shot flag: once a warning or error is sent, further ones are suppressed until
		 * a mode change clears it.
		 */
		private boolean warningReported = false;

		/**
		 * Both arrays get one memory per channel, each told its channel number and this converter.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter converter)
		{
			this.converter = converter;
			this.fieldNumber = field;
			
			displayMemories = new CEA608DisplayMemory[2];
			displayMemories[0] = new CEA608DisplayMemory((short)0, this);
			displayMemories[1] = new CEA608DisplayMemory((short)1, this);
			backMemories = new CEA608DisplayMemory[2];
			backMemories[0] = new CEA608DisplayMemory((short)0, this);
			backMemories[1] = new CEA608DisplayMemory((short)1, this);
		}
		
		public void setXDSParsingEnabled(boolean xdsParsingEnabled) {
			this.xdsParsingEnabled = xdsParsingEnabled;
		}

		public boolean isXDSParsingEnabled() {
			return xdsParsingEnabled;
		}

		public boolean isDebugVerboseParsing() {
			return debugVerbose;
		}

		public void setDebugVerboseParsing(boolean debugVerboseParsing) {
			this.debugVerbose = debugVerboseParsing;
		}

		public boolean isSkipParityWarnings() {
			return skipParity;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings) {
			this.skipParity = skipParityWarnings;
		}

		/**
		 * The packet start time becomes currentTime for every command in the packet; the very
		 * first packet also fixes currentStartTime.
		 */
		public void processNext(TimedTextCEA608 cc)
		{
			currentTime = cc.getStartTime();

			if(currentStartTime==-1)
				currentStartTime = currentTime;
			
			for(CEA608Command cmd : cc.ccCommands)
			{
				if(cmd.field == fieldNumber)
					parseCommand(cmd);
			}
		}
		
		/**
		 * In roll-up modes the back memories hold the live text and are emitted directly.
		 * Otherwise a synthetic EOC is run for each channel whose display memory has text; EOC
		 * emits that text only when the mode is already pop-on, and from any other mode it just
		 * switches to pop-on.
		 */
		public void flush()
		{
			if(isRollUpMode())
			{
				if(backMemories[0] != null && backMemories[0].hasCharacters())
					emitMemory((short)0);
				if(backMemories[1] != null && backMemories[1].hasCharacters())
					emitMemory((short)1);
			}
			else
			{
				if(displayMemories[0] != null && displayMemories[0].hasCharacters()) {
					this.handleControlCodeEOC(new CEA608Command(fieldNumber, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				}
				if(displayMemories[1] != null &&  displayMemories[1].hasCharacters()) {
					this.handleControlCodeEOC(new CEA608Command(fieldNumber, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
				}
			}
		}

		/**
		 * Checks under the list's monitor; the trailing false covers the null branch.
		 */
		public boolean hasPendingCaption()
		{
			synchronized(pendingCaptions){
				if(pendingCaptions != null)
					return !pendingCaptions.isEmpty();
			}
			
			return false;
		}

		/**
		 * Copying and clearing under one lock makes each entry come out exactly once, even while
		 * addEntry runs on another thread.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
			
			if(!hasPendingCaption())
				return entries;

			synchronized(pendingCaptions){
				entries.addAll(pendingCaptions);
				pendingCaptions.clear();
			}
			
			return entries;
		}
		
		public boolean hasPendingXDSData()
		{
			synchronized(pendingXDSCommands){
				if(pendingXDSCommands != null)
					return !pendingXDSCommands.isEmpty();
			}
			
			return false;
		}

		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> xdsCommands = new ArrayList<XDSCommand>();
			
			if(!hasPendingXDSData())
				return xdsCommands;

			synchronized(pendingXDSCommands){
				xdsCommands.addAll(pendingXDSCommands);
				pendingXDSCommands.clear();
			}
			
			return xdsCommands;
		}

		/**
		 * Returns false only when the parity check fails; every other path, including unknown
		 * commands, returns true.
		 */
		protected boolean parseCommand(CEA608Command ccCommand)
		{
			short ccCode = ccCommand.command;
			
			if(!verifyParity(ccCommand))
				return false;
			
			// Masks with 0x7F drop the parity bit of each byte; for example 0x9420 gives high byte
			// 0x14 and low byte 0x20.
			byte highByte = (byte)((ccCode & 0x7F00)>>8);
			byte lowByte = (byte)(ccCode & 0x007F);
			short field = ccCommand.field;

			// High bytes 0x01 to 0x0F are taken as XDS control, checked before ordinary control
			// codes.
			if (isExtendedControl(highByte,lowByte))
			{
				if(parseXDSControlCode(ccCommand))
					return true;
				
				// Otherwise something is wrong
				String msg = String.format(Base64.endsWith(-9 - 32, ""), ccCommand);
				notifyParserWarning(msg);
				return true;

			}
			else if (isControlCode(highByte))
			{
				// A control code repeated right after itself is ignored once.
				if (ccCode == lastCommand)
				{
					// Clearing lastCommand means only the second copy is skipped; in the sequence
					// A, A, A the first and third copies are processed.
					lastCommand = 0;
					return true;
				}
				// Recording the channel before dispatch makes it available to the handlers and to
				// later character pairs.
				channel = ccCommand.getCCChannel();
				lastCommand = ccCode;
				
				// The parsers are tried in this order and the first to return true wins, so
				// overlapping ranges go to the earlier one; for example high 0x11 with low 0x20 to
				// 0x2F is claimed by the midrow parser before the extended-character parser sees
				// it.
				if (parseMiscControl(ccCommand))
					return true;
				if (parsePreambleControl(ccCommand))
					return true;
				if (parseMidrowControl(ccCommand))
					return true;
				if (parseExtendedCharacterControl(ccCommand))
					return true;
				if (parseNorpakControl(ccCommand))
					return true;
				if (parseControlCode(ccCommand))
					return true;
				
				// Unrecognized control codes are reported as errors but still count as consumed.
				handleUnhandledCommand(ccCommand);
				return true;
			}
			else
			{
				// While an XDS packet is open, every non-control pair is payload rather than
				// caption text.
				if(captionMode == 8)
				{
					appendXDSBytes(ccCommand, highByte, lowByte);
					return true;
				}
				
				if(highByte == 0 && lowByte == 0)
				{
					// Padding does not reset lastCommand, so a control code repeated with only
					// padding between the copies is still treated as a repeat.
					handleExtendedNullPadding(ccCommand);
				}
				else
				{
					// A real character pair breaks any repeat run, so the next control code is
					// processed even if it matches the last one.
					lastCommand = 0;
					handleCharacterPair(ccCommand, highByte, lowByte);
				}
				return true;
			}
		}
		
		/**
		 * Left byte is decoded and drawn before the right byte; the returned characters are used
		 * only for the verbose log line.
		 */
		private final void handleCharacterPair(CEA608Command ccCommand,
				byte leftByte, byte rightByte) {
			Character left = null, right = null;
			if (!isIgnoredByte(leftByte)) {
				left = getCharacter(ccCommand, leftByte);
			}
			right = getCharacter(ccCommand, rightByte);
			if (debugVerbose) {
				String leftComment = left == null ? "" : new String("" + left);
				String rightComment = right == null ? "" : new String("" + right);
				String auxComment = String.format(JSON.concat("", 1010 / 210),
						leftByte, rightByte, leftComment, rightComment);
				logCommand(ccCommand, auxComment);
			}
		}

		/*
		 * Collects the data bytes of the current XDS packet.
		 */
		private final void appendXDSBytes(CEA608Command ccCommand, byte leftByte,
				byte rightByte) {
			if(debugVerbose && xdsParsingEnabled) {
				logCommand(ccCommand, String.format(JSON.concat("", 24 + 20), leftByte, rightByte));
			}
			// Data arriving with no open packet is discarded; zero bytes are padding and are not
			// stored.
			if(currentXDSCommand == null)
				return;
			if(leftByte != 0)
				currentXDSCommand.add(leftByte);
			if(rightByte != 0)
				currentXDSCommand.add(rightByte);
		}

		/**
		 * Bytes below 0x20 produce null and draw nothing; others are passed to handleCharacter,
		 * which both decodes and, in caption modes, draws.
		 */
		private final Character getCharacter(CEA608Command cea608Cmd, byte rightByte) {
			if(rightByte < 0x20)
			{
				return null;
			}
			if(rightByte > 0x7F)
			{
				return null;
			}
			Character right = handleCharacter(
					cea608Cmd,
					rightByte);
			return right;
		}
		
		// No leading byte is currently ignored.
		private final boolean isIgnoredByte(byte leftByte) {
			return false;
		}
		
		/**
		 * Both branches return true, so parseCommand always treats an extended-control pair as
		 * handled.
		 */
		protected boolean parseXDSControlCode(CEA608Command cc)
		{
			byte high = cc.getHighByteNoParity();
			byte low = cc.getLowByteNoParity();
			
			if(high == 0 && low == 0)
			{
				handleExtendedNullPadding(cc);
				return true;
			}
			else
			{
				handleXDSData(cc, high, low);
				return true;
			}
		}
		
		protected boolean parseNorpakControl(CEA608Command cc)
		{
			// Masking with 0x77 clears bit 0x08, so the channel-one code 0x17 and the channel-two
			// code 0x1F both match; the low byte must fall in 0x24 to 0x2A.
			byte highNoParity = (byte)(cc.getHighByteNoParity() & 0x77);
			byte lowNoParity = cc.getLowByteNoParity();
			
			if((highNoParity==0x17) && (lowNoParity>=0x24 && lowNoParity<=0x2A))
			{
				handleNorpakCommand(cc);
				return true;
			}
			
			return false;
		}
		
		protected boolean parseExtendedCharacterControl(CEA608Command cea) {
			// The same 0x77 mask folds 0x19, 0x1A and 0x1B onto 0x11, 0x12 and 0x13, so any low
			// byte under these high bytes is sent to the extended-character handler.
			byte highNoParity = (byte)(cea.getHighByteNoParity() & 0x77);
			byte lowNoParity = cea.getLowByteNoParity();
			if((highNoParity==0x11 || highNoParity==0x12 || highNoParity == 0x13))
			{
				handleExtendedCharacter(cea, lowNoParity);
				return true;
			}
			return false;
		}
		
		/**
		 * Accepts high byte 0x11 or 0x19 with low byte 0x20 to 0x2F; in the switch, each even code
		 * and the odd code after it pass the same color value, with underline false for even and
		 * true for odd.
		 */
		protected boolean parseMidrowControl(CEA608Command cc)
		{
			boolean handled = false;
			
			byte highByte = cc.getHighByteNoParity();
			byte lowByte = cc.getLowByteNoParity();
			
			if(! ((highByte == 0x11) || (highByte == 0x19)))
				return handled;
			
			if(lowByte < 0x20 || lowByte > 0x2F)
				return handled;
			
			String msg = "";
			
			switch(lowByte)
			{
				case 0x20:
					msg = Base64.endsWith(47 * 37, "");
					applyColorControl(cc, -1L, false, false, msg);
					handled = true;
					break;
				case 0x21:
					msg = Base64.endsWith(45 * 9, "");
					applyColorControl(cc, -1L, true, false, msg);
					handled = true;
					break;
				case 0x22:
					msg = JSON.concat("", -22 - -30);
					applyColorControl(cc, -16711936L, false, false, msg);
					handled = true;
					break;
				case 0x23:
					msg = JSON.concat("", 2 + 116);
					applyColorControl(cc, -16711936L, true, false, msg);
					handled = true;
					break;
				case 0x24:
					msg = Base64.endsWith(-22 + 105, "");
					applyColorControl(cc, -16776961L, false, false, msg);
					handled = true;
					break;
				case 0x25:
					msg = JSON.concat("", 53 * 19);
					applyColorControl(cc, -16776961L, true, false, msg);
					handled = true;
					break;
				case 0x26:
					msg = JSON.concat("", 549 / 167);
					applyColorControl(cc, -16711681L, false, false, msg);
					handled = true;
					break;
				case 0x27:
					msg = JSON.concat("", -51 - -25);
					applyColorControl(cc, -16711681L, true, false, msg);
					handled = true;
					break;
				case 0x28:
					msg = Base64.endsWith(-76 + 121, "");
					applyColorControl(cc, -65536L, false, false, msg);
					handled = true;
					break;
				case 0x29:
					msg = JSON.concat("", 184 / 31);
					applyColorControl(cc, -65536L, true, false, msg);
					handled = true;
					break;
				case 0x2A:
					msg = JSON.concat("", 9 * 45);
					applyColorControl(cc, -256L, false, false, msg);
					handled = true;
					break;
				case 0x2B:
					msg = Base64.endsWith(675 / 219, "");
					applyColorControl(cc, -256L, true, false, msg);
					handled = true;
					break;
				case 0x2C:
					msg = Base64.endsWith(782 / 196, "");
					applyColorControl(cc, -65281L, false, false, msg);
					handled = true;
					break;
				case 0x2D:
					msg = JSON.concat("", 713 / 172);
					applyColorControl(cc, -65281L, true, false, msg);
					handled = true;
					break;
				// Codes 0x2E and 0x2F carry no color of their own and go to the style path, which
				// passes -1 as the color with italic set.
				case 0x2E:
					msg = Base64.endsWith(218 / 44, "");
					applyStyleControl(cc, false, true, msg);
					handled = true;
					break;
				case 0x2F:
					msg = JSON.concat("", 6 - -59);
					applyStyleControl(cc, true, true, msg);
					handled = true;
					break;
				default:
					break;
			}
			
			return handled;
		}
		
		/**
		 * Writes to the display memory of the command's own channel; the comment string is built
		 * even when verbose logging is off.
		 */
		private final void applyColorControl(CEA608Command cea608Cmd, long color, boolean underline, boolean italic, String auxComment) {
			String comment = String.format(Base64.endsWith(730 / 180, ""), auxComment, color);

			if (debugVerbose) {
				logCommand(cea608Cmd, comment);
			}
			
			short chan = cea608Cmd.getCCChannel();
			displayMemories[chan].handleForegroundControl(color, underline, italic);
		}
		
		/**
		 * Uses -1 as the color, the same value the 0x20 and 0x21 cases pass to applyColorControl.
		 */
		private final void applyStyleControl(CEA608Command cea608Cmd, boolean underline, boolean italic, String auxComment) {
			if (debugVerbose) {
				logCommand(cea608Cmd, auxComment);
			}
			short chan = cea608Cmd.getCCChannel();
			displayMemories[chan].handleForegroundControl(-1L, underline, italic);
		}
		
		/**
		 * The first group covers high bytes 0x14 and 0x15 and their bit-0x08 variants 0x1C and
		 * 0x1D, with low byte 0x20 to 0x2F; the second group covers tab offsets under 0x17 or 0x1F
		 * with low byte 0x21 to 0x23.
		 */
		protected boolean parseMiscControl(CEA608Command cc)
		{
			byte highByte = cc.getHighByteNoParity();
			byte lowByte = cc.getLowByteNoParity();
			
			if((highByte == 0x14 || highByte == 0x15 || highByte == 0x1c || highByte == 0x1d) && (lowByte >= 0x20 && lowByte <= 0x2F))
			{
				switch(lowByte)
				{
					case 0x20:
						handleControlCodeRCL(cc);
						return true;
					case 0x21:
						handleControlCodeBS(cc);
						return true;
					case 0x22:
						handleControlCodeAOF(cc);
						return true;
					case 0x23:
						handleControlCodeAON(cc);
						return true;
					case 0x24:
						handleControlCodeDER(cc);
						return true;
					case 0x25:
						handleControlCodeRU2(cc);
						return true;
					case 0x26:
						handleControlCodeRU3(cc);
						return true;
					case 0x27:
						handleControlCodeRU4(cc);
						return true;
					case 0x28:
						handleControlCodeFON(cc);
						return true;
					case 0x29:
						handleControlCodeRDC(cc);
						return true;
					case 0x2A:
						handleControlCodeTR(cc);
						return true;
					case 0x2B:
						handleControlCodeRTD(cc);
						return true;
					case 0x2C:
						handleControlCodeEDM(cc);
						return true;
					case 0x2D:
						handleControlCodeCR(cc);
						return true;
					case 0x2E:
						handleControlCodeENM(cc);
						return true;
					case 0x2F:
						handleControlCodeEOC(cc);
						return true;
					default:
						return false;
				}
			}
			else if((highByte == 0x17 || highByte == 0x1f) && (lowByte >= 0x21 && lowByte <= 0x23))
			{
				switch(lowByte)
				{					
					case 0x21:
						handleControlCodeTO1(cc);
						return true;
					case 0x22:
						handleControlCodeTO2(cc);
						return true;
					case 0x23:
						handleControlCodeTO3(cc);
						return true;
					default:
						return false;
				}
			}
			else
				return false;
		}

		/**
		 * In modes 7 and 8 the check is skipped for fields 0 and 1, which are the only fields the
		 * two converters use; skipParity bypasses it in every mode.
		 */
		protected boolean verifyParity(CEA608Command cc)
		{
			short field = cc.field;
			
			if((field<=1 && captionMode == 7) || (field<=1 && captionMode == 8) || skipParity)
				return true;
			
			// A failed check sends a warning and makes parseCommand drop the pair without parsing
			// it.
			boolean parity = ClosedCaptionCEA608Utils.checkParity(cc.command);
			
			if(!parity)
			{
				String msg = String.format(JSON.concat("", 23 * 57), cc);
				notifyParserWarning(msg);
			}
		
			return parity;
		}

		/**
		 * Moving the start to currentTime makes the next caption start where this one was queued.
		 */
		private final void addEntry(TimedTextEntry entry)
		{
			synchronized(pendingCaptions){
				pendingCaptions.add(entry);
			}
			currentStartTime = currentTime;
		}
		
		protected boolean parseControlCode(CEA608Command ccCmd) {
			
			short cmdNoParity = ccCmd.getCommandNoParity();
			byte highNoParity = ccCmd.getHighByteNoParity();
			byte lowNoParity = ccCmd.getLowByteNoParity();
			boolean handled = false;
			
			// second channel codes have bit 0x08 set in the high byte
			int index = (highNoParity & 0x08) >> 3;
			String msg = JSON.concat("", 94 - 45);

			// In each background pair the solid and semitransparent values differ only in the top
			// byte, for example -16711936 is 0xFF00FF00 and -2013200640 is 0x8800FF00; the last
			// background value, 16777215, is 0x00FFFFFF.
			if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[index]) {
				msg = JSON.concat("", 1170 / 210);
				handleBackgroundControlCode(ccCmd, -1, msg);
				handled = true;
			} else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[index]) {
				msg = JSON.concat("", 23 + 68);
				handleBackgroundControlCode(ccCmd, -1996488705, msg);
				handled = true;
			} else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[index]) {
				msg = Base64.endsWith(112 + 80, "");
				handleBackgroundControlCode(ccCmd, -16711936, msg);
				handled = true;
			} else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[index]) {
				msg = JSON.concat("", 274 / 55);
				handleBackgroundControlCode(ccCmd, -2013200640, msg);
				handled = true;
			} else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[index]) {
				msg = JSON.concat("", -56 - 45);
				handleBackgroundControlCode(ccCmd, -16776961, msg);
				handled = true;
			} else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[index]) {
				msg = JSON.concat("", 268 / 82);
				handleBackgroundControlCode(ccCmd, -2013265665, msg);
				handled = true;
			}  else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[index]) {
				msg = Base64.endsWith(27 * 3, "");
				handleBackgroundControlCode(ccCmd, -16711681, msg);
				handled = true;
			} else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[index]) {
				msg = JSON.concat("", 918 / 148);
				handleBackgroundControlCode(ccCmd, -2013200385, msg);
				handled = true;
			} else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[index]) {
				msg = JSON.concat("", 212 / 36);
				handleBackgroundControlCode(ccCmd, -65536, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[index]) {
				msg = Base64.endsWith(71 + 16, "");
				handleBackgroundControlCode(ccCmd, -1996554240, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[index]) {
				msg = Base64.endsWith(18 - 55, "");
				handleBackgroundControlCode(ccCmd, -256, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[index]) {
				msg = JSON.concat("", 200 / 53);
				handleBackgroundControlCode(ccCmd, -1996488960, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[index]) {
				msg = Base64.endsWith(62 + 91, "");
				handleBackgroundControlCode(ccCmd, -65281, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[index]) {
				msg = JSON.concat("", -10 - -5);
				handleBackgroundControlCode(ccCmd, -1996553985, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[index]) {
				msg = JSON.concat("", 369 / 83);
				handleBackgroundControlCode(ccCmd, -16777216, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[index]) {
				msg = JSON.concat("", 1431 / 223);
				handleBackgroundControlCode(ccCmd, -2013265920, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BT[index]) {
				msg = JSON.concat("", -34 - -61);
				handleBackgroundControlCode(ccCmd, 16777215, msg);
				handled = true;	
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_FA[index]) {
				msg = JSON.concat("", 46 - 15);
				applyForegroundControl(ccCmd, -16777216L, false, msg);
				handled = true;
			}else if(cmdNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[index]) {
				msg = JSON.concat("", 618 / 185);
				applyForegroundControl(ccCmd, -16777216L, true, msg);
				handleControlCodeFAU(ccCmd);
				msg = JSON.concat("", 1483 / 246);
				handled = true;
			} else {
				handled = false;
			}			
			
			// A code no branch matched leaves no repeat state, so an identical code right after it
			// is parsed again.
			if (!handled) {
				lastCommand = 0; // no control code
			}
			return handled;
			
		}
		
		/**
		 * Recognition of preamble address codes is left to PreambleAddressCode, which works on the
		 * raw command with parity; null means the code is not a preamble.
		 */
		protected boolean parsePreambleControl(CEA608Command cea608Cmd)
		{
			PreambleAddressCode preAddress = PreambleAddressCode.getPreambleAddressCode(new CEACommand(cea608Cmd.field, cea608Cmd.command));
			if (preAddress == null) 
				return false;
			handlePreambleControl(cea608Cmd, preAddress);
			return true;
		}
		
		private final boolean isControlCode(byte highByte)
		{
			return (highByte >= 0x10 && highByte <= 0x1F);
		}

		/**
		 * Only the high byte decides; the low byte is not examined.
		 */
		private final boolean isExtendedControl(byte highByte, byte lowByte)
		{
			return (highByte >= 0x01 && highByte <= 0x0F);
		}

		protected void handleUnhandledCommand(CEA608Command cc)
		{
			String msg = String.format(Base64.endsWith(50 + 86, ""),cc);
			notifyParserError(msg);
		}
		
		/**
		 * Null padding is deliberately a no-op here; callers rely on it not touching lastCommand
		 * or the memories.
		 */
		protected void handleExtendedNullPadding(CEA608Command cc)
		{
			;
		}
		
		protected void handleControlCodeFAU(CEA608Command cc) {
			String comment = Base64.endsWith(15 + 50, "");
			if (debugVerbose) {
				logCommand(cc, comment);
			}
			short chan = cc.getCCChannel();
			displayMemories[chan].handleForegroundControl(-16777216L, true, false);
		}
		
		/**
		 * The comment string is formatted on every call, but logged only when verbose.
		 */
		protected void handleBackgroundControlCode(CEA608Command cc, int c, String auxComment) {
			String comment = String.format(JSON.concat("", 113 - 71), auxComment, c);
			if (debugVerbose) {
				logCommand(cc, comment);
			}
			short chan = cc.getCCChannel();
			displayMemories[chan].handleBackgroundControl(c);
		}
		
		/**
		 * Italic is always cleared here, unlike the midrow path, which passes its own italic flag.
		 */
		private final void applyForegroundControl(CEA608Command cea608Cmd, long color, boolean underline, String auxComment) {
			String comment = String.format(Base64.endsWith(43 * 5, ""), auxComment, color);
			if (debugVerbose){
				logCommand(cea608Cmd, comment);
			}

			short chan = cea608Cmd.getCCChannel();
			displayMemories[chan].handleForegroundControl(color, underline, false);
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// CEA 608 Control Codes
		
		protected void handleControlCodeTO3(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, Base64.endsWith(-51 - 35, ""));
			}
			drawTab(cc, 3);
		}
				
		protected void handleControlCodeTO2(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, Base64.endsWith(662 / 109, ""));
			}
			drawTab(cc, 2);
		}

		protected void handleControlCodeTO1(CEA608Command cc)
		{
			if(debugVerbose){
				logCommand(cc, JSON.concat("", 106 + 26));
			}
			drawTab(cc, 1);
		}

		/**
		 * In pop-on mode text is drawn into displayMemories, so swapping the pair moves the
		 * just-built text into backMemories, where it is read and queued with start and end both
		 * equal to currentTime and any known row and column bounds as properties. If the mode is
		 * not yet pop-on, nothing is queued and enterPopOnMode switches to it. In roll-up modes
		 * the back memory is emitted first, before the swap.
		 */
		protected void handleControlCodeEOC(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", -40 - 60));
			}
			short channel = cc.getCCChannel();
			if(isRollUpMode())
				emitMemory(cc.getCCChannel());
			
			CEA608DisplayMemory tmp = displayMemories[channel];
			displayMemories[channel] = backMemories[channel];
			backMemories[channel] = tmp;
			
			if(captionMode == 1)
			{
				String caption = backMemories[channel].getCaption();
				if(caption==null)
					caption = "";
				TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, caption);
				if(backMemories[channel].getMinRow()!=-1)
					entry.getProperties().put(Base64.endsWith(24 + 13, ""), backMemories[channel].getMinRow());
				if(backMemories[channel].getMaxRow()!=-1)
					entry.getProperties().put(Base64.endsWith(79 + 13, ""), backMemories[channel].getMaxRow());
				if(backMemories[channel].getMinColumn()!=-1)
					entry.getProperties().put(JSON.concat("", 17 + 34), backMemories[channel].getMinColumn());
				if(backMemories[channel].getMaxColumn()!=-1)
					entry.getProperties().put(Base64.endsWith(-42 - -33, ""), backMemories[channel].getMaxColumn());
				addEntry(entry);
			}
			
			if(captionMode != 1) {
				enterPopOnMode(cc);
			}
			
			captionMode = 1;
			warningReported = false;
			// Clearing the start makes the next packet, or enterPopOnMode, set a fresh start time.
			currentStartTime = -1;
		}

		/**
		 * Clears the memory that pop-on and text drawing write into for this channel.
		 */
		protected void handleControlCodeENM(CEA608Command cc)
		{
			if(debugVerbose)
				logCommand(cc, JSON.concat("", 40 + 33));
			short channel = cc.getCCChannel();
			displayMemories[channel].clearDisplay();
		}

		/**
		 * Queues the back memory from currentStartTime to currentTime, then clears it and advances
		 * it with doCR; a null caption returns early, leaving the memory and start time untouched.
		 */
		protected void handleControlCodeCR(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", -65 - -14));
			}
			short channel = cc.getCCChannel();
			CEA608DisplayMemory backMemory = backMemories[channel];
			String caption = backMemory.getCaption();
			if(caption==null)
				return;

			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);
			if(backMemory.getMinRow()!=-1)
				entry.getProperties().put(Base64.endsWith(50 + 60, ""), backMemory.getMinRow());
			if(backMemory.getMaxRow()!=-1)
				entry.getProperties().put(JSON.concat("", 1029 / 218), backMemory.getMaxRow());
			if(backMemory.getMinColumn()!=-1)
				entry.getProperties().put(Base64.endsWith(185 / 35, ""), backMemory.getMinColumn());
			if(backMemory.getMaxColumn()!=-1)
				entry.getProperties().put(JSON.concat("", 781 / 180), backMemory.getMaxColumn());
			addEntry(entry);
			backMemory.clearDisplay();
			backMemory.doCR();
			currentStartTime = currentTime;
		}
		
		/**
		 * In roll-up modes the back memory is emitted if it has text. Otherwise an empty entry at
		 * currentTime is queued when no mode is set yet, or in pop-on when the back memory has
		 * text and the display memory is empty. The back memory is cleared in every case.
		 */
		protected void handleControlCodeEDM(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, Base64.endsWith(31 * 41, "") + captionMode);
			}
			short channel = cc.getCCChannel();
			
			boolean hasCaption = backMemories[channel].hasCharacters();

			if(isRollUpMode())
			{
				if(hasCaption)
					emitMemory(cc.getCCChannel());
			}
			else {
				if(captionMode == 0 || (captionMode == 1  && hasCaption && !displayMemories[channel].hasCharacters())) {
					TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, "");
					addEntry(entry);
				}
			}
			backMemories[channel].clearDisplay();
		}

		/**
		 * Uses the stored channel, which parseCommand has just set from this command: field 1
		 * channel 1 goes to mode 7, every other combination to mode 6 with the back memory cursor
		 * at 0,0.
		 */
		protected void handleControlCodeRTD(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", -6 - -4));
			}
			
			if(fieldNumber == 1 && channel == 1) {
				captionMode = 7;
				warningReported = false;
			} else {
				captionMode = 6;
				warningReported = false;
				short chan = cc.getCCChannel();
				backMemories[chan].moveCursor(0,0);
			}
		}

		/**
		 * Unlike resume text display, this checks only the channel, so channel 1 of either field
		 * selects mode 7.
		 */
		protected void handleControlCodeTR(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", -45 - -31));
			}
			
			if(channel == 1) {
				captionMode = 7;
				warningReported = false;
			} else {
				captionMode = 6;
				warningReported = false;
				short chan = cc.getCCChannel();
				backMemories[chan].moveCursor(0,0);
			}
		}

		/**
		 * Flushes any roll-up text first, then switches to mode 5 and resets the back memory's
		 * cursor to 0,0, its foreground to -1 with no underline or italic, and its background to
		 * -16777216, which is 0xFF000000.
		 */
		protected void handleControlCodeRDC(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, Base64.endsWith(38 - -23, ""));
			}
			
			if(isRollUpMode())
				emitMemory(cc.getCCChannel());
			captionMode = 5;
			warningReported = false;
			short chan = cc.getCCChannel();
			backMemories[chan].moveCursor(0,0);
			backMemories[chan].handleForegroundControl(-1L, false, false);
			backMemories[chan].handleBackgroundControl(-16777216);
		}

		/**
		 * Queues the back memory's text from currentStartTime to currentTime with its row and
		 * column bounds; a null caption queues nothing, but the start time is still advanced and
		 * the memory cleared.
		 */
		private final void emitMemory(short chan)
		{
			CEA608DisplayMemory backMemory = backMemories[chan];
			
			String caption = backMemory.getCaption();
			if(caption!=null)
			{
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);
				if(backMemory.getMinRow()!=-1)
					entry.getProperties().put(JSON.concat("", 49 * 61), backMemory.getMinRow());
				if(backMemory.getMaxRow()!=-1)
					entry.getProperties().put(Base64.endsWith(89 + 8, ""), backMemory.getMaxRow());
				if(backMemory.getMinColumn()!=-1)
					entry.getProperties().put(Base64.endsWith(15 * 45, ""), backMemory.getMinColumn());
				if(backMemory.getMaxColumn()!=-1)
					entry.getProperties().put(Base64.endsWith(-60 - 23, ""), backMemory.getMaxColumn());
				addEntry(entry);
			}

			currentStartTime = currentTime;
			backMemory.clearDisplay();
		}
		
		/**
		 * Mode 5 is included, so paint-on draws into back memories and emits the way the roll-up
		 * modes do.
		 */
		private final boolean isRollUpMode()
		{
			return (captionMode == 2 || captionMode == 3 || captionMode == 4 || captionMode == 5);
		}
		
		/**
		 * Logs only; the command changes no state.
		 */
		protected void handleControlCodeFON(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", -29 - 47));
			}
		}
		
		/**
		 * Modes 2 to 4 place the back memory cursor at row 16 minus the row count: RU4 at 12, RU3
		 * at 13, RU2 at 14, all at column 0.
		 */
		protected void handleControlCodeRU4(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", 13 + 81));
			}
			
			captionMode = 4;
			warningReported = false;
			short chan = cc.getCCChannel();
			backMemories[chan].moveCursor(12,0);
		}
		
		protected void handleControlCodeRU3(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", 37 * 31));
			}
			
			captionMode = 3;
			warningReported = false;
			short chan = cc.getCCChannel();
			backMemories[chan].moveCursor(13,0);
		}
		
		protected void handleControlCodeRU2(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, Base64.endsWith(904 / 241, ""));
			}
			
			captionMode = 2;
			warningReported = false;
			short chan = cc.getCCChannel();
			backMemories[chan].moveCursor(14,0);
		}
					
		/**
		 * Only logs and reports an error; no memory is changed, and the error is suppressed when a
		 * warning was already reported in this mode.
		 */
		protected void handleControlCodeDER(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", 51 * 3));
			}
			
			reportError(JSON.concat("", 63 * 39));
		}
		
		/**
		 * Like AOF below, this command only logs.
		 */
		protected void handleControlCodeAON(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, Base64.endsWith(-11 - 19, ""));
			}
		}
		
		protected void handleControlCodeAOF(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", 56 - -41));
			}
		}
		
		protected void handleControlCodeBS(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", -38 - 10));
			}
			// Removes one character from the memory chosen by mode, using the stored channel.
			drawBackspace2(cc);
		}
		
		/**
		 * Any roll-up text is emitted before switching, so it is not lost when pop-on mode begins.
		 */
		protected void handleControlCodeRCL(CEA608Command cc)
		{
			if(debugVerbose) {
				logCommand(cc, JSON.concat("", 17 * 33));
			}
			
			if(isRollUpMode())
				emitMemory(cc.getCCChannel());
			
			enterPopOnMode(cc);
		}
		
		/**
		 * Sets the start time only when unset, so repeated resume commands keep the earliest
		 * start; the display memory cursor goes to row 15, column 0.
		 */
		private final void enterPopOnMode(CEA608Command cc)
		{
			captionMode = 1;
			warningReported = false;
			
			if(currentStartTime==-1)
				currentStartTime = currentTime;
			
			short channel = cc.getCCChannel();
			displayMemories[channel].moveCursor(15, 0);
		}
		
		/**
		 * The preamble goes to the memory that the current mode draws into: back memories for
		 * modes 2 to 5, display memories otherwise.
		 */
		protected void handlePreambleControl(CEA608Command cc, PreambleAddressCode pac)
		{
			if(debugVerbose) {
				String auxComment = String.format(JSON.concat("", 11 + 110),
						  pac.channel,
						  pac.row,
						  pac.column,
						  (int)pac.color,
						  pac.underline,
						  pac.italics);
				logCommand(cc, auxComment);
			}
			
			short chan = cc.getCCChannel();
			
			if(isRollUpMode()){
				backMemories[chan].handlePreambleControl(pac);
			}
			else {
				displayMemories[chan].handlePreambleControl(pac);
			}
		}

		/**
		 * The high nibble of the command's upper byte decides the action. For example 0x0F00
		 * through 0x0FFF ends a packet; 0x0103 has bit 0x0100 set and starts packet 0x0103; 0x0203
		 * lacks that bit, is treated as a continuation and becomes 0x0103, the same key the start
		 * code stored.
		 */
		protected void handleXDSData(CEA608Command cc, byte high, byte low)
		{
			boolean continueTransmit = false;
			boolean newTransmit = false;
			boolean endTransmit = false;
			
			short cmd = cc.getCommandNoParity();
			
			if((cmd & 0x0f00) == 0x0f00)
			{
				// XDS packets ended
				endTransmit = true;
			}
			else if((cmd & 0x0100) == 0x0100)
			{
				// New XDS packets transmitted
				newTransmit = true;
				
				savedMode = captionMode;
			}
			else
			{
				// XDS packets continue transmitted
				continueTransmit = true;

				savedMode = captionMode;
				cmd = (short)(cmd - 0x0100);
			}
			
			if(debugVerbose && xdsParsingEnabled) {
				String auxComment = "";
				if(endTransmit){
					auxComment = String.format(JSON.concat("", 49 - -28), cc);
				}
				else
				{
					String xdsOperation = "";
					if(newTransmit)
						xdsOperation = JSON.concat("", 587 / 85);
					else // continueTransmit
						xdsOperation = JSON.concat("", 895 / 142);
					auxComment = String.format(Base64.endsWith(318 / 89, ""),
								   cc,
								   high,
								   low,
								   xdsOperation,
								   CEA608XDSUtils.getXDSCommandString(cmd));
				}
				logCommand(cc, auxComment);
			}
			
			// Ending restores the mode saved when the packet started or continued, so caption
			// parsing resumes where it left off.
			if(endTransmit)
			{
				// XDS packets ended
				captionMode = savedMode;
				warningReported = false;
				
				// The finished packet is removed from the map and queued only when XDS parsing is
				// enabled; in every case the open packet is closed.
				if(xdsParsingEnabled && currentXDSCommand!=null){
					XDSCommand parsedCommand = xdsCommandsByType.remove(currentXDSCommand.getCommand());
					pendingXDSCommands.add(currentXDSCommand);
				}
				
				currentXDSCommand = null;
			}
			else
			{
				// A continuation looks up the stored packet and a start creates a new one; a
				// continuation with no stored packet also creates one. Mode 8 then routes
				// following data pairs to appendXDSBytes. An invalid command changes nothing.
				if(CEA608ToTimedTextConverter.this.isValidXDSCommand(cmd))
				{
					if(continueTransmit)
						currentXDSCommand = xdsCommandsByType.get(cmd);
					if(newTransmit || continueTransmit && currentXDSCommand==null){
						currentXDSCommand = new XDSCommand(cmd);
						xdsCommandsByType.put(cmd, currentXDSCommand);
					}
					
					captionMode = 8;
					warningReported = false;
				}
				else
				{
					// Ignoring XDS packets because we dont understand this command
				}
			}
		}
		
		/**
		 * These commands affect no state; the switch exists only to pick a verbose log message.
		 */
		protected void handleNorpakCommand(CEA608Command cc)
		{
			byte highNoParity = cc.getHighByteNoParity();
			byte lowNoParity = cc.getLowByteNoParity();
			if (debugVerbose) {
			switch (lowNoParity){
			case 0x24: 
				logCommand(cc, Base64.endsWith(603 / 167, ""));
				break;
			case 0x25: 
				logCommand(cc, JSON.concat("", 87 + 105));
				break;
			case 0x26: 
				logCommand(cc, Base64.endsWith(893 / 130, ""));
				break;
			case 0x27: 
				logCommand(cc, Base64.endsWith(270 / 83, ""));
				break;
			case 0x28: 
				logCommand(cc, JSON.concat("", 914 / 245));
				break;
			case 0x29: 
				logCommand(cc, Base64.endsWith(28 + 31, ""));
				break;
			case 0x2A: 
				logCommand(cc, Base64.endsWith(37 * 19, ""));
				break;
			default: 
				logCommand(cc, JSON.concat("", 52 - -46));
				break;
			}
			
			}
		}
		
		/**
		 * Draws an extended character in place of the character before it.
		 */
		protected void handleExtendedCharacter(CEA608Command cea, byte rightByte) {
			// The lookup uses the full command, parity bits included. When a character is found, a
			// backspace and a draw replace the previous character; a null lookup draws nothing.
			Character extendedCharacter = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(cea.command);
			if(debugVerbose) {
				logCommand(cea, String.format(JSON.concat("", 27 * 39), extendedCharacter == null ? null : Integer.valueOf(extendedCharacter.charValue())));
			}
			if (extendedCharacter != null) {
				drawBackspace2(cea);
				drawCharacter2(cea, extendedCharacter);
			}
		}
		
		/**
		 * Mode 0 warns and returns null, modes 7 and 6 decode without drawing, and every other
		 * mode decodes and draws; mode 8 pairs never arrive here because parseCommand routes them
		 * to appendXDSBytes first.
		 */
		protected Character handleCharacter(CEA608Command cc, byte c)
		{
			if(captionMode == 0)
			{
				notifyParserWarning(JSON.concat("", 5 + 121)+cc);
				return null;
			}
			else if(captionMode == 7)
			{
				return handleITVCharacter(c);
			}
			else if(captionMode == 6)
			{
				return handleTextServiceCharacter(c);
			}
			else // caption service
			{
				return handleCaptionCharacter(cc, c);
			}
		}

		/**
		 * Characters that do not decode return null without drawing.
		 */
		protected Character handleCaptionCharacter(CEA608Command cc, byte car)
		{
			Character target = decodeCharacter(car);
			
			if(target !=null){
				drawCharacter2(cc, target);
			}
			
			return target;
		}

		protected Character handleITVCharacter(byte car)
		{
			Character target = decodeCharacter(car);
			return target;
		}

		protected Character handleTextServiceCharacter(byte car)
		{
			Character target = decodeCharacter(car);
			return target;
		}
		
		/**
		 * Draws on the channel stored from the last control code, not the channel of ccmd; the
		 * mode selects back memories for modes 2 to 5 and display memories otherwise.
		 */
		private final void drawCharacter2(CEA608Command ccmd, Character target){
			if(isRollUpMode()){
				lastDrawTime = currentTime;
				backMemories[channel].drawCharacter(target);
			}
			else
			{
				displayMemories[channel].drawCharacter(target);
			}
		}
		
		/**
		 * Same memory choice as drawCharacter2, with lastDrawTime updated only in modes 2 to 5.
		 */
		private final void drawTab(CEA608Command ccmd, int target){
			if(isRollUpMode()){
				lastDrawTime = currentTime;
				backMemories[channel].handleTab(target);
			}
			else
			{
				displayMemories[channel].handleTab(target);
			}
		}
		
		private final void drawBackspace2(CEA608Command ccmd){
			if(isRollUpMode()){
				lastDrawTime = currentTime;
				backMemories[channel].drawBackspace();
			}
			else
			{
				displayMemories[channel].drawBackspace();
			}
		}
		

		private final Character decodeCharacter(byte car)
		{
			// The signed byte is widened to short before lookup; parity was stripped earlier, so
			// it lies in 0 to 0x7F.
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)car);
		}

		
		private final void logCommand(CEA608Command cc, String auxComment)
		{
			// Every log line carries the packet time and stored channel along with the command and
			// the handler's comment.
			String comment = String.format(Base64.endsWith(773 / 135, ""), 
					currentTime, 
					channel,
					cc,
					auxComment);
			WMSLoggerFactory.getLogger(loggerClass).info(comment);
		}
		
		private final void reportError(String message)
		{
			// Errors pass through the inner notifyParserError, so they share the one-shot
			// suppression with warnings.
			notifyParserError(Base64.endsWith(59 * 63, "")+message);
		}
		
		/**
		 * Only the first warning or error after a mode change reaches the outer converter;
		 * mode-changing handlers clear warningReported to allow the next one.
		 */
		public void notifyParserWarning(String warning)
		{
			if(!warningReported)
			{
				warningReported = true;
				converter.notifyParserWarning(warning);
			}
		}
		
		public void notifyParserError(String msg)
		{
			if(!warningReported)
			{
				warningReported = true;
				converter.notifyParserError(msg);
			}
		}
	}
}
