/*
 * Holds the numeric codes for XDS packets and for program types, and turns either kind of code
 * into a label string through two static lookups. Each command code carries its group in the high
 * byte (0x01 current, 0x03 future, 0x05 channel, 0x07 misc, 0x09 public service, going by the
 * constant names) and the packet type in the low byte. getXDSCommandString masks the incoming code
 * before matching it, while getProgamTypeAsString matches the raw value. Every label is the return
 * value of a static call on the imported JSON or Base64 class with a fixed integer argument, and
 * both methods end in a default call for unmatched input. The class keeps no mutable state, so the
 * two methods are independent and can be called in any order.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Static-only holder: nothing here reads or writes instance fields, so callers use the class name
 * directly and the constants double as the case labels of the two switches below.
 */
public class CEA608XDSUtils {
	/**
	 * Current-program group: high byte 0x01, low byte 0x01 to 0x08. Each future-program constant
	 * below equals its current counterpart plus 0x0200 (0x0101 + 0x0200 = 0x0301), so the two
	 * groups share the same low-byte layout.
	 */
	public static final short	CMD_CURRENT_PROGRAM_ID 				= 0x0101; // 257
	public static final short	CMD_CURRENT_SHOW_LENGTH 			= 0x0102; // 258
	public static final short	CMD_CURRENT_PROGRAM_NAME 			= 0x0103; // 259
	public static final short	CMD_CURRENT_PROGRAM_TYPE 			= 0x0104; // 260
	public static final short	CMD_CURRENT_CONTENT_ADVISORY 		= 0x0105; // 261
	public static final short	CMD_CURRENT_AUDIO_SERVICES 			= 0x0106; // 262
	public static final short	CMD_CURRENT_CAPTION_SERVICES 		= 0x0107; // 263
	public static final short	CMD_CURRENT_COPY_CONTROL 			= 0x0108; // 264

	/**
	 * The low bytes 0x0A and 0x0B have no constant in this group, so a masked code such as 0x010A
	 * matches no case in getXDSCommandString and takes its default branch.
	 */
	public static final short	CMD_CURRENT_RESERVED 				= 0x0109; // 265
	public static final short	CMD_CURRENT_COMPOSITE_PACKET_1 		= 0x010C; // 268
	public static final short	CMD_CURRENT_COMPOSITE_PACKET_2 		= 0x010D; // 269

	/**
	 * Eight description rows occupy the consecutive low bytes 0x10 to 0x17; row n has low byte
	 * 0x0F + n, e.g. row 5 is 0x0F + 5 = 0x14.
	 */
	public static final short	CMD_CURRENT_PROGRAM_DESC_ROW_1 		= 0x0110; // 272
	public static final short	CMD_CURRENT_PROGRAM_DESC_ROW_2 		= 0x0111; // 273
	public static final short	CMD_CURRENT_PROGRAM_DESC_ROW_3 		= 0x0112; // 274
	public static final short	CMD_CURRENT_PROGRAM_DESC_ROW_4 		= 0x0113; // 275
	public static final short	CMD_CURRENT_PROGRAM_DESC_ROW_5 		= 0x0114; // 276
	public static final short	CMD_CURRENT_PROGRAM_DESC_ROW_6 		= 0x0115; // 277
	public static final short	CMD_CURRENT_PROGRAM_DESC_ROW_7 		= 0x0116; // 278
	public static final short	CMD_CURRENT_PROGRAM_DESC_ROW_8 		= 0x0117; // 279

	/**
	 * Future-program group with high byte 0x03; it mirrors the current group one for one,
	 * including the reserved code, the two composite packets and the eight description rows.
	 */
	public static final short	CMD_FUTURE_PROGRAM_ID 				= 0x0301; // 769
	public static final short	CMD_FUTURE_SHOW_LENGTH 				= 0x0302; // 770
	public static final short	CMD_FUTURE_PROGRAM_NAME	 			= 0x0303; // 771
	public static final short	CMD_FUTURE_PROGRAM_TYPE 			= 0x0304; // 772
	public static final short	CMD_FUTURE_CONTENT_ADVISORY 		= 0x0305; // 773
	public static final short	CMD_FUTURE_AUDIO_SERVICES 			= 0x0306; // 774
	public static final short	CMD_FUTURE_CAPTION_SERVICES 		= 0x0307; // 775
	public static final short	CMD_FUTURE_COPY_CONTROL 			= 0x0308; // 776

	public static final short	CMD_FUTURE_RESERVED 				= 0x0309; // 777
	public static final short	CMD_FUTURE_COMPOSITE_PACKET_1 		= 0x030C; // 780
	public static final short	CMD_FUTURE_COMPOSITE_PACKET_2 		= 0x030D; // 781

	public static final short	CMD_FUTURE_PROGRAM_DESC_ROW_1 		= 0x0310; // 784
	public static final short	CMD_FUTURE_PROGRAM_DESC_ROW_2 		= 0x0311; // 785
	public static final short	CMD_FUTURE_PROGRAM_DESC_ROW_3 		= 0x0312; // 786
	public static final short	CMD_FUTURE_PROGRAM_DESC_ROW_4 		= 0x0313; // 787
	public static final short	CMD_FUTURE_PROGRAM_DESC_ROW_5 		= 0x0314; // 788
	public static final short	CMD_FUTURE_PROGRAM_DESC_ROW_6 		= 0x0315; // 789
	public static final short	CMD_FUTURE_PROGRAM_DESC_ROW_7 		= 0x0316; // 790
	public static final short	CMD_FUTURE_PROGRAM_DESC_ROW_8 		= 0x0317; // 791

	/**
	 * Channel group, high byte 0x05, with only the four low bytes 0x01 to 0x04 defined.
	 */
	public static final short	CMD_CHANNEL_NETWORK_NAME		 	= 0x0501; // 1281
	public static final short	CMD_CHANNEL_CALL_LETTERS 			= 0x0502; // 1282
	public static final short	CMD_CHANNEL_TAPE_DELAY 				= 0x0503; // 1283
	public static final short	CMD_CHANNEL_TSID 					= 0x0504; // 1284

	/**
	 * Misc group, high byte 0x07, split into two runs: low bytes 0x01 to 0x04 here and 0x40 to
	 * 0x43 below, with nothing defined in between.
	 */
	public static final short	CMD_MISC_TIME_OF_DAY				= 0x0701; // 1793	
	public static final short	CMD_MISC_IMPULSE_CAPTURE_ID			= 0x0702; // 1794
	public static final short	CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x0703; // 1795
	public static final short	CMD_MISC_LOCAL_TIMEZONE_AND_DST		= 0x0704; // 1796

	/**
	 * Second misc run starting at low byte 0x40; 0x0740 & 0x7F7F is still 0x0740 because bit 6 is
	 * untouched by the mask, so these codes survive the masking in getXDSCommandString.
	 */
	public static final short	CMD_MISC_OOB_CHANNEL_INFO			= 0x0740; // 1856	
	public static final short	CMD_MISC_CHANNEL_MAP_POINTER		= 0x0741; // 1857
	public static final short	CMD_MISC_CHANNEL_MAP_HEADER_PACKET	= 0x0742; // 1858
	public static final short	CMD_MISC_CHANNEL_MAP_PACKET			= 0x0743; // 1859

	/**
	 * Public-service group, high byte 0x09, two codes.
	 */
	public static final short	CMD_PUBLIC_SERVICE_NWS_CODE			= 0x0901; // 2305
	public static final short	CMD_PUBLIC_SERVICE_NWS_MESSAGE		= 0x0902; // 2306
	
	/**
	 * Program-type codes are single-byte values that run without gaps from 0x20 to 0x7F, 96
	 * constants in all, in ascending code order. They share no bit layout with the command codes
	 * above and are matched by getProgamTypeAsString without any masking.
	 */
	public static final short	PROGRAM_TYPE_EDUCATION				= 0x20;
	public static final short	PROGRAM_TYPE_ENTERTAINMENT			= 0x21;
	public static final short	PROGRAM_TYPE_MOVIE					= 0x22;
	public static final short	PROGRAM_TYPE_NEWS					= 0x23;
	public static final short	PROGRAM_TYPE_RELIGIOUS				= 0x24;
	public static final short	PROGRAM_TYPE_SPORTS					= 0x25;
	public static final short	PROGRAM_TYPE_OTHER					= 0x26;
	public static final short	PROGRAM_TYPE_ACTION					= 0x27;
	public static final short	PROGRAM_TYPE_ADVERTISEMENT			= 0x28;
	public static final short	PROGRAM_TYPE_ANIMATED				= 0x29;
	public static final short	PROGRAM_TYPE_ANTHOLOGY				= 0x2A;
	public static final short	PROGRAM_TYPE_AUTOMOBILE				= 0x2B;
	public static final short	PROGRAM_TYPE_AWARDS					= 0x2C;
	public static final short	PROGRAM_TYPE_BASEBALL				= 0x2D;
	public static final short	PROGRAM_TYPE_BASKETBALL				= 0x2E;
	public static final short	PROGRAM_TYPE_BULLETIN				= 0x2F;
	public static final short	PROGRAM_TYPE_BUSINESS				= 0x30;
	public static final short	PROGRAM_TYPE_CLASSICAL				= 0x31;
	public static final short	PROGRAM_TYPE_COLLEGE				= 0x32;
	public static final short	PROGRAM_TYPE_COMBAT					= 0x33;
	public static final short	PROGRAM_TYPE_COMEDY					= 0x34;
	public static final short	PROGRAM_TYPE_COMMENTARY				= 0x35;
	public static final short	PROGRAM_TYPE_CONCERT				= 0x36;
	public static final short	PROGRAM_TYPE_CONSUMER				= 0x37;
	public static final short	PROGRAM_TYPE_CONTEMPORARY			= 0x38;
	public static final short	PROGRAM_TYPE_CRIME					= 0x39;
	public static final short	PROGRAM_TYPE_DANCE					= 0x3A;
	public static final short	PROGRAM_TYPE_DOCUMENTARY			= 0x3B;
	public static final short	PROGRAM_TYPE_DRAMA					= 0x3C;
	public static final short	PROGRAM_TYPE_ELEMENTARY				= 0x3D;
	public static final short	PROGRAM_TYPE_EROTICA				= 0x3E;
	public static final short	PROGRAM_TYPE_EXERCISE				= 0x3F;
	public static final short	PROGRAM_TYPE_FANTASY				= 0x40;
	public static final short	PROGRAM_TYPE_FARM					= 0x41;
	public static final short	PROGRAM_TYPE_FASHION				= 0x42;
	public static final short	PROGRAM_TYPE_FICTION				= 0x43;
	public static final short	PROGRAM_TYPE_FOOD					= 0x44;
	public static final short	PROGRAM_TYPE_FOOTBALL				= 0x45;
	public static final short	PROGRAM_TYPE_FOREIGN				= 0x46;
	public static final short	PROGRAM_TYPE_FUND_RAISER			= 0x47;
	public static final short	PROGRAM_TYPE_GAME_QUIZ				= 0x48;
	public static final short	PROGRAM_TYPE_GARDEN					= 0x49;
	public static final short	PROGRAM_TYPE_GOLF					= 0x4A;
	public static final short	PROGRAM_TYPE_GOVERNMENT				= 0x4B;
	public static final short	PROGRAM_TYPE_HEALTH					= 0x4C;
	public static final short	PROGRAM_TYPE_HIGH_SCHOOL			= 0x4D;
	public static final short	PROGRAM_TYPE_HISTORY				= 0x4E;
	public static final short	PROGRAM_TYPE_HOBBY					= 0x4F;
	public static final short	PROGRAM_TYPE_HOCKEY					= 0x50;
	public static final short	PROGRAM_TYPE_HOME					= 0x51;
	public static final short	PROGRAM_TYPE_HORROR					= 0x52;
	public static final short	PROGRAM_TYPE_INFORMATION			= 0x53;
	public static final short	PROGRAM_TYPE_INSTRUCTION			= 0x54;
	public static final short	PROGRAM_TYPE_INTERNATIONAL			= 0x55;
	public static final short	PROGRAM_TYPE_INTERVIEW				= 0x56;
	public static final short	PROGRAM_TYPE_LANGUAGE				= 0x57;
	public static final short	PROGRAM_TYPE_LEGAL					= 0x58;
	public static final short	PROGRAM_TYPE_LIVE					= 0x59;
	public static final short	PROGRAM_TYPE_LOCAL					= 0x5A;
	public static final short	PROGRAM_TYPE_MATH					= 0x5B;
	public static final short	PROGRAM_TYPE_MEDICAL				= 0x5C;
	public static final short	PROGRAM_TYPE_MEETING				= 0x5D;
	public static final short	PROGRAM_TYPE_MILITARY				= 0x5E;
	public static final short	PROGRAM_TYPE_MINISERIES				= 0x5F;
	public static final short	PROGRAM_TYPE_MUSIC					= 0x60;
	public static final short	PROGRAM_TYPE_MYSTERY				= 0x61;
	public static final short	PROGRAM_TYPE_NATIONAL				= 0x62;
	public static final short	PROGRAM_TYPE_NATURE					= 0x63;
	public static final short	PROGRAM_TYPE_POLICE					= 0x64;
	public static final short	PROGRAM_TYPE_POLITICS				= 0x65;
	public static final short	PROGRAM_TYPE_PREMIER				= 0x66;
	public static final short	PROGRAM_TYPE_PRERECORDED			= 0x67;
	public static final short	PROGRAM_TYPE_PRODUCT				= 0x68;
	public static final short	PROGRAM_TYPE_PROFESSIONAL			= 0x69;
	public static final short	PROGRAM_TYPE_PUBLIC					= 0x6A;
	public static final short	PROGRAM_TYPE_RACING					= 0x6B;
	public static final short	PROGRAM_TYPE_READING				= 0x6C;
	public static final short	PROGRAM_TYPE_REPAIR					= 0x6D;
	public static final short	PROGRAM_TYPE_REPEAT					= 0x6E;
	public static final short	PROGRAM_TYPE_REVIEW					= 0x6F;
	public static final short	PROGRAM_TYPE_ROMANCE				= 0x70;
	public static final short	PROGRAM_TYPE_SCIENCE				= 0x71;
	public static final short	PROGRAM_TYPE_SERIES					= 0x72;
	public static final short	PROGRAM_TYPE_SERVICE				= 0x73;
	public static final short	PROGRAM_TYPE_SHOPPING				= 0x74;
	public static final short	PROGRAM_TYPE_SOAP_OPERA				= 0x75;
	public static final short	PROGRAM_TYPE_SPECIAL				= 0x76;
	public static final short	PROGRAM_TYPE_SUSPENSE				= 0x77;
	public static final short	PROGRAM_TYPE_TALK					= 0x78;
	public static final short	PROGRAM_TYPE_TECHNICAL				= 0x79;
	public static final short	PROGRAM_TYPE_TENNIS					= 0x7A;
	public static final short	PROGRAM_TYPE_TRAVEL					= 0x7B;
	public static final short	PROGRAM_TYPE_VARIETY				= 0x7C;
	public static final short	PROGRAM_TYPE_VIDEO					= 0x7D;
	public static final short	PROGRAM_TYPE_WEATHER				= 0x7E;
	public static final short	PROGRAM_TYPE_WESTERN				= 0x7F;
	

	/**
	 * Maps a packet code to its label. Only bits kept by the 0x7F7F mask take part in the match;
	 * the return value is whatever the matching JSON.concat or Base64.endsWith call yields for
	 * that case's integer argument. Every command constant declared above has exactly one case
	 * here.
	 */
	public static String getXDSCommandString(short xdsCommand) {
		// The short is widened to int with sign extension before the AND, and 0x7F7F clears bit 7
		// of each byte as well as all 16 upper bits, so negative inputs still land in 0 to 0x7F7F.
		// Example: short 0x8181 (-32383) widens to 0xFFFF8181, and 0xFFFF8181 & 0x7F7F = 0x0101,
		// which selects CMD_CURRENT_PROGRAM_ID. This lets bytes that arrive with their top
		// (parity) bit set, as CEA-608 bytes do, match the same constants as clean ones.
		switch(xdsCommand&0x7F7F) {
			// Java rejects duplicate case labels at compile time, so any new constant added to
			// this switch must carry a code that no existing case already uses.
			case CMD_CURRENT_PROGRAM_ID:
				return JSON.concat("", 54 - -7);
			case CMD_CURRENT_SHOW_LENGTH:
				return Base64.endsWith(57 * 25, "");
			case CMD_CURRENT_PROGRAM_NAME:
				return Base64.endsWith(39 * 9, "");
			case CMD_CURRENT_PROGRAM_TYPE:
				return Base64.endsWith(-3 - -15, "");
			case CMD_CURRENT_CONTENT_ADVISORY:
				return JSON.concat("", -38 - -20);
			case CMD_CURRENT_AUDIO_SERVICES:
				return JSON.concat("", 835 / 160);
			case CMD_CURRENT_CAPTION_SERVICES:
				return JSON.concat("", 25 * 49);
			case CMD_CURRENT_COPY_CONTROL:
				return JSON.concat("", 82 + 30);
			// The reserved code 0x0109 gets its own case and label rather than falling through to
			// the default branch.
			case CMD_CURRENT_RESERVED:
				return JSON.concat("", 2 + 71);
			// Composite packets sit at low bytes 0x0C and 0x0D; as with every case here, the label
			// comes from a single static call with a fixed argument and no branching on other
			// state.
			case CMD_CURRENT_COMPOSITE_PACKET_1:
				return Base64.endsWith(23 * 17, "");
			case CMD_CURRENT_COMPOSITE_PACKET_2:
				return JSON.concat("", -62 - -42);
			// Description rows 1 to 8 (0x0110 to 0x0117) each have their own case, so the row
			// number is reflected only in which call argument is used, not computed from the code.
			case CMD_CURRENT_PROGRAM_DESC_ROW_1:
				return Base64.endsWith(103 - 77, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_2:
				return JSON.concat("", -51 - -8);
			case CMD_CURRENT_PROGRAM_DESC_ROW_3:
				return Base64.endsWith(-32 - 29, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_4:
				return Base64.endsWith(13 - 36, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_5:
				return JSON.concat("", 1171 / 218);
			case CMD_CURRENT_PROGRAM_DESC_ROW_6:
				return Base64.endsWith(55 * 35, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_7:
				return JSON.concat("", 19 * 41);
			case CMD_CURRENT_PROGRAM_DESC_ROW_8:
				return JSON.concat("", 493 / 120);
			// The future-group cases repeat the current-group structure with codes 0x0300 higher;
			// the two groups are matched independently, so a future code never falls into a
			// current case.
			case CMD_FUTURE_PROGRAM_ID:
				return JSON.concat("", 1216 / 182);
			case CMD_FUTURE_SHOW_LENGTH:
				return Base64.endsWith(25 * 59, "");
			case CMD_FUTURE_PROGRAM_NAME:
				return Base64.endsWith(11 * 45, "");
			case CMD_FUTURE_PROGRAM_TYPE:
				return Base64.endsWith(3 * 59, "");
			case CMD_FUTURE_CONTENT_ADVISORY:
				return Base64.endsWith(-56 - 47, "");
			case CMD_FUTURE_AUDIO_SERVICES:
				return Base64.endsWith(21 + 17, "");
			case CMD_FUTURE_CAPTION_SERVICES:
				return JSON.concat("", 22 - 21);
			case CMD_FUTURE_COPY_CONTROL:
				return Base64.endsWith(-33 - -9, "");
			case CMD_FUTURE_RESERVED:
				return Base64.endsWith(23 * 17, "");
			case CMD_FUTURE_COMPOSITE_PACKET_1:
				return JSON.concat("", 72 + 88);
			case CMD_FUTURE_COMPOSITE_PACKET_2:
				return JSON.concat("", 1067 / 162);
			case CMD_FUTURE_PROGRAM_DESC_ROW_1:
				return JSON.concat("", -60 - 56);
			case CMD_FUTURE_PROGRAM_DESC_ROW_2:
				return Base64.endsWith(21 * 25, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_3:
				return Base64.endsWith(29 * 33, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_4:
				return Base64.endsWith(1256 / 238, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_5:
				return JSON.concat("", 3 * 63);
			case CMD_FUTURE_PROGRAM_DESC_ROW_6:
				return JSON.concat("", -66 - -28);
			case CMD_FUTURE_PROGRAM_DESC_ROW_7:
				return JSON.concat("", 51 * 41);
			case CMD_FUTURE_PROGRAM_DESC_ROW_8:
				return JSON.concat("", -29 - 1);
			// Channel cases cover 0x0501 to 0x0504; a masked code such as 0x0505 matches none of
			// them and goes to the default branch.
			case CMD_CHANNEL_NETWORK_NAME:
				return JSON.concat("", 78 - 13);
			case CMD_CHANNEL_CALL_LETTERS:
				return JSON.concat("", 17 * 35);
			case CMD_CHANNEL_TAPE_DELAY:
				return Base64.endsWith(359 / 81, "");
			case CMD_CHANNEL_TSID:
				return JSON.concat("", 2 - 35);
			// The misc cases appear in name order rather than code order; matching order in a
			// switch does not depend on case order, so they can be rearranged freely.
			case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
				return Base64.endsWith(-37 - -48, "");
			case CMD_MISC_CHANNEL_MAP_PACKET:
				return JSON.concat("", 17 - 13);
			case CMD_MISC_CHANNEL_MAP_POINTER:
				return Base64.endsWith(69 + 4, "");
			case CMD_MISC_IMPULSE_CAPTURE_ID:
				return JSON.concat("", 103 - 21);
			case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
				return JSON.concat("", 44 + 18);
			case CMD_MISC_OOB_CHANNEL_INFO:
				return JSON.concat("", 51 - -28);
			case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
				return JSON.concat("", -25 + 64);
			case CMD_MISC_TIME_OF_DAY:
				return Base64.endsWith(13 * 49, "");
			// Public-service cases cover only 0x0901 and 0x0902.
			case CMD_PUBLIC_SERVICE_NWS_CODE:
				return JSON.concat("", 10 + 46);
			case CMD_PUBLIC_SERVICE_NWS_MESSAGE:
				return JSON.concat("", 649 / 98);
			// Reached for every masked value with no constant, such as 0x0000, 0x010A, 0x0705 or
			// 0x0903; the method never returns from any other path, so unknown codes still produce
			// a label and never throw from this switch.
			default:
				return JSON.concat("", 932 / 159);
		}
	}

	/**
	 * Maps a program-type byte to its label. The argument is compared exactly as given, with no
	 * masking. The switch has one case for each of the 96 program-type constants, so the only
	 * values that match are those from 0x20 to 0x7F.
	 */
	public static String getProgamTypeAsString(short programType) {
		// Unlike getXDSCommandString, there is no 0x7F mask here: a value with bit 7 set, such as
		// 0xA2, does not reduce to 0x22 and instead reaches the default branch. A byte widened to
		// short with its top bit set becomes negative, e.g. (short)(byte)0xA2 = -94, and also
		// falls to the default.
		switch(programType) {
			// Cases are listed in name order, not in code order; PROGRAM_TYPE_ACTION is 0x27 while
			// the lowest code, 0x20, appears further down under PROGRAM_TYPE_EDUCATION.
			case PROGRAM_TYPE_ACTION:
				return Base64.endsWith(549 / 79, "");
			case PROGRAM_TYPE_ADVERTISEMENT:
				return Base64.endsWith(99 + 11, "");
			case PROGRAM_TYPE_ANIMATED:
				return JSON.concat("", 119 + 55);
			case PROGRAM_TYPE_ANTHOLOGY:
				return Base64.endsWith(41 * 5, "");
			case PROGRAM_TYPE_AUTOMOBILE:
				return Base64.endsWith(33 - -34, "");
			case PROGRAM_TYPE_AWARDS:
				return JSON.concat("", 115 + 102);
			case PROGRAM_TYPE_BASEBALL:
				return JSON.concat("", 39 * 63);
			case PROGRAM_TYPE_BASKETBALL:
				return Base64.endsWith(-52 - -29, "");
			case PROGRAM_TYPE_BULLETIN:
				return Base64.endsWith(1150 / 216, "");
			case PROGRAM_TYPE_BUSINESS:
				return JSON.concat("", 17 + 81);
			case PROGRAM_TYPE_CLASSICAL:
				return Base64.endsWith(21 + 67, "");
			case PROGRAM_TYPE_COLLEGE:
				return Base64.endsWith(39 * 39, "");
			case PROGRAM_TYPE_COMBAT:
				return JSON.concat("", 15 - 3);
			case PROGRAM_TYPE_COMEDY:
				return JSON.concat("", 23 - 61);
			case PROGRAM_TYPE_COMMENTARY:
				return JSON.concat("", 22 - -35);
			case PROGRAM_TYPE_CONCERT:
				return JSON.concat("", 8 - -11);
			case PROGRAM_TYPE_CONSUMER:
				return JSON.concat("", -66 - -4);
			case PROGRAM_TYPE_CONTEMPORARY:
				return Base64.endsWith(814 / 132, "");
			case PROGRAM_TYPE_CRIME:
				return JSON.concat("", 675 / 219);
			case PROGRAM_TYPE_DANCE:
				return JSON.concat("", 766 / 200);
			case PROGRAM_TYPE_DOCUMENTARY:
				return Base64.endsWith(43 + 74, "");
			case PROGRAM_TYPE_DRAMA:
				return Base64.endsWith(25 * 45, "");
			// PROGRAM_TYPE_EDUCATION is the lowest program-type code, 0x20; values below it, such
			// as 0x1F or 0, have no case here.
			case PROGRAM_TYPE_EDUCATION:
				return JSON.concat("", 43 * 57);
			case PROGRAM_TYPE_ELEMENTARY:
				return Base64.endsWith(-15 - -53, "");
			case PROGRAM_TYPE_ENTERTAINMENT:
				return Base64.endsWith(57 * 7, "");
			case PROGRAM_TYPE_EROTICA:
				return Base64.endsWith(99 + 117, "");
			case PROGRAM_TYPE_EXERCISE:
				return JSON.concat("", 1065 / 160);
			case PROGRAM_TYPE_FANTASY:
				return Base64.endsWith(122 - 26, "");
			case PROGRAM_TYPE_FARM:
				return JSON.concat("", 19 + 125);
			case PROGRAM_TYPE_FASHION:
				return JSON.concat("", 25 - 50);
			case PROGRAM_TYPE_FICTION:
				return Base64.endsWith(-34 - 8, "");
			case PROGRAM_TYPE_FOOD:
				return JSON.concat("", 744 / 138);
			case PROGRAM_TYPE_FOOTBALL:
				return Base64.endsWith(697 / 172, "");
			case PROGRAM_TYPE_FOREIGN:
				return JSON.concat("", 47 - 52);
			case PROGRAM_TYPE_FUND_RAISER:
				return Base64.endsWith(832 / 130, "");
			case PROGRAM_TYPE_GAME_QUIZ:
				return Base64.endsWith(35 * 25, "");
			case PROGRAM_TYPE_GARDEN:
				return JSON.concat("", 1315 / 239);
			case PROGRAM_TYPE_GOLF:
				return JSON.concat("", -28 - -43);
			case PROGRAM_TYPE_GOVERNMENT:
				return JSON.concat("", 576 / 190);
			case PROGRAM_TYPE_HEALTH:
				return JSON.concat("", 80 - 35);
			case PROGRAM_TYPE_HIGH_SCHOOL:
				return Base64.endsWith(-45 - -32, "");
			case PROGRAM_TYPE_HISTORY:
				return JSON.concat("", 49 * 9);
			case PROGRAM_TYPE_HOBBY:
				return JSON.concat("", 43 * 53);
			case PROGRAM_TYPE_HOCKEY:
				return Base64.endsWith(765 / 118, "");
			case PROGRAM_TYPE_HOME:
				return Base64.endsWith(41 * 7, "");
			case PROGRAM_TYPE_HORROR:
				return Base64.endsWith(61 + 87, "");
			case PROGRAM_TYPE_INFORMATION:
				return Base64.endsWith(255 / 45, "");
			case PROGRAM_TYPE_INSTRUCTION:
				return JSON.concat("", 17 - -47);
			case PROGRAM_TYPE_INTERNATIONAL:
				return Base64.endsWith(23 * 9, "");
			case PROGRAM_TYPE_INTERVIEW:
				return Base64.endsWith(488 / 97, "");
			case PROGRAM_TYPE_LANGUAGE:
				return Base64.endsWith(17 - -20, "");
			case PROGRAM_TYPE_LEGAL:
				return JSON.concat("", 27 * 23);
			case PROGRAM_TYPE_LIVE:
				return Base64.endsWith(-50 - -21, "");
			case PROGRAM_TYPE_LOCAL:
				return JSON.concat("", 17 + 64);
			case PROGRAM_TYPE_MATH:
				return Base64.endsWith(110 - 12, "");
			case PROGRAM_TYPE_MEDICAL:
				return JSON.concat("", -10 - 28);
			case PROGRAM_TYPE_MEETING:
				return JSON.concat("", 451 / 74);
			case PROGRAM_TYPE_MILITARY:
				return Base64.endsWith(9 * 7, "");
			case PROGRAM_TYPE_MINISERIES:
				return Base64.endsWith(781 / 242, "");
			case PROGRAM_TYPE_MOVIE:
				return JSON.concat("", 57 * 39);
			case PROGRAM_TYPE_MUSIC:
				return Base64.endsWith(1230 / 207, "");
			case PROGRAM_TYPE_MYSTERY:
				return JSON.concat("", 19 + 99);
			case PROGRAM_TYPE_NATIONAL:
				return JSON.concat("", 1248 / 181);
			case PROGRAM_TYPE_NATURE:
				return JSON.concat("", 367 / 59);
			// PROGRAM_TYPE_NEWS (0x23) sits among the first eight codes, 0x20 to 0x27, which the
			// constants declare before the alphabetical run that starts at 0x27.
			case PROGRAM_TYPE_NEWS:
				return Base64.endsWith(800 / 196, "");
			case PROGRAM_TYPE_OTHER:
				return JSON.concat("", 127 - 8);
			case PROGRAM_TYPE_POLICE:
				return Base64.endsWith(57 * 11, "");
			case PROGRAM_TYPE_POLITICS:
				return Base64.endsWith(1630 / 250, "");
			case PROGRAM_TYPE_PREMIER:
				return JSON.concat("", 1 + 58);
			case PROGRAM_TYPE_PRERECORDED:
				return Base64.endsWith(17 * 17, "");
			case PROGRAM_TYPE_PRODUCT:
				return Base64.endsWith(47 + 89, "");
			case PROGRAM_TYPE_PROFESSIONAL:
				return Base64.endsWith(880 / 132, "");
			case PROGRAM_TYPE_PUBLIC:
				return JSON.concat("", 121 + 26);
			case PROGRAM_TYPE_RACING:
				return Base64.endsWith(12 + 44, "");
			case PROGRAM_TYPE_READING:
				return JSON.concat("", 54 - -46);
			case PROGRAM_TYPE_RELIGIOUS:
				return Base64.endsWith(79 + 60, "");
			case PROGRAM_TYPE_REPAIR:
				return JSON.concat("", 10 + 45);
			case PROGRAM_TYPE_REPEAT:
				return Base64.endsWith(27 * 55, "");
			case PROGRAM_TYPE_REVIEW:
				return JSON.concat("", 59 - 3);
			case PROGRAM_TYPE_ROMANCE:
				return JSON.concat("", 120 - 111);
			case PROGRAM_TYPE_SCIENCE:
				return Base64.endsWith(115 - 33, "");
			case PROGRAM_TYPE_SERIES:
				return JSON.concat("", 1284 / 226);
			case PROGRAM_TYPE_SERVICE:
				return JSON.concat("", 11 * 21);
			case PROGRAM_TYPE_SHOPPING:
				return Base64.endsWith(61 + 114, "");
			case PROGRAM_TYPE_SOAP_OPERA:
				return Base64.endsWith(5 * 15, "");
			case PROGRAM_TYPE_SPECIAL:
				return JSON.concat("", 601 / 88);
			case PROGRAM_TYPE_SPORTS:
				return JSON.concat("", 52 + 62);
			case PROGRAM_TYPE_SUSPENSE:
				return Base64.endsWith(-4 - -12, "");
			case PROGRAM_TYPE_TALK:
				return Base64.endsWith(-9 - -3, "");
			case PROGRAM_TYPE_TECHNICAL:
				return Base64.endsWith(83 + 40, "");
			case PROGRAM_TYPE_TENNIS:
				return JSON.concat("", -41 - -8);
			case PROGRAM_TYPE_TRAVEL:
				return JSON.concat("", 62 - 38);
			case PROGRAM_TYPE_VARIETY:
				return Base64.endsWith(10 - 39, "");
			case PROGRAM_TYPE_VIDEO:
				return Base64.endsWith(702 / 186, "");
			case PROGRAM_TYPE_WEATHER:
				return JSON.concat("", 34 + 59);
			// PROGRAM_TYPE_WESTERN is the highest program-type code, 0x7F, so it is also the
			// largest value that can match any case in this switch.
			case PROGRAM_TYPE_WESTERN:
				return Base64.endsWith(85 - 49, "");
			// Taken for any short outside 0x20 to 0x7F, including 0x80 and all negative values, so
			// callers get a label instead of an exception for out-of-range input.
			default:
				return JSON.concat("", 346 / 114);
		}
	}


}
