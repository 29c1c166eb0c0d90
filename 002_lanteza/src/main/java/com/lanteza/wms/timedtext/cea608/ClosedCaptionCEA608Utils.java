package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea.cea608.CEAUTF8CharacterMapping;

import java.text.Normalizer;

/**
 * CEA-608 byte pairs: control codes (without parity, indexed by caption channel CC1, CC2, CC3, CC4),
 * preamble address codes, odd parity and the basic, special and extended character sets.
 */
public class ClosedCaptionCEA608Utils
{
	/** itu_t_t35 country code, provider code and "GA94" user identifier that start a caption SEI payload */
	public static final byte[] SEI_STARTCODE = { (byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34 };

	// miscellaneous control codes: field 1 (CC1, CC2) and field 2 (CC3, CC4)
	public static final short[] CONTROLCODES_RCL = misc(0x20);
	public static final short[] CONTROLCODES_EDM = misc(0x2C);
	public static final short[] CONTROLCODES_ENM = misc(0x2E);
	public static final short[] CONTROLCODES_EOC = misc(0x2F);

	// background and foreground attribute codes
	public static final short[] CONTROLCODES_BWO = attr(0x1020);
	public static final short[] CONTROLCODES_BWS = attr(0x1021);
	public static final short[] CONTROLCODES_BGO = attr(0x1022);
	public static final short[] CONTROLCODES_BGS = attr(0x1023);
	public static final short[] CONTROLCODES_BBO = attr(0x1024);
	public static final short[] CONTROLCODES_BBS = attr(0x1025);
	public static final short[] CONTROLCODES_BCO = attr(0x1026);
	public static final short[] CONTROLCODES_BCS = attr(0x1027);
	public static final short[] CONTROLCODES_BRO = attr(0x1028);
	public static final short[] CONTROLCODES_BRS = attr(0x1029);
	public static final short[] CONTROLCODES_BYO = attr(0x102A);
	public static final short[] CONTROLCODES_BYS = attr(0x102B);
	public static final short[] CONTROLCODES_BMO = attr(0x102C);
	public static final short[] CONTROLCODES_BMS = attr(0x102D);
	public static final short[] CONTROLCODES_BAO = attr(0x102E);
	public static final short[] CONTROLCODES_BAS = attr(0x102F);
	public static final short[] CONTROLCODES_BT = attr(0x172D);
	public static final short[] CONTROLCODES_FA = attr(0x172E);
	public static final short[] CONTROLCODES_FAU = attr(0x172F);

	// preamble address code for column 0: high byte by channel and row (rows 1-15), low byte by color and row
	private static final int[] PAC_ROW = { 0x1140, 0x1160, 0x1240, 0x1260, 0x1540, 0x1560, 0x1640, 0x1660, 0x1740, 0x1760, 0x1040, 0x1340, 0x1360, 0x1440, 0x1460 };
	/**
	 * COL0_HIBYTE[channel][row] holds the high byte and COL0_LOWBYTE[color][row] the low byte;
	 * OR-ing one of each gives the code pair. Index 0 is row 1.
	 */
	public static final short[][] COL0_HIBYTE = new short[4][PAC_ROW.length];
	public static final short[][] COL0_LOWBYTE = new short[8][PAC_ROW.length];

	private static final String BASIC = " !\"#$%&'()\u00e1+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\u00e9]\u00ed\u00f3\u00faabcdefghijklmnopqrstuvwxyz\u00e7\u00f7\u00d1\u00f1\u2588";
	private static final String SPECIAL = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0 \u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	private static final String EXTENDED1 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*\u2019\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	private static final String EXTENDED2 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u00a6\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	/**
	 * Static initializers run in text order, so this block must stay below PAC_ROW and the two
	 * tables it fills.
	 */
	static
	{
		for (int row = 0; row < PAC_ROW.length; row++)
		{
			for (int channel = 0; channel < 4; channel++)
				COL0_HIBYTE[channel][row] = (short)((PAC_ROW[row] & 0xFF00) | ((channel & 1) << 11));
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)((PAC_ROW[row] & 0x00FF) | (color << 1));
		}
	}

	/**
	 * EOC gives 0x142F, 0x1C2F, 0x152F, 0x1D2F for CC1 to CC4.
	 */
	private static short[] misc(int low)
	{
		return new short[] { (short)(0x1400 | low), (short)(0x1C00 | low), (short)(0x1500 | low), (short)(0x1D00 | low) };
	}

	private static short[] attr(int code)
	{
		// Odd indexes set bit 11 and the field leaves the code alone: BT gives 0x172D, 0x1F2D,
		// 0x172D, 0x1F2D.
		return new short[] { (short)code, (short)(code | 0x0800), (short)code, (short)(code | 0x0800) };
	}

	/**
	 * @return the byte with bit 7 set or cleared so that it has odd parity
	 */
	public static byte calcParity(byte value)
	{
		// Bit 7 is cleared first, so the input's own parity bit never counts: 0x41 has two bits
		// set and becomes 0xC1, while 0x40 stays.
		int b = value & 0x7F;
		if (Integer.bitCount(b) % 2 == 0)
			b |= 0x80;
		return (byte)b;
	}

	/**
	 * @return true when both bytes of the command have odd parity
	 */
	public static boolean checkParity(short command)
	{
		// 0x9180 passes, with three and one bits set; 0x1180 fails because 0x11 has two.
		return Integer.bitCount(command & 0xFF00) % 2 == 1 && Integer.bitCount(command & 0x00FF) % 2 == 1;
	}

	/**
	 * @return the character of a basic (single byte) CEA-608 code, or null when it is no character
	 */
	public static Character cea608CharToCharUTF8(short code)
	{
		// Only the low byte counts and its parity bit is dropped, so 0xC1 and 0x41 both give 'A'.
		int c = code & 0x7F;
		if (c < 0x20)
			return null;
		return BASIC.charAt(c - 0x20);
	}

	/**
	 * @return the character of a special (0x11 0x30-0x3F) or extended (0x12/0x13 0x20-0x3F) code pair, or null
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// 0x77 clears the parity and channel bits, so 0x19, 0x1A and 0x1B match as 0x11, 0x12 and
		// 0x13.
		int high = (command >> 8) & 0x77;
		int low = command & 0x7F;
		if (high == 0x11 && low >= 0x30 && low <= 0x3F)
			return SPECIAL.charAt(low - 0x30);
		if (high == 0x12 && low >= 0x20 && low <= 0x3F)
			return EXTENDED1.charAt(low - 0x20);
		if (high == 0x13 && low >= 0x20 && low <= 0x3F)
			return EXTENDED2.charAt(low - 0x20);
		return null;
	}

	/**
	 * Encodes the character at pos of line: one byte for a basic character, a code pair for a special one and
	 * a basic stand-in followed by a code pair for an extended one (a decoder replaces the stand-in). The
	 * vhost's character mapping replaces a character first; a character that CEA-608 can't show gives no bytes.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String line, int pos, String characterSetName, int channel)
	{
		char c = line.charAt(pos);
		if (context != null)
		{
			CEAUTF8CharacterMapping mapping = context.getCharacterMapping().get(c);
			if (mapping != null && mapping.getReplacement() != null)
				c = mapping.getReplacement();
		}

		// An odd channel index sets bit 3 of the first byte, so 0x11 becomes 0x19.
		byte channelBit = (byte)((channel & 1) << 3);
		// BASIC is searched first, so a character found there always takes one byte. Returned
		// bytes carry no parity bit.
		int index = BASIC.indexOf(c);
		if (index >= 0)
			return new byte[] { (byte)(0x20 + index) };
		index = SPECIAL.indexOf(c);
		if (index >= 0 && c != ' ')
			return new byte[] { (byte)(0x11 | channelBit), (byte)(0x30 + index) };
		index = EXTENDED1.indexOf(c);
		byte high = 0x12;
		if (index < 0)
		{
			index = EXTENDED2.indexOf(c);
			high = 0x13;
		}
		// For channel 0, 'A' gives 0x41 and Ä gives 0x41 0x13 0x30. A character in no set gives an
		// empty array, not null.
		if (index >= 0)
			return new byte[] { standIn(c), (byte)(high | channelBit), (byte)(0x20 + index) };
		return new byte[0];
	}

	private static byte standIn(char c)
	{
		String plain = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		int index = BASIC.indexOf(plain.charAt(0));
		return (byte)(0x20 + (index >= 0 ? index : 0));
	}
}
