/*
 * Maps integer response codes to message text and writes both onto an RTPRequestStatus. A public
 * two-column table is built once when the class loads. Each cell comes from nested
 * CommandInterfaceRequestEncoder$1.replace and LiveStreamRecorderBase$1.regionMatches calls, and a
 * test on opaqueValue decides which of two inner arguments is passed. The two-argument setStatus
 * passes a null message to the three-argument form. That form looks the code up in the table,
 * falls back to a default text if nothing matches, then sets the code and message on the status.
 * The table is a public static mutable array, so any code that writes to it changes every later
 * lookup.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

/**
 * Holds only static state and static methods, so it is used without creating an instance.
 */
public class SIPStatics
{
	/**
	 * Each row is a pair: element 0 is compared with the decimal text of a code, and element 1 is
	 * the message returned for it. Every cell is computed during static initialization, and each
	 * one calls opaqueValue and therefore replace(). If any of these calls throws, class
	 * initialization fails with ExceptionInInitializerError, and every later use of SIPStatics
	 * fails with it. Row order matters, because the lookup takes the first matching row.
	 */
	public static String[][] statusCodes = new String[][]{
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) != 0?CommandInterfaceRequestEncoder$1.replace("", 4):"",57 * 45),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 30),63 - 44)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?LiveStreamRecorderBase$1.regionMatches(70, ""):"",47 * 7),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 64),74 + 56)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":LiveStreamRecorderBase$1.regionMatches(54, ""),-94 + 116),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?LiveStreamRecorderBase$1.regionMatches(30, ""):"",664 / 141)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) != 0?CommandInterfaceRequestEncoder$1.replace("", 80):"",195 / 34),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?LiveStreamRecorderBase$1.regionMatches(98, ""):"",21 * 57)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) != 0?LiveStreamRecorderBase$1.regionMatches(95, ""):"",100 + 125),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?LiveStreamRecorderBase$1.regionMatches(118, ""):"",235 / 73)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 28),54 - 14),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":LiveStreamRecorderBase$1.regionMatches(3, ""),1507 / 218)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 125):"",15 * 41),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 35),-26 - -50)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?LiveStreamRecorderBase$1.regionMatches(19, ""):"",398 / 112),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":LiveStreamRecorderBase$1.regionMatches(111, ""),816 / 184)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":LiveStreamRecorderBase$1.regionMatches(124, ""),57 + 120),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 73),58 - 29)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 126),-63 - -17),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 112),972 / 189)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 66),351 / 69),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 42),824 / 196)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?LiveStreamRecorderBase$1.regionMatches(101, ""):"",-57 - 13),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 37):"",673 / 136)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 21):"",890 / 142),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 16),41 * 25)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) != 0?CommandInterfaceRequestEncoder$1.replace("", 114):"",716 / 185),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":LiveStreamRecorderBase$1.regionMatches(27, ""),685 / 146)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?CommandInterfaceRequestEncoder$1.replace("", 59):"",86 + 96),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 8),1267 / 234)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?CommandInterfaceRequestEncoder$1.replace("", 110):"",8 + 39),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) != 0?LiveStreamRecorderBase$1.regionMatches(24, ""):"",25 * 9)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 22),-7 - -45),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 95),41 * 11)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) != 0?LiveStreamRecorderBase$1.regionMatches(61, ""):"",117 - 49),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 43),31 * 37)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) != 0?CommandInterfaceRequestEncoder$1.replace("", 74):"",53 * 29),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 21):"",55 * 41)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) != 0?CommandInterfaceRequestEncoder$1.replace("", 85):"",3 * 47),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":LiveStreamRecorderBase$1.regionMatches(113, ""),240 / 40)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) != 0?CommandInterfaceRequestEncoder$1.replace("", 22):"",13 - -29),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":LiveStreamRecorderBase$1.regionMatches(77, ""),702 / 207)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":LiveStreamRecorderBase$1.regionMatches(40, ""),73 + 120),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?LiveStreamRecorderBase$1.regionMatches(54, ""):"",20 + 103)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":LiveStreamRecorderBase$1.regionMatches(60, ""),830 / 194),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 24):"",633 / 156)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 73):"",9 * 57),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 66),53 - 41)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 25),-55 - 31),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":LiveStreamRecorderBase$1.regionMatches(112, ""),7 - 38)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 84):"",112 + 121),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":LiveStreamRecorderBase$1.regionMatches(63, ""),286 / 71)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":LiveStreamRecorderBase$1.regionMatches(102, ""),-22 - 34),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 77),55 * 17)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 64),17 * 13),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":LiveStreamRecorderBase$1.regionMatches(78, ""),53 - -51)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 103),-58 + 103),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":LiveStreamRecorderBase$1.regionMatches(3, ""),23 * 7)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":LiveStreamRecorderBase$1.regionMatches(42, ""),487 / 105),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?LiveStreamRecorderBase$1.regionMatches(26, ""):"",55 - -10)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 111):"",949 / 216),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 44),51 * 39)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?CommandInterfaceRequestEncoder$1.replace("", 45):"",-20 - -35),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?CommandInterfaceRequestEncoder$1.replace("", 24):"",17 + 43)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":LiveStreamRecorderBase$1.regionMatches(80, ""),386 / 69),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 31),582 / 154)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?CommandInterfaceRequestEncoder$1.replace("", 44):"",44 - -62),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) != 0?LiveStreamRecorderBase$1.regionMatches(25, ""):"",1193 / 206)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 123),-52 - 27),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?CommandInterfaceRequestEncoder$1.replace("", 27):"",78 + 26)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":LiveStreamRecorderBase$1.regionMatches(89, ""),54 - -14),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 57),20 - -52)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) != 0?CommandInterfaceRequestEncoder$1.replace("", 37):"",1571 / 251),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) != 0?LiveStreamRecorderBase$1.regionMatches(48, ""):"",11 * 61)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) != 0?CommandInterfaceRequestEncoder$1.replace("", 119):"",110 + 57),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":LiveStreamRecorderBase$1.regionMatches(68, ""),41 + 20)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":LiveStreamRecorderBase$1.regionMatches(95, ""),22 + 61),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":LiveStreamRecorderBase$1.regionMatches(39, ""),56 - -11)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 76),49 * 7),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 63),92 - 45)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) == 0?"":LiveStreamRecorderBase$1.regionMatches(7, ""),31 - 13),CommandInterfaceRequestEncoder$1.replace(opaqueValue(3) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 36),-27 + 52)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) != 0?LiveStreamRecorderBase$1.regionMatches(113, ""):"",13 * 57),CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?LiveStreamRecorderBase$1.regionMatches(46, ""):"",-44 - -22)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) != 0?CommandInterfaceRequestEncoder$1.replace("", 17):"",61 * 43),CommandInterfaceRequestEncoder$1.replace(opaqueValue(5) == 0?"":CommandInterfaceRequestEncoder$1.replace("", 4),714 / 232)},
		{CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) != 0?LiveStreamRecorderBase$1.regionMatches(118, ""):"",53 + 33),CommandInterfaceRequestEncoder$1.replace(opaqueValue(4) == 0?"":LiveStreamRecorderBase$1.regionMatches(27, ""),4 - -42)},
	};

	// Fetches replace() once and returns value * factor % value.
	private static int opaqueValue(int factor)
	{
		// Called once for every ternary in the table, so the class initializer calls it many
		// times, plus once more on each fallback in setStatus.
		int value = CommandInterfaceRequestEncoder$1.replace();
		// The division is by value, so a zero from replace() throws ArithmeticException. When the
		// product does not overflow, the result is 0 (value 7, factor 3: 21 % 7 = 0), and then the
		// ternaries that test for zero take their other branch. If value * factor overflows int,
		// the wrapped product need not be a multiple of value, and the remainder can be nonzero.
		return value * factor % value;
	}

	/**
	 * Convenience form for callers that have only a numeric code and want the message to come from
	 * the table.
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		try {
			// The cast selects the three-argument overload explicitly when the argument is the
			// null literal.
			setStatus(status, code, (String)null);
		} catch (SIPStatics$IOException e) {
			// If SIPStatics$IOException reaches here, it is swallowed and the caller gets no
			// signal. Whether the code was already set depends on where the exception arose.
			return;
		}
	}

	/**
	 * Sets the response code on status, and sets the message when one is supplied or can be
	 * derived. A non-null message is used as given, and the table is not consulted. The status
	 * must be non-null, because it is dereferenced unconditionally.
	 */
	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		// The table lookup and the default apply only when the caller gave no message, so an
		// explicit empty string is kept as is.
		if (message == null) {
			// Linear scan over all rows, so each lookup costs time in proportion to the table
			// size.
			for(int i = 0; i < statusCodes.length; ++i) {
				String[] statusCode = statusCodes[i];
				// The code is turned into text by string concatenation, so for example 42 becomes
				// "42" and must equal element 0 exactly. Leading zeros or padding in a table key
				// would therefore never match. A row whose element 0 is null would throw
				// NullPointerException here.
				if (statusCode[0].equals(code + "")) {
					message = statusCode[1];
					// Stops at the first match, so if a code appears twice, the earlier row wins
					// and the later one is never reached.
					break;
				}
			}
			// Still null means no row matched the code, or the matching row held a null message.
			if (message == null) {
				// The default text is built the same way as the table cells, including another
				// call to opaqueValue.
				message = CommandInterfaceRequestEncoder$1.replace(opaqueValue(2) != 0?CommandInterfaceRequestEncoder$1.replace("", 106):"",308 / 87);
			}
		}

		// The code is set even when no message is found, so the code and the message on status can
		// come from different calls.
		status.setResponseCode(code);
		// Guards against a null from the default computation. If the message is null, any message
		// already on status is left unchanged rather than cleared.
		if (message != null) {
			status.setResponseMessage(message);
		}

	}

}
