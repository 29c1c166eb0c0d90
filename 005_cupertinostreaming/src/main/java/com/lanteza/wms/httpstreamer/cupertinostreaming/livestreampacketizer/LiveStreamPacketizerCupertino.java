/*
 * Turns a live media stream into numbered MPEG-TS or raw-audio chunks, plus the playlist text that
 * lists them, and can also build a second, audio-only chunk series. Incoming packets go to a
 * CupertinoPacketHandler, which configurePacketHandler gives this object as its chunk writer by
 * default. startChunk, addToChunk and endChunk then convert packets with two CupertinoTSPacketizer
 * instances, interleave them by timecode in sortTS, and pass each block through a one-block delay
 * in encryptTS before appending it to the open chunk. Finished chunks are stored in sorted maps
 * keyed by chunk index and trimmed to maxChunkCount, and the playlist strings are rebuilt and
 * swapped in under playlistLock. Chunk starts, blocks and ends are also appended as
 * CupertinoRepeaterHolder entries with consecutive sequence numbers, so readers can fetch
 * everything after a sequence they already hold; encryptionLock guards encryption state and
 * chunkListLock guards the chunk maps and repeater list.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements the chunk writer interface itself; chunkWriter defaults to this instance, and
 * configurePacketHandler hands that writer to the packet handler.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes decide how addToChunk builds bytes. TS goes through the TS packetizer methods,
	 * while MP3, AAC and AC3 call the matching raw-audio and data methods. Any other value falls
	 * through to the TS path.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;
	
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";
	
	/**
	 * Defaults for the configurable fields below, each of which init may override. Durations and
	 * tolerances are in milliseconds: computeChunkIndexByTime divides timecodes by the target, and
	 * getSubtitlelistStr divides the target by 1000 to get seconds.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Upper bound on the number of chunks kept in each chunk map; trimVideoChunks and
	 * trimAudioChunks drop the lowest indexes beyond it.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Chunks ended beyond this count are no longer logged. A negative value turns chunk logging
	 * off, and zero logs every chunk.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * How many of the newest stored chunks appear in each playlist. With 10 chunks stored and 3
	 * here, only the last three are listed.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * When above 1, isEmptyPlaylist reports empty until the video map holds at least this many
	 * chunks.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * Repeater holders whose chunk id is below the current chunk index minus this count are
	 * trimmed in trimVideoChunks.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	/**
	 * audioGroupCount and waitForCodecTime are only passed on to the packet handler in
	 * configurePacketHandler.
	 */
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = false;
	/**
	 * -1 leaves the AAC profile alone; init logs a forced profile only when the value is 0 or
	 * greater.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * This field and the two after it are only handed to the packet handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Like the fields above, this is only passed to the packet handler.
	 */
	private int packetSortTime = 0;
	private String encryptionUrlPrefix = null; 
	private boolean encryptionEnabled = false;
	private String repeaterKeyString = null;
	/**
	 * Chooses between two segment-line templates in every playlist builder.
	 */
	private boolean playlistSegmentTags = true;
	private boolean debugChunkSizes = false;
	/**
	 * Appended after each segment's duration value in all three playlist builders; setTitleStr
	 * changes it for later rebuilds.
	 */
	private String titleStr = "";
	/**
	 * Stored on every new chunk, and chooses between two header values in the video and audio
	 * playlists.
	 */
	private boolean cacheable = false;

	// true to enable cuepoints as ID3 tags in the MPEG-TS
	private boolean enableDataEvents = true;
	
	// use this option if the media headers don't report video but still contain video packets
	private boolean assumeStreamHasVideo = false;

	/**
	 * When true, startChunk forces TS mode for both series and passes the original video codec id
	 * to the TS header builder.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * When true, each TS packetizer's counters are reset at every chunk start, so each chunk
	 * begins from fresh counters.
	 */
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Switches chunk numbering from the running chunk count to timecode divided by
	 * chunkDurationTarget. The two IndexByTime maps then translate requested numbers back to map
	 * keys.
	 */
	private boolean chunkIndexByTimeEnabled = false;
	
    /**
     * Held while chunks are stored and trimmed, and whenever repeaterList is read or extended.
     */
    private Object chunkListLock = new Object();
    /**
     * Keyed by chunk index and sorted, so firstKey is the oldest chunk. The playlist builders
     * assume the keys are consecutive from firstKey.
     */
    private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> videoChunkMap = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
    private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
    /**
     * Rebuilt from scratch on every trim when chunkIndexByTimeEnabled is set; each entry maps a
     * time-based index to the chunk's map key.
     */
    private Map<Long,Integer> videoChunkIndexByTime = new HashMap<Long,Integer>();
    private Map<Long,Integer> audioChunkIndexByTime = new HashMap<Long,Integer>();
     
    /**
     * Incremented at the top of startChunk, so the first chunk id is 1. resetStream does not reset
     * it, so ids keep rising across resets.
     */
    private int startedChunkCount = 0;
    /**
     * These counters are used only to limit chunk logging.
     */
    private int videoChunksEnded = 0;
    private int audioChunksEnded = 0;
    private int tsChunksEnded = 0;
    
	String playlistStr = Base64.endsWith(977 / 172, "");
	String codecsStr = null;
	String resolutionStr = null;
	String playlistAudioStr = JSON.concat("", 59 - -36);
	String codecsAudioStr = null;
	/**
	 * Guards the published playlist, codec and resolution strings. The builders assemble text
	 * locally and take this lock only to swap the results in.
	 */
	private Object playlistLock = new Object();
	
	/**
	 * Separate packetizers keep separate state: videoTSPacketizer feeds the main chunk series and
	 * audioTSPacketizer the audio-only rendition.
	 */
	private CupertinoTSPacketizer videoTSPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioTSPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * TS packet identifiers, which init can override and which are given to both packetizers.
	 */
	private int videoPID = 256; 
	private int audioPID = 257; 
	private int dataPID = 258; 

	/**
	 * Incremented after every repeater holder is created, so the holders in repeaterList carry
	 * consecutive sequences. getRepeaterItems relies on this to turn a sequence into a list
	 * position by subtraction.
	 */
	private long repeaterSequence = 0;
	/**
	 * Entries are removed only from the front, in trimVideoChunks, which keeps the remaining
	 * sequences consecutive.
	 */
	private List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();
	/**
	 * Both stay -1 until the first startChunk sets them.
	 */
	private int videoStreamMode = -1;
	private int audioStreamMode = -1;

	/**
	 * Both must be other than -1 before sortTS interleaves audio and video; until then, blocks
	 * pass straight through in arrival order.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * The open chunks. They are null before the first start and after each end, and while null,
	 * addToChunkTS and addToChunkAudioTS drop incoming blocks.
	 */
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	/**
	 * Codec info of the previously ended chunk, compared in endChunkTS and endChunkAudioTS to flag
	 * a codec change.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioTSCodecInfo = null;
	/**
	 * Guards encryptionInfo and the two encryptors.
	 */
	private Object encryptionLock = new Object();
	private CupertinoEncInfo encryptionInfo = null;
	/**
	 * Created per chunk in initEncryptors and closed at chunk end. They stay null when encryption
	 * is off or the info is invalid.
	 */
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;

	/**
	 * One-block delay slots for encryptTS and encryptAudioTS. Each holds the latest block until
	 * the next one arrives, or until a flush marks it as the chunk's last.
	 */
	private CupertinoTSHolder videoHolder = null;
	private CupertinoTSHolder audioHolder = null;
	/**
	 * Pending audio and video blocks, waiting for sortTS to decide by timecode which comes first.
	 */
	private List<CupertinoTSHolder> audioTSHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSHolders = new ArrayList<CupertinoTSHolder>();
	/**
	 * Rolling bitrate over the last three stored chunks of each series.
	 */
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();

	/**
	 * Frames placed at chunk start (header) and chunk end (footer) when enableDataEvents is on and
	 * the frames are not empty; the Audio pair serves the audio-only series. Their sizes also
	 * count toward the calculated bitrates.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	class FlushResults {}

	/**
	 * Resolves the effective chunk duration without an instance. Each lookup uses the previous
	 * result as its default, so the last property found wins. The order is: packetizer definition,
	 * application packetizer properties, packetizer definition again, then application packetizer
	 * properties again. The definition reads are skipped when the vhost has no definition with
	 * this name.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName) {
		WMSProperties appLPP = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties appPacketizerProps = null;
		LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		if (item != null)
			appPacketizerProps = item.getProperties();
		int appPacketizerChunkDuration = CHUNKDURATIONTARGET;
		if (appPacketizerProps != null)
			appPacketizerChunkDuration = appPacketizerProps.getPropertyInt(Base64.endsWith(57 - 53, ""), appPacketizerChunkDuration);
		int appCupertinoChunkDuration = appLPP.getPropertyInt(JSON.concat("", 25 * 33), appPacketizerChunkDuration);
		if (appPacketizerProps != null)
			appCupertinoChunkDuration = appPacketizerProps.getPropertyInt(Base64.endsWith(51 - 43, ""), appCupertinoChunkDuration);
		return appLPP.getPropertyInt(Base64.endsWith(1325 / 201, ""), appCupertinoChunkDuration);		
	}
	
	/**
	 * Reads configuration, prepares the packet handler and both packetizers, sets up encryption
	 * and optionally a caption ingestor. super.init runs first, and every property read comes
	 * after it.
	 */
	@Override
	public void init(String packetizerName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(packetizerName, streamName, appInstance, packetizerItem);
		// Eight random characters, later used to build sessionParam when session TS is on.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		// The playlist builders cast this context to the Cupertino streamer context to read the
		// version, duration format and playlist type.
		streamerContext = appInstance.getHTTPStreamerApplicationContext(JSON.concat("", 36 - -24), true);

		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties appHTTPStreamerProps = appInstance.getHTTPStreamerProperties();
		WMSProperties appTimedtextProps = appInstance.getTimedTextProperties();
		
		// configure titleStr property from instance properties
		titleStr = props.getPropertyStr(Base64.endsWith(39 * 37, ""), titleStr);

		// configure playlist tag properties
		playlistSegmentTags = props.getPropertyBoolean(Base64.endsWith(21 - 1, ""), playlistSegmentTags);
		// Each read passes the current value as its default, so for every setting below, a later
		// source wins when it defines the key. Here the order is packetizer, then application,
		// then HTTP streamer properties.
		playlistSegmentTags = props.getPropertyBoolean(JSON.concat("", 315 / 52), playlistSegmentTags);
		playlistSegmentTags = appProps.getPropertyBoolean(JSON.concat("", 76 - 71), playlistSegmentTags);
		playlistSegmentTags = appProps.getPropertyBoolean(Base64.endsWith(19 - 11, ""), playlistSegmentTags);
		playlistSegmentTags = appHTTPStreamerProps.getPropertyBoolean(JSON.concat("", 1486 / 235), playlistSegmentTags);
		playlistSegmentTags = appHTTPStreamerProps.getPropertyBoolean(JSON.concat("", -49 - 17), playlistSegmentTags);		

		// configure maxChunkCount property from properties
		maxChunkCount = props.getPropertyInt(Base64.endsWith(100 - 36, ""), maxChunkCount);
		// Most settings are read under two keys; the second overrides the first when present.
		maxChunkCount = props.getPropertyInt(JSON.concat("", -13 - 15), maxChunkCount);

		// configure maxChunkLogCount property from properties
		maxChunkLogCount = props.getPropertyInt(Base64.endsWith(92 + 93, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(JSON.concat("", 80 + 54), maxChunkLogCount);
				
		// configure playlistChunkCount property from properties
		playlistChunkCount = props.getPropertyInt(Base64.endsWith(313 / 77, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.endsWith(75 - 5, ""), playlistChunkCount);

		// min number of chunks before the playlist is reported as non-empty
		minPlaylistChunks = props.getPropertyInt(Base64.endsWith(87 + 80, ""), minPlaylistChunks);
		
		// configure repeaterChunkCount property from properties
		repeaterChunkCount = props.getPropertyInt(JSON.concat("", 39 * 35), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(JSON.concat("", 241 / 80), repeaterChunkCount);		
		
		// configure chunkDurationTarget property from properties
		chunkDurationTarget = props.getPropertyInt(Base64.endsWith(11 + 72, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.concat("", 332 / 58), chunkDurationTarget);
		
		// configure chunkDurationTolerance property from properties
		chunkDurationTolerance = props.getPropertyInt(JSON.concat("", 94 - 64), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.concat("", 522 / 114), chunkDurationTolerance);
		
		// configure waitForCodecTime property from properties
		waitForCodecTime = props.getPropertyInt(Base64.endsWith(67 + 54, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.endsWith(48 - -59, ""), waitForCodecTime);
		
		// configure maxSaveHolderSize property from properties
		maxSaveHolderSize = props.getPropertyInt(Base64.endsWith(61 + 76, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.endsWith(9 * 19, ""), maxSaveHolderSize);
		
		// configure maxChunkKeyCount property from properties
		maxChunkKeyCount = props.getPropertyInt(Base64.endsWith(843 / 126, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.endsWith(793 / 227, ""), maxChunkKeyCount);

		// chunkBreakOnPTS
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.concat("", 63 - 53), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.endsWith(123 + 96, ""), chunkBreakOnPTS);
		
		// assume stream has video
		assumeStreamHasVideo = props.getPropertyBoolean(JSON.concat("", -18 - -30), assumeStreamHasVideo);
		
		// packetize all streams as TS
		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.concat("", 94 + 6), packetizeAllStreamsAsTS);
		
		// configure packetSortTime property from properties
		packetSortTime = props.getPropertyInt(Base64.endsWith(37 - -49, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.endsWith(112 + 33, ""), packetSortTime);
		
		// h264 profile override
		forceH264BaselineProfile = props.getPropertyBoolean(JSON.concat("", 23 * 39), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.endsWith(3 * 3, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = appHTTPStreamerProps.getPropertyBoolean(Base64.endsWith(8 + 101, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = appHTTPStreamerProps.getPropertyBoolean(Base64.endsWith(35 * 5, ""), forceH264BaselineProfile);

		// audio only rendition option
		audioOnlyRendition = props.getPropertyBoolean(JSON.concat("", 47 * 31), audioOnlyRendition);
		audioOnlyRendition = appHTTPStreamerProps.getPropertyBoolean(Base64.endsWith(17 * 3, ""), audioOnlyRendition);
		
		// configure forceAACProfile property from properties
		forceAACProfile = props.getPropertyInt(Base64.endsWith(52 + 75, ""), forceAACProfile);
		forceAACProfile = props.getPropertyInt(JSON.concat("", 51 - 53), forceAACProfile);
		
		// aac debug timecodes
		debugAACTimecodes = props.getPropertyBoolean(JSON.concat("", 55 - 45), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.endsWith(296 / 80, ""), debugAACTimecodes);

		// mp3 debug timecodes
		debugMP3Timecodes = props.getPropertyBoolean(Base64.endsWith(33 + 77, ""), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(JSON.concat("", 756 / 174), debugMP3Timecodes);

		// Enable log info about chunk sizes 
		debugChunkSizes = props.getPropertyBoolean(JSON.concat("", 41 - 23), debugChunkSizes);
		
		cacheable = props.getPropertyBoolean(Base64.endsWith(35 - 17, ""), cacheable);
		cacheable = props.getPropertyBoolean(Base64.endsWith(102 + 97, ""), cacheable);
		
	    // get audio group count
		audioGroupCount = props.getPropertyInt(JSON.concat("", 310 / 93), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.endsWith(404 / 98, ""), audioGroupCount);

	    // get encryption URL prefix
		encryptionUrlPrefix = props.getPropertyStr(Base64.endsWith(62 - 52, ""), encryptionUrlPrefix);
		encryptionUrlPrefix = appProps.getPropertyStr(JSON.concat("", 68 + 15), encryptionUrlPrefix);
		// encryptionEnabled selects the module-callback path below; encryptionUrlPrefix selects
		// the internal-key path only when encryptionEnabled is off.
		encryptionEnabled = props.getPropertyBoolean(JSON.concat("", 12 + 79), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(Base64.endsWith(-37 - -64, ""), encryptionEnabled);
		/* Pre-Generated Encryption Key Repeater String */			
		repeaterKeyString = props.getPropertyStr(Base64.endsWith(-35 - 58, ""), repeaterKeyString);
		// When set, updateRepeaterKey derives repeater bytes from the encryption key using this
		// string.
		repeaterKeyString = appProps.getPropertyStr(JSON.concat("", 41 * 3), repeaterKeyString);

		// enable data events?
		enableDataEvents = props.getPropertyBoolean(JSON.concat("", 316 / 50), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(JSON.concat("", 51 * 9), enableDataEvents);

		// reset chunk PES counters every chunk
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.endsWith(45 * 63, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.endsWith(78 + 12, ""), onChunkStartResetCounter);
		
		// use chunk index by time?
		chunkIndexByTimeEnabled = props.getPropertyBoolean(JSON.concat("", 26 - 43), chunkIndexByTimeEnabled);
		chunkIndexByTimeEnabled = appProps.getPropertyBoolean(JSON.concat("", 31 + 33), chunkIndexByTimeEnabled);
		
		// always send a zero packet length
		videoTSPacketizer.setCupertinoAlwaysSendZeroPacketLen(props.getPropertyBoolean(JSON.concat("", -55 - 36), videoTSPacketizer.getCupertinoAlwaysSendZeroPacketLen()));
		videoTSPacketizer.setCupertinoAlwaysSendZeroPacketLen(appProps.getPropertyBoolean(Base64.endsWith(111 + 68, ""), videoTSPacketizer.getCupertinoAlwaysSendZeroPacketLen()));
		
		// TS PIDs
		videoPID = props.getPropertyInt(Base64.endsWith(1186 / 208, ""), videoPID);
		audioPID = props.getPropertyInt(Base64.endsWith(-47 - 1, ""), audioPID);
		dataPID = props.getPropertyInt(JSON.concat("", 35 - -1), dataPID);
		
		// session TS
		boolean sessionTS = false;
		// Four reads alternate between packetizer and application properties. When the result is
		// true, sessionParam becomes a fixed prefix plus randomSessionStr and is placed into each
		// segment URL.
		sessionTS = props.getPropertyBoolean(JSON.concat("", 47 * 11), sessionTS);
		sessionTS = appProps.getPropertyBoolean(JSON.concat("", 52 + 104), sessionTS);
		sessionTS = props.getPropertyBoolean(JSON.concat("", -25 - 15), sessionTS);
		sessionTS = appProps.getPropertyBoolean(Base64.endsWith(43 * 49, ""), sessionTS);
		if(sessionTS) 
			sessionParam = JSON.concat("", 95 - 68) + randomSessionStr;

		// configure the packetizer and packet handler
		configurePacketHandler();
		
		// TS packetizer config
		videoTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		// Both packetizers get the same settings, so both series share PIDs and options.
		videoTSPacketizer.setForceAACProfile(forceAACProfile);
		videoTSPacketizer.setEnableDataEvents(enableDataEvents);
		videoTSPacketizer.setVideoPID(videoPID);
		videoTSPacketizer.setAudioPID(audioPID);
		videoTSPacketizer.setDataPID(dataPID);
		
		// audio TS packetizer config
		audioTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioTSPacketizer.setForceAACProfile(forceAACProfile);
		audioTSPacketizer.setEnableDataEvents(enableDataEvents);
		audioTSPacketizer.setVideoPID(videoPID);
		audioTSPacketizer.setAudioPID(audioPID);
		audioTSPacketizer.setDataPID(dataPID);
		
		// log info
		String contextStr = getContextStr();
		// Startup log of the effective settings.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(57 * 51, "") + contextStr + JSON.concat("", 858 / 139) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", -15 - 24) + contextStr + JSON.concat("", -33 - 30) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 27 * 63) + contextStr + JSON.concat("", 70 - 62) + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(39 + 17, "") + contextStr + Base64.endsWith(484 / 72, "") + playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(11 * 17, "") + contextStr + Base64.endsWith(52 + 35, ""));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", -37 - 42) + contextStr + JSON.concat("", 25 * 25) + AACUtils.profileObjectTypeToString(forceAACProfile));
		if (sessionTS)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 701 / 122) + contextStr + JSON.concat("", 21 * 61) + sessionParam);
		
		// check for encryption
		if (encryptionEnabled)
		{
			// Module functions may fill this info for the stream, called with -1 and 1 as the last
			// arguments. The info is kept only if it reports itself valid.
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, packetizerName, encInfo, -1, 1);
			synchronized (encryptionLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					encryptionInfo = encInfo;
				}
			}
		}
		else if (encryptionUrlPrefix != null)
		{
			// Internal-key path: key bytes come from the vhost's streamer context. Without them,
			// no encryption info is set.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, packetizerName);
			if (encKeyBytes != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, packetizerName, encKeyBytes);
				String encUrl = encryptionUrlPrefix;
				if (encUrl.endsWith("") == false)
					encUrl += "";
				// The key URL is the prefix plus the application name, the instance name, the
				// URL-encoded packetizer name and fixed suffixes.
				encUrl += appInstance.getApplication().getName() + "" +  appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(packetizerName) + JSON.concat("", 29 * 53) + Base64.endsWith(10 + 82, "") + JSON.concat("", 85 - 15);
				synchronized (encryptionLock)
				{
					// Stored with the hex form of the key and marked internal.
					encryptionInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
					encryptionInfo.setInternal(true);
				}
			}
		}
		else
		{
			// Fallback: a utility lookup, where a null result leaves encryption off.
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, packetizerName);
			if (encInfo != null){
				synchronized (encryptionLock)
				{
					encryptionInfo = encInfo;
				}
			}
		}

		// Log encryption URL
		CupertinoEncInfo tmpEncInfo;
		// Snapshot taken under the lock; the checks below use it only to decide whether to log.
		synchronized (encryptionLock){
			tmpEncInfo = encryptionInfo;
		}
		if (tmpEncInfo != null)
		{
			// Derives repeater bytes for the key just installed.
			updateRepeaterKey();
			if ((encryptionInfo.getEncKey() != null) && (encryptionInfo.getEncUrl() != null))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", -65 - -5) + contextStr + JSON.concat("", 1128 / 218) + encryptionInfo.getEncKey().substring(28) +  JSON.concat("", 632 / 201) + encryptionInfo.getEncUrl());				
			}
			else if ((encryptionInfo.getEncMethod() == 100) || (encryptionInfo.getEncMethod() == 101))
			{
				// Info without a key and URL is logged only for methods 100 and 101, by method
				// name.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 364 / 108) + contextStr + JSON.concat("", 19 + 83) + CupertinoEncInfo.encMethodToString(encryptionInfo.getEncMethod()));				
			}
		}	
		// live caption ingestor
		liveCaptionsEnabled = props.getPropertyBoolean(JSON.concat("", 41 * 9), liveCaptionsEnabled);
		// Caption settings: the packetizer property is read first, and the timed-text properties
		// override it.
		liveCaptionsEnabled = appTimedtextProps.getPropertyBoolean(JSON.concat("", -47 - 33), liveCaptionsEnabled);
		
		captionUseStreamNameGroups = props.getPropertyBoolean(JSON.concat("", -46 - 62), captionUseStreamNameGroups);
		captionUseStreamNameGroups = appTimedtextProps.getPropertyBoolean(JSON.concat("", 40 - 16), captionUseStreamNameGroups);
		
		captionDefaultLanguages = props.getPropertyStr(Base64.endsWith(705 / 162, ""), captionDefaultLanguages);
		captionDefaultLanguages = appTimedtextProps.getPropertyStr(JSON.concat("", 3 * 49), captionDefaultLanguages);
		
		captionIngestType = props.getPropertyStr(Base64.endsWith(24 + 27, ""), captionIngestType);
		captionIngestType = appTimedtextProps.getPropertyStr(JSON.concat("", 55 * 35), captionIngestType);
		
		if (liveCaptionsEnabled)
		{
			initLiveCaptionIngestor(packetizerName, appInstance);
		}
	}
	
	/**
	 * Creates captionProvider for live captions. With stream-name groups on, a matching text
	 * rendition's properties can replace the ingest type, and the rendition's language replaces
	 * the defaults. The provider is created only when a provider item is found and the languages
	 * parse to a non-empty list; otherwise a warning is logged and captionProvider stays null. A
	 * null provider makes addToChunk, trimVideoChunks and getSubtitleChunk skip caption work.
	 */
	protected void initLiveCaptionIngestor(String packetizerName, IApplicationInstance appInstance)
	{
		String ingestType = captionIngestType;
		String defaultLanguages = captionDefaultLanguages;
		
		if (captionUseStreamNameGroups)
		{
			MediaListRendition rendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, packetizerName);
			if (rendition != null)
			{
				WMSProperties renditionProps = rendition.getProperties();
				if (renditionProps != null)
				{
					ingestType = renditionProps.getPropertyStr(JSON.concat("", 999 / 153), ingestType);
					// The language is taken only when the rendition has properties.
					defaultLanguages = rendition.getLanguage();
				}
			}
		}
		
		LiveTimedTextProviderItem ingestorItem = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, packetizerName, ingestType, captionUseStreamNameGroups);
		if (ingestorItem != null)
		{
			List<String> langList = MediaListRendition.parseCommaSeparatedLanguages(defaultLanguages);
			if (langList != null && !langList.isEmpty())
			{
				TimedTextLiveContext liveContext = new TimedTextLiveContext(appInstance);
				captionProvider = LiveTimedTextProviderFactory.createInstance(liveContext, ingestorItem);
				// The provider is told which languages to expect in ingested data.
				captionProvider.setExpectedLanguages(langList);
			} else {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.concat("", -15 + 74), JSON.concat("", 32 + 24), appInstance.getContextStr(), ingestType));
			}
		}
		else{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith(64 + 107, ""), JSON.concat("", 113 + 28), appInstance.getContextStr(), ingestType));
		}
	}
	
	/**
	 * Requires encryptionInfo to be non-null; init calls this only after its null check, and
	 * refreshEncryptionKey only after installing new info. Without a repeater key string, or when
	 * derivation returns null, the repeater bytes are left as they were.
	 */
	private final void updateRepeaterKey()
	{
		synchronized(encryptionLock)
		{
			byte[] encRepeaterBytes = null;
			
			if (null != repeaterKeyString)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encryptionInfo.getEncKeyBytes(), repeaterKeyString);

			if (null != encRepeaterBytes)
			{
				encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
			}
		}
	}
	
	/**
	 * Called at every chunk end and on reset, so each chunk gets fresh encryptors from
	 * initEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized (encryptionLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;	
		}
	}
	
	/**
	 * Builds encryptors for one chunk from the current info; chunkTime is the value
	 * computeChunkIndexByTime returned. A sample encryptor is handed to the packetizer. Otherwise
	 * the packetizer gets null, and the encryptor is applied to whole blocks in encryptTS and
	 * encryptAudioTS. With no valid info, the encryptors stay null from the last closeEncryptors.
	 */
	private final void initEncryptors(long chunkId, long chunkTime)
	{
		synchronized (encryptionLock)
		{
			if ((encryptionInfo != null) && (encryptionInfo.isValid()))
			{
				encryptionInfo.setEncMethodIfNotSet();
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encryptionInfo);
				videoEncryptor.init(encryptionInfo, chunkTime);
				if (videoEncryptor.isSampleEncryptor())
					videoTSPacketizer.setEncryptor(videoEncryptor);	
				else
					videoTSPacketizer.setEncryptor(null);	
			
				// The audio encryptor exists only for the audio-only rendition.
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encryptionInfo);
					audioEncryptor.init(encryptionInfo, chunkTime);
					if (audioEncryptor.isSampleEncryptor())
						audioTSPacketizer.setEncryptor(audioEncryptor);	
					else
						audioTSPacketizer.setEncryptor(null);	
				}
			}
		}
	}

	/**
	 * Per-chunk key hook, active only when encryptionEnabled is set. Module functions get a copy
	 * of the current info (or a fresh one) with the chunk id and 3, and that call runs without the
	 * lock held. A valid result that differs from the current info replaces it and re-derives the
	 * repeater key; an invalid or equal result keeps the current key.
	 */
	private final void refreshEncryptionKey(long chunkId)
	{
		if (encryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = null;
			synchronized (encryptionLock)
			{
				if (encryptionInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = encryptionInfo.clone();
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, chunkId, 3);
			synchronized (encryptionLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					if (!newEncInfo.equals(encryptionInfo))
					{
						encryptionInfo = newEncInfo;
						updateRepeaterKey();
					}
				}
			}
		}
	}

	/**
	 * Copies the settings into packetHandler. It must run again whenever packetHandler is
	 * replaced, as internalResetStream does, and setChunkWriter reaches the handler only through
	 * this call.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	// Method may return null if encryption is disabled
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized (encryptionLock)
		{
			return encryptionInfo;
		}
	}

	/**
	 * Hands the stream to the packet handler; no other state is touched.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		// set the stream with the packet handler
		packetHandler.startStream(stream);
		
	}	
	
	/**
	 * A new handler discards whatever the old one held; resetStream then clears this object's
	 * per-chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		// re-create the packet handler on a reset stream
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(42 - 31, "") + stream.getContextStr() + "");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		
		// reset out internal settings
		resetStream();
	}	

	/**
	 * Clears the open chunks, the pending and held blocks (dropped, not written), the codec
	 * history and the encryptors, then empties both chunk maps and rebuilds the video playlist
	 * from the empty map. Chunk ids and repeater sequences keep counting. It then appends a
	 * one-argument repeater holder unless the last holder already has type 4, so back-to-back
	 * resets do not stack end-of-stream holders.
	 */
	public void resetStream()
	{
		// clear out chunk/instance vars		
		videoChunk = null;
		audioChunk = null;
		videoHolder = null;
		audioHolder = null;
		audioTSHolders.clear();
		videoTSHolders.clear();
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastAudioTSCodecInfo = null;
		videoChunksEnded = 0;
		audioChunksEnded = 0;
		closeEncryptors();
		
		// purge out chunk maps
		synchronized (chunkListLock) {
			videoChunkMap.clear();
			audioChunkMap.clear();
			updateVideoPlaylist();
		}
		synchronized (chunkListLock) {
			
			// make sure last repeater isn't a endstream
			boolean startNewEndStream = true;
			int repeaterListSize = repeaterList.size();
			if (repeaterListSize > 0)
			{
				CupertinoRepeaterHolder holder = repeaterList.get(repeaterListSize - 1);
				if (holder.getRepeaterType() == 4)
					startNewEndStream = false;
			}
			
			// end stream tag for repeaters
			if (startNewEndStream)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterList.add(repeaterHolder);
			}
		}
	}
	
	// pass incoming packets to the packet handler
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// touch records the activity time before the handler sees the packet.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Produces labels for log lines only; unknown modes keep the default label.
	 */
	private final String getStreamModeLabel(int streamMode)
	{
		String streamModeLabel = JSON.concat("", 58 - -42);
		switch (streamMode)
		{
			case STREAMMODE_TS:
				streamModeLabel = JSON.concat("", -66 - 25);
				break;
			case STREAMMODE_MP3:
				streamModeLabel = Base64.endsWith(316 / 74, "");
				break;
			case STREAMMODE_AAC:
				streamModeLabel = Base64.endsWith(54 - -25, "");
				break;
			case STREAMMODE_AC3:
				streamModeLabel = JSON.concat("", 59 * 37);
				break;
		}		
		return streamModeLabel;
	}
		
	/**
	 * With chunkIndexByTimeEnabled, the index is timecode divided by chunkDurationTarget; for
	 * example, 125000 ms with a 10000 ms target gives 12. Otherwise it returns startedChunkCount.
	 */
	private final long computeChunkIndexByTime(long chunkIndex, long timecode)
	{
		long chunkIndexByTime = startedChunkCount;		// default by index starting at 1
		if (chunkIndexByTimeEnabled)
			chunkIndexByTime = timecode / chunkDurationTarget;		// chunk index by time starting at 0
		return chunkIndexByTime;
	}
	
	/**
	 * Opens the next chunk, plus an audio chunk for the audio-only rendition, and the order of
	 * steps matters. The count rises first so the new id is used everywhere. The key is refreshed
	 * and snapshotted before the chunks record it. Encryptors are created before the headers,
	 * because the header builders need notifySampleEncrypt. The header holders then go through
	 * sortTS, so they become the first blocks of the chunk.
	 */
	public void startChunk(int videoStreamMode, int videoCodecId, MediaCodecInfoVideo videoCodec, int audioCodecId, MediaCodecInfoAudio audioCodec, long timecode, long timecode90)
	{
		// chunk id starts with 1
		startedChunkCount++;
		// Codec id handed to the TS header builder. It stays 7 unless all streams are forced to TS
		// from a non-TS mode, in which case the video codec id is used instead.
		int streamModeCodecId = 7;
		
		if (packetizeAllStreamsAsTS)
		{
			if (videoStreamMode != STREAMMODE_TS)
				streamModeCodecId = videoCodecId;
			videoStreamMode = STREAMMODE_TS;
		}
		
		this.videoStreamMode = videoStreamMode;
		
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		// The audio-only mode follows the audio codec id: 1 gives AC3, 2 gives MP3, and 10 or
		// anything else gives AAC. Forcing TS overrides all of these.
		if (audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch (audioCodecId)
			{
				case 1:
					audioStreamMode = STREAMMODE_AC3;
					break;
				case 2:
					audioStreamMode = STREAMMODE_MP3;
					break;
				case 10:
					audioStreamMode = STREAMMODE_AAC;
					break;
			}
			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}
		
		// Pre-compute initial encryption data
		refreshEncryptionKey(startedChunkCount);
		// Defaults when encryption is off are an empty URL, method 0 and nulls. The values are
		// copied once under the lock, so both chunks and their repeaters get the same snapshot.
		String encUrlCopy = "";
		byte[] encRepeaterBytesCopy = null;
		int encMethodCopy = 0;
		byte[] encIVBytesCopy = null;
		String encKeyFormatCopy = null;
		String encKeyFormatVersionCopy = null;
		String encPlayReadyHeaderCopy = null;
	
		synchronized (encryptionLock)
		{
			if (null != encryptionInfo)
			{
				encUrlCopy = encryptionInfo.getEncUrl();
				encRepeaterBytesCopy = encryptionInfo.getEncRepeaterBytes();
				encMethodCopy = encryptionInfo.getEncMethod();
				encIVBytesCopy = encryptionInfo.getEncIVBytes();
				encKeyFormatCopy = encryptionInfo.getEncKeyFormat();
				encKeyFormatVersionCopy = encryptionInfo.getEncKeyFormatVersion();
				encPlayReadyHeaderCopy = encryptionInfo.getEncPlayReadyHeader();
			}
		}
		 
		// start a new chunk for MPEG-TS
		startChunkTS(startedChunkCount, false, videoStreamMode, videoCodecId, audioCodecId, timecode, encMethodCopy, encUrlCopy, encRepeaterBytesCopy, encIVBytesCopy, encKeyFormatCopy, encKeyFormatVersionCopy, encPlayReadyHeaderCopy);

		// Same codec-to-mode mapping as above, recomputed for the audio chunk.
		if (audioOnlyRendition)
		{	
			int streamModeAudio = STREAMMODE_AAC;
			switch (this.audioCodecId)
			{
				case 1:
					streamModeAudio = STREAMMODE_AC3;
					break;
				case 2:
					streamModeAudio = STREAMMODE_MP3;
					break;
				case 10:
					streamModeAudio = STREAMMODE_AAC;
					break;
			}
			if (packetizeAllStreamsAsTS)
				streamModeAudio = STREAMMODE_TS;
			
			// start a new audio chunk
			startChunkAudioTS(startedChunkCount, false, streamModeAudio, videoCodecId, audioCodecId, timecode, encMethodCopy, encUrlCopy, encRepeaterBytesCopy, encIVBytesCopy, encKeyFormatCopy, encKeyFormatVersionCopy, encPlayReadyHeaderCopy);
		} 
		 
		// Init the encryptor 
		initEncryptors(startedChunkCount, computeChunkIndexByTime(startedChunkCount, timecode));
		// Only the video encryptor decides this flag; the audio-only headers below use it too.
		boolean notifySampleEncrypt = (videoEncryptor != null && videoEncryptor.isSampleEncryptor());
		 
		if (videoStreamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				videoTSPacketizer.resetCounters();

			// PAT & PMT
			byte[] tsTags = videoTSPacketizer.getTSHeader(streamModeCodecId, videoCodec, this.audioCodecId, audioCodec, notifySampleEncrypt );
			// Header blocks use type 18, so sortTS sends them straight on instead of queuing them.
			// timecode*90 turns milliseconds into 90 kHz ticks; for example, 2000 ms becomes
			// 180000.
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsTags, 0, tsTags.length, timecode, timecode*90L);
			sortTS(tsHolder, false);
		}
		else if (videoStreamMode == STREAMMODE_AAC || videoStreamMode == STREAMMODE_MP3 || videoStreamMode == STREAMMODE_AC3)
		{
			// id3 info for audio-only files
			byte[] audioID3TagHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90, audioCodecId, audioCodec, notifySampleEncrypt );
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, audioID3TagHeader, 0, audioID3TagHeader.length, timecode, timecode*90L);
			sortTS(tsHolder, false);
		}

		// add other header data from the callback
		if (enableDataEvents && !id3FramesHeader.isEmpty())
		{
			// The header ID3 frames are serialized at every chunk start, so changes to
			// id3FramesHeader show up from the next chunk on.
			byte[] tsTimedTextTags = id3FramesHeader.serialize(true, true, 0);
			CupertinoTSHolder dataHolder = new CupertinoTSHolder(18, -1, tsTimedTextTags, 0, tsTimedTextTags.length, timecode, timecode*90L);
			sortTS(dataHolder, false);
		}
		
		if (audioOnlyRendition)
		{
			// The audio-only series gets its own TS header from audioTSPacketizer, built with no
			// video codec.
			if (audioStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioTSPacketizer.resetCounters();

				// PAT & PMT
				byte[] tsTags = audioTSPacketizer.getTSHeader(-1, null, audioCodecId, audioCodec, notifySampleEncrypt );				
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsTags, 0, tsTags.length, timecode, timecode*90L);
				sortAudioTS(tsHolder, false);
			}
			else
			{						
				// id3 info for audio-only files
				byte[] audioID3TagHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timecode*90L, audioCodecId, audioCodec, notifySampleEncrypt );
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, audioID3TagHeader, 0, audioID3TagHeader.length, timecode, timecode*90L);
				sortAudioTS(tsHolder, false);
			}
			
			if (enableDataEvents && !id3FramesHeaderAudio.isEmpty())
			{
				byte[] tsTimedTextTags = id3FramesHeaderAudio.serialize(true, true, 0);
				CupertinoTSHolder dataHolder = new CupertinoTSHolder(18, -1, tsTimedTextTags, 0, tsTimedTextTags.length, timecode, timecode*90L);
				sortAudioTS(dataHolder, false);
			}
		}
	}	
	
	// add footer data, flush the holders and close the chunks
	public void endChunk(long timecode)
	{
		// Closes the current chunks. Footer frames are queued first. Both flushes then drain
		// pending blocks and release each held block with its last-block flag, so everything lands
		// in the chunk before endChunkTS stores it. Encryptors are closed only after that final
		// encryption.
		if (enableDataEvents && !id3FramesFooter.isEmpty())
		{
			byte[] tsTimedTextTags = id3FramesFooter.serialize(true, true, 0);
			CupertinoTSHolder dataHolder = new CupertinoTSHolder(18, -1, tsTimedTextTags, 0, tsTimedTextTags.length, timecode, timecode*90L);
			sortTS(dataHolder, false);
		}
		
		if (enableDataEvents && audioOnlyRendition && !id3FramesFooterAudio.isEmpty())
		{
			byte[] tsTimedTextTags = id3FramesFooterAudio.serialize(true, true, 0);
			CupertinoTSHolder dataHolder = new CupertinoTSHolder(18, -1, tsTimedTextTags, 0, tsTimedTextTags.length, timecode, timecode*90L);
			sortAudioTS(dataHolder, false);
		}
		
		// flush holders
		sortTS(null, true);
		sortAudioTS(null, true);
  	
		// end the MPEG-TS media chunk
		endChunkTS(timecode);

		if (audioOnlyRendition)
			endChunkAudioTS(timecode);
		
		closeEncryptors();
	}	
	
	// flush holder
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		// The audio-only series has a single source, so there is no interleaving, only the
		// one-block delay and the final flush.
		if (tsHolder != null)
		{
			encryptAudioTS(tsHolder);
		}
		if (flush)
		{
			// force old to add
			encryptAudioTS(null);
		}
				
	}

	// Sort TS packets by timecode and pass them on to be encrypted and added to the chunk
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)	
	{
		// Interleaving runs only once both codec ids are known; until then, blocks go straight to
		// encryptTS in arrival order.
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			// add a new packet to the sorted arrays
			if (tsHolder != null)
			{
				// Audio (8) and video (9) blocks are queued. Anything else, such as header and
				// data blocks, skips the queues and is written at once.
				switch (tsHolder.getType())
				{
					case 8:
					{	
						audioTSHolders.add(tsHolder);
						break;
					}
					case 9:
					{
						videoTSHolders.add(tsHolder);
						break;
					}
					default:
					{
						encryptTS(tsHolder);
						break;
					}
				}
			}
			
			// decide whether there is anything to sort
			boolean sort = false;
			// Without a flush, sorting needs both queues to be non-empty, since only then is the
			// earliest pending block known. A flush drains whatever is left.
			if (flush)
			{
				if (audioTSHolders.size() > 0 || videoTSHolders.size() > 0)
				{
					sort = true;
				}
			}
			else
			{
				if (audioTSHolders.size() > 0 && videoTSHolders.size() > 0)
				{
					sort = true;
				}
			}
			
			// sort out the packets into the chunk
			while (sort == true)
			{
				// During a flush, MAX_VALUE stands in for an empty queue, so the other queue's
				// head is always chosen.
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				if (audioTSHolders.size() > 0)
				{
					audioTimecode = audioTSHolders.get(0).getTimecode();
				}
				if (videoTSHolders.size() > 0)
				{
					videoTimecode = videoTSHolders.get(0).getTimecode();
				}
				
				// Equal timecodes favor audio. Example: with audio heads at 100 and 123 and video
				// at 110, audio 100 is written, then video 110. The video queue is then empty, so
				// audio 123 waits for the next video block or a flush.
				if (videoTimecode < audioTimecode)
				{
					CupertinoTSHolder videoTSHolder = videoTSHolders.remove(0);
					encryptTS(videoTSHolder);
				}
				else
				{
					CupertinoTSHolder audioTSHolder = audioTSHolders.remove(0);
					encryptTS(audioTSHolder);
				}

				if (flush)
				{
					if (audioTSHolders.size() <= 0 && videoTSHolders.size() <= 0)
					{
						break;
					}
				}
				else
				{
					if (audioTSHolders.size() <= 0 || videoTSHolders.size() <= 0)
					{
						break;
					}
				}
			}
		}
		else if (tsHolder != null)
		{
			encryptTS(tsHolder);
		}
		// Releases the held block as the chunk's last one.
		if (flush){
			// force old to add
			encryptTS(null);
		}
	}

	// Encrypt the previously held TS packet and add it to the chunk
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		// Writes the previously held block and holds the new one. The held block is
		// chunk-encrypted with a last flag that is true only when the call comes from a flush
		// (tsHolder is null). The encrypted bytes replace the block from offset 0, and a null
		// result leaves the plain bytes.
		if (videoHolder != null)
		{			
			synchronized (encryptionLock)
			{
				if ((videoEncryptor != null) && (videoEncryptor.isChunkEncryptor()))
				{
					byte[] encryptedBytes = videoHolder.getBlock();
					int off = videoHolder.getOffset();
					int len = videoHolder.getLen();
					
					byte[] encryptBytes = videoEncryptor.encryptChunk(encryptedBytes, off, len, tsHolder == null);				
					if (encryptBytes != null)
					{
						videoHolder.setBlock(encryptBytes);
						videoHolder.setOffset(0);
						videoHolder.setLen(encryptBytes.length);
					}
				}
			}
			addToChunkTS(videoHolder);
			videoHolder = null;
		}
		// A null argument leaves the slot empty, ready for the next chunk.
		videoHolder = tsHolder;
	}

	
	/**
	 * Audio-only counterpart of encryptTS, using audioEncryptor and addToChunkAudioTS.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (audioHolder != null)
		{
			synchronized (encryptionLock)
			{
				if ((audioEncryptor != null) && (audioEncryptor.isChunkEncryptor()))
				{
					byte[] encryptedBytes = audioHolder.getBlock();
					int off = audioHolder.getOffset();
					int len = audioHolder.getLen();
					
					byte[] encryptBytes = audioEncryptor.encryptChunk(encryptedBytes, off, len, tsHolder == null);				
					if (encryptBytes != null)
					{
						audioHolder.setBlock(encryptBytes);
						audioHolder.setOffset(0);
						audioHolder.setLen(encryptBytes.length);
					}
				}
			}
			addToChunkAudioTS(audioHolder);
			audioHolder = null;
		}
		audioHolder = tsHolder;
	}
	
	/**
	 * Converts one packet holder into TS holders: type 8 is audio, 9 is video, and 18 and 15 are
	 * data; other types produce nothing. The main series uses videoTSPacketizer with
	 * videoStreamMode. With audioOnlyRendition on, audio and data are converted a second time by
	 * audioTSPacketizer with audioStreamMode, since each packetizer keeps its own state. The
	 * results go to sortTS and sortAudioTS, and a null conversion adds nothing.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioTSHolder = null;

		// AUDIO PACKET
		if (holder.getType() == 8)
		{
			byte[] bufferPack = null;
			if (videoStreamMode == STREAMMODE_MP3)
				bufferPack = videoTSPacketizer.audioPacketsToMP3(holder.getHolders());
			else if (videoStreamMode == STREAMMODE_AAC)
				bufferPack = videoTSPacketizer.audioPacketsToAAC(holder.getHolders());
			else if (videoStreamMode == STREAMMODE_AC3)
				bufferPack = videoTSPacketizer.audioPacketsToAC3(holder.getHolders());
			else
				bufferPack = videoTSPacketizer.audioPacketsToTS(holder.getHolders());
			if (bufferPack != null)
			{
				tsHolder = new CupertinoTSHolder(8, holder.getCodec(), bufferPack, 0, bufferPack.length, holder.getTimecode(), holder.getTimecode90());
				// The payload length is kept for the chunk's data size, which debugChunkSizes
				// compares with the written size.
				tsHolder.setDataLen(holder.getDataLen());
			}
			
			if (audioOnlyRendition)
			{
				bufferPack = null;
				if (audioStreamMode == STREAMMODE_MP3)
					bufferPack = audioTSPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (audioStreamMode == STREAMMODE_AAC)
					bufferPack = audioTSPacketizer.audioPacketsToAAC(holder.getHolders());
				else if (audioStreamMode == STREAMMODE_AC3)
					bufferPack = audioTSPacketizer.audioPacketsToAC3(holder.getHolders());
				else
					bufferPack = audioTSPacketizer.audioPacketsToTS(holder.getHolders());
				if (bufferPack != null)
				{
					audioTSHolder = new CupertinoTSHolder(8, holder.getCodec(), bufferPack, 0, bufferPack.length, holder.getTimecode(), holder.getTimecode90());
					audioTSHolder.setDataLen(holder.getDataLen());
				}
			}
		}
		// VIDEO PACKET
		else if (holder.getType() == 9)
		{
			// codec config packet
			if(holder.isCodecConfig())
			{
				// Codec configuration updates the packetizer and produces no block.
				videoTSPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{				
				byte[] bufferPack = videoTSPacketizer.videoPacketToTS(holder);
				if (bufferPack != null)
				{
					tsHolder = new CupertinoTSHolder(9, holder.getCodec(), bufferPack, 0, bufferPack.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					// The key flag feeds the chunk's key-frame count.
					tsHolder.setKey(holder.isKey());
				}
			}
		}
		// DATA/METADATA
		else if (holder.getType() == 18 || holder.getType() == 15)
		{
			 // extract data callback cuepoints?
			if (enableDataEvents)
			{
				ID3Frames id3Frames = null;
				// The handler field is read once into a local, so the null check and the call see
				// the same object.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			 	if (dataHandler != null)
			 	{
			 		id3Frames = new ID3Frames();
			 		dataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3Frames); 
			 		// An empty result means there is nothing to add.
			 		if (id3Frames.getSize() <= 0)
			 			id3Frames = null;
			 	}
										
				// if there is something to add and it's not an empty packet
				if (id3Frames != null)
				{
					// VIDEO
					byte[] bufferPack = null;
					// Data frames follow the same mode selection as audio; only the TS path takes
					// the 90 kHz timecode.
					if (videoStreamMode == STREAMMODE_MP3)
						bufferPack = videoTSPacketizer.dataPacketsToMP3(id3Frames);
					else if (videoStreamMode == STREAMMODE_AAC)
						bufferPack = videoTSPacketizer.dataPacketsToAAC(id3Frames);
					else if (videoStreamMode == STREAMMODE_AC3)
						bufferPack = videoTSPacketizer.dataPacketsToAC3(id3Frames);
					else
						bufferPack = videoTSPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());
					
					if (bufferPack != null)
					{
						tsHolder = new CupertinoTSHolder(18, holder.getCodec(), bufferPack, 0, bufferPack.length, holder.getTimecode(), holder.getTimecode90());
						tsHolder.setDataLen(holder.getDataLen());
					}
					
					// AUDIO
					if (audioOnlyRendition)
					{
						bufferPack = null;
						if (audioStreamMode == STREAMMODE_MP3)
							bufferPack = audioTSPacketizer.dataPacketsToMP3(id3Frames);
						else if (audioStreamMode == STREAMMODE_AAC)
							bufferPack = audioTSPacketizer.dataPacketsToAAC(id3Frames);
						else if (audioStreamMode == STREAMMODE_AC3)
							bufferPack = audioTSPacketizer.dataPacketsToAC3(id3Frames);
						else
							bufferPack = audioTSPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());					

						if (bufferPack != null)
						{
							audioTSHolder = new CupertinoTSHolder(18, holder.getCodec(), bufferPack, 0, bufferPack.length, holder.getTimecode(), holder.getTimecode90());
							audioTSHolder.setDataLen(holder.getDataLen());
						}
					}
				}
			}

			// The caption provider sees every data packet, whether or not data events are enabled
			// or a handler is set.
			if (null != captionProvider)
			{
				captionProvider.onIngestDataPacket(holder.getPacket());
			}
		}
		// add the holder to the list
		if (tsHolder != null)
		{
			sortTS(tsHolder, false);
		}
		// add the audio holder to the list
		if (audioTSHolder != null)
		{
			sortAudioTS(audioTSHolder, false);
		}

	}
	
	// record the codec change on the chunks and the repeaters
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodec)
	{
		// Records the new audio codec on both open chunks, so the end-of-chunk comparison can flag
		// a change, and adds a type 6 repeater holder that carries it.
		touch(System.currentTimeMillis());

		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(audioCodec);
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(audioCodec);
		
		// write the codec change to the repeaters
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(audioCodec);
		repeaterSequence++;
		synchronized (chunkListLock) {
			repeaterList.add(repeaterHolder);
		}		
	}

	
	// record the codec change on the chunks and the repeaters
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodec)
	{
		// Video counterpart of setCodecInfoAudio; its repeater holder has type 5.
		touch(System.currentTimeMillis());

		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(videoCodec);
		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(videoCodec);
		
		// write the codec change to the repeaters
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(videoCodec);
		repeaterSequence++;
		synchronized (chunkListLock) {
			repeaterList.add(repeaterHolder);
		}		
	}

	// TS Chunk Functions
	
	public void startChunkAudioTS(int chunkId, boolean doubleFrame, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethodCopy, String encUrlCopy, byte[] encRepeaterBytesCopy, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader) 
	{
		// Creates the audio-only chunk from the encryption snapshot and adds a type 11 repeater
		// holder. When doubleFrame is true and repeater bytes, a repeater key string and
		// encryption info all exist, the key is recovered from the repeater bytes and written back
		// into the shared encryptionInfo. startChunk always passes false.
		touch(System.currentTimeMillis());

		// Re-copy encryption keys
		if (doubleFrame)
		{
			synchronized(encryptionLock)
			{
				if ((encRepeaterBytesCopy != null) && (repeaterKeyString != null) && (encryptionInfo != null))
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytesCopy, repeaterKeyString);
					if (encKeyBytes != null)
					{
						encryptionInfo.setEncKeyBytes(encKeyBytes);
						encryptionInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encryptionInfo.setEncRepeaterBytes(encRepeaterBytesCopy);
					}
				}
			}
		}
		
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		audioChunk.setStartTimecode(timecode);
		audioChunk.setCacheable(cacheable);
		audioChunk.setEncMethod(encMethodCopy);
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrlCopy);
		audioChunk.setEncRepeaterBytes(encRepeaterBytesCopy);
		audioChunk.setStreamMode(streamMode);
		
		if (chunkIndexByTimeEnabled)
			audioChunk.setChunkIndexByTime(computeChunkIndexByTime(chunkId, timecode));
		
		// create new repeater every new chunk
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkId, streamMode, videoCodecId, audioCodecId, timecode, encMethodCopy, encUrlCopy, encRepeaterBytesCopy, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		repeaterHolder.setRepeaterType(11);
		repeaterSequence++;
		synchronized (chunkListLock) {
			repeaterList.add(repeaterHolder);
		}
	}
	
	public void startChunkTS(int chunkId, boolean doubleFrame, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethodCopy, String encUrlCopy, byte[] encRepeaterBytesCopy, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader) 
	{
		// Main-series version of startChunkAudioTS; its repeater holder keeps the constructor's
		// type.
		touch(System.currentTimeMillis());

		// Re-copy encryption keys
		if (doubleFrame)
		{
			synchronized(encryptionLock)
			{
				if ((encRepeaterBytesCopy != null) && (repeaterKeyString != null) && (encryptionInfo != null))
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytesCopy, repeaterKeyString);
					if (encKeyBytes != null)
					{
						encryptionInfo.setEncKeyBytes(encKeyBytes);
						encryptionInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encryptionInfo.setEncRepeaterBytes(encRepeaterBytesCopy);
					}
				}
			}
		}
		
		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		videoChunk.setStartTimecode(timecode);
		videoChunk.setCacheable(cacheable);
		videoChunk.setEncMethod(encMethodCopy);
		videoChunk.setEncIVBytes(encIVBytes);
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		videoChunk.setEncUrl(encUrlCopy);
		videoChunk.setEncRepeaterBytes(encRepeaterBytesCopy);
		videoChunk.setStreamMode(streamMode);
		
		if (chunkIndexByTimeEnabled)
			videoChunk.setChunkIndexByTime(computeChunkIndexByTime(chunkId, timecode));
		
		// create new repeater every new chunk
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkId, streamMode, videoCodecId, audioCodecId, timecode, encMethodCopy, encUrlCopy, encRepeaterBytesCopy, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		repeaterSequence++;
		synchronized (chunkListLock) {
			repeaterList.add(repeaterHolder);
		}
	}	
	

	// currently used only for audio
	public void endChunkAudioTS(long audioTimecode)
	{

		// Ends the audio-only chunk in three separately guarded steps, so an exception in one
		// still lets the later ones run. The steps are: add a type 12 end holder; compute the
		// duration and log; then store, trim and rebuild the audio playlist. audioChunk is cleared
		// at the end either way.
		touch(System.currentTimeMillis());

		try
		{
			if (audioChunk != null)
			{
				// create new repeater every new chunk
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), audioTimecode);
				repeaterHolder.setRepeaterType(12);
				repeaterSequence++;
				synchronized (chunkListLock) {
					repeaterList.add(repeaterHolder);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(51 * 11, "") + getContextStr() + JSON.concat("", 94 - 66) + e.toString());
		}

		long duration = 0;
		
		try
		{
			if (audioChunk != null)
			{
				// Duration is the end timecode minus the start; for example, 72000 - 62000 = 10000
				// ms.
				duration = audioTimecode - audioChunk.getStartTimecode();
				
				// A change is flagged only when both the previous and the current codec info are
				// known and they differ.
				boolean newCodecInfo = false;
				if (lastAudioTSCodecInfo != null && audioChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioTSCodecInfo.equals(audioChunk.getCodecInfoAudio()))
					{
						newCodecInfo = true;
					}
				}
				lastAudioTSCodecInfo = audioChunk.getCodecInfoAudio();
	
				audioChunk.setNewCodecInfo(newCodecInfo);
				audioChunk.setDuration(duration);
	
				// Negative disables logging, and zero logs every chunk. A positive N logs while
				// the ended count is at most N, so the first N+1 chunks are logged; for example,
				// 10 logs 11 chunks.
				if (maxChunkLogCount < 0 || (maxChunkLogCount > 0 && audioChunksEnded > maxChunkLogCount))
				{
					
				}
				else
				{
					String streamModeLabel = getStreamModeLabel(audioStreamMode);
					if (audioStreamMode == STREAMMODE_TS)
						streamModeLabel += "" + (audioCodecId == -1 ? JSON.concat("", 42 - 27) : FLVUtils.audioCodecToString(audioCodecId)) + "" ;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", -5 - 17) +  getContextStr() + JSON.concat("", 90 + 70) + 
								Base64.endsWith(15 * 19, "") + audioChunk.getChunkIndex() +
								(chunkIndexByTimeEnabled ? "" + audioChunk.getChunkIndexForPlaylist() +  "" : "") +
								JSON.concat("", 70 + 106) + streamModeLabel + 
								Base64.endsWith(8 - 27, "") + audioChunk.getAudioCount() + 
								Base64.endsWith(363 / 56, "") + duration);
				}
				audioChunksEnded++;
				
				if (debugChunkSizes)
				{
					long totalSize = 0;
					long dataSize = audioChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
						totalSize += block.getLen();
					// Overhead as a percentage with two decimals. For example, a total of 1128000
					// and data of 1000000 give 128000*10000/1000000 = 1280, then 12.8. A dataSize
					// of zero throws ArithmeticException, which the catch below logs.
					double overhead = ((totalSize - dataSize) * 10000 / dataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 21 * 23) +
							getContextStr() + Base64.endsWith(971 / 196, "") + 
							audioChunk.getChunkIndex() +
							(chunkIndexByTimeEnabled ? "" + audioChunk.getChunkIndexForPlaylist() +  "" : "") +
							Base64.endsWith(1063 / 176, "") + totalSize +
							"" + dataSize +
							Base64.endsWith(53 * 9, "") + overhead + "");
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(746 / 247, "") + getContextStr() + JSON.concat("", 756 / 208) + e.toString());
		}
		

		// check for audio list trims
		try
		{
			// With no chunk to store, trimming still runs against startedChunkCount.
			int useAsPlaylistBaseChunk = startedChunkCount;
			
			synchronized (chunkListLock) {
			
				if (audioChunk != null)
				{
					// Feeds the rolling bitrate before storing the chunk.
					audioBitrate.addChunk(audioChunk.getSize(), duration);
					audioChunkMap.put(audioChunk.getChunkIndex(), audioChunk);
					useAsPlaylistBaseChunk = audioChunk.getChunkIndex();
				}
				
				trimAudioChunks(useAsPlaylistBaseChunk);
				
				updateAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(53 * 41, "") + getContextStr() + JSON.concat("", 62 - -10) + e.toString());
		}

		
		audioChunk = null;
	}	
	
	// close the video chunk and update the video playlist
	public void endChunkTS(long videoTimecode)
	{
		// Main-series version of endChunkAudioTS. It adds the end holder, flags a change if either
		// the audio or the video codec info differs from the previous chunk's, logs, stores, trims
		// (including repeaters and captions) and rebuilds the video playlist.
		touch(System.currentTimeMillis());

		try
		{
			if (videoChunk != null)
			{
				// create new repeater every new chunk
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), videoTimecode);
				repeaterSequence++;
				synchronized (chunkListLock) {
					repeaterList.add(repeaterHolder);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 111 + 8) + getContextStr() + JSON.concat("", 49 * 17) + e.toString());
		}

		long duration = 0;
		
		try
		{
			if (videoChunk != null)
			{
				duration = videoTimecode - videoChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				if (lastAudioCodecInfo != null && videoChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioCodecInfo.equals(videoChunk.getCodecInfoAudio()))
					{
						newCodecInfo = true;
					}
				}
				if (lastVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
					{
						newCodecInfo = true;
					}
				}
				// The history is replaced even with null values, and a null then suppresses the
				// next comparison.
				lastAudioCodecInfo = videoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
	
				videoChunk.setNewCodecInfo(newCodecInfo);
				videoChunk.setDuration(duration);
	
				if (maxChunkLogCount < 0 || (maxChunkLogCount > 0 && videoChunksEnded > maxChunkLogCount))
				{
					
				}
				else
				{
					String streamModeLabel = getStreamModeLabel(videoStreamMode);
					if (videoStreamMode == STREAMMODE_TS)
						streamModeLabel += "" + (videoCodecId == -1 ? JSON.concat("", 11 - 39) : FLVUtils.videoCodecToString(videoCodecId)) + "" + (audioCodecId == -1 ? Base64.endsWith(870 / 215, "") : FLVUtils.audioCodecToString(audioCodecId)) + "" ;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 106 + 74) + getContextStr() + JSON.concat("", 210 / 40) + 
								JSON.concat("", 946 / 169) + videoChunk.getChunkIndex() +
								(chunkIndexByTimeEnabled ? "" + videoChunk.getChunkIndexForPlaylist() +  "" : "") +
								Base64.endsWith(34 - -10, "") + streamModeLabel + 
								Base64.endsWith(26 - -33, "") + videoChunk.getAudioCount() + "" + videoChunk.getVideoCount() + "" + videoChunk.getVideoKeyCount() + 
								Base64.endsWith(40 - 2, "") + duration);
				}
				videoChunksEnded++;
				
				if (debugChunkSizes)
				{
					long totalSize = 0;
					long dataSize = videoChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
						totalSize += block.getLen();
					double overhead = ((totalSize - dataSize) * 10000 / dataSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(64 + 67, "") + getContextStr() + JSON.concat("", -42 - 57) + 
							videoChunk.getChunkIndex() +
							(chunkIndexByTimeEnabled ? "" + videoChunk.getChunkIndexForPlaylist() +  "" : "") +
							Base64.endsWith(63 * 5, "") + totalSize +
							"" + dataSize +
							Base64.endsWith(21 * 31, "") + overhead + "");
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(51 * 17, "") + getContextStr() + JSON.concat("", 39 * 9) + e.toString());
		}

		// check for video list trims
		try
		{
			int useAsPlaylistBaseChunk = startedChunkCount;
			synchronized (chunkListLock) {
			
				if (videoChunk != null)
				{
					videoBitrate.addChunk(videoChunk.getSize(), duration);
					videoChunkMap.put(videoChunk.getChunkIndex(), videoChunk);
					useAsPlaylistBaseChunk = videoChunk.getChunkIndex();
				}
				
				trimVideoChunks(useAsPlaylistBaseChunk);
				
				updateVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(-41 - -22, "") + getContextStr() + JSON.concat("", 45 * 33) + e.toString());
		}

		tsChunksEnded++;
		
		videoChunk = null;
	}	
	
    /**
     * Appends a block to the open audio-only chunk and adds a type 13 repeater holder for it.
     * Without an open chunk, both the block and the holder are skipped.
     */
    public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
    {
    	
		touch(System.currentTimeMillis());

		if(audioChunk != null)
		{
			// create new repeater every new chunk
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(13);
			repeaterSequence++;
			synchronized (chunkListLock) {
			
				repeaterList.add(repeaterHolder);
			}
		
	    	byte[] blockCopy = tsHolder.getBlock();
	    			    	
	    	switch (tsHolder.getType())
	    	{
	    		case 8:
	    			audioChunk.incAudioCount();
	    			break;
	    		case 9:
	    			audioChunk.incVideoCount();
	    			if (tsHolder.isKey())
	    				audioChunk.incVideoKeyCount();
	    			break;
	    	}
	    	
	    	audioChunk.addBlock(blockCopy, tsHolder.getOffset(), tsHolder.getLen());
	    	audioChunk.incDataSize(tsHolder.getDataLen());
		}
    }
    
	/**
	 * Appends a block to the open main chunk, counting audio, video and key blocks and recording
	 * their timecodes, and adds a repeater holder for it. It also feeds the open audio-only
	 * chunk's timecodes from these main-series blocks, although that chunk's bytes arrive
	 * separately through addToChunkAudioTS.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
    {
		touch(System.currentTimeMillis());
		
		if(videoChunk != null)
		{
			// create new repeater every new chunk
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
			repeaterSequence++;
			synchronized (chunkListLock) {
			
				repeaterList.add(repeaterHolder);
			}
			
	    	byte[] blockCopy = tsHolder.getBlock();
	    				    			    	
	    	switch (tsHolder.getType())
	    	{
	    		case 8:
	    			videoChunk.incAudioCount();
	    			videoChunk.newAudioTimecode(tsHolder.getTimecode());
	    			break;
	    		case 9:
	    			videoChunk.incVideoCount();
	    			if (tsHolder.isKey())
	    				videoChunk.incVideoKeyCount();
	    			videoChunk.newVideoTimecode(tsHolder.getTimecode());
	    			break;
	    	}
	    	
	    	videoChunk.addBlock(blockCopy, tsHolder.getOffset(), tsHolder.getLen());
	    	videoChunk.incDataSize(tsHolder.getDataLen());
		}

		if (audioChunk != null)
	    {
	    	switch (tsHolder.getType())
	        {
	        	case 8:
	    			audioChunk.newAudioTimecode(tsHolder.getTimecode());
	    			break; 
	        	case 9:
	    			audioChunk.newVideoTimecode(tsHolder.getTimecode());
	    			break;
	        } 
        }
    }    
    
	////////////////////////////////////////////////////////////////////////
	//
	// Getter functions for repeaters
	//
	////////////////////////////////////////////////////////////////////////
	
	public long getRepeaterLastSeqence()
	{
		// Returns the sequence of the newest holder, or -1 when the list is empty.
		synchronized (chunkListLock) {
			
			long mostRecentSequence = -1;
			
			int numberOfRepeaters = repeaterList.size();
			if (numberOfRepeaters > 0)
			{
				CupertinoRepeaterHolder mostRecentRepeater = repeaterList.get(numberOfRepeaters - 1); 
				mostRecentSequence = mostRecentRepeater.getSequence();
			}
			return mostRecentSequence;
		}
	}

	/**
	 * Appends holders from the given sequence on, inclusive; a negative sequence copies all. The
	 * position is the sequence minus the first holder's sequence, which works because sequences
	 * are consecutive: with a first sequence of 500, a request for 503 starts at index 3. An
	 * already trimmed sequence gives a negative position and adds nothing, and so does one past
	 * the end.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long sequence)
	{
		synchronized (chunkListLock) {
			
			if (sequence < 0)
			{
				list.addAll(repeaterList);
			}
			else
			{
				int numberOfRepeaters = repeaterList.size();
				if (numberOfRepeaters > 0)
				{
					
					CupertinoRepeaterHolder firstRepeater = repeaterList.get(0);
					long firstSequence = firstRepeater.getSequence();
					int startIndex = (int)(sequence - firstSequence);
									
					if (startIndex >= 0)
					{
						for (int x = startIndex; x < numberOfRepeaters; x++)
						{
							CupertinoRepeaterHolder repeater = repeaterList.get(x);
							list.add(repeater);
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Runs under chunkListLock from endChunkAudioTS. It removes the lowest indexes until at most
	 * maxChunkCount remain, then rebuilds the time-index map from the remaining chunks, skipping
	 * negative time indexes.
	 */
	private final void trimAudioChunks(int currentChunkIndex)
	{
		while (audioChunkMap.size() > maxChunkCount) {
			int keyRemove = audioChunkMap.firstKey();
			audioChunkMap.remove(keyRemove);
		}		
		
		if (chunkIndexByTimeEnabled)
		{
			audioChunkIndexByTime.clear();
			Collection<LiveStreamPacketizerCupertinoChunk> chunks = audioChunkMap.values();
			for (LiveStreamPacketizerCupertinoChunk chunk : chunks)
			{
				long chunkIndexByTime = chunk.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
					audioChunkIndexByTime.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
			}
		}
	}
	
	/**
	 * Runs under chunkListLock from endChunkTS. Besides trimming the map and the time-index map,
	 * it gives the caption provider the latest start timecode among the removed chunks, and drops
	 * repeater holders from the front.
	 */
	private final void trimVideoChunks(int currentChunkIndex)
	{
		// High water mark of purged chunks.
		long lastPurgedChunkTime = -1;
		// drop the oldest chunks over the limit
		while (videoChunkMap.size() > maxChunkCount) {
			int keyRemove = videoChunkMap.firstKey();
			LiveStreamPacketizerCupertinoChunk chunkToRemove = videoChunkMap.remove(keyRemove);
			// if chunk exists set latest time
			if(chunkToRemove != null)
				lastPurgedChunkTime = Math.max(lastPurgedChunkTime, chunkToRemove.getStartTimecode());
		}	
		
		if (chunkIndexByTimeEnabled)
		{
			videoChunkIndexByTime.clear();
			Collection<LiveStreamPacketizerCupertinoChunk> chunks = videoChunkMap.values();
			for (LiveStreamPacketizerCupertinoChunk chunk : chunks)
			{
				long chunkIndexByTime = chunk.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
					videoChunkIndexByTime.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
			}
		}	
		
		if(null != captionProvider && lastPurgedChunkTime >=0)
		{
			captionProvider.purgeCaptions(lastPurgedChunkTime);
		}
		
   		// trim age if needed
   		int repeaterCount = repeaterList.size();
   		// Holders are dropped while their chunk id is below currentChunkIndex -
   		// repeaterChunkCount; for chunk 20 and a count of 3, that means below 17. The first newer
   		// holder stops the loop. Counting down from the starting size bounds the loop, so get(0)
   		// never runs on an empty list.
   		for(int index = repeaterCount; index > 0; index--){
   			if (repeaterList.get(0).getChunkId() < currentChunkIndex - repeaterChunkCount) {
   				repeaterList.remove(0);
   			} else {
   				break;
   			}
   		}
	}
	
	/**
	 * Parses the index from the filename. With time indexing on, a known time index is translated
	 * to its map key, and an unknown one is used as is. Negative indexes and parse failures (which
	 * are logged) return null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try{
			long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndexByTimeEnabled)
			{
				Integer chunkIndexLookup = videoChunkIndexByTime.get(new Long(chunkIndex));
				if (chunkIndexLookup != null)
					chunkIndex = chunkIndexLookup.intValue();
			}
			if (chunkIndex >= 0)
			{
				// lookup by index
				synchronized (chunkListLock){
					chunk = videoChunkMap.get(new Integer((int)chunkIndex));
				}			
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 13 * 31) + e.toString());
		}
		return chunk;
	}
	
	/**
	 * Audio-only counterpart, using audioChunkIndexByTime and audioChunkMap.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try{
			long chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndexByTimeEnabled)
			{
				Integer chunkIndexLookup = audioChunkIndexByTime.get(new Long(chunkIndex));
				if (chunkIndexLookup != null)
					chunkIndex = chunkIndexLookup.intValue();
			}
			if (chunkIndex >= 0)
			{
				// lookup by index
				synchronized (chunkListLock){
					chunk = audioChunkMap.get(new Integer((int)chunkIndex));
				}		
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(62 + 43, "") + e.toString());
		}
		return chunk;
	}
	
	/**
	 * Exposes the lock so callers can read several playlist strings as one consistent set.
	 */
	public Object getPlaylistLock(){
		return playlistLock;
	}

	public String getPlaylistStr() {
		synchronized (playlistLock) {
			return playlistStr;
		}
	}
	
	public String getCodecsStr(int codecStringFormatId) {
		synchronized (playlistLock) {
			return codecsStr;
		}
	}
	
	public String getResolutionStr() {
		synchronized (playlistLock) {
			return resolutionStr;
		}
	}
	
	public String getPlaylistAudioStr() {
		synchronized (playlistLock) {
			return playlistAudioStr;
		}
	}	

	public String getCodecsAudioStr(int codecStringFormatId) {
		synchronized (playlistLock) {
			return codecsAudioStr;
		}
	}
	
	/**
	 * Empty when the published playlist equals a fixed marker value. It is also empty when
	 * minPlaylistChunks is above 1 and fewer video chunks are stored; for example, 2 chunks with a
	 * minimum of 3.
	 */
	public boolean isEmptyPlaylist() {
		synchronized (playlistLock) {
			boolean isEmpty = playlistStr.equals(JSON.concat("", 765 / 116));
			if(!isEmpty && minPlaylistChunks > 1 && videoChunkMap.size() < minPlaylistChunks)
				isEmpty = true;
			
			return isEmpty;
		}
	}
	
	public boolean isEmptyAudioPlaylist() {
		synchronized (playlistLock) {
			return playlistAudioStr.equals(Base64.endsWith(38 - -26, ""));
		}
	}
	
	/**
	 * Builds the encryption lines for a chunk. It returns null when the chunk's method is not
	 * shown in playlists, or when a key-header method lacks a URL. The key line carries the IV in
	 * hex, the key format and its version when present. For methods reported with a PlayReady
	 * header, a header line preceded by the IV line replaces the result when the chunk has one.
	 */
	private final String getEncryptionPlaylistTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String encTags = null;
		
		int encMethod = chunk.getEncMethod();
		if (!CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			return encTags;
		
		if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
		{
			String encUrl = chunk.getEncUrl();
			if (encUrl == null)
				return encTags;
			
			String encAttrStr = "";
			byte[] encIVBytes = chunk.getEncIVBytes();
			if (encIVBytes != null)
				encAttrStr += JSON.concat("", 66 + 33) + BufferUtils.encodeHexString(encIVBytes);
			if (chunk.getEncKeyFormat() != null)
				encAttrStr += JSON.concat("", 59 * 47) + chunk.getEncKeyFormat() + "";
			if (chunk.getEncKeyFormatVersion() != null)
				encAttrStr += Base64.endsWith(76 + 21, "") + chunk.getEncKeyFormatVersion() + "";
			String encMethodTemplate = JSON.concat("", 43 * 57)
					.replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + encAttrStr + "\n";
			String querySeparator = "";
			if (encUrl.indexOf("") >= 0)
				querySeparator = "";
			encTags = encMethodTemplate.replace(JSON.concat("", 495 / 158), encUrl + querySeparator + Base64.endsWith(63 - -56, "") + "" + JSON.concat("", 928 / 220));
		}
		
		if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
		{
			String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
			if (encPlayReadyHeader != null)
			{
				String encAttrStr = "";
				byte[] encIVBytes = chunk.getEncIVBytes();
				if (encIVBytes != null)
					encAttrStr += JSON.concat("", 90 + 83) + BufferUtils.encodeHexString(encIVBytes) + "\n";
						
				encTags = encAttrStr + JSON.concat("", 32 - -5).replace("", encPlayReadyHeader) + "\n";
			}
		}
		
		return encTags;
	}
	
	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks in a local
	 * buffer, then publishes it with the codecs string under playlistLock. On an exception,
	 * whatever was built so far is published. With no chunks, the result is only the initial
	 * header text.
	 */
	private final void updateAudioPlaylist()
	{
		StringBuffer newPlaylistStr = new StringBuffer();
		
		// get the header string
		newPlaylistStr.append(JSON.concat("", 14 - 34));
		
		String newCodecsAudioStr = null;
		
		try
		{
			// grab the chunk map size
			int chunkCount = audioChunkMap.size();
			if (chunkCount > 0)
			{
				// find the starting chunk
				int startIndex = (chunkCount - playlistChunkCount);
				// The window start: with 10 chunks and a count of 3, the window covers positions 7
				// to 9. Fewer chunks than the count start the window at 0.
				if (startIndex < 0) startIndex = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).isFloatingPointDurations();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).getLivePlaylistType();
				
				// Drops the header appended above; a full header is written below now that chunks
				// exist.
				newPlaylistStr.setLength(0);
				// Chunks are fetched by beginIndex plus position, which relies on the keys being
				// consecutive from firstKey.
				int beginIndex = audioChunkMap.get(audioChunkMap.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk cc = audioChunkMap.get(beginIndex + startIndex);
				
				// add the X version tag, if present
				newPlaylistStr.append(Base64.endsWith(45 * 23, ""));
				if (extXVersion > 0)
					newPlaylistStr.append(Base64.endsWith(-56 - 7, "").replace("", extXVersion + "") + "\n");
				
				// compute the max chunk duration for the target duration tag
				if (audioMaxDuration < 0 || audioMaxDuration > (3 * chunkDurationTarget))
					audioMaxDuration = chunkDurationTarget;
					
				// audioMaxDuration persists across rebuilds. The check above reset it to the
				// target when unset or above three targets, and this loop raises it to the longest
				// chunk in the window. For example, chunks of 9800, 10400 and 10100 ms with a
				// 10000 ms target give 10400, which is passed to millisToSecondsCeilDuration.
				for (int x = startIndex; x < chunkCount; x++)
				{					
			    	LiveStreamPacketizerCupertinoChunk cc2 = audioChunkMap.get(beginIndex + x);
			    	if (cc2.getDuration() > audioMaxDuration)
			    		audioMaxDuration = cc2.getDuration();
				}
				
				newPlaylistStr.append(Base64.endsWith(57 - 42, "") + (cacheable ? JSON.concat("", 51 - -24) : Base64.endsWith(217 / 47, "")) + "\n");				
				if (playlistType != null)
					newPlaylistStr.append(JSON.concat("", 838 / 168) + playlistType + "\n");
				newPlaylistStr.append(Base64.endsWith(21 - 48, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioMaxDuration) + "\n");				
				// The header carries the playlist index of the window's first chunk.
				newPlaylistStr.append(Base64.endsWith(218 / 38, "") + cc.getChunkIndexForPlaylist() + "\n");				
				
				String lastEncMethodTags = "";
				
				for (int x = startIndex; x < chunkCount; x++)
				{
					LiveStreamPacketizerCupertinoChunk cc2 = audioChunkMap.get(beginIndex + x);
					
					// The codecs string comes from the first chunk in the window that yields one.
					if (newCodecsAudioStr == null)
						newCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(cc2.getCodecInfoAudio());
					
					// Encryption lines are written only when they differ from the previous
					// segment's, so a key change adds lines and an unchanged key adds none.
					String newEncMethodTags = getEncryptionPlaylistTags(cc2);
					if ((newEncMethodTags != null) && (!newEncMethodTags.equals(lastEncMethodTags)))
					{
						newPlaylistStr.append(newEncMethodTags);
						lastEncMethodTags = newEncMethodTags;
					}
					
					String lineTmp = playlistSegmentTags ? Base64.endsWith(74 + 10, "") : Base64.endsWith(223 / 33, "");
					String tag0Val = "";
					// Floating-point durations divide milliseconds by 1000, so 10010 becomes
					// 10.01; otherwise the utility's whole-number form is used.
					if (floatingPointDurations)
					    tag0Val = cc2.getDuration()/1000.0 + "";
					else
						tag0Val = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(cc2.getDuration()) + "";

					newPlaylistStr.append(Base64.endsWith(330 / 74, "") + tag0Val + "" + titleStr + "\n");
					// The segment line template is filled with sessionParam, the chunk's playlist
					// index and the file extension for its stream mode.
					newPlaylistStr.append(lineTmp.replace(JSON.concat("", -36 - -51), ""
													.replace(JSON.concat("", 25 * 23), sessionParam)
													.replace(JSON.concat("", 34 - 16), cc2.getChunkIndexForPlaylist() + ""))
								.replace(JSON.concat("", 499 / 108), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(cc2.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(49 - -56, "") + e.toString());
			e.printStackTrace();
		}

		// update the playlist variables
		synchronized (playlistLock) {
			codecsAudioStr = newCodecsAudioStr;
			playlistAudioStr = newPlaylistStr.toString();
		}	
	}
	
	/**
	 * Video counterpart of updateAudioPlaylist. It also gathers video codecs and resolution from
	 * the window, and marks segments whose chunk flagged a codec change.
	 */
	private final void updateVideoPlaylist()
	{
		StringBuffer newPlaylistStr = new StringBuffer();
		
		// get the header string
		newPlaylistStr.append(JSON.concat("", 3 * 27));
		
		String newCodecsAudioStr = null;
		String newCodecsVideoStr = null;
		String newResolutionStr = null;
		
		try
		{
			// grab the chunk map size
			int chunkCount = videoChunkMap.size();
			if (chunkCount > 0)
			{
				// find the starting chunk
				int startIndex = (chunkCount - playlistChunkCount);
				if (startIndex < 0) startIndex = 0;
				
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).isFloatingPointDurations();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).getLivePlaylistType();
								
				newPlaylistStr.setLength(0);
				int beginIndex = videoChunkMap.get(videoChunkMap.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk cc = videoChunkMap.get(beginIndex + startIndex);
				
				// add the X version tag, if present
				newPlaylistStr.append(JSON.concat("", 1019 / 149));
				
				if (extXVersion > 0)
					newPlaylistStr.append(Base64.endsWith(48 - -47, "").replace("", extXVersion + "") + "\n");
				
				// compute the max chunk duration for the target duration tag
				if (videoMaxDuration < 0 || videoMaxDuration > (3 * chunkDurationTarget))
					videoMaxDuration = chunkDurationTarget;
				
				for (int x = startIndex; x < chunkCount; x++)
				{					
			    	LiveStreamPacketizerCupertinoChunk cc2 = videoChunkMap.get(beginIndex + x);
			    	if (cc2 != null)
			    	{
				    	if(cc2.getDuration() > videoMaxDuration)
				    		videoMaxDuration = cc2.getDuration();
			    	}
				}
				
				newPlaylistStr.append(JSON.concat("", 66 + 14) + (cacheable ? JSON.concat("", 29 * 17) : JSON.concat("", 3 * 23)) + "\n");				
				if (playlistType != null)
					newPlaylistStr.append(Base64.endsWith(72 + 6, "") + playlistType + "\n");
				newPlaylistStr.append(JSON.concat("", 5 * 21) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoMaxDuration) + "\n");				
				newPlaylistStr.append(Base64.endsWith(25 * 51, "") + cc.getChunkIndexForPlaylist() + "\n");
				
				String lastEncMethodTags = "";
				
				for (int x = startIndex; x < chunkCount; x++)
				{
					
					LiveStreamPacketizerCupertinoChunk cc2 = videoChunkMap.get(beginIndex + x);
					
					if (newCodecsAudioStr == null)
						newCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(cc2.getCodecInfoAudio());
					if (newCodecsVideoStr == null)
						newCodecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(cc2.getCodecInfoVideo(), codecStringFormatId, forceH264BaselineProfile);
					if (newResolutionStr == null)
						newResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(cc2.getCodecInfoVideo());
					
					String newEncMethodTags = getEncryptionPlaylistTags(cc2);
					if ((newEncMethodTags != null) && (!newEncMethodTags.equals(lastEncMethodTags)))
					{
						newPlaylistStr.append(newEncMethodTags);
						lastEncMethodTags = newEncMethodTags;
					}
					
					String lineTmp = playlistSegmentTags ? JSON.concat("", 122 + 2) : Base64.endsWith(526 / 158, "");
					
					// mark a codec change in the playlist
					if (cc2.isNewCodecInfo())
					{
						// This marker is written before the segment whose chunk saw a codec change
						// in endChunkTS.
						newPlaylistStr.append(JSON.concat("", 260 / 38));				
					}
					String tag0Val = "";
					if (floatingPointDurations)
					    tag0Val = cc2.getDuration()/1000.0 + "";
					else
						tag0Val = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(cc2.getDuration()) + "";

					newPlaylistStr.append(JSON.concat("", 113 - 89) + tag0Val + "" + titleStr + "\n");
					newPlaylistStr.append(lineTmp.replace(JSON.concat("", 41 + 107), ""
													.replace(Base64.endsWith(47 * 47, ""), sessionParam)
													.replace(Base64.endsWith(29 * 9, ""), cc2.getChunkIndexForPlaylist() + ""))
								.replace(JSON.concat("", -25 - -13), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(cc2.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(34 - -51, "") + e.toString());
			e.printStackTrace();
		}
		
		// update the playlist variables
		synchronized (playlistLock) {
			// codecsStr joins video and audio codecs with a separator when both exist, otherwise
			// uses whichever exists, otherwise null.
			if (newCodecsVideoStr != null && newCodecsAudioStr != null)
				codecsStr = newCodecsVideoStr + JSON.concat("", 115 + 15) + newCodecsAudioStr;
			else if (newCodecsVideoStr != null)
				codecsStr = newCodecsVideoStr;
			else if (newCodecsAudioStr != null)
				codecsStr = newCodecsAudioStr;
			else
				codecsStr = null;
			resolutionStr = newResolutionStr;
			playlistStr = newPlaylistStr.toString();
		}
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String s)
	{
		titleStr = s;
	}
	
	public boolean isAudioOnlyRendition() {
		return audioOnlyRendition;		
	}
	
	public long getCalculatedBitrate()
	{
		// Rolling video bitrate plus the ID3 header and footer bytes spread over one target
		// duration. For example, 2000 bytes with a 10000 ms target add 2000*8*1000/10000 = 1600
		// bits per second.
		synchronized (chunkListLock){		
	    	long rate = videoBitrate.getBitrate();

	    	// add id 3 overhead (header + footer)
	    	if (chunkDurationTarget > 0)
	    	{
	    		rate += (id3FramesHeader.getSize() * 8L * 1000L) / chunkDurationTarget;
	    		rate += (id3FramesFooter.getSize() * 8L * 1000L) / chunkDurationTarget;
	    	}
	    		
			return rate;
		}
	}	
	
	public long getCalculatedAudioBitrate()
	{
		synchronized (chunkListLock){		
	    	// Same calculation for the audio-only series, using its own ID3 frames.
	    	long rate = audioBitrate.getBitrate();

	    	// add id 3 overhead (header + footer)
	    	if (chunkDurationTarget > 0)
	    	{
	    		rate += (id3FramesHeaderAudio.getSize() * 8L * 1000L) / chunkDurationTarget;
	    		rate += (id3FramesFooterAudio.getSize() * 8L * 1000L) / chunkDurationTarget;
	    	}
	    		
			return rate;
		}
	}
	
	// bitrate over the last three chunks
	class BitrateCalculator {
		/**
		 * Stays -1 until the first chunk is added.
		 */
		long bitrate = -1;
		int chunkCount = 0;
		long totalBytes = 0;
		long totalDurationMillis = 0;
		int [] recentBytes = new int[3];
		long [] recentDurationMillis = new long[3];
		
		/**
		 * Keeps running totals over a ring of the last three chunks. Once three are stored, slot
		 * chunkCount % 3 is subtracted before it is overwritten. Three chunks of 1250000 bytes
		 * over 10000 ms each give 3750000*8000/30000 = 1000000 bits per second. A zero total
		 * duration yields 1.
		 */
		public void addChunk(int chunkSizeInBytes, long durationInMillis)
		{
			// store recent values, subtract if necessary
			if(chunkCount >= recentBytes.length) {
				totalBytes -= recentBytes[chunkCount%recentBytes.length];
				totalDurationMillis -= recentDurationMillis[chunkCount%recentBytes.length];
			}
			totalBytes += chunkSizeInBytes;
			totalDurationMillis += durationInMillis;
			recentBytes[chunkCount%recentBytes.length] = chunkSizeInBytes;
			recentDurationMillis[chunkCount%recentBytes.length] = durationInMillis;

			// calculate bitrate
			if(totalDurationMillis > 0) {
				bitrate = (totalBytes * 8L * 1000L) / totalDurationMillis;
			} else {
				bitrate = 1;
			}
			// increment totals
			chunkCount++;
		}
		public long getBitrate() {
			return bitrate;
		}
	}
	
	// session parameter
	private String sessionParam = Base64.endsWith(1150 / 254, "");
	/**
	 * Set once in init to eight random characters.
	 */
	protected String randomSessionStr = null;
	
	// ID3 frames
	public ID3Frames getID3FramesHeader()
	{
		// Returns the live object, so frames added through it appear at the start of each later
		// chunk.
		return id3FramesHeader;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		// Returns the live object, so frames added through it appear at the end of each later
		// chunk.
		return id3FramesFooter;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
		
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		// Takes effect on the packet handler only at the next configurePacketHandler, which runs
		// on stream reset; init has already run it once.
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		// Read for every data packet in addToChunk; with null, no ID3 data is produced.
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return this.enableDataEvents;
	}
	
	public void setEnableDataEvents(boolean b)
	{
		// Changes this object's checks right away. The packetizers keep the value set in init, and
		// the handler gets the new value at the next configurePacketHandler.
		this.enableDataEvents = b;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return this.onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean b)
	{
		this.onChunkStartResetCounter = b;
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	public void setPacketizeAllStreamsAsTS(boolean b)
	{
		// Read at each startChunk, so a change applies from the next chunk.
		this.packetizeAllStreamsAsTS = b;
	}
	
	public ILiveTimedTextProvider getCaptionProvider()
	{
		return captionProvider;
	}
	
	/**
	 * Defaults to this instance, so chunk output stays inside this packetizer unless replaced.
	 */
	private ICupertinoChunkWriter chunkWriter = this; // default write chunks internally
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
		
	/**
	 * Target-duration state kept between playlist rebuilds.
	 */
	private long videoMaxDuration = -1;
	private long audioMaxDuration = -1;
	private IHTTPStreamerApplicationContext streamerContext = null;
	
	//	TimedText LiveCaption support
	private boolean liveCaptionsEnabled = false;
	private ILiveTimedTextProvider captionProvider = null;
	/**
	 * Fixed at 1 here, so each subtitle segment corresponds to one video chunk.
	 */
	private int subtitleChunksPerSegment= 1;
	
	// live caption settings
	protected boolean captionUseStreamNameGroups = true;
	
	/**
	 * Defaults to the JVM default locale's three-letter ISO 639-2 language code.
	 */
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	
	protected String captionIngestType = Base64.endsWith(638 / 121, "");


	/**
	 * Builds the WebVTT subtitle playlist for one alternate rendition from the same window of
	 * video chunks; with no chunks, it returns empty text. The target duration starts at
	 * chunkDurationTarget in whole seconds, is reset when negative or above five targets, and
	 * rises to the longest rounded chunk duration. Segment durations are whole seconds, at least
	 * 1, unless floating-point durations are on.
	 */
	public String getSubtitlelistStr(String alternateName)
	{
		
		StringBuffer newPlaylistStr = new StringBuffer();
		
		// Integer division happens before rounding, so 10500 ms gives 10.
		String subDurationTarget = (Math.round((subtitleChunksPerSegment * chunkDurationTarget) / 1000))+"";
		
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).isFloatingPointDurations();

		// 250 is kept only if the string fails to parse.
		long newTargetDuration = 250;
		try {
			newTargetDuration = Long.parseLong(subDurationTarget);
		} catch (Exception e) { /* NO OP */ }
		
		// The suffix added to each segment URL is the context's subtitle list name plus the
		// alternate rendition name.
		String segmentSuffix = ((HTTPStreamerApplicationContextCupertinoStreamer)streamerContext).getSubtitleChunkListName() + "" + "" + alternateName;
		
		long lastPartialSum = 0;
		long endTime = 0;
		
		try
		{
			// grab the chunk map size
			int chunkCount = videoChunkMap.size();
			
			if (chunkCount > 0)
			{
				// find the starting chunk
				int startIndex = (chunkCount - playlistChunkCount);
				if (startIndex < 0) startIndex = 0;
				int beginIndex = videoChunkMap.get(videoChunkMap.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk cc = videoChunkMap.get(beginIndex + startIndex);
				int segmentCount = chunkCount - startIndex + 1;
				
				// keep the target duration within a sane range
				if (newTargetDuration < 0 || newTargetDuration > 5 * chunkDurationTarget/1000.0)
					newTargetDuration = Math.round(chunkDurationTarget/1000.0);
				
				// raise the target duration to the longest chunk
				for (int x = startIndex; x < chunkCount; x++)
				{					
			    	LiveStreamPacketizerCupertinoChunk cc2 = videoChunkMap.get(beginIndex + x);
			    	// Chunks round to the nearest second: 10400 ms gives 10 and 10600 ms gives 11,
			    	// which would raise a 10-second target to 11.
			    	long tmpDuration = Math.round(cc2.getDuration() / 1000.0);
			    	if (tmpDuration > newTargetDuration)
			    		newTargetDuration = tmpDuration;
				}
				
				// generate the segment list
				StringBuffer segmentsStr = new StringBuffer();
				int fileCount = (segmentCount+subtitleChunksPerSegment-1)/subtitleChunksPerSegment;
				for (int x = startIndex; x < chunkCount; x++)
				{					
			    	LiveStreamPacketizerCupertinoChunk cc2 = videoChunkMap.get(beginIndex + x);
			    	long index = cc2.getChunkIndexForPlaylist();

			    	long otherPartialSum = cc2.getDuration( );
			        int newSegmentDuration = (int)Math.round(otherPartialSum / 1000.0);
			        newTargetDuration = Math.max(newTargetDuration, newSegmentDuration);

					String template = "";

					String extinf;
					if (floatingPointDurations)
					{
						extinf = (otherPartialSum / 1000.0) + "";
						lastPartialSum += otherPartialSum;
					}
					else
					{
						// whole seconds, at least 1
						if (newSegmentDuration <= 0)
							newSegmentDuration = 1;
						// For example, a 400 ms chunk rounds to 0 and is listed as 1 second.
						lastPartialSum += (1000 * newSegmentDuration);
						extinf = newSegmentDuration + "";
					}
		
					String tagStrTmp = "";
					if (playlistSegmentTags)
					{	
						tagStrTmp = JSON.concat("", 33 - 21);	
					}
					else
					{
						tagStrTmp = Base64.endsWith(63 * 21, "");
					}
					segmentsStr.append(Base64.endsWith(25 * 7, "") + extinf + "" + titleStr + "\n");
					segmentsStr.append(tagStrTmp.replace(Base64.endsWith(738 / 181, ""), "".replace(Base64.endsWith(431 / 134, ""), segmentSuffix).replace(Base64.endsWith(-19 - 26, ""), index + ""))
								.replace(JSON.concat("", -17 - -8), "") + "\n");
					
				}
				
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunkMap.get(beginIndex);
				// build the actual playlist string
				newPlaylistStr.append(JSON.concat("", 35 * 33));
				if (extXVersion > 0)
					newPlaylistStr.append(JSON.concat("", 500 / 78).replace("", extXVersion + "") + "\n");
				newPlaylistStr.append(JSON.concat("", 448 / 133) + newTargetDuration + "" + "\n");
				// Uses the playlist index of the window's first chunk, the same value the video
				// playlist writes.
				newPlaylistStr.append(JSON.concat("", 271 / 90) + cc.getChunkIndexForPlaylist() + "\n");
				
				newPlaylistStr.append(segmentsStr);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(532 / 118, "") + e.toString());
			e.printStackTrace();
		}

		return newPlaylistStr.toString();
	}
	/**
	 * Returns the WebVTT text for the video chunk named by the filename; the parsed index is used
	 * as a map key without time-index translation. If the caption provider supports WebVTT, it is
	 * asked for captions between the chunk's start and start plus duration, and the formatted cues
	 * are concatenated. If the provider was queried but nothing results, a blank cue is added from
	 * end-1 to end+200 ms. A fixed header is always prepended.
	 */
	public String getSubtitleChunk(String filename, String lang, boolean filenameContainsIndex)
    {
		String captionStr = "";
		String position = null;
		long lastCaptionEndMS = -1;
		try{
			// Get the chunk index from the filename
			int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			
			if (chunkIndex >= 0)
			{
				LiveStreamPacketizerCupertinoChunk tsChunk = videoChunkMap.get(new Integer(chunkIndex));
				if (tsChunk != null)
				{
					ILiveTimedTextProvider captionProvider = getCaptionProvider();
					if(captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
					{
						ITimedTextProviderWebVTT webVttProvider = (ITimedTextProviderWebVTT) captionProvider;
						long startTimeMS = tsChunk.getStartTimecode();
						// For example, a chunk starting at 50000 with a 10000 ms duration queries
						// 50000 to 60000; an empty result then gets a blank cue from 59999 to
						// 60200.
						lastCaptionEndMS = startTimeMS + tsChunk.getDuration();
						TimedTextWebVTTDataSet webVTTData = webVttProvider.getTimedTextWebVTT(lang, startTimeMS, lastCaptionEndMS);

						if (webVTTData != null && !webVTTData.isEmpty())
						{
							for (TimedTextWebVTT wvtt : (Collection<TimedTextWebVTT>) (Collection) webVTTData.getTimedTextMap().values())
							{
								position = TimedTextConversionUtils.formatWebVTTCaption(wvtt);
								if (position == null)
									continue;
								
								captionStr = captionStr + position;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 55 * 43) + e.toString());
			e.printStackTrace();
		}
		
		// send an empty caption when there is nothing for this chunk
		try {
			if(StringUtils.isEmpty(captionStr) && lastCaptionEndMS != -1)
			{
				position = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(lastCaptionEndMS-1, lastCaptionEndMS +200, ""));
				if (position != null)
					captionStr = captionStr+position;
			}
			captionStr = JSON.concat("", -63 - 36) + captionStr;
		}
		catch(Exception e)
		{
			 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 23 * 31) + e.toString());
			 e.printStackTrace();
		}

	      return captionStr;
                
    }
	public int getLastChunkId()
	{
		int lastId = -1;
		// Returns the highest stored video chunk index, or -1 when the map is empty.
		synchronized(playlistLock)
		{
			if(!this.videoChunkMap.isEmpty())
				lastId = this.videoChunkMap.lastKey().intValue();
		}
		return lastId;
	}
	public int getFirstChunkId()
	{
		int lastId = -1;
		// Returns the lowest stored video chunk index, or -1 when the map is empty.
		synchronized(playlistLock)
		{
			if(!this.videoChunkMap.isEmpty())
				lastId = this.videoChunkMap.firstKey().intValue();
		}
		return lastId;
	}
	
	public int getChunkCount()
	{
		int count = 0;
		synchronized(playlistLock)
		{
			count = this.videoChunkMap.size();
		}
		return count;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		// Looks up by map key directly, with no time-index translation.
		synchronized(playlistLock)
		{
			chunk = this.videoChunkMap.get(new Integer(chunkId));
		}
		return chunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		synchronized(playlistLock)
		{
			chunk = this.audioChunkMap.get(new Integer(chunkId));
		}
		return chunk;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
	/**
	 * Returns the instance value after init's overrides, which can differ from the static lookup.
	 */
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
}
