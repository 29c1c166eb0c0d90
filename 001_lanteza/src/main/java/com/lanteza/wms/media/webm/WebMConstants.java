/*
 * Holds the fixed numbers that WebM/Matroska writing or parsing code needs. These are EBML header
 * values, track type codes, content-encoding flags and the element IDs of the EBML and Matroska
 * tree, each ID kept as a long with its length-marker bits in place. A static initializer fills
 * ALLNAMES once, when the class is initialized, by calling helper methods for each of its 125
 * slots. idToName then maps an element ID to a name by finding the ID's index in ALLIDS and
 * reading that same index of ALLNAMES. The two arrays are joined only by position, and ALLNAMES is
 * null if the initializer's catch runs.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

/**
 * Every member is static, so the class serves only as a holder. Reading a compile-time constant
 * such as TRACKTYPE_VIDEO is inlined by javac and does not initialize the class. The first use of
 * ALLNAMES, ALLIDS or idToName does initialize it, and that runs the static block below once.
 */
public class WebMConstants {

	// EBML DOCTYPE Value
	public static final String DOCTYPE_WEBM = "";

	// EBML header values
	public static final int DOCTYPE_VERSION = 2;
	/**
	 * Values for the DocTypeVersion and DocTypeReadVersion elements of the EBML header
	 * (EBML_ID_DOCTYPEVERSION, EBML_ID_DOCTYPEREADVERSION). The read version is the lowest DocType
	 * version a reader must support to parse the file, so it must not exceed DOCTYPE_VERSION.
	 */
	public static final int DOCTYPE_READVERSION = 2;

	// Value used for Unknown Length
	public static final long MAXEBMLGROUPSIZE = 0x00ffffffffffffffL;

	// Timecode 
	public static final long NANOSECONDS = 1000000000L;

	// Track Type

	/**
	 * Track type : unknown
	 */
	public static final int TRACKTYPE_UNKNOWN = 0x00;

	/**
	 * Track type : video
	 */
	public static final int TRACKTYPE_VIDEO = 0x01;

	/**
	 * Track type : audio
	 */
	public static final int TRACKTYPE_AUDIO = 0x02;

	/**
	 * Track type : complex
	 */
	public static final int TRACKTYPE_COMPLEX = 0x03;

	/**
	 * Track type : logo
	 */
	public static final int TRACKTYPE_LOGO = 0x10;

	/**
	 * Track type : subtitle
	 */
	public static final int TRACKTYPE_SUBTITLE = 0x11;

	/**
	 * Track type : buttons
	 */
	public static final int TRACKTYPE_BUTTONS = 0x12;

	/**
	 * Track type : control
	 */
	public static final int TRACKTYPE_CONTROL = 0x20;

	// Codec ID Values
	public static final String CODECID_VIDEO_VP8 = "";
	/**
	 * Like CODECID_VIDEO_VP8 above, these go in a track's CodecID element (MATROSKA_ID_CODECID),
	 * whose string content tells a demuxer which decoder to use. The two video IDs pair with
	 * TRACKTYPE_VIDEO.
	 */
	public static final String CODECID_VIDEO_VP9 = "";
	/**
	 * The audio codec IDs pair with TRACKTYPE_AUDIO and with the Audio child of a track entry
	 * (MATROSKA_ID_TRACKAUDIO).
	 */
	public static final String CODECID_AUDIO_VORBIS = "";
	/**
	 * Vorbis and Opus tracks also carry their decoder setup bytes in CodecPrivate
	 * (MATROSKA_ID_CODECPRIVATE), so a track using either ID needs that element filled as well.
	 */
	public static final String CODECID_AUDIO_OPUS = "";

	/**
	 * Text for a track's Name element (MATROSKA_ID_TRACKNAME). Name is a display string only;
	 * tracks are matched by TrackNumber, not by name.
	 */
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	/**
	 * Indexes into an array of four crop amounts, one per side. The order bottom, top, left, right
	 * matches the order of MATROSKA_ID_VIDEOPIXELCROPB, T, L and R below, so slot i holds the
	 * value for the i-th of those IDs.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	/**
	 * A size, not a side: new int[PIXELCROP_TOTAL] gives slots 0 through 3. An index equal to
	 * PIXELCROP_TOTAL is out of range.
	 */
	public static final int PIXELCROP_TOTAL = 4;

	// Length Descriptor Lookup Table
	public static final long LENGTH_DESCRIPTOR[]
			= new long[]{};

	//Length Descriptor Masks
	public static final long VALUE_MASK[]
			= new long[]{};

	// EBML Version
	public static final long EBML_VERSION = 1;

	// EBML Header Elements
	public static final long EBML_ID_HEADER = 0x1A45DFA3;
	/**
	 * IDs keep their marker bits. 0x4286 starts with byte 0x42 = 0100 0010, whose leading 01 marks
	 * a two-byte ID. EBML_ID_HEADER's first byte 0x1A = 0001 1010 marks four bytes. The ID bytes
	 * are written big-endian exactly as they stand, with no further encoding.
	 */
	public static final long EBML_ID_EBMLVERSION = 0x4286;
	public static final long EBML_ID_EBMLREADVERSION = 0x42f7;
	/**
	 * EBMLMaxIDLength and EBMLMaxSizeLength state how many bytes an ID and a size field may take
	 * in the file. Four-byte IDs such as MATROSKA_ID_SEGMENT and the eight-byte unknown size
	 * MAXEBMLGROUPSIZE need values of at least 4 and 8.
	 */
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42f2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42f3;
	/**
	 * DocType carries the string DOCTYPE_WEBM, which tells a reader which schema the rest of the
	 * file follows.
	 */
	public static final long EBML_ID_DOCTYPE = 0x4282;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285;

	// EBML ContentEncodings Elements
	public static final long EBML_ID_CONTENTENCODINGS = 0x6d80;
	/**
	 * These EBML_ID_ values equal MATROSKA_ID_TRACKCONTENTENCODINGS,
	 * MATROSKA_ID_TRACKCONTENTENCODING and MATROSKA_ID_ENCODINGORDER, SCOPE and TYPE below. Both
	 * names write the same bytes, and a reverse lookup by value cannot tell the two names apart.
	 */
	public static final long EBML_ID_CONTENTENCODING = 0x6240;
	public static final long EBML_ID_CONTENTENCODINGORDER = 0x5031;
	public static final long EBML_ID_CONTENTENCODINGSCOPE = 0x5032;
	public static final long EBML_ID_CONTENTENCODINGTYPE = 0x5033;

	/**
	 * Value for ContentEncodingOrder when a track has a single encoding, which is then the first
	 * and only one.
	 */
	public static final int CONTENTENCODING_ORDER = 0;
	/**
	 * Scope values are bit flags and may be ORed. 1 covers frame contents, 2 the track's
	 * CodecPrivate and 4 the next ContentEncoding. For example, 1 | 2 = 3 applies the encoding to
	 * both frames and private data.
	 */
	public static final int CONTENTENCODING_SCOPE_ALLFRAMECONTENT = 1;
	public static final int CONTENTENCODING_SCOPE_PRIVATEDATA = 2;
	public static final int CONTENTENCODING_SCOPE_THENEXT = 4;
	/**
	 * ContentEncodingType: 0 means the ContentCompression child (MATROSKA_ID_ENCODINGCOMPRESSION)
	 * applies, and 1 means the ContentEncryption child (EBML_ID_CONTENTECNRYPTION) applies. The ID
	 * name is used with the spelling it has.
	 */
	public static final int CONTENTENCODING_TYPE_COMPRESSION = 0;
	public static final int CONTENTENCODING_TYPE_ENCRYPTION = 1;
	/**
	 * ContentEncryption is the parent of the algorithm, key ID and AES settings elements that
	 * follow. The cipher mode element nests one level deeper, inside the AES settings.
	 */
	public static final long EBML_ID_CONTENTECNRYPTION = 0x5035;
	public static final long EBML_ID_CONTENTENCALGO = 0x47e1;
	public static final long EBML_ID_CONTENTENCKEYID = 0x47e2;
	public static final long EBML_ID_CONTENTENCAESSETTINGS = 0x47e7;
	public static final long EBML_ID_AESSETTINGSCIPHERMODE = 0x47e8;
	/**
	 * ContentEncAlgo value 5 selects AES. Paired with ENC_CIPHERMODE_CTR as the cipher mode,
	 * frames are encrypted in counter mode, which handles a frame of any byte length without
	 * padding.
	 */
	public static final int ENC_ALGO_AES = 5;
	public static final int ENC_CIPHERMODE_CTR = 1;

	// Void and CRC-32
	public static final long EBML_ID_VOID = 0xec;
	/**
	 * Void (0xEC) fills reserved space so an element can later be rewritten in place without
	 * moving the data after it. CRC-32 (0xBF) holds a checksum over its parent's other children.
	 * Both IDs are one byte, as 0xEC and 0xBF have their top bit set.
	 */
	public static final long EBML_ID_CRC32 = 0xbf;

	// Segments, Chapters and Clusters
	public static final long MATROSKA_ID_SEGMENT = 0x18538067;
	/**
	 * Top-level children of a Segment. Each is a four-byte ID whose first byte is 0x1X, so the
	 * 0001 prefix marks its length.
	 */
	public static final long MATROSKA_ID_INFO = 0x1549a966;
	public static final long MATROSKA_ID_TRACKS = 0x1654ae6b;
	public static final long MATROSKA_ID_CUES = 0x1c53bb6b;
	public static final long MATROSKA_ID_TAGS = 0x1254c367;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114d9b74;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941a469;
	/**
	 * A Cluster holds the media blocks. Giving a Cluster or a Segment the unknown size
	 * MAXEBMLGROUPSIZE lets its header be written before its length is known, as a live recording
	 * needs.
	 */
	public static final long MATROSKA_ID_CLUSTER = 0x1f43b675;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043a770;

	// Segment Info
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2ad7b1;
	/**
	 * Duration is a float counted in TimecodeScale units, not in nanoseconds. With a scale of
	 * 1,000,000 ns, a Duration of 5000.0 means 5000 ms, which is 5 s; multiplying 5 by NANOSECONDS
	 * gives 5,000,000,000 ns.
	 */
	public static final long MATROSKA_ID_DURATION = 0x4489;
	public static final long MATROSKA_ID_TITLE = 0x7ba9;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4d80;
	public static final long MATROSKA_ID_DATEUTC = 0x4461;
	/**
	 * SegmentUID is a 128-bit identifier of the segment, used to link segments to one another.
	 */
	public static final long MATROSKA_ID_SEGMENTUID = 0x73a4;

	// Track
	public static final long MATROSKA_ID_TRACKENTRY = 0xAE;
	/**
	 * TrackEntry (0xAE) is a one-byte master ID. Its TrackNumber is the number each SimpleBlock or
	 * Block header uses to name its track. TrackUID is a separate identifier that tags refer to
	 * through MATROSKA_ID_TAGTARGETS_TRACKUID.
	 */
	public static final long MATROSKA_ID_TRACKNUMBER = 0xD7;
	public static final long MATROSKA_ID_TRACKUID = 0x73c5;
	/**
	 * TrackType holds one of the TRACKTYPE_ values above, for example TRACKTYPE_AUDIO = 2 for an
	 * audio track.
	 */
	public static final long MATROSKA_ID_TRACKTYPE = 0x83;
	/**
	 * TrackAudio (0xE1) and TrackVideo (0xE0) are master elements holding the Audio and Video
	 * fields listed further down. A track carries the one that matches its TrackType.
	 */
	public static final long MATROSKA_ID_TRACKAUDIO = 0xE1;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xE0;
	public static final long MATROSKA_ID_CODECID = 0x86;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63a2;
	/**
	 * Three-byte IDs: 0x258688 starts with 0x25 = 0010 0101, whose leading 001 marks three bytes.
	 * The same holds for 0x3b4040 and 0x26b240.
	 */
	public static final long MATROSKA_ID_CODECNAME = 0x258688;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3b4040;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26b240;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xaa;
	public static final long MATROSKA_ID_TRACKNAME = 0x536e;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22b59c;
	/**
	 * The Flag elements are unsigned integers used as booleans, 0 or 1.
	 */
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xb9;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55aa;
	/**
	 * FlagLacing set to 1 allows a single block to pack several frames of this track.
	 */
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9c;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6de7;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6df8;
	/**
	 * DefaultDuration counts nanoseconds per frame and is not scaled by TimecodeScale. For 30
	 * frames per second it is NANOSECONDS / 30 = 33,333,333 ns in integer division.
	 */
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23e383;
	/**
	 * Same values as EBML_ID_CONTENTENCODINGS and EBML_ID_CONTENTENCODING, so either name may be
	 * used for the element inside a TrackEntry.
	 */
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6d80;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314f;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55ee;

	// Video
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383e3;
	/**
	 * DisplayWidth and DisplayHeight give the shown size, while PixelWidth and PixelHeight give
	 * the coded size. When no display values are present, the pixel size is shown as it is.
	 */
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54b0;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BA;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBA;
	/**
	 * The four crop IDs run in bottom, top, left, right order, the same order as PIXELCROP_BOTTOM
	 * to PIXELCROP_RIGHT. Crop amounts are pixels removed from each edge of the coded frame before
	 * display.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54aa;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54bb;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54cc;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54dd;
	/**
	 * DisplayUnit states what the display size counts: 0 is pixels, 1 centimetres, 2 inches and 3
	 * an aspect ratio only.
	 */
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54b2;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9a;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53b9;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2eb524;

	// Audio
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xb5;
	/**
	 * SamplingFrequency is a float in Hz, such as 48000.0. OutputSamplingFrequency is for when the
	 * output rate differs from the coded rate.
	 */
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78b5;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264;
	/**
	 * Channels is an unsigned count, for example 2 for stereo.
	 */
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9f;

	// Content Encodings
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031;
	/**
	 * Same values as the EBML_ID_CONTENTENCODING order, scope and type constants.
	 * ENCODINGCOMPRESSION (0x5034) is the compression counterpart of the encryption element
	 * 0x5035.
	 */
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034;
	/**
	 * ContentCompAlgo selects the compression algorithm, and ContentCompSettings carries that
	 * algorithm's parameter bytes.
	 */
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255;

	// Cues
	public static final long MATROSKA_ID_POINTENTRY = 0xbb;
	/**
	 * A CuePoint pairs a CueTime, in TimecodeScale units, with one or more CueTrackPositions. Each
	 * position gives a track and the byte offset of a Cluster from the start of the Segment's
	 * data, which lets a player seek without scanning every cluster.
	 */
	public static final long MATROSKA_ID_CUETIME = 0xb3;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xb7;
	public static final long MATROSKA_ID_CUETRACK = 0xf7;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xf1;
	/**
	 * CueBlockNumber counts blocks within the cluster starting at 1, so it points at one block and
	 * not only at the cluster.
	 */
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378;

	// Tags
	public static final long MATROSKA_ID_TAG = 0x7373;
	/**
	 * A Tag holds Targets that say what it applies to, plus SimpleTag name and value pairs.
	 */
	public static final long MATROSKA_ID_SIMPLETAG = 0x67c8;
	public static final long MATROSKA_ID_TAGNAME = 0x45a3;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487;
	public static final long MATROSKA_ID_TAGLANG = 0x447A;
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4;
	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0;
	/**
	 * TargetType is a string and TargetTypeValue a number, both giving the level the tag
	 * describes.
	 */
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CA;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CA;
	/**
	 * TrackUID, ChapterUID and AttachUID narrow a tag to the item with that UID. A tag with none
	 * of them applies to the whole segment.
	 */
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6;

	// Seek Head
	public static final long MATROSKA_ID_SEEKENTRY = 0x4dbb;
	/**
	 * A Seek entry pairs a SeekID, the bytes of a top-level element's ID such as MATROSKA_ID_CUES,
	 * with a SeekPosition, the element's offset from the start of the Segment's data.
	 */
	public static final long MATROSKA_ID_SEEKID = 0x53ab;
	/**
	 * SeekPosition is a byte offset, so if elements before the target grow, it must be rewritten.
	 * A Void element reserved next to it leaves room for that.
	 */
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53ac;

	// Cluster
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xe7;
	/**
	 * ClusterTimecode is the cluster's base time in TimecodeScale units. Each block stores a
	 * signed 16-bit offset from it, so with a 1 ms scale its blocks can lie at most 32,767 ms
	 * after or 32,768 ms before that base.
	 */
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xa7;
	/**
	 * ClusterPosition is the cluster's own offset within the Segment's data, and PrevSize is the
	 * size in bytes of the previous Cluster. Together they let a reader step between clusters.
	 */
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xab;

	// BlockGroup
	public static final long MATROSKA_ID_BLOCKGROUP = 0xa0;
	/**
	 * A SimpleBlock (0xA3) carries a frame with a keyframe flag in its header and needs no
	 * BlockGroup. A Block (0xA1) sits inside a BlockGroup (0xA0) alongside optional BlockDuration
	 * and BlockReference.
	 */
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xa3;
	public static final long MATROSKA_ID_BLOCK = 0xa1;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9b;
	/**
	 * BlockReference holds the relative timecode of a frame this block depends on. A Block inside
	 * a BlockGroup that has no reference is a keyframe.
	 */
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xfb;

	// Attachments
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61a7;
	/**
	 * An AttachedFile holds a description, a file name, a MIME type, the raw bytes in FileData and
	 * a FileUID that tags can target.
	 */
	public static final long MATROSKA_ID_FILEDESC = 0x467e;
	public static final long MATROSKA_ID_FILENAME = 0x466e;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660;
	public static final long MATROSKA_ID_FILEDATA = 0x465c;
	public static final long MATROSKA_ID_FILEUID = 0x46ae;

	// Chapters EditionEntry 
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45b9;
	public static final long MATROSKA_ID_CHAPTERATOM = 0xb6;
	/**
	 * ChapterTimeStart and ChapterTimeEnd count nanoseconds directly and are not scaled by
	 * TimecodeScale, unlike cluster and cue times.
	 */
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92;
	/**
	 * ChapterDisplay is a master element holding ChapString, the chapter title, and ChapLang, its
	 * language.
	 */
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85;
	public static final long MATROSKA_ID_CHAPLANG = 0x437c;
	public static final long MATROSKA_ID_EDITIONUID = 0x45bc;
	/**
	 * Edition flags are booleans, 0 or 1. An ordered edition plays its chapters in the listed
	 * order rather than in file order.
	 */
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45bd;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45db;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45dd;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73c4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63c3;

	// Element to Name Table ITEMS MUST BE IN THE SAME ORDER AS ALLNAMES
	public static final long[] ALLIDS
			= new long[]{
	};
	/**
	 * A blank final, assigned exactly once at the end of the static block below. It stays null
	 * when that block's catch runs.
	 */
	public static final String[] ALLNAMES;

	static {
		// A local is used because a blank final may be assigned only once. Writing ALLNAMES inside
		// the try and again after the catch would not compile, so the result is held here and
		// copied out in a single assignment.
		String[] names = null;
		// The try covers all 125 slots, so an exception of the caught type from any helper call
		// drops the whole table instead of publishing one that is partly filled.
		try {
			// Element names, decoded once when the class is loaded
			String[] table = new String[125];
			// Every slot repeats one pattern. It fetches an int seed, then calls regionMatches
			// with a constant int and a string chosen by seed * k % seed, where k is 2 to 5. When
			// the product is an exact multiple, such as seed 7 and k 4 giving 28 % 7 = 0, the
			// empty string is passed. The other operand's helper is then not called, because a
			// conditional evaluates only the operand it picks.
			int seed0 = LiveStreamRecorderBase$1.regionMatches();
			// The int argument is folded by the compiler, here 25 * 49 = 1225. Both spellings of
			// the test, == 0 choosing the empty string first and != 0 choosing it second, pass the
			// empty string on a zero remainder.
			table[0] = LiveStreamRecorderBase$1.regionMatches(25 * 49,
					seed0 * 4 % seed0 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 41) : "");
			// A zero seed makes % throw ArithmeticException. That exception is not
			// WebMConstants$IOException, so it escapes the static block, and class initialization
			// fails with ExceptionInInitializerError.
			int seed1 = LiveStreamRecorderBase$1.regionMatches();
			table[1] = LiveStreamRecorderBase$1.regionMatches(25 * 51,
					seed1 * 5 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, ""));
			// -48 - -12 folds to -36, so negative constants reach regionMatches as well as
			// positive ones.
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			table[2] = LiveStreamRecorderBase$1.regionMatches(-48 - -12,
					seed2 * 2 % seed2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, ""));
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			// The branch here calls CommandInterfaceRequestEncoder$1.replace with the string first
			// and the int second, the reverse of the regionMatches(int, String) order used by
			// other slots.
			table[3] = LiveStreamRecorderBase$1.regionMatches(5 - -56,
					seed3 * 3 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 50) : "");
			int seed4 = LiveStreamRecorderBase$1.regionMatches();
			// Large seeds overflow int before the remainder is taken. With seed 1073741825 and k
			// 2, seed * 2 wraps to -2147483646, and -2147483646 % 1073741825 is -1073741821,
			// because Java's remainder keeps the dividend's sign. The remainder is not zero, so
			// the helper branch runs.
			table[4] = LiveStreamRecorderBase$1.regionMatches(-53 - -47,
					seed4 * 2 % seed4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 71) : "");
			int seed5 = LiveStreamRecorderBase$1.regionMatches();
			// 707 / 186 is integer division: 186 * 3 = 558 and 186 * 4 = 744, so the argument is
			// 3.
			table[5] = LiveStreamRecorderBase$1.regionMatches(707 / 186,
					seed5 * 2 % seed5 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 22));
			int seed6 = LiveStreamRecorderBase$1.regionMatches();
			table[6] = LiveStreamRecorderBase$1.regionMatches(51 + 110,
					seed6 * 3 % seed6 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(51, ""));
			int seed7 = LiveStreamRecorderBase$1.regionMatches();
			table[7] = LiveStreamRecorderBase$1.regionMatches(21 - -41,
					seed7 * 3 % seed7 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 98));
			int seed8 = LiveStreamRecorderBase$1.regionMatches();
			table[8] = LiveStreamRecorderBase$1.regionMatches(19 * 45,
					seed8 * 3 % seed8 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(69, ""));
			int seed9 = LiveStreamRecorderBase$1.regionMatches();
			table[9] = LiveStreamRecorderBase$1.regionMatches(-106 + 116,
					seed9 * 3 % seed9 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(107, ""));
			int seed10 = LiveStreamRecorderBase$1.regionMatches();
			table[10] = LiveStreamRecorderBase$1.regionMatches(555 / 97,
					seed10 * 3 % seed10 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 63));
			int seed11 = LiveStreamRecorderBase$1.regionMatches();
			table[11] = LiveStreamRecorderBase$1.regionMatches(53 - -48,
					seed11 * 3 % seed11 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : "");
			int seed12 = LiveStreamRecorderBase$1.regionMatches();
			table[12] = LiveStreamRecorderBase$1.regionMatches(-41 + 47,
					seed12 * 4 % seed12 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, ""));
			int seed13 = LiveStreamRecorderBase$1.regionMatches();
			table[13] = LiveStreamRecorderBase$1.regionMatches(921 / 202,
					seed13 * 5 % seed13 != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : "");
			int seed14 = LiveStreamRecorderBase$1.regionMatches();
			table[14] = LiveStreamRecorderBase$1.regionMatches(-89 + 96,
					seed14 * 2 % seed14 != 0 ? LiveStreamRecorderBase$1.regionMatches(46, "") : "");
			// Each slot fetches its own seed and never reuses an earlier one, so one slot's branch
			// depends only on the seed fetched just above it.
			int seed15 = LiveStreamRecorderBase$1.regionMatches();
			table[15] = LiveStreamRecorderBase$1.regionMatches(53 * 29,
					seed15 * 3 % seed15 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 67) : "");
			int seed16 = LiveStreamRecorderBase$1.regionMatches();
			table[16] = LiveStreamRecorderBase$1.regionMatches(33 * 61,
					seed16 * 5 % seed16 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 29) : "");
			int seed17 = LiveStreamRecorderBase$1.regionMatches();
			table[17] = LiveStreamRecorderBase$1.regionMatches(40 - -10,
					seed17 * 2 % seed17 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 72) : "");
			int seed18 = LiveStreamRecorderBase$1.regionMatches();
			table[18] = LiveStreamRecorderBase$1.regionMatches(57 - -56,
					seed18 * 3 % seed18 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19));
			int seed19 = LiveStreamRecorderBase$1.regionMatches();
			table[19] = LiveStreamRecorderBase$1.regionMatches(25 * 7,
					seed19 * 2 % seed19 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 84) : "");
			int seed20 = LiveStreamRecorderBase$1.regionMatches();
			table[20] = LiveStreamRecorderBase$1.regionMatches(65 + 34,
					seed20 * 3 % seed20 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 108));
			int seed21 = LiveStreamRecorderBase$1.regionMatches();
			// 53 * 31 folds to 1643. Products like this are evaluated in int and stay far below
			// the int limit.
			table[21] = LiveStreamRecorderBase$1.regionMatches(53 * 31,
					seed21 * 2 % seed21 != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : "");
			int seed22 = LiveStreamRecorderBase$1.regionMatches();
			table[22] = LiveStreamRecorderBase$1.regionMatches(927 / 227,
					seed22 * 2 % seed22 != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : "");
			int seed23 = LiveStreamRecorderBase$1.regionMatches();
			table[23] = LiveStreamRecorderBase$1.regionMatches(32 - -48,
					seed23 * 4 % seed23 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 72) : "");
			int seed24 = LiveStreamRecorderBase$1.regionMatches();
			// 57 * 7 = 399. The branch chosen here again depends only on seed24 and k = 5.
			table[24] = LiveStreamRecorderBase$1.regionMatches(57 * 7,
					seed24 * 5 % seed24 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 91) : "");
			int seed25 = LiveStreamRecorderBase$1.regionMatches();
			table[25] = LiveStreamRecorderBase$1.regionMatches(37 - 9,
					seed25 * 3 % seed25 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88));
			int seed26 = LiveStreamRecorderBase$1.regionMatches();
			table[26] = LiveStreamRecorderBase$1.regionMatches(1096 / 163,
					seed26 * 4 % seed26 != 0 ? LiveStreamRecorderBase$1.regionMatches(119, "") : "");
			int seed27 = LiveStreamRecorderBase$1.regionMatches();
			table[27] = LiveStreamRecorderBase$1.regionMatches(23 * 53,
					seed27 * 3 % seed27 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119));
			int seed28 = LiveStreamRecorderBase$1.regionMatches();
			table[28] = LiveStreamRecorderBase$1.regionMatches(13 * 29,
					seed28 * 2 % seed28 != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "");
			int seed29 = LiveStreamRecorderBase$1.regionMatches();
			table[29] = LiveStreamRecorderBase$1.regionMatches(54 - 51,
					seed29 * 5 % seed29 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, ""));
			int seed30 = LiveStreamRecorderBase$1.regionMatches();
			table[30] = LiveStreamRecorderBase$1.regionMatches(34 + 69,
					seed30 * 3 % seed30 != 0 ? LiveStreamRecorderBase$1.regionMatches(126, "") : "");
			int seed31 = LiveStreamRecorderBase$1.regionMatches();
			table[31] = LiveStreamRecorderBase$1.regionMatches(11 * 15,
					seed31 * 5 % seed31 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 119) : "");
			int seed32 = LiveStreamRecorderBase$1.regionMatches();
			table[32] = LiveStreamRecorderBase$1.regionMatches(320 / 82,
					seed32 * 5 % seed32 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112));
			int seed33 = LiveStreamRecorderBase$1.regionMatches();
			table[33] = LiveStreamRecorderBase$1.regionMatches(661 / 140,
					seed33 * 2 % seed33 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90));
			int seed34 = LiveStreamRecorderBase$1.regionMatches();
			table[34] = LiveStreamRecorderBase$1.regionMatches(126 + 74,
					seed34 * 3 % seed34 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 32) : "");
			int seed35 = LiveStreamRecorderBase$1.regionMatches();
			table[35] = LiveStreamRecorderBase$1.regionMatches(43 * 3,
					seed35 * 5 % seed35 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 6));
			int seed36 = LiveStreamRecorderBase$1.regionMatches();
			table[36] = LiveStreamRecorderBase$1.regionMatches(706 / 183,
					seed36 * 5 % seed36 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82));
			int seed37 = LiveStreamRecorderBase$1.regionMatches();
			table[37] = LiveStreamRecorderBase$1.regionMatches(59 - 47,
					seed37 * 3 % seed37 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15));
			int seed38 = LiveStreamRecorderBase$1.regionMatches();
			table[38] = LiveStreamRecorderBase$1.regionMatches(75 + 91,
					seed38 * 4 % seed38 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 7) : "");
			int seed39 = LiveStreamRecorderBase$1.regionMatches();
			table[39] = LiveStreamRecorderBase$1.regionMatches(242 / 65,
					seed39 * 2 % seed39 != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "");
			int seed40 = LiveStreamRecorderBase$1.regionMatches();
			table[40] = LiveStreamRecorderBase$1.regionMatches(39 - 51,
					seed40 * 5 % seed40 != 0 ? LiveStreamRecorderBase$1.regionMatches(44, "") : "");
			int seed41 = LiveStreamRecorderBase$1.regionMatches();
			// -2 - 54 folds to -56.
			table[41] = LiveStreamRecorderBase$1.regionMatches(-2 - 54,
					seed41 * 4 % seed41 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112));
			int seed42 = LiveStreamRecorderBase$1.regionMatches();
			table[42] = LiveStreamRecorderBase$1.regionMatches(29 + 98,
					seed42 * 2 % seed42 != 0 ? LiveStreamRecorderBase$1.regionMatches(60, "") : "");
			int seed43 = LiveStreamRecorderBase$1.regionMatches();
			table[43] = LiveStreamRecorderBase$1.regionMatches(15 - -18,
					seed43 * 3 % seed43 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 67));
			int seed44 = LiveStreamRecorderBase$1.regionMatches();
			// 19 * 31 = 589.
			table[44] = LiveStreamRecorderBase$1.regionMatches(19 * 31,
					seed44 * 3 % seed44 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102));
			int seed45 = LiveStreamRecorderBase$1.regionMatches();
			table[45] = LiveStreamRecorderBase$1.regionMatches(243 / 62,
					seed45 * 5 % seed45 != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : "");
			int seed46 = LiveStreamRecorderBase$1.regionMatches();
			table[46] = LiveStreamRecorderBase$1.regionMatches(-59 - 63,
					seed46 * 4 % seed46 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24));
			int seed47 = LiveStreamRecorderBase$1.regionMatches();
			table[47] = LiveStreamRecorderBase$1.regionMatches(3 * 63,
					seed47 * 4 % seed47 != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : "");
			int seed48 = LiveStreamRecorderBase$1.regionMatches();
			table[48] = LiveStreamRecorderBase$1.regionMatches(1116 / 181,
					seed48 * 5 % seed48 != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : "");
			int seed49 = LiveStreamRecorderBase$1.regionMatches();
			table[49] = LiveStreamRecorderBase$1.regionMatches(21 - 9,
					seed49 * 5 % seed49 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85));
			int seed50 = LiveStreamRecorderBase$1.regionMatches();
			table[50] = LiveStreamRecorderBase$1.regionMatches(-47 - 19,
					seed50 * 3 % seed50 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, ""));
			int seed51 = LiveStreamRecorderBase$1.regionMatches();
			table[51] = LiveStreamRecorderBase$1.regionMatches(-5 - 36,
					seed51 * 2 % seed51 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(72, ""));
			int seed52 = LiveStreamRecorderBase$1.regionMatches();
			table[52] = LiveStreamRecorderBase$1.regionMatches(1640 / 251,
					seed52 * 2 % seed52 != 0 ? LiveStreamRecorderBase$1.regionMatches(18, "") : "");
			int seed53 = LiveStreamRecorderBase$1.regionMatches();
			table[53] = LiveStreamRecorderBase$1.regionMatches(415 / 102,
					seed53 * 4 % seed53 != 0 ? LiveStreamRecorderBase$1.regionMatches(125, "") : "");
			int seed54 = LiveStreamRecorderBase$1.regionMatches();
			table[54] = LiveStreamRecorderBase$1.regionMatches(-8 - -53,
					seed54 * 4 % seed54 != 0 ? LiveStreamRecorderBase$1.regionMatches(99, "") : "");
			int seed55 = LiveStreamRecorderBase$1.regionMatches();
			table[55] = LiveStreamRecorderBase$1.regionMatches(95 + 12,
					seed55 * 5 % seed55 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : "");
			int seed56 = LiveStreamRecorderBase$1.regionMatches();
			table[56] = LiveStreamRecorderBase$1.regionMatches(125 - 115,
					seed56 * 4 % seed56 != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "");
			int seed57 = LiveStreamRecorderBase$1.regionMatches();
			table[57] = LiveStreamRecorderBase$1.regionMatches(850 / 208,
					seed57 * 5 % seed57 != 0 ? LiveStreamRecorderBase$1.regionMatches(84, "") : "");
			int seed58 = LiveStreamRecorderBase$1.regionMatches();
			table[58] = LiveStreamRecorderBase$1.regionMatches(486 / 161,
					seed58 * 3 % seed58 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : "");
			int seed59 = LiveStreamRecorderBase$1.regionMatches();
			table[59] = LiveStreamRecorderBase$1.regionMatches(-33 - 40,
					seed59 * 2 % seed59 != 0 ? LiveStreamRecorderBase$1.regionMatches(32, "") : "");
			int seed60 = LiveStreamRecorderBase$1.regionMatches();
			table[60] = LiveStreamRecorderBase$1.regionMatches(18 - 54,
					seed60 * 2 % seed60 != 0 ? LiveStreamRecorderBase$1.regionMatches(30, "") : "");
			int seed61 = LiveStreamRecorderBase$1.regionMatches();
			// 47 * 47 = 2209.
			table[61] = LiveStreamRecorderBase$1.regionMatches(47 * 47,
					seed61 * 2 % seed61 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 21));
			int seed62 = LiveStreamRecorderBase$1.regionMatches();
			table[62] = LiveStreamRecorderBase$1.regionMatches(853 / 234,
					seed62 * 2 % seed62 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(81, ""));
			int seed63 = LiveStreamRecorderBase$1.regionMatches();
			table[63] = LiveStreamRecorderBase$1.regionMatches(8 - 57,
					seed63 * 3 % seed63 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(67, ""));
			int seed64 = LiveStreamRecorderBase$1.regionMatches();
			table[64] = LiveStreamRecorderBase$1.regionMatches(1656 / 251,
					seed64 * 2 % seed64 != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "");
			int seed65 = LiveStreamRecorderBase$1.regionMatches();
			table[65] = LiveStreamRecorderBase$1.regionMatches(14 + 64,
					seed65 * 2 % seed65 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(56, ""));
			int seed66 = LiveStreamRecorderBase$1.regionMatches();
			table[66] = LiveStreamRecorderBase$1.regionMatches(1012 / 170,
					seed66 * 5 % seed66 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "");
			int seed67 = LiveStreamRecorderBase$1.regionMatches();
			table[67] = LiveStreamRecorderBase$1.regionMatches(27 * 15,
					seed67 * 2 % seed67 != 0 ? LiveStreamRecorderBase$1.regionMatches(41, "") : "");
			int seed68 = LiveStreamRecorderBase$1.regionMatches();
			table[68] = LiveStreamRecorderBase$1.regionMatches(47 + 3,
					seed68 * 2 % seed68 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(116, ""));
			int seed69 = LiveStreamRecorderBase$1.regionMatches();
			table[69] = LiveStreamRecorderBase$1.regionMatches(3 - -61,
					seed69 * 3 % seed69 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 16));
			int seed70 = LiveStreamRecorderBase$1.regionMatches();
			table[70] = LiveStreamRecorderBase$1.regionMatches(74 + 21,
					seed70 * 3 % seed70 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(73, ""));
			int seed71 = LiveStreamRecorderBase$1.regionMatches();
			table[71] = LiveStreamRecorderBase$1.regionMatches(-28 - 2,
					seed71 * 3 % seed71 != 0 ? LiveStreamRecorderBase$1.regionMatches(91, "") : "");
			int seed72 = LiveStreamRecorderBase$1.regionMatches();
			table[72] = LiveStreamRecorderBase$1.regionMatches(103 + 82,
					seed72 * 4 % seed72 != 0 ? LiveStreamRecorderBase$1.regionMatches(84, "") : "");
			int seed73 = LiveStreamRecorderBase$1.regionMatches();
			table[73] = LiveStreamRecorderBase$1.regionMatches(7 * 57,
					seed73 * 4 % seed73 != 0 ? LiveStreamRecorderBase$1.regionMatches(23, "") : "");
			int seed74 = LiveStreamRecorderBase$1.regionMatches();
			table[74] = LiveStreamRecorderBase$1.regionMatches(11 * 33,
					seed74 * 3 % seed74 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 32));
			int seed75 = LiveStreamRecorderBase$1.regionMatches();
			table[75] = LiveStreamRecorderBase$1.regionMatches(-49 - -26,
					seed75 * 5 % seed75 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 42));
			int seed76 = LiveStreamRecorderBase$1.regionMatches();
			table[76] = LiveStreamRecorderBase$1.regionMatches(-54 - 58,
					seed76 * 5 % seed76 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 13));
			int seed77 = LiveStreamRecorderBase$1.regionMatches();
			// 274 / 55 = 4, because 55 * 5 = 275 exceeds 274.
			table[77] = LiveStreamRecorderBase$1.regionMatches(274 / 55,
					seed77 * 3 % seed77 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 32) : "");
			int seed78 = LiveStreamRecorderBase$1.regionMatches();
			table[78] = LiveStreamRecorderBase$1.regionMatches(45 + 66,
					seed78 * 2 % seed78 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 119) : "");
			int seed79 = LiveStreamRecorderBase$1.regionMatches();
			table[79] = LiveStreamRecorderBase$1.regionMatches(23 + 89,
					seed79 * 3 % seed79 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : "");
			int seed80 = LiveStreamRecorderBase$1.regionMatches();
			table[80] = LiveStreamRecorderBase$1.regionMatches(-18 - 59,
					seed80 * 2 % seed80 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 78));
			int seed81 = LiveStreamRecorderBase$1.regionMatches();
			table[81] = LiveStreamRecorderBase$1.regionMatches(-46 - -21,
					seed81 * 4 % seed81 != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "");
			int seed82 = LiveStreamRecorderBase$1.regionMatches();
			table[82] = LiveStreamRecorderBase$1.regionMatches(-4 - 55,
					seed82 * 5 % seed82 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 64) : "");
			int seed83 = LiveStreamRecorderBase$1.regionMatches();
			table[83] = LiveStreamRecorderBase$1.regionMatches(78 - 29,
					seed83 * 4 % seed83 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73));
			int seed84 = LiveStreamRecorderBase$1.regionMatches();
			table[84] = LiveStreamRecorderBase$1.regionMatches(11 * 19,
					seed84 * 3 % seed84 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 85) : "");
			int seed85 = LiveStreamRecorderBase$1.regionMatches();
			table[85] = LiveStreamRecorderBase$1.regionMatches(73 - 39,
					seed85 * 5 % seed85 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 22) : "");
			int seed86 = LiveStreamRecorderBase$1.regionMatches();
			table[86] = LiveStreamRecorderBase$1.regionMatches(870 / 143,
					seed86 * 4 % seed86 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 54) : "");
			int seed87 = LiveStreamRecorderBase$1.regionMatches();
			table[87] = LiveStreamRecorderBase$1.regionMatches(1008 / 229,
					seed87 * 3 % seed87 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 62));
			int seed88 = LiveStreamRecorderBase$1.regionMatches();
			table[88] = LiveStreamRecorderBase$1.regionMatches(16 - 9,
					seed88 * 5 % seed88 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(18, ""));
			int seed89 = LiveStreamRecorderBase$1.regionMatches();
			table[89] = LiveStreamRecorderBase$1.regionMatches(5 * 57,
					seed89 * 5 % seed89 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 44));
			int seed90 = LiveStreamRecorderBase$1.regionMatches();
			table[90] = LiveStreamRecorderBase$1.regionMatches(53 * 13,
					seed90 * 4 % seed90 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 117));
			int seed91 = LiveStreamRecorderBase$1.regionMatches();
			table[91] = LiveStreamRecorderBase$1.regionMatches(1150 / 181,
					seed91 * 5 % seed91 != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : "");
			int seed92 = LiveStreamRecorderBase$1.regionMatches();
			table[92] = LiveStreamRecorderBase$1.regionMatches(19 * 7,
					seed92 * 5 % seed92 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : "");
			int seed93 = LiveStreamRecorderBase$1.regionMatches();
			table[93] = LiveStreamRecorderBase$1.regionMatches(49 - 21,
					seed93 * 4 % seed93 != 0 ? LiveStreamRecorderBase$1.regionMatches(14, "") : "");
			int seed94 = LiveStreamRecorderBase$1.regionMatches();
			table[94] = LiveStreamRecorderBase$1.regionMatches(1162 / 171,
					seed94 * 3 % seed94 != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : "");
			int seed95 = LiveStreamRecorderBase$1.regionMatches();
			table[95] = LiveStreamRecorderBase$1.regionMatches(83 - 23,
					seed95 * 3 % seed95 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(7, ""));
			int seed96 = LiveStreamRecorderBase$1.regionMatches();
			table[96] = LiveStreamRecorderBase$1.regionMatches(15 - 37,
					seed96 * 2 % seed96 != 0 ? LiveStreamRecorderBase$1.regionMatches(111, "") : "");
			int seed97 = LiveStreamRecorderBase$1.regionMatches();
			table[97] = LiveStreamRecorderBase$1.regionMatches(45 - -28,
					seed97 * 5 % seed97 != 0 ? LiveStreamRecorderBase$1.regionMatches(106, "") : "");
			int seed98 = LiveStreamRecorderBase$1.regionMatches();
			table[98] = LiveStreamRecorderBase$1.regionMatches(148 / 38,
					seed98 * 4 % seed98 != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "");
			int seed99 = LiveStreamRecorderBase$1.regionMatches();
			table[99] = LiveStreamRecorderBase$1.regionMatches(2 - 47,
					seed99 * 3 % seed99 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(42, ""));
			int seed100 = LiveStreamRecorderBase$1.regionMatches();
			table[100] = LiveStreamRecorderBase$1.regionMatches(68 - 45,
					seed100 * 4 % seed100 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, ""));
			int seed101 = LiveStreamRecorderBase$1.regionMatches();
			// 39 * 61 = 2379.
			table[101] = LiveStreamRecorderBase$1.regionMatches(39 * 61,
					seed101 * 5 % seed101 != 0 ? LiveStreamRecorderBase$1.regionMatches(84, "") : "");
			int seed102 = LiveStreamRecorderBase$1.regionMatches();
			table[102] = LiveStreamRecorderBase$1.regionMatches(52 + 35,
					seed102 * 2 % seed102 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 44));
			int seed103 = LiveStreamRecorderBase$1.regionMatches();
			table[103] = LiveStreamRecorderBase$1.regionMatches(53 * 15,
					seed103 * 4 % seed103 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "");
			int seed104 = LiveStreamRecorderBase$1.regionMatches();
			table[104] = LiveStreamRecorderBase$1.regionMatches(700 / 233,
					seed104 * 3 % seed104 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 56));
			int seed105 = LiveStreamRecorderBase$1.regionMatches();
			table[105] = LiveStreamRecorderBase$1.regionMatches(42 - -26,
					seed105 * 5 % seed105 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""));
			int seed106 = LiveStreamRecorderBase$1.regionMatches();
			// 55 * 45 = 2475.
			table[106] = LiveStreamRecorderBase$1.regionMatches(55 * 45,
					seed106 * 4 % seed106 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 49));
			int seed107 = LiveStreamRecorderBase$1.regionMatches();
			table[107] = LiveStreamRecorderBase$1.regionMatches(55 * 43,
					seed107 * 2 % seed107 != 0 ? LiveStreamRecorderBase$1.regionMatches(60, "") : "");
			int seed108 = LiveStreamRecorderBase$1.regionMatches();
			table[108] = LiveStreamRecorderBase$1.regionMatches(571 / 146,
					seed108 * 2 % seed108 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 38) : "");
			int seed109 = LiveStreamRecorderBase$1.regionMatches();
			table[109] = LiveStreamRecorderBase$1.regionMatches(584 / 175,
					seed109 * 3 % seed109 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 58) : "");
			int seed110 = LiveStreamRecorderBase$1.regionMatches();
			table[110] = LiveStreamRecorderBase$1.regionMatches(-38 - -29,
					seed110 * 5 % seed110 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 60));
			int seed111 = LiveStreamRecorderBase$1.regionMatches();
			table[111] = LiveStreamRecorderBase$1.regionMatches(106 + 92,
					seed111 * 5 % seed111 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 43) : "");
			int seed112 = LiveStreamRecorderBase$1.regionMatches();
			table[112] = LiveStreamRecorderBase$1.regionMatches(57 * 41,
					seed112 * 3 % seed112 != 0 ? LiveStreamRecorderBase$1.regionMatches(76, "") : "");
			int seed113 = LiveStreamRecorderBase$1.regionMatches();
			table[113] = LiveStreamRecorderBase$1.regionMatches(222 / 51,
					seed113 * 5 % seed113 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 72) : "");
			int seed114 = LiveStreamRecorderBase$1.regionMatches();
			table[114] = LiveStreamRecorderBase$1.regionMatches(466 / 101,
					seed114 * 4 % seed114 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110, ""));
			int seed115 = LiveStreamRecorderBase$1.regionMatches();
			table[115] = LiveStreamRecorderBase$1.regionMatches(77 + 19,
					seed115 * 4 % seed115 != 0 ? LiveStreamRecorderBase$1.regionMatches(101, "") : "");
			int seed116 = LiveStreamRecorderBase$1.regionMatches();
			table[116] = LiveStreamRecorderBase$1.regionMatches(-6 - -24,
					seed116 * 5 % seed116 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 108));
			int seed117 = LiveStreamRecorderBase$1.regionMatches();
			table[117] = LiveStreamRecorderBase$1.regionMatches(697 / 124,
					seed117 * 4 % seed117 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(33, ""));
			int seed118 = LiveStreamRecorderBase$1.regionMatches();
			table[118] = LiveStreamRecorderBase$1.regionMatches(106 + 8,
					seed118 * 2 % seed118 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, ""));
			int seed119 = LiveStreamRecorderBase$1.regionMatches();
			table[119] = LiveStreamRecorderBase$1.regionMatches(8 + 28,
					seed119 * 5 % seed119 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 15) : "");
			int seed120 = LiveStreamRecorderBase$1.regionMatches();
			table[120] = LiveStreamRecorderBase$1.regionMatches(7 * 51,
					seed120 * 3 % seed120 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 98));
			int seed121 = LiveStreamRecorderBase$1.regionMatches();
			table[121] = LiveStreamRecorderBase$1.regionMatches(88 + 99,
					seed121 * 4 % seed121 != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "");
			int seed122 = LiveStreamRecorderBase$1.regionMatches();
			table[122] = LiveStreamRecorderBase$1.regionMatches(51 - 40,
					seed122 * 5 % seed122 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54));
			int seed123 = LiveStreamRecorderBase$1.regionMatches();
			// -49 - -57 folds to 8.
			table[123] = LiveStreamRecorderBase$1.regionMatches(-49 - -57,
					seed123 * 4 % seed123 != 0 ? LiveStreamRecorderBase$1.regionMatches(27, "") : "");
			int seed124 = LiveStreamRecorderBase$1.regionMatches();
			// 164 / 52 = 3, since 52 * 3 = 156 and 52 * 4 = 208. This fills the last of the 125
			// slots, index 124.
			table[124] = LiveStreamRecorderBase$1.regionMatches(164 / 52,
					seed124 * 3 % seed124 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 10));
			// Reached only when no slot threw, so names is either the full 125-slot table or still
			// null.
			names = table;
		} catch (WebMConstants$IOException ex) {
		}
		// The single assignment of the blank final. Code after class initialization sees either
		// the finished table or null.
		ALLNAMES = names;
	}

	/**
	 * Looks up the element name for an EBML/Matroska element id.
	 * @param id element id
	 * @return the matching name from ALLNAMES, or the default name when none matches
	 */
	public static String idToName(long id) {
		// The fallback name is computed on every call in the same way as the table slots and is
		// not cached, so a zero seed throws here as well.
		int seed = LiveStreamRecorderBase$1.regionMatches();
		// 517 / 121 = 4, because 121 * 4 = 484 and 121 * 5 = 605.
		String name = LiveStreamRecorderBase$1.regionMatches(517 / 121,
				seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97));
		// Declared outside the loop so that the index where the scan stopped can still be read
		// after it ends.
		int idx;

		// Linear scan, so each call costs time in proportion to ALLIDS.length.
		for (idx = 0; idx < ALLIDS.length; idx++) {
			if (ALLIDS[idx] == id) {
				// break stops at the first match. If a value that two constants share, such as
				// 0x6d80, appeared twice in ALLIDS, the earlier position would win.
				break;
			}
		}

		// With no match, idx ends at ALLIDS.length, and the fallback is kept only if that index is
		// past the end of ALLNAMES. With 3 IDs and 3 names, a missing ID leaves idx at 3, the test
		// 3 < 3 fails and the fallback is returned. A match at index 1 returns ALLNAMES[1]. A null
		// ALLNAMES throws NullPointerException here.
		if (idx < ALLNAMES.length) {
			name = ALLNAMES[idx];
		}

		// Returns either the matched table entry or the fallback computed at the start of the
		// call.
		return name;
	}
}
