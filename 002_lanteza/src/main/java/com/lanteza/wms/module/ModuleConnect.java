/*
 * Handles a client's connect request. It reads the client-information object sent with the request
 * and copies its values onto the Client. It then looks up the named application and instance under
 * the virtual host's application write lock, and queues either an accept or a reject result on the
 * client's response list. Admission goes through the instance's connection counter, using byte
 * keys made by XOR from the shared lc template and BigInteger values held in
 * MediaStreamBase.sinfo. A key mismatch stops the whole process. Module hooks run in a fixed order
 * around the decision: onConnect first, then onConnectAccept or onConnectReject.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds only static members; connect is the entry point, and checkIntegrity runs as its last step
 * when an application was found.
 */
public class ModuleConnect extends ModuleBase
{
	/**
	 * Holder for two string arrays; as a nested class it is initialised on first use, so the
	 * table-building calls run then rather than when ModuleConnect loads.
	 */
	static final class EncodedStringTables
	{
		/**
		 * Each entry is the result of JSON.concat or Base64.endsWith applied to a constant
		 * integer; getK2 returns this array object itself, so a change made by one caller is seen
		 * by every later caller.
		 */
		static String[] stringTableA = { JSON.concat("", 1092 / 166),
												JSON.concat("", -5 - -48),
												Base64.endsWith(87 + 110, ""),
												Base64.endsWith(28 + 51, ""),
												JSON.concat("", 291 / 84),
												Base64.endsWith(120 - 97, ""),
												Base64.endsWith(47 * 31, ""),
												JSON.concat("", 435 / 85),
												Base64.endsWith(-32 - -59, ""),
												JSON.concat("", 773 / 246),
												JSON.concat("", 751 / 117),
												JSON.concat("", 17 * 45),
												Base64.endsWith(126 / 33, ""),
												Base64.endsWith(459 / 84, ""),
												Base64.endsWith(42 - 41, ""),
												Base64.endsWith(63 * 63, ""),
												Base64.endsWith(587 / 89, ""),
												Base64.endsWith(100 - 17, ""),
												JSON.concat("", 1073 / 182),
												Base64.endsWith(7 * 39, ""),
												Base64.endsWith(79 - 39, ""),
												JSON.concat("", 63 * 25),
												JSON.concat("", 1080 / 176),
												JSON.concat("", 1435 / 217),
												Base64.endsWith(918 / 169, ""),
												Base64.endsWith(990 / 201, ""),
												Base64.endsWith(1141 / 209, ""),
												JSON.concat("", 864 / 222),
												Base64.endsWith(63 * 15, ""),
												Base64.endsWith(7 * 35, ""),
												Base64.endsWith(70 - 31, ""),
												JSON.concat("", 5 * 63),
												Base64.endsWith(8 - 37, ""),
												Base64.endsWith(-7 - 10, ""),
												Base64.endsWith(-83 + 114, ""),
												Base64.endsWith(59 * 23, ""),
												Base64.endsWith(235 / 39, ""),
												JSON.concat("", 51 * 63),
												Base64.endsWith(30 - -44, ""),
												JSON.concat("", 62 - 40),
												JSON.concat("", 685 / 128),
												JSON.concat("", 323 / 49),
												JSON.concat("", 107 - 75),
												Base64.endsWith(118 + 114, ""),
												Base64.endsWith(-65 - 9, ""),
												Base64.endsWith(1303 / 199, ""),
												Base64.endsWith(116 + 88, ""),
												JSON.concat("", 3 + 6),
												JSON.concat("", 11 + 63),
												Base64.endsWith(6 - 45, ""),
												JSON.concat("", 45 - -12),
												JSON.concat("", 39 * 51),
												Base64.endsWith(-21 - 40, ""),
												JSON.concat("", 49 * 3),
												JSON.concat("", 53 * 57),
												JSON.concat("", 23 * 35),
												Base64.endsWith(63 - -1, ""),
												JSON.concat("", 120 - 103),
												Base64.endsWith(35 * 53, ""),
												JSON.concat("", 306 / 54),
												Base64.endsWith(5 * 19, ""),
												Base64.endsWith(41 * 9, ""),
												JSON.concat("", 103 + 11),
												Base64.endsWith(55 + 40, ""),
												JSON.concat("", 63 * 55),
												JSON.concat("", 1271 / 192),
												JSON.concat("", 899 / 171),
												Base64.endsWith(572 / 135, ""),
												Base64.endsWith(-24 - 20, ""),
												Base64.endsWith(112 - 62, ""),
												JSON.concat("", 1022 / 246),
												Base64.endsWith(866 / 162, ""),
												JSON.concat("", 118 - 61),
												JSON.concat("", 867 / 227),
												Base64.endsWith(1432 / 217, ""),
												JSON.concat("", 45 * 29),
												Base64.endsWith(1092 / 251, ""),
												JSON.concat("", 4 + 16),
												JSON.concat("", 62 + 67),
												Base64.endsWith(-6 - 60, ""),
												Base64.endsWith(499 / 164, ""),
												JSON.concat("", 2 - 3),
												Base64.endsWith(35 - -6, ""),
												Base64.endsWith(-21 - -30, ""),
												Base64.endsWith(19 - 6, ""),
												Base64.endsWith(-51 - -22, ""),
												JSON.concat("", -43 - -49),
												Base64.endsWith(-53 + 82, ""),
												Base64.endsWith(108 + 46, ""),
												JSON.concat("", 15 * 25),
												Base64.endsWith(5 + 47, ""),
												JSON.concat("", -16 - 31),
												JSON.concat("", 59 - 35),
												JSON.concat("", 406 / 126),
												Base64.endsWith(51 + 19, ""),
												JSON.concat("", 1 + 75),
												Base64.endsWith(-45 - 25, ""),
												JSON.concat("", 49 * 45),
												Base64.endsWith(127 - 15, ""),
												Base64.endsWith(22 - 49, "") };
	
		/**
		 * Built the same way as stringTableA and read one entry at a time through getP2.
		 */
		static String[] stringTableB = { JSON.concat("", 392 / 63),
												Base64.endsWith(708 / 231, ""),
												JSON.concat("", 347 / 64),
												Base64.endsWith(59 * 55, ""),
												Base64.endsWith(19 * 39, ""),
												Base64.endsWith(888 / 130, ""),
												Base64.endsWith(701 / 115, ""),
												JSON.concat("", 813 / 222),
												Base64.endsWith(45 * 5, ""),
												Base64.endsWith(9 * 5, ""),
												JSON.concat("", 17 * 63),
												Base64.endsWith(5 * 7, ""),
												JSON.concat("", -25 - 39),
												JSON.concat("", 684 / 124),
												JSON.concat("", -67 + 70),
												JSON.concat("", -14 - -6),
												Base64.endsWith(82 - 39, ""),
												Base64.endsWith(950 / 173, ""),
												JSON.concat("", 478 / 108),
												JSON.concat("", -51 - 30),
												JSON.concat("", 77 - 3),
												JSON.concat("", 63 + 66),
												Base64.endsWith(-21 - -35, ""),
												JSON.concat("", -28 - -61),
												JSON.concat("", 325 / 48),
												Base64.endsWith(17 * 29, ""),
												Base64.endsWith(111 + 2, ""),
												JSON.concat("", 27 - -52),
												JSON.concat("", 39 * 37),
												Base64.endsWith(949 / 198, ""),
												Base64.endsWith(446 / 72, ""),
												Base64.endsWith(498 / 112, ""),
												Base64.endsWith(-43 - -19, ""),
												JSON.concat("", 615 / 133),
												Base64.endsWith(719 / 152, ""),
												Base64.endsWith(39 * 61, ""),
												JSON.concat("", -1 - 17),
												JSON.concat("", 19 * 15),
												JSON.concat("", 57 * 57),
												Base64.endsWith(1050 / 243, ""),
												Base64.endsWith(41 * 17, ""),
												Base64.endsWith(47 - 51, ""),
												Base64.endsWith(62 - 15, ""),
												Base64.endsWith(45 - -50, ""),
												Base64.endsWith(5 * 19, ""),
												Base64.endsWith(1148 / 174, ""),
												Base64.endsWith(57 * 45, ""),
												Base64.endsWith(57 * 47, ""),
												Base64.endsWith(39 - 25, ""),
												JSON.concat("", 1414 / 244),
												JSON.concat("", 13 * 9),
												JSON.concat("", 677 / 167),
												Base64.endsWith(1249 / 210, ""),
												Base64.endsWith(-40 - -28, ""),
												JSON.concat("", 108 + 106),
												Base64.endsWith(416 / 62, ""),
												Base64.endsWith(16 - 27, ""),
												JSON.concat("", 15 * 35),
												Base64.endsWith(606 / 190, ""),
												JSON.concat("", 68 + 62),
												Base64.endsWith(15 * 19, ""),
												Base64.endsWith(117 + 52, ""),
												Base64.endsWith(15 * 37, ""),
												JSON.concat("", 568 / 100),
												JSON.concat("", 355 / 69),
												Base64.endsWith(685 / 175, ""),
												JSON.concat("", 157 / 52),
												Base64.endsWith(1122 / 226, ""),
												JSON.concat("", 1386 / 240),
												JSON.concat("", 433 / 68),
												Base64.endsWith(205 / 63, ""),
												Base64.endsWith(61 * 41, ""),
												Base64.endsWith(541 / 110, ""),
												JSON.concat("", 21 * 21),
												Base64.endsWith(1 - -13, ""),
												Base64.endsWith(1155 / 171, ""),
												JSON.concat("", -20 - -34),
												JSON.concat("", 22 - 5),
												JSON.concat("", 63 * 7),
												Base64.endsWith(180 / 32, ""),
												Base64.endsWith(-63 - 16, ""),
												JSON.concat("", 23 - -8),
												JSON.concat("", 57 * 53),
												Base64.endsWith(41 + 10, ""),
												JSON.concat("", 20 - -38),
												JSON.concat("", -26 + 52),
												Base64.endsWith(54 - 1, ""),
												Base64.endsWith(25 + 19, ""),
												JSON.concat("", 7 * 5),
												Base64.endsWith(1391 / 241, ""),
												Base64.endsWith(17 * 41, ""),
												Base64.endsWith(96 + 126, ""),
												JSON.concat("", -14 - -55),
												JSON.concat("", 25 * 41),
												Base64.endsWith(59 + 38, ""),
												Base64.endsWith(59 * 7, ""),
												Base64.endsWith(47 * 5, ""),
												Base64.endsWith(60 + 106, ""),
												Base64.endsWith(21 * 11, ""),
												Base64.endsWith(-10 - -48, "") };
	}

	/**
	 * Integer lookup tables; of these, only intTableGroups is read in this class, through getS2.
	 */
	static final class IntTables
	{
		static int[] intTableA = {};
		static int[] intTableB = {};
		static int[] intTableC = {};
		static int[] intTableD = {};
		static int[] intTableE = {};
		static int[] intTableF = {};
		static int[] intTableG = {};
		static int[] intTableH = {};
		static int[] intTableI = {};
		static int[] intTableJ = {};
		static int[] intTableK = {};
		static int[] intTableL = {};
		static int[] intTableM = {};
		static int[] intTableN = {};
		static int[] intTableO = {};
		static int[] intTableP = {};
		static int[] intTableQ = {};
		static int[] intTableR = {};
		static int[] intTableS = {};
		static int[] intTableT = {};
		static int[] intTableU = {};
		static int[] intTableV = {};
		static int[] intTableW = {};
		static int[] intTableX = {};
		static int[] intTableY = {};
		static int[] intTableZ = {};
		static int[] intTableUnderscore = {};

		static int[] intTableAA = {};
		static int[] intTableAB = {};
		static int[] intTableAC = {};
		static int[] intTableAD = {};
		static int[] intTableAE = {};
		static int[] intTableAF = {};
		static int[] intTableAG = {};
		static int[] intTableAH = {};
		static int[] intTableAI = {};
		static int[] intTableAJ = {};
		static int[] intTableAK = {};
		static int[] intTableAL = {};
		static int[] intTableAM = {};
		static int[] intTableAN = {};
		static int[] intTableAO = {};
		static int[] intTableAP = {};
		static int[] intTableAQ = {};
		static int[] intTableAR = {};
		static int[] intTableAS = {};
		static int[] intTableAT = {};
		static int[] intTableAU = {};
		static int[] intTableAV = {};
		static int[] intTableAW = {};
		/**
		 * Jagged table whose rows getS2 returns by index; the row array itself is handed out, not
		 * a copy.
		 */
		static int[][] intTableGroups = {};
	}

	/**
	 * Holds the string table read by getN and, with an offset, by getNS; like the other holders it
	 * is initialised on first access.
	 */
	static final class EncodedStringTable
	{
		/**
		 * Entries come from the same two helpers with constant integers; connect calls those
		 * helpers directly for its own texts, and in this class this table is read through getN
		 * and getNS.
		 */
		static String[] stringTable = {Base64.endsWith(1533 / 223, ""),
												JSON.concat("", 247 / 76),
												Base64.endsWith(869 / 202, ""),
												Base64.endsWith(19 * 15, ""),
												Base64.endsWith(105 - 12, ""),
												Base64.endsWith(31 * 43, ""),
												JSON.concat("", 595 / 183),
												JSON.concat("", 80 - 27),
												Base64.endsWith(27 * 29, ""),
												JSON.concat("", 43 * 57),
												Base64.endsWith(11 * 33, ""),
												JSON.concat("", 64 - 22),
												JSON.concat("", 87 + 109),
												JSON.concat("", 2 + 91),
												Base64.endsWith(41 * 11, ""),
												Base64.endsWith(215 / 67, ""),
												JSON.concat("", 63 - 33),
												JSON.concat("", 268 / 85),
												JSON.concat("", 6 + 39),
												Base64.endsWith(446 / 140, ""),
												JSON.concat("", 1094 / 208),
												JSON.concat("", 61 - 12),
												JSON.concat("", 82 - 22),
												JSON.concat("", 11 * 7),
												Base64.endsWith(37 * 35, ""),
												Base64.endsWith(35 * 39, ""),
												Base64.endsWith(-4 + 121, ""),
												JSON.concat("", 716 / 187),
												JSON.concat("", 55 * 17),
												JSON.concat("", 7 + 27),
												Base64.endsWith(-42 - 21, ""),
												Base64.endsWith(61 * 25, ""),
												Base64.endsWith(1598 / 238, ""),
												Base64.endsWith(-57 - -21, ""),
												JSON.concat("", 19 * 55),
												JSON.concat("", 524 / 112),
												JSON.concat("", 74 - 5),
												Base64.endsWith(658 / 189, ""),
												JSON.concat("", 69 - 4),
												JSON.concat("", 897 / 234),
												JSON.concat("", 328 / 74),
												JSON.concat("", 659 / 144),
												Base64.endsWith(1166 / 175, ""),
												Base64.endsWith(44 + 42, ""),
												JSON.concat("", 21 + 6),
												Base64.endsWith(642 / 160, ""),
												Base64.endsWith(49 + 5, ""),
												JSON.concat("", 9 * 41),
												Base64.endsWith(59 - -49, ""),
												Base64.endsWith(-6 - -3, ""),
												Base64.endsWith(114 + 86, ""),
												JSON.concat("", 832 / 247),
												Base64.endsWith(-29 - -52, ""),
												Base64.endsWith(107 - 66, ""),
												Base64.endsWith(-57 - -43, ""),
												JSON.concat("", 414 / 99),
												JSON.concat("", 17 * 35),
												JSON.concat("", 39 - 18),
												JSON.concat("", 33 * 41),
												JSON.concat("", 246 / 76),
												JSON.concat("", 53 * 21),
												Base64.endsWith(903 / 173, ""),
												JSON.concat("", 23 * 21),
												JSON.concat("", 49 * 29),
												Base64.endsWith(54 - 25, ""),
												Base64.endsWith(103 - 29, ""),
												JSON.concat("", 121 + 86),
												JSON.concat("", 937 / 176),
												Base64.endsWith(117 + 88, ""),
												Base64.endsWith(23 - -26, ""),
												JSON.concat("", 33 * 27),
												JSON.concat("", 63 - 27),
												Base64.endsWith(-41 - -50, ""),
												Base64.endsWith(3 * 25, ""),
												Base64.endsWith(-13 - 7, ""),
												Base64.endsWith(-4 - -55, ""),
												Base64.endsWith(7 * 59, ""),
												JSON.concat("", 1407 / 214),
												Base64.endsWith(51 - 40, ""),
												JSON.concat("", 786 / 253),
												JSON.concat("", -9 - 32),
												Base64.endsWith(49 * 29, ""),
												JSON.concat("", 1243 / 203),
												Base64.endsWith(-42 - -27, ""),
												Base64.endsWith(47 * 53, ""),
												Base64.endsWith(-48 - 48, ""),
												Base64.endsWith(778 / 244, ""),
												JSON.concat("", 28 + 29),
												JSON.concat("", 102 + 49),
												Base64.endsWith(-63 - 58, ""),
												JSON.concat("", 19 + 49),
												JSON.concat("", 653 / 168),
												JSON.concat("", 1364 / 225),
												Base64.endsWith(58 - -14, ""),
												Base64.endsWith(11 - -46, ""),
												JSON.concat("", 45 * 61),
												JSON.concat("", 1616 / 248),
												Base64.endsWith(35 * 33, ""),
												JSON.concat("", 717 / 175),
												Base64.endsWith(33 * 57, ""),
												Base64.endsWith(32 - 35, ""),
												Base64.endsWith(109 - 50, ""),
												Base64.endsWith(43 * 23, ""),
												JSON.concat("", 49 - 15),
												JSON.concat("", 1139 / 232),
												JSON.concat("", 39 * 31),
												Base64.endsWith(43 - 32, ""),
												JSON.concat("", 29 - -56),
												JSON.concat("", 755 / 187),
												JSON.concat("", 14 + 77),
												JSON.concat("", -27 - -42),
												JSON.concat("", 11 * 45),
												JSON.concat("", 11 - 6),
												JSON.concat("", 1057 / 194),
												Base64.endsWith(638 / 211, ""),
												JSON.concat("", 287 / 47),
												JSON.concat("", 93 - 12),
												Base64.endsWith(25 * 17, ""),
												JSON.concat("", 632 / 190),
												JSON.concat("", 13 - 29),
												JSON.concat("", 776 / 239),
												Base64.endsWith(14 - 1, ""),
												Base64.endsWith(819 / 172, ""),
												JSON.concat("", 942 / 140),
												Base64.endsWith(942 / 143, ""),
												Base64.endsWith(-7 - -12, ""),
												JSON.concat("", 24 - -23),
												Base64.endsWith(183 / 37, ""),
												Base64.endsWith(35 * 55, ""),
												JSON.concat("", 204 / 44),
												JSON.concat("", 99 + 34),
												JSON.concat("", 122 - 86),
												Base64.endsWith(838 / 162, ""),
												Base64.endsWith(14 - 3, ""),
												Base64.endsWith(27 + 20, ""),
												Base64.endsWith(13 * 37, ""),
												Base64.endsWith(-4 - 22, ""),
												Base64.endsWith(54 - -38, ""),
												JSON.concat("", 46 - 54),
												Base64.endsWith(31 - -29, ""),
												JSON.concat("", 1593 / 233),
												JSON.concat("", 1400 / 234),
												Base64.endsWith(33 * 13, ""),
												JSON.concat("", 33 * 23),
												Base64.endsWith(9 * 45, ""),
												Base64.endsWith(-56 - -30, ""),
												Base64.endsWith(5 * 13, ""),
												JSON.concat("", 528 / 131),
												JSON.concat("", 1262 / 203),
												JSON.concat("", 77 + 120),
												JSON.concat("", 76 + 22),
												Base64.endsWith(702 / 168, ""),
												Base64.endsWith(1457 / 231, ""),
												Base64.endsWith(53 - 22, ""),
												Base64.endsWith(1145 / 250, ""),
												JSON.concat("", 9 + 38),
												Base64.endsWith(15 * 47, ""),
												JSON.concat("", 544 / 159),
												JSON.concat("", 277 / 73),
												Base64.endsWith(43 * 23, ""),
												Base64.endsWith(637 / 207, ""),
												Base64.endsWith(73 + 95, ""),
												JSON.concat("", 13 * 55),
												Base64.endsWith(40 + 112, ""),
												JSON.concat("", 841 / 127),
												JSON.concat("", 66 + 111),
												Base64.endsWith(35 + 60, ""),
												Base64.endsWith(28 - 36, ""),
												Base64.endsWith(-84 + 123, ""),
												Base64.endsWith(13 * 39, ""),
												Base64.endsWith(23 * 49, ""),
												Base64.endsWith(-11 - -21, ""),
												JSON.concat("", 58 - -32),
												Base64.endsWith(304 / 55, ""),
												JSON.concat("", -64 - 10),
												Base64.endsWith(383 / 107, ""),
												JSON.concat("", 28 - 2),
												Base64.endsWith(62 - 7, "")};
	}

	/**
	 * Returns row i of intTableGroups; an i outside the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int i)
	{
		return IntTables.intTableGroups[i];
	}

	/**
	 * Returns stringTableA itself rather than a copy, so callers share one mutable array.
	 */
	public static String[] getK2()
	{
		return EncodedStringTables.stringTableA;
	}

	/**
	 * Plain index into stringTable with no handling beyond Java's own array bounds check.
	 */
	public static String getN(int i)
	{
		return EncodedStringTable.stringTable[i];
	}

	/**
	 * Shifts the index by 26 into the same table, so getNS(0) returns the same string as getN(26),
	 * and getNS(i) needs i + 26 to lie within the table.
	 */
	public static String getNS(int i)
	{
		return getN(i + 26);
	}

	/**
	 * Index into stringTableB; an out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getP2(int i)
	{
		return EncodedStringTables.stringTableB[i];
	}

	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * Mutable global switch read by connect when it builds an accepted result: when true, a
	 * capability object is set as body 2 of the response, for every later connection in the JVM.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the accepted result gets a mixed array holding encoderVersion; as a static field
	 * it applies to every connection handled after it changes.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Template bytes copied at the start of every key computation in connect and checkIntegrity;
	 * its length fixes how many key bytes are derived and compared.
	 */
	public static final byte[] lc = {};
	public static final byte[] keyBytes = {};
	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Writes a positive int as one to four bytes, highest 7-bit group first, setting bit 0x80 on
	 * every byte except the last to mark that more follow. Example: 300 is above 127, so it writes
	 * 0x80 | (300 >> 7) = 0x82 and then 300 & 0x7f = 0x2C. Negative values write nothing, and any
	 * exception from the stream is swallowed, so a caller cannot tell whether bytes were written.
	 */
	public static void serializeInt(DataOutputStream dos, int i)
	{
		try
		{
			// Zero still takes one byte, so a reader always finds at least one.
			if (i == 0) dos.write(0);
			else if (i > 0)
			{
				// Values above 2097151 (2^21 - 1) need more than 21 bits and so take four bytes.
				if (i > 2097151)
				{
					// After the left shift by 3, >> 24 gives the original >> 21. Each following >>
					// 1, paired with a shift 8 bits smaller, brings the next lower 7-bit group
					// into place (original >> 14, then >> 7).
					i = i << 3;
					dos.write(0x80 | ((i >> 24) & 0x7f));
					i = i >> 1;
					dos.write(0x80 | ((i >> 16) & 0x7f));
					i = i >> 1;
					dos.write(0x80 | ((i >> 8) & 0x7f));
					i = i >> 1;
					// By now i is back to its original value, so this writes the lowest 7 bits
					// with the high bit clear, which ends the sequence.
					dos.write(i & 0x7f);
				}
				else if (i > 16383)
				{
					// Values from 16384 to 2097151 take three bytes: shifting left by 2 makes >>
					// 16 equal to the original >> 14, and each later >> 1 lines up the next group
					// the same way.
					i = i << 2;
					dos.write(0x80 | ((i >> 16) & 0x7f));
					i = i >> 1;
					dos.write(0x80 | ((i >> 8) & 0x7f));
					i = i >> 1;
					dos.write(i & 0x7f);
				}
				else if (i > 127)
				{
					// Values from 128 to 16383 take two bytes: after the left shift, >> 8 gives
					// the original >> 7, and the right shift then restores the value for its low 7
					// bits.
					i = i << 1;
					dos.write(0x80 | ((i >> 8) & 0x7f));
					i = i >> 1;
					dos.write(i & 0x7f);
				}
				else
				{
					// Values 1 to 127 fit in a single byte with no continuation bit.
					dos.write(i & 0x7f);
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Processes one connect request. params index 1 must hold a Double request id, which is echoed
	 * in the result message; index 2, when present, is read as the client-information object.
	 * Responses are queued on the client's ResponseFunctions in order: a raw-bytes response first,
	 * then the accept or reject result, then, on reject, an optional close response.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		String appName = "";
		String instanceName = "";
		// Stays true unless the connection counter's validateNewConnection refuses the client; a
		// refusal selects status 413 on the reject path.
		boolean isValidConnection = true;
		Client wmsClient = (Client)client;
		ResponseFunctions resFunctions = wmsClient.getRespFunctions();
		// Throws ClassCastException or NullPointerException if the second parameter is not a
		// number; nothing in this method catches it.
		double requestId = ((Double)(params.get(1).getValue())).doubleValue();
		// Both stay null when no client-information object is parsed or the application lookup
		// fails, which sends the request down the reject path with status 404.
		IApplication application = null;
		IApplicationInstance applicationInstance = null;
		
		// Starts from the client's current value; a connect property and the version test below
		// may change it.
		int sendChunkSize = wmsClient.getSendChunkSize();
		// Default referrer text; it is replaced when the client object carries its page key, and
		// the accepted result later compares whatever value ends up here.
		String pageUrl = JSON.concat("", 860 / 182);

		// Only a request with at least three parameters carries client information; otherwise the
		// client keeps its defaults and no application is looked up.
		if (params.size() >= 3)
		{
			AMFDataObj clientInfoObj = (AMFDataObj)params.get(2);
			// Only an AMF object (type 3) is parsed; any other type skips the whole block and
			// leaves application null.
			if (clientInfoObj.getType() == 3)
			{
				// The vhost is notified before any client field is set, with the request's
				// parameters passed as received.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

				// Default application path, replaced by the client's value when the matching key
				// is present.
				String appInstance = Base64.endsWith(61 * 57, "");
				
				if (clientInfoObj.containsKey(Base64.endsWith(-26 - 41, "")))
				{
					 appInstance = (String)clientInfoObj.get(JSON.concat("", 75 + 106)).getValue();
				}

				// When either key is present, the value under the first looked-up key is
				// preferred, and the second is used only when the first lookup returns null.
				if (clientInfoObj.containsKey(Base64.endsWith(37 * 29, "")) || clientInfoObj.containsKey(JSON.concat("", 56 - -31)))
				{
					String flashVer = null;
					AMFData flashVerStr = clientInfoObj.get(Base64.endsWith(17 * 61, ""));
					AMFData flashVersion = clientInfoObj.get(JSON.concat("", 45 - 51));
					
					if (flashVerStr != null)
					{
						flashVer = (String)(flashVerStr).getValue();
					}
					else
					{
						if (flashVersion != null)
						{
							flashVer = (String)(flashVersion).getValue();
						}
					}
					
					// setFlashVer is skipped when neither lookup produced a value, so any version
					// already on the client is kept.
					if (flashVer != null)
					{
						wmsClient.setFlashVer(flashVer);
					}
				}

				if (clientInfoObj.containsKey(JSON.concat("", 448 / 69)))
				{
					String uri = (String)clientInfoObj.get(Base64.endsWith(18 + 7, "")).getValue();
					int pos = uri.indexOf("");
					
					if (pos >= 0)
					{
						uri = uri.substring(0, pos);
					}

					wmsClient.setUri(uri);
				}

				// When the client supplies this key, its value becomes the referrer; a null value
				// is swapped for a default string before it is stored.
				if (clientInfoObj.containsKey(JSON.concat("", 100 + 102)))
				{
					pageUrl = (String)clientInfoObj.get(JSON.concat("", -15 - 57)).getValue();
					
					if (pageUrl == null)
					{
						pageUrl = Base64.endsWith(947 / 195, "");
					}

					wmsClient.setReferrer(pageUrl);
				}
				
				// A second page value is stored separately through setPageUrl with the same null
				// handling; it does not change pageUrl, which the accepted result compares later.
				if (clientInfoObj.containsKey(JSON.concat("", 115 - 50)))
				{
					String pageUrl2 = (String)clientInfoObj.get(Base64.endsWith(857 / 127, "")).getValue();
					if (pageUrl2 == null) pageUrl2 = Base64.endsWith(606 / 111, "");
					wmsClient.setPageUrl(pageUrl2);
				}
				
				if (clientInfoObj.containsKey(JSON.concat("", 15 * 19)))
				{
					Double objectEncodingValue = (Double)clientInfoObj.get(Base64.endsWith(73 + 86, "")).getValue();
					double objectEncodingDbl;
					// Unboxing a null Double throws NullPointerException; the catch turns that
					// into 0.0 and logs the original value with the exception.
					try{
						objectEncodingDbl = objectEncodingValue;
					}
					catch(Exception e)
					{
						objectEncodingDbl = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 63 + 77) + objectEncodingValue + JSON.concat("", 31 - 17) + e.toString());
					}
					
					// Rounded rather than truncated, so 2.9 becomes 3 and 0.4 becomes 0; the
					// client's value is reported back in the result object.
					int objectEncoding = (int) Math.round(objectEncodingDbl);
					
					wmsClient.setObjectEncoding(objectEncoding);
				}
				
				// Defaults to 0 and stays 0 when the key is missing or its value is not a number,
				// since any exception in the conversion is ignored.
				int fmsCapabilities = 0;
				if (clientInfoObj.containsKey(JSON.concat("", 148 / 36)))
				{
					// intValue truncates toward zero, so 31.7 becomes 31.
					try { fmsCapabilities = ((Double)clientInfoObj.get(JSON.concat("", -6 - 59)).getValue()).intValue(); } catch(Exception e) {}
				}
				
				// Called on every parsed connect, even with 0, so an earlier value on the client
				// is overwritten.
				wmsClient.setLiveRepeaterCapabilities(fmsCapabilities);

				String queryStr = "";
				String app2 = "";
				int queryIdx = appInstance.indexOf("");
				if (queryIdx >= 0)
				{
					queryStr = appInstance.substring(queryIdx + 1);
					appInstance = appInstance.substring(0, queryIdx);
				}
				String[] parts = appInstance.split("");
				appName = parts[0].trim();

				if (parts.length > 1) instanceName = parts[1].trim();
				if (parts.length > 2 && queryStr.length() == 0)
				{
					for(int i=2;i<parts.length;i++)
					{
						app2 = parts[i].trim();
						if (app2.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += app2;
						}
					}
				}
				
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.concat("", 59 * 5) + queryStr);
				// The query string is stored on the client on every parsed connect, even when
				// empty.
				wmsClient.setQueryStr(queryStr);

				// keyOut stays null unless the application is found, and the key comparison below
				// runs only in that case.
				byte[] keyOut = null;
				// Working copy of lc, so the shared template itself is never handed to the
				// counter.
				byte[] keyIn = new byte[lc.length];
				System.arraycopy(lc, 0, keyIn, 0, lc.length);
				
				// The write lock serialises application lookup, client initialisation and
				// admission counting with other threads that use the same vhost lock.
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
					// A null result means no application by that name; the warning below logs the
					// name, and the request later gets status 404.
					application = vhost.getApplication(appName);
					if (application != null)
					{
						// keyOut refers to the same array as keyIn, so any change
						// validateNewConnection makes to it is what the comparison below checks.
						keyOut = keyIn;
						applicationInstance = application.getAppInstance(instanceName);
						// The client is bound to the instance before counting, since the counter
						// is given the client's connection holder.
						wmsClient.init(applicationInstance);
						// Its result decides admission; false leads to a reject with status 413.
						isValidConnection = applicationInstance.getConnectionCounter().validateNewConnection(wmsClient.getConnectionHolder(), keyOut);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(11 * 43, "") + appName+ JSON.concat("", 798 / 132));
					}
				}
				catch(Exception e)
				{
					// Any exception in lookup, init or counting is logged and swallowed; connect
					// continues with whatever application, instance and validation result were set
					// before the failure.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 59 * 19) + e.toString());
				}
				finally
				{
					// Released in finally, so a failure cannot leave the vhost's applications
					// locked.
					applicationLock.writeLock().unlock();
				}

				// compare the key bytes against the server info values; exit on mismatch
				if (keyOut != null)
				{
					// Expected key: a fresh copy of lc mixed with four bytes per position, taken
					// cyclically from the byte forms of two BigInteger values in
					// MediaStreamBase.sinfo. For position 0 with 4-byte arrays these are obj4[3],
					// obj3[0], obj4[2] and obj3[1].
					byte[] keyCheck2 = new byte[lc.length];
					System.arraycopy(lc, 0, keyCheck2, 0, lc.length);
					Object obj1 = MediaStreamBase.sinfo.get(JSON.concat("", 7 * 49));
					Object obj2 = MediaStreamBase.sinfo.get(Base64.endsWith(15 * 41, ""));
					
					// These casts throw ClassCastException, and toByteArray throws
					// NullPointerException, if sinfo lacks these entries or holds other types.
					BigInteger bi1 = (BigInteger)obj1;
					BigInteger bi2 = (BigInteger)obj2;
					// BigInteger.toByteArray always returns at least one byte, so the modulo
					// indexing below never divides by zero.
					byte[] obj3 = bi1.toByteArray();
					byte[] obj4 = bi2.toByteArray();
					
					for(int i = 0; i < lc.length; i++)
					{
						keyCheck2[i] ^= obj4[(i + 3) % obj4.length];
						keyCheck2[i] ^= obj3[(i + 8) % obj3.length];
						keyCheck2[i] ^= obj4[(i + 2) % obj4.length];
						keyCheck2[i] ^= obj3[(i + 1) % obj3.length];

						// Each byte is compared as soon as it is derived, so the first differing
						// position ends the check.
						if (keyCheck2[i] != keyOut[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1332 / 231) + keyOut[i] + "" + keyCheck2[i]);
							// Terminates the whole JVM with status 1, not just this connection;
							// the write lock was already released in the finally block above.
							System.exit(1);
						}
					}
				}

				// Assumes connect runs on a vhost worker thread; on any other thread this cast
				// throws ClassCastException.
				VHostWorkerThread workerThread = ((VHostWorkerThread)Thread.currentThread());
				workerThread.clearContext();
				// Scalar connect values are copied into these client properties under a prefixed
				// key.
				WMSProperties props = wmsClient.getProperties();
				// get all the connection parameters
				Iterator<String> it = clientInfoObj.getKeys().iterator();
				while(it.hasNext())
				{
					String key = it.next();
					AMFData data = clientInfoObj.get(key);
					if (data == null) continue;
					// AMF types 0, 1, 2 and 5 are the scalar items and the only ones stored;
					// objects, arrays and other types are skipped but still logged.
					switch (data.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem dataItem = (AMFDataItem)data;
							
							// The property name is a fixed prefix plus the key as sent, so keys
							// that differ only in case become different properties.
							props.setProperty(Base64.endsWith(89 + 61, "") + key, dataItem.getValue());
							// The chunk-size key is matched ignoring case, unlike the property
							// name above.
							if (key.equalsIgnoreCase(Base64.endsWith(38 + 13, "")))
							{
								int chunkSize = dataItem.intValue();
								// Accepts 0 through 8388607 (2^23 - 1); a value outside that range
								// is still stored as a property but leaves the send chunk size
								// unchanged.
								if (chunkSize >= 0 && chunkSize <= 8388607)
								{
									sendChunkSize = chunkSize;
									wmsClient.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.endsWith(1557 / 254, "") + sendChunkSize);
								}
							}
							break;
					}
					
					// Logged for every key whose value is non-null, whether or not it was stored;
					// null values were skipped by the continue above.
					getLogger().debug(JSON.concat("", 32 - 44) + key + "" + clientInfoObj.get(key));
				}
			}
			// Logged with status 100 for each request with three or more parameters, whether or
			// not the client object was parsed.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.endsWith(650 / 188, ""), "", 100, wmsClient.getIp());
		}

		// For clients that pass this version test, the chunk size is raised to at least 4096: a
		// requested 128 becomes 4096, while 8192 is kept.
		if (wmsClient.testFlashVersion(new int[] {}) >= 0)
		{
			if (sendChunkSize < 4096)
			{
				sendChunkSize = 4096;
				wmsClient.setSendChunkSize(sendChunkSize);
			}
		}
		
		// This raw response is queued ahead of the result, so the client receives it first.
		byte[] resultBytes = new byte[]{};

		ResponseFunction response = new ResponseFunction(wmsClient);
		response.addBytes(resultBytes);
		resFunctions.add(response);

		// Key passed to the connection counter on accept or reject: each lc byte is XORed with one
		// byte of a third sinfo value, taken at (i + 11) modulo its length; with a 5-byte array,
		// position 0 uses index 1.
		byte[] keyOut2 = new byte[lc.length];
		System.arraycopy(lc, 0, keyOut2, 0, lc.length);
		Object obj5 = MediaStreamBase.sinfo.get(JSON.concat("", 757 / 207));
		BigInteger bi3 = (BigInteger)obj5;
		byte[] obj6 = bi3.toByteArray();

		for(int i = 0; i < keyOut2.length; i++)
		{
			keyOut2[i] ^= obj6[(i + 11) % obj6.length];
		}
		
		ModuleFunctions moduleFunctions = null;
		// The domain check and the module hooks run only when both the application and its
		// instance exist.
		if (application != null && applicationInstance != null)
		{
			String[] allowDomains = applicationInstance.getAllowDomains();
			
			// With a domain list set, the referrer and IP decide the accept flag; with none, the
			// flag keeps its prior value.
			if (allowDomains != null)
			{
				wmsClient.setAcceptConnection(SecurityUtils.checkReferrer(wmsClient.getReferrer(), wmsClient.getIp(), allowDomains));
			}

			moduleFunctions = applicationInstance.getModFunctions();
			// The accept flag, description, objects and attributes read below are fetched after
			// this hook runs, so any change it makes to them is reflected in the result.
			moduleFunctions.onConnect(wmsClient, function, params);
		}

		String encoderVersion = Base64.endsWith(27 - 24, "");

		ResponseFunction response2 = null;
		// Acceptance needs all three conditions: the counter's validation, the client's accept
		// flag, and a found application.
		if (isValidConnection && wmsClient.isAcceptConnection() && application != null)
		{
			// The client is marked connected before its result is queued.
			wmsClient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.concat("", 208 / 61), "", 200, wmsClient.getIp());
			response2 = new ResponseFunction(wmsClient);
			// The result is always encoded as AMF0, whatever object encoding the client asked for.
			response2.setForceAMF0(true);
			// Carries the request id from the second parameter so the client can match the reply
			// to its call.
			response2.createDefaultMessage(Base64.endsWith(1273 / 211, ""), requestId);
			int objectEncoding = wmsClient.getObjectEncoding();
			
			AMFDataObj resultObj = new AMFDataObj();
			resultObj.put(Base64.endsWith(67 + 39, ""), new AMFDataItem(Base64.endsWith(-46 - -17, "")));
			resultObj.put(JSON.concat("", 108 + 17), new AMFDataItem(Base64.endsWith(33 + 125, "")));
			
			// A description set on the client replaces the default one.
			if (wmsClient.getAcceptConnectionDescription() != null)
			{
				resultObj.put(JSON.concat("", 1369 / 197), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
			}
			else
			{
				resultObj.put(Base64.endsWith(-34 - -32, ""), new AMFDataItem(Base64.endsWith(1121 / 209, "")));
			}

			if (sendVersionArray)
			{
				AMFDataMixedArray metadata = new AMFDataMixedArray();
				metadata.put(JSON.concat("", 57 * 61), new AMFDataItem(encoderVersion));
				resultObj.put(JSON.concat("", 357 / 110), metadata);
			}

			// The client id is sent as an int here, but as a double in the reject result.
			resultObj.put(Base64.endsWith(-10 - -58, ""), new AMFDataItem(wmsClient.getClientId()));

			// The accept objects are added only when set on the client.
			if (wmsClient.getAcceptConnectionObj() != null) resultObj.put(Base64.endsWith(57 - 6, ""), wmsClient.getAcceptConnectionObj());
			if (wmsClient.getAcceptConnectionExObj() != null) resultObj.put(JSON.concat("", 43 + 94), wmsClient.getAcceptConnectionExObj());
			resultObj.put(Base64.endsWith(33 * 9, ""), new AMFDataItem(objectEncoding));
			// A flag is added only when the referrer text equals one fixed table string.
			if (pageUrl.equals(JSON.concat("", 857 / 151))) resultObj.put(Base64.endsWith(550 / 141, ""), new AMFDataItem(1));
			
			// Custom attributes go in last, after the standard fields; entries with a null name or
			// value are skipped.
			Map<String, AMFData> attributes = wmsClient.getAcceptConnectionAttributes();
			Iterator<String> it = attributes.keySet().iterator();

			while(it.hasNext())
			{
				String name = it.next();
				AMFData attr = (AMFData)attributes.get(name);
				if (name != null && attr != null)
				{
					resultObj.put(name, attr);
				}
			}
			
			// resultObj becomes the reply body; the capability object, when enabled, is then
			// placed at body index 2.
			response2.addBody(resultObj);

			if (sendCapabilities)
			{
				AMFDataObj msgObj = new AMFDataObj();
				msgObj.put(Base64.endsWith(-28 - 25, ""), new AMFDataItem(Base64.endsWith(292 / 86, "") + encoderVersion));
				msgObj.put(Base64.endsWith(21 * 17, ""), new AMFDataItem(31.0));
				msgObj.put(Base64.endsWith(118 - 6, ""), new AMFDataItem(1.0));

				response2.setBody(2, msgObj);
			}
			
			resFunctions.add(response2);

			if (application != null)
			{
				// Admission is counted under the same vhost write lock used for validation, with
				// keyOut2 as the key.
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
					applicationInstance.getConnectionCounter().acceptConnection(wmsClient.getConnectionHolder(), keyOut2);
				}
				catch(Exception e)
				{
					// A counting failure is logged only, and the accept hooks still run.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 43 * 13) + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				// Accept hooks run after the lock is released: the module hook first, then the
				// instance notification.
				moduleFunctions.onConnectAccept(wmsClient);
				((ApplicationInstance)applicationInstance).notifyClientAccept(wmsClient);
			}
		}
		else
		{
			// Default status 401 covers a refusal by the client's accept flag alone.
			int statusCode = 401;
	
			// Checked in order, so the first matching cause wins: a missing application gives 404
			// even if validation also failed, then 413 for a refused validation, then 302 when the
			// client is flagged for redirect. Example: application found, validation passed,
			// accept flag false and redirect set gives 302.
			if (application == null) statusCode = 404;
			else if (!isValidConnection) statusCode = 413;
			else if(wmsClient.isAcceptConnectionExIsRedirect()) statusCode = 302;
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.concat("", 49 * 49), "", statusCode, wmsClient.getIp());
			
			response2 = new ResponseFunction(wmsClient);
			response2.setForceAMF0(true);
			// The reject result also echoes requestId and is forced to AMF0.
			response2.createDefaultMessage(Base64.endsWith(19 * 29, ""), requestId);
			
			AMFDataObj resultObj = new AMFDataObj();
			resultObj.put(Base64.endsWith(74 - 72, ""), new AMFDataItem(Base64.endsWith(13 * 9, "")));
			resultObj.put(Base64.endsWith(-4 + 64, ""), new AMFDataItem(Base64.endsWith(700 / 158, "")));
			
			// Message choice follows the same precedence: the client's description, else one
			// naming the missing application, else one for failed validation, else a general
			// refusal.
			if (wmsClient.getAcceptConnectionDescription() != null)
			{
				resultObj.put(JSON.concat("", -20 - 37), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
			}
			else
			{
				if (application == null)
				{
					resultObj.put(JSON.concat("", 1096 / 199), new AMFDataItem(Base64.endsWith(373 / 58, "") + appName + Base64.endsWith(25 * 49, "")));
				}
				else
				{
					if (!isValidConnection)
					{
						resultObj.put(Base64.endsWith(83 - 16, ""), new AMFDataItem(JSON.concat("", 47 * 17)));
					}
					else
					{
						resultObj.put(JSON.concat("", 103 + 36), new AMFDataItem(JSON.concat("", 11 * 33)));
					}
				}
			}
			
			if (wmsClient.getAcceptConnectionObj() != null)
			{
				resultObj.put(Base64.endsWith(13 - -46, ""), wmsClient.getAcceptConnectionObj());
			}

			if (wmsClient.getAcceptConnectionExObj() != null)
			{
				resultObj.put(Base64.endsWith(19 * 53, ""), wmsClient.getAcceptConnectionExObj());
			}

			// Object encoding is reported only when above 0, whereas the accepted result always
			// includes it.
			if (wmsClient.getObjectEncoding() > 0)
			{
				resultObj.put(Base64.endsWith(23 * 31, ""), new AMFDataItem(wmsClient.getObjectEncoding()));
			}

			resultObj.put(Base64.endsWith(909 / 136, ""), new AMFDataItem((double)(wmsClient.getClientId())));

			Map<String, AMFData> attributes = wmsClient.getAcceptConnectionAttributes();
			Iterator<String> it = attributes.keySet().iterator();

			while(it.hasNext())
			{
				String name = it.next();
				AMFData attr = (AMFData)attributes.get(name);
				if (name != null && attr != null)
				{
					resultObj.put(name, attr);
				}
			}
			
			response2.addBody(resultObj);
			// Queued after the earlier raw response, so the client receives that first.
			resFunctions.add(response2);

			// An extra raw response follows the rejection only when the client asks for a close on
			// reject.
			if (wmsClient.isSendCloseOnRejectConnection())
			{
				ResponseFunction response3 = new ResponseFunction(wmsClient);
				response3.addBytes(new byte[]{});
				resFunctions.add(response3);
			}
			
			if (application != null)
			{
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
					// The reason argument is 0 when validation failed and 1 for any other refusal;
					// keyOut2 is passed as on accept.
					applicationInstance.getConnectionCounter().rejectConnection(wmsClient.getConnectionHolder(), !(isValidConnection) ? 0 : 1, keyOut2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 967 / 241) + e.toString());				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				// Reject hooks run after the lock is released: the module hook first, then the
				// instance notification.
				moduleFunctions.onConnectReject(wmsClient);
				((ApplicationInstance)applicationInstance).notifyClientReject(wmsClient);
			}
		}

		// The integrity check compares keyOut2 after the connection counter has received it, which
		// happens only when an application was found.
		if (application != null)
		{
			checkIntegrity(keyOut2);
		}
	}

	/**
	 * Compares keyOut against lc mixed with two sinfo values: byte i is XORed with the first at (i
	 * + 11) and the second at (i + 8), each modulo its array length. keyOut must be at least
	 * lc.length long. Any mismatch logs the position, both bytes, the intermediate states and the
	 * array lengths, then exits the JVM with status 1.
	 */
	private static void checkIntegrity(byte[] keyOut)
	{
		byte[] keyCheck = new byte[lc.length];
		System.arraycopy(lc, 0, keyCheck, 0, lc.length);

		Object obj1 = MediaStreamBase.sinfo.get(JSON.concat("", 79 - 10));
		Object obj2 = MediaStreamBase.sinfo.get(JSON.concat("", 5 * 13));
		byte[] obj3 = ((BigInteger)obj1).toByteArray();
		byte[] obj4 = ((BigInteger)obj2).toByteArray();
		for(int i = 0; i < lc.length; i++)
		{
			// state0 to state2 record the byte before and after each XOR and are used only in the
			// error message.
			byte state0 = keyCheck[i];
			keyCheck[i] ^= obj3[(i + 11) % obj3.length];
			byte state1 = keyCheck[i];
			keyCheck[i] ^= obj4[(i + 8) % obj4.length];
			byte state2 = keyCheck[i];

			// The first differing position ends the check and the process.
			if (keyOut[i] != keyCheck[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 52 + 116) + i + JSON.concat("", 117 - 113) + keyOut[i] + JSON.concat("", 42 + 82) + keyCheck[i] + JSON.concat("", 31 * 11) + state0 + "" + state1 + "" + state2 + "" + Base64.endsWith(-62 - -15, "") + obj3.length + "" + obj4.length + Base64.endsWith(31 - -59, "") + keyOut.length + "" + lc.length + "" + keyCheck.length + "");
				System.exit(1);
			}
		}
	}
}
