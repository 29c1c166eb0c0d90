/*
 * Decodes the bytes of one CEA-708 caption service block and forwards each decoded action to its
 * Service. flush walks the byte array once: C0 control codes, C1 window and pen commands, the EXT1
 * extended set and printable G0/G1 bytes each go to a private helper. That helper logs the command
 * when debugging is on and then calls the matching Service method. A command whose parameter bytes
 * run past the end of the array ends the whole pass. getHeader builds the block header from the
 * service number and the data length.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class ServiceBlock
{
	private static final Class<ServiceBlock> logClass = ServiceBlock.class;
	private static final String simpleName = logClass.getSimpleName();
	/**
	 * 0x1F (31) is the largest count the five-bit size field written by getHeader can hold.
	 */
	public static final int MAX_SERVICE_BLOCK_SIZE = 0x1F;
	/**
	 * Stored as passed and returned unchanged by getData. flush only reads it, so the block can be
	 * flushed again without losing its bytes.
	 */
	private final byte[] data;
	private final String language;
	private final String context;
	private final Service service;
	private final int serviceNumber;
	/**
	 * Copied once from the Service, like serviceNumber, language and context. A later change on
	 * the Service does not reach this block.
	 */
	private final boolean debugLog;

	/**
	 * Reads the service number, language, context and debug flag from service at once, so service
	 * must not be null.
	 */
	public ServiceBlock(Service service, byte[] data)
	{
		this.service = service;
		this.data = data;
		this.serviceNumber = service.getServiceNumber();
		this.language = service.getLanguage();
		this.context = service.getContext();
		this.debugLog = service.isDebugLog();
	}
	
	/**
	 * Uses i as the read cursor over data. Each case advances i past its parameter bytes, so the
	 * next iteration starts at the next code byte. Bytes 0x20–0x7F and 0xA0–0xFF are text and
	 * 0x80–0x9F are C1 commands; anything at or below 0x1F is handled as C0. An empty array does
	 * nothing beyond the optional debug dump.
	 */
	public void flush()
	{
		int skip;
		int i = 0;
		
		// When debugging is on, dumps the whole raw block once, before any command is decoded.
		if(debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int formatKey = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(formatKey * 3 % formatKey != 0 ? LiveStreamRecorderBase$1.regionMatches(27, "") : "", 51 - -56), simpleName, context, serviceNumber, DebugUtils.formatBytesInSingleRow(data, 0, data.length)));
		}

		while(i<data.length)
		{
			// Only the byte read here is passed to addData. Parameter bytes consumed inside a case
			// advance i without reaching addData.
			byte b = data[i++];
			service.addData(b);
			
			if((b & 0xff) <= 0x1f) // C0 range
			{
				switch(b & 0xff)
				{
					case 0x00: // NUL
						handleNul();
						break;
					case 0x03: // ETX
						handleEtx();
						break;
					case 0x08: // BackSpace
						backSpace();
						break;
					case 0x0c: // FormFeed
						formFeed();
						break;
					case 0x0d: // CarriageReturn
						carriageReturn();
						break;
					case 0x0e: // HCR
						horizontalCarriageReturn();
						break;
					case 0x10: // EXT1
						// getCommandLength reads the byte after EXT1 and returns a count that
						// includes that byte. For example, EXT1 followed by 0x11 and two
						// parameters gives 3, so i moves past all three. With no byte left it
						// returns 0 and the loop ends normally.
						skip = getCommandLength(i);
						i += skip;
						break;
					case 0x18: // P16
						// Needs two more bytes. If they are missing, flush returns and drops the
						// rest of the block.
						if(!hasBytes(i, 2))
							return;
						// The first byte is sign-extended by the shift, but the cast to char keeps
						// only the low 16 bits. Bytes 0x01 0x41 therefore give the character
						// 0x0141.
						char c = (char) (data[i++] << 8 | (data[i++] & 0xff));
						addCharacter(c);						
						break;
					default:
						// Reserved codes 0x11–0x17 skip one parameter byte and 0x19–0x1F skip two.
						// The rest of C0 (0x01, 0x02, 0x04–0x07, 0x09–0x0B, 0x0F) is only reported
						// as a warning.
						if((b & 0xff) >= 0x11 && (b & 0xff) <= 0x17) // reserved C0 range
							i++;
						else if((b & 0xff) >= 0x19 && (b & 0xff) <= 0x1f) // reserved C0 range
							i += 2;
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
							int formatKey = CommandInterfaceRequestEncoder$1.replace();
							logger.warn(String.format(CommandInterfaceRequestEncoder$1.replace(formatKey * 2 % formatKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(120, ""), 15 * 35), simpleName, context, b));
						}
						break;
				}
			}
			else if((b & 0xff) >= 0x80 && (b & 0xff) <= 0x9f) // C1 range
			{
				// Codes 0x93–0x96 have no case and fall to the warning in default. Their parameter
				// bytes are then decoded as ordinary codes.
				switch(b & 0xff)
				{
					case 0x80:
					case 0x81:
					case 0x82:
					case 0x83:
					case 0x84:
					case 0x85:
					case 0x86:
					case 0x87: // CWx
						// The window id is the low three bits, so 0x83 selects window 3.
						setCurrentWindow(b & 0x07);
						break;
					case 0x88: // CLW
						// Each one-parameter window command first checks that its byte exists. If
						// not, flush returns at once rather than reading past the array.
						if(!hasBytes(i, 1))
							return;
						clearWindows(data[i++]);
						break;
					case 0x89: // DSW
						if(!hasBytes(i, 1))
							return;
						displayWindows(data[i++]);
						break;
					case 0x8a: // HDW
						if(!hasBytes(i, 1))
							return;
						hideWindows(data[i++]);
						break;
					case 0x8b: // TGW
						if(!hasBytes(i, 1))
							return;
						toggleWindows(data[i++]);
						break;
					case 0x8c: // DLW
						if(!hasBytes(i, 1))
							return;
						deleteWindows(data[i++]);
						break;
					case 0x8d: // DLY
						if(!hasBytes(i, 1))
							return;
						delay(data[i++]);
						break;
					case 0x8e: // DLC
						cancelDelay();
						break;
					case 0x8f: // RST
						reset();
						break;
					case 0x90: // SPA
						// Each multi-byte command copies its parameters into a new array of exact
						// length. That array goes to the helper, and i is then advanced by the
						// same length.
						byte[] spaArray = new byte[2];
						if(!hasBytes(i, spaArray.length))
							return;
						System.arraycopy(data, i, spaArray, 0, spaArray.length);
						setPenAttributes(spaArray);
						i += 2;
						break;
					case 0x91: // SPC
						byte[] spcArray = new byte[3];
						if(!hasBytes(i, spcArray.length))
							return;
						System.arraycopy(data, i, spcArray, 0, spcArray.length);
						setPenColor(spcArray);
						i += 3;
						break;
					case 0x92: // SPL
						byte[] splArray = new byte[2];
						if(!hasBytes(i, splArray.length))
							return;
						System.arraycopy(data, i, splArray, 0, splArray.length);
						setPenLocation(splArray);
						i += 2;
						break;
					case 0x97: // SWA
						byte[] swaArray = new byte[4];
						if(!hasBytes(i, swaArray.length))
							return;
						System.arraycopy(data, i, swaArray, 0, swaArray.length);
						setWindowAttributes(swaArray);
						i += 4;
						break;
					case 0x98:
					case 0x99:
					case 0x9a:
					case 0x9b:
					case 0x9c:
					case 0x9d:
					case 0x9e:
					case 0x9f: // DFx
						byte[] dfArray = new byte[6];
						if(!hasBytes(i, dfArray.length))
							return;
						System.arraycopy(data, i, dfArray, 0, dfArray.length);
						// DF0–DF7 take the window id from the low three bits, so 0x9A defines
						// window 2 with the six bytes that follow.
						defineWindow(b & 0x07, dfArray);
						i += 6;
						break;
					default:
						// C1 bytes that match no case are only logged. i is not advanced beyond
						// the code byte.
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						int formatKey = CommandInterfaceRequestEncoder$1.replace();
						logger.warn(String.format(CommandInterfaceRequestEncoder$1.replace(formatKey * 2 % formatKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(12, ""), 6 + 34), simpleName, context, b));
						break;
				}
			}
			else if(((b & 0xff) >= 0x20 && (b & 0xff) <= 0x7f) || (b & 0xff) >= 0xa0) // G0/G1 range
			{
				// Apart from 0x7F, the byte value is used directly as the Unicode code point, so
				// 0x41 becomes 'A' and 0xE9 becomes 'é'.
				char c = (char) (b & 0xff);
				if(c == 0x7f)
					c = '\u266a'; // Musical Note  
				addCharacter(c);
			}
		}
	}

	/**
	 * True when count bytes are available starting at offset. At offset 5 with length 6, one byte
	 * fits but two do not.
	 */
	private final boolean hasBytes(int offset, int count) {
		return offset + count <= data.length;
	}
	
	/**
	 * Only logs. Unlike the other control-code helpers, NUL and ETX do not call the Service.
	 */
	private final void handleNul() {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(25 * 43, commandKey * 5 % commandKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(58, ""));
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommand(command, LiveStreamRecorderBase$1.regionMatches(1349 / 197, detailsKey * 3 % detailsKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(5, "")));
	}

	/**
	 * Like handleNul, it only logs and changes no Service state.
	 */
	private final void handleEtx() {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(1153 / 240, commandKey * 2 % commandKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""));
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommand(command, LiveStreamRecorderBase$1.regionMatches(280 / 53, detailsKey * 4 % detailsKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, "")));
	}
	
	private final void addCharacter(char c) {
		service.addCharacter(c);
	}
	
	/**
	 * Maps the extended code byte to a total skip length. 0x00–0x07 gives 1, 0x08–0x0F gives 2,
	 * 0x10–0x17 gives 3 and 0x18–0x1F gives 4. 0x80–0x87 gives 5 and 0x88–0x8F gives 6. For
	 * 0x90–0x9F the length is 2 plus the low six bits of the next byte, so a next byte of 0x03
	 * gives 5. If that next byte is absent, the result is 1.
	 */
	private final int getCommandLength(int i) {
		if(!hasBytes(i, 1))
			return 0;
		int b = data[i++] & 0xff;
		
		if(b <= 0x7)
			return 1;
		else if(b <= 0xf)
			return 2;
		else if(b <= 0x17)
			return 3;
		else if(b <= 0x1f)
			return 4;
		else if(b >= 0x80 && b <= 0x87)
			return 5;
		else if(b >= 0x88 && b <= 0x8f)
			return 6;
		else if(b >= 0x90 && b <= 0x9f)
			return hasBytes(i, 1) ? 2 + (data[i] & 0x3f) : 1;
		else
		{
			// Every other extended byte (0x20–0x7F, 0xA0–0xFF) is treated as one printable
			// character. It is added through mapSpecialChar and the skip is 1.
			char c = mapSpecialChar((char) b);
			addCharacter(c);
			return 1;
		}
	}
	
	/**
	 * Maps the extended-set byte values listed below to Unicode symbols. Any value not listed
	 * becomes an underscore, so an unknown code still shows as one visible character.
	 */
	private final char mapSpecialChar(char c) {
		char ret = 0;
		switch(c)
		{
			case 0x25: // ELL
				ret = '\u2026';
				break;
			case 0x2a: // ŠCRON
				ret = '\u0160';
				break;
			case 0x2c: // ŒOE
				ret = '\u0152';
				break;
			case 0x30: // BLOCK
				ret = '\u2588';
				break;
			case 0x31: // LS Quote
				ret = '\u2018';
				break;
			case 0x32: // RS Quote
				ret = '\u2019';
				break;
			case 0x33: // LD Quote
				ret = '\u201C';
				break;
			case 0x34: // RD Quote
				ret = '\u201D';
				break;
			case 0x35: // Bullet
				ret = '\u2022';
				break;
			case 0x39: // trade mark
				ret = '\u2122';
				break;
			case 0x3a: // šcron
				ret = '\u0161';
				break;
			case 0x3c: // œOE lower
				ret = '\u0153';
				break;
			case 0x3d: // SM
				ret = '\u2120';
				break;
			case 0x3f: // Ÿ
				ret = '\u0178';
				break;
			case 0x76: // 1/8
				ret = '\u215B';
				break;
			case 0x77: // 3/8
				ret = '\u215C';
				break;
			case 0x78: // 5/8
				ret = '\u215D';
				break;
			case 0x79: // 7/8
				ret = '\u215E';
				break;
			case 0x7a: // vertical line
				ret = '\u23D0';
				break;
			case 0x7b: // UR corner
				ret = '\u2309';
				break;
			case 0x7c: // LR corner
				ret = '\u230A';
				break;
			case 0x7d: // horizontal line
				ret = '\u23AF';
				break;
			case 0x7e: // LL corner
				ret = '\u230B';
				break;
			case 0x7f: // UL corner
				ret = '\u2308';
				break;
			case 0xa0: // CC sign
				ret = '\u33C4';
				break;
			default:
				ret = '_';
		}
		return ret;
	}

	/**
	 * Each control-code helper below builds a command name and details string for logCommand. It
	 * then calls the Service method of the same name, so Service state changes whether or not
	 * debugging is on.
	 */
	private final void carriageReturn() {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(808 / 147, commandKey * 5 % commandKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(35, ""));
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommand(command, LiveStreamRecorderBase$1.regionMatches(78 + 92, detailsKey * 3 % detailsKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 11) : ""));
		service.carriageReturn();
	}

	private final void horizontalCarriageReturn() {
		int commandKey = CommandInterfaceRequestEncoder$1.replace();
		String command = CommandInterfaceRequestEncoder$1.replace(commandKey * 4 % commandKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 100) : "", 36 - -64);
		int detailsKey = CommandInterfaceRequestEncoder$1.replace();
		logCommand(command, CommandInterfaceRequestEncoder$1.replace(detailsKey * 2 % detailsKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50), 28 + 108));
		service.horizontalCarriageReturn();
	}

	private final void formFeed() {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(7 * 31, commandKey * 5 % commandKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125));
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommand(command, LiveStreamRecorderBase$1.regionMatches(49 * 29, detailsKey * 3 % detailsKey != 0 ? LiveStreamRecorderBase$1.regionMatches(56, "") : ""));
		service.formFeed();
	}

	private final void backSpace() {
		int commandKey = CommandInterfaceRequestEncoder$1.replace();
		String command = CommandInterfaceRequestEncoder$1.replace(commandKey * 5 % commandKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(17, ""), 35 * 35);
		int detailsKey = CommandInterfaceRequestEncoder$1.replace();
		logCommand(command, CommandInterfaceRequestEncoder$1.replace(detailsKey * 3 % detailsKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, ""), 408 / 60));
		service.backSpace();
	}

	/**
	 * Appends the window number to the details text, so the log shows which of windows 0–7 became
	 * current.
	 */
	private final void setCurrentWindow(int window) {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(76 - 10, commandKey * 3 % commandKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82));
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommand(command, LiveStreamRecorderBase$1.regionMatches(144 / 34, detailsKey * 2 % detailsKey != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : "") + window);
		service.setCurrentWindow(window);
	}

	/**
	 * Logs the six raw definition bytes in hex through logCommandWithBytes before passing them to
	 * the Service unchanged.
	 */
	private final void defineWindow(int window, byte[] data) {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(920 / 240, commandKey * 2 % commandKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "");
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommandWithBytes(command, LiveStreamRecorderBase$1.regionMatches(34 - 22, detailsKey * 4 % detailsKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 77) : "") + window, data);
		service.defineWindow(window, data);
	}

	private final void setWindowAttributes(byte[] data) {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(-44 - -24, commandKey * 5 % commandKey != 0 ? LiveStreamRecorderBase$1.regionMatches(82, "") : "");
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommandWithBytes(command, LiveStreamRecorderBase$1.regionMatches(49 * 57, detailsKey * 5 % detailsKey != 0 ? LiveStreamRecorderBase$1.regionMatches(11, "") : ""), data);
		service.setWindowAttributes(data);
	}

	/**
	 * The parameter is a window bitmap. logCommandWithBits prints it in binary so the affected
	 * windows can be read off bit by bit.
	 */
	private final void displayWindows(byte b) {
		int commandKey = CommandInterfaceRequestEncoder$1.replace();
		String command = CommandInterfaceRequestEncoder$1.replace(commandKey * 5 % commandKey != 0 ? LiveStreamRecorderBase$1.regionMatches(94, "") : "", -38 - 24);
		int detailsKey = CommandInterfaceRequestEncoder$1.replace();
		logCommandWithBits(command, CommandInterfaceRequestEncoder$1.replace(detailsKey * 4 % detailsKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 112) : "", 92 - 16), b);
		service.displayWindows(b);
	}

	private final void hideWindows(byte b) {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(29 * 5, commandKey * 4 % commandKey != 0 ? LiveStreamRecorderBase$1.regionMatches(33, "") : "");
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommandWithBits(command, LiveStreamRecorderBase$1.regionMatches(-26 - -15, detailsKey * 2 % detailsKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 82) : ""), b);
		service.hideWindows(b);
	}

	private final void toggleWindows(byte b) {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(82 - 40, commandKey * 5 % commandKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102));
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommandWithBits(command, LiveStreamRecorderBase$1.regionMatches(52 + 41, detailsKey * 3 % detailsKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 101) : ""), b);
		service.toggleWindows(b);
	}

	private final void clearWindows(byte b) {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(743 / 161, commandKey * 4 % commandKey != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : "");
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommandWithBits(command, LiveStreamRecorderBase$1.regionMatches(42 - -61, detailsKey * 5 % detailsKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, "")), b);
		service.clearWindows(b);
	}

	private final void deleteWindows(byte b) {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(1270 / 244, commandKey * 3 % commandKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 38));
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommandWithBits(command, LiveStreamRecorderBase$1.regionMatches(105 - 97, detailsKey * 3 % detailsKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 46)), b);
		service.deleteWindows(b);
	}

	private final void setPenAttributes(byte[] data) {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(111 - 13, commandKey * 2 % commandKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59));
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommandWithBytes(command, LiveStreamRecorderBase$1.regionMatches(48 - 38, detailsKey * 3 % detailsKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 42) : ""), data);
		service.setPenAttributes(data);
	}

	private final void setPenColor(byte[] data) {
		int commandKey = CommandInterfaceRequestEncoder$1.replace();
		String command = CommandInterfaceRequestEncoder$1.replace(commandKey * 2 % commandKey != 0 ? LiveStreamRecorderBase$1.regionMatches(11, "") : "", 61 * 43);
		int detailsKey = CommandInterfaceRequestEncoder$1.replace();
		logCommandWithBytes(command, CommandInterfaceRequestEncoder$1.replace(detailsKey * 4 % detailsKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14), -31 - -5), data);
		service.setPenColor(data);
	}

	private final void setPenLocation(byte[] data) {
		int commandKey = CommandInterfaceRequestEncoder$1.replace();
		String command = CommandInterfaceRequestEncoder$1.replace(commandKey * 5 % commandKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 35), 62 + 112);
		int detailsKey = CommandInterfaceRequestEncoder$1.replace();
		logCommandWithBytes(command, CommandInterfaceRequestEncoder$1.replace(detailsKey * 4 % detailsKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39), 29 * 41), data);
		service.setPenLocation(data);
	}

	/**
	 * The delay byte is logged as an unsigned value (0–255) through String.format. The signed byte
	 * is what is passed to the Service.
	 */
	private final void delay(byte b) {
		int commandKey = CommandInterfaceRequestEncoder$1.replace();
		String command = CommandInterfaceRequestEncoder$1.replace(commandKey * 3 % commandKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, ""), 511 / 145);
		int detailsKey = CommandInterfaceRequestEncoder$1.replace();
		logCommand(command, String.format(CommandInterfaceRequestEncoder$1.replace(detailsKey * 4 % detailsKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 78), 15 * 11), b & 0xff));
		service.delay(b);
	}

	private final void cancelDelay() {
		int commandKey = LiveStreamRecorderBase$1.regionMatches();
		String command = LiveStreamRecorderBase$1.regionMatches(89 + 52, commandKey * 5 % commandKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 102) : "");
		int detailsKey = LiveStreamRecorderBase$1.regionMatches();
		logCommand(command, LiveStreamRecorderBase$1.regionMatches(110 + 114, detailsKey * 3 % detailsKey != 0 ? LiveStreamRecorderBase$1.regionMatches(22, "") : ""));
		service.cancelDelay();
	}

	private final void reset() {
		int commandKey = CommandInterfaceRequestEncoder$1.replace();
		String command = CommandInterfaceRequestEncoder$1.replace(commandKey * 4 % commandKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(120, ""), 11 * 21);
		int detailsKey = CommandInterfaceRequestEncoder$1.replace();
		logCommand(command, CommandInterfaceRequestEncoder$1.replace(detailsKey * 3 % detailsKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 119) : "", 630 / 107));
		service.reset();
	}

	/**
	 * All logging helpers are no-ops unless debugLog was set from the Service at construction.
	 * They add the class name, context, service number and language to each line.
	 */
	private final void logCommand(String command, String details) {
		if(debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int formatKey = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(formatKey * 4 % formatKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 18) : "", -55 - -3), simpleName, command, context, serviceNumber, language, details));
		}
	}

	private final void logCommandWithBytes(String command, String details, byte[] data) {
		if(debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int formatKey = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(formatKey * 3 % formatKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "", 27 - 34), simpleName, command, context, serviceNumber, language, details, DebugUtils.formatBytesInSingleRow(data, 0, data.length)));
		}
	}

	/**
	 * The bitmap is turned into its binary digits and parsed back as a decimal Integer, so 0x05
	 * logs as 101. Eight digits at most stay within int range.
	 */
	private final void logCommandWithBits(String command, String details, byte b) {
		if(debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int formatKey = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(formatKey * 5 % formatKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, ""), 35 * 33), simpleName, command, context, serviceNumber, language, details, Integer.valueOf(Integer.toBinaryString(b & 0xff))));
		}
	}

	/**
	 * The first byte puts a three-bit service number in the top bits and the data length in the
	 * low five. Services 1–6 fit directly. Higher numbers write 7 there and add a second byte
	 * holding the real number.
	 */
	public byte[] getHeader()
	{
		byte[] sb = new byte[serviceNumber <= 6 ? 1 : 2];
		int s; // service number 1 to 7
		if(serviceNumber <= 6)
			s = serviceNumber;
		else
			s = 0x07;
		// For service 1 with 10 data bytes, this gives (1 << 5) | 10 = 0x2A. The length is ORed in
		// without masking, so it shares the byte cleanly only while it is at most
		// MAX_SERVICE_BLOCK_SIZE.
		sb[0] = (byte) (((s & 0x07) << 5) | data.length);
		// For service 9 with 4 bytes, the header is 0xE4 followed by 0x09. Only the low six bits
		// of the number are kept.
		if(serviceNumber > 0x06)
			sb[1] = (byte) (serviceNumber & 0x3f);
		return sb;
	}

	/**
	 * Returns the same array held by this block, not a copy.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Passes the start and end times straight to the Service. This block keeps no timing of its
	 * own.
	 */
	public void setTiming(long startTime, long endTime)
	{
		service.setTiming(startTime, endTime);
	}
	
}
