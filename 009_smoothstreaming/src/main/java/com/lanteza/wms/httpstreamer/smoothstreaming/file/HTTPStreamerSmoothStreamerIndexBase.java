/*
 * Builds the Smooth Streaming index for one stream. It registers per-bitrate video and audio
 * entries, opens them, and uses them to produce the client manifest text and to look up media
 * fragments. init stores the session and context, resolves the manifest version numbers and sets
 * up PlayReady encryptors when a complete key is obtained. Entries are added through
 * addVideoEntry/addAudioEntry and then indexFile opens them, drops failures, rekeys them and
 * numbers them. getPlaylistStr and getFragment both read the rekeyed maps, so they rely on
 * indexFile having run first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Abstract, so a subclass supplies the entries. open() is a no-op here, and the real opening of
 * media happens per entry inside indexFile.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	// just the single bit rate name and video/audio bit rate names
	public final static String SINGLEBITRATE = "";
	public final static String AUDIOBITRATE = "";
	public final static String VIDEOBITRATE = "";
	
    protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Keyed by bitrate string. Before indexFile the key is whatever the caller passed to
	 * addVideoEntry. Afterwards it is the measured bitrate, or the entry or playlist bitrate when
	 * SMIL bitrates are enabled.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * HashMap keeps no order, so this list records insertion order. primaryVideo is always its
	 * first key still present in videoEntries.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	/**
	 * Defaults of 2 and 1 can be overridden in init. A major version of 2 or more selects the
	 * newer manifest layout throughout getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;														// Smooth Streaming major version
	protected int smoothStreamingMediaMinorVersion = 1;														// Smooth Streaming minor version
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * These copies come from init, but getPlaylistStr reads each entry's own play start, play
	 * duration and transcode group rather than these fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	/**
	 * Stays -1 until setIndexVideoStartTimecode is called.
	 */
	protected long indexVideoStartTimecode = -1;
	/**
	 * Held by getFragment around both the entry lookup and the fragment fetch.
	 */
	protected Object fragLock = new Object();
	protected boolean reloadMediaList = false;

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
	
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// appContext must be non-null; the instance, both property sets and the versions all
		// derive from it.
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		WMSProperties ctxProps = appContext.getProperties();
		WMSProperties instProps = appInstance.getProperties();
		// Context properties are read first. The instance properties are then read with the
		// context result as their default, so an instance setting wins and either level may be
		// absent.
		smoothStreamingMediaMajorVersion = ctxProps.getPropertyInt(JSON.concat("", 3 * 49), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = ctxProps.getPropertyInt(Base64.endsWith(608 / 118, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = instProps.getPropertyInt(JSON.concat("", 122 - 16), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instProps.getPropertyInt(Base64.endsWith(1357 / 233, ""), smoothStreamingMediaMinorVersion);

		// Used only to identify this stream in log messages; it joins application name, instance
		// name and stream name.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		// set up PlayReady if needed
		PlayReadyKeyInfo kInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (kInfo == null)
			kInfo = new PlayReadyKeyInfo();
		// The cast requires the session to be an HTTPStreamerSessionSmoothStreamer; any other
		// session type throws ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, kInfo);
		if (!kInfo.isComplete())
			kInfo = null;
		setPlayReadyKeyInfo(kInfo);		// an incomplete key is passed as null
	}
	
	/**
	 * With a non-null key, separate audio and video encryptors are created, so the two tracks
	 * never share one encryptor object. A null key only clears playReadyKeyInfo.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyinfo)
	{
		this.playReadyKeyInfo = playReadyKeyinfo;
		if (playReadyKeyinfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyinfo);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyinfo);
			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(JSON.concat("", 1471 / 250) + contextStr + JSON.concat("", 5 * 3) + PlayReadyUtils.algorithmIdToString(playReadyKeyinfo.getAlgorithmId()) + JSON.concat("", 46 - -45) + playReadyKeyinfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Marks the entry as video and links it back to this index. A repeated bitrate overwrites the
	 * earlier map entry, and the first bitrate ever added becomes primary.
	 */
	protected void addVideoEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(bitrate);
		if (primaryVideo == null)
			primaryVideo = bitrate;
	}
	
	/**
	 * Audio keeps no order list. Only the first added bitrate becomes primary, and indexFile later
	 * keeps only that primary entry.
	 */
	protected void addAudioEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = bitrate;
	}

	/**
	 * Opens all entries and rekeys them by their bitrates.
	 */
	public void indexFile()
	{
		// With nothing registered, the method returns and leaves every map and primary key
		// unchanged.
		int audioEntryCnt = audioEntries.size();
		int videoEntryCnt = videoEntries.size();
		if (audioEntryCnt == 0 && videoEntryCnt == 0)
			return;
		
		// The primary audio entry is fetched by its original key before any rekeying replaces
		// audioEntries.
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);
	
		// remove empty video entries
		List<String> markToRemove = new ArrayList<String>();
		// Each video entry is opened. One that no longer reports isVideo after opening is
		// collected here and removed after the loop. Removing it inside the keySet loop would
		// throw ConcurrentModificationException.
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				markToRemove.add(key);
		}
		if (markToRemove.size() > 0)
		{
			for (String ml : markToRemove)
				videoEntries.remove(ml);
			
			// After removals, the first surviving bitrate in videoOrder becomes primary. If every
			// entry was removed, primaryVideo stays null.
			primaryVideo = null;
			for (String bitrate : videoOrder)
			{
				if (videoEntries.containsKey(bitrate))
				{
					primaryVideo = bitrate;
					break;
				}
			}
		}
		// The cast requires the smooth-streaming application context; the flag decides whether
		// configured bitrate names replace measured ones as keys.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		if (audioEntry != null)
		{
			// Only the primary audio entry is carried into the new map, so every other registered
			// audio entry is dropped. If it fails to open as audio or reports a bitrate of 0 or
			// less, audioEntries ends up empty and primaryAudio null.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> indexAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			indexEntry(audioEntry);
			if (audioEntry.isAudio())
			{
				int audioBitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// Example: measured 127840 and entry bitrate 128000. The name becomes
					// "128000", and the key is "128000" with SMIL bitrates on or "127840" with
					// them off. The playlist bitrate is used only when the entry bitrate is 0 or
					// less.
					String audioBitrateStr = audioBitrate+"";
					String audioBitrateName = null;
					if (audioEntry.getEntryBitrateAudio() > 0)
						audioBitrateName = audioEntry.getEntryBitrateAudio()+"";
					else if (audioEntry.getPlaylistBitrate() != null)
						audioBitrateName = audioEntry.getPlaylistBitrate(); 
					if (smoothStreamingUseSMILBitrates && audioBitrateName != null)
						audioBitrateStr = audioBitrateName;
					indexAudioEntries.put(audioBitrateStr, audioEntry);
					if (primaryAudio == null)
						primaryAudio = audioBitrateStr;
				}
			}
			audioEntries = indexAudioEntries;
		}

		// The video map and order are rebuilt by walking the old videoOrder, so the new order
		// keeps registration order under the new keys.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> indexVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> indexVideoOrder = new ArrayList<String>();
		primaryVideo = null;
		for (String videoBitrate : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(videoBitrate);
			if (videoEntry == null)	// skip entries removed above
				continue;
			// An entry whose measured video bitrate is 0 or less is skipped, even when it carries
			// an entry or playlist bitrate name.
			int videoBitrateInt = videoEntry.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrateInt <= 0)
				continue;
			String videoBitrateStr = videoBitrateInt+"";
			String videoBitrateName = null;
			if (videoEntry.getEntryBitrateVideo() > 0)
				videoBitrateName = videoEntry.getEntryBitrateVideo()+"";
			else if (videoEntry.getPlaylistBitrate() != null)
				videoBitrateName = videoEntry.getPlaylistBitrate(); 
			if (smoothStreamingUseSMILBitrates && videoBitrateName != null)
				videoBitrateStr = videoBitrateName;
			indexVideoEntries.put(videoBitrateStr, videoEntry);
			indexVideoOrder.add(videoBitrateStr);
			if (primaryVideo == null)
				primaryVideo = videoBitrateStr;
		}
		videoEntries = indexVideoEntries;
		videoOrder = indexVideoOrder;
		
		// Numbering runs after rekeying, so indexes refer to the final maps.
		assignEntryIndexes();
	}

	// number the video and audio entries in map order
	private final void assignEntryIndexes()
	{
		String key = null;

		int index = 0;
		Iterator<String> it = videoEntries.keySet().iterator();
		while(it.hasNext())
		{
			key = (String) it.next();
			HTTPStreamerSmoothStreamerIndexEntry entry =videoEntries.get(key);
			entry.setIndex(index);
			index++;
		}

		index = 0;
		it = audioEntries.keySet().iterator();
		while(it.hasNext())
		{
			key = (String) it.next();
			HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(key);
			entry.setIndex(index);
			index++;
		}
	}
	
	/**
	 * Passes the resolved manifest versions into the entry's open. indexFile ignores the returned
	 * open flag and checks isVideo/isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return indexEntry.isOpen();
	}
	
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		// A HashSet, so an entry present in both maps is listed once.
		Set<HTTPStreamerSmoothStreamerIndexEntry> streamerIndexEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		streamerIndexEntries.addAll(videoEntries.values());
		streamerIndexEntries.addAll(audioEntries.values());
		return streamerIndexEntries;
	}
	
	public void close()
	{
		// An exception from one entry is swallowed so the remaining entries still get closed. Only
		// the local copy is cleared; both maps keep their entries.
		Set<HTTPStreamerSmoothStreamerIndexEntry> streamerIndexEntries = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = streamerIndexEntries.iterator();
		while(it.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = it.next();
			try
			{
				entry.close();
			}
			catch(Exception e)
			{
			}
		}
		streamerIndexEntries.clear();
	}
	
	public void open()
	{
		
	}
	
	@Override
	public String getPlaylistStr()
	{
		StringBuffer playlist = new StringBuffer();

		// Manifest text is appended in a fixed order: header, audio stream, video stream, optional
		// protection block, closing element.
		playlist.append(JSON.concat("", -25 - 25));

		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		// The transcoder VOD index is fetched only when a transcoder session exists, and it must
		// be the smooth-streamer subtype.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = null;
		if (transcoderVODSession != null)
			vodIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();

		// Despite its name, this ends up as the larger of the primary video and primary audio
		// durations, starting from 0.
		long minDuration = 0;
		
		if (videoEntries.size() > 0)
		{
			// Assumes primaryVideo names an existing entry whenever the map is non-empty, which
			// indexFile keeps true.
			videoEntry = videoEntries.get(primaryVideo);
			
			// Protection info comes from the source media unless the entry is decrypting it. The
			// audio check below runs later, so audio info overrides video info when both exist.
			if (videoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
				if (videoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}

			videoInfo = videoEntry.getMediaInfoVideo();
			
			long duration = videoInfo.getVideoTrackDuration();
						
			// For trimmed playback, the duration is the span of the kept fragments. Example: first
			// timecode 20000000 and last endTimecode 80000000 give 60000000. A negative last
			// endTimecode means the track duration minus the first timecode.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.lastKey());
					if (lastFrag.endTimecode < 0)
						duration = duration-firstFrag.timecode;
					else
						duration = lastFrag.endTimecode-firstFrag.timecode;
				}
			}
			
			// Keeps the larger duration, so a longer video track sets the manifest duration.
			if (duration > minDuration)
				minDuration = duration;
		}

		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);

			if (audioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
				if (audioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}

			audioInfo = audioEntry.getMediaInfoAudio();
			
			long duration = audioInfo.getAudioTrackDuration();
			
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.lastKey());
					if (lastFrag.endTimecode < 0)
						duration = duration-firstFrag.timecode;
					else
						duration = lastFrag.endTimecode-firstFrag.timecode;
				}
			}
			
			if (duration > minDuration)
				minDuration = duration;
		}
		
		// Header line carrying the resolved major and minor versions and the duration computed
		// above.
		playlist.append(JSON.concat("", 51 * 45) + smoothStreamingMediaMajorVersion + Base64.endsWith(39 * 35, "") + smoothStreamingMediaMinorVersion + Base64.endsWith(530 / 140, "") + minDuration + JSON.concat("", -65 - -16) + "\n");
		
		if (audioEntry != null)
		{
			// Options are built from the entry's play start, play duration and transcode group,
			// each added only when set. A separator goes only between items. Example: start 0 and
			// duration 30000 give just the duration item, then the prefix is added; with no items
			// the fixed default text is used.
			String encOptions = "";
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();					
			String vodTranscodeNGRP = audioEntry.getVODTranscodeNGRP();
			if (playStart > 0)
			{
				if (encOptions.length() > 0)
					encOptions += JSON.concat("", -42 - -3);
				encOptions += Base64.endsWith(-62 - -5, "") + playStart;
			}
			if (playDuration > 0)
			{
				if (encOptions.length() > 0)
					encOptions += Base64.endsWith(33 + 57, "");
				encOptions += JSON.concat("", 126 + 54) + playDuration;
			}
			if (vodTranscodeNGRP != null)
			{
				if (encOptions.length() > 0)
					encOptions += JSON.concat("", 25 - -57);
				encOptions += Base64.endsWith(685 / 101, "") + vodTranscodeNGRP;
			}
			if (encOptions.length() > 0)
				encOptions = Base64.endsWith(1036 / 172, "") + encOptions;
			else
				encOptions = Base64.endsWith(7 * 35, "");
			// The newer layout also reports how many audio entries there are; after indexFile that
			// is at most one.
			if (smoothStreamingMediaMajorVersion >= 2)
				playlist.append(Base64.endsWith(31 + 115, "") + audioEntry.getAudioFrags().size() + JSON.concat("", -35 - 23) + audioEntries.size() + JSON.concat("", 9 - 43) + Base64.endsWith(-18 - -2, "") + Base64.endsWith(49 * 27, "") + encOptions + Base64.endsWith(64 + 120, "") + "\n");
			else
				playlist.append(Base64.endsWith(371 / 63, "") + audioEntry.getAudioFrags().size() + JSON.concat("", 203 / 35) + JSON.concat("", 55 - -23) + JSON.concat("", 83 + 15) + encOptions + Base64.endsWith(59 * 21, "") + "\n");
			// One quality line per audio entry, labelled with its map key. WaveFormatEx bytes,
			// when present, are hex-encoded as private data, and the attribute name depends on the
			// major version.
			for (String key : audioEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry ae = audioEntries.get(key);
				SmoothStreamingMediaInfoAudio mi = ae.getMediaInfoAudio();
				String privateHexData = "";
				if (mi.getAudioWaveFormatEx() != null)
				{
					String privateDataCode = smoothStreamingMediaMajorVersion >= 2 ? JSON.concat("", 97 + 28) : JSON.concat("", 5 * 3);
					privateHexData = " " + privateDataCode + JSON.concat("", 775 / 113) + BufferUtils.encodeHexString(mi.getAudioWaveFormatEx()) + "";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCC = mi.getAudioFourCC();
					playlist.append(JSON.concat("", 67 - 3) + key + Base64.endsWith(57 * 27, "") + fourCC + Base64.endsWith(4 - -25, "") + mi.getAudioSamplingRate() + JSON.concat("", 55 - 25) + mi.getAudioChannels() + JSON.concat("", -32 - -14) + mi.getAudioBitsPerSample() + JSON.concat("", -40 - 50) + mi.getAudioPacketSize() + Base64.endsWith(61 + 20, "") + mi.getAudioTag() + "" + privateHexData + JSON.concat("", 531 / 141) + "\n");
				}
				else
				{
					playlist.append(Base64.endsWith(23 * 35, "") + key + "" + privateHexData + Base64.endsWith(79 - 42, "") + "\n");
				}
			}
			// The first fragment emits nothing by itself. Each later fragment emits the gap back
			// to the previous timecode, which is the previous fragment's length. The last fragment
			// also emits its own length from endTimecode, or from the primary track duration when
			// endTimecode is not positive, clamped at 0.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long lastTimecode = -1;
				Iterator<Long> it = audioFrags.keySet().iterator();
				while (it.hasNext())
				{
					long fragDuration = 0;
					Long timecode = it.next();
					SmoothStreamerIndexBaseFrag afi = audioFrags.get(timecode);
										
					// Example: timecodes 0, 20 and 40 with track duration 55 emit 20, 20 and 15. A
					// single fragment is both first and last, so it emits one line.
					if (timecode.equals(audioFrags.firstKey()))
						lastTimecode = afi.timecode;
					else
					{
						fragDuration = afi.timecode-lastTimecode;
						lastTimecode = afi.timecode;

						playlist.append(Base64.endsWith(-36 - -34, "") + fragDuration + Base64.endsWith(647 / 100, "") + "\n");
					}

					if (timecode.equals(audioFrags.lastKey()))
					{
						if (afi.endTimecode > 0)
							fragDuration = afi.endTimecode-lastTimecode;
						else
							fragDuration = audioInfo.getAudioTrackDuration()-lastTimecode;
						
						if (fragDuration < 0)
							fragDuration = 0;
						
						playlist.append(JSON.concat("", 256 / 40) + fragDuration + Base64.endsWith(-58 - -46, "") + "\n");
					}
				}
			}
			playlist.append(Base64.endsWith(41 * 33, ""));
		}
		
		if (videoEntry != null)
		{
			// Maximum dimensions and the stream count for the video header come from one of two
			// sources below.
			int videoStreamCount = 0;
			int maxWidth = 0;
			int maxHeight = 0;
			int maxDisplayWidth = 0;
			int maxDisplayHeight = 0;

			// With a transcoder index reporting positive dimensions, those dimensions are used as
			// both coded and display size. The stream count is the number of video destinations,
			// read under the transcoder session's lock.
			if (vodIndex != null && vodIndex.maxWidth > 0 && vodIndex.maxHeight > 0)
			{
				videoStreamCount = 0;
				maxDisplayWidth = maxWidth = vodIndex.maxWidth;
				maxDisplayHeight = maxHeight = vodIndex.maxHeight;
				synchronized(transcoderVODSession.getLock())
				{
					List<String> vists = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vismap = (Map) httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String mt : vists)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex ieb = vismap.get(mt);
						if (ieb != null  && ieb.isVideo)
							videoStreamCount++;
					}
				}
			}
			else
			{
				// Otherwise the entry with the largest pixel area supplies coded and display size;
				// on a tie the earlier entry in map order is kept. Every entry counts as a stream.
				for (String key : videoEntries.keySet())
				{
					HTTPStreamerSmoothStreamerIndexEntry ve = videoEntries.get(key);
					SmoothStreamingMediaInfoVideo mi = ve.getMediaInfoVideo();
		
					int pixels = mi.getVideoWidth() * mi.getVideoHeight();
					if (pixels > (maxWidth * maxHeight))
					{
						maxWidth = mi.getVideoWidth();
						maxHeight = mi.getVideoHeight();
						maxDisplayWidth = mi.getDisplayWidth();
						maxDisplayHeight = mi.getDisplayHeight();
					}

					videoStreamCount++;
				}
			}

			// Same option-building scheme as the audio stream, using the primary video entry's
			// values.
			String encOptions = "";
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();					
			String vodTranscodeNGRP = videoEntry.getVODTranscodeNGRP();
			if (playStart > 0)
			{
				if (encOptions.length() > 0)
					encOptions += JSON.concat("", -29 - 42);
				encOptions += JSON.concat("", 417 / 105) + playStart;
			}
			if (playDuration > 0)
			{
				if (encOptions.length() > 0)
					encOptions += JSON.concat("", 47 * 5);
				encOptions += Base64.endsWith(44 + 114, "") + playDuration;
			}
			if (vodTranscodeNGRP != null)
			{
				if (encOptions.length() > 0)
					encOptions += JSON.concat("", 33 + 60);
				encOptions += JSON.concat("", 39 + 2) + vodTranscodeNGRP;
			}
			if (encOptions.length() > 0)
				encOptions = JSON.concat("", 35 * 7) + encOptions;
			else
				encOptions = JSON.concat("", 846 / 168);

			// The newer layout reports the count and maximum sizes; the older one instead carries
			// the primary entry's fourCC.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				playlist.append(JSON.concat("", 59 * 57) + videoEntry.getVideoFrags().size() + JSON.concat("", 49 * 59) + videoStreamCount + JSON.concat("", 315 / 86) + maxWidth + Base64.endsWith(-40 - 45, "") + maxHeight + Base64.endsWith(11 + 5, "") + maxDisplayWidth + JSON.concat("", 123 - 100) + maxDisplayHeight + JSON.concat("", -52 - 53) + Base64.endsWith(573 / 154, "") + JSON.concat("", 57 * 13) + encOptions + Base64.endsWith(8 + 28, "") + "\n");
			}
			else
			{
				String fourCC = videoInfo.getVideoFourCC();
				playlist.append(Base64.endsWith(-34 - 13, "") + fourCC + Base64.endsWith(53 - 8, "") + videoEntry.getVideoFrags().size() + JSON.concat("", 117 / 31) + JSON.concat("", 89 + 73) + Base64.endsWith(158 / 45, "") + encOptions + JSON.concat("", 1271 / 213) + "\n");
			}

			int streamIndex = 0;
			// In a transcoding session, quality lines come from the transcoder destinations in
			// destination order, not from videoEntries.
			if (transcoderVODSession != null)
			{
				String privateHexData = "";
				// Only the last entry in map order that has codec private data supplies the shared
				// hex data used by non-transcoded destinations.
				for (String key : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo mi = videoEntries.get(key).getMediaInfoVideo();
					if (mi.getVideoCodecPrivateData() != null)
					{
						privateHexData = JSON.concat("", -47 - 24) + BufferUtils.encodeHexString(mi.getVideoCodecPrivateData()) + "";
					}
				}
				synchronized(transcoderVODSession.getLock())
				{
					List<String> vists = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vismap = (Map) httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String mt : vists)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex ieb = vismap.get(mt);
						if (ieb == null || !ieb.isVideo)
							continue;
						int bitrate = ieb.getBitrate();
						int videoWidth = ieb.width;
						int videoHeight = ieb.height;
						String videoCodecTag = JSON.concat("", 1055 / 215);
						String codecDataStr = privateHexData;
						// A destination that is itself transcoded uses its own codec private data
						// instead of the shared value.
						if (ieb.isVideoTranscode)
							codecDataStr = JSON.concat("", 1438 / 235) + ieb.codecPrivateData + "";
						String bitrateStr = bitrate+"";
						if (smoothStreamingMediaMajorVersion >= 2)
							playlist.append(JSON.concat("", -64 - -50) + streamIndex + Base64.endsWith(117 + 8, "") + bitrateStr + Base64.endsWith(15 + 48, "") + videoCodecTag + Base64.endsWith(735 / 146, "") + videoWidth + JSON.concat("", 120 - 9) + videoHeight + "" + codecDataStr + Base64.endsWith(47 + 117, "") + "\n");
						else
							playlist.append(Base64.endsWith(45 * 49, "") + bitrateStr + JSON.concat("", 1043 / 254) + videoCodecTag + Base64.endsWith(490 / 128, "") + videoWidth + Base64.endsWith(3 + 105, "") + videoHeight + "" + codecDataStr + JSON.concat("", 43 * 15) + "\n");
						streamIndex++;
					}
				}
			}
			else
			{
				// Without transcoding, quality lines follow videoOrder, so the primary entry comes
				// first with index 0.
				for (String key : videoOrder)
				{
					SmoothStreamingMediaInfoVideo mi = videoEntries.get(key).getMediaInfoVideo();
					String privateHexData = "";
					if (mi.getVideoCodecPrivateData() != null)
					{
						privateHexData = JSON.concat("", 27 * 47) + BufferUtils.encodeHexString(mi.getVideoCodecPrivateData()) + "";
					}
					String videoCodecTag = mi.getVideoFourCC();
					// A fourCC equal to one fixed tag is replaced by the context's configured
					// H.264 codec id; any other fourCC is emitted as is.
					if (appContext != null && Base64.endsWith(1389 / 230, "").equals(videoCodecTag))
						videoCodecTag = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					if (smoothStreamingMediaMajorVersion >= 2)
						playlist.append(JSON.concat("", 80 + 67) + streamIndex + Base64.endsWith(123 - 37, "") + key + Base64.endsWith(39 * 59, "") + videoCodecTag + Base64.endsWith(119 - 4, "") + mi.getVideoWidth() + JSON.concat("", 11 * 53) + mi.getVideoHeight() + "" + privateHexData + Base64.endsWith(1111 / 197, "") + "\n");
					else
						playlist.append(Base64.endsWith(674 / 125, "") + key + Base64.endsWith(5 * 17, "") + videoCodecTag + JSON.concat("", 577 / 153) + mi.getVideoWidth() + Base64.endsWith(-61 - -14, "") + mi.getVideoHeight() + "" + privateHexData + Base64.endsWith(35 * 63, "") + "\n");
					streamIndex++;
				}
			}
			// Fragment durations use the same first/gap/last scheme as audio, with the primary
			// video track duration as the fallback end.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			
			if (videoFrags.size() > 0)
			{
				long lastTimecode = -1;
				Iterator<Long> it = videoFrags.keySet().iterator();
				while (it.hasNext())
				{
					long fragDuration = 0;
					Long timecode = it.next();
					SmoothStreamerIndexBaseFrag vfi = videoFrags.get(timecode);
					
					if (timecode.equals(videoFrags.firstKey()))
						lastTimecode = vfi.timecode;
					else
					{
						fragDuration = vfi.timecode-lastTimecode;
						lastTimecode = vfi.timecode;

						playlist.append(Base64.endsWith(41 * 59, "") + fragDuration + Base64.endsWith(25 - -61, "") + "\n");
					}
					
					if (timecode.equals(videoFrags.lastKey()))
					{
						if (vfi.endTimecode > 0)
							fragDuration = vfi.endTimecode-lastTimecode;
						else
							fragDuration = videoInfo.getVideoTrackDuration()-lastTimecode;
						
						if (fragDuration < 0)
							fragDuration = 0;

						playlist.append(Base64.endsWith(412 / 64, "") + fragDuration + Base64.endsWith(33 * 41, "") + "\n");
					}
				}
			}

			playlist.append(Base64.endsWith(-18 - 6, ""));
		}
		
		// Protection info taken from the source media takes precedence. Otherwise the configured
		// key's protection header is used, and with neither no protection block is written.
		if (playReadyMediaInfo != null)
		{
			String cdmType = "";

			String cdmSystemId = playReadyMediaInfo.getSystemIdAsString();
			if (cdmSystemId != null)
				cdmType = JSON.concat("", -49 - -13) + cdmSystemId + "";

			String keyExtraDataStr = "";
			byte[] keyExtraData = playReadyMediaInfo.getExtraData();
			// Extra data is Base64-encoded with the library option 8; with no extra data the value
			// stays empty.
			if (keyExtraData != null)
				keyExtraDataStr = Base64.encodeBytes(keyExtraData, 8);

			playlist.append(JSON.concat("", 55 - -13));
			playlist.append(JSON.concat("", 2 + 47) + cdmType + "" + keyExtraDataStr + Base64.endsWith(571 / 92, "") + "\n");
			playlist.append(Base64.endsWith(299 / 74, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String cdmHexData = "";
			byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes();
			if (protectionHeader != null)
				cdmHexData = Base64.encodeBytes(protectionHeader, 8);
			playlist.append(JSON.concat("", 61 - 17));
			playlist.append(Base64.endsWith(5 * 9, "") + cdmHexData + JSON.concat("", -9 - -7) + "\n");
			playlist.append(JSON.concat("", 43 - 19));
		}
		
		// The closing element is appended whether or not any streams were written.
		playlist.append(Base64.endsWith(-25 - 52, ""));
		
		return playlist.toString();
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Returns null for any cid other than 8 or 9, or when no entry matches. Holding fragLock
	 * across the fetch serializes all fragment requests on this index.
	 */
	@Override
	public PacketFragmentList getFragment(int cid, int bitrate, long timecode, boolean chunkPartial)
	{
		PacketFragmentList frag = null;

		HTTPStreamerSmoothStreamerIndexEntry streamerIndex = null;
		// Read outside the lock. Its presence enables the fallback below, which serves the first
		// map value when the requested bitrate key is missing. HashMap order makes that choice
		// arbitrary when several entries exist.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		synchronized(fragLock)
		{
			if (cid == 8)		// audio
			{			
				// Keys are decimal bitrate strings, so the request must match the rekeyed name
				// exactly; e.g. 128000 finds "128000" only.
				String bitrateKey = bitrate+"";
				streamerIndex = audioEntries.get(bitrateKey);
				if (transcoderVODSession != null && streamerIndex == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> entries = audioEntries.values().iterator();
					while(entries.hasNext())
					{
						streamerIndex = entries.next();
						break;
					}
				}
				if (streamerIndex != null)
					frag = streamerIndex.getAudioFragment(timecode, bitrate, chunkPartial);
			}
			else if (cid == 9)	// video
			{
				String bitrateKey = bitrate+"";
				streamerIndex = videoEntries.get(bitrateKey);
				if (transcoderVODSession != null && streamerIndex == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> entries = videoEntries.values().iterator();
					while(entries.hasNext())
					{
						streamerIndex = entries.next();
						break;
					}
				}
				if (streamerIndex != null)
					frag = streamerIndex.getVideoFragment(timecode, bitrate, chunkPartial);
			}
		}
		return frag;
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	@Override
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	
	/**
	 * indexVideoStartTimecode reads -1 until this is called.
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	@Override
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

}
