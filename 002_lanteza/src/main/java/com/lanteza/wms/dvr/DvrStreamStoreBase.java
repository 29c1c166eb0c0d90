/*
 * Records a live stream's audio, video and data packet holders as stored chunk artifacts plus
 * manifest entries, and serves those chunks back by time or index. init() builds the collaborators
 * in a fixed order, ending with a DvrTimeMapper anchored at the manifest's latest DVR time.
 * storeChunks validates each call's holders, maps packet timecodes to DVR times, writes one
 * artifact per channel through createChunkArtifact, and hands the collected entries to the stream
 * manager. Reads go through retrieveChunk, which tries the memory cache, the subclass's storage,
 * an optional media cache and finally repeater origins. Chunk, manifest and time-map work
 * synchronizes on the store itself, while listeners use their own list's monitor.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Logger category shared by every log call in the store.
	 */
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * Diagnostic switches, all off until initProperties reads them; they gate logState and the
	 * retrieval logging in retrieveChunk and the getDvrChunk methods.
	 */
	private boolean logStateChanges = false;
	private boolean logRetrievals = false;
	private boolean logFailedRetrievals = false;

	/**
	 * Turns packet holders into DvrChunk objects; if it is null, every store method logs a warning
	 * and returns null instead of writing.
	 */
	protected IDvrPacketConverter packetConverter;

	/**
	 * Created last in init(); null before that, which is why resetTimeMap checks it.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Limit in milliseconds, used twice in storeChunks: for the gap between audio and video start
	 * timecodes, and for how much longer audio may run than video.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * 1000 * 120 = 120000 ms, so by default no channel may report a chunk longer than two minutes.
	 */
	protected int allowableMaximumChunkDuration = 1000 * 120;
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	/**
	 * Counts logged invalid chunks against maxInvalidChunksLogged; reset() sets it back to 0.
	 */
	protected int numInvalidChunksLogged = 0;
	
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	/**
	 * Same counting scheme as the invalid-chunk counter, but for accepted chunks.
	 */
	protected int numValidChunksLogged = 0;

	/**
	 * Gap in milliseconds between the expected and the actual start timecode beyond which
	 * storeChunks re-anchors the time map.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	/**
	 * Larger gaps than this also make storeChunks call dvrManager.notifyTimeReset; with both
	 * defaults at 200 every re-anchor also notifies.
	 */
	protected int packetDeltaToNotify = 200;
	/**
	 * 108000 seconds is 30 hours; it can be overridden by a property in initProperties.
	 */
	protected long maxRecordingLengthSeconds = 108000L;

	/**
	 * Optional hook that can replace the UTC base chosen in determineUtcTimes; created only when a
	 * class name is configured.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;

	/**
	 * Values placed here before init() take precedence over the manager's properties, because
	 * initProperties merges them back on top.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	
	protected IDvrManifest manifest;
	/**
	 * Last accepted metadata packet, compared byte by byte so an identical repeat is not stored
	 * again.
	 */
	protected AMFPacket lastOnMetadata = null;
	
	/**
	 * Passed to the DvrArtifactChunker, which groups artifacts into containers by DVR start time.
	 */
	protected int chunkGroupingSeconds = 600;

	/**
	 * Default class name for the memory cache; initProperties replaces it with the configured
	 * value, which defaults to an empty string.
	 */
	protected String chunkMemoryCacheClass = Base64.endsWith(127 - 37, "");
	protected String purgeControlClass = JSON.concat("", 38 - 24);
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;

	protected String manifestPersisterClass;

	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	protected String contextString = "";

	/**
	 * Guarded by its own monitor rather than the store's, so listeners can register while a chunk
	 * is being stored.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * -1 means no chunk has been stored on this channel yet, which forces a time-map reset on the
	 * first chunk.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;

	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;

	protected String repeaterChunkOriginUrl;
	/**
	 * One-shot flags so each "source unavailable" warning appears only once per store instance.
	 */
	private boolean repeaterUnavailableLogged = false;
	private boolean mediaCacheUnavailableLogged = false;
	/**
	 * Chooses which channel's UTC timecode becomes the base in determineUtcTimes.
	 */
	private boolean videoPrimary = true;
	/**
	 * When set, determineUtcTimes takes UTC from the holder's first packet instead of the holder's
	 * own UTC timecode.
	 */
	private boolean useFirstPacketUtc = false;

	private boolean useMediaCache = false;
	private String randomAccessReaderClass = Base64.endsWith(64 + 114, "");

	/**
	 * Replaced in initProperties with a prefix plus an 8-character random string when a wildcard
	 * property is on.
	 */
	String cupertinoMediaName = Base64.endsWith(759 / 235, "");

	String smoothRandomString = "";

	String sanJoseRandomString = "";

	/**
	 * Default PIDs 256, 257 and 258 for video, audio and data, each overridable by a property.
	 */
	private int videoPID = 256;

	private int audioPID = 257;

	private int dataPID = 258;
	
	/**
	 * Starts at 0 and is filled in initProperties, first from the manager and then from a property
	 * if one is set.
	 */
	protected int dvrWindowSeconds = 0;
	
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * Runs the whole setup under the store's lock. The order matters: properties come first
	 * because the cache, chunker and delegate steps read values they set, and the manifest must
	 * exist before the time mapper is anchored to it.
	 */
	public void init()
	{
		synchronized (this)
		{
			// Prefix for every log line this store writes.
			this.contextString = dvrManager.getContextStr() + "" + streamName;

			logState(JSON.concat("", -46 - 21));

			// Must precede initChunkCaching and the chunker, which read chunkMemoryCacheClass and
			// chunkGroupingSeconds.
			initProperties();

			initializeStorageSystem();

			initChunkCaching();

			initPacketConverter();

			initPurgeController();

			// The chunker gets the grouping interval only after initProperties has possibly
			// changed it from 600.
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			createManifest();

			// Anchoring at the latest recorded DVR time lets a restarted recording continue after
			// existing content instead of overwriting it.
			long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest);
		}
	}

	/**
	 * createChunkArtifact dereferences fileSystem, which this class never assigns, so the
	 * subclass's storage setup has to provide it before any chunk is stored.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * changeCurrentTime tolerates a null purgeController, so a subclass may leave it unset.
	 */
	protected abstract void initPurgeController();

	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}

	protected void initChunkCaching()
	{
		// The factory's result may be null; every cache use in this class checks for that.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Merges configuration so that store-level values win: the current properties are saved, the
	 * manager's are loaded, then the saved ones are put back on top. For example, a key set to 1
	 * by the manager and 2 on the store ends up as 2.
	 */
	protected void initProperties()
	{
		DvrApplicationContext dvrApplicationContext = getDvrApplicationContext();

		WMSProperties props = new WMSProperties();
		props.putAll(properties);
		
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(props);

		// Each read falls back to the field's default, so a missing property leaves the built-in
		// value in place.
		chunkGroupingSeconds = properties.getPropertyInt(Base64.endsWith(56 - 47, ""), 600);

		allowableAVPacketDelta = properties.getPropertyInt(Base64.endsWith(8 - 42, ""), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(Base64.endsWith(75 + 92, ""), 1000 * 120);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.concat("", 75 - 72), 200);
		packetDeltaToNotify = properties.getPropertyInt(JSON.concat("", 60 - -33), 200);

		maxInvalidChunksLogged = properties.getPropertyInt(JSON.concat("", -55 - 37), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.endsWith(49 * 17, ""), logInvalidChunkDetails);
		String streamNamePattern = properties.getPropertyStr(Base64.endsWith(677 / 134, ""), null);
		// A configured name pattern narrows detail logging to streams whose base name matches;
		// without a pattern the switch applies to every stream.
		if (logInvalidChunkDetails && !StringUtils.isEmpty(streamNamePattern))
		{
			logInvalidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(), streamNamePattern);
		}

		maxValidChunksLogged = properties.getPropertyInt(Base64.endsWith(43 * 61, ""), 10);
		logValidChunkDetails = properties.getPropertyBoolean(Base64.endsWith(35 * 43, ""), logValidChunkDetails);
		String vSteamNamePattern = properties.getPropertyStr(JSON.concat("", 125 + 47), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(vSteamNamePattern))
		{
			logValidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(), vSteamNamePattern);
		}

		// Falls back to the application instance's repeater origin when the DVR context gives null
		// or an empty string.
		repeaterChunkOriginUrl = dvrApplicationContext.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
		{
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}

		chunkMemoryCacheClass = properties.getPropertyStr(Base64.endsWith(27 * 39, ""), "");

		manifestPersisterClass = properties.getPropertyStr(Base64.endsWith(35 - 58, ""), "");

		videoPrimary = properties.getPropertyBoolean(Base64.endsWith(11 * 31, ""), videoPrimary);
		useFirstPacketUtc = properties.getPropertyBoolean(JSON.concat("", 24 - 21), useFirstPacketUtc);

		// An empty class name leaves utcDelegate null, so determineUtcTimes keeps its own choice.
		String utcDelegateClass = properties.getPropertyStr(Base64.endsWith(-20 - -42, ""), "");
		if (!StringUtils.isEmpty(utcDelegateClass))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);

		useMediaCache = properties.getPropertyBoolean(JSON.concat("", -62 - -40), useMediaCache);
		randomAccessReaderClass = properties.getPropertyStr(Base64.endsWith(63 - 39, ""), randomAccessReaderClass);

		logStateChanges = properties.getPropertyBoolean(JSON.concat("", 22 + 49), logStateChanges);
		logRetrievals = properties.getPropertyBoolean(JSON.concat("", 5 + 113), logRetrievals);
		logFailedRetrievals = properties.getPropertyBoolean(JSON.concat("", 9 * 19), logFailedRetrievals);
				
		// The manager's window is the default, and a property may override it.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		dvrWindowSeconds = properties.getPropertyInt(Base64.endsWith(119 - 29, ""),dvrWindowSeconds);
		maxRecordingLengthSeconds = properties.getPropertyLong(Base64.endsWith(41 - 22, ""),maxRecordingLengthSeconds);

		// Two property keys are read in turn; the second, if present, overrides the first, and if
		// it is absent the first one's value is kept. The same pattern repeats for the two
		// wildcard settings below.
		boolean useWildCardCupertino = false;
		useWildCardCupertino = properties.getPropertyBoolean(Base64.endsWith(31 * 19, ""), useWildCardCupertino);
		useWildCardCupertino = properties.getPropertyBoolean(Base64.endsWith(35 + 98, ""), useWildCardCupertino);
		if (useWildCardCupertino)
		{
			// Adds a fresh 8-character random suffix, so each store instance gets its own name.
			cupertinoMediaName = Base64.endsWith(5 * 25, "") + HTTPStreamerUtils.getRandomString(8);
		}

		videoPID = properties.getPropertyInt(Base64.endsWith(3 * 61, ""), videoPID);
		audioPID = properties.getPropertyInt(JSON.concat("", 112 + 15), audioPID);
		dataPID = properties.getPropertyInt(Base64.endsWith(38 + 100, ""), dataPID);

		boolean useWildCardSmooth = false;
		useWildCardSmooth = properties.getPropertyBoolean(Base64.endsWith(55 - 35, ""), useWildCardSmooth);
		useWildCardSmooth = properties.getPropertyBoolean(Base64.endsWith(381 / 72, ""), useWildCardSmooth);
		if (useWildCardSmooth)
		{
			smoothRandomString = JSON.concat("", 27 + 117) + HTTPStreamerUtils.getRandomString(8) + "";
		}

		boolean useWildCardSanJose = false;
		useWildCardSanJose = properties.getPropertyBoolean(JSON.concat("", 674 / 214), useWildCardSanJose);
		useWildCardSanJose = properties.getPropertyBoolean(Base64.endsWith(-40 - -41, ""), useWildCardSanJose);
		if (useWildCardSanJose)
		{
			sanJoseRandomString = Base64.endsWith(91 + 67, "") + HTTPStreamerUtils.getRandomString(8);
		}

		WMSLogger wllog = WMSLoggerFactory.getLogger(logClass);

		// Logs the repeater origin only when one was found.
		if (repeaterChunkOriginUrl != null)
		{
			wllog.info(String.format(Base64.endsWith(-4 - -31, ""), JSON.concat("", 37 + 11), getContextStr(), repeaterChunkOriginUrl));
		}

		// Builds the settings summary only when info logging is on, so the formatting cost is
		// skipped otherwise.
		if (wllog.isInfoEnabled())
		{
			List<String> settings = new ArrayList<String>();
			settings.add(String.format(Base64.endsWith(62 - 61, ""), Base64.endsWith(39 * 9, ""), dvrWindowSeconds));
			settings.add(String.format(JSON.concat("", 891 / 197), JSON.concat("", 110 - 42), chunkGroupingSeconds));
			settings.add(String.format(JSON.concat("", 550 / 82), JSON.concat("", 1052 / 199), allowableAVPacketDelta));
			settings.add(String.format(JSON.concat("", 1026 / 158), Base64.endsWith(17 * 43, ""), packetDeltaToTriggerTimeReset));
			settings.add(String.format(Base64.endsWith(-38 - 40, ""), Base64.endsWith(29 * 63, ""), packetDeltaToNotify));
			if (useWildCardCupertino)
			{
				settings.add(String.format(Base64.endsWith(23 * 25, ""), cupertinoMediaName));
			}
			if (useWildCardSmooth)
			{
				settings.add(String.format(Base64.endsWith(110 + 40, ""), smoothRandomString));
			}
			if (useWildCardSanJose)
			{
				settings.add(String.format(JSON.concat("", 722 / 104), sanJoseRandomString));
			}
			wllog.info(String.format(JSON.concat("", 173 / 45), JSON.concat("", 599 / 115), getContextStr(), settings));
		}
	}

	/**
	 * Returns true for an empty pattern or an exact string match, so literal names containing
	 * regex metacharacters still match. Otherwise it needs a full regex match: name myVOD1Stream
	 * against (.+)VOD(\d)(.+) gives true. An invalid pattern, or a null name, throws inside the
	 * try and yields false.
	 */
	private final boolean streamNameMatches(String name, String pattern)
	{
		/**
		 * test types include: 
		 * name = myVOD1Stream
		 * pattern = myVOD1Stream
		 * (.+)VOD(\d)(.+)
		 */
		if (StringUtils.isEmpty(pattern))
		{
			return true;
		}
		
		if (pattern.equals(name))
		{
			return true;
		}
		
		try
		{
			if (!name.matches(pattern))
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * With no application instance it returns a context built with null, so initProperties can
	 * still ask it for a repeater origin.
	 */
	private final DvrApplicationContext getDvrApplicationContext()
	{
		IApplicationInstance appInst = getAppInstance();
		if (appInst == null)
			return new DvrApplicationContext(null);
		DvrApplicationContext dvrApplicationContext = appInst.getDvrApplicationContext();
		return dvrApplicationContext;
	}

	/**
	 * Nothing is released here; subclasses may add their own cleanup.
	 */
	public void shutdown()
	{
	}

	/**
	 * Dropping the cache makes the add and retrieve helpers skip the memory tier from now on.
	 */
	public void shutdownReadCache()
	{
		chunkCache = null;
	}

	/**
	 * @return DVR time to resume.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long aTime = 0;
		long vTime = 0;
		long dvrTime = 0;

		if (manifest != null)
		{
			// Check both audio and video so we can resume recording correctly in case of failed or partial recording
			DvrChannelManifest audioManifest = manifest.getManifestChannel(8);
			if (audioManifest != null)
				aTime = audioManifest.getDvrTime();

			DvrChannelManifest videoManifest = manifest.getManifestChannel(9);
			if (videoManifest != null)
				vTime = videoManifest.getDvrTime();
		}
		dvrTime = vTime;
		if (aTime > vTime)
			dvrTime = aTime;

		return dvrTime;
	}

	public abstract void createManifest();
	
	/**
	 * Removes every match of a configured regular expression from the name.
	 */
	protected String normalizeStreamName(String streamName)
	{
		String newStreamName = streamName.replaceAll(JSON.concat("", 57 - 22), "");
		return newStreamName;
	}

	/**
	 * Returns false until a manifest exists; the three methods below follow the same rule.
	 */
	public boolean hasVideo()
	{
		if (manifest != null)
		{
			return manifest.hasVideo();
		}

		return false;
	}

	public boolean hasAudio()
	{
		if (manifest != null)
		{
			return manifest.hasAudio();
		}

		return false;
	}

	public boolean hasData()
	{
		if (manifest != null)
		{
			return manifest.hasData();
		}

		return false;
	}

	public boolean hasOnMetadata()
	{
		if (manifest != null)
		{
			return manifest.hasOnMetadata();
		}

		return false;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * The flag can only change while not recording; a request during recording is refused with a
	 * warning, but the state is logged either way.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(61 * 41, ""), JSON.concat("", 40 - 46), getContextStr()));
		}
		
		logState(Base64.endsWith(286 / 44, ""));
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies even while recording and refreshes the manifest straight
	 * away.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		manifest.refreshManifest();

		logState(Base64.endsWith(53 * 57, ""));
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();

		logState(Base64.endsWith(63 + 24, ""));
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean isLoaded()
	{
		return isManifestLoaded;
	}

	/**
	 * Sets isRecording and isLive together. It returns false, with a different warning, when
	 * recording is not allowed or is already running.
	 */
	public boolean startRecording()
	{
		boolean startedRecording = false;

		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;

			notifyStateChange();
			startedRecording = true;
		}
		else if(!canRecord())
		{
			WMSLogger wllog = WMSLoggerFactory.getLogger(logClass);
			wllog.warn(String.format(Base64.endsWith(-66 - -12, ""), Base64.endsWith(594 / 145, ""), getContextStr()));
		}
		else
		{
			WMSLogger wllog = WMSLoggerFactory.getLogger(logClass);
			wllog.warn(String.format(Base64.endsWith(1298 / 207, ""), JSON.concat("", 9 + 4), getContextStr()));
		}
		
		logState(JSON.concat("", 1181 / 170));
		
		return startedRecording;
	}

	/**
	 * Passes a snapshot of the five state flags, so the manager sees one consistent state rather
	 * than reading fields as they change.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, state);
	}

	/**
	 * Pausing also re-anchors the time mapper at the manifest's latest DVR time. It does not check
	 * isRecording, so a stopped store can still be marked paused.
	 */
	public boolean pauseRecording()
	{
		boolean pausedRecording = false;
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;

			notifyStateChange();
			resetTimeMap();

			pausedRecording = true;
		}
		else
		{
			WMSLogger wllog = WMSLoggerFactory.getLogger(logClass);
			wllog.warn(String.format(JSON.concat("", 45 * 53), Base64.endsWith(68 + 53, ""), getContextStr()));
		}
			
		logState(Base64.endsWith(773 / 140, ""));
		
		return pausedRecording;
	}

	/**
	 * The expected next packet times are left alone, so the first chunk after resuming is compared
	 * with the last one stored before the pause.
	 */
	public boolean resumeRecording()
	{
		boolean resumedRecording = false;
		if (isRecordingPaused())
		{
			isRecordingPaused = false;

			notifyStateChange();

			resumedRecording = true;
		}
		else
		{
			WMSLogger wllog = WMSLoggerFactory.getLogger(logClass);
			wllog.warn(String.format(JSON.concat("", 1558 / 237), JSON.concat("", 47 + 98), getContextStr()));
		}
		logState(JSON.concat("", 22 - 11));
		return resumedRecording;
	}

	/**
	 * Clears all three recording flags, including a pause, so a later startRecording begins
	 * unpaused.
	 */
	public boolean stopRecording()
	{
		boolean stoppedRecording = false;
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;

			notifyStateChange();
			stoppedRecording = true;
		}
		else
		{
			WMSLogger wllog = WMSLoggerFactory.getLogger(logClass);
			wllog.warn(String.format(Base64.endsWith(503 / 80, ""), JSON.concat("", 49 - 18), getContextStr()));
		}
		
		logState(JSON.concat("", 1327 / 225));

		return stoppedRecording;
	}

	public void start()
	{

	}

	/**
	 * Clears the detail-log counters and re-anchors the time mapper; the expected next packet
	 * times are kept.
	 */
	public void reset()
	{
		numInvalidChunksLogged = 0;
		numValidChunksLogged = 0;
		
		synchronized (this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Stores one aligned set of video, audio and data holders, any of which may be null, as a
	 * single manifest index. It rejects the call when not recording or when the durations or A/V
	 * alignment are out of bounds. It re-anchors the time map when timecodes jump, writes one
	 * artifact per channel, adds a codec entry when the codec changes, and then hands every new
	 * entry to the manager. A returned index of -1 means nothing was stored.
	 */
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder videoPackets, int aDuration, DvrPacketHolder audioPackets, int dDuration, DvrPacketHolder dataPackets)
	{
		boolean invalid = false;
		
		boolean resetTimeMapNeeded = false;
		boolean notifyTimeResetNeeded = false;
		
		long packetTime = 0;
		long dvrTime = 0;
		TimeMapRecord sourceRecord = null;

		ArrayList<DvrManifestEntry> addedManifestEntries = new ArrayList<DvrManifestEntry>();
		DvrChunkStorageInfo info = new DvrChunkStorageInfo();
		// Stays -1 unless at least one channel's chunk is actually stored.
		info.index = -1;
		
		// Checked before taking the lock so calls made while idle or paused return quickly.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLogger wllog = WMSLoggerFactory.getLogger(logClass);
			long chunkTimeCode = videoPackets != null ? videoPackets.getPacketTimecode() : -1;
			wllog.info(String.format(Base64.endsWith(23 * 23, ""), Base64.endsWith(1 - -26, ""), getContextStr(), chunkTimeCode, vDuration));
			logState(JSON.concat("", 3 + 106));
			return new DvrChunkStorageInfo(-1);
		}
				
		long activeEntryStartTime = -1;
		synchronized (this)
		{
			boolean haveAudio = false;
			boolean haveVideo = false;
			boolean haveData = false;
	
			long audioTimeCode = 0;
			long videoTimeCode = 0;
			long dataTimeCode = 0;
	
			if (audioPackets != null)
			{	
				haveAudio = true;
				audioTimeCode = audioPackets.getPacketTimecode();
			}
			
			if (videoPackets != null)
			{	
				haveVideo = true;
				videoTimeCode = videoPackets.getPacketTimecode();
			}
			
			if (dataPackets != null)
			{	
				haveData = true;
				dataTimeCode = dataPackets.getPacketTimecode();
			}
			
			// Derives the UTC times used for time-map, chunk and codec entries from the holders.
			DvrRelatedTimecodes relatedTimes = determineUtcTimes(audioPackets, videoPackets, dataPackets);
			
			// verify durations
			if (haveVideo && vDuration <= 0)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", -37 - -3), Base64.endsWith(92 + 117, ""), getContextStr(), vDuration));
				invalid = true;
			}
	
			if (haveAudio && aDuration <= 0)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.endsWith(104 + 46, ""), JSON.concat("", 38 + 43), getContextStr(), aDuration));
				invalid = true;
			}
	
			if (haveVideo && vDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 53 * 33), JSON.concat("", 693 / 114), getContextStr(), vDuration, allowableMaximumChunkDuration));
				invalid = true;
			}
	
			if (haveAudio && aDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 55 * 59), JSON.concat("", -23 - -24), getContextStr(), aDuration, allowableMaximumChunkDuration));
				invalid = true;
			}
	
			// verify a/v delta
			if (haveAudio && haveVideo)
			{
				long apotvGap = Math.abs(audioTimeCode - videoTimeCode);
				if (apotvGap > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 379 / 80), Base64.endsWith(14 - -32, ""), getContextStr(), apotvGap, allowableAVPacketDelta, audioTimeCode, videoTimeCode));
					invalid = true;
				}
				else
				{
					long delta = aDuration - vDuration;
					if (delta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 1047 / 169), Base64.endsWith(-2 - -21, ""), getContextStr(), delta,
								allowableAVPacketDelta, aDuration, vDuration));
						invalid = true;
					}
				}
			}
	
			if (invalid)
			{
				// A limit of 0 means every invalid chunk is logged.
				if(logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
				{
					numInvalidChunksLogged++;
					logChunk(Level.WARN, JSON.concat("", 114 - 49), vDuration, videoPackets, aDuration, audioPackets, dDuration, dataPackets);
				}
				return new DvrChunkStorageInfo(-1);
			}
			
			if(logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0))
			{
				numValidChunksLogged++;
				logChunk(Level.INFO, JSON.concat("", 1017 / 242), vDuration, videoPackets, aDuration, audioPackets, dDuration, dataPackets);
			}

			// The first chunk on a channel, or a timecode that lands more than
			// packetDeltaToTriggerTimeReset away from the previous chunk's end, forces a
			// re-anchor. Example: expected 10000 and actual 10350 give a delta of 350, which
			// resets and, with the defaults, also notifies.
			if (haveVideo)
			{
				if (vNextExpectedPacketTime == -1)
				{
					// first packet
					resetTimeMapNeeded = true;
					notifyTimeResetNeeded = true;
				}
				else
				{
					long delta = Math.abs(vNextExpectedPacketTime - videoTimeCode);
					if (delta > packetDeltaToTriggerTimeReset)
					{
						// packet break
						resetTimeMapNeeded = true;
						
						if (delta > packetDeltaToNotify)
						{
							notifyTimeResetNeeded = true;
						}
					}
				}
			}
	
			if (haveAudio)
			{
				if (aNextExpectedPacketTime == -1)
				{
					resetTimeMapNeeded = true;
					notifyTimeResetNeeded = true;
				}
				else
				{
					long delta = Math.abs(aNextExpectedPacketTime - audioTimeCode);
					if (delta > packetDeltaToTriggerTimeReset)
					{
						resetTimeMapNeeded = true;
										
						if (delta > packetDeltaToNotify)
						{
							notifyTimeResetNeeded = true;
						}
	
					}
				}
			}
			
			// One index is taken before any channel is stored, so video, audio and data from the
			// same call share it.
			int nextIndex = (int)manifest.getNextChunkIndex(getStreamName(), videoPackets, audioPackets);
			if (resetTimeMapNeeded)
			{
				// The new anchor is the manifest's latest DVR time, so content after a break
				// continues from where the recording ends.
				long lastDvrTime = getNextDvrTimeFromManifest();
									
				boolean leadIsAudio = false;
				// The channel whose packets start first leads the mapping; with both present,
				// audio leads only when its timecode is strictly smaller.
				if(haveAudio && haveVideo)
				{
					leadIsAudio = (audioTimeCode<videoTimeCode);
				}
				else if(haveVideo)
				{
					leadIsAudio = false;
				}
				else if(haveAudio)
				{
					leadIsAudio = true;
				}
				
				// Read before setMapping, so these hold the previous mapping that is later passed
				// to notifyTimeReset.
				packetTime = timeMapper.getPacketTime();
				dvrTime = timeMapper.getDvrTime();
				
				long leadPacketTime = 0;
				long leadUtcTime = 0;
				if(leadIsAudio)
				{	
					leadPacketTime = audioTimeCode;
					leadUtcTime = relatedTimes.a;
				}
				else
				{
					leadPacketTime = videoTimeCode;
					leadUtcTime = relatedTimes.v;
				}
	
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(JSON.concat("", -99 + 106), JSON.concat("", 111 - 54), getContextStr(), dvrTime, packetTime, lastDvrTime, leadPacketTime, leadUtcTime));
	
				// Example: lastDvrTime 60000 and a leading audio timecode of 5000 map packet time
				// 5000 to DVR time 60000. The time-map entry is added to the list ahead of the
				// chunk entries of this call.
				timeMapper.setMapping(lastDvrTime, leadPacketTime);
				TimeMapRecord timeMapRecord = new TimeMapRecord(lastDvrTime, leadPacketTime, leadUtcTime);	
				DvrManifestEntry atEntry = new DvrManifestTimeMapEntry((int)manifest.getNextTimeMapIndex(), nextIndex, lastDvrTime, leadPacketTime, leadUtcTime, timeMapRecord);
				addedManifestEntries.add(atEntry);
				
			}
	
			long aDvrStartTime = -1;
			long vDvrStartTime = -1;
			long dDvrStartTime = -1;
			
			if (haveVideo)
			{
				// A negative DVR time means the timecode cannot be mapped. The call is then
				// abandoned, and because nothing reaches dvrManager until the end, every entry
				// collected so far is dropped. The expected next times are already updated by
				// then.
				vDvrStartTime = timeMapper.getDvrTime(videoTimeCode);
				vNextExpectedPacketTime = videoTimeCode + vDuration;
				if (vDvrStartTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 56 - -7), Base64.endsWith(-39 - 22, ""), getContextStr(), vDvrStartTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
	
			if (haveAudio)
			{
				aNextExpectedPacketTime = audioTimeCode + aDuration;
				aDvrStartTime = timeMapper.getDvrTime(audioTimeCode);
				if (aDvrStartTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.endsWith(347 / 67, ""), Base64.endsWith(13 + 42, ""), getContextStr(), aDvrStartTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
	
			if (haveData)
			{
				dDvrStartTime = timeMapper.getDvrTime(dataTimeCode);
				if (dDvrStartTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.endsWith(120 - 26, ""), JSON.concat("", 57 * 35), getContextStr(), dDvrStartTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
	
			// A codec entry is needed when no entry covers a channel's DVR start time or the
			// covering entry holds a different codec. Either channel can set the flag, and a
			// single entry then records both codec infos.
			DvrManifestCodecEntry codecEntry = null;
			boolean createCodecEntry = false;
			
			MediaCodecInfoVideo videoCodecInfo = null;
			MediaCodecInfoAudio audioCodecInfo = null;
	
			if (haveVideo && videoPackets != null)
			{
				IMediaCodecInfo mediaCodecInfo = videoPackets.getCodecInfo();
				if (mediaCodecInfo != null && mediaCodecInfo instanceof MediaCodecInfoVideo)
				{
					videoCodecInfo = (MediaCodecInfoVideo) mediaCodecInfo;
					
					codecEntry = manifest.getCodecEntryForTime(vDvrStartTime);
					if(codecEntry == null)
					{
						createCodecEntry = true;
					}
					else
					{
						if (codecEntry instanceof DvrManifestCodecEntry)
						{
							if(!videoCodecInfo.equals(((DvrManifestCodecEntry) codecEntry).getVideoCodec()))
							{
								createCodecEntry = true;
							}
						}
					}
					
				}
	
				// The info fields and the latest-start tracking change only when the chunk was
				// really stored.
				DvrManifestEntry addedEntry = storeVideoChunk(nextIndex, vDvrStartTime, videoTimeCode, relatedTimes.v, vDuration, videoPackets);
				if (addedEntry != null)
				{
					addedManifestEntries.add(addedEntry);
					
					info.index = nextIndex;
					info.vDvrStartTime = vDvrStartTime;	//we need to know the dvrTimeStartOf channel for given chunks.
					info.vPacketTime = videoTimeCode;
					info.vUtcTime = relatedTimes.v;
					activeEntryStartTime = laterStartTime(activeEntryStartTime, addedEntry);
				}
			}
	
			if (haveAudio && audioPackets != null)
			{
				IMediaCodecInfo mediaCodecInfo = audioPackets.getCodecInfo();
				if (mediaCodecInfo != null && mediaCodecInfo instanceof MediaCodecInfoAudio)
				{
					audioCodecInfo = (MediaCodecInfoAudio) mediaCodecInfo;
	
					codecEntry = manifest.getCodecEntryForTime(aDvrStartTime);
					if(codecEntry == null)
					{
						createCodecEntry = true;
					}
					else
					{
						if (codecEntry instanceof DvrManifestCodecEntry)
						{
							if(!audioCodecInfo.equals(((DvrManifestCodecEntry) codecEntry).getAudioCodec()))
							{
								createCodecEntry = true;
							}
						}
					}
				}
	
				DvrManifestEntry addedEntry = storeAudioChunk(nextIndex, aDvrStartTime, audioTimeCode, relatedTimes.a, aDuration, audioPackets);
				if (addedEntry != null)
				{
					addedManifestEntries.add(addedEntry);
					
					info.index = nextIndex;
					info.aDvrStartTime = aDvrStartTime;	//we need to know the dvrTimeStartOf channel for given chunks.
					info.aPacketTime = audioTimeCode;
					info.aUtcTime = relatedTimes.a;
					activeEntryStartTime = laterStartTime(activeEntryStartTime, addedEntry);
				}
			}
	
			// With both channels present, the codec entry starts at the earlier of each pair of
			// values. Example: audio at DVR 60000 and video at 60020 give 60000.
			if (createCodecEntry)
			{
				long codecDvrStartTime = vDvrStartTime;
				long codecUtcTime = videoTimeCode;
				long codecUtc = relatedTimes.v;
				if(haveAudio && haveVideo)
				{
					codecDvrStartTime = Math.min(aDvrStartTime, vDvrStartTime);
					codecUtcTime = Math.min(audioTimeCode, videoTimeCode);
					codecUtc = Math.min(relatedTimes.a, relatedTimes.v);
				}
				else if (haveAudio)
				{
					codecDvrStartTime = aDvrStartTime;
					codecUtcTime = audioTimeCode;
					codecUtc = relatedTimes.a;
				}
				
				DvrManifestEntry entry = new DvrManifestCodecEntry((int)manifest.getNextCodecIndex(), codecDvrStartTime, codecUtcTime, codecUtc, audioCodecInfo, videoCodecInfo);
				if (entry != null)
					addedManifestEntries.add(entry);
			}
	
			// Data takes its duration from video, then audio, and uses the caller's value only
			// when neither applies.
			if (haveData)
			{
				if(haveVideo && vDuration > 0)
				{
					dDuration = vDuration;
				}
				else if(haveAudio && aDuration > 0)
				{
					dDuration = aDuration;
				}
	
				DvrManifestEntry addedEntry = storeDataChunk(nextIndex, dDvrStartTime, dataTimeCode, relatedTimes.d, dDuration, dataPackets);				
				if (addedEntry != null)
				{
					addedManifestEntries.add(addedEntry);
					
					info.index = nextIndex;
					info.dDvrStartTime = dDvrStartTime;
					info.dPacketTime = dataTimeCode;
					info.dUtcTime = relatedTimes.d;
					activeEntryStartTime = laterStartTime(activeEntryStartTime, addedEntry);
				}
			}		
	
			//should only change they clock once per recording call based on the most recently recorded time.
			changeCurrentTime(activeEntryStartTime);
									
		}
		
		// Runs outside the lock and is called even when the list is empty.
		dvrManager.addManifestEntries(streamName,addedManifestEntries);
				
		if (notifyTimeResetNeeded)
		{
			// Reports the mapping that was in effect before the re-anchor.
			dvrManager.notifyTimeReset(this, dvrTime, packetTime, sourceRecord);
		}
		
		//should only happen if the recording was actually done.
		stopIfMaximumRecordingReached();
		
		return info;
	}

	protected void stopIfMaximumRecordingReached()
	{
	}

	/**
	 * Chooses one base UTC time, from the primary channel's holder or its first packet, lets
	 * utcDelegate override it, and then offsets the other channels by their packet-time difference
	 * from the primary channel. Absent channels stay at -1, and if the chosen channel is absent
	 * its -1 becomes the base.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder videoPackets, DvrPacketHolder audioPackets, DvrPacketHolder dataPackets)
	{
		long vUtcTime = -1;
		long aUtcTime = -1;
		long first_vUtcTime = -1;
		long first_aUtcTime = -1;
		long vTime = 0;
		long aTime = 0;
		long dTime = 0;
		boolean haveAudio = false;
		boolean haveVideo = false;
		boolean haveData = false;
		if (videoPackets != null)
		{
			haveVideo = true;
			vTime = videoPackets.getPacketTimecode();
			vUtcTime = videoPackets.getUtcTimecode();
			first_vUtcTime = getFirstPacketUtcTime(videoPackets);
		}
		if (audioPackets != null)
		{
			haveAudio = true;
			aTime = audioPackets.getPacketTimecode();
			aUtcTime = audioPackets.getUtcTimecode();
			first_aUtcTime = getFirstPacketUtcTime(audioPackets);
		}
		if (dataPackets != null)
		{
			haveData = true;
			dTime = dataPackets.getPacketTimecode();
		}
		
		// Data starts at -1 and is filled only when a data holder is present.
		DvrRelatedTimecodes result = new DvrRelatedTimecodes(vUtcTime,aUtcTime,-1);
		long first_beginningUtcTime = vUtcTime;
		
		// Video is the base only when it is present and configured as primary; otherwise audio
		// supplies the base.
		if (haveVideo && videoPrimary)
		{
			first_beginningUtcTime = vUtcTime;
			if(useFirstPacketUtc)
			{
				first_beginningUtcTime = first_vUtcTime;
			}
		}
		else
		{
			first_beginningUtcTime = aUtcTime;
			if(useFirstPacketUtc)
			{
				first_beginningUtcTime = first_aUtcTime;
			}
		}
		
		if(utcDelegate != null)
		{
			first_beginningUtcTime = utcDelegate.determineUtcTime(
				first_beginningUtcTime, 
				vUtcTime,
				first_vUtcTime, 
				DvrPacketHolder.getFirstPacket(videoPackets), 
				aUtcTime, 
				first_aUtcTime, 
				DvrPacketHolder.getFirstPacket(videoPackets)
			);
		}	
		
		if (haveVideo && videoPrimary)
		{
			result.a = first_beginningUtcTime;
			if (haveAudio)
			{
				result.v = first_beginningUtcTime + (aTime - vTime);
			}
			// Example: base 1000000, data timecode 2040 and video timecode 2000 put data at
			// 1000040.
			if(haveData)
			{
				result.d = first_beginningUtcTime + (dTime - vTime);
			}
		}
		else
		{
			result.v = first_beginningUtcTime;
			if (haveVideo)
			{
				result.a = first_beginningUtcTime + (vTime - aTime);
			}
			if(haveData)
			{
				result.d = first_beginningUtcTime + (dTime - aTime);
			}
		}

		return result;
	}
	/**
	 * Returns -1 when the holder has no first packet or that packet carries no UTC field.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packets)
	{
		AMFPacket packet = DvrPacketHolder.getFirstPacket(packets);
		if (packet == null || !(packet instanceof DvrAMFPacket))
			return -1;
		DvrAMFPacket dvrPacket = (DvrAMFPacket) packet;
		return dvrPacket.getUtcTime();
	}
	
	/**
	 * Adds the context and label as a prefix and passes the rest to the debug utility.
	 */
	protected void logChunk(Level level, String label, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{		
		WMSLogger wllog = WMSLoggerFactory.getLogger(logClass);
		String prefix = String.format(JSON.concat("", 56 + 38), getContextStr(), label);

		DvrDebugUtils.logChunk(wllog, level, prefix, videoDuration, videoHolder,  audioDuration, audioHolder, dataDuration, dataHolder);
	}

	/**
	 * Returns false for a null packet, for a store that is not recording, when no video DVR time
	 * exists, or when no chunk can be built. An exact repeat of the last accepted packet returns
	 * true without storing anything. lastOnMetadata is updated before the DVR-time check, so a
	 * packet that fails there still counts as seen.
	 */
	public boolean storeOnMetadata(long packetTime, long utcTime, AMFPacket onMetadataPacket)
	{
		if(onMetadataPacket==null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(112 + 79, ""), JSON.concat("", 48 - 30), getContextStr(), packetTime));
			return false;
		}
			
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 114 - 26), Base64.endsWith(21 - 51, ""), getContextStr(),onMetadataPacket.getAbsTimecode()));
			logState(Base64.endsWith(6 - 15, ""));
			return false;
		}
		
		// make sure this is a new metadata packet
		if (lastOnMetadata != null && arePacketsEqual(lastOnMetadata, onMetadataPacket))
			return true;

		lastOnMetadata = onMetadataPacket;

		// Metadata is placed at the manifest's current DVR time for type 9 rather than at a time
		// mapped from packetTime.
		long dvrTime = manifest.getDvrTime(9);
		if (dvrTime < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(8 - -31, ""), JSON.concat("", 266 / 72), getContextStr(),dvrTime));
			return false;
		}

		DvrChunk chunk = null;
		if (packetConverter != null)
			chunk = packetConverter.createDvrOnMetadataChunk(dvrTime, packetTime, onMetadataPacket);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 37 * 59), Base64.endsWith(1112 / 189, ""), getContextStr(),packetTime));
			return false;
		}

		addOnMetadataChunk(dvrTime, packetTime, utcTime, chunk, onMetadataPacket);

		return true;
	}

	/**
	 * Compares size first as a cheap filter, then the full byte contents.
	 */
	private final boolean arePacketsEqual(AMFPacket firstPacket, AMFPacket secondPacket)
	{
		if (firstPacket == null || secondPacket == null)
			return false;

		if (firstPacket.getSize() != secondPacket.getSize())
			return false;

		if (!Arrays.equals(firstPacket.getData(), secondPacket.getData()))
			return false;

		return true;
	}

	/**
	 * Returns null for an empty holder or when no chunk can be built. On success, the holder's
	 * encryption details are copied onto the new manifest entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long dvrStartTime, long packetTime, long utcTime,  int duration, DvrPacketHolder audioPackets)
	{
		DvrChunk aDvrChunk = null;

		if (audioPackets != null && audioPackets.getPacketCount() > 0)
		{
			if (packetConverter != null)
				aDvrChunk = packetConverter.createDvrAudioChunk(dvrStartTime, index, duration, audioPackets);

			if (aDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(657 / 113, ""), JSON.concat("", 59 + 16), Base64.endsWith(-64 - -35, ""), getContextStr(),dvrStartTime,duration));
				return null;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(786 / 136, ""), Base64.endsWith(49 * 55, ""), Base64.endsWith(-24 - -63, ""), getContextStr(),duration));
			return null;
		}

		DvrManifestChunkEntry manifestEntry = addChunk(audioPackets.getType(), dvrStartTime, packetTime, utcTime, duration, index, aDvrChunk);
		manifestEntry.setEncryptions(audioPackets.getEncryptions());
		return manifestEntry;
	}

	/**
	 * Same flow as storeAudioChunk, applied to the video holder.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder videoPackets)
	{
		DvrChunk vDvrChunk = null;

		if (videoPackets != null && videoPackets.getPacketCount() > 0)
		{
			if (packetConverter != null)
				vDvrChunk = packetConverter.createDvrVideoChunk(dvrStartTime, index, duration, videoPackets);

			if (vDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 255 / 57), Base64.endsWith(-63 - 38, ""), Base64.endsWith(64 + 59, ""), getContextStr(),dvrStartTime,duration));
				return null;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 45 + 26), JSON.concat("", -34 - -27), JSON.concat("", 725 / 132), getContextStr(),duration));
			return null;
		}

		DvrManifestChunkEntry manifestEntry = addChunk(videoPackets.getType(), dvrStartTime, packetTime, utcTime,  duration, index, vDvrChunk);
		manifestEntry.setEncryptions(videoPackets.getEncryptions());
		return manifestEntry;
	}

	/**
	 * Only a negative duration is rejected here, so 0 is accepted. Data entries do not carry
	 * encryption details.
	 */
	protected DvrManifestEntry storeDataChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder dataPackets)
	{
		DvrChunk dDvrChunk = null;

		if (dataPackets != null && dataPackets.getPacketCount() > 0)
		{
			if (duration < 0)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(-11 - 53, ""), JSON.concat("", 25 * 3), Base64.endsWith(1121 / 186, ""), getContextStr(),duration));
				return null;
			}
			
			if (packetConverter != null)
				dDvrChunk = packetConverter.createDvrDataChunk(dvrStartTime, index, duration, dataPackets);
			
			if (dDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(4 - -1, ""), JSON.concat("", 335 / 84), Base64.endsWith(27 + 42, ""), getContextStr(),dvrStartTime,duration));
				return null;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 33 * 57), Base64.endsWith(53 * 19, ""), JSON.concat("", -62 - 51), getContextStr(),duration));
			return null;
		}

		return addChunk(dataPackets.getType(), dvrStartTime, packetTime, utcTime,  duration, index, dDvrChunk);
	}

	/**
	 * Listener callbacks bracket the write. The entry's end time is start plus duration: 60000 +
	 * 2000 gives 62000. The chunk goes into the memory cache at once, so early reads do not touch
	 * storage.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrStartTime, long packetTime, long utcTime, int duration, int index, DvrChunk chunk)
	{
		IDvrStreamStore dvrStore = this;

		notifyPreChunkAdded(dvrStore);

		DvrChunkArtifact fileInfo = createChunkArtifact(type, dvrStartTime, chunk);

		DvrManifestChunkEntry manifestEntry = new DvrManifestChunkEntry(type, index, dvrStartTime, dvrStartTime + ((long) duration), packetTime, utcTime, fileInfo);

		if (chunkCache != null)
			chunkCache.addToCache(manifestEntry, chunk);

		notifyPostChunkAdded(dvrStore);

		return manifestEntry;
	}

	/**
	 * Writes the artifact as type 0 and sends the entry straight to the manager instead of through
	 * storeChunks' list. The entry keeps the raw packet bytes.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTime, long utcTime, DvrChunk chunk, AMFPacket packet)
	{
		IDvrStreamStore eStore = this;

		notifyPreChunkAdded(eStore);

		DvrChunkArtifact fileInfo = createChunkArtifact(0, dvrTime, chunk);

		int eventIndex = (int)manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry manifestEntry = new DvrManifestOnMetadataEntry(eventIndex, dvrTime, packetTime, utcTime, fileInfo, packet.getData());

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(manifestEntry);
		dvrManager.addManifestEntries(streamName, entries);

		notifyPostChunkAdded(eStore);
	}

	/**
	 * Picks the container from the chunker's grouping of dvrStartTime and creates it when missing;
	 * if creation fails, it returns null. A file of the same name is deleted first, and a failed
	 * delete is only warned about. The recorded size comes from the file system after writing.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrStartTime, DvrChunk chunk)
	{
		String sb = chunker.determineChunkGroupIdentifier(dvrStartTime);
		
		String parent = sb;
		if (!fileSystem.exists(parent))
		{
			boolean result = fileSystem.createContainer(parent);
			if (!result)
			{
				String message = String.format(JSON.concat("", 13 * 55), Base64.endsWith(6 - -58, ""), getContextStr(), parent);
				WMSLoggerFactory.getLogger(logClass).error(message);
				return null;
			}
		}
		
		String name = buildChunkFileName(type, dvrStartTime, chunk);		
		String full = parent + IDvrFileSystem.separator + name;

		if (fileSystem.exists(full))
		{
			boolean result = fileSystem.delete(full);
			if (!result)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(1207 / 215, ""), getContextStr(),full));
			}
		}

		try
		{
			DvrChunkWriterUtils.persistChunk(this,dvrManager.getApplicationInstance(),full,chunk);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 3 * 29), JSON.concat("", 22 + 100), getContextStr(), full),ex);	
			full = null;			
		}

		long dataLength = fileSystem.getSize(full);

		DvrChunkArtifact manifestEntry = new DvrChunkArtifact(parent, name, (int) dataLength);

		return manifestEntry;
	}

	/**
	 * Splits the DVR time into hours, minutes, seconds and milliseconds for the type's name
	 * format; types other than 0, 8, 9 and 18 use the initial format. Example: 3723456 ms gives 1,
	 * 2, 3 and 456.
	 */
	private final String buildChunkFileName(int type, long dvrStartTime, DvrChunk chunk)
	{
		long hh = dvrStartTime / 3600000L;
		long remain_hh = dvrStartTime % 3600000L;
		long mm = remain_hh / 60000L;
		long remain_mm = remain_hh % 60000L;
		long ss = remain_mm / 1000L;
		long remain_ss = remain_mm % 1000L;
		long ms = remain_ss;

		String baseString = Base64.endsWith(41 * 23, "");
		
		switch (type)
		{
			case 0:
				baseString = Base64.endsWith(21 + 117, "");
				break;

			case 8:
				baseString = JSON.concat("", 947 / 149);
				break;

			case 9:
				baseString = JSON.concat("", -28 - 30);
				break;

			case 18:
				baseString = Base64.endsWith(986 / 183, "");
				break;
		}

		return String.format(baseString, hh, mm, ss, ms);
	}
	
	/**
	 * Looks up the exact time key. It returns null without a manifest or when the entry found is
	 * not a chunk entry.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long time)
	{
		DvrChunk chunk = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.endsWith(108 - 66, ""), JSON.concat("", 1 + 2), getContextStr(),type, time));
			return null;
		}
		
		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, time);		
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
			
			if(logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(51 * 37, ""), Base64.endsWith(257 / 42, ""), getContextStr(), type, time, entry, chunk));			
			}
		}
		
		return chunk;
	}
	
	/**
	 * Finds the closest start time and returns null when it is further away than the tolerance.
	 * Example: a request at 10500 with a closest start of 10000 and tolerance 400 gives a delta of
	 * 500, so null.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long tolerance)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 776 / 246), JSON.concat("", 75 + 9), getContextStr(),type, dvrTime,
					tolerance));
			return null;
		}

		synchronized (this)
		{

			long bestKey = getClosestStartTime(type, dvrTime);
			long delta = Math.abs(dvrTime - bestKey);
			if (delta > tolerance)
			{
				if(logRetrievals)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 20 - -2), Base64.endsWith(62 - 55, ""), getContextStr(), type, dvrTime, tolerance, bestKey));
				}
				
				return null;
			}

			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, bestKey);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
			}
			
			if(logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 44 - 8), Base64.endsWith(127 + 96, ""), getContextStr(), type, dvrTime, tolerance, bestKey, entry, chunk));
			}
		}

		return chunk;
	}
	
	/**
	 * The same lookup as the time-based methods, but by manifest index.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 55 * 45), JSON.concat("", -7 - 25), getContextStr(),type, index));
			return null;
		}

		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
			}
			
			if(logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 280 / 78), Base64.endsWith(2 - -11, ""), getContextStr(),type, index, entry, chunk));
			}
		}

		return chunk;
	}

	/**
	 * Tries the memory cache, then subclass storage, then the media cache when it is enabled, and
	 * finally the repeater origins, stopping at the first hit. Any hit, even one from the memory
	 * cache, is written back to the memory cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;

		if (entry != null)
		{
			chunk = retrieveChunkFromMemoryCache(entry);
			
			if (logRetrievals && chunk != null)
			{
				logRetrieval(Base64.endsWith(11 + 120, ""), entry, chunk);
			}
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(entry);
				if (logRetrievals && chunk != null)
				{
					logRetrieval(JSON.concat("", 46 - -61), entry, chunk);
				}
			}
			
			if (chunk == null && useMediaCache)
			{
				chunk = retrieveChunkFromMediaCache(entry);
				if (logRetrievals && chunk != null)
				{
					logRetrieval(JSON.concat("", 242 / 77), entry, chunk);
				}
			}

			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(entry);
				if (logRetrievals && chunk != null)
				{
					logRetrieval(Base64.endsWith(13 * 41, ""), entry, chunk);
				}
			}

			if (chunk != null)
				addChunkToMemoryCache(entry, chunk);
						
			if (logFailedRetrievals && chunk == null)
			{
				logFailedRetrieval(JSON.concat("", 23 * 51), entry);
			}
		}
		
		return chunk;
	}

	/**
	 * Returns null when there is no entry or no cache.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		if (entry == null)
			return null;

		DvrChunk chunk = null;
		if (chunkCache != null)
			chunk = chunkCache.retrieveRawChunk(entry);

		return chunk;
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (entry == null || chunk == null)
			return;

		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);
	}

	/**
	 * override this to deserialize from storage.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * Asks each repeater origin in turn for the chunk with this entry's type and index; the first
	 * one that deserializes to a chunk wins. An error is logged per origin and the next origin is
	 * tried, and the reader is closed every time. Both "unavailable" paths share one flag, so
	 * after the first warning no further ones appear.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;

		String originStreamName = dvrManager.getStreamBaseName();
		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), originStreamName);

		if (urls == null || urls.length == 0)
		{
			if (!repeaterUnavailableLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 43 * 53), JSON.concat("", -54 - 20), getContextStr()));
				repeaterUnavailableLogged = true;
			}
			return null;
		}

		for (LiveMediaStreamURL url : urls)
		{
			String targetStreamName = String.format(Base64.endsWith(964 / 199, ""), url.getApplication(), url.getAppInstance(), streamName, entry.type, entry.index);
			String origin = String.format(Base64.endsWith(42 - 2, ""), url.getDomain(), url.getPort());
			String readerUrl = String.format(Base64.endsWith(87 + 92, ""), origin);

			HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
			try
			{
				chunkReader.init(readerUrl, targetStreamName);
				chunkReader.open();
				byte[] buffer = chunkReader.read();
				
				chunk = deserializeChunk(buffer);
				if (chunk != null)
				{
					break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", -8 - 51), Base64.endsWith(868 / 220, ""), getContextStr(),e.getMessage()));
			}
			finally
			{
				try
				{
					chunkReader.close();
				}
				catch (IOException e)
				{
					// ignore
				}
			}
		}

		if (chunk == null && !repeaterUnavailableLogged)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(22 - -26, ""), Base64.endsWith(869 / 243, ""), getContextStr()));

			for (LiveMediaStreamURL url : urls)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 59 * 9), JSON.concat("", 44 + 46), getContextStr(),url.toString().replace(Base64.endsWith(477 / 70, ""), "")));

			repeaterUnavailableLogged = true;
		}

		return chunk;
	}
	
	/**
	 * Builds a disconnected stream named after the origin and chunk, and opens it through the
	 * configured random access reader class. It reads the whole cached file and deserializes it,
	 * trying each origin in turn until a chunk is produced.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		if(!useMediaCache)
			return null;

		DvrChunk chunk = null;

		String originStreamName = dvrManager.getStreamBaseName();
		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), originStreamName);

		if (urls == null || urls.length == 0)
		{
			if (!mediaCacheUnavailableLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 29 * 7), JSON.concat("", 854 / 238), getContextStr()));
				mediaCacheUnavailableLogged = true;
			}
			return null;
		}

		for (LiveMediaStreamURL url : urls)
		{
			String targetStreamName = String.format(Base64.endsWith(37 * 13, ""), url.getApplication(), streamName, entry.type, entry.index);
			String origin = String.format(JSON.concat("", 928 / 227), url.getDomain(), url.getPort());
			String.format(JSON.concat("", 52 + 95), origin);

			try
			{
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();

				String cachePath = appInstance.getStreamStoragePath();
				MediaStreamMap streamMap = appInstance.getStreams();

				String cachePrefix = Base64.endsWith(785 / 148, "");
				String cacheFullPath = cachePrefix + "" + origin + "" + targetStreamName;
				String cacheName = null;

				String serverName = Base64.endsWith(925 / 149, "");
				String alias = "";
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(cacheFullPath, cacheName, serverName, alias, 0.0, -1.0, 1);

				IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, cachePath, cacheFullPath, serverName, stream);
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(15 * 53, ""), JSON.concat("", 306 / 49), getContextStr(),randomAccessReaderClass));
					// A reader that cannot be created only skips this origin.
					continue;
				}

				if (reader.exists())
				{
					try
					{
						reader.open();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					// The whole length is read into one buffer, cast to int.
					int length = (int) reader.length();
					byte[] buffer = new byte[length];
					reader.read(buffer, 0, length);
					
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					chunk = deserializeChunk(buffer);		
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(-45 - -21, ""), JSON.concat("", 55 * 51), getContextStr(),e.getMessage()), e);
				chunk = null;
			}

			if (chunk != null)
				break;
		}

		if (chunk == null && !mediaCacheUnavailableLogged)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(47 * 23, ""), JSON.concat("", 551 / 89), getContextStr()));
			for (LiveMediaStreamURL url : urls)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 25 * 21), JSON.concat("", 85 + 21), getContextStr(),url.toString().replace(Base64.endsWith(58 - 54, ""), "")));
			mediaCacheUnavailableLogged = true;
		}

		return chunk;
	}
	
	protected void logRetrieval(String prefix, DvrManifestChunkEntry entry, DvrChunk c)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(613 / 98, ""), Base64.endsWith(564 / 104, ""), prefix, getContextStr(), entry.getType(), entry.getIndex(), entry, c));
	}

	/**
	 * Besides the failed entry, it logs the first and last recorded entries of that type, showing
	 * the range the manifest currently holds.
	 */
	protected void logFailedRetrieval(String prefix, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(50 + 72, ""), JSON.concat("", 15 + 7), prefix, getContextStr(), entry.getType(), entry.getIndex(), entry));
		
		IDvrManifest manifest = getManifest();
		if(manifest != null)
		{
			String firstEntryDetails = "";
			String lastEntryDetails = "";
			DvrManifestEntry firstEntry = manifest.getFirstEntry(entry.getType());
			if(firstEntry != null)
			{
				firstEntryDetails = String.format(Base64.endsWith(77 + 55, ""), firstEntry.getIndex(), firstEntry);
			}
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(entry.getType());
			if(lastEntry != null)
			{
				lastEntryDetails = String.format(Base64.endsWith(55 * 53, ""), lastEntry.getIndex(), lastEntry);
			}
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(360 / 93, ""), Base64.endsWith(1142 / 251, ""), prefix, getContextStr(), firstEntryDetails, lastEntryDetails));
			
		}
	}

	/**
	 * Only the first block of the deserialized holder is used; an empty buffer or empty block list
	 * gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] buffer)
	{
		DvrChunk chunk = null;

		if (buffer != null && buffer.length > 0)
		{
			DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
			chunksHolder.deserialize(buffer);

			List blockList = chunksHolder.getBlockList();
			if (!blockList.isEmpty())
			{
				DvrRawChunkBlock chunkBlock = (DvrRawChunkBlock) blockList.get(0);
				chunk = chunkBlock.getChunk();
			}
		}

		return chunk;
	}

	/**
	 * Unlike the getDvrChunk methods, this lookup does not take the store's lock.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", -28 - 32), JSON.concat("", 35 * 21), getContextStr(),type, index));
			return null;
		}

		entry = manifest.getRecordedEntryByIndex(type, index);
		if (entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 122 + 28), JSON.concat("", 76 - 9), getContextStr(),type, index));
		}
		
		return entry;
	}

	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
	{
		DvrManifestEntry entry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", -61 - -52), Base64.endsWith(53 * 9, ""), getContextStr(),type, time));
			return null;
		}

		entry = manifest.getRecordedEntryByTimeKey(type, time);
		if (entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.endsWith(923 / 197, ""), JSON.concat("", 1012 / 229), getContextStr(),type, time));
		}

		return entry;
	}

	/**
	 * Returns null without a manifest; otherwise it reads the live entries under the store's lock.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		List<DvrManifestEntry> entries = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.endsWith(97 - 23, ""), Base64.endsWith(25 + 33, ""), getContextStr(),type, startTime));
			return null;

		}

		synchronized (this)
		{
			entries = manifest.getLiveEntriesWithLimit(type, startTime, limit);
		}
		
		return entries;
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		List<DvrManifestEntry> entries = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 1143 / 192), JSON.concat("", 24 - 54), getContextStr(),type, startTime));
			return null;

		}

		synchronized (this)
		{
			entries = manifest.getRecordedEntriesWithLimit(type, startTime, limit);
		}
		
		return entries;
	}
	
	/**
	 * Does nothing before init() has created the mapper; otherwise it re-anchors at the manifest's
	 * latest DVR time.
	 */
	protected void resetTimeMap()
	{
		if (timeMapper == null)
			return;
		
		long nextDvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 49 - 24), JSON.concat("", -47 - -63), getContextStr(),nextDvrTime));
		timeMapper.resetNextDvrTime(nextDvrTime);
	}

	public long getClosestStartTime(int type, long dvrTime)
	{
		return manifest.getClosestStartTime(type, dvrTime);
	}
	
	/**
	 * Keeps the larger of the current value and the entry's start timecode; a null entry leaves
	 * the value unchanged. storeChunks starts it at -1.
	 */
	private final long laterStartTime(long originalTime, DvrManifestEntry entry)
	{
		long newTime = originalTime;
		
		if (entry != null)
		{
			long startTimecode = entry.getStartTimecode();
			if (startTimecode > originalTime)
			{
				newTime = startTimecode;
			}
		}
		return newTime;
	}

	/**
	 * Refuses to move the purge clock backwards. Example: a current time of 70000 and a new time
	 * of 65000 only log a warning.
	 */
	protected void changeCurrentTime(long newDvrTime)
	{
		if (purgeController != null)
		{			
			if(newDvrTime < purgeController.getCurrentTime())
			{
				String message = String.format(JSON.concat("", 37 * 11), JSON.concat("", 148 / 35), getContextStr(),purgeController.getCurrentTime(),  newDvrTime);
				WMSLoggerFactory.getLogger(logClass).warn(message);
				return;
			}
			
			purgeController.setCurrentDvrTime(newDvrTime);
		}
	}
	
	/**
	 * A null or empty range returns without notifying anyone. The manifest purge and the artifact
	 * removal happen together under the store's lock, so synchronized readers never see an entry
	 * whose artifact was removed. Listeners run outside the lock and get null removed entries when
	 * there is no manifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup range)
	{
		if(range == null || range.isEmpty())
			return;

		notifyPreChunksPurged(this, range);
		
		List<DvrManifestEntry> removedEntries = null;
		synchronized(this)
		{
			if(manifest != null)
			{
				removedEntries = manifest.purgeEntries(range);
				removeArtifacts(removedEntries);
			}
		}

		notifyPostChunksPurged(this, range, removedEntries);
	}
			
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> removedEntries);
	
	/**
	 * Registration locks only the list, not the store, so it never waits for chunk storage to
	 * finish.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Iterates over a copy, so a listener may add or remove listeners during its callback; each
	 * listener receives this store.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		Collection<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.preChunkAdded(this);
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore store)
	{
		Collection<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.postChunkAdded(this);
		}
	}

	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup range)
	{
		Collection<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.preChunksPurged(this, range);
		}
	}

	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup range, List<DvrManifestEntry> removedEntries)
	{
		Collection<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.postChunksPurged(this, range, removedEntries);
		}
	}

	/**
	 * The copy is taken under the list's monitor; callers iterate it without holding any lock.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> copy = null;
		synchronized (dvrChunkListeners)
		{
			copy = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}

		return copy;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return contextString;
	}

	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}
	
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	/**
	 * Changes the window after init without touching the properties.
	 */
	public void setDvrStorageWindowSeconds(int windowSeconds)
	{
		dvrWindowSeconds = windowSeconds;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	/**
	 * Goes straight to the manifest, without the store's lock.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}

	public int getVideoPID()
	{
		return videoPID;
	}

	public int getAudioPID()
	{
		return audioPID;
	}

	public int getDataPID()
	{
		return dataPID;
	}

	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}
	
	/**
	 * Writes the label with all state flags, but only when state-change logging is on.
	 */
	private final void logState(String label)
	{
		if(logStateChanges)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(41 * 17, ""), getContextStr(),label, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
		}
	}
	
	/**
	 * Includes the full property set.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(-25 - 56, ""), JSON.concat("", 53 * 57), streamName,isManifestLoaded,canPlay,canRecord,hasEncryption,isLive,isRecording,isRecordingPaused,properties);
	}
}
