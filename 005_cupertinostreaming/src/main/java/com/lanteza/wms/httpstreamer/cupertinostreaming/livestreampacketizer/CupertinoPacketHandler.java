/*
 * Turns a live stream's packets (type 9 video, 8 audio, 18 data) into chunks handed to an
 * ICupertinoChunkWriter. The public handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. It then drops out-of-order packets and video that comes before the
 * first key frame, decodes codec configs, gives audio a 90 kHz timestamp refined from sample
 * counts, and wraps kept packets in CupertinoPacketHolders, with audio batched into groups.
 * handleHolder passes each holder to handleHolderInternal, which sets chunk boundaries and either
 * writes the holder into the open chunk or parks it in pendingHolders. A flush replays the parked
 * holders once codecs resolve or a boundary is reached. Every decision depends on state kept in
 * instance fields between calls, so the order of calls matters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	/**
	 * Logger category for stream start, ordering and chunk-type messages; most other messages log
	 * under LiveStreamPacketizerCupertino.
	 */
	private static final Class<CupertinoPacketHandler> ownClass = com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream. The next key frame (or, for audio-only streams, the next holder) then
	 * forces a chunk break and clears the flag.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; a codec config seen
	 * meanwhile is held in pendingConfigPacket.
	 */
	private boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted timecode per packet type, -1 meaning none yet. A packet older than its type's
	 * value is rejected as out of order. resetStream and resetCounters never clear
	 * lastDataTimecode.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Codec info is logged only once for each kind.
	 */
	private boolean logVideoCodecInfo = true;
	private boolean logAudioCodecInfo = true;
	
	/**
	 * Last decoded AAC config. Its sample rate and per-frame sample count drive AAC timestamp
	 * refinement; AAC packets that arrive before it are not refined.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Per-codec sample rate and running sample total, -1 before the first frame. Dividing a total
	 * by its rate gives the stream position used to build 90 kHz stamps.
	 */
	private int aacSampleRate = -1;
	private long aacSampleTotal = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleTotal = -1;
	private int ac3SampleRate = -1;
	private long ac3SampleTotal = -1;
	
	/**
	 * Open group that collects audio holders. It is handed to handleHolder once it holds
	 * audioGroupCount packets, and a new group starts with the next audio packet.
	 */
	private CupertinoPacketHolder audioGroup = null;
		
	/**
	 * Codec ids reported by the stream's publish settings. Only these decide when codecs count as
	 * resolved, which chunk type is used and which boundary rules run.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Codec ids taken from the first packet header of each type; startChunk falls back to them
	 * while the publish ids are still -1.
	 */
	private int detectedVideoCodec = -1;
	private int detectedAudioCodec = -1;
	
	/**
	 * False until the codec wait ends. Until then every holder is parked in pendingHolders instead
	 * of reaching the chunk logic.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder; the waitForCodecTime window starts here.
	 */
	private long firstTimecode = -1;
	/**
	 * Chunk type passed to the writer. It is 1 by default, and 2, 3 or 4 for audio-only streams
	 * with audio codec 2, 10 or 1, chosen when codecs resolve.
	 */
	private int chunkType = 1;

	/**
	 * Outcome of one handleHolderInternal call: saveHolder parks the holder for replay, and
	 * flushPending asks handleHolder to replay all parked holders now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushPending = false;
	}
	/**
	 * Holders parked while codecs are unresolved or while a chunk boundary waits; its size is
	 * passed in as saveHolderCt and compared with maxSaveHolderSize.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Number of audio packets collected into one group holder before it is handed on.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of media timecode to wait for codec ids and configs before resolving anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds. Video chunks break at the first key frame whose PTS
	 * reaches the next multiple of this value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Limit on parked holders. Past it, the codec wait stops and a waiting chunk end is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame that takes the chunk's key-frame count above this value forces a break before
	 * the target duration.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, boundary checks use presentation time (timecode plus the video composition
	 * offset) instead of decode time.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Reordering window in milliseconds; 0 or less sends packets straight through.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;

	/**
	 * Buffers allocated once and reused to parse the 4-byte MP3 frame header of each packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	private boolean enableDataEvents = true;
	
	/**
	 * Codec info captured for the current chunk, and whether it has already been passed to the
	 * writer. Both reset at every chunk boundary, so each chunk receives the info once.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * End timecode of the last audio holder in the chunk, -1 if none. The chunk ends once this
	 * reaches keyFrameTimecode.
	 */
	private long audioEndTime = -1;
	/**
	 * Timecode of the key frame that will open the next chunk; it is only meaningful while
	 * chunkHasKeyFrame is true.
	 */
	private long keyFrameTimecode = -1;
	private boolean chunkHasKeyFrame = false;

	/**
	 * Start of the current chunk in decode time, presentation time and 90 kHz ticks, taken from
	 * its first valid holder.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * PTS of the chunk's first key frame and the boundary it rounds up to. Example: with a target
	 * of 10000 and a first key PTS of 23500, chunkEndPts is 30000.
	 */
	private long firstKeyFramePts = -1;
	private long chunkEndPts = -1;
	private long keyFrameCount = 0;
	
	/**
	 * Audio time summed and audio holders counted since the last video holder; together they end a
	 * chunk when video stops arriving.
	 */
	private long audioDurationSum = 0;
	private long chunkFrameCount = 0;
	
	/**
	 * chunkStarted means the writer has an open chunk. chunkEndPending means that chunk must be
	 * ended before the next holder is written. chunkComplete means the boundary was reached, so
	 * chunk state resets on the next valid holder.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkComplete = false;
	
	/**
	 * Receives chunk starts, ends, codec info and holders, and answers which packet types are
	 * packetized. It must be set before holders reach the chunk logic.
	 */
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Video codec config seen while waiting for a key frame; it is emitted just before that key
	 * frame.
	 */
	private AMFPacket pendingConfigPacket = null;
	
	private boolean packetSortEnabled = true;
	/**
	 * Stream name used in chunk-logic messages, refreshed on every sorted packet.
	 */
	private String streamKey = null;
	
	/**
	 * Consecutive out-of-order packets per type; more than 10 of either triggers resetStream. The
	 * warn flags limit the warning to once per reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;

	/**
	 * Latest decoded codec info, attached to new holders and passed to startChunk. Audio info is
	 * replaced by each decodable AAC config but is set only once for codecs 2 and 1.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Reorders packets by timecode when packetSortTime is positive. Every reset replaces it, which
	 * discards any packets it still holds.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * When the codec wait times out with no publish video id, treat the stream as codec 7 video.
	 */
	private boolean assumeStreamHasVideo = false;	
	
	// reset counters when the stream starts
	public void startStream(IMediaStream stream)
	{
		// Clears ordering state only. Unlike resetStream, this does not ask for a chunk break.
		resetCounters();
		
		WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(44 + 102, "")+getStreamKey(stream)+"");		
	}

	// stream has reset or restarted
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		// Ordering state is cleared as in resetCounters, but a chunk break is also requested, so
		// output resumes on a fresh chunk.
		chunkBreakPending = true;
		
		// A fresh sorter drops any packets still held for reordering.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Does the same ordering reset as resetStream but leaves chunkBreakPending untouched, so the
	 * chunk in progress continues.
	 */
	private final void resetCounters()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application name, instance name and stream name into one key; this walks the
	 * stream's owner chain on every call.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+
		 stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	/**
	 * Entry point for each incoming packet. With sorting on, the packet goes into the sorter with
	 * the current wall-clock time, and whatever packets the sorter releases for that time and
	 * window are processed in the order returned. One call can therefore process no packets or
	 * several.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		// sort packets by timecode when a sort time is set
		if (packetSortTime > 0)
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(inPacket, curTime);
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket packet : packets)
					handlePacketSorted(stream, packet);
			}
		}
		else
		{
			handlePacketSorted(stream, inPacket);
		}
		
	}

	/**
	 * Refreshes streamKey, then runs the three-argument handlePacket.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket inPacket)
	{
		streamKey = getStreamKey(stream);

		handlePacket(stream, inPacket, false);
	}
	
	/**
	 * Filters and classifies one packet, then wraps kept packets in holders for handleHolder.
	 * Video waits for a key frame and must not go back in time. Audio must not go back in time,
	 * gets a 90 kHz stamp refined from sample counts, and is grouped. Data must not go back in
	 * time, and other types are dropped. Exceptions are logged and swallowed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket, boolean bSorted)
	{
	   	try
    	{
			
			long timecode = inPacket.getAbsTimecode();
			int type = inPacket.getType();
			int len = inPacket.getSize();
			
			// Empty packets are ignored before any state changes.
			if (len <= 0)
				return;
			
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			
			boolean savePacket = true;
			
			// Publish codec ids are polled on each packet until each one becomes known, and each
			// is latched once set.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					int videoCodec = stream.getPublishVideoCodecId();
					if (videoCodec != -1)
					{
						videoCodecId = videoCodec;
					
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(-35 - -20, "")+getStreamKey(stream)+JSON.concat("", 9 - -20)+FLVUtils.videoCodecToString(videoCodec)+Base64.endsWith(260 / 48, "")+isValidVideoCodec(videoCodec));
					}
				}
				
				if (audioCodecId == -1)
				{
					int audioCodec = stream.getPublishAudioCodecId();
					if (audioCodec != -1)
					{
						audioCodecId = audioCodec;
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(93 - 53, "")+getStreamKey(stream)+Base64.endsWith(125 + 60, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.endsWith(63 * 51, "")+isValidAudioCodec(audioCodec));
					}
				}
			}

			
			int videoCodec = -1;
			int audioCodec = -1;
			
			if (type == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(inPacket);
				isKeyFrame = FLVUtils.isVideoKeyFrame(inPacket);
				videoCodec = FLVUtils.getVideoCodec(inPacket.getFirstByte());
				
				// Only the first codec seen is remembered; startChunk uses it as a fallback.
				if (detectedVideoCodec == -1 && videoCodec != -1)
					detectedVideoCodec = videoCodec;

				// decode the AVC codec config
				if (isCodecConfig)
				{
					// Only codec 7 configs are decoded here; configs for other codecs pass through
					// undecoded.
					switch (videoCodec)
					{
					case 7:
						
						// strip video header, only load AVCC
						H264CodecConfigInfo avccInfo = inPacket.getSize() > 5?H264Utils.decodeAVCC(inPacket.getData(), 5):null;
						
						// The AVCC is read after the 5-byte FLV video tag header, and ccBytes
						// keeps only that part. A packet of 5 bytes or fewer gives null and leaves
						// videoCodecInfo unchanged. Each decoded config replaces videoCodecInfo,
						// so the next key frame can detect a codec change.
						if (avccInfo != null)
						{
							byte[] ccBytes = new byte[inPacket.getSize()-5];
							System.arraycopy(inPacket.getData(), 5, ccBytes, 0, ccBytes.length);
							
							videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(avccInfo.levelIDC);
							videoCodecInfo.setVideoProfile(avccInfo.profileIDC);
							videoCodecInfo.setVideoWidth(avccInfo.width);
							videoCodecInfo.setVideoHeight(avccInfo.height);
							videoCodecInfo.setDisplayWidth(avccInfo.displayWidth);
							videoCodecInfo.setDisplayHeight(avccInfo.displayHeight);
							videoCodecInfo.setFrameRate(avccInfo.frameRate);
							videoCodecInfo.setCodecConfig(ccBytes);
							
							// Logged once. The two branches differ only in their message, and
							// split on a profile of at most 77 with a level of at most 31.
							if (logVideoCodecInfo)
							{
								String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
								
								if (videoCodecInfo.getVideoProfile() <= 77 && videoCodecInfo.getVideoLevel() <= 31)
								{										
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 37 * 23)+getStreamKey(stream)+JSON.concat("", 57 * 55)+
											codecsStr+JSON.concat("", 1030 / 166)+avccInfo.toString());
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(-56 - 6, "")+getStreamKey(stream)+Base64.endsWith(-50 - -25, "")+
										codecsStr+JSON.concat("", 33 * 27)+avccInfo.toString());										
								}
								logVideoCodecInfo = false;
							}
								
						}
						
						break;
					}
				}
				
				
				// Until the first key frame, non-key video is dropped, and the key frame itself
				// clears the wait and is kept. Only a config packet is remembered meanwhile, and
				// the latest one replaces any earlier one.
				if (waitingForKeyFrame)
				{
					if (isKeyFrame)
						waitingForKeyFrame = false;
					else
					{
						savePacket = false;
						if (isCodecConfig)
							pendingConfigPacket = inPacket;
					}
				}
			}
			else if (type == 8)
			{
				// Audio codec comes from the first header byte, which is the FLV audio tag byte.
				isCodecConfig = FLVUtils.isAudioCodecConfig(inPacket);
				audioCodec = FLVUtils.getAudioCodec(inPacket.getFirstByte());
				
				if (detectedAudioCodec == -1 && audioCodec != -1)
					detectedAudioCodec = audioCodec;
				
				if (isCodecConfig)
				{
					if (audioCodec == 10)
					{
						// AAC config is read after the 2-byte FLV audio header and needs at least
						// 4 bytes in total. A failed decode sets aacFrame to null, which switches
						// off AAC timestamp refinement.
						aacFrame = inPacket.getSize()>=4?AACUtils.decodeAACCodecConfig(inPacket.getData(), 2):null;
						if (aacFrame != null)
						{
							byte[] ccBytes = new byte[inPacket.getSize()-2];
							System.arraycopy(inPacket.getData(), 2, ccBytes, 0, ccBytes.length);
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(ccBytes);
								
							if (logAudioCodecInfo)
							{
								String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);								
								
								// The branches only choose the log message, splitting on at most 2
								// channels and at most 48000 Hz.
								if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
								{										
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
										 Base64.endsWith(-33 - -25, "")+getStreamKey(stream)+Base64.endsWith(27 * 13, "")+
										 codecsStr+JSON.concat("", 59 - 25)+aacFrame.toString());
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
											 Base64.endsWith(47 + 41, "")+getStreamKey(stream)+JSON.concat("", 43 - -33)+
											 codecsStr+JSON.concat("", 754 / 223)+aacFrame.toString());										
								}
							
								logAudioCodecInfo = false;
							}
							
						}
						
					}
				}
				// Codec 1 is decoded as an AC-3 frame from offset 1 and needs at least 9 bytes.
				// This runs only while no audio codec info exists, so the info comes from the
				// first decodable frame.
				if (audioCodec == 1)
				{
					if (audioCodecInfo == null && inPacket.getSize() >= 9)
					{
						int offset = 1;
						byte[] ccBytes = inPacket.getData();
						AC3Frame frame = AC3Utils.decodeAC3Frame(ccBytes, offset, inPacket.getSize()-offset);
						if (frame != null)
						{
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(1);
							audioCodecInfo.setAudioObjectType(0);
							audioCodecInfo.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							audioCodecInfo.setAudioChannels(frame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
							audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(frame));
								
							if (logAudioCodecInfo)
							{
								String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);								
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									 JSON.concat("", 54 - 2)+getStreamKey(stream)+Base64.endsWith(859 / 200, "")+
									 codecsStr+Base64.endsWith(110 + 95, "")+frame.toString());
							
								logAudioCodecInfo = false;
							}
						}				
					}					
				}
				else if (audioCodec == 2)
				{
					// For codec 2, the 4 bytes after the audio tag byte are parsed as an MP3 frame
					// header. A zero sync code counts as no header, and a later packet is tried
					// instead.
					if (audioCodecInfo == null && inPacket.getSize() >= 5)
					{
						byte[] ccBytes = new byte[4];
						
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(inPacket.getData(), 1, ccBytes, 0, 4);
						int mp3code = MP3BufferedDecoder.syncHeader((byte) 0, ccBytes, mp3HeaderData);
						if (mp3code != 0)
						{		
							MP3BufferedDecoder.decodeHeader(mp3code, 0, mp3HeaderData);
							
							// this just maps stereo to 2, mono to 1
							int channelCt = 2;
							// Mode 3 gives one channel; modes 0 to 2 and any other value keep the
							// default of 2.
							switch (mp3HeaderData.h_mode)
							{
							case 0:
								channelCt = 2;
								break;
							case 1:
								channelCt = 2;
								break;
							case 2:
								channelCt = 2;
								break;
							case 3:
								channelCt = 1;
								break;
							}
	
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channelCt);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							
							if (logAudioCodecInfo)
							{
								String codecsStr = audioCodecInfo.toCodecsStr();
							
								// Object type 34 logs at info level and any other type logs a
								// warning. No codec config bytes are set for this codec.
								if (audioCodecInfo.getAudioObjectType() != 34)
								{										
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(107 + 87, "")+getStreamKey(stream)+JSON.concat("", 1043 / 173)+
										codecsStr+Base64.endsWith(3 * 31, ""));
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(572 / 183, "")+getStreamKey(stream)+Base64.endsWith(-54 - -4, "")+
											codecsStr+JSON.concat("", 364 / 113));
								}
								logAudioCodecInfo = false;
							}
						}
					}					
				}
			}
			else if (type != 18)
			{
				// skip unknown packet types
				savePacket = false;
			}
			
			if (savePacket)
			{
				// Ordering is checked per type, so audio and video may interleave freely as long
				// as each stays in order.
				if (type == 9)
				{
					// A video packet older than the last kept one is dropped and counted; an equal
					// timecode passes.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (warnVideoOutOfOrder)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(63 * 7, "")+getStreamKey(stream)+JSON.concat("", 24 - 23)+timecode+""+lastVideoTimecode);
							warnVideoOutOfOrder = false;
						}
						videoOutOfOrderCount++;
						savePacket = false;
					}
					else
					{
						// save video timecode
						lastVideoTimecode = timecode;
						// Any in-order packet resets the consecutive counter, so only unbroken
						// runs reach the reset threshold.
						videoOutOfOrderCount = 0;

						// send the codec config held back while waiting for a key frame
						if (pendingConfigPacket != null)
						{
							// The held config goes out with the key frame's timecode and codec,
							// ahead of the key frame, so the chunk receives the config first.
							CupertinoPacketHolder configHolder = new CupertinoPacketHolder(pendingConfigPacket, type, videoCodec, true, timecode, timecode * 90);
							pendingConfigPacket = null;
							handleHolder(stream, configHolder);
						}
					}
				}
				else if (type == 8)
				{
					// Audio is checked against lastAudioTimecode the same way as video.
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (warnAudioOutOfOrder)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(JSON.concat("", 542 / 148)+getStreamKey(stream)+Base64.endsWith(42 - 23, "")+timecode+""+lastAudioTimecode);
							warnAudioOutOfOrder = false;
						}
						audioOutOfOrderCount++;
						savePacket = false;
					}
					else
					{
						// calculate the 90khz HLS timecode from the audio sample counts
						lastAudioTimecode = timecode;
						audioOutOfOrderCount = 0;
						// The default 90 kHz stamp is the millisecond timecode times 90. The
						// branches below replace it only when the sample-based position agrees
						// with the timecode to within 1 ms.
						long timecode90 = timecode * 90;
						
						// Codec 1 frames are decoded on every packet for their own rate and sample
						// count, so a rate change reseeds the total.
						if (len >= (1+8) && audioCodec == 1)
						{
							int offset = 1;
							byte[] ccBytes = inPacket.getData();
							AC3Frame frame = AC3Utils.decodeAC3Frame(ccBytes, offset, inPacket.getSize()-offset);
							if (frame != null)
							{
								int frameSampleRate = frame.getSampleRate();
								int frameSampleCount = frame.getSamplesPerFrame();
								// The first frame, or a change of rate, seeds the total from the
								// timecode. A matching rate adds this frame's samples, as in the
								// AAC branch below.
								if (ac3SampleRate != -1 && ac3SampleRate == frameSampleRate)
								{
									ac3SampleTotal += frameSampleCount;
									long newTimecode = Math.round(ac3SampleTotal * 1000.0 / ac3SampleRate);
									int tsDiff = (int)Math.abs(newTimecode-timecode);
									
									if (debugAC3Timecodes)
										System.out.println(JSON.concat("", 53 + 35)+tsDiff+JSON.concat("", 974 / 248)+newTimecode+""+timecode+""+ac3SampleRate);
									
									if (tsDiff <= 1)
									{
										timecode90 = Math.round((double)(ac3SampleTotal * 90000) / ac3SampleRate);
									}
									else
									{
										// If the total drifts more than 1 ms from the timecode, it
										// is reseeded from the timecode and this packet keeps
										// timecode times 90.
										ac3SampleTotal = Math.round(timecode * ac3SampleRate / 1000.0);
										if (debugAC3Timecodes)
											System.out.println(Base64.endsWith(888 / 218, "")+ac3SampleTotal);
										
									}
									
								}
								else
								{
									ac3SampleRate = frameSampleRate;
									ac3SampleTotal = Math.round(timecode * ac3SampleRate / 1000.0);
								}
								
							}					
						}						
						else if (len >= (1+4) && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							
							// skip data type
							System.arraycopy(inPacket.getData(), 1, mp3HeaderBytes, 0, 4);
	
							int mp3code = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
							if (mp3code != 0)
							{		
								MP3BufferedDecoder.decodeHeader(mp3code, 0, mp3HeaderData);
	
								int frameSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int frameSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								// Uses the same scheme as AC-3 and AAC, with samples per frame and
								// rate read from each packet's own header.
								if (mp3SampleRate != -1 && mp3SampleRate == frameSampleRate)
								{
									mp3SampleTotal += frameSampleCount;
									long newTimecode = Math.round(mp3SampleTotal * 1000.0 / mp3SampleRate);
									int tsDiff = (int)Math.abs(newTimecode-timecode);
									
									if (debugMP3Timecodes)
										System.out.println(Base64.endsWith(23 * 5, "")+tsDiff+Base64.endsWith(909 / 131, "")+newTimecode+""+timecode+""+mp3SampleRate);
									
									if (tsDiff <= 1)
									{
										timecode90 = Math.round((double)(mp3SampleTotal * 90000) / mp3SampleRate);
									}
									else
									{
										mp3SampleTotal = Math.round(timecode * mp3SampleRate / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(JSON.concat("", -38 - 16)+mp3SampleTotal);
										
									}
									
								}
								else
								{
									mp3SampleRate = frameSampleRate;
									mp3SampleTotal = Math.round(timecode * mp3SampleRate / 1000.0);
								}
								
							}								
						}
						else if (!isCodecConfig && audioCodec == 10 && aacFrame != null)
						{
							// AAC uses the rate and frame size from the last config. Example at
							// 44100 Hz with 1024-sample frames: a frame at 1000 ms seeds a total
							// of 44100 and keeps a stamp of 90000. The next frame at 1023 ms gives
							// a total of 45124, which is 1023 ms, so the difference is 0 and the
							// stamp is round(45124*90000/44100) = 92090 instead of 92070. A frame
							// at 1100 ms instead would differ by 77 ms and reseed the total to
							// 48510.
							if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
							{
								aacSampleTotal += aacFrame.getSampleCount();
								long newTimecode = Math.round(aacSampleTotal * 1000.0 / aacSampleRate);
								int tsDiff = (int)Math.abs(newTimecode-timecode);
								
								if (debugAACTimecodes)
									System.out.println(JSON.concat("", 12 - 1)+tsDiff+Base64.endsWith(29 - -30, "")+newTimecode+""+timecode+""+aacSampleRate);
								
								if (tsDiff <= 1)
								{
									timecode90 = Math.round((double)(aacSampleTotal * 90000) / aacSampleRate);
								}
								else
								{
									aacSampleTotal = Math.round(timecode * aacSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.endsWith(657 / 127, "")+aacSampleTotal);
									
								}
								
							}
							else
							{
								aacSampleRate = aacFrame.getSampleRate();
								aacSampleTotal = Math.round(timecode * aacSampleRate / 1000.0);
							}
						}
						
						// save the packet
						if (savePacket)
						{
							// Each audio packet gets its own holder carrying the current audio
							// codec info, then joins the open group.
							CupertinoPacketHolder holder = new CupertinoPacketHolder(inPacket, type, audioCodec, isCodecConfig, timecode, timecode90);
							holder.setCodecInfo(audioCodecInfo);
			
							if (audioGroup == null)
							{
								// The group holder has no packet of its own and takes the first
								// member's timecodes.
								audioGroup = new CupertinoPacketHolder(null, type, audioCodec, false, timecode, timecode90);
								audioGroup.setCodecInfo(audioCodecInfo);
							}
							audioGroup.addHolder(holder);
							
							// In-order audio always returns here, so it never reaches the
							// single-holder path below, and a partly filled group waits for later
							// packets.
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								// hand off the full audio group
								handleHolder(stream, audioGroup);
								audioGroup = null;
							}
							
							return;
						}
									
					}
				}
				else if (type == 18)
				{
					// Out-of-order data packets are dropped silently and are not counted.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
						return;
					}
					
					lastDataTimecode = timecode;
				}
				
				if (savePacket)
				{
					// Video and data go to handleHolder one at a time. Data carries a false key
					// flag and no codec info.
					CupertinoPacketHolder holder = new CupertinoPacketHolder(inPacket, type, videoCodec, isCodecConfig, timecode, timecode * 90);
					holder.setKey(isKeyFrame);

					if (type == 9)
						holder.setCodecInfo(videoCodecInfo);
					
					handleHolder(stream, holder);
				}
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(575 / 144, "")+e.toString());
			e.printStackTrace();
    	}
    	
    	// Reached by out-of-order packets and after exceptions, but skipped by the early returns.
    	// More than 10 consecutive out-of-order packets of one type trigger resetStream, which
    	// also requests a chunk break.
    	if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
    	{
    		WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(175 / 36, "")+getStreamKey(stream)+Base64.endsWith(48 - -31, "")+audioOutOfOrderCount+""+videoOutOfOrderCount+JSON.concat("", 31 * 41));
    		audioOutOfOrderCount = 0;
    		videoOutOfOrderCount = 0;
    		
    		resetStream(stream);
    	}
	}
	

	/**
	 * Runs one holder through the chunk logic with the current parked count and parks it if asked.
	 * On a flush, every parked holder, including this one, is replayed in order with a count of 0.
	 * Holders parked again during replay are set aside. If a replay flushes again, the set-aside
	 * holders go back in front of the remaining work and are retried under the new chunk state.
	 * Whatever is still parked at the end goes back into pendingHolders.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
	    	HandlerHolderResult handlerResult = handleHolderInternal(stream, holder, false, pendingHolders.size());
			if (handlerResult.saveHolder)
				pendingHolders.add(holder);
	    	
	    	if (handlerResult.flushPending)
	    	{
				// save pending holders and clear the list					
				List<CupertinoPacketHolder> workHolders = new ArrayList<CupertinoPacketHolder>();
				workHolders.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<CupertinoPacketHolder> saveHolders = new ArrayList<CupertinoPacketHolder>();
				
				int iterCnt = 0;
				// Limits re-flushing to ten per holder in the initial list. With 6 parked holders,
				// 60 re-flushes are allowed; past that the chunk state is logged and holders still
				// in workHolders are not parked again.
				int maxIter = workHolders.size() * 10;
				while(workHolders.size() > 0)
				{
			    	CupertinoPacketHolder workHolder = workHolders.remove(0);
			    	
			    	handlerResult = handleHolderInternal(stream, workHolder, true, 0);
			    	if (handlerResult.saveHolder)
			    		saveHolders.add(workHolder);
			    	
			    	if (handlerResult.flushPending)
			    	{
			    		// put back the saved holders
			    		workHolders.addAll(0, saveHolders);
			    		saveHolders.clear();
			    		
			    		if (workHolders.size() <= 0)
			    			break;

			    		iterCnt++;
			    		if (iterCnt > maxIter)
			    		{
			    			saveHolders.clear();
			    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.concat("", 328 / 71)+getStreamKey(stream)+Base64.endsWith(-44 - 27, "")+workHolder.getType()+JSON.concat("", -28 - -30)+workHolder.getCodec()+Base64.endsWith(77 + 109, "")+workHolder.getTimecode());
			    			String chunkState = ""+JSON.concat("", 59 * 41)+String.valueOf(audioEndTime)+JSON.concat("", 59 * 23)+String.valueOf(keyFrameTimecode)+Base64.endsWith(-29 - -34, "")+String.valueOf(chunkStartTimecode)+Base64.endsWith(98 - 35, "")+String.valueOf(chunkStartPts)+JSON.concat("", -14 - -63)+String.valueOf(chunkStartTimecode90)+JSON.concat("", 30 - -41)+String.valueOf(firstKeyFramePts)+Base64.endsWith(50 - 8, "")+String.valueOf(chunkEndPts)+JSON.concat("", -23 - -47)+String.valueOf(chunkHasKeyFrame)+Base64.endsWith(119 - 29, "")+String.valueOf(chunkAudioCodecInfo)+Base64.endsWith(45 * 13, "")+String.valueOf(audioCodecInfoSent)+Base64.endsWith(21 * 59, "")+String.valueOf(chunkVideoCodecInfo)+JSON.concat("", 438 / 108)+String.valueOf(videoCodecInfoSent)+Base64.endsWith(568 / 116, "")+String.valueOf(keyFrameCount)+Base64.endsWith(11 * 55, "")+String.valueOf(chunkFrameCount)+JSON.concat("", 309 / 48)+String.valueOf(audioDurationSum);
			    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.concat("", 14 - 49)+getStreamKey(stream)+Base64.endsWith(67 - 44, "")+chunkState);
			    			break;
			    		}
			    	}
				}
				pendingHolders.addAll(saveHolders);
	    	}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 412 / 102)+getStreamKey(stream)+JSON.concat("", 648 / 99)+e.toString());
	    	e.printStackTrace();
		}
    	
	}
	
	/**
	 * Only codec 7 counts as video; it is also the only video codec whose config is decoded.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return videoCodec == 7;
	}
	
	/**
	 * The accepted audio codecs are the three that get timestamp refinement: 10, 2 and 1.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		return (audioCodec == 10 || audioCodec == 2 || audioCodec == 1);
	}

	/**
	 * Decides whether one holder is written into the current chunk now or parked, and whether
	 * parked holders must be replayed. Before codecs resolve, it only parks. After that, holders
	 * with an unaccepted codec are ignored. An accepted holder may first close the previous chunk,
	 * then runs the audio-plus-video, video-only or audio-only boundary rules, chosen by the
	 * publish codec ids. saveHolderCt is the number of holders already parked, and 0 during
	 * replay.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean bCheckPending, int saveHolderCt)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		long ptsTimecode = holder.getTimecode();
		long ptsOffset = 0;
		int htype = holder.getType();

		// Only video packets carry a composition offset; audio groups have no packet, so their PTS
		// equals their timecode.
		if (htype == 9 && holder.getPacket() != null)
		{
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		if (chunkBreakOnPTS)
			ptsTimecode += ptsOffset;

		// endTimecode is where the holder's media ends; audio boundaries compare it with the chunk
		// start and the key frame time.
		long holderDuration = holder.getDuration();
		long endTimecode = timecode + holderDuration;
		int codec = holder.getCodec();
		
		if (!codecsResolved)
		{
			boolean bHandleCodecMissing = false;
			
			// Codecs resolve once both publish ids are known and, for codecs 7 and 10, their
			// configs are decoded. Until then holders are parked, up to maxSaveHolderSize of them
			// or waitForCodecTime past firstTimecode. Example: first holder at 5000 ms with a 9000
			// ms wait parks holders up to 14000 ms, and a holder at 14001 forces resolution.
			if (htype == 9 || htype == 8)
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;
				
				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || videoCodecInfo != null) && (audioCodecId != 10 || audioCodecInfo != null))
				{
					// The holder that resolves codecs is parked too, so the flush replays it
					// together with the earlier holders.
					codecsResolved = true;
					// save the current packet
					result.saveHolder = true;
					result.flushPending = true;
					bHandleCodecMissing = true;
				}
				else if (saveHolderCt <= maxSaveHolderSize && timecode-firstTimecode <= waitForCodecTime)
				{
					// save the packet
					result.saveHolder = true;
					bHandleCodecMissing = true;
				}
				else
				{
					codecsResolved = true;
					// we waited too long
					// save the current packet
					result.saveHolder = true;
					result.flushPending = true;
					bHandleCodecMissing = true;
					
					// After a timeout with no publish video id, codec 7 may be assumed so the
					// stream uses the video chunk rules.
					if (assumeStreamHasVideo && videoCodecId == -1)
					{
						videoCodecId = 7;
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(
								Base64.endsWith(1028 / 243, ""),
								JSON.concat("", 5 * 55),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)));
					}					
				}
			}
			else
			{
				// Holders of other types, such as data, are parked without starting or extending
				// the codec wait.
				bHandleCodecMissing = true;
				result.saveHolder = true;
			}
			
			if (bHandleCodecMissing)
			{
				// Only the holder that resolved codecs logs these warnings; nothing is written on
				// this path.
				if (codecsResolved)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(
								JSON.concat("", -22 - -50),
								Base64.endsWith(23 * 55, ""),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)));						
					}

					if (videoCodecId == 7 && (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(
								Base64.endsWith(51 * 17, ""),
								Base64.endsWith(21 * 35, ""),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)+Base64.endsWith(347 / 51, "")+FLVUtils.audioCodecToString(audioCodecId)));
					}

					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(
								Base64.endsWith(8 - -37, ""),
								Base64.endsWith(21 * 49, ""),StringUtils.valueOf(streamKey),FLVUtils.audioCodecToString(audioCodecId)));
					}				
						
					// An audio-only chunk type is chosen when there is no publish video id or the
					// writer does not packetize video. The writer is asked only when a video id
					// exists.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 2;
						return result;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 3;
						return result;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 4;
						return result;
					}
					
				}
				
				// Every path through the codec wait returns here, so chunk logic runs only on
				// replay or for later holders.
				return result;
			}			
		}

		// Audio needs an accepted audio codec, video needs an accepted video codec, and other
		// types pass. Rejected holders are neither parked nor written.
		boolean isValidCodec = (htype == 8 ? isValidAudioCodec(codec) : (htype != 9 || isValidVideoCodec(codec)));
		
		if (isValidCodec)
		{
			// A boundary reached earlier is acted on here: the open chunk is ended with this
			// holder's timecode, then all per-chunk state resets. If the boundary came before any
			// chunk started, only the reset happens.
			if (chunkEndPending || chunkComplete)
			{
				if (chunkEndPending)
					endChunk(timecode);
				
				audioEndTime = -1;
				keyFrameTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartPts = -1;
				chunkStartTimecode90 = -1;
				firstKeyFramePts = -1;
				chunkEndPts = -1;
				chunkHasKeyFrame = false;
				
				chunkAudioCodecInfo = null;
				audioCodecInfoSent = false;
				chunkVideoCodecInfo = null;
				videoCodecInfoSent = false;
								
				keyFrameCount = 0;
				chunkFrameCount = 0;
				audioDurationSum = 0;
				
				chunkEndPending = false;
				chunkComplete = false;
			}
			
			// The first valid holder after a reset fixes the chunk's start times.
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartPts = ptsTimecode;
				chunkStartTimecode90 = timecode90;
			}
			
			boolean isChunkEnd = false;
			
			if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				boolean isChunkKey = false;
				
				if (htype == 9)
				{
					// Any video holder resets the count of audio holders since video.
					chunkFrameCount = 0;
					
					// Once a breaking key frame is waiting, all later video is parked behind it
					// for the next chunk, and another key frame ends the chunk.
					if (chunkHasKeyFrame)
					{
						result.saveHolder = true;
						isChunkKey = holder.isKey();
					}
					else if (holder.isKey())
					{
						// A key frame breaks the chunk when the video config changed, a break was
						// requested, the key count passes maxChunkKeyCount, its PTS is before the
						// chunk start, or its PTS has reached chunkEndPts. A breaking key frame is
						// parked, and any other key frame is written into the current chunk.
						boolean doChunkBreak = false;
						
						// check for video codec info change
						MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (newVideoCodecInfo != null)
						{
							// Configs are compared with equals, and the chunk keeps the first
							// config it saw.
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(newVideoCodecInfo))
							{
								doChunkBreak = true;
							}
							
							if (chunkVideoCodecInfo == null)
							{
								chunkVideoCodecInfo = newVideoCodecInfo;
							}
						}
						
						if (chunkBreakPending)
						{
							doChunkBreak = true;
							chunkBreakPending = false;
						}
						
						keyFrameCount++;
						
						if (firstKeyFramePts < 0)
						{
							firstKeyFramePts = ptsTimecode;
							// The boundary is the next multiple of chunkDurationTarget strictly
							// above the first key frame's PTS: a PTS of exactly 30000 with a
							// target of 10000 gives 40000.
							chunkEndPts = ((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
						}
						
						if (doChunkBreak ||
							keyFrameCount > maxChunkKeyCount || 
							ptsTimecode < chunkStartPts ||
							ptsTimecode >= chunkEndPts)
						{	
							keyFrameTimecode = timecode;
							chunkHasKeyFrame = true;
							result.saveHolder = true;
						}
					}
				}
				else if (htype == 8)
				{
					// Each audio holder adds the gap from the previous audio end to its own end. A
					// negative gap counts as 47 and the first holder of a chunk adds 0.
					chunkFrameCount++;
					
					long interval = 0;
					if (audioEndTime >= 0)
						interval = endTimecode-audioEndTime;
					
					if (interval < 0)
						interval = 47;
						
					audioDurationSum += interval;
					
					
					if (chunkAudioCodecInfo == null)
						chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

					audioEndTime = endTimecode;
				}
				
				// The chunk ends after at least 100 audio holders with no video that sum to the
				// target. It also ends when a breaking key frame waits and the parked count is
				// over the limit, another key frame arrives, or audio has reached the key frame's
				// time. Example: with a key frame waiting at 30000, an audio group ending at 30040
				// ends the chunk and is parked for the next one.
				if ((chunkFrameCount >= 100 && audioDurationSum >= chunkDurationTarget) || 
					(chunkHasKeyFrame && (saveHolderCt > maxSaveHolderSize || isChunkKey || audioEndTime >= keyFrameTimecode)))
				{
					isChunkEnd = true;
					if (htype == 8)
						result.saveHolder = true;
				}
			}
			else if (isValidVideoCodec(videoCodecId))
			{
				// video only
				if (holder.isKey())
				{
					// Uses the same break test as the audio-plus-video rules, but ends the chunk
					// at the breaking key frame at once, since no audio needs to catch up.
					boolean doChunkBreak = false;
					
					// check for video codec info change
					MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (newVideoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(newVideoCodecInfo))
							doChunkBreak = true;
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = newVideoCodecInfo;
					}
					
					if (chunkBreakPending)
					{
						doChunkBreak = true;
						chunkBreakPending = false;
					}
					
					keyFrameCount++;
						
					if (firstKeyFramePts < 0)
					{
						firstKeyFramePts = ptsTimecode;
						chunkEndPts = ((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					if (doChunkBreak ||
						keyFrameCount > maxChunkKeyCount || 
						ptsTimecode < chunkStartPts ||
						ptsTimecode >= chunkEndPts)
					{					
						keyFrameTimecode = timecode;
						chunkHasKeyFrame = true;
						isChunkEnd = true;
						result.saveHolder = true;
					}
				}
			}
			else
			{
				// audio only
				boolean doChunkBreak = false;
				// A chunk ends on a requested break, on too many parked holders, when a holder
				// ends before the chunk start, or once the chunk spans the target. The holder that
				// ends it is still written. Example: start 0, target 10000, and a group ending at
				// 10020 is written and ends the chunk.
				if (chunkBreakPending)
				{
					doChunkBreak = true;
					chunkBreakPending = false;
				}
				
				if (doChunkBreak ||
					saveHolderCt > maxSaveHolderSize ||
					endTimecode < chunkStartTimecode ||
					((endTimecode - chunkStartTimecode) >= chunkDurationTarget))
					isChunkEnd = true;
			}
			
			// Unparked holders are written. The writer's chunk opens on the first such holder, and
			// each chunk's codec info is sent once before that holder is added.
			if (!result.saveHolder)
			{
				if (!chunkStarted)
				{
					startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
					chunkStarted = true;
				}
				
				if (holder.getType() == 8 && chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

				if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
				{
					chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
					audioCodecInfoSent = true;
				}
				
				if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
					videoCodecInfoSent = true;
				}

				boolean bAddToChunk = true;
				
				// The writer decides per type whether a holder is kept; a declined holder has
				// already counted toward the chunk timing above.
				switch(holder.getType())
				{
				case 8:
					bAddToChunk = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					bAddToChunk = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					bAddToChunk = chunkWriter.isPacketizeData();
					break;
				default:
					break;
				}
				
				if (bAddToChunk)
					addToChunk(holder);
			}
			
			// Here the writer's chunk is only marked for ending; endChunk runs when the next valid
			// holder arrives, using that holder's timecode.
			if (isChunkEnd)
			{
				if (chunkStarted)
				{
					chunkEndPending = true;
					chunkStarted = false;
				}
				chunkComplete = true;
				result.flushPending = true;
			}
		}
	    
	    return result;
	}
	
	/**
	 * Opens a writer chunk with the publish codec ids, falling back to the header-detected ones.
	 * If an audio-only chunk type was chosen but an accepted video codec is now known, it switches
	 * back to type 1 and adopts that codec as the publish video id, which also changes the later
	 * boundary rules.
	 */
	private final void startChunk(IMediaStream stream, long audioStartTimecode, long audioStartTimecode90)
	{
		int chunkAudioCodecId = audioCodecId;
		if (chunkAudioCodecId == -1 )
			chunkAudioCodecId = detectedAudioCodec;
		
		int chunkVideoCodecId = videoCodecId;
		if (chunkVideoCodecId == -1)
			chunkVideoCodecId = detectedVideoCodec;
		
		if (chunkType != 1 && isValidVideoCodec(chunkVideoCodecId))
		{
			videoCodecId = chunkVideoCodecId;
			chunkType = 1;

			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(29 - -5, "")+getStreamKey(stream)+JSON.concat("", 53 + 29));
		}
		
		chunkWriter.startChunk(chunkType, chunkVideoCodecId, videoCodecInfo, chunkAudioCodecId, audioCodecInfo, audioStartTimecode, audioStartTimecode90);
	}
	
	/**
	 * Called only from the chunk reset in handleHolderInternal, with the timecode of the holder
	 * that follows the boundary.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 1 or less hand each audio packet on in its own group.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared with differences in media timecode, not wall-clock time.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor for key frame boundaries, so it must be nonzero when video chunk rules
	 * run.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before holders reach the chunk logic, because the writer is called directly
	 * there.
	 */
	public void setChunkWriter(ICupertinoChunkWriter cupertinoChunkWriter)
	{
		this.chunkWriter = cupertinoChunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Also caps how many holders are parked while waiting for codecs.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next packet; 0 or less bypasses the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Applies from the next holder on; a chunkStartPts already recorded keeps the previous basis.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Read only when the codec wait times out.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
