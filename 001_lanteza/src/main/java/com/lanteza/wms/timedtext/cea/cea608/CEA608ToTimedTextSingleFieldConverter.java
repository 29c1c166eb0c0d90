/*
 * Decodes the CEA-608 byte pairs of one caption field into TimedTextEntry captions and, when
 * enabled, into XDS commands. processNext stamps the current time and passes each command of the
 * matching field to parseCommand. parseCommand checks parity, records the stripped bytes and sends
 * control pairs through a fixed chain of parsers, where the first match wins; other pairs become
 * caption characters or XDS payload. The integer mode selects pop-on, roll-up, direct, text or XDS
 * handling and decides whether text is drawn into displayMemories or bufferMemories. Finished
 * captions and XDS commands collect in lists that callers drain with getPendingCaptions and
 * getPendingXDSData, and flush emits whatever text is still held.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.CEAToTimedTextConverter;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts a single field of CEA-608 caption data into timed text entries.
 */
public class CEA608ToTimedTextSingleFieldConverter {
    /**
     * Class passed to WMSLoggerFactory in logDebug and logCaptionFlush to obtain the logger.
     */
    private static final Class<CEA608ToTimedTextSingleFieldConverter> CLASS = CEA608ToTimedTextSingleFieldConverter.class;

    /**
     * Used as the caption text of entries that carry no text, and printed in debug output for a
     * byte that produced no character.
     */
    private static final String EMPTY = "";

    /**
     * Initial mode, before any mode-setting control code; handleCharacter reports characters
     * received in this mode as a warning and draws nothing, and EDM in this mode queues an empty
     * entry.
     */
    private static final int STATE_0 = 0;
    /**
     * Pop-on mode, entered through startPopOnCaption from RCL and EOC; an EOC received while
     * already in this mode emits the caption built so far.
     */
    private static final int STATE_1 = 1;
    /**
     * Mode set by RU2; together with STATE_3, STATE_4 and STATE_5 it makes isRollUpOrDirectMode
     * true, so text is drawn into bufferMemories and emitted by CR or flushChannel.
     */
    private static final int STATE_2 = 2;
    /**
     * Mode set by RU3.
     */
    private static final int STATE_3 = 3;
    /**
     * Mode set by RU4.
     */
    private static final int STATE_4 = 4;
    /**
     * Mode set by RDC, and also counted by isRollUpOrDirectMode, so its text follows the same
     * buffer path as roll-up.
     */
    private static final int STATE_5 = 5;
    /**
     * Mode set by RTD or TR when their channel test does not select STATE_7; characters are
     * converted by handleTextServiceCharacter and are not drawn into any memory.
     */
    private static final int STATE_6 = 6;
    /**
     * Mode set by RTD or TR on the other branch of their channel test; verifyParity skips checking
     * in this mode for fields 0 and 1, and characters go to handleITVCharacter without being
     * drawn.
     */
    private static final int STATE_7 = 7;
    /**
     * Mode set by handleXDSData while an XDS packet is open; plain pairs are then appended to
     * currentXDSCommand, and verifyParity skips checking for fields 0 and 1.
     */
    private static final int STATE_8 = 8;
    private static final int STATE_9 = 9;

    /**
     * Owner of this decoder: handleXDSData asks it whether an XDS code is valid, and
     * notifyParserWarning and notifyParserError forward their messages to it.
     */
    private final CEAToTimedTextConverter converter;
    /**
     * processNext parses only commands whose field equals this value, and handleControlCodeRTD
     * compares it to 1 when choosing between STATE_6 and STATE_7.
     */
    private short field;

    /**
     * When set, enables logging the full CCCommand (HEX) and resulting logic.
     */
    private boolean debugVerboseParsing = false;

    /**
     * When set, parity checks are skipped during parsing.
     */
    private boolean skipParityWarnings = false;

    /**
     * Stores last single frame command, so we can check for duplicates
     */
    private short lastCommand;

    /**
     * Stores the current mode of operation of the decoder side of channel.
     */
    private int mode = STATE_0;

    /**
     * Stores the channel of active cc data (0 or 1)
     */
    private short ccChannel = 0;

    /**
     * Holds the current start time for the next caption
     */
    protected long currentStartTime = -1;

    /**
     * Stores current time
     */
    protected long currentTime = 0;

    /**
     * Stores the last time we received text
     */
    private long lastTextTime = -1;

    private long lastCaptionTime = -1;

    /**
     * Contains information related to the display state of each channel.
     */
    private CEA608DisplayMemory[] displayMemories;

    /**
     * Contains information related to the buffer state of each channel.
     */
    private CEA608DisplayMemory[] bufferMemories;

    /**
     * Holds a list of Captions ready for delivery to the user.
     */
    private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();

    /**
     * The current XDS command being parsed.
     */
    private XDSCommand currentXDSCommand = null;

    /**
     * Pending XDS commands ready to be used by user.
     */
    private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();

    /**
     * Stores the previous mode so we can return to that state from an XDS command.
     */
    private int previousMode = STATE_0;

    /**
     * Stores XDS commands by their xds codes.
     */
    private HashMap<Short, XDSCommand> xdsCommandsByCode = new HashMap<Short, XDSCommand>();

    /**
     * Enables XDS parsing; disabled by default.
     */
    private boolean xdsParsingEnabled = false;

    private boolean[] channelActive = { true, true };

    private boolean[] channelVisible = { true, true };

    /**
     * Prevents multiple warnings highlighting the same problem.
     */
    private boolean warningNotified = false;

    /**
     * Raw bytes received for the caption being built.
     */
    private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();

    /**
     * Context prepended to log and error messages.
     */
    private String context; 


    /**
     * Creates two display memories and two buffer memories, one for each caption channel index 0
     * and 1, each given this decoder; every per-channel lookup below indexes these arrays with a
     * channel of 0 or 1.
     */
    public CEA608ToTimedTextSingleFieldConverter(CEAToTimedTextConverter converter, short field) {
        super();

        this.converter = converter;

        this.field = field;

        // create our memory for both channels
        this.displayMemories = new CEA608DisplayMemory[2];
        displayMemories[0] = new CEA608DisplayMemory((short) 0, this);
        displayMemories[1] = new CEA608DisplayMemory((short) 1, this);

        // The buffer memories are separate objects from the display memories; handleControlCodeEOC
        // exchanges entries between the two arrays, so over time a memory object can move from one
        // array to the other.
        this.bufferMemories = new CEA608DisplayMemory[2];
        bufferMemories[0] = new CEA608DisplayMemory((short) 0, this);
        bufferMemories[1] = new CEA608DisplayMemory((short) 1, this);
    }

    /**
     * When false, packets are still classified, modes still change and payload is still collected,
     * but completed commands are not queued to pendingXDSCommands and XDS debug output is
     * suppressed.
     */
    public void setXDSParsingEnabled(boolean xdsParsingEnabled) {
        this.xdsParsingEnabled = xdsParsingEnabled;
    }

    public boolean isXDSParsingEnabled() {
        return this.xdsParsingEnabled;
    }

    public boolean isDebugVerboseParsing() {
        return debugVerboseParsing;
    }

    /**
     * Enables or disables the logging of parsing.
     * 
     * @param debugVerboseParsing
     */
    public void setDebugVerboseParsing(boolean debugVerboseParsing) {
        // When true, each parsed command and the decision taken for it are written through
        // logDebug at info level.
        this.debugVerboseParsing = debugVerboseParsing;
    }

    public boolean isSkipParityWarnings() {
        return skipParityWarnings;
    }

    /**
     * When true, verifyParity accepts every command, so pairs with bad parity are decoded as if
     * they were valid and no parity warning is raised.
     */
    public void setSkipParityWarnings(boolean skipParityWarnings) {
        this.skipParityWarnings = skipParityWarnings;
    }

    /**
     * Every command in the widget shares the widget's start time as currentTime. When
     * currentStartTime is -1, which EOC sets after emitting, this time also becomes the start of
     * the next caption; commands of the other field are skipped.
     */
    public void processNext(TimedTextCEA widget) {

        currentTime = widget.getStartTime();
        if (currentStartTime == -1) {
            currentStartTime = currentTime;
        }


        for (CEACommand command : widget.ccCommands) {
            if (command.field == field) {
                parseCommand(command);
            }
        }
    }

    /**
     * Handles being stopped.
     */
    public void flush() {
        // In roll-up or direct mode text lives in bufferMemories, so each channel that still holds
        // characters is emitted through flushChannel with the range currentStartTime to
        // currentTime.
        if (isRollUpOrDirectMode()) {

            if (bufferMemories[0] != null && bufferMemories[0].hasCharacters()) {
                flushChannel((short) 0);
            }
            if (bufferMemories[1] != null && bufferMemories[1].hasCharacters()) {
                flushChannel((short) 1);
            }

        } else {
            // Otherwise an end-of-caption command built from CONTROLCODES_EOC is run through
            // handleControlCodeEOC for each channel whose display memory holds characters. That
            // emits an entry only when the mode is already STATE_1; because EOC leaves the mode at
            // STATE_1, the second channel's EOC emits as well.
            if (displayMemories[0] != null && displayMemories[0].hasCharacters()) {
                handleControlCodeEOC(new CEACommand(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
            }

            if (displayMemories[1] != null && displayMemories[1].hasCharacters()) {
                handleControlCodeEOC(new CEACommand(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
            }
        }

        // Raw bytes that were not attached to an emitted entry are discarded here, so they cannot
        // be attached to a caption built after the flush.
        pendingBytes.clear();
    }

    /**
     * Checks to see if there are captions that need to be processed by the user.
     * 
     * @return true if there are pending captions
     */
    public boolean hasPendingCaption() {
        if (pendingCaptions == null) {
            return false;
        }

        // Reads the list under the same lock that addPendingCaption and getPendingCaptions take.
        synchronized (pendingCaptions) {
            return !pendingCaptions.isEmpty();
        }
    }

    /**
     * Gets the list of all pending regions/captions for this transcoder channel.
     * 
     * @return an empty list if none are pending, otherwise the full list of regions for flushing
     */
    public ArrayList<TimedTextEntry> getPendingCaptions() {
        // Copies and clears the list inside one locked block, so an entry added by a concurrent
        // addPendingCaption either appears in this result or stays queued for the next call.
        ArrayList<TimedTextEntry> ret = new ArrayList<TimedTextEntry>();
        if (hasPendingCaption()) {
            synchronized (pendingCaptions) {
                ret.addAll(pendingCaptions);
                pendingCaptions.clear();
            }
        }
        // The caller receives a new list it owns; it is empty when nothing was pending.
        return ret;
    }

    /**
     * Checks to see if there are any xds commands ready to be used.
     * 
     * @return true if there is XDS data that is completed and ready for use
     */
    public boolean hasPendingXDSData() {
        if (pendingXDSCommands == null) {
            return false;
        }

        synchronized (pendingXDSCommands) {
            return !pendingXDSCommands.isEmpty();
        }
    }

    /**
     * Get the pending xds data that is completed and ready for use.
     * 
     * @return empty array if no pending xds commands, otherwise list of commands ready to be used.
     */
    public ArrayList<XDSCommand> getPendingXDSData() {
        // Copies and clears the queued XDS commands inside one locked block; the result is a new
        // list, empty when nothing is queued.
        ArrayList<XDSCommand> ret = new ArrayList<XDSCommand>();
        if (hasPendingXDSData()) {
            synchronized (pendingXDSCommands) {
                ret.addAll(pendingXDSCommands);
                pendingXDSCommands.clear();
            }
        }
        return ret;
    }

    /**
     * Parses the given cc command.
     * 
     * Returns false only if the parity check fails.
     */
    protected boolean parseCommand(CEACommand command) {
        // Gets the raw bytes
        short rawbytes = command.command;

        // Attempt to validate the raw bytes
        if (!verifyParity(command)) {
            // A pair that fails parity is dropped before its bytes reach pendingBytes;
            // verifyParity has already reported it, and the false result is the only way this
            // method returns false.
            return false;
        }

        // Gets the high byte ( w/o parity )
        byte highByte = (byte) ((rawbytes & 0x7f00) >> 8);

        // Gets the low byte ( w/o parity )
        byte lowByte = (byte) (rawbytes & 0x7f);

        // add pending bytes for ancillary block
        pendingBytes.add(highByte);
        // Masking with 0x7f00 and 0x7f strips both parity bits, so a raw 0x942C yields high 0x14
        // and low 0x2C. These stripped bytes, not the raw ones, are what pendingBytes carries into
        // the next emitted entry.
        pendingBytes.add(lowByte);

        // Field of the command.
        short channel = command.field;

        // Lowest XDS byte, need to handle parsing of the NUL byte for padding when doing XDS.
        if (isXdsControlPair(highByte, lowByte)) {
            // High bytes 0x01 to 0x0F are XDS packet codes; this test runs before the control-code
            // and STATE_8 tests, so a new XDS code is recognised even while a packet is open.
            if (parseXDSControlCode(command)) {
                return true;
            }

            // When the XDS parser does not accept the pair, a parser warning formatted with the
            // command is reported, and the pair still counts as consumed.
            int replace = CommandInterfaceRequestEncoder$1.replace();
            notifyParserWarning(String.format(CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0
                    ? "" : CommandInterfaceRequestEncoder$1.replace("", 97),
                    19 * 47), command));
            return true;
        }

        // Control code, means always 2 bytes and is supported by all 4 channels
        if (isControlCode(highByte)) {
            // Control codes are transmitted twice in a row, so a pair equal to lastCommand is
            // ignored and lastCommand is cleared. With 0x942C arriving three times, the first and
            // third are acted on and the second is skipped. Each control code that is acted on
            // also sets ccChannel, which selects the memory that later characters, tabs and
            // backspaces go to.
            if (rawbytes == lastCommand) {
                // Clearing lastCommand means only one copy is discarded, so a third identical pair
                // is treated as new.
                lastCommand = 0x0;

                // this is a dupe send, so ignore
                return true;
            }

            // Sets the channel depending upon value of highByte.

            ccChannel = command.getCCChannel();

            // Sets the last command now that we confirmed we have a new control code.
            lastCommand = rawbytes;

            // Miscellaneous control codes
            if (parseMiscControl(command)) {
                // The parsers run in a fixed order and the first that returns true wins; the
                // miscellaneous codes come first, so high 0x14 with low 0x2C reaches
                // handleControlCodeEDM before any other parser sees it.
                return true;
            }

            // Preamble codes, code to beginning of text in row.
            if (parsePreambleControl(command)) {
                return true;
            }

            // Midrow style change codes.
            if (parseMidrowControl(command)) {
                // parseMidrowControl claims high 0x11 or 0x19 with low 0x20 to 0x2F, so
                // parseExtendedCharacterControl, which also matches those high bytes, only
                // receives the 0x11 and 0x19 pairs that every earlier parser rejected.
                return true;
            }

            // Extended character sets.
            if (parseExtendedCharacterControl(command)) {
                return true;
            }

            // Norpak commands.
            if (parseNorpakControl(command)) {
                return true;
            }

            // Tests standard control codes.
            if (parseControlCode(command)) {
                // parseControlCode compares whole pairs against the background and
                // black-foreground tables and is the last parser tried.
                return true;
            }

            // No parsing methods matched this command.
            handleUnhandledCommand(command);
            // A control code that no parser accepted is reported through handleUnhandledCommand,
            // but it still counts as consumed, so parsing returns true.
            return true;
        }

        // State 8 means we're parsing XDS data
        if (mode == STATE_8) {
            // While an XDS packet is open, every non-control pair is payload rather than caption
            // text, including 0x00 0x00 pairs, whose zero bytes appendXdsBytes leaves out.
            appendXdsBytes(command, highByte, lowByte);
            return true;
        }

        // NULL pad request, requesting to add an additional frame to timeline
        if (highByte == 0 && lowByte == 0) {
            // Outside XDS a pair of two null bytes is padding; returning here leaves lastCommand
            // unchanged, so a control code repeated across padding is still discarded as a
            // duplicate.
            handleExtendedNullPadding(command);
            return true;
        }

        // A character pair ends any run of repeated control codes, so the same control code
        // arriving after text is acted on again.
        this.lastCommand = 0x0;

        // Both bytes are converted and, in caption modes, drawn; the drawing happens inside
        // getPrintableCharacter through handleCharacter, and this call only adds debug output on
        // top.
        logCharacterPair(command, highByte, lowByte);

        return true;
    }

    /**
     * Handles drawing characters onto the display.
     * 
     * @param command
     * @param highByte
     * @param lowByte
     */
    private final void logCharacterPair(CEACommand command, byte highByte, byte lowByte) {

        Character charHigh = null, charLow = null;

        // The high byte is handled before the low byte, which keeps the characters in transmission
        // order on the display.
        if (!isReservedByte(highByte)) {
            charHigh = getPrintableCharacter(command, highByte);
        }

        // The low byte is always handled, even when the high byte produced no character; for
        // example a pair 0x00 0x41 draws only the low character.
        charLow = getPrintableCharacter(command, lowByte);

        // Debug output shows both stripped bytes and the resulting characters, with EMPTY printed
        // for a byte that produced no character.
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, String.format(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0
                    ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 120), 41 * 17),
                    highByte, lowByte, charHigh == null ? EMPTY : charHigh,
                    charLow == null ? EMPTY : charLow));
        }
    }

    private final void appendXdsBytes(CEACommand command, byte highByte, byte lowByte) {
        // Payload is logged only when both verbose parsing and XDS parsing are enabled.
        if (debugVerboseParsing && xdsParsingEnabled) {
            int i = 949 / 189;
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            logDebug(command, String.format(LiveStreamRecorderBase$1.regionMatches(i,
                    regionMatches * 3 % regionMatches != 0
                    ? LiveStreamRecorderBase$1.regionMatches(41, "") : ""),
                    highByte, lowByte));
        }

        // Payload is dropped when no packet is open; this happens in STATE_8 after an end code has
        // cleared currentXDSCommand and restored a saved mode that was itself STATE_8.
        if (currentXDSCommand == null) {
            return;
        }

        // Append high byte if not null
        if (highByte != 0) {
            currentXDSCommand.add(highByte);
        }

        if (lowByte != 0) {
            currentXDSCommand.add(lowByte);
        }
    }


    private final Character getPrintableCharacter(CEACommand command, byte b) {
        // convert from signed to unsigned int
        int i = ((int) b) & 0xFF;

        // if below 0x20 then not printable character 0-31
        if (i < 32) {
            // Codes 0 to 31 are not printable text and produce no character; nothing is drawn for
            // them.
            return null;
        }
        // If the char > 127 then not supported
        else if (i > 127) {
            return null;
        }

        // handleCharacter both converts the byte and, in caption modes, draws it, so this method
        // changes the display memories as a side effect.
        return handleCharacter(command, b);
    }

    private final boolean isReservedByte(byte b) {
        return false;
    }

    /**
     * Handles parsing XDS control codes.
     */
    protected boolean parseXDSControlCode(CEACommand command) {

        // Returns false only when a ParseException escapes, which makes parseCommand report a
        // parser warning for the pair.
        try {
            // Gets bytes without parity bit
            byte high = command.getHighByteNoParity();
            byte low = command.getLowByteNoParity();

            // NULL characters should be ignored
            if (high == 0x0 && low == 0x0) {
                handleExtendedNullPadding(command);
                return true;
            }

            // Every other pair is classified by handleXDSData as the start, continuation or end of
            // a packet.
            handleXDSData(command, high, low);

            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    protected boolean parseNorpakControl(CEACommand command) {
        try {
            // Masking with 0x77 clears bit 3, so the second channel's 0x1F folds onto 0x17 and
            // both channels pass the same test; low bytes 0x24 to 0x2A are accepted.
            byte highByte = (byte) (command.getHighByteNoParity() & 0x77);
            byte lowByte = command.getLowByteNoParity();

            if (highByte == 0x17 && lowByte >= 0x24 && lowByte <= 0x2A) {
                handleNorpakCommand(command);
                return true;
            }
            return false;
        } catch (ParseException e) {
            return false;
        }

    }

    protected boolean parseExtendedCharacterControl(CEACommand command) {

        try {
            // The same 0x77 mask folds 0x19, 0x1A and 0x1B onto 0x11, 0x12 and 0x13, so the
            // extended-character pairs of both channels match.
            byte highByte = (byte) (command.getHighByteNoParity() & 0x77);
            byte lowByte = command.getLowByteNoParity();

            // No range check is made on the low byte, so every pair with these high bytes that
            // reaches this parser is consumed, even when handleExtendedCharacter finds no
            // character for it.
            if (highByte == 0x11 || highByte == 0x12 || highByte == 0x13) {
                handleExtendedCharacter(command, lowByte);
                return true;
            }
            return false;

        } catch (ParseException e) {
            return false;
        }
    }

    protected boolean parseMidrowControl(CEACommand command) {

        boolean retval = false;


        // Unlike the Norpak and extended-character parsers, no mask is applied here: 0x11 and 0x19
        // are tested directly as the two channels' forms.
        byte highByte = command.getHighByteNoParity();
        byte low = command.getLowByteNoParity();

        if (highByte == 0x11 || highByte == 0x19) {
            // Low bytes 0x20 to 0x2D alternate between a plain colour and the same colour with the
            // second flag of handleForegroundControl set; 0x2E sets the third flag with the
            // default colour and 0x2F sets both. Colours are packed ARGB values with alpha in the
            // top byte, for example -16711936 is 0xFF00FF00, opaque green.
            if (low >= 0x20 && low <= 0x2f) {

                String m = "";

                switch (low) {
                // white
                case 0x20: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyForegroundControl(command, -1L, false, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0
                            ? CommandInterfaceRequestEncoder$1.replace("", 63) : "", 13 - -16));
                    retval = true;
                    break;
                }
                // white underline
                case 0x21: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyForegroundControl(command, -1L, true, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0
                            ? "" : CommandInterfaceRequestEncoder$1.replace("", 40), 55 + 21));
                    retval = true;
                    break;
                }
                // foreground green
                case 0x22: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    // -16711936 is 0xFF00FF00: full alpha, zero red, full green and zero blue.
                    applyForegroundControl(command, -16711936L, false, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
                            ? CommandInterfaceRequestEncoder$1.replace("", 94) : "", 1503 / 233));
                    retval = true;
                    break;
                }
                // green underline
                case 0x23: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyForegroundControl(command, -16711936L, true, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0
                            ? "" : CommandInterfaceRequestEncoder$1.replace("", 29), 55 - -55));
                    retval = true;
                    break;
                }
                // foreground blue
                case 0x24: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    // -16776961 is 0xFF0000FF, opaque blue.
                    applyForegroundControl(command, -16776961L, false, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0
                            ? "" : LiveStreamRecorderBase$1.regionMatches(11, ""), 93 + 28));
                    retval = true;
                    break;
                }
                // blue underline
                case 0x25: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyForegroundControl(command, -16776961L, true, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0
                            ? "" : CommandInterfaceRequestEncoder$1.replace("", 19), 106 + 63));
                    retval = true;
                    break;
                }
                // foreground cyan
                case 0x26: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    // -16711681 is 0xFF00FFFF, opaque cyan.
                    applyForegroundControl(command, -16711681L, false, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0
                            ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""), 374 / 78));
                    retval = true;
                    break;
                }
                // cyan underline
                case 0x27: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyForegroundControl(command, -16711681L, true, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0
                            ? "" : CommandInterfaceRequestEncoder$1.replace("", 95), 1000 / 199));
                    retval = true;
                    break;
                }
                // foreground red
                case 0x28: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    // -65536 is 0xFFFF0000, opaque red.
                    applyForegroundControl(command, -65536L, false, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                            ? CommandInterfaceRequestEncoder$1.replace("", 51) : "", 17 * 33));
                    retval = true;
                    break;
                }
                // red underline
                case 0x29: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyForegroundControl(command, -65536L, true, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0
                            ? CommandInterfaceRequestEncoder$1.replace("", 48) : "", 36 - 54));
                    retval = true;
                    break;
                }
                // foreground yellow
                case 0x2A: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    // -256 is 0xFFFFFF00, opaque yellow.
                    applyForegroundControl(command, -256L, false, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0
                            ? "" : CommandInterfaceRequestEncoder$1.replace("", 121), -26 - -54));
                    retval = true;
                    break;
                }
                // yellow underline
                case 0x2B: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyForegroundControl(command, -256L, true, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0
                            ? "" : CommandInterfaceRequestEncoder$1.replace("", 35), 485 / 71));
                    retval = true;
                    break;
                }
                // foreground magenta
                case 0x2C: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    // -65281 is 0xFFFF00FF, opaque magenta.
                    applyForegroundControl(command, -65281L, false, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0
                            ? CommandInterfaceRequestEncoder$1.replace("", 114) : "", -47 - -40));
                    retval = true;
                    break;
                }
                // magenta underline
                case 0x2D: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyForegroundControl(command, -65281L, true, false,
                            CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                            ? CommandInterfaceRequestEncoder$1.replace("", 41) : "", -42 - -56));
                    retval = true;
                    break;
                }
                // white italics
                case 0x2E: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    // applyDefaultForegroundControl fixes the colour at -1, 0xFFFFFFFF, and passes
                    // its two booleans through as the second and third flags.
                    applyDefaultForegroundControl(command, false, true,
                            CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0
                            ? "" : LiveStreamRecorderBase$1.regionMatches(120, ""), 61 * 59));
                    retval = true;
                    break;
                }
                // white italics underline
                case 0x2F: {
                    int replace = CommandInterfaceRequestEncoder$1.replace();
                    applyDefaultForegroundControl(command, true, true,
                            CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                            ? CommandInterfaceRequestEncoder$1.replace("", 34) : "", -8 - -50));
                    retval = true;
                    break;
                }
                }

            }
        }

        // retval stays false for any other pair, letting the remaining parsers try it.
        return retval;
    }

    /**
     * The second and third arguments go unchanged into the second and third flag positions of
     * handleForegroundControl. The memory used is always displayMemories on the command's own
     * channel, even in roll-up and direct modes, where characters are drawn into bufferMemories.
     */
    private final void applyForegroundControl(CEACommand command, long color, boolean i, boolean underline, String m) {
        int replace = CommandInterfaceRequestEncoder$1.replace();
        // The message is built from m and the colour on every call, but it is only logged when
        // verbose parsing is on.
        m = String.format(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                ? CommandInterfaceRequestEncoder$1.replace("", 26) : "", 1393 / 230), m, color);
        if (debugVerboseParsing) {
            logDebug(command, m);
        }

        int ch = command.getCCChannel();
        displayMemories[ch].handleForegroundControl(color, i, underline);
    }

    /**
     * Same target and flag order as applyForegroundControl, with the colour fixed at -1,
     * 0xFFFFFFFF, opaque white.
     */
    private final void applyDefaultForegroundControl(CEACommand command, boolean i, boolean underline, String m) {
        if (debugVerboseParsing) {
            logDebug(command, m);
        }

        int ch = command.getCCChannel();
        displayMemories[ch].handleForegroundControl(-1L, i, underline);
    }

    protected boolean parseMiscControl(CEACommand command) {
        try {
            // uses high bytes 0x14, 0x15, 0x17, 0x1c, 0x1d and 0x1f
            // get the high byte without the parity
            byte highByte = command.getHighByteNoParity();

            byte low = command.getLowByteNoParity();

            // 0x14 = 0001 0100 20
            // 0x15 = 0001 0101 21
            // 0x1c = 0001 1100 28
            // 0x1d = 0001 1101 29
            if (highByte == 0x14 || highByte == 0x15 || highByte == 0x1c || highByte == 0x1d) {
                // The high byte is not masked: 0x14 and 0x15 belong to one channel and 0x1C and
                // 0x1D to the other. Each low byte from 0x20 to 0x2F maps to exactly one handler,
                // so every pair in this block is consumed here.
                if (low >= 0x20 && low <= 0x2F) {
                    switch (low) {
                    case 0x20: {
                        handleControlCodeRCL(command);
                        return true;
                    }
                    case 0x21: {
                        handleControlCodeBS(command);
                        return true;
                    }
                    case 0x22: {
                        handleControlCodeAOF(command);
                        return true;
                    }
                    case 0x23: {
                        handleControlCodeAON(command);
                        return true;
                    }
                    case 0x24: {
                        handleControlCodeDER(command);
                        return true;
                    }
                    case 0x25: {
                        handleControlCodeRU2(command);
                        return true;
                    }
                    case 0x26: {
                        handleControlCodeRU3(command);
                        return true;
                    }
                    case 0x27: {
                        handleControlCodeRU4(command);
                        return true;
                    }
                    case 0x28: {
                        handleControlCodeFON(command);
                        return true;
                    }
                    case 0x29: {
                        handleControlCodeRDC(command);
                        return true;
                    }
                    case 0x2A: {
                        handleControlCodeTR(command);
                        return true;
                    }
                    case 0x2B: {
                        handleControlCodeRTD(command);
                        return true;
                    }
                    case 0x2C: {
                        handleControlCodeEDM(command);
                        return true;
                    }
                    case 0x2D: {
                        handleControlCodeCR(command);
                        return true;
                    }
                    case 0x2E: {
                        handleControlCodeENM(command);
                        return true;
                    }
                    case 0x2F: {
                        handleControlCodeEOC(command);
                        return true;
                    }
                    }
                }
            }

            // 0x17 = 0001 0111 23
            // 0x1f = 0001 1111 31
            if (highByte == 0x17 || highByte == 0x1f) {
                // Tab offsets use high 0x17 or 0x1F with low 0x21, 0x22 or 0x23 for offsets 1, 2
                // and 3; other low bytes fall through, so the Norpak parser can later claim 0x24
                // to 0x2A.
                if (low >= 0x21 && low <= 0x23) {
                    switch (low) {
                    case 0x21: {
                        handleControlCodeTO1(command);
                        return true;
                    }
                    case 0x22: {
                        handleControlCodeTO2(command);
                        return true;
                    }
                    case 0x23: {
                        handleControlCodeTO3(command);
                        return true;
                    }
                    }
                }
            }
            // false lets parseCommand continue with parsePreambleControl.
            return false;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Verifies the parity bit of the cc command and logs any errors.
     * 
     * @param command
     * @return true if the parity is valid or the check is skipped
     */
    protected boolean verifyParity(CEACommand command) {
        short fld = command.field;
        // mode 7 and mode 8 data skip parity checks
        if ((fld <= 1 && mode == STATE_7) || (fld <= 1 && mode == STATE_8) || skipParityWarnings) {
            return true;
        }

        // checkParity receives the raw command, parity bits included.
        boolean ret = ClosedCaptionCEA608Utils.checkParity(command.command);

        if (!ret) {
            // The warning is forwarded only while warningNotified is false, so a burst of bad
            // pairs yields one report until the next mode change clears the flag.
            int replace = CommandInterfaceRequestEncoder$1.replace();
            notifyParserWarning(String.format(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 97) : "", 48 - -33), command));
        }

        return ret;
    }

    /**
     * Appends under the list's lock and moves currentStartTime to currentTime, so the next caption
     * starts where this one was emitted; handleControlCodeEOC sets it back to -1 afterwards.
     */
    private final void addPendingCaption(TimedTextEntry ttw) {
        synchronized (pendingCaptions) {
            pendingCaptions.add(ttw);
        }
        this.currentStartTime = currentTime;
    }

    /**
     * Handles parsing of standard single frame control codes such as background and foreground attributes.
     */
    protected boolean parseControlCode(CEACommand command) {
        boolean retval = false;

        // Gets the raw bytes w/o parity
        short rawbytes = command.getCommandNoParity();
        byte h = command.getHighByteNoParity();
        command.getLowByteNoParity();

        // bit 3 of the high byte selects the channel
        int channelIndex = 0;

        // Bit 3 of the high byte selects which entry of each CONTROLCODES table is compared: 0x17
        // gives index 0 and 0x1F gives index 1.
        if ((h & 0x08) == 0x08) {
            channelIndex = 1;
        }

        int replace = CommandInterfaceRequestEncoder$1.replace();
        CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
                ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 335 / 88);

        // Each background code is compared as a whole parity-free pair against the table entry for
        // this channel; the matching colour is an ARGB int with alpha in the top byte.
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[channelIndex]) {
            // white opaque background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -1, CommandInterfaceRequestEncoder$1.replace(check * 3 % check != 0
                    ? LiveStreamRecorderBase$1.regionMatches(39, "") : "", 200 / 46));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[channelIndex]) {
            // white semi-transparent background
            int check = CommandInterfaceRequestEncoder$1.replace();
            // -1996488705 is 0x88FFFFFF: the same white as opaque 0xFFFFFFFF but with alpha 0x88,
            // which makes it semi-transparent; the other semi-transparent codes below use the same
            // 0x88 alpha.
            handleBackgroundControlCode(command, -1996488705, CommandInterfaceRequestEncoder$1.replace(check * 3 % check != 0
                    ? LiveStreamRecorderBase$1.regionMatches(60, "") : "", 105 - 25));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[channelIndex]) {
            // green opaque background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -16711936, CommandInterfaceRequestEncoder$1.replace(check * 2 % check == 0
                    ? "" : CommandInterfaceRequestEncoder$1.replace("", 84), 51 * 39));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[channelIndex]) {
            // green semi-transparent background
            int check = CommandInterfaceRequestEncoder$1.replace();
            // -2013200640 is 0x8800FF00, semi-transparent green.
            handleBackgroundControlCode(command, -2013200640, CommandInterfaceRequestEncoder$1.replace(check * 2 % check != 0
                    ? LiveStreamRecorderBase$1.regionMatches(6, "") : "", 51 + 83));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[channelIndex]) {
            // blue opaque background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -16776961, CommandInterfaceRequestEncoder$1.replace(check * 5 % check != 0
                    ? LiveStreamRecorderBase$1.regionMatches(7, "") : "", 1160 / 245));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[channelIndex]) {
            // blue semi-transparent background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -2013265665, CommandInterfaceRequestEncoder$1.replace(check * 3 % check != 0
                    ? LiveStreamRecorderBase$1.regionMatches(76, "") : "", 63 * 19));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[channelIndex]) {
            // cyan opaque background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -16711681, CommandInterfaceRequestEncoder$1.replace(check * 5 % check == 0
                    ? "" : LiveStreamRecorderBase$1.regionMatches(63, ""), 5 - -1));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[channelIndex]) {
            // cyan semi-transparent background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -2013200385, CommandInterfaceRequestEncoder$1.replace(check * 3 % check == 0
                    ? "" : CommandInterfaceRequestEncoder$1.replace("", 126), 9 - -55));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[channelIndex]) {
            // red opaque background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -65536, CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0
                    ? "" : LiveStreamRecorderBase$1.regionMatches(29, ""), 67 + 65));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[channelIndex]) {
            // red semi-transparent background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -1996554240, CommandInterfaceRequestEncoder$1.replace(check * 3 % check == 0
                    ? "" : LiveStreamRecorderBase$1.regionMatches(84, ""), 28 + 85));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[channelIndex]) {
            // yellow opaque background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -256, CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0
                    ? "" : CommandInterfaceRequestEncoder$1.replace("", 48), 328 / 91));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[channelIndex]) {
            // yellow semi-transparent background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -1996488960, CommandInterfaceRequestEncoder$1.replace(check * 2 % check != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 115) : "", 29 * 21));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[channelIndex]) {
            // magenta opaque background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -65281, CommandInterfaceRequestEncoder$1.replace(check * 4 % check == 0
                    ? "" : CommandInterfaceRequestEncoder$1.replace("", 53), 40 + 29));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[channelIndex]) {
            // magenta semi-transparent background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -1996553985, CommandInterfaceRequestEncoder$1.replace(check * 4 % check != 0
                    ? LiveStreamRecorderBase$1.regionMatches(102, "") : "", 57 * 55));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[channelIndex]) {
            // black opaque background
            int check = CommandInterfaceRequestEncoder$1.replace();
            handleBackgroundControlCode(command, -16777216, CommandInterfaceRequestEncoder$1.replace(check * 3 % check != 0
                    ? LiveStreamRecorderBase$1.regionMatches(18, "") : "", 633 / 157));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channelIndex]) {
            // Black background semi-transparent
            int check = CommandInterfaceRequestEncoder$1.replace();
            // -2013265920 is 0x88000000, semi-transparent black, against 0xFF000000 for the opaque
            // form above.
            handleBackgroundControlCode(command, -2013265920, CommandInterfaceRequestEncoder$1.replace(check * 5 % check == 0
                    ? "" : LiveStreamRecorderBase$1.regionMatches(87, ""), 17 * 43));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_BT[channelIndex]) {
            // transparent background
            int check = CommandInterfaceRequestEncoder$1.replace();
            // 16777215 is 0x00FFFFFF; its zero alpha byte makes the background fully transparent.
            handleBackgroundControlCode(command, 16777215, CommandInterfaceRequestEncoder$1.replace(check * 5 % check == 0
                    ? "" : LiveStreamRecorderBase$1.regionMatches(7, ""), 37 * 35));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_FA[channelIndex]) {
            // black foreground
            int check = CommandInterfaceRequestEncoder$1.replace();
            // Black foreground is passed to handleForegroundControl with the second and third
            // flags false.
            applyForegroundStyle(command, -16777216L, false, CommandInterfaceRequestEncoder$1.replace(check * 2 % check == 0
                    ? "" : LiveStreamRecorderBase$1.regionMatches(84, ""), -6 + 35));
            retval = true;
            return retval;
        }
        if (rawbytes == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[channelIndex]) {
            // black foreground, underlined
            int check = CommandInterfaceRequestEncoder$1.replace();
            applyForegroundStyle(command, -16777216L, true, CommandInterfaceRequestEncoder$1.replace(check * 3 % check == 0
                    ? "" : CommandInterfaceRequestEncoder$1.replace("", 92), 11 + 52));
            // For the underlined form applyForegroundStyle sets the second flag, and
            // handleControlCodeFAU then logs its own message and makes the same
            // handleForegroundControl call with the same arguments.
            handleControlCodeFAU(command);
            int afterCheck = CommandInterfaceRequestEncoder$1.replace();
            CommandInterfaceRequestEncoder$1.replace(afterCheck * 5 % afterCheck == 0
                    ? "" : CommandInterfaceRequestEncoder$1.replace("", 82), 8 - -46);
            retval = true;
            return retval;
        }
        // all other codes are not supported or handled yet
        else {
            // Clearing lastCommand means the second copy of an unsupported code is not discarded
            // as a duplicate; it reaches handleUnhandledCommand again.
            lastCommand = 0;
            retval = false;
            return retval;
        }
    }

    /**
     * Handles preamble address codes.
     */
    protected boolean parsePreambleControl(CEACommand command) {
        try {
            // Gets the preamble address code
            PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(command);

            // A null result means the pair is not a preamble address code, and parsing continues
            // with parseMidrowControl.
            if (pac == null) {
                return false;
            }

            // Handles the preamble control request
            handlePreambleControl(command, pac);

            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Returns true if the high byte is a control code
     * 
     * @param b
     * @return
     */
    private final boolean isControlCode(byte b) {

        try {
            // Because parseCommand strips the parity bit first, the byte lies between 0 and 0x7F,
            // and this range covers the control codes of both channels, 0x10 to 0x17 and 0x18 to
            // 0x1F.
            if (b >= 0x10 && b <= 0x1f) {
                return true;
            }
            return false;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * returns true if the high byte is an xds code
     * 
     * @param high
     * @param low
     * @return
     */
    private final boolean isXdsControlPair(byte high, byte low) {

        try {
            // Only the high byte decides; the low byte is not examined.
            if (high >= 0x01 && high <= 0x0f) {
                return true;
            }
            return false;
        } catch (ParseException e) {
            return false;
        }
    }

    protected void handleUnhandledCommand(CEACommand command) {
        int i = 624 / 187;
        int regionMatches = LiveStreamRecorderBase$1.regionMatches();
        // Reported as an error through notifyParserError, which shares the warningNotified gate
        // with warnings, so it is suppressed when a warning was already sent in the current mode.
        notifyParserError(String.format(LiveStreamRecorderBase$1.regionMatches(i,
                regionMatches * 5 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 93)
                : ""), command));
    }

    /**
     * Called for null padding pairs; it has no effect here, and as a protected method it can be
     * overridden by a subclass.
     */
    protected void handleExtendedNullPadding(CEACommand command) {

    }

    protected void handleControlCodeFAU(CEACommand command) {
        int regionMatches = LiveStreamRecorderBase$1.regionMatches();
        String m = LiveStreamRecorderBase$1.regionMatches(53 - 50,
                regionMatches * 3 % regionMatches == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(40, ""));
        if (debugVerboseParsing) {
            logDebug(command, m);
        }

        // Applies black with the second flag set to the display memory of the command's own
        // channel.
        short ch = command.getCCChannel();
        displayMemories[ch].handleForegroundControl(-16777216L, true, false);
    }

    protected void handleBackgroundControlCode(CEACommand command, int value, String message) {
        int replace = CommandInterfaceRequestEncoder$1.replace();
        message = String.format(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0
                ? CommandInterfaceRequestEncoder$1.replace("", 60) : "", 473 / 99), message, value);
        if (debugVerboseParsing) {
            logDebug(command, message);
        }
        int ch = command.getCCChannel();
        // The background value goes to the display memory of the command's own channel in every
        // mode.
        displayMemories[ch].handleBackgroundControl(value);
    }

    private final void applyForegroundStyle(CEACommand command, long color, boolean underlined, String message) {
        int regionMatches = LiveStreamRecorderBase$1.regionMatches();
        message = String.format(LiveStreamRecorderBase$1.regionMatches(-63 - 13,
                regionMatches * 4 % regionMatches == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(45, "")), message, color);
        if (debugVerboseParsing) {
            logDebug(command, message);
        }

        int ch = command.getCCChannel();
        // The underlined argument goes into the second flag position of handleForegroundControl
        // and the third is always false.
        displayMemories[ch].handleForegroundControl(color, underlined, false);
    }

    protected void handleControlCodeTO3(CEACommand command) {
        if (debugVerboseParsing) {
            int i = 749 / 123;
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            logDebug(command, LiveStreamRecorderBase$1.regionMatches(i,
                    regionMatches * 4 % regionMatches == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(18, "")));
        }
        // Offsets go through handleTab2, which applies them to whichever memory currently receives
        // text.
        handleTab2(command, 0x3);
    }

    protected void handleControlCodeTO2(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(68, ""), 686 / 118));
        }
        handleTab2(command, 0x2);
    }

    protected void handleControlCodeTO1(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
                    ? LiveStreamRecorderBase$1.regionMatches(66, "") : "", 53 * 17));
        }
        handleTab2(command, 0x1);
    }

    protected void handleControlCodeEOC(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 49), 64 + 19));
        }

        short channel = command.getCCChannel();

        // flush if we're rolling up
        if (isRollUpOrDirectMode()) {
            // In roll-up or direct mode the buffer is emitted before the swap below, so
            // flushChannel reads the roll-up text rather than the memory swapped in from the
            // display slot.
            flushChannel(command.getCCChannel());
        }

        // swap the display with the back buffer
        CEA608DisplayMemory dm = displayMemories[channel];
        // The two entries are exchanged, not copied: afterwards bufferMemories[channel] holds the
        // memory that pop-on text was drawn into, and displayMemories[channel] receives the former
        // buffer for the next caption.
        displayMemories[channel] = bufferMemories[channel];
        bufferMemories[channel] = dm;

        // if pop on mode then
        if (mode == STATE_1) {

            // set the caption
            String caption = bufferMemories[channel].getCaption();
            // A memory with no caption still produces an entry, with EMPTY as its text.
            if (caption == null) {
                caption = EMPTY;
            }

            // Start and end are both currentTime, so entries emitted here have zero duration; they
            // carry the pending raw bytes, which are then cleared.
            TimedTextEntry ret = new TimedTextEntry(currentTime, currentTime, caption, TimedTextEntry.BinaryType.CEA608, toByteArray(pendingBytes));
            pendingBytes.clear();
            
            // A bound of -1 means the memory reports no value, and the property is then left out
            // of the entry; the same rule applies to the other three bounds.
            if (bufferMemories[channel].getMinRow() != -1) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                ret.getProperties().put(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                        ? LiveStreamRecorderBase$1.regionMatches(74, "") : "", 5 * 51),
                        bufferMemories[channel].getMinRow());
            }

            if (bufferMemories[channel].getMaxRow() != -1) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                ret.getProperties().put(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? ""
                        : LiveStreamRecorderBase$1.regionMatches(84, ""), 40 - 24),
                        bufferMemories[channel].getMaxRow());
            }

            if (bufferMemories[channel].getMinColumn() != -1) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                ret.getProperties().put(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0
                        ? LiveStreamRecorderBase$1.regionMatches(74, "") : "", 31 + 124),
                        bufferMemories[channel].getMinColumn());
            }

            if (bufferMemories[channel].getMaxColumn() != -1) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                ret.getProperties().put(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                        ? CommandInterfaceRequestEncoder$1.replace("", 60) : "", 113 + 97),
                        bufferMemories[channel].getMaxColumn());
            }

            // addPendingCaption sets currentStartTime to currentTime, but the end of this method
            // sets it to -1, so the next processNext call supplies the start of the following
            // caption.
            addPendingCaption(ret);
        }
        if (mode != STATE_1) {
            // Coming from any other mode, EOC emits nothing and only starts pop-on handling,
            // moving the display memory's cursor to row 15, column 0.
            startPopOnCaption(command);
        }

        // Whatever the incoming mode, this method leaves STATE_1 set and re-enables warnings.
        this.mode = STATE_1;
        this.warningNotified = false;
        this.currentStartTime = -1;
    }

    private final byte[] toByteArray(ArrayList<Byte> pendingBytes2) {
        // Returns null rather than an empty array when no bytes are pending, so the entries built
        // then carry null binary data.
        if (pendingBytes2 == null || pendingBytes2.size() == 0) {
            return null;
        }

        byte[] ret = new byte[pendingBytes2.size()];
        for (int i = 0; i < pendingBytes2.size(); i++) {
            // Each Byte is unboxed into the primitive array in list order.
            ret[i]= pendingBytes2.get( i);
        }
        return ret;
    }

    protected void handleControlCodeENM(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 16) : "", 5 + 17));
        }
        // Clears displayMemories, the memory that pop-on text is drawn into; the caption that EOC
        // moved into bufferMemories is left as it is.
        short channel = command.getCCChannel();

        // clear the memory being loaded
        displayMemories[channel].clearDisplay();
    }

    protected void handleControlCodeCR(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 108), 63 - 9));
        }

        short channel = command.getCCChannel();

        // A carriage return reads bufferMemories, where roll-up and direct text is drawn; in
        // pop-on mode this is the memory EOC last swapped out.
        CEA608DisplayMemory dm =  bufferMemories[channel];

        String value = dm.getCaption();
        // With no caption nothing is emitted: pendingBytes, the cursor and currentStartTime all
        // stay as they are.
        if (value == null) {
            return;
        }

        // The entry spans currentStartTime to currentTime, the time since the previous emission or
        // since the caption timing was last reset.
        TimedTextEntry ret = new TimedTextEntry(currentStartTime, currentTime, value, TimedTextEntry.BinaryType.CEA608, toByteArray(pendingBytes));
        pendingBytes.clear();

        if (dm.getMinRow() != -1) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            ret.getProperties().put(CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(1, ""), 583 / 93), dm.getMinRow());
        }

        if (dm.getMaxRow() != -1) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            ret.getProperties().put(CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 17) : "", 116 - 72), dm.getMaxRow());
        }

        if (dm.getMinColumn() != -1) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            ret.getProperties().put(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(102, ""), 53 + 2), dm.getMinColumn());
        }

        if (dm.getMaxColumn() != -1) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            ret.getProperties().put(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(4, ""), 1402 / 252), dm.getMaxColumn());
        }

        addPendingCaption(ret);

        // now clear the display
        dm.clearDisplay();

        // The memory is cleared before doCR is called, so the next entry from it holds only text
        // drawn after this carriage return.
        dm.doCR();

        this.currentStartTime = currentTime;
    }

    protected void handleControlCodeEDM(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
                    ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 1043 / 236) + mode);
        }

        short channel = command.getCCChannel();

        // Whether the buffer held text is read before anything is cleared, because both branches
        // below depend on it.
        boolean hadCharacters = bufferMemories[channel].hasCharacters();

        // for RollUp and Direct mode only
        if (isRollUpOrDirectMode()) {
            // In roll-up or direct mode a non-empty buffer is emitted through flushChannel, which
            // also clears it and restarts caption timing.
            if (hadCharacters) {
                flushChannel(command.getCCChannel());
            }
        }
        // popon
        else {
            // if we have no mode set and bufferMemory hasCharacters, and no displayMemories has
            // characters, then emit
            if (this.mode == STATE_0 || // no mode set, just emit pending
                    (this.mode == STATE_1 && hadCharacters && !displayMemories[channel].hasCharacters())) {
                // Queues a zero-length entry with EMPTY text and no binary data: always in
                // STATE_0, and in STATE_1 only when the buffer held text while the display memory
                // was empty.
                addPendingCaption(new TimedTextEntry(currentTime, currentTime, EMPTY));
            }
        }

        // The buffer is cleared in every mode, including after flushChannel has already cleared
        // it.
        bufferMemories[channel].clearDisplay();
    }

    protected void handleControlCodeRTD(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 106) : "", 17 * 47));
        }

        // Only field 1 together with ccChannel 1 selects STATE_7; every other combination selects
        // STATE_6 and homes the buffer cursor to row 0, column 0. ccChannel was set from this same
        // command in parseCommand.
        if (this.field == 1 && this.ccChannel == 1) {
            this.mode = STATE_7;
            this.warningNotified = false;
        } else {
            mode = STATE_6;
            this.warningNotified = false;
            short channel = command.getCCChannel();
            bufferMemories[channel].moveCursor(0, 0);
        }
    }

    protected void handleControlCodeTR(CEACommand command) {
        if (debugVerboseParsing) {
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            logDebug(command, LiveStreamRecorderBase$1.regionMatches(31 - -59,
                    regionMatches * 3 % regionMatches == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 3)));
        }

        // Unlike RTD, only ccChannel is tested, so channel 1 selects STATE_7 on either field.
        if (this.ccChannel == 1) {
            this.mode = STATE_7;
            this.warningNotified = false;
        } else {
            mode = STATE_6;
            this.warningNotified = false;
            short channel = command.getCCChannel();
            bufferMemories[channel].moveCursor(0, 0);
        }
    }

    protected void handleControlCodeRDC(CEACommand command) {
        if (debugVerboseParsing) {
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            logDebug(command, LiveStreamRecorderBase$1.regionMatches(33 * 59,
                    regionMatches * 3 % regionMatches != 0
                    ? LiveStreamRecorderBase$1.regionMatches(55, "") : ""));
        }
        // Pending roll-up or direct text is emitted before the switch; then the buffer cursor goes
        // to row 0, column 0 with a white foreground and an opaque black background, -16777216
        // being 0xFF000000.
        if (isRollUpOrDirectMode()) {
            flushChannel(command.getCCChannel());
        }
        this.mode = STATE_5;
        this.warningNotified = false;
        short channel = command.getCCChannel();
        bufferMemories[channel].moveCursor(0, 0);
        bufferMemories[channel].handleForegroundControl(-1L, false, false);
        bufferMemories[channel].handleBackgroundControl(-16777216);
    }

    /**
     * Emits bufferMemories[ch] as one entry spanning currentStartTime to currentTime with the
     * pending raw bytes. In every case it then restarts timing at currentTime and clears the
     * memory, so even an empty buffer moves the start time forward.
     */
    private final void flushChannel(short ch) {
        CEA608DisplayMemory dm = bufferMemories[ch];

        String caption = dm.getCaption();
        // When getCaption returns null nothing is emitted, and pendingBytes are kept for the next
        // entry.
        if (caption != null) {
            TimedTextEntry ret = new TimedTextEntry(currentStartTime, currentTime, caption, TimedTextEntry.BinaryType.CEA608, toByteArray(pendingBytes));
            pendingBytes.clear();

            // Each bound is added as a property only when it is not -1; flushChannel uses the same
            // rule as EOC and CR.
            if (dm.getMinRow() != -1) {
                int regionMatches = LiveStreamRecorderBase$1.regionMatches();
                ret.getProperties().put(LiveStreamRecorderBase$1.regionMatches(-23 - -22,
                        regionMatches * 5 % regionMatches == 0 ? ""
                        : CommandInterfaceRequestEncoder$1.replace("", 104)), dm.getMinRow());
            }

            if (dm.getMaxRow() != -1) {
                int i = 232 / 39;
                int regionMatches = LiveStreamRecorderBase$1.regionMatches();
                ret.getProperties().put(LiveStreamRecorderBase$1.regionMatches(i,
                        regionMatches * 2 % regionMatches == 0 ? ""
                        : LiveStreamRecorderBase$1.regionMatches(30, "")), dm.getMaxRow());
            }

            if (dm.getMinColumn() != -1) {
                int i = 1239 / 189;
                int regionMatches = LiveStreamRecorderBase$1.regionMatches();
                ret.getProperties().put(LiveStreamRecorderBase$1.regionMatches(i,
                        regionMatches * 3 % regionMatches != 0
                        ? LiveStreamRecorderBase$1.regionMatches(95, "") : ""), dm.getMinColumn());
            }

            if (dm.getMaxColumn() != -1) {
                int regionMatches = LiveStreamRecorderBase$1.regionMatches();
                ret.getProperties().put(LiveStreamRecorderBase$1.regionMatches(15 * 61,
                        regionMatches * 5 % regionMatches != 0
                        ? LiveStreamRecorderBase$1.regionMatches(58, "") : ""), dm.getMaxColumn());
            }

            addPendingCaption(ret);
        }

        this.currentStartTime = currentTime;
        dm.clearDisplay();
    }

    private final boolean isRollUpOrDirectMode() {
        // These four modes are the ones in which drawing, tabs, backspaces and preambles target
        // bufferMemories instead of displayMemories.
        return mode == STATE_2 || mode == STATE_3 || mode == STATE_4 || mode == STATE_5;
    }

    protected void handleControlCodeFON(CEACommand command) {
        if (debugVerboseParsing) {
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            // Only produces debug output; no state changes.
            logDebug(command, LiveStreamRecorderBase$1.regionMatches(58 + 88,
                    regionMatches * 3 % regionMatches == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 53)));
        }
    }

    protected void handleControlCodeRU4(CEACommand command) {
        if (debugVerboseParsing) {
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            logDebug(command, LiveStreamRecorderBase$1.regionMatches(-46 - 7,
                    regionMatches * 3 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 100)
                    : ""));
        }

        // Repeating the current roll-up code is ignored, so the cursor is not moved back;
        // switching from RU2 to RU4 moves the buffer cursor to row 12, column 0 without emitting
        // any text.
        if (mode == STATE_4) {
            return;
        }
        this.mode = STATE_4;
        this.warningNotified = false;
        short channel = command.getCCChannel();
        bufferMemories[channel].moveCursor(12, 0);
    }

    protected void handleControlCodeRU3(CEACommand command) {
        if (debugVerboseParsing) {
            int i = 1489 / 214;
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            logDebug(command, LiveStreamRecorderBase$1.regionMatches(i,
                    regionMatches * 3 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(13, "")
                    : ""));
        }
        if (mode == STATE_3) {
            return;
        }
        mode = STATE_3;
        this.warningNotified = false;
        short channel = command.getCCChannel();
        // RU3 homes the buffer cursor to row 13, one row below RU4's row 12.
        bufferMemories[channel].moveCursor(13, 0);
    }

    protected void handleControlCodeRU2(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0
                    ? LiveStreamRecorderBase$1.regionMatches(40, "") : "", 17 * 31));
        }

        if (mode == STATE_2) {
            return;
        }

        mode = STATE_2;
        this.warningNotified = false;
        short channel = command.getCCChannel();
        // RU2 homes the buffer cursor to row 14; switching into roll-up from pop-on emits nothing
        // here.
        bufferMemories[channel].moveCursor(14, 0);
    }

    protected void handleControlCodeDER(CEACommand command) {
        if (debugVerboseParsing) {
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            logDebug(command, LiveStreamRecorderBase$1.regionMatches(79 - 64,
                    regionMatches * 2 % regionMatches != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 91) : ""));
        }

        int regionMatches = LiveStreamRecorderBase$1.regionMatches();
        // Nothing is removed from any memory; the code is reported as a parser error with the
        // context prefixed, under the warningNotified gate.
        notifyParserErrorFormatted(LiveStreamRecorderBase$1.regionMatches(43 * 35,
                regionMatches * 2 % regionMatches != 0
                ? CommandInterfaceRequestEncoder$1.replace("", 38) : ""));
    }

    protected void handleControlCodeAON(CEACommand command) {
        if (debugVerboseParsing) {
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            // Only produces debug output; no state changes.
            logDebug(command, LiveStreamRecorderBase$1.regionMatches(-49 + 66,
                    regionMatches * 3 % regionMatches == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(41, "")));
        }


    }

    protected void handleControlCodeAOF(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            // Only produces debug output; no state changes.
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 31), 92 - 74));
        }
    }

    protected void handleControlCodeBS(CEACommand command) {
        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? ""
                    : LiveStreamRecorderBase$1.regionMatches(75, ""), 1012 / 244));
        }
        // The backspace goes to whichever memory currently receives text, on channel ccChannel.
        handleBackspace(command);
    }

    protected void handleControlCodeRCL(CEACommand command) {

        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0
                    ? LiveStreamRecorderBase$1.regionMatches(27, "") : "", 35 * 49));
        }

        // Roll-up or direct text is emitted as one entry before pop-on handling starts, so it is
        // not mixed into the pop-on caption.
        if (isRollUpOrDirectMode()) {
            flushChannel(command.getCCChannel());
        }

        startPopOnCaption(command);

    }

    /**
     * Sets STATE_1, keeps an existing currentStartTime and sets it only when unset, then moves the
     * display memory's cursor, the memory pop-on text is drawn into, to row 15, column 0.
     */
    private final void startPopOnCaption(CEACommand command) {
        mode = STATE_1;
        this.warningNotified = false;
        if (currentStartTime == -1) {
            currentStartTime = currentTime;
        }
        short ch = command.getCCChannel();
        this.displayMemories[ch].moveCursor(15, 0);
    }

    /**
     * Handles logic for parsing preamble codes.
     * 
     * Positions the cursor, applies the underline, etc.
     * 
     * @param command
     * @param pac
     */
    protected void handlePreambleControl(CEACommand command, PreambleAddressCode pac) {
        try {
            if (debugVerboseParsing) {
                int regionMatches = LiveStreamRecorderBase$1.regionMatches();
                logDebug(command, String.format(LiveStreamRecorderBase$1.regionMatches(19 * 49,
                        regionMatches * 4 % regionMatches == 0 ? ""
                        : LiveStreamRecorderBase$1.regionMatches(82, "")),
                        pac.channel, pac.row, pac.column, (int) pac.color, pac.underline, pac.italics));
            }

            short ch = command.getCCChannel();

            // The preamble goes to the memory that receives text in the current mode,
            // bufferMemories in roll-up and direct and displayMemories otherwise, on the command's
            // own channel.
            if (isRollUpOrDirectMode()) {
                bufferMemories[ch].handlePreambleControl(pac);
            } else {
                displayMemories[ch].handlePreambleControl(pac);
            }
        } catch (ParseException e) {
            /** ignored */
        }
    }

    protected void handleXDSData(CEACommand command, byte high, byte low) {
        boolean rst = false;
        boolean easData = false;
        boolean usedPrevious = false;

        // The parity-free pair is classified by its high byte: 0x0F ends a packet, other odd
        // values start one and even values continue one. The end test must come first because 0x0F
        // also has bit 0x100 set. For example 0x0105 starts packet code 0x0105, and a later 0x0205
        // is mapped back to 0x0105 so it resumes the same XDSCommand.
        short xdsCommand = command.getCommandNoParity();

        // 0x0F class: end of the XDS packet
        if ((xdsCommand & 0x0F00) == 0x0f00) {
            easData = true;

        }
        // start code of a packet
        else if ((xdsCommand & 0x100) == 0x100) {
            // Saving the mode lets the end code return to it; a start or continue code arriving
            // while already in STATE_8 saves STATE_8 itself.
            rst = true;

            // previous mode set to last setting
            previousMode = mode;
        }
        // continue code of a packet
        else {
            usedPrevious = true;

            // previous mode set to last setting
            previousMode = mode;

            // Maps the continue code onto the matching start code.
            xdsCommand = (short) (xdsCommand - 0x100);
        }

        // Debug output requires both verbose parsing and XDS parsing to be enabled.
        if (debugVerboseParsing && xdsParsingEnabled) {
            String m;
            if (easData) {
                int regionMatches = LiveStreamRecorderBase$1.regionMatches();
                m = String.format(LiveStreamRecorderBase$1.regionMatches(27 * 55,
                        regionMatches * 4 % regionMatches != 0
                        ? LiveStreamRecorderBase$1.regionMatches(4, "") : ""), command);
            } else {
                int regionMatches = LiveStreamRecorderBase$1.regionMatches();
                String format = LiveStreamRecorderBase$1.regionMatches(531 / 107,
                        regionMatches * 3 % regionMatches != 0
                        ? LiveStreamRecorderBase$1.regionMatches(114, "") : "");
                String packetType;
                if (rst) {
                    int typeCheck = LiveStreamRecorderBase$1.regionMatches();
                    packetType = LiveStreamRecorderBase$1.regionMatches(114 + 109,
                            typeCheck * 5 % typeCheck == 0 ? ""
                            : CommandInterfaceRequestEncoder$1.replace("", 119));
                } else {
                    int typeCheck = LiveStreamRecorderBase$1.regionMatches();
                    packetType = LiveStreamRecorderBase$1.regionMatches(52 - 21,
                            typeCheck * 2 % typeCheck == 0 ? ""
                            : CommandInterfaceRequestEncoder$1.replace("", 88));
                }
                m = String.format(format, command, high, low, packetType, CEA608XDSUtils.getXDSCommandString(xdsCommand));
            }
            logDebug(command, m);
        }

        // End of packet: complete the current command and go back to old state.
        if (easData) {
            // The end code restores the saved mode; a completed command is queued only when XDS
            // parsing is enabled, and it is removed from xdsCommandsByCode so a later start with
            // the same code begins a new command. currentXDSCommand is cleared in either case.
            mode = previousMode;
            this.warningNotified = false;
            if (xdsParsingEnabled && currentXDSCommand != null) {
                xdsCommandsByCode.remove(Short.valueOf(currentXDSCommand.getCommand()));
                pendingXDSCommands.add(currentXDSCommand);
            }
            currentXDSCommand = null;
        }
        else if (converter.isValidXDSCommand(xdsCommand)) {
            if (usedPrevious) {
                // A continue code resumes the packet stored under its mapped start code, so
                // interleaved packets keep separate contents.
                currentXDSCommand = xdsCommandsByCode.get(xdsCommand);
            }

            // Clears and sets the current xdsCommand and sets state 8
            if (rst || (usedPrevious && currentXDSCommand == null)) {
                // A start code always replaces any stored command with the same code, and a
                // continue code with no stored packet also begins a new one.
                currentXDSCommand = new XDSCommand(xdsCommand);
                xdsCommandsByCode.put(xdsCommand, currentXDSCommand);
            }

            // STATE_8 sends the following plain pairs to appendXdsBytes until the end code.
            mode = STATE_8;
            this.warningNotified = false;
        }
    }

    protected void handleNorpakCommand(CEACommand command) {
        command.getHighByteNoParity();
        byte low = command.getLowByteNoParity();

        // Every Norpak code only produces debug output, and the default branch does the same for
        // any other low byte; none of them changes decoder state.
        switch (low) {
        case 0x24: {
            if (debugVerboseParsing) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                        ? CommandInterfaceRequestEncoder$1.replace("", 69) : "", -36 - -46));
            }
            break;
        }
        case 0x25: {
            if (debugVerboseParsing) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0
                        ? "" : CommandInterfaceRequestEncoder$1.replace("", 64), 73 - 25));
            }
            break;
        }
        case 0x26: {
            if (debugVerboseParsing) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0
                        ? "" : CommandInterfaceRequestEncoder$1.replace("", 11), 49 * 57));
            }
            break;
        }
        case 0x27: {
            if (debugVerboseParsing) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0
                        ? "" : LiveStreamRecorderBase$1.regionMatches(1, ""), 211 / 60));
            }
            break;
        }
        case 0x28: {
            if (debugVerboseParsing) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                        ? CommandInterfaceRequestEncoder$1.replace("", 88) : "", 11 * 37));
            }
            break;
        }
        case 0x29: {
            if (debugVerboseParsing) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0
                        ? LiveStreamRecorderBase$1.regionMatches(64, "") : "", 38 + 65));
            }
            break;
        }
        case 0x2A: {
            if (debugVerboseParsing) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0
                        ? "" : LiveStreamRecorderBase$1.regionMatches(120, ""), 61 * 21));
            }
            break;
        }
        default: {
            if (debugVerboseParsing) {
                int replace = CommandInterfaceRequestEncoder$1.replace();
                logDebug(command, CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0
                        ? "" : CommandInterfaceRequestEncoder$1.replace("", 90), 13 - 56));
            }
            break;
        }
        }
    }

    protected void handleExtendedCharacter(CEACommand command, byte low) {
        // The lookup uses the full raw command, parity bits included.
        Character c = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);

        if (debugVerboseParsing) {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            logDebug(command, String.format(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0
                    ? "" : CommandInterfaceRequestEncoder$1.replace("", 121), 1314 / 234),
                    c == null ? null : Integer.valueOf(c.charValue())));
        }

        // an extended character replaces the preceding one
        if (c != null) {
            // The backspace is issued first, so the extended character takes the place of the
            // basic character sent before it; when no character is found nothing is removed.
            handleBackspace(command);
            drawCharacter2(command, c);
        }
    }

    protected Character handleCharacter(CEACommand command, byte b) {
        // Text received before any mode-setting code is reported once and returns null, so nothing
        // is drawn.
        if (mode == STATE_0) {
            int regionMatches = LiveStreamRecorderBase$1.regionMatches();
            notifyParserWarning(LiveStreamRecorderBase$1.regionMatches(35 * 53,
                    regionMatches * 5 % regionMatches == 0 ? ""
                    : CommandInterfaceRequestEncoder$1.replace("", 98)) + command);
            return null;
        }

        // Characters in STATE_7 and STATE_6 are only converted and returned; they are never drawn
        // into a memory.
        if (mode == STATE_7) {
            return handleITVCharacter(b);
        }

        if (mode == STATE_6) {
            return handleTextServiceCharacter(b);
        }

        // In pop-on, roll-up and direct modes the character is converted and drawn.
        return handleCaptionCharacter(command, b);
    }

    // printable characters 0x20-0x7f
    protected Character handleCaptionCharacter(CEACommand command, byte b) {
        // A byte with no mapping returns null and draws nothing.
        Character c = toUnicodeCharacter(b);

        if (c != null) {
            drawCharacter2(command, c);
        }

        return c;
    }

    protected Character handleITVCharacter(byte b) {
        return toUnicodeCharacter(b);
    }

    protected Character handleTextServiceCharacter(byte b) {
        return toUnicodeCharacter(b);
    }

    private final void drawCharacter2(CEACommand command, Character v) {
        // The target channel is ccChannel, set by the last control code acted on, not the channel
        // of the command passed in; in roll-up and direct mode lastTextTime records when the text
        // was drawn.
        if (isRollUpOrDirectMode()) {
            this.lastTextTime = currentTime;
            bufferMemories[ccChannel].drawCharacter(v);
        } else {
            displayMemories[ccChannel].drawCharacter(v);
        }
    }

    // tab offsets 1-3
    private final void handleTab2(CEACommand command, int tabs) {
        try {
            // Uses the same mode test and ccChannel target as drawCharacter2; a ParseException
            // from the memory is swallowed, leaving the tab unapplied.
            if (isRollUpOrDirectMode()) {
                this.lastTextTime = currentTime;
                bufferMemories[ccChannel].handleTab(tabs);

            } else {
                displayMemories[ccChannel].handleTab(tabs);

            }
        } catch (ParseException e) {
            /** ignored */
        }
    }

    private final void handleBackspace(CEACommand command) {
        try {
            // Uses the same mode test and ccChannel target as drawCharacter2; a ParseException
            // from the memory is swallowed.
            if (isRollUpOrDirectMode()) {
                this.lastTextTime = currentTime;
                bufferMemories[ccChannel].drawBackspace();
            } else {
                displayMemories[ccChannel].drawBackspace();
            }
        } catch (ParseException e) {
            /** ignored */
        }
    }

    private final Character toUnicodeCharacter(byte b) {
        try {
            // The byte is widened to short for the lookup, and a ParseException becomes null,
            // which callers treat as no character.
            return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short) b);
        } catch (ParseException e) {
            return null;
        }
    }

    private final void logDebug(CEACommand command, String message) {
        int regionMatches = LiveStreamRecorderBase$1.regionMatches();
        // Each debug line is formatted with context, currentTime, ccChannel and the command ahead
        // of the message, and it is logged at info level.
        WMSLoggerFactory.getLogger(CLASS).info(String.format(LiveStreamRecorderBase$1.regionMatches(18 + 118,
                regionMatches * 4 % regionMatches != 0
                ? LiveStreamRecorderBase$1.regionMatches(73, "") : ""),
                context, currentTime, ccChannel, command, message));
    }

    private final void logCaptionFlush(short channel, String message) {
        int replace = CommandInterfaceRequestEncoder$1.replace();
        // Uses the same prefix as logDebug, with the given channel added after ccChannel.
        WMSLoggerFactory.getLogger(CLASS).info(String.format(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0
                ? "" : CommandInterfaceRequestEncoder$1.replace("", 54), -19 - 28),
                context, currentTime, ccChannel, channel, message));
    }

    private final void notifyParserErrorFormatted(String message) {
        try {
            int replace = CommandInterfaceRequestEncoder$1.replace();
            // Prefixes the context and sends the result through notifyParserError, so the
            // once-per-mode gate applies; a ParseException during formatting drops the message.
            notifyParserError(String.format(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0
                    ? LiveStreamRecorderBase$1.regionMatches(58, "") : "", 786 / 190), context, message));
        } catch (ParseException e) {
            /** ignored */
        }
    }

    public void notifyParserWarning(String message) {
        // warningNotified is cleared whenever a handler sets the mode, so at most one warning or
        // error is forwarded per mode entry, and warnings and errors share the flag.
        if (!warningNotified) {
            warningNotified = true;
            converter.notifyParserWarning(message);

        }
    }

    public void notifyParserError(String message) {
        // Shares warningNotified with notifyParserWarning, so an error is suppressed when a
        // warning was already forwarded in the same mode, and the reverse.
        if (!warningNotified) {
            warningNotified = true;
            converter.notifyParserError(message);
        }
    }


    public void setContext(String context) {
        // The context appears in every debug line and formatted error; until this is called the
        // field is null.
        this.context = context;
    }


}
