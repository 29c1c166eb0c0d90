/*
 * Cuts a live stream into audio, video and data fragments, keeps a trimmed window of finished
 * fragments, and rebuilds a cached manifest string each time that window changes. Packets enter
 * through internalHandlePacket and go to the packet handler. For each fragment the handler is
 * expected to call startFragment*, then add*MediaPacket, then endFragment*, then
 * setFragment*Header. endFragment reads the pending entry with get, while the header call removes
 * it, so the end call must come first for its duration to reach the stored fragment. Every step
 * also posts a holder to the audio or video repeater list under reapeaterItemsLock. Manifest
 * pieces are cached in fields guarded by ismcXMLLock and read through getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Packetizes a live stream into Smooth Streaming fragments and builds its ISMC manifest.
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Factor from milliseconds to the timecode units used by fragments. In updateISMCXML the
	 * default 24000 ms manifest target becomes 240,000,000 units, and logged durations are divided
	 * by it.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	/**
	 * Evaluates in int as 10000 * 1000 = 10,000,000 units per second, then widens to long.
	 */
	public static final long SECONDSTOSILVERLIGHT = MILLISTOSILVERLIGHT * 1000;
	/**
	 * Long.MAX_VALUE / 10,000,000 = 922,337,203,685, the largest whole-second count that can be
	 * multiplied by SECONDSTOSILVERLIGHT without overflowing a long.
	 */
	public static final long MAXTIMECODE_BIGINTEGER = Long.MAX_VALUE / SECONDSTOSILVERLIGHT;
	 
 	//Keep video fragments.
 	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
    //Keep audio fragments.
 	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
    //Keep current video pending fragments.
    protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
    //Keep current audio pending fragments.
    protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	//Contains XML data that describes stream
	protected String xmlISMC = JSON.concat("", 41 + 88);
	
	/**
	 * Header part of the last rebuilt manifest. Like the other cached xml* strings, it is
	 * rewritten only inside the single ismcXMLLock block at the end of updateISMCXML.
	 */
	protected String xmlSmoothStreamingMedia = "";

	/**
	 * True only when the last rebuild found at least one video fragment; the three strings below
	 * hold that rebuild's video parts.
	 */
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	/**
	 * Audio counterpart of the video cache fields. The samples string is empty when the last
	 * rebuild saw no audio fragments.
	 */
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio  = "";
	protected String xmlQualityLevelAudio  = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";
	
	/**
	 * Set by updateISMCXML from whether the protection buffer has content; that buffer is filled
	 * only when key info is present.
	 */
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	//Guards the cached manifest strings.
	protected Object ismcXMLLock = new Object();
	//Packet handler
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
    /**
     * Written into the manifest header. Init can replace it from a stream property.
     */
    protected int readAheadSize = 2;
	//Smooth Streaming manifest major version.
	protected int smoothStreamingMediaMajorVersion = 2;
	//Smooth Streaming manifest minor version. 
	protected int smoothStreamingMediaMinorVersion = 1;
	//Target duration of all buffered fragments in milliseconds.
	protected int smoothBufferTargetDuration = 50000;
	//Minimal video fragment duration.
	protected int smoothMinimumVideoFragmentDuration = 0;
	//Minimal fragments to be included in the SmoothBufferTargetDuration.
	protected int smoothBufferMinFragmentCount = 4;
	//Target duration of the manifest in milliseconds.
	protected int smoothManifestTargetDuration = 24000;
	//Minimal fragments to be included in the manifest. 
	protected int smoothManifestMinFragmentCount = 4;
	//Target duration of the repeater lists in milliseconds.
	protected int smoothRepeaterTargetDuration = 24000;
	//Minimal fragments to be included in the SmoothRepeaterTargetDuration.
	protected int smoothRepeaterMinFragmentCount = 4;
	/**
	 * Read from properties in init. The two-argument getVideoPacket passes its own value of 0
	 * instead of this field.
	 */
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	/**
	 * Per-type counters that give each new pending fragment an id starting at 0. Neither
	 * clearFragment* nor internalResetStream resets them, so ids keep rising across resets.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * A negative value turns off per-fragment info logs and 0 logs every fragment. A positive N
	 * logs ids 0 through N, so the default 10 logs eleven fragments.
	 */
	protected int maxChunkLogCount = 10;
	/**
	 * Loaded in init along with alignAudioWithVideo; neither is read by the code here.
	 */
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;
	//Used to sync repeater.
	protected Object reapeaterItemsLock = new Object();
	//Version of repeater.
	protected long repeaterSeq = 0;
	//List of repeater items for audio.
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	//List of repeater items for video.
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	/**
	 * Shares ismcXMLLock, so data track changes are serialized with the cached manifest fields.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	/**
	 * Key info and its two encryptors change together under reapeaterItemsLock in
	 * setPlayReadKeyInfo. They are null when no complete key info was resolved.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Application context string followed directly by the stream name. Init hands it to all three
	 * fragment collections.
	 */
	protected String contextStr = "";
	/**
	 * Looked up once in init. It is used only to replace the video FourCC in the manifest.
	 */
	protected IHTTPStreamerApplicationContext appContext = null;
    /**
     * Data fragments bypass the pending stage; addDataFragment stores them directly with ids from
     * nextFragmentIdData.
     */
    protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	/**
	 * True when the last rebuild had data fragments; the data track block was then appended to the
	 * manifest.
	 */
	protected boolean xmlIsLiveData = false;
	/**
	 * Both values are read first from stream properties and then from application properties, so
	 * the application setting wins.
	 */
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	/**
	 * Set from outside; both stay null unless a setter is called. updateISMCXML skips the data
	 * track block while dataTrackHandler is null.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	/**
	 * Empty unless one of the random-name options is on. Init then fills it with a fixed part plus
	 * 8 random characters, and it is added to the stream index names.
	 */
	private String randomSuffix = "";
	/**
	 * In milliseconds, default 0. It is scaled by MILLISTOSILVERLIGHT when written into the
	 * manifest header.
	 */
	private long dvrWindowDuration = 0;

    /**
     * Exposes the lock behind the cached manifest fields, so a caller can hold it across several
     * getter calls and read parts from the same rebuild.
     */
    public Object getManifestLock() {
    		return ismcXMLLock;
    }
    
	/**
	 * Both repeater lists get reapeaterItemsLock, so their internal changes and this class's
	 * sequence counter use one monitor.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock,8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock,9);
	}	
	
	/**
	 * Reads each setting by key from stream properties, and for some keys then from application
	 * properties; a later read overrides an earlier one. It copies the buffer and manifest limits
	 * into the three fragment collections, then resolves the key info. The packet handler is
	 * initialised last, after all fields hold their final values.
	 */
	@Override
	public void init(String streamName, String packetizerName,IApplicationInstance appInstance,LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, packetizerName, appInstance, packetizerItem);
		// Requested with true as the second argument; the result may still be null, which
		// updateISMCXML checks before use.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.concat("", 25 * 37), true);
		contextStr = appInstance.getContextStr()+""+streamName;
		
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
        // Each getProperty call gets the current field as its default, so a missing key keeps the
        // value set in the declaration.
        readAheadSize = props.getPropertyInt(JSON.concat("", -5 - -47), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.endsWith(1047 / 175, ""),smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.endsWith(17 * 13, ""),smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(JSON.concat("", 39 * 27),smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.endsWith(-6 - 39, ""),smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(JSON.concat("", 894 / 185),smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.endsWith(65 + 82, ""),smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.concat("", 270 / 41),smoothRepeaterMinFragmentCount);

		dvrWindowDuration = props.getPropertyLong(Base64.endsWith(705 / 109, ""), dvrWindowDuration);
		
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.endsWith(10 - -56, ""),smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.endsWith(11 * 23, ""),smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.endsWith(314 / 61, ""),smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(Base64.endsWith(57 * 45, ""),alignAudioWithVideo);
		// The same field is read under two keys in turn. When both are present the second read
		// wins; packetSortTime below works the same way.
		maxChunkLogCount = props.getPropertyInt(JSON.concat("", 59 - 29), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.endsWith(2 - -27, ""), maxChunkLogCount);
		packetSortTime = props.getPropertyInt(JSON.concat("", 112 - 37), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.concat("", 114 - 106), packetSortTime);
		
		enableDataEvents = props.getPropertyBoolean(Base64.endsWith(21 * 15, ""), enableDataEvents);
		// Application-level value read after the stream-level one, so it overrides it.
		enableDataEvents = appProps.getPropertyBoolean(Base64.endsWith(3 - 7, ""), enableDataEvents);
		
		dataEventFrequency = props.getPropertyInt(Base64.endsWith(16 + 110, ""), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(JSON.concat("", 800 / 136), dataEventFrequency);
		
		//Sync parameters for video fragment collection.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		// Only these fragment collections receive the buffer and manifest limits. The repeater
		// target duration and minimum count are passed to trim on each call instead.
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		//Sync parameter for audio fragment collection.
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		//Setup versions
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.endsWith(159 / 39, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.endsWith(100 + 32, ""), smoothStreamingMediaMinorVersion);
		// The application-level version values are read after the stream-level ones and override
		// them.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.endsWith(-55 - -19, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.endsWith(629 / 159, ""), smoothStreamingMediaMinorVersion);
		
		// Four keys are checked in order, each using the result so far as its default, so the last
		// key that is present decides.
		boolean randomIsml = props.getPropertyBoolean(Base64.endsWith(-3 - -4, ""),false);
		randomIsml = appProps.getPropertyBoolean(JSON.concat("", 73 - 19),randomIsml);
		randomIsml = props.getPropertyBoolean(JSON.concat("", 1119 / 246),randomIsml);
		randomIsml = appProps.getPropertyBoolean(JSON.concat("", 55 + 120),randomIsml);
		if (randomIsml) {
			randomSuffix = JSON.concat("", 116 + 115)+HTTPStreamerUtils.getRandomString(8)+"";
		}
		
		// The lookup may return null. An empty key info is then created so the module hook below
		// always gets an object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance,streamName);
		if (keyInfo == null) {
			keyInfo = new PlayReadyKeyInfo();
		}
		// Modules may fill or change keyInfo here. Whatever is incomplete after this call is
		// dropped, which leaves encryption and the protection block off.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance,streamName, keyInfo);
		
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		if (keyInfo != null) {
			setPlayReadKeyInfo(keyInfo);
		}
		
		// Runs after every field above is set, so the handler starts with the final configuration.
		packetHandler.init(this);
	}
	
	/**
	 * Replaces the key info under reapeaterItemsLock and builds a fresh encryptor for audio and
	 * one for video from it. A null argument clears both encryptors, and logging happens only when
	 * a key is set, after the lock is released.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
			if (playReadyKeyInfo != null) {
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);

				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else {
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		
		if (keyInfo != null) {
			int algorithmId = keyInfo.getAlgorithmId();
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("", 57 - 34)+contextStr+JSON.concat("", 1482 / 215)+PlayReadyUtils.algorithmIdToString(algorithmId)+Base64.endsWith(-23 - 41, "")+keyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Uses the same lock as the setter, so it never sees the key info while the encryptors are
	 * half replaced.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo() {
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	//Start the packet handler on the stream.
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	//Reset the packet handler and clear audio and video fragments.
	public void internalResetStream(IMediaStream stream)
	{
		// Swaps in a new packet handler so no state from the old one carries over. It then clears
		// audio and video, and each clear posts a type 5 holder to its repeater list. Data
		// fragments are left as they are.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("", 31 * 23) + stream.getContextStr() + "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// One timestamp is taken and used both to mark activity and to pass to the packet handler.
		long ptNow = System.currentTimeMillis();
		touch(ptNow);
		packetHandler.handlePacket(ptNow,stream, packet);
	}
	
	//
	//Repeater
	//
	
	//Return last sequence.
	public long getRepeaterAudioLastSeqence()
	{
		// Per-list sequence of the audio repeater list, unlike getRepeaterLastSeqence, which
		// returns the counter shared by both lists.
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	//Return items for sequence.
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items,long requested_seq)
	{
		repeaterListAudio.getRepeaterItems(items,requested_seq);
	}

	//Return last sequence.
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	//Return current sequence of repeater.
	public long getRepeaterLastSeqence()
	{
		// repeaterSeq grows by one for every holder added to either list, so it changes whenever
		// audio or video repeater state changes.
		long ret = -1;
		synchronized (reapeaterItemsLock)
		{
			ret = repeaterSeq;
		}
		return ret;
	}

	
	//Return items for sequence.
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items,long requested_seq)
	{
		repeaterListVideo.getRepeaterItems(items,requested_seq);
	}

	/**
	 * Appends the holder and bumps the shared sequence under one lock, so readers never see one
	 * without the other. Only end-of-fragment holders pass doTrim true. Trimming then uses the
	 * smaller last start timecode of audio and video, or -1 when neither has fragments.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder,boolean doTrim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (doTrim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}

	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder,boolean doTrim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (doTrim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}

	/**
	 * Turns a pending fragment into a stored one: stop = start + duration, for example 20,000,000
	 * + 20,000,000 = 40,000,000. Its bytes are the header followed by each frame's fragment list
	 * in arrival order. The raw List cast treats every frame as an IMP4MediaPacket.
	 * minLastStartTimecode is computed by the caller before this fragment is added.
	 */
	private final void addFragment(SmoothStreamingFragments fragments,SmoothStreamingPendingFragment inputFragment,SmoothStreamingFragmentHeader fragmentHeader, long minLastStartTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(inputFragment.startTime);
		fragment.setStopTimecode(inputFragment.startTime+(inputFragment.duration));
		fragment.setMediaInfoAudio(inputFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(inputFragment.mediaInfoVideo);
		fragment.setDuration(inputFragment.duration);
		
		PacketFragmentList fragmentBytes = fragment.getFragmentList();
		fragmentBytes.addPacketFragment(fragmentHeader.getHeaderData());
		
		for (IMP4MediaPacket mdatItem : (List<IMP4MediaPacket>) (List) inputFragment.frames)
		{
			fragmentBytes.addPacketFragments(mdatItem.getFragmentList());
		}
		
		fragments.addFragment(fragment.getStartTimecode(),fragment);
		//Delete old fragments.
		fragments.trim(minLastStartTimecode);
		//Update list of chunks.		
		updateISMCXML();
	}
	
	/**
	 * Empties both pending and stored audio before rebuilding, so the next manifest leaves out
	 * audio. The type 5 holder that follows is posted without trimming.
	 */
	public void clearFragmentAudio() 
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterHolder(repeaterHolder,false);			
	}

	/**
	 * Pending fragments are keyed by start timecode. A second start with the same timecode
	 * replaces the earlier entry in the map, but that entry's id has already been used.
	 */
	public void startFragmentAudio(long timecode) 
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(timecode),pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(timecode);
		addAudioRepeaterHolder(repeaterHolder,false);			
	}

	/**
	 * The timecode is the fragment's start key, not the packet's own time. A packet for an unknown
	 * start is logged and dropped, with no repeater holder posted.
	 */
	public void addFragmentAudioMediaPacket(long timecode,SmoothStreamingMediaPacket mediaPacket) 
	{
		if (mediaPacket == null) {
			return;
		}
		
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
		if (pendingFragment != null) {
			pendingFragment.frames.add(mediaPacket);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(2);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setMediaPacket(mediaPacket);
			addAudioRepeaterHolder(repeaterHolder,false);			
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(933 / 148, "") +getContextStr()+JSON.concat("", 5 - 3)+timecode);
	}
	
	/**
	 * Treats zero or negative values as meaning no fragments. With audio at 30,000,000 and video
	 * at 29,800,000 it returns 29,800,000. With only audio it returns 30,000,000, and with neither
	 * it returns -1.
	 */
	private final long getMinLastStartTimecode()
	{
		long audioLastStartTimecode = audioFragments.getLastStartTimecode();
		long videoLastStartTimecode = videoFragments.getLastStartTimecode();
		
		if (audioLastStartTimecode>0 && videoLastStartTimecode>0)
			return Math.min(audioLastStartTimecode,videoLastStartTimecode);
		else if (audioLastStartTimecode>0)
			return audioLastStartTimecode;
		else if (videoLastStartTimecode>0)
			return videoLastStartTimecode;

		return -1;
	}
	
	/**
	 * Removes the pending entry, so this is the last step for a fragment; later end or packet
	 * calls for the same start only log warnings. The fragment is stored, and therefore reaches
	 * the manifest, with whatever duration endFragmentAudio set before this call.
	 */
	public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader fragmentHeader,SmoothStreamingMediaInfoAudio mediaInfoAudio) 
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			
			addFragment(audioFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterHolder(repeaterHolder,false);
			
			// Negative disables the log, 0 logs every fragment, and otherwise only ids up to the
			// limit are logged. The duration is divided by MILLISTOSILVERLIGHT, so 20,000,000 is
			// logged as 2000 ms.
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith(426 / 93, "")+getContextStr()+Base64.endsWith(63 * 29, "")+pendingFragment.fragmentId+Base64.endsWith(455 / 115, "")+pendingFragment.frames.size()+Base64.endsWith(115 - 58, "")+pendingFragment.duration/MILLISTOSILVERLIGHT);
		}
	}

	/**
	 * The duration argument is the fragment's end timecode. The method adds up the gaps between
	 * consecutive frame timecodes plus the gap from the last frame to that end. A negative gap is
	 * replaced by the last non-negative gap. For frames 1000, 1200, 1400 and end 900 the gaps are
	 * 200 and 200, and 900 - 1400 becomes 200, giving 600.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long duration)
	{
		long lastTimecode = -1;
		long newDuration = 0;
		long lastFrameDuration = 0;
		// calculate the final duration of the pending fragment
		for (IMP4MediaPacket mediaPacket: (List<IMP4MediaPacket>) (List) pendingFragment.frames)
		{
			long timecode = mediaPacket.getTimecode();
			if (lastTimecode >= 0)
			{
				long frameDuration = timecode - lastTimecode;
				if (frameDuration < 0)
					frameDuration = lastFrameDuration;
				else
					lastFrameDuration = frameDuration;
				newDuration += frameDuration;
			}
			lastTimecode = timecode;
		}
		// Skipped when there are no frames, so an empty fragment gets 0. The gap from the fragment
		// start to its first frame is never counted.
		if (lastTimecode >= 0)
		{
			long frameDuration = duration - lastTimecode;
			if (frameDuration < 0)
				frameDuration = lastFrameDuration;
			newDuration += frameDuration;
		}

		return newDuration;
	}
	
	/**
	 * The second argument is the end timecode; for example, start 10,000,000 and end 30,000,000
	 * give a duration of 20,000,000. The type 4 holder is the only audio holder posted with doTrim
	 * true, so the audio repeater list is trimmed once per finished fragment.
	 */
	public void endFragmentAudio(long startTimecode, long duration) 
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = duration - startTimecode;
			// a negative duration means non-monotonic timecodes, so recalculate it from the packets
			if (pendingFragment.duration < 0) {
				pendingFragment.duration = recalculateDuration(pendingFragment, duration);
			}
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(duration);
			addAudioRepeaterHolder(repeaterHolder,true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(7 * 47, "")+getContextStr()+Base64.endsWith(902 / 249, "")+startTimecode);
	}

	
	/**
	 * Video counterpart of clearFragmentAudio. It posts a type 5 holder with type 9 instead of 8.
	 */
	public void clearFragmentVideo() 
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		addVideoRepeaterHolder(repeaterHolder,false);			
	}

	/**
	 * As with audio, ids come from a counter that is never reset, and a repeated start timecode
	 * overwrites the earlier pending entry.
	 */
	public void startFragmentVideo(long timecode) 
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(timecode),pendingFragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(timecode);
		addVideoRepeaterHolder(repeaterHolder,false);			
	}

	/**
	 * Packets for a start timecode with no pending fragment are logged and dropped.
	 */
	public void addFragmentVideoMediaPacket(long timecode,SmoothStreamingMediaPacket mediaPacket) 
	{
		if (mediaPacket == null)
			return;
		
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
		if (pendingFragment != null) {
			pendingFragment.frames.add(mediaPacket);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(2);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setMediaPacket(mediaPacket);
			addVideoRepeaterHolder(repeaterHolder,false);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(24 - 19, "")+getContextStr()+JSON.concat("", 54 - 56)+timecode);
	}
	
	/**
	 * Removes the pending entry and stores the fragment with the duration set by endFragmentVideo,
	 * so that call must come first.
	 */
	public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader fragmentHeader,SmoothStreamingMediaInfoVideo mediaInfoVideo) 
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			
			addFragment(videoFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(timecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterHolder(repeaterHolder,false);
			
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("", 85 + 37)+getContextStr()+JSON.concat("", 19 * 57)+pendingFragment.fragmentId+Base64.endsWith(498 / 81, "")+pendingFragment.frames.size()+Base64.endsWith(60 - -51, "")+pendingFragment.duration/MILLISTOSILVERLIGHT);
		}
		
	}

	/**
	 * Computes duration as end minus start, falling back to recalculateDuration when that is
	 * negative. The end holder trims the video repeater list.
	 */
	public void endFragmentVideo(long startTimecode, long duration) 
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = duration - startTimecode;
			// a negative duration means non-monotonic timecodes, so recalculate it from the packets
			if (pendingFragment.duration < 0) {
				pendingFragment.duration = recalculateDuration(pendingFragment, duration);
			}
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(duration);
			addVideoRepeaterHolder(repeaterHolder,true);
		}		
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(27 + 108, "")+getContextStr()+Base64.endsWith(-36 - 50, "")+startTimecode);
	}


	//Update ISMC xml manifest and fragments list for audio, video and data fragments
	public void updateISMCXML()
	{
		// Builds all parts in local variables outside any lock and takes ismcXMLLock only to
		// assemble and publish them. Any exception is logged and printed, and the cached strings
		// then keep their previous values.
		try
		{
			String mediaHeader = "";
			//Stream index for video.
			String streamIndexVideo = "";
			//Quality for video.
			String qualityLevelVideo = "";
			//Chunks for video.
			StringBuffer chunkBufferVideo = new StringBuffer();
			//Stream index for audio.
			String streamIndexAudio = "";
			//Quality for audio.
			String qualityLevelAudio = "";
			//Chunks for audio.
			StringBuffer chunkBufferAudio = new StringBuffer();
			StringBuffer chunkBufferData = new StringBuffer();
			
			//Build XML for protection contents
			StringBuffer protectionBuffer = new StringBuffer();

			// The sizes are read once at this point; later changes to the collections are not seen
			// by the count checks below.
			int audioFragmentsCount = 0;
			int videoFragmentsCount = 0;
			int dataFragmentsCount = 0;
			
			videoFragmentsCount = videoFragments.size();
			audioFragmentsCount = audioFragments.size();
			dataFragmentsCount = dataFragments.size();
			
			//Exit if no fragments.
			if (videoFragmentsCount == 0 && audioFragmentsCount == 0 && dataFragmentsCount == 0)
				return;
			
			// Reached only when at least one collection has fragments. When all are empty the
			// method returned above without touching the cache, so earlier manifest text stays
			// readable. Each array is used as [0] start and [1] stop, and [2] is compared with the
			// window; null means the track is left out of the window calculation.
			long audioStartTime[] = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
			long videoStartTime[] = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
			
			// Computed in int before widening, so it stays exact up to a 214,748 ms target. The
			// default 24000 gives 240,000,000, which grows to either track's [2] value when that
			// is larger.
			long windowTS = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
			if (audioStartTime != null)
				windowTS = Math.max(windowTS, audioStartTime[2]);
			if (videoStartTime != null)
				windowTS = Math.max(windowTS, videoStartTime[2]);

			long videoStartActual = -1;
			long videoStopActual = -1;
			//Use video if we have no audio
			if (audioStartTime == null && videoStartTime != null)
			{
				videoStopActual = videoStartTime[1];
				videoStartActual = videoStopActual - windowTS;
				if (videoStartActual < 0)
				{
					videoStartActual = 0;
					videoStopActual = videoStartActual + windowTS;
				}
			}
			//Use audio if we have no video
			else if (audioStartTime != null && videoStartTime == null)
			{
				// Audio only: the same rule is applied to the audio range, and the result still
				// goes into the video-named window variables that all tracks use.
				videoStopActual = audioStartTime[1];
				videoStartActual = videoStopActual - windowTS;
				if (videoStartActual < 0)
				{
					videoStartActual = 0;
					videoStopActual = videoStartActual +windowTS;
				}
			}
			//Is both audio and video has fragments
			else if (audioStartTime != null && videoStartTime != null)
			{
				//Find start time that is between the window and fill that in videoStart/videoStop
				long actualStart = Math.max(audioStartTime[0], videoStartTime[0]);
				// The overlap of the two tracks runs from the later start to the earlier stop.
				long actualStop = Math.min(audioStartTime[1], videoStartTime[1]);
				
				//Use time range of different audio and video stream to find start/stop of a window
				long actualDuration = actualStop - actualStart;
				// When the overlap is at least as long as the window, the window is the last
				// windowTS of the overlap.
				if (actualDuration >= windowTS)
				{
					videoStartActual = actualStop - windowTS;
					videoStopActual = actualStop;
				
					if (videoStartActual < 0)
					{
						videoStartActual = 0;
						videoStopActual = videoStartActual + windowTS;
					}
				}
				else if (actualDuration >0 )
				{
					// For a short overlap the window starts at the overlap start and slides back
					// if it passes the later stop. With audio 0 to 200,000,000, video 10,000,000
					// to 220,000,000 and a 240,000,000 window, the stop is capped at 220,000,000.
					// The start of -20,000,000 is then clamped, giving 0 to 240,000,000.
					videoStartActual = actualStart;
					videoStopActual = videoStartActual + windowTS;
					
					long actualMaxStopTime = Math.max(audioStartTime[1], videoStartTime[1]);
					if (videoStopActual > actualMaxStopTime)
					{
						videoStopActual = actualMaxStopTime;
						videoStartActual = videoStopActual - windowTS;
						if (videoStartActual < 0)
						{
							videoStartActual = 0;
							videoStopActual = videoStartActual + windowTS;
						}
					}
				}
				else
				{
					// With no overlap, the window ends at the later of the two stops and reaches
					// back windowTS, clamped at 0.
					long actualMaxStopTime = Math.max(audioStartTime[1], videoStartTime[1]); 
					videoStopActual = actualMaxStopTime;
					videoStartActual = videoStopActual - windowTS;
					if (videoStartActual < 0)
					{
						videoStartActual = 0;
						videoStopActual = videoStartActual + windowTS;
					}
				}
				
			}
			// Combines the major and minor version, readAheadSize and the DVR window converted
			// from milliseconds; 60000 ms becomes 600,000,000.
			mediaHeader = Base64.endsWith(47 - -59, "")
			+smoothStreamingMediaMajorVersion+Base64.endsWith(21 - -47, "")
			+smoothStreamingMediaMinorVersion+JSON.concat("", 807 / 116)
			+readAheadSize+JSON.concat("", 37 * 49)+(dvrWindowDuration*MILLISTOSILVERLIGHT)
			+JSON.concat("", 49 * 63)+"\n";

			// The audio lock is held while reading media info and time info, so both come from the
			// same state of the collection.
			if (audioFragmentsCount > 0)
			{
				//Get the latest information about media
				synchronized (audioFragments.getLock())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

					streamIndexAudio = JSON.concat("", 1039 / 229)+randomSuffix+JSON.concat("", 55 + 79)
						+JSON.concat("", 29 * 33)+Base64.endsWith(7 - 27, "")
						+Base64.endsWith(47 * 61, "")+JSON.concat("", 693 / 181)+"\n";
					
					String audioTagCodecPrivate = "";
					// Codec private data is hex encoded and added only when present.
					if (mediaInfoAudio.getAudioWaveFormatEx() != null) {
						audioTagCodecPrivate = Base64.endsWith(-37 - 47, "")+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";
					}
					String audioFourCC = mediaInfoAudio.getAudioFourCC();
					//Quality level for audio.
					qualityLevelAudio = JSON.concat("", 23 * 63)
						+audioFourCC+JSON.concat("", -53 + 75)
						+mediaInfoAudio.getAudioSamplingRate()+Base64.endsWith(5 - -37, "")
						+mediaInfoAudio.getAudioChannels()+JSON.concat("", 82 - 51)
						+mediaInfoAudio.getAudioBitsPerSample()+JSON.concat("", 90 + 102)
						+mediaInfoAudio.getAudioPacketSize()+JSON.concat("", 1191 / 199)
						+mediaInfoAudio.getAudioTag()+""+audioTagCodecPrivate 
						+Base64.endsWith(-52 - 5, "")+"\n";
					
					// Returns [start, stop] pairs inside the window, subject to the minimum
					// fragment count.
					List<long[]> fragmentTimeInfo = audioFragments.getTimeInfo(videoStartActual,videoStopActual,smoothManifestMinFragmentCount);
					
					int chunksCounter = 0;
					for (long[] fragmentTimeInfoItem : fragmentTimeInfo)
				    {
						String countValue = "";
						chunksCounter++;
			    		// Only the last pair writes a duration, stop minus start; [200,000,000,
			    		// 220,000,000] gives 20,000,000.
			    		if (chunksCounter == fragmentTimeInfo.size())
			    		{
			    			//Only the last chunk carries its duration.
			    			countValue = Base64.endsWith(29 - 23, "")+(fragmentTimeInfoItem[1]-fragmentTimeInfoItem[0])+"";
			    		}

			    		chunkBufferAudio.append(JSON.concat("", 27 * 43)
			    			+fragmentTimeInfoItem[0]+""
			    			+countValue+Base64.endsWith(1006 / 201, "")+"\n");
				    }
				}
			}

			if (videoFragmentsCount > 0)
			{
				//Get the latest information about media
				synchronized (videoFragments.getLock())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
					streamIndexVideo = Base64.endsWith(49 - 38, "")
						+mediaInfoVideo.getVideoWidth()+Base64.endsWith(1534 / 239, "")
						+mediaInfoVideo.getVideoHeight()+Base64.endsWith(9 + 114, "")
						+mediaInfoVideo.getDisplayWidth()+JSON.concat("", 61 + 7)
						+mediaInfoVideo.getDisplayHeight()
						+JSON.concat("", 35 * 55)+randomSuffix+Base64.endsWith(41 * 21, "")
						+Base64.endsWith(-21 - 56, "")+Base64.endsWith(46 - 7, "")
						+JSON.concat("", 7 + 35)+JSON.concat("", -43 - 9)+"\n";
					
					String videoTagCodecPrivate = "";
					if (mediaInfoVideo.getVideoCodecPrivateData() != null) {
						videoTagCodecPrivate = Base64.endsWith(-54 - -19, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
					}
					
					String videoFourCC = mediaInfoVideo.getVideoFourCC();
					// When an application context exists and the FourCC equals one fixed value,
					// the context's codec id replaces it. The cast requires that context to be the
					// smooth streamer type.
					if (appContext != null && Base64.endsWith(5 * 13, "").equals(videoFourCC)){
						videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					}
	
					qualityLevelVideo = Base64.endsWith(49 + 65, "")
						+videoFourCC+Base64.endsWith(79 + 103, "")
						+mediaInfoVideo.getVideoWidth()+JSON.concat("", 381 / 82)
						+mediaInfoVideo.getVideoHeight()+""
						+videoTagCodecPrivate
						+JSON.concat("", 93 + 125)+"\n";

					// Video chunks use the same window as audio, so both tracks list fragments
					// over matching time ranges.
					List<long[]> fragmentTimeInfo = videoFragments.getTimeInfo(videoStartActual,videoStopActual,smoothManifestMinFragmentCount);
					int chunksCounter = 0;
					for (long[] fragmentTimeInfoItem : fragmentTimeInfo)
				    {
						String countValue = "";
						chunksCounter++;
			    		if (chunksCounter == fragmentTimeInfo.size())
			    		{
			    			//Only the last chunk carries its duration.
			    			countValue = JSON.concat("", 897 / 148)+(fragmentTimeInfoItem[1]-fragmentTimeInfoItem[0])+"";
			    		}			    		
			    		chunkBufferVideo.append(Base64.endsWith(63 + 104, "")
			    			+fragmentTimeInfoItem[0]+""
			    			+countValue+Base64.endsWith(1044 / 177, "")+"\n");
				    }
				}
			}
			
			if (dataFragmentsCount > 0)
			{
				// Data chunks use the same window, and nothing is appended while dataTrackHandler
				// is null.
				appendDataTrackInfo(chunkBufferData, videoStartActual, videoStopActual, dataTrackHandler);
			}

			// Read without a lock; setPlayReadKeyInfo may replace it concurrently. Missing header
			// bytes leave the key text empty.
			if (playReadyKeyInfo != null) {
				String key = "";
				byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
				if (protectionHeaderBytes != null)
				{
					key = Base64.encodeBytes(protectionHeaderBytes,8);
				}

				protectionBuffer.append(Base64.endsWith(-23 - -50, ""));
				protectionBuffer.append(JSON.concat("", -30 - -7)+key+JSON.concat("", 224 / 65)+"\n");
				protectionBuffer.append(Base64.endsWith(29 * 3, ""));

			}
			
			StringBuffer strBuff = new StringBuffer();
			// Every cached field is assigned inside this one block, so getters holding the lock
			// see parts from a single rebuild.
			synchronized (ismcXMLLock)
			{
				strBuff.append(Base64.endsWith(-24 - -50, ""));
				strBuff.append(mediaHeader);
				xmlSmoothStreamingMedia = mediaHeader.toString();
				xmlIsAudio = audioFragmentsCount > 0;
				if (xmlIsAudio)
				{
					strBuff.append(streamIndexAudio);
					strBuff.append(qualityLevelAudio);
					strBuff.append(chunkBufferAudio);
					strBuff.append(JSON.concat("", 1161 / 168));
				}
				xmlIsVideo = videoFragmentsCount > 0;
				if (xmlIsVideo)
				{
					// One substring is removed from the video stream index before it goes into the
					// full manifest, while xmlStreamIndexVideo below keeps the unedited text.
					strBuff.append(streamIndexVideo.toString().replace(Base64.endsWith(496 / 118, ""), ""));
					strBuff.append(qualityLevelVideo);
					strBuff.append(chunkBufferVideo);
					strBuff.append(Base64.endsWith(610 / 153, ""));
				}
				xmlStreamIndexVideo = streamIndexVideo.toString();
				xmlQualityLevelVideo = qualityLevelVideo.toString();
				xmlSamplesVideo = chunkBufferVideo.toString();
				
				xmlStreamIndexAudio = streamIndexAudio.toString();
				xmlQualityLevelAudio = qualityLevelAudio.toString();
				xmlSamplesAudio = chunkBufferAudio.toString();
				
				xmlIsLiveData = dataFragmentsCount > 0;
				if (xmlIsLiveData)
				{
					strBuff.append(chunkBufferData);
				}
				
				xmlIsProtection = protectionBuffer.length() > 0;
				if (xmlIsProtection) {
					strBuff.append(protectionBuffer);
				}
				xmlProtection = protectionBuffer.toString();
				
				strBuff.append(Base64.endsWith(114 - 41, ""));
				// The full manifest is assigned last, after its parts are cached.
				xmlISMC = strBuff.toString();
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.concat("", 7 * 3)+e.toString());
			e.printStackTrace();
		}
		
	}
	//Return video bitrate.
	public int getVideoBitrate()
	{
		// Returns 0 when no video media info has been recorded yet.
		int ret = 0;
		synchronized (videoFragments.getLock()) 
		{
			SmoothStreamingMediaInfoVideo videoInfo = videoFragments.getMediaInfoVideo();
			if (videoInfo != null)
				ret = videoInfo.getVideoBitrate();
		}
		return ret;
	}
	//Return audio bitrate.
	public int getAudioBitrate()
	{
		// Returns 0 when no audio media info has been recorded yet.
		int ret = 0;
		synchronized (audioFragments.getLock()) 
		{
			SmoothStreamingMediaInfoAudio audioInfo = audioFragments.getMediaInfoAudio();
			if (audioInfo != null)
				ret = audioInfo.getAudioBitrate();
			
		}
		return ret;
	}
	//Return audio chunk.
	public PacketFragmentList getAudioPacket(long requestedTimecode,boolean doEncrypt) 
	{
		// Lookup is by the fragment's start timecode, the key used in addFragment.
		return audioFragments.getFragmentBytes(requestedTimecode,doEncrypt);
	}
	//Return video chunk.
	public PacketFragmentList getVideoPacket(long requestedTimecode,boolean doEncrypt)
	{
		// Passes a clear size of 0; callers that want the configured size call the three-argument
		// form with it.
		return getVideoPacket(requestedTimecode, doEncrypt, 0);
	}
	/**
	 * The parameter has the same name as the field and hides it inside this method.
	 */
	public PacketFragmentList getVideoPacket(long requestedTimecode,boolean doEncrypt,int smoothPlayReadyH264ClearSize) 
	{
		return videoFragments.getFragmentBytes(requestedTimecode,doEncrypt,smoothPlayReadyH264ClearSize);
	}
	//Return SmoothStreamingMedia part from ism.
	public String getXMLSmoothStreamingMedia()
	{
		// Like each getter below, this copies one cached field under ismcXMLLock. Separate calls
		// can return parts from different rebuilds unless the caller holds getManifestLock across
		// them.
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlSmoothStreamingMedia;
		}
		return ret;
	}
	public boolean isXMLIsVideo()
	{
		boolean ret;
		synchronized(ismcXMLLock) {
			ret = xmlIsVideo;
		}
		return ret;
	}

	public String getXMLStreamIndexVideo()
	{
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlStreamIndexVideo;
		}
		return ret;
	}
	
	public String getXMLQualityLevelVideo()
	{
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlQualityLevelVideo;
		}
		return ret;
	}
	public String getXMLSamplesVideo()
	{
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlSamplesVideo;
		}
		return ret;
	}
	public boolean isXMLIsAudio()
	{
		boolean ret;
		synchronized(ismcXMLLock) {
			ret = xmlIsAudio;
		}
		return ret;
	}
	
	public boolean isXMLIsData()
	{
		boolean ret;
		synchronized(ismcXMLLock) {
			ret = xmlIsData;
		}
		return ret;
	}
	
	public boolean isXMLIsProtection()
	{
		boolean ret;
		synchronized(ismcXMLLock) {
			ret = xmlIsProtection;
		}
		return ret;
	}
	
	public String getXMLStreamIndexAudio()
	{
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlStreamIndexAudio;
		}
		return ret;
	}
	
	public String getXMLQualityLevelAudio()
	{
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlQualityLevelAudio;
		}
		return ret;
	}
	public String getXMLSamplesAudio()
	{
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlSamplesAudio;
		}
		return ret;
	}
	public String getXMLData()
	{
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlData;
		}
		return ret;
	}
	public String getXMLProtection()
	{
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlProtection;
		}
		return ret;
	}
	
	//Return ISMC XMl manifest.
	public String getXMLISMC()
	{
		// Holds its initial value until the first rebuild that finds at least one fragment.
		String ret;
		synchronized(ismcXMLLock) {
			ret = xmlISMC;
		}
		return ret;
	}
	//Return available length of playlist.
	public long getPlaylistDuration() 
	{
		// Takes the longer of the video and audio durations and converts it to milliseconds;
		// 300,000,000 gives 30,000 ms.
		long durationLong = Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / MILLISTOSILVERLIGHT;
		
		return durationLong;
	}

	public boolean testPlaylistDuration(long requestedDuration) 
	{
		long currentDuration = getPlaylistDuration();
		// A requested duration of 0 always passes.
		return requestedDuration == 0 || currentDuration>=requestedDuration;
	}

	public SmoothStreamingDataTracks getDataTracks() {
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	public void setDataHandler(
			IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler) 
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler() {
		return dataTrackHandler;
	}

	public void setDataTrackHandler(
			IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) 
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Unlike the audio and video clears, this posts no repeater holder and leaves pending audio
	 * and video untouched.
	 */
	public void clearFragmentData() 
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments have no frames, so their bytes are the header alone. Trimming uses the
	 * smaller of the audio and video last start timecodes computed before the add.
	 */
	public void addDataFragment(long startTime, long duration,SmoothStreamingFragmentHeader fragmentHeader) 
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData++;
		
		addFragment(dataFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
	}

	/**
	 * Returns with nothing appended when the handler, its track or the track's quality levels are
	 * missing. Otherwise it writes the track line, one line per quality level, the chunk lines and
	 * a closing part. An exception is printed and leaves any partial text in the buffer, and the
	 * caller still adds that text to the manifest.
	 */
	private final void appendDataTrackInfo(StringBuffer chunkBufferData,long videoStart, long videoEnd,IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler == null)
				return;
			SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
			if (dataTrack == null)
				return;
			List<SmoothStreamingDataTrackQualityLevel> dataTrackQualityLevels = dataTrack.getQualityLevels();
			if (CollectionUtils.isEmpty(dataTrackQualityLevels))
				return;

			String eventType = dataTrack.getType();
			if (StringUtils.isEmpty(eventType))
				eventType = Base64.endsWith(23 * 55, "");
			String eventName = dataTrack.getName();
			eventName = StringUtils.isEmpty(eventName) ? "" : String.format(JSON.concat("", 1285 / 242),eventName);
			String eventSubType = dataTrack.getSubType();
			eventSubType = StringUtils.isEmpty(eventSubType) ? "" : String.format(Base64.endsWith(39 - 23, ""), eventSubType);
			String eventLanguage = dataTrack.getLanguage();
			eventLanguage = StringUtils.isEmpty(eventLanguage) ? "" : String.format(JSON.concat("", 1192 / 195), eventLanguage);
			int qualityLevelCount =	dataTrackQualityLevels.size();
			chunkBufferData.append(String.format(Base64.endsWith(-58 - 61, ""),eventType,eventSubType,eventName,eventLanguage,qualityLevelCount));
			chunkBufferData.append("\n");
			chunkBufferData.append(String.format(Base64.endsWith(391 / 77, "")+randomSuffix+JSON.concat("", 54 - -40),Base64.endsWith(17 - -42, ""),Base64.endsWith(51 * 19, "")));
			chunkBufferData.append("\n");
			
			int index = 0;
			// Quality levels are numbered from 0 in list order, and an empty bitrate is replaced
			// by a fixed default.
			for(SmoothStreamingDataTrackQualityLevel qualityLevel : dataTrackQualityLevels)
			{
				String qualityLevelSubType = qualityLevel.getFourCC();
				qualityLevelSubType = StringUtils.isEmpty(qualityLevelSubType) ? "" : String.format(Base64.endsWith(1079 / 249, ""), qualityLevelSubType);
				String bitrate = qualityLevel.getBitrate();
				if (StringUtils.isEmpty(bitrate))
					bitrate = Base64.endsWith(16 - 47, "");
				chunkBufferData.append(String.format(Base64.endsWith(15 + 110, ""),index,bitrate,qualityLevelSubType));
				chunkBufferData.append("\n");
				index++;
			}
			//Samples
			List<long[]> fragmentTimeInfo = dataFragments.getTimeInfo(videoStart,videoEnd,smoothManifestMinFragmentCount);
			int chunksCounter = 0;
			for (long[] fragmentTimeInfoItem : fragmentTimeInfo)
		    {
				String countValue = "";
				chunksCounter++;
	    		if (chunksCounter == fragmentTimeInfo.size())
	    		{
	    			//Only the last chunk carries its duration.
	    			countValue = Base64.endsWith(-35 - -20, "")+(fragmentTimeInfoItem[1]-fragmentTimeInfoItem[0])+"";
	    		}			    		
	    		chunkBufferData.append(JSON.concat("", -6 - 41)
	    			+fragmentTimeInfoItem[0]+""
	    			+countValue+Base64.endsWith(53 * 41, "")+"\n");
		    }
			chunkBufferData.append(Base64.endsWith(55 * 25, ""));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when there is no fragment for the timecode or it has no parts. Otherwise it
	 * returns the buffer of the first part only.
	 */
	public byte[] getDataPacket(long timecode, boolean chunked)
	{
		if (dataFragments == null){
			return null;
		}
		
		PacketFragmentList fragmentList = dataFragments.getFragmentBytes(timecode, chunked);
		if (fragmentList == null){
			return null;
		}
		
		List<IPacketFragment> fragments = fragmentList.getFragments();
		if (CollectionUtils.isEmpty(fragments)){
			return null;
		}
		
		for(IPacketFragment fragment:fragments)
		{
			// Returns on the first iteration, so any later parts of the fragment are never
			// returned.
			return fragment.getBuffer();
		}
		
		return null;
	}
}
