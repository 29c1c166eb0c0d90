/*
 * Turns a live stream's FLV-style packets (type 9 video, 8 audio, 18 data) into chunks handed to
 * an ILiveStreamPacketizerChunkWriter. handlePacket optionally reorders packets through a
 * time-window sorter. It then takes codec details from config packets or MP3/AC3 frame headers and
 * drops packets whose timecodes run backwards. For AAC and MP3 it smooths the 90 kHz presentation
 * time by counting samples, then wraps each packet in a holder. handleHolder and
 * handleHolderInternal run a chunk state machine: holders are parked in savedHolders while codecs
 * are unknown or a chunk break is pending, then replayed into the next chunk. setChunkWriter must
 * be called before any packet, because codec checks and all output go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream modes passed to the writer on startChunk; audio mode is chosen when codecs lock with
	 * no video codec or when the writer does not packetize video, and video holders are then
	 * discarded.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;
	
	
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	// package visible
	class HandlerHolderResult
	{
		/**
		 * True when the holder must be parked in savedHolders instead of being written now.
		 */
		boolean saveHolder = false;
		/**
		 * True when the caller must replay savedHolders through handleHolderInternal, because
		 * codecs just locked or a chunk just ended.
		 */
		boolean flushSaved = false;
	}
	
	/**
	 * When true, the next video key frame (or, in audio/data mode, the next holder) is treated as
	 * a stream change and forces a chunk break; it is then cleared.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Video packets are dropped until the first key frame after a reset; a config packet seen
	 * meanwhile is kept in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type in milliseconds, -1 when none; an earlier audio or
	 * video timecode causes the packet to be dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	
	/**
	 * AAC config from the last AAC sequence header; its sample count and rate drive the
	 * sample-counted PTS of later AAC packets.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Running AAC position in samples, not milliseconds.
	 */
	protected long lastAACTimecode = -1;
	
	protected int lastMP3SampleRate = -1;
	/**
	 * Running MP3 position in samples, kept in step with lastMP3SampleRate.
	 */
	protected long lastMP3Timecode = -1;
	
	/**
	 * Group holder being filled with audio holders when audioGroupCount is above 1; it is passed
	 * on only once it holds audioGroupCount packets.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Codec ids are copied from the published stream while codecIsLocked is false; once locked
	 * they stay fixed for chunking decisions.
	 */
	protected int videoCodec = -1;		
	protected int audioCodec = -1;
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen while waiting for codecs; waitForCodecTime is measured
	 * from it.
	 */
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	
	/**
	 * Holders parked while codecs are unknown or while a chunk break waits for audio to catch up;
	 * replayed by handleHolder.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	/**
	 * Zero or one means each audio holder is handled on its own.
	 */
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds of holder timecodes to wait for both codec ids before locking with what is
	 * known.
	 */
	protected int waitForCodecTime = 9000;

	/**
	 * With the defaults, a chunk's stop key lies 10000 - 500 = 9500 ms of PTS after its first key
	 * frame.
	 */
	protected int chunkDurationTarget = 10000;		// 10 seconds
	protected int chunkDurationTolerance = 500;	// 1/2 second
	protected int maxSaveHolderSize = 500;			// max number of holders saved while waiting for codecs or a chunk break
	/**
	 * A chunk holding more than this many key frames is broken at the next key frame.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions add the packet's composition offset to its timecode.
	 */
	protected boolean chunkBreakOnPTS = true;

	/**
	 * Zero or less passes packets straight through; a positive value holds packets in packetSorter
	 * for that many milliseconds of wall-clock time.
	 */
	protected int packetSortTime = 0;
	
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Reused scratch buffer and header for MP3 frame parsing in the timecode path, allocated on
	 * first MP3 packet.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;
	
	/**
	 * Codec info captured for the current chunk; each is sent to the writer once per chunk,
	 * tracked by the Sent flags.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * End time of the last audio holder in the current chunk; audio must reach
	 * chunkHitEndKeyTimecode before a pending video break is taken.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	/**
	 * Set once a key frame that should start a new chunk has been seen; from then on video holders
	 * are parked.
	 */
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	/**
	 * PTS of the chunk's first key frame and the PTS at or after which a key frame ends the chunk.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	/**
	 * Count of consecutive audio holders; any video holder resets it.
	 */
	protected long chunkAudioInARowCount = 0;
	
	protected boolean isChunkOpen = false;
	/**
	 * End-of-chunk is deferred: these flags make the next valid holder close the writer's chunk
	 * and clear all chunk fields before being handled.
	 */
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * Video config packet that arrived before the first key frame; it is emitted just ahead of the
	 * next stored video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Consecutive backwards timecodes per type; more than 10 of either triggers resetStream. The
	 * warning flags limit the log to one warning per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest codec info per media type, attached to each new holder.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	
	/**
	 * Stream used for log context when a call passes none.
	 */
	protected IMediaStream lastStream = null;
	
	/**
	 * Same as resetStream, but also logs the start with the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(24 + 93, "")+getContextStr(stream)+"");
	}
	
	/**
	 * Called by handlePacket after too many backwards timecodes, and usable by callers to restart
	 * timecode tracking.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Clears only per-stream timecode tracking and the key-frame wait; codec lock, chunk state,
	 * saved holders and AAC/MP3 counters are kept. Packets still held in the old sorter are
	 * discarded with it.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins application name, instance name and stream name for log messages.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
		
		return Base64.endsWith(38 - 22, "");
	}
	
	/**
	 * In sorted mode, each packet is stamped with wall-clock time and the sorter releases those
	 * older than packetSortTime, so a packet may be processed on a later call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		if (packetSortTime <= 0) {
			handlePacketSorted(stream, packet);
		} else {
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> packetList = packetSorter.getPackets(curTime, packetSortTime);
			if (packetList.size() > 0) {
				for(AMFPacket sortedPacket : packetList)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}			
		}
	}
	
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet) {
		handlePacket(stream, packet, false);
	}

	/**
	 * Classifies one packet, updates codec info, drops backwards timecodes, computes the 90 kHz
	 * PTS and passes a holder to handleHolder. Any exception is logged and the backwards-timecode
	 * check below still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket sortedPacket, boolean isFlush)
	{
		// Breaking out of this label skips the rest of the packet but still reaches the
		// backwards-timecode check.
		packetBody:
		try
		{
			long timecode = sortedPacket.getAbsTimecode();

			int type = sortedPacket.getType();
			int length = sortedPacket.getSize();
			
			// Empty packets are ignored entirely.
			if (length > 0)
			{
				boolean isConfig = false;
				boolean isKeyFrame = false;
				int videoCodecId = -1;
				int audioCodecId = -1;
				
				boolean storeIt = true;
				
				// take the codec ids from the published stream until the codecs are locked
				if (codecIsLocked == false)
				{
					// if still not set, get from stream
					if (videoCodec == -1)
					{
						// The stream's published codec ids are the source for videoCodec and
						// audioCodec; handleHolderInternal locks them once both are known or the
						// wait ends.
						videoCodec = stream.getPublishVideoCodecId();
						if (videoCodec != -1)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 322 / 88)+getContextStr(stream)+Base64.endsWith(19 - -37, "") + FLVUtils.videoCodecToString(videoCodec)+JSON.concat("", 234 / 51)+isValidVideoCodec(videoCodec));
					}
					if (audioCodec == -1)
					{
						audioCodec = stream.getPublishAudioCodecId();
						if (audioCodec != -1)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 35 * 29)+getContextStr(stream)+JSON.concat("", -21 - -8) + FLVUtils.audioCodecToString(audioCodec)+JSON.concat("", 484 / 98)+isValidAudioCodec(audioCodec));
					}
				}

				// handle each media type
				if (type == 9) // video
				{
					isConfig = FLVUtils.isVideoCodecConfig(sortedPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(sortedPacket);
					// The codec id comes from the low bits of the first FLV video tag byte.
					videoCodecId = FLVUtils.getVideoCodec(sortedPacket.getFirstByte());
					
					// Packets whose codec the writer does not accept are skipped.
					if (!isValidVideoCodec(videoCodecId))
					{
						break packetBody;
					}

					if (isConfig)
					{
						switch(videoCodecId)
						{
						case 7: // H.264
						{
							H264CodecConfigInfo configInfo = null;
							// The AVC configuration starts after the 5-byte FLV video tag header,
							// so at least one byte past it is required.
							if (sortedPacket.getSize() > 5)
								configInfo = H264Utils.decodeAVCC(sortedPacket.getData(), 5);
							if (configInfo != null)
							{
								// The stored config holds only the bytes after the 5-byte header.
								byte[] codecConfig = new byte[sortedPacket.getSize() - 5];
								System.arraycopy(sortedPacket.getData(), 5, codecConfig, 0, codecConfig.length);
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(configInfo.levelIDC);
								codecInfoVideo.setVideoProfile(configInfo.profileIDC);
								codecInfoVideo.setVideoWidth(configInfo.width);
								codecInfoVideo.setVideoHeight(configInfo.height);
								codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
								codecInfoVideo.setFrameRate(configInfo.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
						}
							break;
						case 8: // WebM video
							// skip the FLV video tag header
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(sortedPacket.getData(), 5, sortedPacket.getData().length - 5);
							break;
						}
					}

					// A config packet that is itself a key frame ends the wait; a non-key config
					// packet is kept for later, and other non-key packets are dropped.
					if (waitForKeyFrame)
					{
						if (isKeyFrame)
							waitForKeyFrame = false;
						else
						{
							storeIt = false;
							if (isConfig)
								saveVideoCodecConfig = sortedPacket;
						}
					}
				}
				else if (type == 8) // audio
				{
					isConfig = FLVUtils.isAudioCodecConfig(sortedPacket);
					// The codec id comes from the high bits of the first FLV audio tag byte.
					audioCodecId = FLVUtils.getAudioCodec(sortedPacket.getFirstByte());
					
					if (!isValidAudioCodec(audioCodecId))
					{
						break packetBody;
					}

					if (isConfig)
					{
						switch(audioCodecId)
						{
						case 10: // AAC
							// The AAC config follows the 2-byte FLV audio header; under 4 bytes
							// total it is not parsed and aacFrame becomes null, which turns off
							// sample-counted AAC timing.
							aacFrame = (sortedPacket.getSize() < 4) ? null : AACUtils.decodeAACCodecConfig(sortedPacket.getData(), 2);
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[sortedPacket.getSize()-2];
								System.arraycopy(sortedPacket.getData(), 2, codecConfig, 0, codecConfig.length);
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
							break;
						case 9: // WebM audio
							// skip the FLV audio tag header
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(sortedPacket.getData(), 2, sortedPacket.getData().length - 2);
							break;
						}
					}

					if (audioCodecId == 2) // MP3
					{
						// MP3 has no config packet, so codec info is built once from the 4-byte
						// frame header after the 1-byte tag header.
						if (codecInfoAudio == null && sortedPacket.getSize() >= 5)
						{
							byte[] headerBuf = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(sortedPacket.getData(), 1, headerBuf, 0, 4);
							// A zero result means no MP3 frame sync was found, and codec info is
							// left unset.
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, headerData);
							if (syncHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
								int channels = 2;
								// mode 3 is single channel, all other modes are two channels
								switch(headerData.h_mode)
								{
								case 0:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
								case 2:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								}								
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							}
						}
					}
					else if (audioCodecId == 1) // AC3
					{
						// parse AC3 data
						if (codecInfoAudio == null && sortedPacket.getSize() >= 9)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(sortedPacket.getData(), 1, sortedPacket.getSize()-1);
							if (ac3Frame != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(1);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
								codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							}
						}
					}
				}
				else if (type == 18) // data
				{
					// data packets are stored as they are
				}
				else
					storeIt = false;
				
				if (storeIt)
				{
					if (type == 9)
					{
						// An earlier video timecode drops the packet; equal timecodes are
						// accepted.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(915 / 203, "")+getContextStr(stream)+JSON.concat("", -25 - 51) + timecode + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							lastAdjVideoTimecodeBackwardsCount = 0;
							
							if (storeIt)
							{
								// The held config packet is emitted first, marked as config and
								// given the current packet's timecode.
								if (saveVideoCodecConfig != null)
								{
									LiveStreamPacketizerPacketHolder saveHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, type, videoCodecId, true, timecode, timecode*90);								
									saveVideoCodecConfig = null;
									handleHolder(stream, saveHolder);
								}
								
								// PTS is in 90 kHz units: timecode 1000 ms gives 90000.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(sortedPacket, type, videoCodecId, isConfig, timecode, timecode*90);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(codecInfoVideo);
								handleHolder(stream, holder);
							}

						}
					}
					else if (type == 8)
					{
						// An earlier audio timecode drops the packet and counts toward the reset
						// threshold.
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 45 - 12)+getContextStr(stream)+JSON.concat("", 111 - 104) + timecode + "" + lastAudioTimecode);
							
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							lastAdjAudioTimecodeBackwardsCount = 0;
							
							long ptsTimecode = timecode * 90;
							
							// MP3 PTS is derived by counting samples when the rate is steady.
							// Example at 44100 Hz, 1152 samples per frame, previous position
							// 44100: the new position is 45252, or 1026 ms. If the packet says
							// 1026, diff is 0 and PTS is round(45252*90000/44100) = 92351 instead
							// of 92340.
							if (length >= 5 && audioCodecId == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(sortedPacket.getData(), 1, mp3HeaderBuf, 0, 4);
								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
								if (syncHeader != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									// The first frame or a rate change restarts the count from the
									// packet timecode.
									if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
									{
										long newMP3Timecode = lastMP3Timecode + sampleCount;
										long newMP3TimecodePacket = Math.round((double)newMP3Timecode * 1000 / lastMP3SampleRate);
										int diff = (int)Math.abs(newMP3TimecodePacket - timecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.endsWith(255 / 44, "") + diff + JSON.concat("", 37 * 53) + newMP3TimecodePacket + "" + timecode + "" + lastMP3SampleRate);
										// More than 1 ms of drift resynchronises the sample count
										// to the packet timecode, and PTS stays timecode*90.
										if (diff <= 1)
										{
											ptsTimecode = Math.round((double)(newMP3Timecode * 90000L) / lastMP3SampleRate);
											lastMP3Timecode = newMP3Timecode;
										}
										else
										{
											lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.endsWith(1006 / 184, "") +lastMP3Timecode);
										}
									}
									else
									{
										lastMP3SampleRate = sampleRate;
										lastMP3Timecode =  Math.round(timecode * lastMP3SampleRate / 1000.0);									
									}
								}
							}
							else if (!isConfig && audioCodecId == 10)
							{
								if (aacFrame != null)
								{
									if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
									{
										long newAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
										long newAACTimecodePacket = Math.round((double)newAACTimecode * 1000 / lastAACSampleRate);
										int diff = (int)Math.abs(newAACTimecodePacket - timecode);
										if (debugAACTimecodes)
											System.out.println(JSON.concat("", 15 * 51) + diff + JSON.concat("", 88 + 38) + newAACTimecodePacket + "" + timecode + "" + lastAACSampleRate);
										if (diff <= 1)
										{
											ptsTimecode = Math.round((double)(newAACTimecode * 90000L) / lastAACSampleRate);
											lastAACTimecode = newAACTimecode;
										}
										else
										{
											lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(JSON.concat("", 743 / 138) +lastAACTimecode);
										}
									}
									else
									{
										lastAACSampleRate = aacFrame.getSampleRate();
										lastAACTimecode =  Math.round(timecode * lastAACSampleRate / 1000.0);										
									}
								}
							}
							
							if (storeIt)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(sortedPacket, type, audioCodecId, isConfig, timecode, ptsTimecode);
								holder.setCodecInfo(codecInfoAudio);
								
								// Grouped audio takes the timecode and PTS of the first member.
								// Example with audioGroupCount 3: the third holder completes the
								// group, which is passed on and cleared.
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, type, audioCodecId, false, timecode, ptsTimecode);
										audioGroupPacket.setCodecInfo(codecInfoAudio);
									}
									audioGroupPacket.addHolder(holder);
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										handleHolder(stream, audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
									handleHolder(stream, holder);
							}
						}
						
					}
					else if (type == 18)
					{
						// Data packets with earlier timecodes are dropped silently and do not
						// count toward a reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							
							if (storeIt)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(sortedPacket, type, -1, isConfig, timecode, timecode*90);
								holder.setKey(isKeyFrame);
								handleHolder(stream, holder);
							}
						}
					}
				}
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(51 * 9, "") + e.toString());
			e.printStackTrace();
		}
		
		// Checked after every packet, including skipped or failed ones; more than 10 consecutive
		// backwards timecodes of either type reset tracking, so the next packet is accepted
		// whatever its timecode.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(51 * 31, "")+getContextStr(stream)+Base64.endsWith(941 / 173, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.concat("", 16 - -40));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}

	}
	
	/**
	 * Runs one holder through the state machine, parks it if asked, and on a flush replays all
	 * parked holders, the current one last if it was parked. Replayed holders get savedHolderCount
	 * 0 and may be parked again in redoHolders.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try 
		{
			
			HandlerHolderResult handleResult = handleHolderInternal(holder, false, savedHolders.size());
			
			if (handleResult.saveHolder)
			{
				savedHolders.add(holder);
			}
			
			if (handleResult.flushSaved)
			{
				// flush the saved holders
				List<LiveStreamPacketizerPacketHolder> curSaveHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				curSaveHolders.addAll(savedHolders);
				savedHolders.clear();
				
				List<LiveStreamPacketizerPacketHolder> redoHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int redoCount = 0;
				// Bounds the replay: each flush during replay puts redo holders back at the front
				// and counts one redo, up to ten times the initial number of parked holders.
				int maxRedoCount = curSaveHolders.size() * 10;
				while (curSaveHolders.size() > 0)
				{
					LiveStreamPacketizerPacketHolder savedHolder = curSaveHolders.remove(0);
					handleResult = handleHolderInternal(savedHolder, true, 0);
					if (handleResult.saveHolder)
						redoHolders.add(savedHolder);
					
					if (handleResult.flushSaved)
					{
						// A flush during replay means a chunk just ended, so holders re-parked for
						// it are retried first, in their original order.
						curSaveHolders.addAll(0, redoHolders);
						redoHolders.clear();
						
						if (curSaveHolders.size() <= 0)
							break;
						
						redoCount++;
						if (redoCount <= maxRedoCount)
							continue;
						
						// Past the redo limit, redo holders and any holders not yet replayed are
						// dropped and chunk state is logged.
						redoHolders.clear();
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 62 - 5)+getContextStr(stream)+Base64.endsWith(37 * 11, "") + savedHolder.getType() + Base64.endsWith(-39 - -61, "") + savedHolder.getCodec() + Base64.endsWith(321 / 53, "") + savedHolder.getTimecode());
						String errStr = "";
						errStr += JSON.concat("", 15 * 21) + chunkLastAudioTimecode;
						errStr += Base64.endsWith(32 - 1, "") + chunkHitEndKeyTimecode;
						errStr += Base64.endsWith(41 * 51, "") + chunkStartTimecode;
						errStr += Base64.endsWith(-60 - 63, "") + chunkStartTimecodePTS;
						errStr += JSON.concat("", 1209 / 201) + chunkStartKeyTimecode;
						errStr += Base64.endsWith(-15 - -59, "") + chunkStopKeyTimecode;
						errStr += Base64.endsWith(584 / 135, "") + chunkHitEndKey;
						errStr += JSON.concat("", 57 * 5) + chunkCodecInfoAudio;
						errStr += Base64.endsWith(59 * 11, "") + chunkCodecInfoAudioSent;
						errStr += Base64.endsWith(31 * 61, "") + chunkCodecInfoVideo;
						errStr += JSON.concat("", 467 / 150) + chunkCodecInfoVideoSent;
						errStr += JSON.concat("", 830 / 127) + chunkKeyCount;
						errStr += Base64.endsWith(590 / 175, "") + chunkAudioInARowCount;
						errStr += Base64.endsWith(671 / 170, "") + chunkAudioDuration;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(63 * 59, "")+getContextStr(stream)+Base64.endsWith(7 * 57, "") + errStr);

						break;
					}
					
				}
				
				// Holders still parked after replay wait for the next flush.
				savedHolders.addAll(redoHolders);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(26 - -42, "")+getContextStr(stream)+Base64.endsWith(4 - -26, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides for one holder whether to write it to the current chunk or park it, and whether a
	 * flush is needed. While codecs are unlocked every holder is parked; afterwards the rules
	 * depend on whether audio and video codecs are both valid, video only, or neither.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean isRedo, int savedHolderCount)
	{
		HandlerHolderResult handlerResult = new HandlerHolderResult();
		  
		long timecode = holder.getTimecode();
		// timecodePTS is in milliseconds; only video holders with a packet get a composition
		// offset added to it.
		long timecodePTS = holder.getTimecode();
		int type = holder.getType();
		long ptsOffset = 0;
		if (type == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (chunkBreakOnPTS)
			timecodePTS += ptsOffset;
		
		// End time of the holder, used for audio duration and audio/data chunk length.
		long timecodeEnd = timecode + holder.getDuration();
		int codec = holder.getCodec();

		if (!codecIsLocked)
		{
			boolean handled = false;
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;
			
			// Locking once both codec ids are known parks the current holder and flushes, so
			// everything parked is replayed under the locked codecs.
			if (videoCodec != -1 && audioCodec != -1) 
			{
				codecIsLocked = true;
				handlerResult.saveHolder = true;
				handlerResult.flushSaved = true;
				handled = true;
			}
			else if (savedHolderCount <= maxSaveHolderSize && (timecode-codecLockStartTimecode <= waitForCodecTime)) {
				handlerResult.saveHolder = true;
				handled = true;
			}
			else {
				codecIsLocked = true;
				handlerResult.saveHolder = true;
				handlerResult.flushSaved = true;
				handled = true;
			}
			
			if (handled) {
				
				// set the stream mode
				if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
				{
					streamMode = STREAMMODE_AUDIO;
				}
				
				return handlerResult;
			}
		}

		// data packets are always valid
		boolean validCodec = true;
		if (type == 8)
		{
			validCodec = isValidAudioCodec(codec);
		}
		else if (type == 9)
		{
			if (streamMode == STREAMMODE_AUDIO)
				validCodec = false;
			else
				validCodec = isValidVideoCodec(codec);
		}
		
		if (validCodec)
		{
			// Performs the deferred chunk end with this holder's timecode, then clears per-chunk
			// state so this holder starts the next chunk.
			if (sendEndChunk || clearEndChunk)
			{
				if (sendEndChunk)
					endChunk(timecode);

				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartTimecodePTS = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				chunkAudioInARowCount = 0;
				chunkAudioDuration = 0;

				sendEndChunk = false;
				clearEndChunk = false;
			}
			
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartTimecodePTS = timecodePTS;
			}
			
			boolean endChunk = false;
			
			// Audio-video mode: a key frame marks the break, but the chunk ends only once audio
			// catches up, so both tracks end near the same time.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{

				boolean forceSave = false;
				
				if (type == 9)
				{
					chunkAudioInARowCount = 0;
					// While a break is pending all video is parked; a second key frame forces the
					// end.
					if (chunkHitEndKey)
					{
						handlerResult.saveHolder = true;
						forceSave = holder.isKey();
					}
					else if (holder.isKey())
					{
						boolean didCodecChange = false;
						MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (holderVideoCodecInfo != null)
						{
							// A key frame breaks the chunk on a codec info change, a stream reset,
							// too many key frames, PTS before the chunk start, or PTS at or past
							// the stop key. Example: first key at PTS 0 gives stop 9500, so a key
							// at 9600 breaks.
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(holderVideoCodecInfo))
							{
								didCodecChange = true;
							}
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = holderVideoCodecInfo;
						}
						if (didStreamReset)
						{
							didCodecChange = true;
							didStreamReset = false;
						}
						chunkKeyCount++;
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = timecodePTS;
							chunkStopKeyTimecode = timecodePTS + (chunkDurationTarget - chunkDurationTolerance);
						}
						if (didCodecChange || chunkKeyCount > maxChunkKeyCount  || timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							handlerResult.saveHolder = true;
						}
					}

				}
				else if (type == 8)
				{
					chunkAudioInARowCount++;
					long curDuration = 0;
					if (chunkLastAudioTimecode >= 0)
						curDuration = timecodeEnd - chunkLastAudioTimecode;
					if (curDuration < 0)
						curDuration = 47;
					chunkAudioDuration+=curDuration;
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
					chunkLastAudioTimecode = timecodeEnd;
				}
				
				// A run of at least 100 audio holders with no video ends the chunk once audio
				// duration reaches the target; the audio holder is parked so it opens the next
				// chunk.
				if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget)) 
				{
					endChunk = true;
					if (type == 8)
						handlerResult.saveHolder = true;
				}
				else if (chunkHitEndKey)
				{
					// Audio that reaches the key frame's timecode, a forced second key, or too
					// many parked holders ends the chunk. The triggering audio holder goes to the
					// next chunk.
					if (savedHolderCount > maxSaveHolderSize || forceSave || (chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
					{
						endChunk = true;
						if (type == 8)
							handlerResult.saveHolder = true;
					}
				}
				
			}
			else if (isValidVideoCodec(videoCodec))
			{
				// Video only: a breaking key frame ends the chunk at once and is parked to start
				// the next one.
				if (holder.isKey())
				{
					boolean didCodecChange = false;
					MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (holderVideoCodecInfo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(holderVideoCodecInfo))
						{
							didCodecChange = true;
						}
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = holderVideoCodecInfo;
					}
					if (didStreamReset)
					{
						didCodecChange = true;
						didStreamReset = false;
					}
					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = timecodePTS;
						chunkStopKeyTimecode = timecodePTS + (chunkDurationTarget - chunkDurationTolerance);
					}
					if (didCodecChange || chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						endChunk  = true;
						handlerResult.saveHolder = true;
					}
				}
			}
			else
			{
				boolean didStreamChange = false;
				if (didStreamReset)
				{
					didStreamChange = true;
					didStreamReset = false;
				}

				// Audio or data only: the holder is written to this chunk and then the chunk ends,
				// after a reset, too many parked holders, time going backwards, or when holder end
				// minus chunk start reaches the target. Example: start 0, end 10000 ends the
				// chunk.
				if (didStreamChange || savedHolderCount > maxSaveHolderSize || (timecodeEnd < chunkStartTimecode) || (timecodeEnd-chunkStartTimecode) >= chunkDurationTarget)	{
					endChunk  = true;
				}
			}
			
			if (!handlerResult.saveHolder)
			{

				// The writer's chunk opens lazily on the first holder written, using the chunk's
				// first holder timecode.
				if (isChunkOpen == false)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (holder.getType() == 8)
				{
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				
				// Codec info goes to the writer at most once per chunk, before any holder of that
				// chunk is added.
				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}
				
				boolean addToChunk = true;
				// Holders of types the writer does not packetize are not added, but they still
				// move the chunk state above.
				switch(holder.getType())
				{
				case 8:
					if(!chunkWriter.isPacketizeAudio())
						addToChunk = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addToChunk = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addToChunk = false;
					break;
				}
				
				if (addToChunk)
					addToChunk(holder);
			}

			// The actual end is deferred to the next valid holder; the flush replays parked
			// holders into the new chunk.
			if (endChunk)
			{
				if (isChunkOpen == true)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}

				clearEndChunk = true;
				handlerResult.flushSaved = true;

			}
			return handlerResult;
		}
		
		return handlerResult;
	}

	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	/**
	 * Codec validity is decided entirely by the chunk writer.
	 */
	protected boolean isValidAudioCodec(int audioCodecId)
	{
		return chunkWriter.isValidAudioCodec(audioCodecId);
	}

	protected boolean isValidVideoCodec(int videoCodecId)
	{
		return chunkWriter.isValidVideoCodec(videoCodecId);
	}

	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	/**
	 * Values above 1 make handlePacket bundle that many audio holders into one group holder.
	 */
	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	/**
	 * Sets both the key-frame stop distance and the duration at which audio-only or data-only
	 * chunks end.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before packets arrive; every codec check and chunk call goes through it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}
	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; a positive value routes packets through the
	 * sorter.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * When false, video chunk breaks use decode timecodes without the composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}
}
