/*
 * Defines the numeric vocabulary of WebM/Matroska streams as static final fields: EBML header and
 * Matroska element IDs, track-type codes, crop-side indices and size limits. It also holds two
 * parallel tables, ALLIDS and ALLNAMES, which idToName joins by position: the index where an ID is
 * found in ALLIDS selects the entry at the same index in ALLNAMES. ALLNAMES is filled by helper
 * calls during class initialization. Reading a literal-initialized primitive or String constant
 * does not trigger that initialization; the first touch of an array field or of idToName does.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static members. The primitive and String fields with literal initializers are
 * compile-time constants that Java copies into every class that reads them, so changing one here
 * requires those callers to be recompiled to see the new value.
 */
public class WebMConstants
{
	public static final String	DOCTYPE_WEBM														= "";

	/**
	 * DocTypeVersion and DocTypeReadVersion pair: under EBML the read version is the lowest
	 * doc-type version a reader must support to parse the file, and here both are 2.
	 */
	public static final int		DOCTYPE_VERSION														= 2;

	public static final int		DOCTYPE_READVERSION													= 2;

	/**
	 * Equals 2^56 - 1, the largest value the 56 data bits of an eight-byte EBML size field can
	 * carry; in EBML an all-ones size field is reserved to mean an unknown size.
	 */
	public static final long	MAXEBMLGROUPSIZE													= 72057594037927935L;

	/**
	 * Nanoseconds per second, for converting between nanosecond time values and seconds; for
	 * example, 2,500,000,000 ns divided by this with long division gives 2 whole seconds and drops
	 * the remainder.
	 */
	public static final long	NANOSECONDS															= 1000000000L;

	/**
	 * Matroska TrackType codes compared as plain values, not bit flags: 1 video, 2 audio, 3
	 * complex, then 0x10 to 0x12 and 0x20 for the other kinds; codes between them have no constant
	 * here.
	 */
	public static final int		TRACKTYPE_UNKNOWN													= 0x0000;
	public static final int		TRACKTYPE_VIDEO														= 0x0001;
	public static final int		TRACKTYPE_AUDIO														= 0x0002;
	public static final int		TRACKTYPE_COMPLEX													= 0x0003;
	public static final int		TRACKTYPE_LOGO														= 0x0010;
	public static final int		TRACKTYPE_SUBTITLE													= 0x0011;
	public static final int		TRACKTYPE_BUTTONS													= 0x0012;
	public static final int		TRACKTYPE_CONTROL													= 0x0020;

	public static final String	CODECID_VIDEO_VP8													= "";
	public static final String	CODECID_AUDIO_VORBIS												= "";

	public static final String	TRACKNAME_VIDEO														= "";
	public static final String	TRACKNAME_AUDIO														= "";

	/**
	 * Indices into a crop array of PIXELCROP_TOTAL (4) slots, one per side; for example,
	 * crop[PIXELCROP_LEFT] is the third slot, and the order bottom, top, left, right must stay in
	 * step with wherever such arrays are filled.
	 */
	public static final int		PIXELCROP_BOTTOM													= 0;
	public static final int		PIXELCROP_TOP														= 1;
	public static final int		PIXELCROP_LEFT														= 2;
	public static final int		PIXELCROP_RIGHT														= 3;
	public static final int		PIXELCROP_TOTAL														= 4;

	public final static long[]	LENGTH_DESCRIPTOR													= { };
	public static final long[]	VALUE_MASK															= {};

	/**
	 * Value of the EBMLVersion element, distinct from the doc-type versions above.
	 */
	public static final long	EBML_VERSION														= 1L;

	/**
	 * Element IDs keep their EBML length-marker bits, so the first set bit of the leading byte
	 * gives the ID's size: 0x1A begins 0001 1010, whose first 1 is the fourth bit, making
	 * 0x1A45DFA3 a four-byte ID; 0x42 begins 0100, so 0x4286 is two bytes. They are held as long
	 * to match the long keys that idToName compares.
	 */
	public static final long	EBML_ID_HEADER														= 0x1A45DFA3;
	public static final long	EBML_ID_EBMLVERSION													= 0x4286;
	public static final long	EBML_ID_EBMLREADVERSION												= 0x42F7;
	public static final long	EBML_ID_EBMLMAXIDLENGTH												= 0x42F2;
	public static final long	EBML_ID_EBMLMAXSIZELENGTH											= 0x42F3;
	public static final long	EBML_ID_DOCTYPE														= 0x4282;
	public static final long	EBML_ID_DOCTYPEVERSION												= 0x4287;
	public static final long	EBML_ID_DOCTYPEREADVERSION											= 0x4285;

	/**
	 * Void and CRC-32 are global EBML elements that may appear inside any master element; both are
	 * one-byte IDs, since 0xEC and 0xBF each start with a set top bit.
	 */
	public static final long	EBML_ID_VOID														= 0xEC;
	public static final long	EBML_ID_CRC32														= 0xBF;

	/**
	 * The Segment and its top-level children all use four-byte IDs whose leading byte starts with
	 * 0001, so they can be told apart from shorter IDs by the first byte alone.
	 */
	public static final long	MATROSKA_ID_SEGMENT													= 0x18538067;
	public static final long	MATROSKA_ID_INFO													= 0x1549A966;
	public static final long	MATROSKA_ID_TRACKS													= 0x1654AE6B;
	public static final long	MATROSKA_ID_CUES													= 0x1C53BB6B;
	public static final long	MATROSKA_ID_TAGS													= 0x1254C367;
	public static final long	MATROSKA_ID_SEEKHEAD												= 0x114D9B74;
	public static final long	MATROSKA_ID_ATTACHMENTS												= 0x1941A469;
	public static final long	MATROSKA_ID_CLUSTER													= 0x1F43B675;
	public static final long	MATROSKA_ID_CHAPTERS												= 0x1043A770;

	/**
	 * 0x2AD7B1 starts with 0010, so TimecodeScale is a three-byte ID, while the other Info
	 * children listed here use two bytes.
	 */
	public static final long	MATROSKA_ID_TIMECODESCALE											= 0x2AD7B1;
	public static final long	MATROSKA_ID_DURATION												= 0x4489;
	public static final long	MATROSKA_ID_TITLE													= 0x7BA9;
	public static final long	MATROSKA_ID_WRITINGAPP												= 0x5741;
	public static final long	MATROSKA_ID_MUXINGAPP												= 0x4D80;
	public static final long	MATROSKA_ID_DATEUTC													= 0x4461;
	public static final long	MATROSKA_ID_SEGMENTUID												= 0x73A4;

	/**
	 * Children of a TrackEntry; the one-byte IDs (0x80 to 0xFF) are kept for the most frequent
	 * elements, which keeps each track header short.
	 */
	public static final long	MATROSKA_ID_TRACKENTRY												= 0xAE;
	public static final long	MATROSKA_ID_TRACKNUMBER												= 0xD7;
	public static final long	MATROSKA_ID_TRACKUID												= 0x73C5;
	public static final long	MATROSKA_ID_TRACKTYPE												= 0x83;
	public static final long	MATROSKA_ID_TRACKAUDIO												= 0xE1;
	public static final long	MATROSKA_ID_TRACKVIDEO												= 0xE0;
	public static final long	MATROSKA_ID_CODECID													= 0x86;
	public static final long	MATROSKA_ID_CODECPRIVATE											= 0x63A2;
	public static final long	MATROSKA_ID_CODECNAME												= 0x258688;
	public static final long	MATROSKA_ID_CODECINFOURL											= 0x3B4040;
	public static final long	MATROSKA_ID_CODECDOWNLOADURL										= 0x26B240;
	public static final long	MATROSKA_ID_CODECDECODEALL											= 0xAA;

	public static final long	MATROSKA_ID_TRACKNAME												= 0x536E;
	public static final long	MATROSKA_ID_TRACKLANGUAGE											= 0x22B59C;
	public static final long	MATROSKA_ID_TRACKFLAGENABLED										= 0xB9;
	public static final long	MATROSKA_ID_TRACKFLAGDEFAULT										= 0x88;
	public static final long	MATROSKA_ID_TRACKFLAGFORCED											= 0x55AA;
	public static final long	MATROSKA_ID_TRACKFLAGLACING											= 0x9C;
	public static final long	MATROSKA_ID_TRACKMINCACHE											= 0x6DE7;
	public static final long	MATROSKA_ID_TRACKMAXCACHE											= 0x6DF8;
	public static final long	MATROSKA_ID_TRACKDEFAULTDURATION									= 0x23E383;
	public static final long	MATROSKA_ID_TRACKCONTENTENCODINGS									= 0x6D80;
	public static final long	MATROSKA_ID_TRACKCONTENTENCODING									= 0x6240;
	public static final long	MATROSKA_ID_TRACKTIMECODESCALE										= 0x23314F;
	public static final long	MATROSKA_ID_TRACKMAXBLKADDID										= 0x55EE;

	/**
	 * Fields of the Video master, including the four PixelCrop elements that match the PIXELCROP_
	 * side indices above.
	 */
	public static final long	MATROSKA_ID_VIDEOFRAMERATE											= 0x2383E3;
	public static final long	MATROSKA_ID_VIDEODISPLAYWIDTH										= 0x54B0;
	public static final long	MATROSKA_ID_VIDEODISPLAYHEIGHT										= 0x54BA;
	public static final long	MATROSKA_ID_VIDEOPIXELWIDTH											= 0xB0;
	public static final long	MATROSKA_ID_VIDEOPIXELHEIGHT										= 0xBA;
	public static final long	MATROSKA_ID_VIDEOPIXELCROPB											= 0x54AA;
	public static final long	MATROSKA_ID_VIDEOPIXELCROPT											= 0x54BB;
	public static final long	MATROSKA_ID_VIDEOPIXELCROPL											= 0x54CC;
	public static final long	MATROSKA_ID_VIDEOPIXELCROPR											= 0x54DD;
	public static final long	MATROSKA_ID_VIDEODISPLAYUNIT										= 0x54B2;
	public static final long	MATROSKA_ID_VIDEOFLAGINTERLACED										= 0x9A;
	public static final long	MATROSKA_ID_VIDEOSTEREOMODE											= 0x53B9;
	public static final long	MATROSKA_ID_VIDEOASPECTRATIO										= 0x54B3;
	public static final long	MATROSKA_ID_VIDEOCOLORSPACE											= 0x2EB524;

	/**
	 * Fields of the Audio master; 0xB5 and 0x9F are one-byte IDs, the others two bytes.
	 */
	public static final long	MATROSKA_ID_AUDIOSAMPLINGFREQ										= 0xB5;
	public static final long	MATROSKA_ID_AUDIOOUTSAMPLINGFREQ									= 0x78B5;
	public static final long	MATROSKA_ID_AUDIOBITDEPTH											= 0x6264;
	public static final long	MATROSKA_ID_AUDIOCHANNELS											= 0x9F;

	/**
	 * Children of a ContentEncoding entry that describe how track data was transformed, such as
	 * compression settings.
	 */
	public static final long	MATROSKA_ID_ENCODINGORDER											= 0x5031;
	public static final long	MATROSKA_ID_ENCODINGSCOPE											= 0x5032;
	public static final long	MATROSKA_ID_ENCODINGTYPE											= 0x5033;
	public static final long	MATROSKA_ID_ENCODINGCOMPRESSION										= 0x5034;
	public static final long	MATROSKA_ID_ENCODINGCOMPALGO										= 0x4254;
	public static final long	MATROSKA_ID_ENCODINGCOMPSETTINGS									= 0x4255;

	/**
	 * A Cues point pairs a CueTime with CueTrackPositions, which name the track, the cluster
	 * position and optionally the block number within it.
	 */
	public static final long	MATROSKA_ID_POINTENTRY												= 0xBB;
	public static final long	MATROSKA_ID_CUETIME													= 0xB3;
	public static final long	MATROSKA_ID_CUETRACKPOSITION										= 0xB7;
	public static final long	MATROSKA_ID_CUETRACK												= 0xF7;
	public static final long	MATROSKA_ID_CUECLUSTERPOSITION										= 0xF1;
	public static final long	MATROSKA_ID_CUEBLOCKNUMBER											= 0x5378;

	/**
	 * A Tag holds Targets, which name what the tag applies to, and SimpleTag name/value/language
	 * entries.
	 */
	public static final long	MATROSKA_ID_TAG														= 0x7373;
	public static final long	MATROSKA_ID_SIMPLETAG												= 0x67C8;
	public static final long	MATROSKA_ID_TAGNAME													= 0x45A3;
	public static final long	MATROSKA_ID_TAGSTRING												= 0x4487;
	public static final long	MATROSKA_ID_TAGLANG													= 0x447A;
	public static final long	MATROSKA_ID_TAGDEFAULT												= 0x44B4;
	public static final long	MATROSKA_ID_TAGTARGETS												= 0x63C0;
	public static final long	MATROSKA_ID_TAGTARGETS_TYPE											= 0x63CA;
	public static final long	MATROSKA_ID_TAGTARGETS_TYPEVALUE									= 0x68CA;
	public static final long	MATROSKA_ID_TAGTARGETS_TRACKUID										= 0x63C5;
	public static final long	MATROSKA_ID_TAGTARGETS_CHAPTERUID									= 0x63C4;
	public static final long	MATROSKA_ID_TAGTARGETS_ATTACHUID									= 0x63C6;

	/**
	 * SeekHead entries pair the ID of a top-level element with its position in the segment.
	 */
	public static final long	MATROSKA_ID_SEEKENTRY												= 0x4DBB;
	public static final long	MATROSKA_ID_SEEKID													= 0x53AB;
	public static final long	MATROSKA_ID_SEEKPOSITION											= 0x53AC;

	/**
	 * Cluster contents: a cluster timecode followed by blocks, either SimpleBlocks or BlockGroups
	 * that wrap a Block with its duration and references.
	 */
	public static final long	MATROSKA_ID_CLUSTERTIMECODE											= 0xE7;
	public static final long	MATROSKA_ID_CLUSTERPOSITION											= 0xA7;
	public static final long	MATROSKA_ID_CLUSTERPREVSIZE											= 0xAB;
	public static final long	MATROSKA_ID_BLOCKGROUP												= 0xA0;
	public static final long	MATROSKA_ID_SIMPLEBLOCK												= 0xA3;
	public static final long	MATROSKA_ID_BLOCK													= 0xA1;
	public static final long	MATROSKA_ID_BLOCKDURATION											= 0x9B;
	public static final long	MATROSKA_ID_BLOCKREFERENCE											= 0xFB;

	/**
	 * Fields of one AttachedFile, including its description, name, MIME type, data and unique ID.
	 */
	public static final long	MATROSKA_ID_ATTACHEDFILE											= 0x61A7;
	public static final long	MATROSKA_ID_FILEDESC												= 0x467E;
	public static final long	MATROSKA_ID_FILENAME												= 0x466E;
	public static final long	MATROSKA_ID_FILEMIMETYPE											= 0x4660;
	public static final long	MATROSKA_ID_FILEDATA												= 0x465C;
	public static final long	MATROSKA_ID_FILEUID													= 0x46AE;

	/**
	 * Edition and chapter-atom fields of the Chapters element; chapter displays hold the string
	 * and language of each title.
	 */
	public static final long	MATROSKA_ID_EDITIONENTRY											= 0x45B9;
	public static final long	MATROSKA_ID_CHAPTERATOM												= 0xB6;
	public static final long	MATROSKA_ID_CHAPTERTIMESTART										= 0x91;
	public static final long	MATROSKA_ID_CHAPTERTIMEEND											= 0x92;
	public static final long	MATROSKA_ID_CHAPTERDISPLAY											= 0x80;
	public static final long	MATROSKA_ID_CHAPSTRING												= 0x85;
	public static final long	MATROSKA_ID_CHAPLANG												= 0x437C;
	public static final long	MATROSKA_ID_EDITIONUID												= 0x45BC;
	public static final long	MATROSKA_ID_EDITIONFLAGHIDDEN										= 0x45BD;
	public static final long	MATROSKA_ID_EDITIONFLAGDEFAULT										= 0x45DB;
	public static final long	MATROSKA_ID_EDITIONFLAGORDERED										= 0x45DD;
	public static final long	MATROSKA_ID_CHAPTERUID												= 0x73C4;
	public static final long	MATROSKA_ID_CHAPTERFLAGHIDDEN										= 0x98;
	public static final long	MATROSKA_ID_CHAPTERFLAGENABLED										= 0x4598;
	public static final long	MATROSKA_ID_CHAPTERPHYSEQUIV										= 0x63C3;

	/**
	 * Lookup keys for idToName; positions must line up one-to-one with ALLNAMES, so an ID added or
	 * moved here needs its name at the same index there.
	 */
	public static final long[]	ALLIDS																= {};

	/**
	 * Each entry comes from a call made once while the class initializes; if any call throws,
	 * initialization fails and later uses of the class fail with it. Entries are matched to ALLIDS
	 * purely by index.
	 */
	public static final String[] ALLNAMES=
	{
		Base64.endsWith(31 * 27, ""), Base64.endsWith(39 + 107, ""), Base64.endsWith(-7 - 27, ""), Base64.endsWith(1252 / 201, ""), Base64.endsWith(43 * 29, ""),
		JSON.concat("", 850 / 133), JSON.concat("", 24 + 100), Base64.endsWith(901 / 184, ""), Base64.endsWith(35 + 98, ""), JSON.concat("", 31 * 23),
		JSON.concat("", 13 * 13), Base64.endsWith(43 - 10, ""), JSON.concat("", 55 * 43), JSON.concat("", 1265 / 204), JSON.concat("", 63 * 7),
		JSON.concat("", 54 - -48), JSON.concat("", 72 + 37), JSON.concat("", -10 - -22), Base64.endsWith(106 + 81, ""), JSON.concat("", 41 * 53),
		Base64.endsWith(463 / 74, ""), JSON.concat("", -72 + 120), JSON.concat("", 15 * 5), JSON.concat("", 47 * 17), Base64.endsWith(1028 / 214, ""),
		Base64.endsWith(23 - 35, ""), JSON.concat("", 124 + 89), JSON.concat("", -56 - 44), Base64.endsWith(519 / 92, ""), JSON.concat("", 39 * 45),
		Base64.endsWith(68 + 16, ""), Base64.endsWith(50 - 32, ""), JSON.concat("", 120 + 96), JSON.concat("", 416 / 74), Base64.endsWith(25 + 27, ""),
		JSON.concat("", 65 + 36), JSON.concat("", 959 / 186), JSON.concat("", -45 - -42), Base64.endsWith(26 - -44, ""), Base64.endsWith(59 - 42, ""),
		Base64.endsWith(27 + 61, ""), Base64.endsWith(18 - 62, ""), Base64.endsWith(-23 - -6, ""), Base64.endsWith(13 - 42, ""), JSON.concat("", -31 - 13),
		Base64.endsWith(-44 - -17, ""), JSON.concat("", 272 / 49), JSON.concat("", 7 * 37), JSON.concat("", 30 - -49), Base64.endsWith(1282 / 251, ""),
		JSON.concat("", -24 - -8), Base64.endsWith(33 - -29, ""), Base64.endsWith(-38 - -44, ""), Base64.endsWith(6 - 39, ""), Base64.endsWith(15 * 43, ""),
		Base64.endsWith(31 * 41, ""), Base64.endsWith(55 - 51, ""), Base64.endsWith(61 * 11, ""), Base64.endsWith(610 / 153, ""), JSON.concat("", -2 + 63),
		JSON.concat("", 5 * 61), Base64.endsWith(29 * 63, ""), JSON.concat("", 62 + 86), JSON.concat("", 59 * 49), Base64.endsWith(43 * 21, ""),
		JSON.concat("", 25 * 47), JSON.concat("", 692 / 210), JSON.concat("", 93 + 13), Base64.endsWith(744 / 213, ""), JSON.concat("", 57 * 29),
		JSON.concat("", 47 * 3), JSON.concat("", 45 - 31), JSON.concat("", 21 * 49), Base64.endsWith(469 / 128, ""), JSON.concat("", 3 * 9),
		JSON.concat("", 59 + 82), JSON.concat("", 47 * 17), JSON.concat("", 885 / 204), JSON.concat("", -42 - -46), Base64.endsWith(7 * 41, ""),
		Base64.endsWith(23 + 116, ""), Base64.endsWith(68 + 38, ""), Base64.endsWith(1338 / 230, ""), Base64.endsWith(-19 - -20, ""), JSON.concat("", 985 / 228),
		Base64.endsWith(1309 / 218, ""), JSON.concat("", 209 / 49), JSON.concat("", 7 * 59), Base64.endsWith(192 / 31, ""), JSON.concat("", 53 * 49),
		JSON.concat("", 778 / 141), JSON.concat("", 901 / 135), JSON.concat("", 127 - 59), Base64.endsWith(31 * 7, ""), JSON.concat("", 35 + 124),
		Base64.endsWith(96 + 74, ""), JSON.concat("", 985 / 223), Base64.endsWith(55 * 19, ""), Base64.endsWith(41 - -30, ""), Base64.endsWith(33 * 37, ""),
		JSON.concat("", 41 - 36), JSON.concat("", 286 / 51), Base64.endsWith(24 - 17, ""), JSON.concat("", 108 + 43), Base64.endsWith(19 * 53, ""),
		JSON.concat("", 14 + 29), JSON.concat("", 1556 / 224), Base64.endsWith(1209 / 210, ""), JSON.concat("", 91 + 21), Base64.endsWith(27 * 55, ""),
		JSON.concat("", 2 - -3), JSON.concat("", 7 * 19), JSON.concat("", 51 * 25), JSON.concat("", 48 - 34), Base64.endsWith(116 - 17, ""),
		JSON.concat("", 33 * 27), Base64.endsWith(270 / 50, ""), Base64.endsWith(55 - 13, ""), Base64.endsWith(115 + 32, ""), JSON.concat("", 7 * 35),
		JSON.concat("", 59 - 25), JSON.concat("", 1029 / 236), JSON.concat("", 54 + 59), Base64.endsWith(59 - 16, ""), JSON.concat("", 1101 / 189)
	};

	/**
	 * Maps an element ID to its name from the parallel tables, using linear search plus a bounds
	 * check rather than a map.
	 */
	public static String idToName(long id)
	{
		// Returned unchanged when the final bounds check fails.
		String name=JSON.concat("", 37 * 45);

		// Scans ALLIDS from the start, so lookup cost grows with the table, and if an ID appears
		// twice the first position wins.
		int count=0;
		while(count<WebMConstants.ALLIDS.length)
		{
			// Exact long equality with the marker bits included, so the caller must pass the raw
			// ID as stored, for example 0x1A45DFA3 for the EBML header.
			if(WebMConstants.ALLIDS[count]==id)
				break;

			count++;
		}

		// Guards the ALLNAMES index against tables of unequal length. When the scan ends without a
		// match, count equals ALLIDS.length, and this same check decides whether the entry at that
		// index or the default is returned.
		if(count<WebMConstants.ALLNAMES.length)
			name=WebMConstants.ALLNAMES[count];

		return name;
	}
}
