/*
 * Splits a live stream's packets into numbered chunks held in a bounded sorted map, and keeps
 * playlist text and two binary bootstrap buffers rebuilt from that map. Packets go to a
 * SanJosePacketHandler, which calls back into this writer through startChunk, addToChunk,
 * setMetaData, the codec setters and endChunk. Inside a chunk, audio and video holders are merged
 * by timecode in sortTS, held back one step in encryptTS so the closing block can be flagged to
 * the encryptor, and stored by addToChunkTS. Chunk starts and ends, data blocks, metadata and
 * codec changes are also appended as sequenced repeater holders that readers fetch by sequence
 * number. The chunk map, repeater list, playlist strings and bootstrap data are shared through the
 * lock object.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as the ISanJoseChunkWriter for its own packet handler, so the handler drives chunk
 * boundaries and this class stores the results and publishes them to readers.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> logClass = LiveStreamPacketizerSanJose.class;
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * Upper bound on stored chunks; trimChunks removes the lowest chunk indices until the map
	 * holds no more than this many.
	 */
	private int maxCachedChunks = 10;
	/**
	 * isPlaylistReady reports true only once the chunk map holds at least this many chunks.
	 */
	private int minReadyChunks = 1;
	/**
	 * Controls the per-chunk info log in endChunkTS: a negative value turns it off, zero logs
	 * every chunk, and a positive value logs only chunks whose index is at most this number.
	 */
	private int debugChunkLogLimit = 10;
	/**
	 * Number of newest chunks listed in the start bootstrap; the full bootstrap lists one more
	 * than this.
	 */
	private int abstChunkCount = 4;
	/**
	 * Repeater holders whose chunk id is below the newest chunk index minus this value are dropped
	 * in trimChunks. For example, with newest chunk 20 and a value of 4, holders for chunk 16 and
	 * later are kept.
	 */
	private int repeaterHistoryChunks = 4;
	/**
	 * When the stride is above 1 and the gap above 0, buildABST and getMetaDataChunk read from a
	 * chunk stepped back from the newest. With chunks 1 to 10, gap 2 and stride 3: the spread 9
	 * exceeds 3, becomes 9 - 2 = 7, is capped at 3, and chunk 10 - (3 - 1) = 8 is used.
	 */
	private int fragmentStride = 1;
	private int fragmentGap = 2;
	/**
	 * This value and the settings from here to packetSortTime are not used here directly;
	 * configurePacketHandler copies them into the packet handler.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean verboseLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, the encryption key comes from the HTTP streamer context and its URL is built from
	 * this prefix; when null, encryption info is looked up through
	 * LiveStreamPacketizerSanJoseUtils instead.
	 */
	private String  encryptionKeyPrefix = null;
	/**
	 * Used to turn the encryption key into the repeater key in init, and a repeater key back into
	 * an encryption key in startChunkTS.
	 */
	private String  repeaterKeyStr = null;
	private boolean defaultEnabled = true;
	private boolean logChunkOverhead = false;
	private String  title = null;
	/**
	 * Copied onto every new chunk in startChunkTS.
	 */
	private boolean chunksCacheable = false;
	
	/**
	 * Guards chunkMap, repeaterHolders, the playlist strings and the bootstrap data. It is
	 * returned by getLock and also taken directly by the static multi-bitrate playlist builder.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index, so firstKey is the oldest stored chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented in startChunk before use, so the first chunk has index 1; it also seeds each
	 * chunk's encryptor.
	 */
	private int chunkCounter = 0;
	private String playlistText = "";
	private String playlistFragmentText = "";
	/**
	 * Both bootstrap holders are replaced whole on each refresh rather than changed in place, so a
	 * reader that took the old array keeps a consistent copy.
	 */
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full bootstrap instead of the shorter start
	 * bootstrap.
	 */
	private boolean abstUseFullData = true;
	/**
	 * Set equal to playlistVersion on each refresh; stays -1 until the first chunk has been
	 * stored.
	 */
	private int abstBootstrapVersion = -1;

	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes the repeater-key conversion in startChunkTS run only on the first internal chunk
	 * start, whether or not it produced a key.
	 */
	private boolean encKeyApplied = false;
	/**
	 * Replaced by a fresh instance in internalResetStream, so no buffered handler state survives a
	 * reset.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	
	/**
	 * Each repeater holder takes the current value and the counter is then incremented, so
	 * sequences in repeaterHolders are consecutive and a holder's list position equals its
	 * sequence minus the first holder's sequence.
	 */
	private long repeaterSequence = 0L;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	
	/**
	 * These are set in startChunk from its arguments; sortTS merges audio and video by timecode
	 * only when the second and third are not -1.
	 */
	private int chunkSeqStart = -1;
	private int chunkTsStart = -1;
	private int chunkTsEnd = -1;
	/**
	 * Null between endChunkTS and the next startChunkTS; metadata and codec setters ignore their
	 * input while it is null.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * Holder waiting to be written; encryptTS writes it only when the next holder arrives or the
	 * chunk is flushed.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	/**
	 * Created per chunk in startChunk when encryption info exists, and closed and cleared in
	 * endChunk and resetStream.
	 */
	private SanJoseEncryptor chunkEncryptor = null;
	
	/**
	 * Audio and video holders wait here until sortTS can emit them in timecode order.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	private int playlistVersion = 0;
	/**
	 * Largest repeater list size seen after a trim, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Computed once from the oldest stored chunk in refreshPlaylists, then reused.
	 */
	private int estimatedBitrate = 0;
	/**
	 * Stays empty unless the packetizer-v2 flag is set; it is substituted into the playlist
	 * templates in buildPlaylistStrings.
	 */
	private String randomTag = "";
	
	/**
	 * A built bootstrap buffer together with the first and last chunk index it lists; both indices
	 * stay -1 when nothing was listed.
	 */
	class ABSTData
	{
		byte[]  bytes = null;
		long    firstChunkIndex = -1;
		long    lastChunkIndex = -1;
	}

	class FlushResults
	{
	}

	/**
	 * Each setting is looked up under one or more keys, each lookup taking the current value as
	 * its default, so a later key that is present overrides an earlier one and keys that are
	 * absent keep the field's initial value.
	 */
	@Override
	public void init(String streamName, String appName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, appName, appInstance, packetizerItem);
		WMSProperties packetizerProps = getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		this.streamName = streamName;
		this.title = packetizerProps.getPropertyStr(JSON.concat("", -2 - -55), title);
		// buildABST writes the title's bytes into the bootstrap, so it falls back to the stream
		// name rather than staying null.
		if (title == null)
			title = streamName;
		defaultEnabled = packetizerProps.getPropertyBoolean(JSON.concat("", 96 + 106), defaultEnabled);
		defaultEnabled = packetizerProps.getPropertyBoolean(JSON.concat("", 4 + 81), defaultEnabled);
		defaultEnabled = appInstanceProps.getPropertyBoolean(Base64.endsWith(5 + 84, ""), defaultEnabled);
		defaultEnabled = appInstanceProps.getPropertyBoolean(JSON.concat("", 57 * 33), defaultEnabled);
		abstUseFullData = appInstanceProps.getPropertyBoolean(Base64.endsWith(15 - 59, ""), abstUseFullData);
		maxCachedChunks = packetizerProps.getPropertyInt(Base64.endsWith(575 / 89, ""), maxCachedChunks);
		maxCachedChunks = packetizerProps.getPropertyInt(Base64.endsWith(-18 - 32, ""), maxCachedChunks);
		minReadyChunks = packetizerProps.getPropertyInt(Base64.endsWith(1295 / 220, ""), minReadyChunks);
		minReadyChunks = packetizerProps.getPropertyInt(Base64.endsWith(17 - -9, ""), minReadyChunks);
		debugChunkLogLimit = packetizerProps.getPropertyInt(JSON.concat("", 63 - -54), debugChunkLogLimit);
		debugChunkLogLimit = packetizerProps.getPropertyInt(Base64.endsWith(35 + 126, ""), debugChunkLogLimit);
		abstChunkCount = packetizerProps.getPropertyInt(JSON.concat("", -22 - 14), abstChunkCount);
		abstChunkCount = packetizerProps.getPropertyInt(JSON.concat("", 77 + 62), abstChunkCount);
		repeaterHistoryChunks = packetizerProps.getPropertyInt(Base64.endsWith(15 * 61, ""), repeaterHistoryChunks);
		repeaterHistoryChunks = packetizerProps.getPropertyInt(Base64.endsWith(43 - 57, ""), repeaterHistoryChunks);
		fragmentStride = packetizerProps.getPropertyInt(JSON.concat("", -8 - -4), fragmentStride);
		fragmentGap = packetizerProps.getPropertyInt(JSON.concat("", 27 * 17), fragmentGap);
		chunkDurationTarget = packetizerProps.getPropertyInt(Base64.endsWith(59 * 11, ""), chunkDurationTarget);
		chunkDurationTarget = packetizerProps.getPropertyInt(Base64.endsWith(80 + 7, ""), chunkDurationTarget);
		chunkDurationTolerance = packetizerProps.getPropertyInt(JSON.concat("", 58 + 119), chunkDurationTolerance);
		chunkDurationTolerance = packetizerProps.getPropertyInt(Base64.endsWith(19 * 25, ""), chunkDurationTolerance);
		waitForCodecTime = packetizerProps.getPropertyInt(JSON.concat("", 54 + 80), waitForCodecTime);
		waitForCodecTime = packetizerProps.getPropertyInt(JSON.concat("", 116 - 105), waitForCodecTime);
		maxSaveHolderSize = packetizerProps.getPropertyInt(Base64.endsWith(41 * 11, ""), maxSaveHolderSize);
		maxSaveHolderSize = packetizerProps.getPropertyInt(JSON.concat("", 104 - 31), maxSaveHolderSize);
		maxChunkKeyCount = packetizerProps.getPropertyInt(Base64.endsWith(-4 + 96, ""), maxChunkKeyCount);
		maxChunkKeyCount = packetizerProps.getPropertyInt(JSON.concat("", 25 * 5), maxChunkKeyCount);
		chunkBreakOnPTS = packetizerProps.getPropertyBoolean(JSON.concat("", 20 - 49), chunkBreakOnPTS);
		chunkBreakOnPTS = packetizerProps.getPropertyBoolean(Base64.endsWith(-66 - -41, ""), chunkBreakOnPTS);
		packetSortTime = packetizerProps.getPropertyInt(Base64.endsWith(55 * 63, ""), packetSortTime);
		packetSortTime = packetizerProps.getPropertyInt(JSON.concat("", 17 * 25), packetSortTime);
		verboseLogging = packetizerProps.getPropertyBoolean(JSON.concat("", 32 + 47), verboseLogging);
		verboseLogging = packetizerProps.getPropertyBoolean(JSON.concat("", 37 * 35), verboseLogging);
		debugAACTimecodes = packetizerProps.getPropertyBoolean(JSON.concat("", -45 - -23), debugAACTimecodes);
		debugAACTimecodes = packetizerProps.getPropertyBoolean(Base64.endsWith(61 * 29, ""), debugAACTimecodes);
		logChunkOverhead = packetizerProps.getPropertyBoolean(Base64.endsWith(41 + 85, ""), logChunkOverhead);
		chunksCacheable = packetizerProps.getPropertyBoolean(JSON.concat("", 98 - 12), chunksCacheable);
		chunksCacheable = packetizerProps.getPropertyBoolean(JSON.concat("", 1019 / 254), chunksCacheable);
		encryptionKeyPrefix = packetizerProps.getPropertyStr(JSON.concat("", 9 * 31), encryptionKeyPrefix);
		encryptionKeyPrefix = appInstanceProps.getPropertyStr(Base64.endsWith(72 + 51, ""), encryptionKeyPrefix);
		repeaterKeyStr = packetizerProps.getPropertyStr(Base64.endsWith(-23 + 49, ""), repeaterKeyStr);
		repeaterKeyStr = appInstanceProps.getPropertyStr(Base64.endsWith(38 - 13, ""), repeaterKeyStr);
		
		// Four lookups in turn across packetizer and application-instance properties; the last one
		// present decides.
		boolean isPacketizerV2 = packetizerProps.getPropertyBoolean(JSON.concat("", 37 * 21), false);
		isPacketizerV2 = appInstanceProps.getPropertyBoolean(JSON.concat("", 553 / 82), isPacketizerV2);
		isPacketizerV2 = packetizerProps.getPropertyBoolean(JSON.concat("", -51 - -44), isPacketizerV2);
		isPacketizerV2 = appInstanceProps.getPropertyBoolean(Base64.endsWith(1545 / 241, ""), isPacketizerV2);
		
		// The tag is a fixed prefix plus eight random characters, fixed for the life of this
		// packetizer.
		if (isPacketizerV2 == true)
			randomTag = JSON.concat("", 125 + 30)+ HTTPStreamerUtils.getRandomString(8);
		
		// Must come after the property reads, because configurePacketHandler copies the field
		// values at the time it is called.
		configurePacketHandler();
		
		String streamContextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", 255 / 67)+streamContextStr+Base64.endsWith(57 * 33, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", -42 - 60)+streamContextStr+JSON.concat("", 59 * 43)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", 970 / 200)+streamContextStr+Base64.endsWith(59 * 55, "")+abstChunkCount);
		if (verboseLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith(-5 - 32, "")+streamContextStr+Base64.endsWith(43 - -10, ""));

		if (encryptionKeyPrefix != null)
		{
			// A null key from the streamer context leaves encInfo null, so chunks are then written
			// without an encryptor.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null)
			{
				// Module functions are told about the new key before the key URL and encryption
				// info are built.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				String keyPrefixStr = encryptionKeyPrefix;
				if (!keyPrefixStr.endsWith(""))
					keyPrefixStr += "";
				// The key URL is the prefix followed by the application name, instance name and
				// stream name, with a fixed suffix.
				String encKeyUrl = keyPrefixStr+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.endsWith(570 / 89, "");
				// Stores the key as a hex string, as raw bytes and with its URL; it is marked as
				// created here.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encKeyUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		// A repeater form of the key is attached only when a repeater key string is configured and
		// the conversion returns bytes.
		if (encInfo != null)
		{
			byte[] encRepeaterKeyBytes = null;
			if (repeaterKeyStr != null)
				encRepeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			if (encRepeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterKeyBytes);
		}

	}

	/**
	 * Copies the current settings into packetHandler and registers this object as its chunk
	 * writer; called from init and again for each new handler made in internalResetStream.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	/**
	 * Returns null while no encryption info exists; the two getters after this follow the same
	 * rule.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replacing the handler discards whatever packets and timing state it held, then resetStream
	 * clears this writer's own chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", 123 / 32)+stream.getContextStr()+"");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Drops the open chunk, the queued and pending holders and the encryptor, and empties the
	 * chunk map. refreshPlaylists does nothing on an empty map, so the previous playlist text and
	 * bootstrap data stay in place until a new chunk is stored.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		if (chunkEncryptor != null)
			chunkEncryptor.close();
		chunkEncryptor = null;
		synchronized (lock)
		{
			chunkMap.clear();
			refreshPlaylists();
		}
		// Marks the reset in the repeater list. The marker is left out when the last holder
		// already has the same type, so back-to-back resets leave one marker.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized (lock)
		{
			boolean okToAdd = true;
			int rptrSize = repeaterHolders.size();
			if (rptrSize > 0)
			{
				SanJoseRepeaterHolder tailItem = repeaterHolders.get(rptrSize-1);
				if (tailItem.getRepeaterType() == repeaterHolder.getRepeaterType())
					okToAdd = false;
			}
			if (okToAdd)
			{
				// The sequence advances only when the marker is actually added, which keeps
				// sequence numbers consecutive.
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Records wall-clock activity through touch before the handler processes the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket sourcePacket)
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		packetHandler.handlePacket(stream, sourcePacket);
	}
	
	/**
	 * Converts the packet to a block; if conversion returns null the metadata is dropped.
	 */
	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		byte[] buf = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if (buf != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode());
			setMetaData(tsHolder);
		}
	}

	/**
	 * Metadata is kept on the open chunk and added to the repeater list as type 7, but not as a
	 * chunk data block; getMetaDataChunk later reads it for the playlist header. With no open
	 * chunk it is ignored.
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(tsHolder);
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
			repeaterHolder.setRepeaterType(7);
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
		}
	}


	/**
	 * Stored on the open chunk and added to the repeater list as type 6; ignored with no open
	 * chunk.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio aacPacketSource)
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(aacPacketSource);
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
			repeaterHolder.setRepeaterType(6);
			repeaterHolder.setCodecInfoAudio(aacPacketSource);
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Stored on the open chunk and added to the repeater list as type 5; getProfileIDC and the
	 * playlist builders read this codec info from stored chunks.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo h264PacketSource)
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(h264PacketSource);
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
			repeaterHolder.setRepeaterType(5);
			repeaterHolder.setCodecInfoVideo(h264PacketSource);
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Prints the repeater types in order, printing a run of equal consecutive types once; it reads
	 * the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(JSON.concat("", 3 - 9));
		int lastRepeaterType = -1;
		Iterator<SanJoseRepeaterHolder> it = repeaterHolders.iterator();
		while (it.hasNext())
		{
			SanJoseRepeaterHolder repeaterHolder = it.next();
			if (repeaterHolder.getRepeaterType() == lastRepeaterType)
				continue;
			lastRepeaterType = repeaterHolder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}

	/**
	 * Opens a chunk: advances the counter, starts a per-chunk encryptor when encryption info
	 * exists, creates the chunk and its repeater start marker, then queues an eight-byte config
	 * block as the chunk's first data.
	 */
	public void startChunk(int streamMode, int streamIndex, int quality, long timecode)
	{
		chunkCounter++;
		this.chunkSeqStart = streamMode;
		this.chunkTsStart = streamIndex;
		this.chunkTsEnd = quality;
		
		String encUrlStr = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrlStr = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
			chunkEncryptor = new SanJoseEncryptor();
			chunkEncryptor.init(encInfo, chunkCounter);
		}
		startChunkTS(chunkCounter, false, streamMode, streamIndex, quality, timecode, encUrlStr, encRepeaterBytes);
		
		// The first four bytes are left zero here; endChunk writes the finished chunk size into
		// them.
		byte[] configBytes = new byte[4 + 4];
		System.arraycopy(JSON.concat("", 50 - 33).getBytes(), 0, configBytes, 4, 4);
		SanJoseTSHolder configHolder = new SanJoseTSHolder(18, -1, configBytes, 0, configBytes.length, timecode);
		// Type 18 is neither audio nor video, so sortTS hands it straight to encryptTS, ahead of
		// any queued media.
		sortTS(configHolder, false);
	}
	
	/**
	 * Assumes a chunk is open, since currentChunk is used without a null check. Queues are flushed
	 * first so the size written into the first block covers every block; endChunkTS then stores
	 * the chunk and the encryptor is closed.
	 */
	public void endChunk(long timecode)
	{
		sortTS(null, true);

		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock firstChunkBlock = (LiveStreamingSanJoseBlock)currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), firstChunkBlock.getBuffer(), firstChunkBlock.getOffset(), 4);
		}
		endChunkTS(timecode);
		if (chunkEncryptor != null)
			chunkEncryptor.close();
		chunkEncryptor = null;
	}
	
	/**
	 * Merges audio and video into timecode order. Without flushing, it emits only while both
	 * queues are non-empty, so each emitted holder is the earlier of the two heads, with ties
	 * going to audio. For audio 0, 40 and video 20 it emits audio 0, then video 20, and audio 40
	 * waits. Flushing drains both queues, using Long.MAX_VALUE for an empty side, then pushes out
	 * the pending holder.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flushPackets)
	{
		if (chunkTsStart != -1 && chunkTsEnd != -1)
		{
			if (tsHolder != null)
			{
				int holderType = tsHolder.getType();
				switch (holderType)
				{
					case 8:
						audioTSQueue.add(tsHolder);
						break;			
					case 9:
						videoTSQueue.add(tsHolder);
						break;			
					default:
						// Holders of any other type skip the queues and may therefore be written
						// ahead of queued media with earlier timecodes.
						encryptTS(tsHolder);
						break;
				}
			}

			boolean atLeastOnePacket = true;
			if (flushPackets)
				atLeastOnePacket = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				atLeastOnePacket = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;

			for (; atLeastOnePacket;)
			{
				long audioTimecode = audioTSQueue.size() > 0 ? audioTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTimecode = videoTSQueue.size() > 0 ? videoTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
				if (videoTimecode < audioTimecode)
					encryptTS(videoTSQueue.remove(0));
				else
					encryptTS(audioTSQueue.remove(0));
				if (flushPackets)
					atLeastOnePacket = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
				else
					atLeastOnePacket = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			}
		}
		else
		{
			// With no merge settings, holders go out in arrival order.
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		
		if (flushPackets)
			encryptTS(null);
	}
	
	/**
	 * Keeps one holder in reserve: each call writes the previous holder and keeps the new one.
	 * Only a call with null, made at the end of a chunk, marks the written block as the last, so
	 * the encryptor is told where the chunk ends. If encryption returns null, the original bytes
	 * are written.
	 */
	public void encryptTS(SanJoseTSHolder nextTSHolder)
	{
		if (pendingTSHolder != null)
		{
			if (chunkEncryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				boolean lastBlock = nextTSHolder == null;
				byte[] encryptedChunk = chunkEncryptor.encryptChunk(block, offset, len, lastBlock);
				if (encryptedChunk != null)
				{
					pendingTSHolder.setBlock(encryptedChunk);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encryptedChunk.length);
				}
			}
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		pendingTSHolder = nextTSHolder;
	}

	/**
	 * Audio and video codec-config packets are dropped here, and a packet whose conversion returns
	 * null is skipped. Each holder keeps the packet's data length, which is counted separately
	 * from the block length.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		byte[] buf = null;
		
		if (packetHolder.getType() == 8)
		{
			if (packetHolder.isCodecConfig())
				return;

			buf = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (buf != null)
			{
				SanJoseTSHolder audioTSHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode());
				audioTSHolder.setDataLen(packetHolder.getDataLen());
				sortTS(audioTSHolder, false);
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
				return;

			buf = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (buf != null)
			{
				SanJoseTSHolder videoTSHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode());
				videoTSHolder.setDataLen(packetHolder.getDataLen());
				if (packetHolder.getType() == 9)
					videoTSHolder.setKey(packetHolder.isKey());
				sortTS(videoTSHolder, false);
			}
		}
		else
		{
			buf = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (buf != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), buf, 0, buf.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * Creates the chunk object and appends a repeater start marker holding the chunk index, mode,
	 * start values, key URL, timecode and repeater key bytes.
	 */
	public void startChunkTS(int chunkIndex, boolean isInternal, int streamMode, int seqStart, int tsStart, long timecode, String encUrlStr, byte[] encRepeaterBytes)
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		
		// On the first internal start only, a repeater key received with the chunk is turned back
		// into the encryption key and copied into encInfo; the flag is set even when no key could
		// be derived.
		if (isInternal && !encKeyApplied)
		{
			if (encRepeaterBytes != null && repeaterKeyStr != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encKeyApplied = true;
		}
		
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(chunksCacheable);
		currentChunk.setEncUrl(encUrlStr);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, seqStart, tsStart, encUrlStr, timecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	/**
	 * Runs in three stages, each with its own exception handler, so a failure while writing the
	 * end marker or logging still lets the chunk be stored and the playlists rebuilt. currentChunk
	 * is cleared at the end whatever happens.
	 */
	public void endChunkTS(long timecode)
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(25 * 59, "")+getContextStr()+JSON.concat("", 103 + 120)+e.toString());
			}
		}
		
		long chunkDataSize = 0L;
		if (currentChunk != null)
		{
			try
			{
				// Duration is the closing timecode minus the chunk's start timecode, in the same
				// units as the timecodes.
				long chunkDuration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);
				
				if (debugChunkLogLimit >= 0 && (debugChunkLogLimit == 0 || currentChunk.getChunkIndex() <= debugChunkLogLimit))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", 420 / 71)+getContextStr()+Base64.endsWith(-30 - 35, "")+currentChunk.getChunkIndex()+Base64.endsWith(1539 / 223, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+JSON.concat("", 15 * 59)+chunkDuration);
				
				if (logChunkOverhead)
				{
					long actualChunkSize = 0L;
					long rawChunkSize = currentChunk.getDataSize();
					List<LiveStreamingSanJoseBlock> blockList = currentChunk.getBlockList();
					Iterator<LiveStreamingSanJoseBlock> it = blockList.iterator();
					while (it.hasNext())
					{
						LiveStreamingSanJoseBlock block = it.next();
						actualChunkSize += block.getLen();
					}
					// Overhead compares the total stored block length with the summed data
					// lengths. For 1100 stored bytes over 1000 data bytes: 100 * 10000 / 1000 =
					// 1000, then / 100.0 gives 10.0. A zero data size throws from the long
					// division and is caught and logged.
					long overheadSize = actualChunkSize - rawChunkSize;
					double overheadPercentage = ((overheadSize * 10000L) / rawChunkSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", 127 + 57)+getContextStr()+JSON.concat("", 178 / 54)+currentChunk.getChunkIndex()+JSON.concat("", -62 - -51)+actualChunkSize+""+rawChunkSize+Base64.endsWith(48 - 12, "")+overheadPercentage+"");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(29 * 53, "")+getContextStr()+JSON.concat("", 5 * 55)+e.toString());
			}
		}
		
		try
		{
			// Without an open chunk, trimming is measured against the latest counter value.
			int latestChunkIndex = chunkCounter;
			synchronized (lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					latestChunkIndex = currentChunk.getChunkIndex();
				}
				
				// Trimming and rebuilding run under the same lock as the insert, so readers never
				// see a map and playlist that disagree.
				trimChunks(latestChunkIndex);
				refreshPlaylists();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 988 / 172)+getContextStr()+JSON.concat("", 51 * 57)+e.toString());
		}
		currentChunk = null;
	}
	
	/**
	 * Writes one holder into the open chunk and also adds it, possibly already encrypted, to the
	 * repeater list. Audio, video and key-frame counts are updated, the block's length is added to
	 * the chunk's blocks, and the raw data length is added to the chunk's data size.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		if (currentChunk == null || tsHolder == null)
			return;
		try
		{
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
			byte[] blockBuf = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
					
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}
			currentChunk.addBlock(blockBuf, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 1143 / 200)+getContextStr()+JSON.concat("", 9 * 35)+e.toString());
		}
	}

	/**
	 * Returns -1 while the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder lastItem = repeaterHolders.get(size - 1);
				lastSequence = lastItem.getSequence();
			}
		}
		return lastSequence;
	}
	
	/**
	 * A negative start copies the whole list. Otherwise the start position is the requested
	 * sequence minus the first held sequence: with a first sequence of 100 and a request for 105,
	 * copying begins at position 5. A request older than the first held sequence yields nothing,
	 * as does one past the last.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> output, long startSequence)
	{
		synchronized (lock)
		{
			if (startSequence < 0)
			{
				output.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					SanJoseRepeaterHolder firstItem = repeaterHolders.get(0);
					int startCount = (int) (startSequence - firstItem.getSequence());
					if (startCount >= 0)
					{
						for (int i = startCount; i < size; i++)
						{
							output.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Callers hold the lock. Repeater trimming stops at the first holder that is recent enough, so
	 * older holders further down the list stay in place.
	 */
	private final void trimChunks(int latestChunkId)
	{
		while (chunkMap.size() > maxCachedChunks)
		{
			Integer firstKey = chunkMap.firstKey();
			chunkMap.remove(firstKey);
		}
		
		int size = repeaterHolders.size();
		while (size > 0)
		{
			SanJoseRepeaterHolder firstItem = repeaterHolders.get(0);
			if (firstItem.getChunkId() >= (latestChunkId - repeaterHistoryChunks))
				break;
			repeaterHolders.remove(0);
			size--;
		}
		
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkFilename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// A negative index from the filename, or an index not in the map, gives null.
			int chunkId = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkId >= 0)
			{
				synchronized (lock)
				{
					chunk = chunkMap.get(new Integer(chunkId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 3 * 55)+e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Returns the oldest and newest stored chunk indices. On an empty map firstKey throws, the
	 * error is logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized (lock)
			{
				Integer firstKey = chunkMap.firstKey();
				Integer lastKey = chunkMap.lastKey();
				range[0] = firstKey.longValue();
				range[1] = lastKey.longValue();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(-19 - 27, "")+e.toString());
		}
		return range;
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					// The long index is cast to int for the map lookup; negative indices return
					// null without a lookup.
					chunk = chunkMap.get(new Integer((int) chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(39 + 92, "")+e.toString());
		}
		
		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean ready = false;
		synchronized (lock)
		{
			if (chunkMap.size() >= minReadyChunks)
				ready = true;
		}
		return ready;
	}
	
	public String getPlaylistStr()
	{
		synchronized (lock)
		{
			return playlistText;
		}
	}

	public String getPlaylistFragmentStr()
	{
		synchronized (lock)
		{
			return playlistFragmentText;
		}
	}
	
	/**
	 * Returns the stored array itself, taken under the lock so it pairs with one consistent
	 * refresh.
	 */
	public byte[] getABSTFullData()
	{
		byte[] bytes = null;
		synchronized (lock)
		{
			bytes = abstFullData.bytes;
		}
		return bytes;
	}
	
	/**
	 * Gives the full bootstrap instead when abstUseFullData is set.
	 */
	public byte[] getABSTStartData()
	{
		byte[] bytes = null;
		synchronized (lock)
		{
			bytes = abstUseFullData ? abstFullData.bytes : abstStartData.bytes;
		}
		return bytes;
	}
	
	public int getABSTBoostrapVersion()
	{
		int version = -1;
		synchronized (lock)
		{
			version = abstBootstrapVersion;
		}
		return version;
	}

	/**
	 * Lets callers hold the lock across several getter calls to read a consistent snapshot.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String titleStr)
	{
		title = titleStr;
	}

	/**
	 * Callers hold the lock. With an empty map nothing is rebuilt. The bitrate is taken once from
	 * the oldest chunk as bytes * 8 * 1000 / duration, so 1,250,000 bytes over a duration of 10000
	 * gives 1,000,000. The version is then bumped and both bootstrap buffers are rebuilt with it.
	 */
	private final void refreshPlaylists()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (estimatedBitrate <= 0)
				{
					int firstChunkIndex = chunkMap.firstKey();
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(firstChunkIndex);
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (dataSize > 0L && duration > 0L)
						estimatedBitrate = (int) (((dataSize * 8L) * 1000L) / duration);
				}
					
				buildPlaylistStrings();
				playlistVersion++;
				abstBootstrapVersion = playlistVersion;
				abstFullData = buildABST(true, playlistVersion);
				abstStartData = buildABST(false, playlistVersion);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 118 + 118)+e.toString());
			e.printStackTrace();
		}
	}
	
	public static String xmlCleanStr(String inStr)
	{
		return inStr;
	}

	/**
	 * Builds a manifest covering several packetizers. First it picks the display size of the
	 * widest video among each packetizer's newest chunk, read under that packetizer's lock. Then
	 * it appends each stream's fragment in streamNames order, replacing tokens with that stream's
	 * bitrate from the index file, matched by position. An exception is logged and whatever text
	 * was built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex indexFile, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		StringBuffer playlistBuffer = new StringBuffer();
		
		try
		{
			int medWidth = 0;
			int medHeight = 0;
			List<Long> streamBWL = indexFile.getBitrates();

			Iterator<String> itKeys = packetizerMap.keySet().iterator();
			while (itKeys.hasNext())
			{
				String streamName = itKeys.next();
				LiveStreamPacketizerSanJose streamItem = packetizerMap.get(streamName);

				MediaCodecInfoVideo codecInfoVideo = null;
				int width = 0;
				int height = 0;
				synchronized(streamItem.lock)
				{
					SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = streamItem.chunkMap;
					int lastChunkIndex = chunkMap.lastKey();
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(lastChunkIndex);
					// The continue leaves the synchronized block and moves on to the next
					// packetizer, which then adds nothing to the size choice.
					if (chunk == null)
						continue;
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}
				width = codecInfoVideo.getDisplayWidth();
				height = codecInfoVideo.getDisplayHeight();
				// Height is taken from the same stream as the chosen width rather than chosen
				// separately.
				if (width > medWidth)
				{
					medWidth = width;
					medHeight = height;
				}
			}
			
			playlistBuffer.append(JSON.concat("", 31 * 11));
			playlistBuffer.append(JSON.concat("", -52 - -22));
			
			if (titleStr != null)
				playlistBuffer.append(Base64.endsWith(902 / 193, "")+xmlCleanStr(titleStr)+Base64.endsWith(83 - 70, "")+"\n");
			if (medWidth > 0 && medHeight > 0)
			{
				playlistBuffer.append(Base64.endsWith(244 / 37, "")+medWidth+JSON.concat("", -39 - 25)+"\n");
				playlistBuffer.append(Base64.endsWith(61 * 53, "")+medHeight+Base64.endsWith(3 * 5, "")+"\n");
			}
			
			playlistBuffer.append(Base64.endsWith(31 * 63, ""));
			playlistBuffer.append(Base64.endsWith(31 * 59, ""));
			playlistBuffer.append(Base64.endsWith(61 - 32, ""));

			Iterator<String> it = streamNames.iterator();
			int n = 0;
			while (it.hasNext())
			{
				String streamName = it.next();
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(streamName);
				
				Long bwL = streamBWL.get(n);
				// The kilo value is the bitrate divided by 1024, raised to 1 when that comes to
				// zero or less.
				long bw = bwL.longValue() / 1024L;
				if (bw <= 0)
					bw = 1;
				String streamBWStr = bwL+"";
				String streamBWKStr = bw+"";
				String playlistFragment = packetizer.getPlaylistFragmentStr().replace(JSON.concat("", -38 - 4), streamBWStr).replace(Base64.endsWith(-9 - -50, ""), streamBWKStr).replace(Base64.endsWith(3 + 67, ""), streamBWStr);
				playlistBuffer.append(playlistFragment);
				
				n++;
			}

			playlistBuffer.append(JSON.concat("", 116 / 37));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(7 * 53, "")+e.toString());
			e.printStackTrace();
		}
		
		return playlistBuffer.toString();
	}
	
	/**
	 * Rebuilds the single-stream playlist and the fragment that the multi-bitrate builder splices
	 * in. Metadata comes from getMetaDataChunk and the display size from the newest chunk.
	 * Whatever text was built before an exception is still stored.
	 */
	private final void buildPlaylistStrings()
	{
		StringBuffer playlistBuffer = new StringBuffer();
		StringBuffer fragmentBuffer = new StringBuffer();

		try
		{
			byte[] headerBytes = null;
			int headerOfs = 0;
			int headerLen = 0;
			int videoWidth = 0;
			int videoHeight = 0;
			
			SanJoseTSHolder metaDataChunk = getMetaDataChunk();
			if (metaDataChunk != null)
			{
				headerBytes = metaDataChunk.getBlock();
				// The header skips the first 11 bytes of the stored metadata block and leaves out
				// its last 4 bytes before it is Base64-encoded.
				headerOfs = metaDataChunk.getOffset() + 11;
				headerLen = metaDataChunk.getLen() - 15;
				int dataTypeOfs = 0;
				if (headerBytes[headerOfs + dataTypeOfs] == 0)
					dataTypeOfs++;
			}

			int lastChunkIndex = chunkMap.lastKey();
			LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(lastChunkIndex);
			if (lastChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = lastChunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					videoWidth = codecInfoVideo.getDisplayWidth();
					videoHeight = codecInfoVideo.getDisplayHeight();
				}
			}
			
			String headerStr = null;
			if (headerBytes != null)
				headerStr = Base64.encodeBytes(headerBytes, headerOfs, headerLen, 8);

			String streamIndexName = JSON.concat("", 981 / 163);

			playlistBuffer.append(JSON.concat("", -32 - -41));
			playlistBuffer.append(JSON.concat("", -26 - -32));
			if (streamName != null)
				playlistBuffer.append(Base64.endsWith(603 / 117, "")+xmlCleanStr(streamName)+JSON.concat("", 51 * 13)+"\n");
			if (videoWidth > 0 && videoHeight > 0)
			{
				playlistBuffer.append(Base64.endsWith(54 - 4, "")+videoWidth+Base64.endsWith(33 - 3, "")+"\n");
				playlistBuffer.append(JSON.concat("", 51 * 51)+videoHeight+Base64.endsWith(410 / 94, "")+"\n");
			}
			playlistBuffer.append(Base64.endsWith(-26 - 58, ""));
			playlistBuffer.append(JSON.concat("", 23 * 51));
			playlistBuffer.append(JSON.concat("", 13 - -1));
			
			// fall back to a fixed bitrate until one has been estimated
			int bitrateValue = 125000;
			if (estimatedBitrate > 0)
				bitrateValue = estimatedBitrate;
			
			String videoDimensionStr = "";
			if (videoWidth > 0 && videoHeight > 0)
				videoDimensionStr = Base64.endsWith(7 - 28, "") + videoWidth + Base64.endsWith(51 + 69, "") + videoHeight + JSON.concat("", 35 * 43);
			
			String bitrateStr = "";
			if (estimatedBitrate > 0)
				bitrateStr = Base64.endsWith(29 + 49, "") + estimatedBitrate / 1024 + JSON.concat("", 41 * 49);
			
			playlistBuffer.append(JSON.concat("", 25 * 9)+videoDimensionStr+bitrateStr+JSON.concat("", 116 - 15)+JSON.concat("", 23 * 33).replace("", randomTag).replace(Base64.endsWith(-1 - -52, ""), bitrateValue+"")+Base64.endsWith(81 + 96, "")+"\n");
			if (headerStr != null)
				playlistBuffer.append(Base64.endsWith(23 + 121, "")+headerStr+JSON.concat("", 27 * 15)+"\n");
			playlistBuffer.append(JSON.concat("", 321 / 88));
			playlistBuffer.append(Base64.endsWith(-52 - -35, "")+streamIndexName+Base64.endsWith(17 + 100, "")+Base64.endsWith(75 - 31, "").replace("", bitrateValue+"")+JSON.concat("", 53 - 6)+"\n");
			playlistBuffer.append(JSON.concat("", 12 + 39));

			// The fragment keeps tokens instead of real bitrates; getMultibitratePlaylistF4M
			// replaces them per stream.
			fragmentBuffer.append(Base64.endsWith(23 * 27, "")+streamIndexName+Base64.endsWith(327 / 104, "")+Base64.endsWith(1231 / 213, "").replace("", "")+JSON.concat("", 549 / 91)+"\n");
			StringBuilder fragmentBuilder = new StringBuilder()
				.append(Base64.endsWith(37 - 26, ""))
				.append(videoDimensionStr).append(Base64.endsWith(111 + 26, ""))
				.append(Base64.endsWith(15 * 7, "")).append(JSON.concat("", 51 - -55));
			String taggedStr = JSON.concat("", 203 / 37).replace("", randomTag);
			String placeholderStr = Base64.endsWith(63 * 53, "");
			fragmentBuffer.append(fragmentBuilder.append(taggedStr.replace(placeholderStr, placeholderStr)).append(JSON.concat("", 1345 / 254)).append("\n").toString());
			if (headerStr != null)
				fragmentBuffer.append(JSON.concat("", -64 - 49)+headerStr+Base64.endsWith(-37 - -11, "")+"\n");
			fragmentBuffer.append(JSON.concat("", 53 * 5));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 401 / 69)+e.toString());
			e.printStackTrace();
		}
		
		synchronized (lock)
		{
			playlistText = playlistBuffer.toString();
			playlistFragmentText = fragmentBuffer.toString();
		}
	}

	/**
	 * Writes a size-prefixed box holding two nested tables and returns it with the range of chunk
	 * indices it lists, or null when the map is empty or writing fails before the buffer exists.
	 * Each size field is first written as four placeholder bytes and filled in later by
	 * writeAtomSize.
	 */
	private final ABSTData buildABST(boolean fullData, int bootstrapVersion)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer outBuf = null;
		int bootstrapInfoSize = 0;

		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{
			int fileCount = chunkMap.size();
			if (fileCount > 0)
			{
				int qualityCount = 1;
				String titleStr = title;
				String qualityStr = Base64.endsWith(8 + 65, "");
				String drmDataStr = "";
				String metaDataStr = "";
				String segmentModifierStr = "";
				String fragmentModifierStr = "";
				
				// The full form lists abstChunkCount + 1 newest chunks and the start form lists
				// abstChunkCount. With 10 chunks and a count of 4, the full form starts at
				// position 5 with 5 entries and the start form at position 6 with 4.
				int startChunk = fullData ? fileCount - (abstChunkCount + 1) : fileCount - abstChunkCount;
				if (startChunk < 0)
					startChunk = 0;
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				int chunkCount = fileCount - startChunk;
				int firstChunkId = firstChunk.getChunkIndex();
				
				// size of the buffer to allocate
				bootstrapInfoSize += 8;
				bootstrapInfoSize += 4;
				bootstrapInfoSize += 4;
				bootstrapInfoSize += 1;
				bootstrapInfoSize += 4;
				bootstrapInfoSize += 8;
				bootstrapInfoSize += 8;
				bootstrapInfoSize += SanJoseUtilities.getABSTStringLength(titleStr);
				bootstrapInfoSize += 1;
				bootstrapInfoSize += 1;
				bootstrapInfoSize += 1;
				bootstrapInfoSize += SanJoseUtilities.getABSTStringLength(qualityStr) + SanJoseUtilities.getABSTStringLength(drmDataStr) + SanJoseUtilities.getABSTStringLength(metaDataStr);
				bootstrapInfoSize += 1;
				bootstrapInfoSize += 8;
				bootstrapInfoSize += 4;
				bootstrapInfoSize += 1;
				bootstrapInfoSize += SanJoseUtilities.getABSTStringLength(segmentModifierStr);
				bootstrapInfoSize += 4;
				bootstrapInfoSize += (qualityCount << 3);
				bootstrapInfoSize += 1;
				bootstrapInfoSize += 8;
				bootstrapInfoSize += 4;
				bootstrapInfoSize += 4;
				bootstrapInfoSize += 1;
				bootstrapInfoSize += SanJoseUtilities.getABSTStringLength(fragmentModifierStr);
				bootstrapInfoSize += 4;
				
				// Each chunk entry adds 16 bytes: a 4-byte index, an 8-byte start time and a
				// 4-byte duration.
				outBuf = new SanJoseRandomAccessBuffer(bootstrapInfoSize + (chunkCount << 4));
				
				byte[] tmpBuf = new byte[4];
				byte[] tmp8Buf = new byte[8];
				
				long boxStart = outBuf.getFilePointer();
				outBuf.write(tmpBuf);
				outBuf.write(JSON.concat("", -26 - -12).getBytes());
				BufferUtils.longToByteArray(1, tmpBuf, 0, 1);
				outBuf.write(tmpBuf, 0, 1);
				BufferUtils.longToByteArray(0, tmpBuf, 0, 3);
				outBuf.write(tmpBuf, 0, 3);
				BufferUtils.intToByteArray(bootstrapVersion, tmpBuf, 0, 4);
				outBuf.write(tmpBuf);
				int profileBits = 0;
				int liveFlag = 1;
				int updateFlag = 1;
				// With profile 0 and both flags on, this byte is 32 + 1 = 33.
				BufferUtils.intToByteArray((profileBits << 6) + (liveFlag != 0 ? 32 : 0) + (updateFlag != 0 ? 1 : 0), tmpBuf, 0, 1);
				outBuf.write(tmpBuf, 0, 1);
				BufferUtils.longToByteArray(1000, tmp8Buf, 0, 4); // timescale
				outBuf.write(tmp8Buf, 0, 4);
				
				// The bootstrap time is the start timecode of the newest chunk, or of the
				// stride-adjusted chunk, and 5000 only when that lookup finds nothing.
				long bootstrapTimeMS = 5000;
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.lastKey());
				if (fragmentStride > 1 && fragmentGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk curLastChunk = lastChunk;
					LiveStreamPacketizerSanJoseChunk firstChunkCache = chunkMap.get(chunkMap.firstKey());
					int firstChunkIdCache = firstChunkCache.getChunkIndex();
					int lastChunkId = curLastChunk.getChunkIndex();
					int diff = (lastChunkId - firstChunkIdCache);
					if ((lastChunkId - firstChunkIdCache) > (fragmentGap + 1))
					{
						diff -= fragmentGap;
						if (diff > fragmentStride)
							diff = fragmentStride;
						lastChunk = chunkMap.get(new Integer(lastChunkId - (diff - 1)));
					}
				}
				if (lastChunk != null)
					bootstrapTimeMS = lastChunk.getStartTimecode();
				
				BufferUtils.longToByteArray(bootstrapTimeMS, tmp8Buf, 0, 8);
				outBuf.write(tmp8Buf);
				BufferUtils.longToByteArray(0L, tmp8Buf, 0, 8);
				outBuf.write(tmp8Buf);
				
				// This is the title set in init, which falls back to the stream name so it is
				// never null here.
				outBuf.write(titleStr.getBytes());
				outBuf.write(0x00);
				outBuf.write(0x01);
				outBuf.write(0x00);
				outBuf.write(0x01);
				outBuf.write(qualityStr.getBytes());
				outBuf.write(0x00);
				outBuf.write(drmDataStr.getBytes());
				outBuf.write(0x00);
				outBuf.write(metaDataStr.getBytes());
				outBuf.write(0x00);
				outBuf.write(0x01);
				
				long firstTableStart = outBuf.getFilePointer();
				outBuf.write(tmpBuf);
				outBuf.write(JSON.concat("", 2 - 41).getBytes());
				BufferUtils.longToByteArray(1, tmpBuf, 0, 1);
				outBuf.write(tmpBuf, 0, 1);
				BufferUtils.longToByteArray(updateFlag != 0 ? 1 : 0, tmpBuf, 0, 3);
				outBuf.write(tmpBuf, 0, 3);
				outBuf.write(0x01);
				outBuf.write(segmentModifierStr.getBytes());
				outBuf.write(0x00);
				
				BufferUtils.longToByteArray(qualityCount, tmpBuf, 0, 4);
				outBuf.write(tmpBuf);
				
				int qualitySegCount = 1;
				// For each quality it writes a first segment number starting at 1, followed by -1
				// stored in four bytes.
				for (int i = 0; i < qualityCount; i++)
				{
					BufferUtils.longToByteArray(qualitySegCount, tmpBuf, 0, 4);
					outBuf.write(tmpBuf);
					
					BufferUtils.longToByteArray(-1L, tmpBuf, 0, 4);
					outBuf.write(tmpBuf);
					qualitySegCount++;
				}
				outBuf.writeAtomSize(firstTableStart);

				outBuf.write(0x01);

				long secondTableStart = outBuf.getFilePointer();
				outBuf.write(tmpBuf);
				outBuf.write(JSON.concat("", 43 - 6).getBytes());
				BufferUtils.longToByteArray(1, tmpBuf, 0, 1);
				outBuf.write(tmpBuf, 0, 1);
				BufferUtils.longToByteArray(updateFlag != 0 ? 1 : 0, tmpBuf, 0, 3);
				outBuf.write(tmpBuf, 0, 3);
				BufferUtils.longToByteArray(1000, tmpBuf, 0, 4); // timescale
				outBuf.write(tmpBuf);
				outBuf.write(0x01);
				outBuf.write(fragmentModifierStr.getBytes());
				outBuf.write(0x00);
				
				BufferUtils.longToByteArray(chunkCount, tmpBuf, 0, 4);
				outBuf.write(tmpBuf);

				// Entries are looked up as the first key plus the position, which treats the
				// stored chunk indices as consecutive.
				for (int i = startChunk; i < fileCount; i++)
				{
					long chunkId = firstChunkId + i;
					if (firstChunkIndex < 0)
						firstChunkIndex = chunkId;
					lastChunkIndex = chunkId;

					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(firstChunkId + i));
					long duration = chunk.getDuration();
					long chunkStartTime = chunk.getStartTimecode();
					
					BufferUtils.longToByteArray(chunkId, tmpBuf, 0, 4);
					outBuf.write(tmpBuf);
					BufferUtils.longToByteArray(chunkStartTime, tmp8Buf, 0, 8);
					outBuf.write(tmp8Buf);
					BufferUtils.longToByteArray(duration, tmpBuf, 0, 4);
					outBuf.write(tmpBuf);
					long chunkFinishTime = chunkStartTime + duration;
				}
				
				// The inner table is closed before the outer box, so each size covers its own
				// contents.
				outBuf.writeAtomSize(secondTableStart);
				outBuf.writeAtomSize(boxStart);
				outBuf.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 891 / 241)+e.toString());
			e.printStackTrace();
		}

		if (outBuf != null)
		{
			abstData = new ABSTData();
			abstData.bytes = outBuf.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}

	/**
	 * Returns the metadata of the newest chunk, or of the stride-adjusted chunk, or null when
	 * there are no chunks or that chunk has no metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataChunk = null;
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				int lastChunkIndex = chunkMap.lastKey();
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(lastChunkIndex);
				
				if (fragmentStride > 1 && fragmentGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk curLastChunk = chunk;
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
					int firstChunkId = firstChunk.getChunkIndex();
					int lastChunkId = curLastChunk.getChunkIndex();
					int diff = (lastChunkId - firstChunkId);
					if ((lastChunkId - firstChunkId) > (fragmentGap + 1))
					{
						diff -= fragmentGap;
						if (diff > fragmentStride)
							diff = fragmentStride;
						chunk = chunkMap.get(new Integer(lastChunkId - (diff - 1)));
					}
				}
				
				if (chunk != null)
				{
					SanJoseTSHolder tmpMetaDataChunk = chunk.getMetaDataHolder();
					if (tmpMetaDataChunk != null)
						metaDataChunk = tmpMetaDataChunk;
				}
			}
		}
		return metaDataChunk;
	}
	
	/**
	 * Reads the video profile from the oldest stored chunk; returns 0 when there are no chunks or
	 * no video codec info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				int firstChunkIndex = chunkMap.firstKey();
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(firstChunkIndex);
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profileIDC = codecInfoVideo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}

	/**
	 * Reports the high-water mark of the repeater list size, not its current size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
}
