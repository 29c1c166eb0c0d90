/*
 * Turns a live stream's FLV-style audio and video packets into MPEG-DASH fragmented MP4 segments
 * and keeps the most recent ones for lookup. The packet handler wired up in init delivers packets,
 * and this writer buffers them between startChunk and endChunk. At each endChunk it merges the two
 * buffers by timecode, optionally encrypts the samples, and builds a combined, an audio-only and a
 * video-only media segment and init segment. The audio and video chunks and their init chunks go
 * into the chunk set in slot 0, which is trimmed to a configured size. The get*Chunk, get*Init,
 * get*MimeType and indexStream methods read that set back. A single lock object guards all shared
 * state, and init must run before packets arrive because it creates that first chunk set.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncryptorFactory;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles all the low-level of packetizing for MPEG-DASH.
 *
 */
@SuppressWarnings("deprecation")
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	/**
	 * Used only as the key for logger lookups.
	 */
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	
	protected static final String CLASSNAME = "";

	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	/**
	 * Set by init; its props and appProps supply every tunable read there.
	 */
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Receives raw packets and calls back into this writer through the chunk-writer interface once
	 * it is registered in init.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	/**
	 * Placeholder until startStream overwrites it with the real stream name.
	 */
	protected String streamName = Base64.endsWith(59 * 43, "");
	/**
	 * Shared with every chunk set through setLock, so the writer and its chunk sets synchronize on
	 * one monitor and can nest calls without deadlock.
	 */
	protected Object lock = new Object();

	/**
	 * -1 means no chunk has started; startChunk sets it and endChunk passes it to createChunkM4S.
	 */
	protected long startTimecode = -1;
	/**
	 * Both codec ids are -1 until startChunk. endChunk writes segments only when the video id is 7
	 * or the audio id is 10 or 2.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	/**
	 * Filled by addToChunk between startChunk and endChunk, with codec config packets excluded;
	 * getSortedPackets drains both lists.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Starts at 1 and rises by one at every endChunk, including chunks whose codecs are
	 * unsupported, so ids can skip; it is the chunk-set key and the fragment sequence number.
	 */
	protected long chunkId = 1;
	/**
	 * Addressed through getChunkSetIndex. Only slot 0 is ever created here, so lookups that map to
	 * slots 1 to 3 find null.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
	
	/**
	 * Passed to trim on the chunk set after each chunk is stored.
	 */
	private int maxTrimChunks = 10;
	/**
	 * Per-chunk info logging covers only chunk ids up to this value; zero or less logs every
	 * chunk.
	 */
	private int debugChunkLimit = 10;
	private boolean debugLogging = false;
	private boolean debugIndexLogging = false;
	/**
	 * Caps how many of the newest chunks indexStream lists, for both video and audio.
	 */
	private int indexChunkCount = 5;
	private int audioIndexChunkCount = 5;
	
	/**
	 * Both bitrates stay at -1 until the first chunk with a positive duration measures them; after
	 * that they are never recomputed.
	 */
	private long audioBitrate = -1;
	private long videoBitrate = -1;
	/**
	 * Divisor that turns the millisecond end timecode into track units.
	 */
	private int millisPerSecond = 1000;
	/**
	 * -1 until measured once, together with the bitrates.
	 */
	private double frameRate = -1;
	/**
	 * Default target of 10000 ms, forwarded to the packet handler in init.
	 */
	private int chunkDurationTarget = 10 * 1000;
	/**
	 * Null means no encryption. Otherwise endChunk builds a fresh encryptor from it for every
	 * chunk.
	 */
	private MPEGDashEncInfo encInfo = null;
	private IMPEGDashEncryptor encryptor = null;
	
	/**
	 * Builds a log prefix from the application, instance and stream names. It dereferences stream,
	 * so it relies on startStream having run.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	/**
	 * Returns 0 until a chunk has measured the audio bitrate.
	 */
	public long getBitrateAudio()
	{
		long bitRate = 0;
		synchronized(lock)
		{
			if (audioBitrate >= 0)
				bitRate = audioBitrate;
		}
		return bitRate;
	}

	/**
	 * Returns 0 until a chunk has measured the video bitrate.
	 */
	public long getBitrateVideo()
	{
		long bitRate = 0;
		synchronized(lock)
		{
			if (videoBitrate >= 0)
				bitRate = videoBitrate;
		}
		return bitRate;
	}

	/**
	 * The getters lock the same monitor again, which Java allows, and holding the lock across both
	 * reads gives a sum from one consistent state.
	 */
	public long getBitrate()
	{
		long bitRate = 0;
		synchronized(lock)
		{
			bitRate += getBitrateAudio();
			bitRate += getBitrateVideo();
		}
		return bitRate;
	}
	
	/**
	 * Replaces whatever set was in that slot with an empty one, so any chunks it held are dropped.
	 * Only slot 0 gets mime types; any other id gets a bare set.
	 */
	private final MPEGDashChunkSet createChunkSet(int id){
		MPEGDashChunkSet chunkSet = (chunkSets[id] = new MPEGDashChunkSet());
		chunkSet.setLock(lock);
		switch (id){
			case 0:
				chunkSet.setAudioMimeType(JSON.concat("", 1317 / 222));
				chunkSet.setVideoMimeType(JSON.concat("", 3 + 8));
				chunkSet.setMediaMimeType(JSON.concat("", 45 + 65));
			break;
			default:
			break;
		}
		return chunkSet;
	}

	/**
	 * Returns to the pre-chunk state. Because chunkId restarts at 1 and slot 0 is replaced,
	 * earlier chunks can no longer be looked up and keys begin again.
	 */
	protected void doReset()
	{
		synchronized (lock)
		{
			this.startTimecode = -1;
			this.audioPackets.clear();
			this.videoPackets.clear();
			this.chunkId = 1;
			createChunkSet(0);
		}
	}

	/**
	 * Reads each tunable from props. For the debug settings it then reads appProps with the props
	 * result as the default, so an appProps value takes precedence where set.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, MPEGDashEncInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		
		this.maxTrimChunks = liveStreamPacketizer.props.getPropertyInt(JSON.concat("", 1525 / 227), this.maxTrimChunks);
		this.indexChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.endsWith(-14 - 26, ""), this.indexChunkCount);
		this.audioIndexChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.endsWith(1039 / 208, ""), this.audioIndexChunkCount);
		this.chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.concat("", 9 * 41), this.chunkDurationTarget);
		this.debugChunkLimit = liveStreamPacketizer.props.getPropertyInt(JSON.concat("", 7 * 53), this.debugChunkLimit);
		this.debugChunkLimit = liveStreamPacketizer.appProps.getPropertyInt(JSON.concat("", -26 - 12), this.debugChunkLimit);
		this.debugLogging = liveStreamPacketizer.props.getPropertyBoolean(JSON.concat("", 16 + 71), this.debugLogging);
		this.debugLogging = liveStreamPacketizer.appProps.getPropertyBoolean(Base64.endsWith(319 / 61, ""), this.debugLogging);
		this.debugIndexLogging = liveStreamPacketizer.props.getPropertyBoolean(JSON.concat("", 82 + 12), this.debugIndexLogging);
		this.debugIndexLogging = liveStreamPacketizer.appProps.getPropertyBoolean(Base64.endsWith(-17 - 39, ""), this.debugIndexLogging);
		
		this.encInfo = encInfo;

		// Registering this writer, the sort time of 600 and the chunk duration target must all
		// happen before packets arrive through handlePacket.
		packetHandler.setChunkWriter(this);
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		
		// Ensures slot 0 exists before the first endChunk, which stores chunks into it without a
		// null check.
		createChunkSet(0);
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (packetHandler != null)
			packetHandler.handlePacket(stream, amfPacket);
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}
		if (packetHandler != null)
			packetHandler.startStream(stream);
	}

	@Override
	public void resetStream()
	{
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		MediaCodecInfoAudio codecInfoAudio = null;
		synchronized(lock)
		{
			codecInfoAudio = this.codecInfoAudio;
		}
		return codecInfoAudio;
	}

	@Override
	public boolean isPacketizeAudio()
	{
		return true;
	}

	@Override
	public void setCodecInfoVideo( MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		MediaCodecInfoVideo codecInfoVideo = null;
		synchronized(lock)
		{
			codecInfoVideo = this.codecInfoVideo;
		}
		return codecInfoVideo;
	}

	public MPEGDashEncInfo getEncInfo()
	{
		MPEGDashEncInfo encInfo = null;
		synchronized(lock)
		{
			encInfo = this.encInfo;
		}
		return encInfo;
	}

	@Override
	public boolean isPacketizeVideo()
	{
		return true;
	}

	@Override
	public boolean isPacketizeData()
	{
		return true;
	}

	/**
	 * segmentIndex is not used. Clearing both buffers here discards any packets left over from an
	 * unfinished chunk.
	 */
	public void startChunk(int segmentIndex, int videoCodecId, int audioCodecId, long startTimecode)
	{
		synchronized (lock)
		{
			this.startTimecode = startTimecode;
			this.audioPackets.clear();
			this.videoPackets.clear();
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Type 8 is FLV audio and type 9 is FLV video. Codec config packets are dropped because init
	 * segments take their configuration from the codec info objects. Any other type, such as data,
	 * is ignored.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		int packetType = packetHolder.getType();
		AMFPacket amfPacket = packetHolder.getPacket();

		synchronized (lock)
		{
			switch (packetType)
			{
				case 8:
					if (!FLVUtils.isAudioCodecConfig(amfPacket))
					{
						audioPackets.add(packetHolder);
					}
					break;

				case 9:
					if (!FLVUtils.isVideoCodecConfig(amfPacket))
					{
						videoPackets.add(packetHolder);
					}
					break;
			}
		}
	}

	/**
	 * Merges the two buffers into one list in timecode order by repeatedly taking the earlier
	 * head, and audio wins ties. It assumes each buffer is already in ascending order. For
	 * example, audio [0, 23, 46] and video [0, 33] yield A0, V0, A23, V33, A46. Both buffers end
	 * up empty.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> sortedPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();

		synchronized (lock)
		{
			int numAudioPackets = audioPackets.size();
			int numVideoPackets = videoPackets.size();

			while (numAudioPackets != 0 || numVideoPackets != 0)
			{
				LiveStreamPacketizerPacketHolder packet = null;

				// Long.MAX_VALUE stands in for an exhausted list, so the other list is always
				// chosen once one runs out.
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;

				if (numAudioPackets > 0)
					audioTimecode = audioPackets.get(0).getTimecode();
				if (numVideoPackets > 0)
					videoTimecode = videoPackets.get(0).getTimecode();

				if (audioTimecode <= videoTimecode)
				{
					packet = audioPackets.remove(0);
					numAudioPackets--;
				}
				else
				{
					packet = videoPackets.remove(0);
					numVideoPackets--;
				}

				sortedPackets.add(packet);

				if (numAudioPackets == 0 && numVideoPackets == 0)
					break;
			}
		}

		return sortedPackets;
	}
	
	// H.264
	private final boolean isVideoCodec(int code){
		return code == 7;
	}
	
	// AAC or MP3
	private final boolean isAudioCodec(int code){
		return code == 10 || code == 2;
	}
	
	/**
	 * Public wrapper so callers can apply the same codec test that endChunk uses.
	 */
	public boolean isValidAudioCodec(int code){
		return isAudioCodec(code);
	}
	
	public boolean isValidVideoCodec(int code){
		return isVideoCodec(code);
	}

	/**
	 * A new encryptor per chunk restarts encryption state for every segment. The chunk id advances
	 * and the buffers are cleared even when no segment is written.
	 */
	public void endChunk(long endTimecode)
	{
		if (encInfo != null)
		{
			encryptor = MPEGDashEncryptorFactory.createEncryptor(encInfo);
		}
		if (isVideoCodec(videoCodecId) || isAudioCodec(audioCodecId))
		{
 			createChunkM4S(startTimecode,endTimecode);
		}
		
		synchronized(lock)
		{
			this.chunkId++;
			this.audioPackets.clear();
			this.videoPackets.clear();
		}
	}

	/**
	 * These fields persist across chunks. aacFrame holds the AAC config decoded from the codec
	 * info. lastSampleRate, audioSampleBase and audioSampleCount carry a sample-position clock
	 * from one AAC packet to the next.
	 */
	private AACFrame aacFrame = null;
	private int lastSampleRate = -1;
	private long audioSampleBase = -1;
	private int audioSampleCount = -1;
	/**
	 * Gates the console prints in the AAC clock logic.
	 */
	private boolean debugPrint = false;
	
	/**
	 * Builds all six segment byte lists for one chunk. It snapshots the chunk id and codec info
	 * under the lock, converts each packet to an MP4 sample in 90 kHz video units or
	 * audio-sample-rate units, and fills two fragment descriptions. From those it writes a moof
	 * and mdat for each track combination, then an ftyp and moov init for each, and stores the
	 * audio and video chunks. Media-segment layout is delegated to MP4FragmentWriter.
	 */
	public void createChunkM4S(long startTimecode, long endTimecode)
	{
		// Draining the buffers happens before the lock is taken for the snapshot, so packets added
		// in between wait for the next chunk.
		List<LiveStreamPacketizerPacketHolder> sortedPackets = getSortedPackets();

		MediaCodecInfoAudio codecAudio = null;
		MediaCodecInfoVideo codecVideo = null;
		long chunkId = 0;

		synchronized(lock)
		{
			chunkId = this.chunkId;
			codecAudio = this.codecInfoAudio;
			codecVideo = this.codecInfoVideo;
		}
		
		Long cid = new Long(chunkId);
		// With a limit of 10, chunks 1 to 10 log and later ones do not; with a limit of 0, every
		// chunk logs.
		boolean debugLog = debugChunkLimit > 0 ? chunkId <= debugChunkLimit : true;

		// The first constructor argument follows getChunkSetIndex's track numbering: 0 is media, 1
		// is video and 2 is audio.
		MPEGDashDashChunk mediaChunk = new MPEGDashDashChunk(0,chunkId);
		PacketFragmentList outputMediaPacketsList = mediaChunk.getFragments();
		
		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2,chunkId);
		PacketFragmentList outputAudioPacketsList = audioChunk.getFragments();
		
		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1,chunkId);
		PacketFragmentList outputVideoPacketsList = videoChunk.getFragments();
		
		PacketFragmentList initMediaPacketsList = new MPEGDashDashChunk(0,chunkId).getFragments();

		MPEGDashDashChunk audioInitChunk = new MPEGDashDashChunk(2,chunkId);
		PacketFragmentList initAudioPacketsList = audioInitChunk.getFragments();
		
		MPEGDashDashChunk videoInitChunk = new MPEGDashDashChunk(1,chunkId);
		PacketFragmentList initVideoPacketsList = videoInitChunk.getFragments();

		HTTPStreamerPendingFragment pendingVideoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment pendingAudioFragment = new HTTPStreamerPendingFragment();

		long priorVideoTimecode = -1;
		long videoDuration = -1;
		long priorAudioTimecode = -1;
		long audioDuration = -1;
		
		// Defaults used when no AAC config is available. The audio value is replaced by the sample
		// rate decoded from the AAC config.
		int audioTimescale = 48000;
		int videoTimescale = 90000;

		int numAudioPackets = 0;
		int numVideoPackets = 0;
		int numKeyFrames = 0;
		int outputAudioDataSize = 0;
		int outputVideoDataSize = 0;
		
		if (codecAudio != null)
		{
			byte[] aacConfig = codecAudio.getCodecConfig();
			if (aacConfig != null)
			{
				// Overwrites the shared aacFrame on every chunk that has audio codec config.
				// Without config, the frame from an earlier chunk stays in use.
				aacFrame = AACUtils.decodeAACCodecConfig(aacConfig, 0);			
				if (aacFrame != null)
				{
					audioTimescale = aacFrame.getSampleRate();
				}
			}
		}
		
		// Fixed for the whole chunk; every audio timecode and the audio track header use it.
		int audioTrackTimescale = audioTimescale;

		List<MPEGDashSampleAuxiliaryData> sampleVideoAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>(); 
		List<MPEGDashSampleAuxiliaryData> sampleAudioAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>(); 
		
		for (LiveStreamPacketizerPacketHolder packetHolder : sortedPackets)
		{
			AMFPacket amfPacket = packetHolder.getPacket();
			int packetType = amfPacket.getType();
			int packetSize = amfPacket.getSize();
			byte[] packetData = amfPacket.getData();
			int packetUseOffset = 0;

			long absoluteTimecode = amfPacket.getAbsTimecode();

			// Converts milliseconds to track units. For example, 2000 ms becomes 180000 at 90 kHz
			// and 88200 at 44100 Hz.
			long videoTimecode = (absoluteTimecode * videoTimescale) / 1000;
			long audioTimecode = (absoluteTimecode * audioTrackTimescale) / 1000;

			if (packetType == 8)
			{
				int codecId = FLVUtils.getAudioCodec(amfPacket);
				if (codecId == 10 && !FLVUtils.isAudioCodecConfig(amfPacket))
				{
					if (aacFrame != null)
					{
						// The first AAC packet, or a change of sample rate, restarts the clock.
						// Because lastSampleRate starts at -1, the continue branch never sees the
						// initial audioSampleCount of -1.
						if (lastSampleRate == -1 || lastSampleRate != audioTimescale)
						{
							lastSampleRate = audioTimescale;
							audioSampleBase =  Math.round(audioTimecode * audioTimescale / 1000.0);
						}
						else
						{
							// continue the AAC sample count when the packet timecode is within 1ms of it
							long scaledTimecode = audioSampleBase + audioSampleCount;
							long ts2 = Math.round(scaledTimecode * 1000.0 / lastSampleRate);
							// For example, with a base of 441000 and 1024 samples at 44100 Hz, the
							// expected position is 442024, or 10023 ms after rounding. A packet
							// stamped 10022 to 10024 ms continues the count; anything else
							// restarts the base.
							int delta = (int) Math.abs(ts2 - absoluteTimecode);
							
							if (debugPrint)
								System.out.println(JSON.concat("", 59 * 21)+delta+JSON.concat("", -39 - -48)+ts2+""+absoluteTimecode+""+lastSampleRate);
							
							if (delta <= 1)
							{
								videoTimecode = Math.round((double)(scaledTimecode * 90000)/lastSampleRate);
								audioSampleBase = scaledTimecode;
							}
							else
							{
								audioSampleBase =  Math.round(audioTimecode * audioTimescale / 1000.0);
								if (debugPrint)
									System.out.println(JSON.concat("", 1162 / 212)+audioSampleBase);
							}
						}
						
						// Remembers the sample count per frame from the AAC config, so the next
						// packet can compute its expected position.
						audioSampleCount = aacFrame.getSampleCount();
					}
				}
			}
			if (packetType == 9)
			{
				// Config packets are skipped even though addToChunk already filters them, because
				// sortedPackets is built from those same holders.
				if (FLVUtils.isVideoCodecConfig(amfPacket))
					continue;

				// FLV AVC video tags start with a 5-byte header: the frame type and codec byte,
				// the AVC packet type and a 3-byte composition time. The sample data follows it.
				int headerSize = 5;
				int videoDataSize = packetSize - headerSize;
				int videoFrameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
				// Composition offset in track units; for example, 67 ms becomes 6030.
				int videoTimecodeOffset = (FLVUtils.getVideoTimecodeOffset(amfPacket) * videoTimescale) / 1000;

				PacketFragmentList packetFragmentList = new PacketFragmentList();
				// When not encrypting, the sample is one fragment covering the packet bytes after
				// the header.
				if (encryptor == null)
					packetFragmentList.addPacketFragment(new PacketFragment(packetData,headerSize,videoDataSize));
				else
				{
					// Encrypted path: each sample gets an IV and a subsample list. The loop walks
					// 4-byte length-prefixed NAL units and emits clear and encrypted pieces in
					// order.
					MPEGDashSampleAuxiliaryData sampleAuxiliaryData = new MPEGDashSampleAuxiliaryData();
					sampleAuxiliaryData.iv = encryptor.startEncryption();
					// from here on videoDataSize is the end offset of the NAL unit data in packetData
					videoDataSize +=5;
					packetUseOffset = headerSize;
					
					do 
					{
						int size = 0;
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxiliaryData.new MPEGDashSubSample();

						// Stops at the end of the data, or when too few bytes remain for another
						// length field.
						if (packetUseOffset == videoDataSize || packetUseOffset+4 > videoDataSize)
							break;
						size = BufferUtils.byteArrayToInt(packetData, packetUseOffset,4);
						
						// A zero, negative or overrunning length ends the walk, and the rest of
						// the data is recorded as one clear subsample.
						if (size <= 0 || packetUseOffset+size+4 > videoDataSize)
						{
							subSample.clearDataSize = videoDataSize - packetUseOffset; 
							subSample.encryptedDataSize = 0;
							
							sampleAuxiliaryData.subSamples.add(subSample);
							packetUseOffset += subSample.clearDataSize;
							break;
						}
						// only coded slice NAL units (non-IDR and IDR) are encrypted
						switch(packetData[packetUseOffset+4] & 0x1f)
						{
							case 1:
							case 5:
								// The clear prefix is the remainder modulo the block size, so the
								// encrypted part is whole blocks. Anything under 5 bytes gets
								// another block, keeping the length field and NAL header byte
								// clear. With block 16 and size 100, 104 gives 8 clear and 96
								// encrypted; with size 108, 112 gives 0, bumped to 16 clear and 96
								// encrypted.
								subSample.clearDataSize = (4 + size) % encryptor.getBlockSize();
								
								if(subSample.clearDataSize < 5)
									subSample.clearDataSize += encryptor.getBlockSize();
								
								packetFragmentList.addPacketFragment(new PacketFragment(packetData, packetUseOffset, subSample.clearDataSize));
								packetUseOffset += subSample.clearDataSize;
								subSample.encryptedDataSize = 4 + size - subSample.clearDataSize;
								
								// The encryptor returns the ciphertext in a separate buffer, so
								// the fragment reads it from offset 0.
								packetFragmentList.addPacketFragment(new PacketFragment(encryptor.encryptData(packetData, packetUseOffset, subSample.encryptedDataSize), 0, subSample.encryptedDataSize));
								packetUseOffset += subSample.encryptedDataSize;

								break;
							default:
								// Every other NAL type is left entirely clear.
								subSample.clearDataSize = 4 + size;
								subSample.encryptedDataSize = 0;
								
								packetFragmentList.addPacketFragment(new PacketFragment(packetData,packetUseOffset,subSample.clearDataSize));
								packetUseOffset += subSample.clearDataSize;
						}
						sampleAuxiliaryData.subSamples.add(subSample);
					}while (true);
				
					// One aux entry is added per encrypted video sample, in sample order, for the
					// saiz, saio and senc boxes written later.
					sampleVideoAuxData.add(sampleAuxiliaryData);
				}
				
				MP4MediaPacket videoPacket = new MP4MediaPacket();
				videoPacket.setType(9);
				videoPacket.getFragmentList().addPacketFragments(packetFragmentList);
				videoPacket.setTimecode(videoTimecode);
				videoPacket.setCTTS(videoTimecodeOffset);
				videoPacket.setFrameType(videoFrameType);

				// key frame
				if (videoFrameType == 1)
					numKeyFrames++;

				pendingVideoFragment.frames.add(videoPacket);
				pendingVideoFragment.size += packetFragmentList.size();
				// The first video sample of the chunk fixes the fragment's base decode time.
				if (pendingVideoFragment.startTime == -1)
				{
					pendingVideoFragment.startTime = videoTimecode;
					if (debugLog && debugLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 63 * 11)+getContextStr(stream)+JSON.concat("", 23 * 27)+chunkId+JSON.concat("", 98 - 75)+absoluteTimecode+Base64.endsWith(151 / 50, "")+pendingVideoFragment.startTime);
				}

				if (priorVideoTimecode >= 0 && videoTimecode > videoDuration)
					videoDuration = videoTimecode - priorVideoTimecode;
				// Tracks the last video timecode; it becomes the fragment end when fewer than two
				// video samples set a duration.
				priorVideoTimecode = videoTimecode;

				numVideoPackets++;
				// Summed for the one-time video bitrate estimate.
				outputVideoDataSize += videoDataSize;
			}
			else if (packetType == 8)
			{
				if (FLVUtils.isAudioCodecConfig(amfPacket))
				{
					continue;
				}
				
				// Strips the two-byte FLV audio tag header.
				int headerSize = 2;
				int audioDataSize = packetSize - headerSize;

				MP4MediaPacket audioPacket = new MP4MediaPacket();
				audioPacket.setType(8);
				audioPacket.setTimecode(audioTimecode);
				audioPacket.setFrameType(0);
				
				// The whole audio payload is encrypted as a single sample. If the encryptor
				// returns null, the sample stays clear and no aux entry is added for it.
				if (encryptor != null)
				{
					MPEGDashSampleAuxiliaryData sampleAuxiliaryData = new MPEGDashSampleAuxiliaryData();
					sampleAuxiliaryData.iv = encryptor.startEncryption();
					byte[] encrypteddata = encryptor.encryptData(packetData,headerSize,audioDataSize);
					if (encrypteddata != null)
					{
						headerSize = 0;
						packetData = encrypteddata;
						audioDataSize = packetData.length;
						sampleAudioAuxData.add(sampleAuxiliaryData);
					}
				}
				
				audioPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, headerSize, audioDataSize));

				pendingAudioFragment.frames.add(audioPacket);
				// Sizes accumulate into mediaSize, which positions each track's data in the mdat.
				pendingAudioFragment.size += audioPacket.getSize();
				if (pendingAudioFragment.startTime == -1)
				{
					pendingAudioFragment.startTime = audioTimecode;
					if (debugLog && debugLogging)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(597 / 175, "")+getContextStr(stream)+JSON.concat("", 829 / 122)+chunkId+JSON.concat("", 95 + 14)+absoluteTimecode+JSON.concat("", 42 - 60)+pendingAudioFragment.startTime);
				}

				// Keeps the last gap between consecutive audio samples, which is later added past
				// the final sample. At 44100 Hz, packets at 1000 ms and 1023 ms give 44100 and
				// 45114, a gap of 1014.
				if (priorAudioTimecode >= 0 && audioTimecode > priorAudioTimecode)
					audioDuration = audioTimecode - priorAudioTimecode;
				priorAudioTimecode = audioTimecode;

				numAudioPackets++;
				outputAudioDataSize += audioDataSize;
			}
		}

		// Starts track numbering at 1, but every segment loop below sets its own trackIds.
		int trackId = 1;
		MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
		// Misalignment checking
		if (debugLog && debugLogging){
			// Compares start times in seconds, rounded to the millisecond. Video at 900000/90000 =
			// 10.0 s and audio at 443000/44100 ≈ 10.045 s give 0.045, well under the 1.021 s
			// warning threshold.
			double videoStart = ((double)pendingVideoFragment.startTime / videoTimescale);
			double audioStart = ((double)pendingAudioFragment.startTime / audioTrackTimescale);
			double misalignment = Math.abs(videoStart-audioStart);
			misalignment = Math.round(misalignment*1000)/1000.0;
			if (misalignment > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 790 / 115)+getContextStr(stream)+JSON.concat("", -16 - -34)+chunkId+Base64.endsWith(-53 + 78, "")+misalignment);
		}

		// the video fragment ends at the chunk end timecode
		if (videoDuration >= 0)
		{
			// With an end timecode of 20000 ms, the fragment ends at 1800000. Otherwise it ends at
			// the last video timecode, so a single frame gives a duration of 0, and with no video,
			// -1 minus -1 is also 0.
			priorVideoTimecode = (endTimecode * videoTimescale) / millisPerSecond;
		}
		pendingVideoFragment.duration = priorVideoTimecode - pendingVideoFragment.startTime;
		if (debugLog && debugLogging)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(108 + 27, "")+getContextStr(stream)+JSON.concat("", 52 - 36)+chunkId+Base64.endsWith(536 / 100, "")+pendingVideoFragment.duration);

		MP4FragmentWriterMedia videoFragmentMedia = new MP4FragmentWriterMedia();
		videoFragmentMedia.encInfo = encInfo;
		videoFragmentMedia.sampleAuxData = sampleVideoAuxData;
		videoFragmentMedia.packets = pendingVideoFragment.frames;
		videoFragmentMedia.lastTimecode = priorVideoTimecode;
		videoFragmentMedia.writeUUID = false;
		videoFragmentMedia.timescaleAdjust = 1;
		videoFragmentMedia.timescale = videoTimescale;
		videoFragmentMedia.sequenceNumber = (int) chunkId;
		videoFragmentMedia.playReadySampleData = null;

		videoFragmentMedia.startTimecode = pendingVideoFragment.startTime;
		videoFragmentMedia.duration = pendingVideoFragment.duration;

		// data offset, first sample flags, sample duration, sample size, sample composition time offset
		videoFragmentMedia.trunFlags = 2821;

		videoFragmentMedia.trackId = trackId++;
		videoFragmentMedia.trackType = 9;
		videoFragmentMedia.trackCodec = 7;
		videoFragmentMedia.trackTimescale = videoTimescale;
		videoFragmentMedia.trackDuration = videoFragmentMedia.duration;
		videoFragmentMedia.trackWidth = 0;
		videoFragmentMedia.trackHeight = 0;
		// Width, height and the AVCC stay at 0 and null unless the video codec config parses.
		videoFragmentMedia.trackAVCCBytes = null;

		videoFragmentMedia.mediaSize = pendingVideoFragment.size;

		if (codecVideo != null)
		{
			// The AVCC is rebuilt from its SPS and PPS parts with the profile level, then decoded
			// again to get the display dimensions for the track header.
			byte[] rawAVCConfig = codecVideo.getCodecConfig();
			if (rawAVCConfig != null)
			{
				H264CodecConfigParts h264codecConfig = H264Utils.breakApartAVCC(rawAVCConfig, 0, rawAVCConfig.length);
				if (h264codecConfig != null)
				{
					RTPPacketCodecConfigInfo videoCodecConfigInfo = new RTPPacketCodecConfigInfo();
					videoCodecConfigInfo.sps = h264codecConfig.sps;
					videoCodecConfigInfo.ppss = new ArrayList<byte[]>();
					videoCodecConfigInfo.ppss.addAll(h264codecConfig.ppss);

					byte[] avcBytes = H264Utils.codecConfigInfoToAVCC(videoCodecConfigInfo, h264codecConfig.profileLevel);
					if (avcBytes != null)
					{
						videoFragmentMedia.trackAVCCBytes = avcBytes;
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(videoFragmentMedia.trackAVCCBytes);
						if (codecConfigInfo != null)
						{
							videoFragmentMedia.trackWidth = codecConfigInfo.getDisplayWidth();
							videoFragmentMedia.trackHeight = codecConfigInfo.getDisplayHeight();
						}
					}
				}
			}
		}

		if (audioDuration >= 0)
		{
			// The fragment ends one sample gap past the last audio sample; with a single audio
			// packet, the duration is 0.
			priorAudioTimecode += audioDuration;
		}
		pendingAudioFragment.duration = priorAudioTimecode - pendingAudioFragment.startTime;
		if (debugLog && debugLogging)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-21 - 54, "")+getContextStr(stream)+Base64.endsWith(98 - 75, "")+chunkId+Base64.endsWith(13 * 57, "")+pendingAudioFragment.duration);

		MP4FragmentWriterMedia audioFragmentMedia = new MP4FragmentWriterMedia();
		audioFragmentMedia.encInfo = encInfo;
		audioFragmentMedia.sampleAuxData = sampleAudioAuxData;
		audioFragmentMedia.packets = pendingAudioFragment.frames;
		audioFragmentMedia.lastTimecode = priorAudioTimecode;
		audioFragmentMedia.writeUUID = false;
		audioFragmentMedia.timescaleAdjust = 1;
		audioFragmentMedia.timescale = audioTrackTimescale;
		audioFragmentMedia.sequenceNumber = (int) chunkId;
		audioFragmentMedia.playReadySampleData = null;

		audioFragmentMedia.startTimecode = pendingAudioFragment.startTime;
		audioFragmentMedia.duration = pendingAudioFragment.duration;

		// data offset, sample duration, sample size
		audioFragmentMedia.trunFlags = 769;

		audioFragmentMedia.trackId = trackId++;
		audioFragmentMedia.trackType = 8;
		audioFragmentMedia.trackCodec = 10;
		audioFragmentMedia.trackTimescale = audioTrackTimescale;
		audioFragmentMedia.trackAudioSampleRate = audioTimescale;
		audioFragmentMedia.trackDuration = audioFragmentMedia.duration;
		audioFragmentMedia.trackWidth = 0;
		audioFragmentMedia.trackHeight = 0;
		audioFragmentMedia.trackAVCCBytes = null;
		// sample description index, default sample duration, size and flags
		audioFragmentMedia.tfhdFlags = 58;
		audioFragmentMedia.tfhdSampleDescriptionIndex = 1;
		audioFragmentMedia.tfhdDefaultSampleDuration = 0;
		audioFragmentMedia.tfhdDefaultSampleSize = 0;
		audioFragmentMedia.tfhdDefaultSampleFlags = 0;

		audioFragmentMedia.mediaSize = pendingAudioFragment.size;

		if (codecAudio != null)
		{
			// The channel count and raw AAC config go into the audio sample description.
			audioFragmentMedia.trackAudioChannelCount = codecAudio.getAudioChannels();
			byte[] rawAACConfig = codecAudio.getCodecConfig();
			if (rawAACConfig != null)
				audioFragmentMedia.trackAACConfigBytes = rawAACConfig;
		}

		// Brand strings for the media segment headers. The init loop later replaces them with
		// four-entry arrays.
		audioFragmentMedia.majorBrand = JSON.concat("", 82 - 14);
		audioFragmentMedia.compatibleBrands = new String[2];
		audioFragmentMedia.compatibleBrands[0] = Base64.endsWith(56 - 55, "");
		audioFragmentMedia.compatibleBrands[1] = JSON.concat("", 522 / 93);

		videoFragmentMedia.majorBrand = Base64.endsWith(7 * 3, "");
		videoFragmentMedia.compatibleBrands = new String[2];
		videoFragmentMedia.compatibleBrands[0] = JSON.concat("", 17 - 35);
		videoFragmentMedia.compatibleBrands[1] = Base64.endsWith(26 + 29, "");

		// media segments: 0 = audio and video, 1 = audio only, 2 = video only
		for (int i=0;i<3;i++)
		{
			MP4FragmentWriterMedia firstMedia = null;
			MP4FragmentWriterMedia secondMedia = null;
			PacketFragmentList outputPacketFragmentList = null;
			List<MP4FragmentWriterMedia> writeTracks = new ArrayList<MP4FragmentWriterMedia>();
			switch(i)
			{
				case 0:
					outputPacketFragmentList = outputMediaPacketsList;
					firstMedia = videoFragmentMedia;
					secondMedia = audioFragmentMedia;
					// Both fragment descriptions are reused across iterations, so trackIds must be
					// set before each write. The combined segment numbers audio 1 and video 2, and
					// single-track segments use 1.
					videoFragmentMedia.trackId = 2;
					audioFragmentMedia.trackId = 1;
					writeTracks.add(videoFragmentMedia);
					writeTracks.add(audioFragmentMedia);
					break;
				case 1:
					outputPacketFragmentList = outputAudioPacketsList;
					secondMedia = audioFragmentMedia;
					audioFragmentMedia.trackId = 1;
					writeTracks.add(audioFragmentMedia);
					break;
				case 2:
					outputPacketFragmentList = outputVideoPacketsList;
					firstMedia = videoFragmentMedia;
					videoFragmentMedia.trackId = 1;
					writeTracks.add(videoFragmentMedia);
					break;
				default:
					break;
			}

			// The header buffer is sized up front from whichever media are present; the writer
			// takes audio first and video second.
			int fileHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(secondMedia,firstMedia);
			int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(secondMedia,firstMedia);
			byte[] moofHeader = new byte[fileHeaderSize + moofHeaderSize];

			int fileOffset = 0;

			fileOffset = MP4FragmentWriter.writeAtomSTYP(moofHeader, fileOffset, writerContext, secondMedia, firstMedia);

			// The sidx writer is given the moof header size.
			fileOffset = MP4FragmentWriter.writeAtomSIDX(moofHeader, fileOffset, writerContext, secondMedia, firstMedia, moofHeaderSize);

			fileOffset = MP4FragmentWriter.writeStartMOOF(moofHeader, fileOffset, writerContext);

			MP4FragmentWriterMedia singleReferenceMedia = null;
			// The mfhd takes its sequence number from video when present, or else from audio; both
			// carry the same chunk id.
			if (firstMedia == null)
				singleReferenceMedia = secondMedia;
			else
				singleReferenceMedia = firstMedia;
			fileOffset = MP4FragmentWriter.writeAtomMFHD(moofHeader, fileOffset, writerContext, singleReferenceMedia);

			// Each trun's data offset starts at the header size and moves forward by each earlier
			// track's mediaSize. With header size H and video size V, audio's samples start at H +
			// V, matching the payload order written below.
			long offsetDataOffset = moofHeaderSize;
			Iterator<MP4FragmentWriterMedia> itWriteTrack = writeTracks.iterator();
			while(itWriteTrack.hasNext())
			{
				MP4FragmentWriterMedia writeTrack = itWriteTrack.next();
				fileOffset = MP4FragmentWriter.writeStartTRAF(moofHeader, fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeAtomTFHD(moofHeader, fileOffset, writerContext, writeTrack);
				fileOffset = MP4FragmentWriter.writeAtomTFDT(moofHeader, fileOffset, writerContext, writeTrack);
				fileOffset = MP4FragmentWriter.writeAtomTRUNDASH(moofHeader, fileOffset, writerContext, writeTrack, offsetDataOffset);

				if (writeTrack.writeUUID)
					fileOffset = MP4FragmentWriter.writeAtomUUID(moofHeader, fileOffset, writerContext, writeTrack);

				if (writeTrack.playReadySampleData != null)
					fileOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(moofHeader, fileOffset, writerContext, writeTrack);

				// Encryption boxes are written into every track fragment whenever encInfo is set.
				if (encInfo != null)
				{
					fileOffset = MP4FragmentWriter.writeAtomSAIZ(moofHeader, fileOffset, writerContext, writeTrack);
					fileOffset = MP4FragmentWriter.writeAtomSAIO(moofHeader, fileOffset, writerContext, writeTrack);
					fileOffset = MP4FragmentWriter.writeAtomSENC(moofHeader, fileOffset, writerContext, writeTrack);
				}

				fileOffset = MP4FragmentWriter.writeStopTRAF(moofHeader, fileOffset, writerContext);
				offsetDataOffset += writeTrack.mediaSize;
			}

			fileOffset = MP4FragmentWriter.writeStopMOOF(moofHeader, fileOffset, writerContext);

			fileOffset = MP4FragmentWriter.writeStartMDAT(moofHeader, fileOffset, writerContext);

			// The header buffer ends with the mdat start, so the sample payload fragments appended
			// next follow it directly.
			outputPacketFragmentList.addPacketFragment(new PacketFragment(moofHeader,0,moofHeader.length));

			itWriteTrack = writeTracks.iterator();
			while(itWriteTrack.hasNext())
			{
				MP4FragmentWriterMedia writeTrack = itWriteTrack.next();
				int packetsSize = writeTrack.packets.size();
				for(int f=0;f<packetsSize;f++)
				{
					IMP4MediaPacket amfSample = writeTrack.packets.get(f);
					List<IPacketFragment> packetFragments = amfSample.getFragmentList().getFragments();

					Iterator<IPacketFragment> itPacketFragments = packetFragments.iterator();
					while(itPacketFragments.hasNext())
					{
						IPacketFragment packetFragment = itPacketFragments.next();
						outputPacketFragmentList.addPacketFragment(new PacketFragment(packetFragment.getBuffer(),packetFragment.getOffset(),packetFragment.getLen()));
						// Counting the payload bytes here lets writeStopMDAT see the full mdat
						// extent.
						fileOffset += packetFragment.getLen();
					}
				}
			}

			MP4FragmentWriter.writeStopMDAT(moofHeader, fileOffset, writerContext);
		}

		// Four-entry brand arrays for the init segments; the loop below replaces index 1
		// separately for each combination.
		videoFragmentMedia.majorBrand = JSON.concat("", 513 / 90);
		videoFragmentMedia.compatibleBrands = new String[4];
		videoFragmentMedia.compatibleBrands[0] = Base64.endsWith(-23 + 54, "");
		videoFragmentMedia.compatibleBrands[1] = JSON.concat("", 41 * 19);
		videoFragmentMedia.compatibleBrands[2] = JSON.concat("", 3 * 45);
		videoFragmentMedia.compatibleBrands[3] = JSON.concat("", 127 + 86);

		audioFragmentMedia.majorBrand = JSON.concat("", 530 / 96);
		audioFragmentMedia.compatibleBrands = new String[4];
		audioFragmentMedia.compatibleBrands[0] = Base64.endsWith(19 * 45, "");
		audioFragmentMedia.compatibleBrands[1] = Base64.endsWith(15 * 37, "");
		audioFragmentMedia.compatibleBrands[2] = Base64.endsWith(55 * 41, "");
		audioFragmentMedia.compatibleBrands[3] = JSON.concat("", -12 - 60);

		audioFragmentMedia.componentName = Base64.endsWith(931 / 241, "");
		videoFragmentMedia.componentName = Base64.endsWith(11 - 53, "");

		long videoChunkDuration = 0;
		//media init
		for (int i=0;i<3;i++)
		{
			MP4FragmentWriterMedia firstMedia = null;
			MP4FragmentWriterMedia secondMedia = null;
			int fileSize = 0;
			// The mvhd records the next free track id: 3 for the two-track init and 2 for
			// single-track inits.
			int nextTrackId = 2;
			PacketFragmentList outputPacketsList = null;
			List<MP4FragmentWriterMedia> writeTracks = new ArrayList<MP4FragmentWriterMedia>();
			String trackType = "";

			switch(i)
			{
				case 0:
					audioFragmentMedia.compatibleBrands[1] = Base64.endsWith(15 + 81, "");
					videoFragmentMedia.compatibleBrands[1] = Base64.endsWith(-21 - -15, "");
					firstMedia = videoFragmentMedia;
					secondMedia = audioFragmentMedia;
					// As with the media header size, the init size is computed with audio first
					// and video second.
					fileSize = MP4FragmentWriter.getDashInitFileSize(audioFragmentMedia,videoFragmentMedia);
					outputPacketsList = initMediaPacketsList;
					videoFragmentMedia.trackId = 2;
					audioFragmentMedia.trackId = 1;
					nextTrackId = 3;
					writeTracks.add(videoFragmentMedia);
					writeTracks.add(audioFragmentMedia);
					trackType = JSON.concat("", 19 + 28);
					break;
				case 1:
					audioFragmentMedia.compatibleBrands[1] = Base64.endsWith(15 * 17, "");
					videoFragmentMedia.compatibleBrands[1] = Base64.endsWith(673 / 202, "");
					firstMedia = null;
					secondMedia = audioFragmentMedia;
					fileSize = MP4FragmentWriter.getDashInitFileSize(audioFragmentMedia,null);
					outputPacketsList = initAudioPacketsList;
					audioFragmentMedia.trackId = 1;
					writeTracks.add(audioFragmentMedia);
					trackType = Base64.endsWith(23 * 15, "");
					break;
				case 2:
					audioFragmentMedia.compatibleBrands[1] = JSON.concat("", 17 * 51);
					videoFragmentMedia.compatibleBrands[1] = JSON.concat("", 29 * 25);
					firstMedia = videoFragmentMedia;
					secondMedia = null;
					fileSize = MP4FragmentWriter.getDashInitFileSize(null,videoFragmentMedia);
					outputPacketsList = initVideoPacketsList;
					videoFragmentMedia.trackId = 1;
					writeTracks.add(videoFragmentMedia);
					trackType = Base64.endsWith(89 + 79, "");
					break;
				default:
					break;
			}

			byte[] mp4Bytes = new byte[fileSize];
			int fileOffset = 0;

			MP4FragmentWriterMedia referenceMedia = firstMedia;
			if (referenceMedia == null)
				referenceMedia = secondMedia;

			fileOffset = MP4FragmentWriter.writeAtomFTYP(mp4Bytes, fileOffset, writerContext, referenceMedia);
			fileOffset = MP4FragmentWriter.writeStartMOOV(mp4Bytes, fileOffset, writerContext);

			fileOffset = MP4FragmentWriter.writeAtomMVHD(mp4Bytes, fileOffset, writerContext, referenceMedia, nextTrackId);

			// A pssh box is written only when the reference media carries encryption info.
			if (referenceMedia.encInfo != null)
				fileOffset = MP4FragmentWriter.writeAtomPSSH(mp4Bytes, fileOffset, writerContext, referenceMedia.encInfo);

			fileOffset = MP4FragmentWriter.writeAtomIODS(mp4Bytes, fileOffset, writerContext, secondMedia,firstMedia);
			fileOffset = MP4FragmentWriter.writeStartMVEX(mp4Bytes, fileOffset, writerContext);

			// Each track's trex goes inside mvex before any trak box is written.
			Iterator<MP4FragmentWriterMedia> itWriteTrack = writeTracks.iterator();
			while(itWriteTrack.hasNext())
			{
				MP4FragmentWriterMedia loopMedia = itWriteTrack.next();
				fileOffset = MP4FragmentWriter.writeAtomTREX(mp4Bytes, fileOffset, writerContext, loopMedia);
			}

			fileOffset = MP4FragmentWriter.writeStopMVEX(mp4Bytes, fileOffset, writerContext);

			itWriteTrack = writeTracks.iterator();
			while(itWriteTrack.hasNext())
			{
				MP4FragmentWriterMedia loopMedia = itWriteTrack.next();
				fileOffset = MP4FragmentWriter.writeStartTRAK(mp4Bytes, fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeAtomTKHD(mp4Bytes, fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeStartMDIA(mp4Bytes, fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeAtomMDHD(mp4Bytes, fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeAtomHDLR(mp4Bytes, fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeStartMINF(mp4Bytes, fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeAtomVMHDSMHD(mp4Bytes, fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeStartDINF(mp4Bytes, fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeAtomDREF(mp4Bytes, fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeStopDINF(mp4Bytes, fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeStartSTBL(mp4Bytes,  fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeAtomSTSD(mp4Bytes,  fileOffset, writerContext, loopMedia);
				// The sample tables are left empty because every sample lives in the media
				// segments.
				fileOffset = MP4FragmentWriter.writeAtomSTTSEmpty(mp4Bytes,  fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeAtomSTSCEmpty(mp4Bytes,  fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeAtomSTSZEmpty(mp4Bytes,  fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeAtomSTCOEmpty(mp4Bytes,  fileOffset, writerContext, loopMedia);
				fileOffset = MP4FragmentWriter.writeStopSTBL(mp4Bytes,  fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeStopMINF(mp4Bytes, fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeStopMDIA(mp4Bytes, fileOffset, writerContext);
				fileOffset = MP4FragmentWriter.writeStopTRAK(mp4Bytes, fileOffset, writerContext);
			}

			MP4FragmentWriter.writeStopMOOV(mp4Bytes, fileOffset, writerContext);

			outputPacketsList.addPacketFragment(new PacketFragment(mp4Bytes,0,mp4Bytes.length));

			// Converts the video fragment duration to ms; for example, 900000 at 90 kHz gives
			// 10000. Every iteration computes the same value, and only the first is kept for the
			// bitrate estimate.
			long chunkDuration = pendingVideoFragment.duration;
			if (chunkDuration > 0)
				chunkDuration = chunkDuration * 1000 / videoTimescale;
			if (i == 0)
				videoChunkDuration = chunkDuration;

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 3 * 55)+getContextStr(stream)+Base64.endsWith(315 / 46, "")+chunkId+Base64.endsWith(441 / 86, "")+trackType+Base64.endsWith(45 + 117, "")+numAudioPackets+""+numVideoPackets+""+numKeyFrames+Base64.endsWith(-47 - -58, "")+chunkDuration);
		}

		MP4FragmentWriterMedia chunkedMedia = null;
		// Chunk timing follows video unless the chunk holds no video bytes, in which case it
		// follows audio.
		chunkedMedia = videoFragmentMedia;
		if (videoFragmentMedia.mediaSize == 0)
			chunkedMedia = audioFragmentMedia;

		mediaChunk.setTimescale(chunkedMedia.timescale);
		mediaChunk.setTimecode(chunkedMedia.startTimecode);
		mediaChunk.setDuration(chunkedMedia.duration);

		videoChunk.setTimescale(videoFragmentMedia.timescale);
		videoChunk.setTimecode(videoFragmentMedia.startTimecode);
		videoChunk.setDuration(videoFragmentMedia.duration);

		audioChunk.setTimescale(audioFragmentMedia.timescale);
		// Audio chunk timing is rescaled from the chosen media rather than taken from the audio
		// fragment. A video start of 900000 at 90 kHz becomes 441000 at 44100 Hz.
		audioChunk.setTimecode((chunkedMedia.startTimecode * audioTrackTimescale) / chunkedMedia.timescale);
		audioChunk.setDuration((chunkedMedia.duration * audioTrackTimescale) / chunkedMedia.timescale);

		long fragmentDuration = videoChunkDuration;
		
		synchronized(lock)
		{
			// The estimate needs a positive video-based duration, so audio-only chunks never set
			// it. For example, 125000 bytes over 10000 ms gives 1000000 bits × 1000 / 10000 =
			// 100000 bps, and 300 frames over 10 s gives 30 fps.
			if (fragmentDuration > 0)
			{
				if (audioBitrate < 0 && numAudioPackets > 0)
				{
					long bitsPerSample = fragmentDuration;
					long totalBits = outputAudioDataSize * 8L;
					audioBitrate = (int) ((totalBits * 1000) / bitsPerSample);
				}

				if (videoBitrate < 0 && numVideoPackets > 0)
				{
					long bitsPerSample = fragmentDuration;
					long totalBits = outputVideoDataSize * 8L;
					videoBitrate = (int) ((totalBits * 1000) / bitsPerSample);
				}

				if (frameRate < 0 && numVideoPackets > 0)
				{
					frameRate = numVideoPackets / ((double)fragmentDuration/1000.0);
				}
			}
			MPEGDashChunkSet set = null;
			// Chunks are keyed by chunk id, the init chunks are replaced on every call, and trim
			// then bounds the set.
			set = chunkSets[0];
			set.putAudioChunk(cid,audioChunk);
			set.putVideoChunk(cid,videoChunk);
			
			set.audioInit = audioInitChunk;
			set.videoInit = videoInitChunk;

			set.trim(this.maxTrimChunks);
		}
	}

	// track: 0 = media, 1 = video, 2 = audio
	private final int getChunkSetIndex(int chunkType,int track){
		switch (chunkType){
			case 0:
				return track == 0 ? 1 : 0; 
			case 1:
				return 2;
			case 2:
				return 3;
			default:
				return -1;
		}
	}

	/**
	 * Looks up an audio chunk by time under the lock. It logs a warning and returns null when the
	 * type maps to no slot or to an empty one.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int type, long timescale)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,2);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(29 - -56, "")+getContextStr(stream)+Base64.endsWith(-33 - 43, "")+timescale+Base64.endsWith(37 * 13, ""));
				return null;
			}
			ret = chunkSets[index].getAudioChunkByTime(timescale);
		}
		return ret;
	}

	/**
	 * Same lookup as the audio version, against the video track's slot.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int type, long timescale)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,1);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 13 * 49)+getContextStr(stream)+Base64.endsWith(17 + 72, "")+timescale+JSON.concat("", 47 + 54));
				return null;
			}
			ret = chunkSets[index].getVideoChunkByTime(timescale);
		}
		return ret;
	}

	/**
	 * The media track with type 0 maps to slot 1, which is never created here, so this returns
	 * null after a warning.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int type, long timescale)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,0);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(87 - 5, "")+getContextStr(stream)+JSON.concat("", 120 + 76)+timescale+Base64.endsWith(44 - -25, ""));
				return null;
			}
			ret = chunkSets[index].getMediaChunkByTime(timescale);
		}
		return ret;
	}

	/**
	 * Looks up an audio chunk by chunk id, with the same null-and-warn handling as the time
	 * lookups.
	 */
	public MPEGDashDashChunk getAudioChunk(int type, long id)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,2);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(52 - 40, "")+getContextStr(stream)+Base64.endsWith(292 / 46, "")+id+JSON.concat("", 1070 / 179));
				return null;
			}
			ret = chunkSets[index].getAudioChunk(id);
		}
		return ret;
	}

	/**
	 * Looks up a video chunk by chunk id in the video track's slot.
	 */
	public MPEGDashDashChunk getVideoChunk(int type, long id)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type, 1);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-3 + 12, "")+getContextStr(stream)+Base64.endsWith(29 * 31, "")+id+JSON.concat("", -62 - 43));
				return null;
			}
			ret = chunkSets[index].getVideoChunk(id);
		}
		return ret;
	}

	/**
	 * Looks up a combined media chunk by chunk id in the media track's slot.
	 */
	public MPEGDashDashChunk getMediaChunk(int type, long id)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type, 0);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 45 * 19)+getContextStr(stream)+Base64.endsWith(41 + 18, "")+id+Base64.endsWith(255 / 37, ""));
				return null;
			}
			ret = chunkSets[index].getMediaChunk(id);
		}
		return ret;
	}

	/**
	 * Returns the audio init chunk that the latest createChunkM4S call stored.
	 */
	public MPEGDashDashChunk getAudioInit(int type)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,2);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", -74 + 94)+getContextStr(stream)+Base64.endsWith(52 - -53, ""));
				return null;
			}
			ret = chunkSets[index].getAudioInit();
		}
		return ret;
	}

	/**
	 * Returns the video init chunk that the latest createChunkM4S call stored.
	 */
	public MPEGDashDashChunk getVideoInit(int type)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,1);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 13 * 23)+getContextStr(stream)+Base64.endsWith(49 - 18, ""));
				return null;
			}
			ret = chunkSets[index].getVideoInit();
		}
		return ret;
	}

	/**
	 * Looks up the media init chunk in the media track's slot.
	 */
	public MPEGDashDashChunk getMediaInit(int type)
	{
		MPEGDashDashChunk ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,0);
			if (index < 0 || chunkSets[index] == null){
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 246 / 47)+getContextStr(stream)+Base64.endsWith(39 - -58, ""));
				return null;
			}
			ret = chunkSets[index].getMediaInit();
		}
		return ret;
	}

	/**
	 * Unlike the chunk lookups, the mime type getters return null without logging.
	 */
	public String getVideoMimeType(int type)
	{
		String ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,1);
			if (index < 0 || chunkSets[index] == null)
				return null;
			ret = chunkSets[index].getVideoMimeType();
		}
		return ret;
	}

	/**
	 * Reads the audio mime type that createChunkSet gave slot 0.
	 */
	public String getAudioMimeType(int type)
	{
		String ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,2);
			if (index < 0 || chunkSets[index] == null)
				return null;
			ret = chunkSets[index].getAudioMimeType();
		}
		return ret;
	}

	/**
	 * Reads the media mime type from the media track's slot.
	 */
	public String getMediaMimeType(int type)
	{
		String ret = null;
		synchronized(lock)
		{
			int index = getChunkSetIndex(type,0);
			if (index < 0 || chunkSets[index] == null)
				return null;
			ret = chunkSets[index].getMediaMimeType();
		}
		return ret;
	}

	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}
	
	/**
	 * Fills a live index item from the newest stored chunks. type indexes chunkSets directly
	 * rather than through getChunkSetIndex, so it must name a slot that has been created.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem,int type)
	{
		MediaCodecInfoVideo codecVideo = null;
		MediaCodecInfoAudio codecAudio = null;
		MPEGDashChunkSet chunkSet = null;
		synchronized(lock)
		{
			chunkSet = chunkSets[type];
			codecVideo = this.codecInfoVideo;
			long idVFirst = chunkSet.getVideoChunkIDFirst();
			// Video is listed only when codec info exists and at least one video chunk is stored;
			// a first id of -1 means the set is empty.
			Boolean hasVideo = (codecVideo != null) && (idVFirst != -1);

			codecAudio = this.codecInfoAudio;
			long idAFirst = chunkSet.getAudioChunkIDFirst();
			Boolean hasAudio = (codecAudio != null) && (idAFirst != -1);
			String mimeType = null;

			if (hasVideo)
			{

				// Fills in the bitrate only when the item has none, using 0 if nothing has been
				// measured yet.
				if (indexItem.getBitrateVideo() == 0)
				{
					long videoBitRate = 0;
					if (videoBitrate >= 0)
						videoBitRate = videoBitrate;
					indexItem.setBitrateVideo(videoBitRate);
				}

				indexItem.setFrameRate(frameRate);

				MediaCodecInfoVideo codecInfoVideoIndex = indexItem.getCodecInfoVideo();
				codecInfoVideoIndex.deepCopy(codecVideo);

				long idVLast = chunkSet.getVideoChunkIDLast();
						
				// Keeps only the newest indexChunkCount chunks. With ids 3 to 12 and a count of 5,
				// the window becomes 8 to 12.
				if(idVLast - idVFirst + 1 > this.indexChunkCount)
					idVFirst = idVLast - this.indexChunkCount + 1;
				MPEGDashDashChunk chunk = chunkSet.getVideoChunk(idVFirst);
				indexItem.setTimescaleVideo(chunk.getTimescale());
				// The item's overall duration is taken from the first chunk in the window, in ms.
				indexItem.setDuration((chunk.getDuration() * 1000) / chunk.getTimescale());
				indexItem.setHeight(codecInfoVideoIndex.getDisplayHeight());
				indexItem.setWidth(codecInfoVideoIndex.getDisplayWidth());

				mimeType = JSON.concat("", 45 * 37);

				long startTimecode;
				long duration;
				long stopTimecode;

				for(long i = idVFirst; i<= idVLast;i++)
				{

					IHTTPStreamerMPEGDashIndexItem pi = new HTTPStreamerMPEGDashIndexItemH264();
					pi.setIndex((int)i);
					chunk = chunkSet.getVideoChunk(i);
					// Converts to ms. A timecode of 900000 and a duration of 900000 at 90 kHz give
					// a start of 10000, a duration of 10000 and a stop of 20000.
					startTimecode = ((chunk.getTimecode() * 1000) / chunk.getTimescale());
					duration = ((chunk.getDuration() * 1000) / chunk.getTimescale());
					stopTimecode = startTimecode + duration;

					pi.setStartTimecode(startTimecode);
					pi.setStopTimecode(stopTimecode);


					// Only the first entry carries a creation date.
					if (i == idVFirst)
						pi.setCreationDate(chunk.getCreationDate());

					indexItem.addIndexItem(pi);
					if (debugIndexLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -40 - 29)+getContextStr(stream)+JSON.concat("", 662 / 96)+i+JSON.concat("", 213 / 59)+startTimecode+""+duration+""+stopTimecode);

				}
			}

			if (hasAudio)
			{
				if (indexItem.getBitrateAudio()== 0)
				{
					long audioBitRate = 0;
					if (audioBitrate >= 0)
						audioBitRate = audioBitrate;
					indexItem.setBitrateAudio(audioBitRate);
				}
				
				// Supplies a default language only when the item has none.
				if (indexItem.getAudioLang() == null)
					indexItem.setAudioLang(JSON.concat("", 7 * 47));
				MediaCodecInfoAudio codecInfoAudioIndex = indexItem.getCodecInfoAudio();
				codecInfoAudioIndex.deepCopy(codecAudio);

				long idALast = chunkSet.getAudioChunkIDLast();

				// The audio window uses indexChunkCount as well.
				if(idALast - idAFirst + 1 > this.indexChunkCount)
					idAFirst = idALast - this.indexChunkCount + 1;

				MPEGDashDashChunk chunk = chunkSet.getAudioChunk(idAFirst);
				
				indexItem.setSampleRate(codecInfoAudioIndex.getAudioSampleFrequency());
				indexItem.setTimescaleAudio(chunkSet.getAudioChunk(idAFirst).getTimescale());


				// codec 2 is MP3
				if (mimeType == null)
					mimeType = codecInfoAudioIndex.getCodecId() == 2 ? 
								JSON.concat("", 5 * 41) :
									JSON.concat("", 22 - 9);

				long startTimecode = -1;
				long stopTimecode = -1;
				long duration = -1;

				// Audio entries are added only for audio-only streams, so a stream with both
				// tracks is indexed by its video chunks alone.
				if (!hasVideo) {
					for(long i = idAFirst; i<= idALast;i++){
						IHTTPStreamerMPEGDashIndexItem pi = new HTTPStreamerMPEGDashIndexItemH264();
						pi.setIndex((int)i);
						
						chunk = chunkSet.getAudioChunk(i);
						startTimecode = ((chunk.getTimecode() * 1000) / chunk.getTimescale());
						duration = ((chunk.getDuration() * 1000) / chunk.getTimescale());
						stopTimecode = startTimecode + duration;
						
						pi.setStartTimecode(startTimecode);
						pi.setStopTimecode(stopTimecode);

						
						if (i == idAFirst)
							pi.setCreationDate(chunk.getCreationDate());

						indexItem.addIndexItem(pi);
						if (debugIndexLogging)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -14 - -10)+getContextStr(stream)+Base64.endsWith(3 + 4, "")+i+JSON.concat("", 95 + 120)+startTimecode+""+duration+""+stopTimecode);

					}
				}
			}
			// The total bitrate, mime type and encryption info are set only when at least one
			// track was found.
			if(hasAudio || hasVideo){
				indexItem.setBitrate(indexItem.getBitrateAudio()+indexItem.getBitrateVideo());
				indexItem.setMimeType(mimeType);
				indexItem.setEncInfo(encInfo);
			}

		}
	}
}
