/*
 * Keeps a two-column table of string pairs and writes a numeric code plus a message onto an
 * RTPRequestStatus. When the caller gives no message, setStatus searches the first column for the
 * decimal text of the code and uses the paired second-column string. If nothing matches, it uses a
 * fixed fallback string instead. The code itself is always stored; the message is stored only when
 * some text was obtained.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics {

	/**
	 * Each row is {key, message}: column 0 is compared with the decimal text of a status, and
	 * column 1 becomes the response message. The lookup scans rows in order and stops at the first
	 * match, so with duplicate keys the earlier row wins. The array is public and static, so a
	 * change made anywhere affects every later setStatus call.
	 */
	public static String[][] statusCodes = new String[][] {
			new String[] { Base64.endsWith(27 - 43, ""), JSON.concat("", 57 * 21) },
			new String[] { JSON.concat("", -34 - 61), Base64.endsWith(-13 - 6, "") },
			new String[] { Base64.endsWith(1211 / 254, ""), Base64.endsWith(5 * 23, "") },
			new String[] { Base64.endsWith(25 * 3, ""), JSON.concat("", 322 / 65) },
			new String[] { Base64.endsWith(-11 - -5, ""), Base64.endsWith(23 * 41, "") },
			new String[] { Base64.endsWith(1550 / 245, ""), JSON.concat("", 1468 / 222) },
			new String[] { Base64.endsWith(-47 - 7, ""), JSON.concat("", 613 / 151) },
			new String[] { Base64.endsWith(57 * 21, ""), JSON.concat("", 660 / 141) },
			new String[] { Base64.endsWith(47 * 37, ""), JSON.concat("", 17 - -53) },
			new String[] { Base64.endsWith(25 * 7, ""), Base64.endsWith(1034 / 161, "") },
			new String[] { JSON.concat("", 104 - 90), Base64.endsWith(761 / 212, "") },
			new String[] { JSON.concat("", -4 - 58), JSON.concat("", -12 - -46) },
			new String[] { Base64.endsWith(9 * 7, ""), Base64.endsWith(200 / 44, "") },
			new String[] { JSON.concat("", 114 + 124), JSON.concat("", -7 - -10) },
			new String[] { JSON.concat("", 675 / 137), JSON.concat("", 11 - 15) },
			new String[] { JSON.concat("", 30 + 29), Base64.endsWith(-12 - 47, "") },
			new String[] { Base64.endsWith(87 + 63, ""), JSON.concat("", 101 - 92) },
			new String[] { JSON.concat("", 49 * 59), Base64.endsWith(5 * 57, "") },
			new String[] { JSON.concat("", 85 + 114), Base64.endsWith(99 - 36, "") },
			new String[] { JSON.concat("", 18 - 22), Base64.endsWith(-14 - -57, "") },
			new String[] { Base64.endsWith(60 - 6, ""), JSON.concat("", 215 / 56) },
			new String[] { Base64.endsWith(-51 - -43, ""), JSON.concat("", 21 * 13) },
			new String[] { Base64.endsWith(1131 / 235, ""), Base64.endsWith(552 / 109, "") },
			new String[] { Base64.endsWith(-24 - 58, ""), Base64.endsWith(116 + 127, "") },
			new String[] { Base64.endsWith(53 * 37, ""), Base64.endsWith(116 + 44, "") },
			new String[] { Base64.endsWith(-13 - -15, ""), JSON.concat("", 4 - 62) },
			new String[] { JSON.concat("", 769 / 154), JSON.concat("", 49 - 62) },
			new String[] { JSON.concat("", -16 - 56), Base64.endsWith(99 - 55, "") },
			new String[] { Base64.endsWith(841 / 191, ""), JSON.concat("", 43 - 55) },
			new String[] { JSON.concat("", -17 - -9), JSON.concat("", 115 + 48) },
			new String[] { Base64.endsWith(11 * 19, ""), JSON.concat("", 14 - -7) },
			new String[] { Base64.endsWith(22 - 59, ""), JSON.concat("", 120 - 50) },
			new String[] { JSON.concat("", 56 - 42), JSON.concat("", 27 * 11) },
			new String[] { JSON.concat("", 529 / 82), JSON.concat("", 283 / 54) },
			new String[] { Base64.endsWith(59 * 55, ""), Base64.endsWith(37 * 43, "") },
			new String[] { JSON.concat("", 200 / 44), JSON.concat("", 358 / 114) },
			new String[] { Base64.endsWith(1034 / 172, ""), JSON.concat("", 508 / 80) },
			new String[] { JSON.concat("", 33 * 29), JSON.concat("", 26 + 5) },
			new String[] { JSON.concat("", 33 - 22), Base64.endsWith(71 + 28, "") },
			new String[] { JSON.concat("", 51 * 53), Base64.endsWith(108 + 7, "") },
			new String[] { Base64.endsWith(33 + 17, ""), Base64.endsWith(42 - -1, "") },
			new String[] { Base64.endsWith(275 / 59, ""), Base64.endsWith(763 / 152, "") },
			new String[] { JSON.concat("", 6 + 25), Base64.endsWith(25 * 51, "") },
			new String[] { JSON.concat("", 18 - 48), JSON.concat("", 601 / 120) } };

	/**
	 * Passes a null message on purpose, so the three-argument overload looks the message up from
	 * the table.
	 */
	public static void setStatus(RTPRequestStatus rrStatus, int status) {
		setStatus(rrStatus, status, null);
	}

	/**
	 * A non-null statusMsg is used as given and skips the table entirely; only a null message
	 * triggers the lookup and fallback.
	 */
	public static void setStatus(RTPRequestStatus rrStatus, int status, String statusMsg) {
		if (statusMsg == null) {
			for (int i = 0; i < statusCodes.length; i++) {
				// Turns the int into plain decimal text, for example 404 becomes "404" and -1
				// becomes "-1", so it can be compared with the string keys in column 0.
				String statusString = status + "";
				// String equality needs an exact textual match; a key with a leading zero or extra
				// spaces would never match an int-derived string.
				if (statusCodes[i][0].equals(statusString)) {
					statusMsg = statusCodes[i][1];
					break;
				}
			}
			// Reached when no row's key matched, including out-of-range or negative codes, so
			// every unmatched code ends up with the same fallback message.
			if (statusMsg == null)
				statusMsg = JSON.concat("", 1462 / 247);
		}

		// The code is written even when no message text could be resolved.
		rrStatus.setResponseCode(status);
		// The only case where no message is written is when no text was obtained; the status
		// object then keeps whatever message it already held.
		if (statusMsg != null)
			rrStatus.setResponseMessage(statusMsg);
	}
}
