/*
 * Turns a live stream's timed packets into a sequence of chunks handed to an ISanJoseChunkWriter.
 * Each packet enters through handlePacket, optionally waits in a time-window sorter, then goes to
 * handlePacketSorted. That method reads metadata and codec config, drops backward audio and video,
 * and wraps survivors in SanJosePacketHolder objects for handleHolder. handleHolderInternal
 * decides per holder whether to write it into the open chunk, defer it into pendingHolders, or
 * close the chunk; a flush replays deferred holders in order so they land in the next chunk. All
 * chunk state lives in instance fields shared by every call, and the chunk writer must be set
 * before the first holder is written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/*
 * 这个类是SanJose包处理器，用于处理从流中接收到的媒体数据包（可选地先按时间排序）。
 * 其主要功能包括：
 * 1. 处理元数据、音频和视频包，依据不同的规则决定是否丢弃包，或者放入缓存（queued list）以等待格式信息的确认。
 * 2. 根据包的格式信息决定是否需要将包的一部分作为新的块（chunk）的开头，这需要考虑到关键帧的位置以及编码格式的信息。
 * 3. 检查音频和视频包的时间码顺序，丢弃时间倒退的包。
 * 4. 当处理完一批包后，会将这些包交给 chunk writer 进行写入。
 * 5. 提供一系列设置项，如缓存时间、目标块（chunk）持续时间、最大关键帧数量等。
 *
 * 这个类的主要目标是确保数据包在写入到 chunk writer 之前已经按照预定规则进行了处理，以支持San Jose流媒体的分块输出。
 */

public class SanJosePacketHandler
{
	/**
	 * Result of one handleHolderInternal call; a holder can be both queued and trigger a flush, as
	 * happens once codec ids become known.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false; 	// 该标志表示是否将当前的包添加到待处理的队列中。
		boolean flushQueue = false; 	// 该标志表示是否需要处理queued list中的所有包。
	}

	/**
	 * Set by resetStream; the next key frame, or the next holder when no codec id is known, forces
	 * a chunk break and clears it.
	 */
	private boolean startPending = false;
	/**
	 * While true, non-key video packets are discarded in handlePacketSorted; the first key frame
	 * clears it.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted audio timecode in ms; -1 means none yet, so the first packet is never treated
	 * as backward.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	/**
	 * Data packets older than this are ignored; neither reset method clears it.
	 */
	private long lastDataTimecode = -1;

	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;

	/**
	 * Last decoded AAC config; its sample rate and sample count drive the AAC timecode tracking in
	 * handlePacketSorted.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running AAC position counted in samples, not milliseconds; it is rebased from the packet
	 * timecode when it drifts.
	 */
	private long audioTimecodeBase = -1;

	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Codec id taken from the stream's publish id; -1 means unknown. Which of the two ids is known
	 * picks the break rules in handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean codecsResolved = false; 			// 表示是否已经结束等待视频和音频的编解码器信息。
	/**
	 * Timecode of the first holder seen while codecs were unresolved; the codec wait is measured
	 * from it.
	 */
	private long firstTimecode = -1;
	private int chunkIndex = 1;

	// 存储待处理的数据包
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	// user set properties 用户设置的属性
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in timecode units; it is also the grid used to compute chunkEndPts from
	 * the first key frame.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue-size cap: above it the codec wait ends and a pending chunk break is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame beyond this count in one chunk forces a break; with 50, the 51st key frame
	 * starts a new chunk.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use presentation time (timecode plus the tag's composition
	 * offset) instead of decode time.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Milliseconds packets are held in the sorter; 0 or less bypasses sorting.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	private long lastAudioEndTime = -1; // 记录最后一个音频数据包的结束时间。
	/**
	 * In audio-plus-video mode, the chunk closes once audio has reached this key frame's timecode.
	 */
	private long keyBreakTimecode = -1; // 触发切分的关键帧的时间码。
	private boolean chunkBreakPending = false; // 表示是否应该结束当前的chunk然后开始新的chunk。
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long firstKeyPts = -1; 			// 记录当前chunk第一个关键帧的PTS。
	private long chunkEndPts = -1; 			// 记录当前chunk的预期结束PTS。
	private long keyFrameCount = 0; 		// 记录处理的关键帧数量。
	private long audioDurationAccum = 0; 	// 音频数据包的累积时长。
	private long audioFrameCount = 0; 		// 自上一个视频包以来的音频帧数量。
	private boolean chunkStarted = false; 	// 表示是否已经开始一个新的chunk。
	/**
	 * Set when a started chunk must close; the writer's endChunk is called only when the next
	 * holder is processed, using that holder's timecode.
	 */
	private boolean chunkEndPending = false;
	private boolean chunkReady = false; 	// 表示当前chunk是否已经准备好。
	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Zero means the next audio holder written gets the AAC config packet placed before it;
	 * startChunk and endChunk reset it.
	 */
	private int audioConfigWritten = 0; 	// 当前chunk中已经写入的音频包数量。
	private int videoConfigWritten = 0; 	// 当前chunk中已经写入的视频包数量。
	private int dataPacketsWritten = 0; 	// 当前chunk中已经写入的其它包数量。

	private boolean metaDataEnabled = true;

	// 存储当前的音频和视频编码信息。
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio chunkAudioInfo = null; 		// 用于记录当前chunk的音频编码信息。
	private boolean audioInfoSent = false; 					// 表示该音频编码信息是否已经发送出去。
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;
	/**
	 * Latest metadata packet, from an in-stream data packet or the stream's provider; attached to
	 * every later holder and written once per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	/**
	 * Cleared at each per-chunk reset, so every chunk gets the metadata again.
	 */
	private boolean metaDataSent = false;

	/**
	 * Counts consecutive backward audio packets; an in-order packet resets it, and more than 10
	 * resets the stream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * Allows one backward-timecode warning per reset instead of a log line for every dropped
	 * packet.
	 */
	private boolean warnAudioBackward = true;
	private boolean warnVideoBackward = true;
	/**
	 * Replaced on every reset, so packets the old sorter still holds are not passed on.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public SanJosePacketHandler()
	{
		super();
	}

	/**
	 * Clears timing and drop state and logs the stream id; unlike resetStream it leaves
	 * startPending alone. Neither touches chunk state or the pending queue.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.endsWith(-65 - -61, "") + getStreamId(stream) + "");
	}

	/**
	 * Called after too many backward packets; same as resetState plus startPending, so the next
	 * chunk break is forced.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.audioDropCount = 0;
		this.videoDropCount = 0;
		this.warnAudioBackward = true;
		this.warnVideoBackward = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitingForKeyFrame = true;
		this.startPending = true;
		this.packetSorter = new LiveReceiverPacketSorter();
	}

    // 重置该类内部的各种状态标志、计数器等，以准备处理新的数据流或重启当前流。
	private final void resetState()
	{
		this.audioDropCount = 0;
		this.videoDropCount = 0;
		this.warnAudioBackward = true;
		this.warnVideoBackward = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitingForKeyFrame = true;
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds an id from application name, instance name and stream name; used only in log
	 * messages.
	 */
	private final String getStreamId(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Same as the three-argument form with flushOnly false.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

    /*
    * 1.如果packetSortTime为0，则直接调用handlePacketSorted来处理当前的数据包。
    * 2.如果packetSortTime大于0，则将数据包添加到packetSorter中，并从中获取已经排好序的数据包列表。对于列表中的每一个数据包，都调用handlePacketSorted进行处理。
    * */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean flushOnly)
	{
		if (this.packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet, flushOnly);
		}
		else
		{
			// Wall-clock time, not the packet timecode, decides when the sorter releases packets.
			long now = System.currentTimeMillis();
			this.packetSorter.addPacket(packet, now);

            // 从 packetSorter 获取已经可以按时间顺序处理的数据包，并依次进行处理。
            // 确保不会有乱序的数据包通知解码器和播放器，避免音视频不同步和播放问题。
			List<AMFPacket> sortedPackets = packetSorter.getPackets(now, this.packetSortTime);
			// Often empty while packets wait out the sort window.
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket, flushOnly);
				}
			}
		}
	}

    /*
     * 处理视频流、音频流和元数据包。它包含了数据的解析、编解码器配置的检查、数据的转换以及最终的处理。
     * */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean flushOnly)
	{
		try
		{
			// Absolute timecode in ms; used for the ordering checks and as the holder timecode.
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();

			// 忽略空包
			if (packet.getSize() > 0)
			{
				boolean isConfigPacket = false;
				boolean includePacket = true;
				boolean isKeyFrame = false;

				// 如果是数据包（类型18）
				if (packetType == 18)
				{
					// Parse errors here are logged and the packet still continues as a data
					// holder.
					try
					{
						byte[] data = packet.getData();
						if (data != null && data.length > 0)
						{
							// A leading zero byte is skipped before AMF decoding.
							int headerLength = 0;

							// 跳过开头的0字节
							if (data[0] == 0)
							{
								headerLength += 1;
							}

							AMFDataList amfData = new AMFDataList(data, headerLength, data.length - headerLength);
							// At least two values are needed: a name and its payload.
							if (amfData.size() > 1)
							{
								// 类型2为字符串
								if (amfData.get(0).getType() == 2)
								{
									String eventName = amfData.getString(0);
									// A fixed wrapper event name is removed so the following
									// string can be tested as the event name.
									if (eventName.equals(JSON.concat("", -19 + 92)))
									{
										amfData.remove(0);
									}

									if (amfData.size() > 1)
									{
										if (amfData.get(0).getType() == 2)
										{
											eventName = amfData.getString(0);
											if (eventName.equalsIgnoreCase(Base64.endsWith(-63 - 11, "")))
											{
												// The whole packet, not the parsed list, is kept and
												// attached to later holders.
												this.metaDataPacket = packet;
											}
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.endsWith(837 / 134, "") + e.toString());
					}
				}

				// 如果没有元数据包则尝试从stream获取
				if (this.metaDataPacket == null)
				{
					// 从媒体流中获取元数据提供器
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					// Until a metadata packet is known, the provider is asked again on every
					// packet; only the first packet it returns is used.
					if (metaDataProvider != null)
					{
						List<AMFPacket> streamStartMetaDataPackets = new ArrayList<AMFPacket>();

						// 在流开始播放时获取其元数据
						metaDataProvider.onStreamStart(streamStartMetaDataPackets, timecode);

						// 如果有返回的元数据包
						if (streamStartMetaDataPackets.size() > 0)
						{
							AMFPacket startMetaDataPacket = streamStartMetaDataPackets.get(0);
							if (startMetaDataPacket != null)
							{
								this.metaDataPacket = startMetaDataPacket;
							}
						}
					}
				}

				// 如果编解码器信息还未确定
				if (codecsResolved == false)
				{
					// 尝试获取视频编解码器ID
					if (videoCodecId == -1)
					{
						// Ids are read from the stream on each packet only until codecsResolved is
						// set; a publish id that appears after that is not picked up.
						int streamVideoCodecId = stream.getPublishVideoCodecId();
						if (streamVideoCodecId != -1)
						{
							videoCodecId = streamVideoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", 11 * 21) + getStreamId(stream) + JSON.concat("", 39 * 13) + FLVUtils.videoCodecToString(streamVideoCodecId));
						}
					}

					// 尝试获取音频编解码器ID
					if (audioCodecId == -1)
					{
						int streamAudioCodecId = stream.getPublishAudioCodecId();
						if (streamAudioCodecId != -1)
						{
							audioCodecId = streamAudioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.concat("", -44 - -58) + getStreamId(stream) + Base64.endsWith(-27 - 56, "") + FLVUtils.audioCodecToString(streamAudioCodecId));
						}
					}
				}


				// Per-packet codecs come from the tag's first byte, separate from the stream-level
				// ids above.
				int videoCodec = -1;
				int audioCodec = -1;

				// 分析FLV包类型（9为视频，8为音频）
				if (packetType == 9)
				{
					isConfigPacket = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (isConfigPacket)
					{
						// Decoding follows the stream-level id, so only streams published with
						// codec id 7 get video codec info.
						switch (this.videoCodecId)
						{
							case 7:
								H264CodecConfigInfo h264cci = null;
								// The AVC config starts after a 5-byte video tag header; a packet
								// of 5 bytes or fewer carries no config.
								if (packet.getSize() > 5)
								{
									h264cci = H264Utils.decodeAVCC(packet.getData(), 5);
								}

								if (h264cci != null)
								{
									// The config bytes are kept so writeHolder can rebuild a
									// config packet at the start of each chunk.
									byte[] codecConfig = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264cci.levelIDC);
									videoCodecInfo.setVideoProfile(h264cci.profileIDC);
									videoCodecInfo.setVideoWidth(h264cci.width);
									videoCodecInfo.setVideoHeight(h264cci.height);
									videoCodecInfo.setDisplayWidth(h264cci.displayWidth);
									videoCodecInfo.setDisplayHeight(h264cci.displayHeight);
									videoCodecInfo.setFrameRate(h264cci.frameRate);
									videoCodecInfo.setCodecConfig(codecConfig);

									if (needVideoConfig == true)
									{
										needVideoConfig = false;

									}

								}
								break;
						}
					}

					// Until the first key frame, non-key video is excluded; audio and data are
					// unaffected.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							includePacket = false;
						}
					}
				}
				else if (packetType == 8)
				{
					isConfigPacket = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					// AAC config follows a 2-byte audio header, so at least 4 bytes are required
					// to hold any config bytes.
					if (isConfigPacket && audioCodec == 10)
					{
						// Cleared first, so a failed decode leaves aacFrame null, which turns off
						// the AAC timecode tracking.
						aacFrame = null;
						if (packet.getSize() >= 4)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						}

						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfig);

							if (needAudioConfig == true)
							{
								needAudioConfig = false;

							}

						}
					}

					// MP3 has no config packet, so its info is taken once from the first frame
					// header, read from the 4 bytes after the 1-byte audio header; once
					// audioCodecInfo is set, later packets skip this.
					if (audioCodec == 2 && audioCodecInfo == null && packet.getSize() >= 5)
					{
						byte[] data = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, data, 0, 4);
						int firstHeaderData = MP3BufferedDecoder.syncHeader((byte) 0, data, header);
						// syncHeader returns 0 when no frame sync is found; the packet is then
						// passed on without codec info.
						if (firstHeaderData != 0)
						{
							MP3BufferedDecoder.decodeHeader(firstHeaderData, 0, header);

							// 只有模式3为单声道
							int channels = 2;
							switch (header.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));

							if (needAudioConfig == true)
							{
								String codecs = audioCodecInfo.toCodecsStr();
								// Object types other than 34 get a warning with the codec string;
								// the packet is still used.
								if (audioCodecInfo.getAudioObjectType() != 34)
								{
									WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.endsWith(29 * 21, "") + getStreamId(stream) + Base64.endsWith(-89 + 127, "") + codecs + JSON.concat("", 705 / 139));
								}
								needAudioConfig = false;
							}
						}
					}
				}
				else if (packetType == 18)
				{
					// data packet
				}
				else
				{
					// Packet types other than 8, 9 and 18 are discarded.
					includePacket = false;
				}

				if (includePacket)
				{
					if (packetType == 9)
					{
						// 确保视频包按照时间顺序到达，丢弃已老的包
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (warnVideoBackward)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.endsWith(1292 / 238, "") + getStreamId(stream) + Base64.endsWith(60 + 107, "") + timecode + "" + lastVideoTimecode);
								warnVideoBackward = false;
							}
							// Counts consecutive drops only; the next in-order video packet resets
							// it.
							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoDropCount = 0;

							if (includePacket)
							{
								// Each holder carries the codec info and metadata current when it
								// arrived, so a later config change applies only to later packets.
								SanJosePacketHolder videoHolder = new SanJosePacketHolder(packet, 9, videoCodec, isConfigPacket, timecode);
								videoHolder.setKey(isKeyFrame);
								videoHolder.setCodecInfo(videoCodecInfo);
								videoHolder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, videoHolder);
							}
						}
					}
					else if (packetType == 8)
					{
						// 确保音频包按照时间顺序到达
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (warnAudioBackward)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.concat("", 19 * 53) + getStreamId(stream) + JSON.concat("", 241 / 44) + timecode + "" + lastAudioTimecode);
								warnAudioBackward = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioDropCount = 0;

							// Milliseconds to 90 kHz ticks: 1000 ms gives 90000.
							long adjustedAudioTC = timecode * (long) 90;
							// Predict this frame's time as the previous base plus one frame of
							// samples; if that is within 1 ms of the real timecode, the
							// sample-exact value is kept. Example: base 44100 at 44100 Hz and 1024
							// samples predicts 45124 samples, or 1023 ms; a packet at 1023 ms
							// matches, giving round(45124 * 90000 / 44100) = 92090 ticks.
							if (isConfigPacket == false && audioCodec == 10 && aacFrame != null)
							{
								if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
								{
									long audioTC = audioTimecodeBase + aacFrame.getSampleCount();
									long audioTC2 = Math.round((double) (audioTC * 1000) / audioSampleRate);
									int tcDiff = (int) Math.abs(audioTC2 - timecode);

									if (debugAACTimecodes)
									{
										System.out.println(Base64.endsWith(37 * 33, "") + tcDiff + JSON.concat("", 69 + 96) + audioTC2 + "" + timecode + "" + audioSampleRate);
									}

									if (tcDiff <= 1)
									{
										adjustedAudioTC = Math.round((double) (audioTC * (long) 90000) / audioSampleRate);
										audioTimecodeBase = audioTC;
									}
									else
									{
										// Drift above 1 ms rebases from the packet's own timecode;
										// 2000 ms at 44100 Hz gives 88200 samples.
										audioTimecodeBase = Math.round((double) ((double) timecode * (double) audioSampleRate) / 1000);
										if (debugAACTimecodes)
										{
											System.out.println(JSON.concat("", 8 + 40) + audioTimecodeBase);
										}
									}

								}
								else
								{
									// The first AAC frame, or a sample-rate change, starts a new
									// base.
									audioSampleRate = aacFrame.getSampleRate();
									audioTimecodeBase = Math.round((double) ((double) timecode * (double) audioSampleRate) / 1000);
								}
							}

							if (includePacket)
							{
								SanJosePacketHolder audioHolder = new SanJosePacketHolder(packet, 8, audioCodec, isConfigPacket, timecode);
								audioHolder.setCodecInfo(audioCodecInfo);
								audioHolder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, audioHolder);
							}
						}
					}
					else if (packetType == 18)
					{
						// Out-of-order data packets are dropped without counting or warning.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if (includePacket)
							{
								SanJosePacketHolder dataHolder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
								dataHolder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, dataHolder);
							}
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception drops this packet; the drop-count check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", -59 - -56) + e.toString());
			e.printStackTrace();
		}

		// Eleven or more consecutive backward audio or video packets reset the timing state, so
		// later packets are no longer compared against a stale timecode.
		if (audioDropCount > 10 || videoDropCount > 10)
		{

			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.endsWith(21 * 7, "") + getStreamId(stream) + Base64.endsWith(9 * 47, "") + audioDropCount + "" + videoDropCount + JSON.concat("", 7 * 25));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

    /*
    *
    * 这个方法是主要的处理逻辑，它负责决定如何处理每一个 SanJosePacketHolder 实例。
    * 1.尝试使用 handleHolderInternal 方法处理当前的 holder。
    * 2.如果该 holder 应该被加入到队列中，则将其添加到 pendingHolders 列表中。
    * 3.如果处理后需要刷新队列（flushQueue），则对 pendingHolders 中的 holder 进行重新处理。
    *
    * 核心逻辑是在确定何时及怎样将数据放入队列，并在需要的时候清理队列。
    * holder 中包含了媒体包的所有相关信息，如数据、编码、时间码等。根据这些信息，方法决定如何处理和封装数据。
    * */
	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		try
		{
			// Live holders pass the current queue size so the size caps in handleHolderInternal
			// can see how much is waiting.
			HandlerHolderResult handlerHolderResult = handleHolderInternal(holder, false, pendingHolders.size());

			if (handlerHolderResult.addToQueue)
			{
				// Added after the decision, so a holder that triggers a flush is replayed after
				// the holders queued before it.
				pendingHolders.add(holder);
			}

			// 需要重新处理缓冲区中的holder
			if (handlerHolderResult.flushQueue)
			{
				// The queue is copied and cleared first, so holders deferred again during replay
				// are collected separately in queue.
				List<SanJosePacketHolder> pendingList = new ArrayList<SanJosePacketHolder>();
				pendingList.addAll(pendingHolders);
				pendingHolders.clear();

				List<SanJosePacketHolder> queue = new ArrayList<SanJosePacketHolder>();

				int loopCount = 0;
				// Bounds the number of re-flushes: 4 pending holders allow 40. Past that, the loop
				// logs state and stops, and holders still in pendingList are not put back into
				// pendingHolders.
				int loopLimit = pendingList.size() * 10;

				// 依次处理pendingList
				while (pendingList.size() > 0)
				{
					holder = pendingList.remove(0);
					// 从缓冲列表中获取一个holder，重新进入处理的逻辑中
					handlerHolderResult = handleHolderInternal(holder, true, 0);
					if (handlerHolderResult.addToQueue)
					{
						// 该holder需要继续留在缓冲区
						queue.add(holder);
					}

					// 再次需要刷新时重新处理留下的holder，超过次数上限则放弃
					if (handlerHolderResult.flushQueue)
					{
						// A new flush means a chunk was closed; holders held back in this round go
						// back to the front, in order, to be tried in the new chunk.
						pendingList.addAll(0, queue);
						queue.clear();

						if (pendingList.size() > 0)
						{
							loopCount++;
							if (loopCount > loopLimit)
							{
								queue.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.endsWith(503 / 126, "") + getStreamId(stream) + JSON.concat("", -15 + 57) + holder.getType() + JSON.concat("", 598 / 190) + holder.getCodec() + JSON.concat("", 47 * 27) + holder.getTimecode());

								// Snapshot of the chunk state, logged when the limit is hit.
								String dump = "";
								dump += Base64.endsWith(43 * 17, "") + lastAudioEndTime;
								dump += JSON.concat("", 35 * 51) + keyBreakTimecode;
								dump += JSON.concat("", 727/154) + chunkStartTimecode;
								dump += JSON.concat("", 718/200) + chunkStartPts;
								dump += JSON.concat("", 54 - -29) + firstKeyPts;
								dump += JSON.concat("", 310/61) + chunkEndPts;
								dump += JSON.concat("", -59 - 13) + chunkBreakPending;
								dump += JSON.concat("", 43 + 69) + chunkAudioInfo;
								dump += Base64.endsWith(74 - 24, "") + audioInfoSent;
								dump += JSON.concat("", 1274/201) + chunkVideoInfo;
								dump += Base64.endsWith(18+121, "") + videoInfoSent;
								dump += Base64.endsWith(11 - 41, "") + keyFrameCount;
								dump += JSON.concat("", 446/120) + audioFrameCount;
								dump += JSON.concat("", 745/202) + audioDurationAccum;

								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.concat("", 60 - -27) + getStreamId(stream) + Base64.endsWith(62 + 85, "") + dump);

								break;
							}
						}
						else
							break;
					}
				}

				// Holders still deferred after replay wait for the next flush.
				pendingHolders.addAll(queue);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 84 - 17) + e.toString());
			e.printStackTrace();
		}
	}

    /*
    * 这主要是决定在何时开始一个新的chunk。以下是主要的判断和逻辑过程：
    *
    * 1.编解码器的决定:
    *   - 首先，如果还没有确定视频和音频的编解码器ID，我们尝试根据queuedListSize（队列中的holder数量）和当前时间码决定如何处理这个holder。
    *   - 如果队列中的holder数量超过了maxSaveHolderSize或者自firstTimecode以来经过的时间超过了waitForCodecTime，则不再等待编解码器ID，并设置codecsResolved为true。
    *
    * 2.chunk的开始:
    *   - 如果chunkReady或chunkEndPending为true，表示上一个chunk已经完成或者即将完成，有几个变量（如上一个音频结束时间、关键帧计数等）会被重置，为开始新的chunk做准备。
    *   - 若chunkStartTimecode为-1 (即未初始化)，则初始化chunkStartTimecode和chunkStartPts。
    *
    * 3.处理不同类型的holder:
    *   - 根据holder的类型（视频或音频），我们会进行不同的逻辑处理：
    *   - 对于视频holder，当它是一个关键帧，并且满足一定的条件（如已达到关键帧数量上限、当前包的PTS大于当前chunk的结束PTS等），我们会开始准备新的chunk。
    *   - 对于音频holder，我们累积其持续时间，并在达到某个阈值或满足其他条件时开始新的chunk。
    * */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean flushing, int queuedListSize)
	{
		HandlerHolderResult handlerHolderResult = new HandlerHolderResult();

        // 从 holder 中提取和计算 timecode（时间码）或 pts（Presentation Time Stamp）
		long timecode = holder.getTimecode();
		// End time is timecode plus holder duration; it feeds the audio duration sum and the
		// no-codec length check.
		long tcEnd = timecode + (long) holder.getDuration();
		int type = holder.getType();
		int codec = holder.getCodec();
		long pts = holder.getTimecode();
		long ptsDelta = 0;
		if (type == 9 && holder.getPacket() != null)
		{
			// Composition offset of the video tag; with chunkBreakOnPTS, timecode 1000 and offset
			// 66 give pts 1066.
			ptsDelta = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
			pts += ptsDelta;

		if (!codecsResolved)
		{
			boolean report = false;

			if (firstTimecode == -1)
				firstTimecode = timecode;

            // 根据 videoCodecId 和 audioCodecId 判断
            // 如果两个编解码器都已经解析并存在
            // 如果队列中的 holder 数量未超过 maxSaveHolderSize 并且当前 timecode 与 firstTimecode 的差值不超过 waitForCodecTime
            // 如果上述两个条件都不满足
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				// Both ids known: queue this holder and flush, so every held holder replays in
				// order under the now-fixed break rules.
				codecsResolved = true;
				handlerHolderResult.addToQueue = true;
				handlerHolderResult.flushQueue = true;
				report = true;
			}
			else if (queuedListSize <= maxSaveHolderSize && timecode - firstTimecode <= waitForCodecTime)
			{
				// looking for codec before queue limit
				handlerHolderResult.addToQueue = true;
				// Keep waiting; with the defaults, up to 500 queued holders or 9000 ms after the
				// first one.
				report = true;
			}
			else
			{
				// still don't have codec at queue limit
				codecsResolved = true;
				// Limit reached: stop waiting and replay with whatever ids are known, possibly
				// none.
				handlerHolderResult.addToQueue = true;
				handlerHolderResult.flushQueue = true;

				report = true;
			}

			if (report)
			{
				// report is set on every branch, so while codecs are unresolved a holder is only
				// queued, never written.
				return handlerHolderResult;
			}
		}

		// Clean up old from previous chunk 清理一下上一个chunk的东西
		if (chunkEndPending || chunkReady)
		{
			// The previous chunk is closed here, on the first holder after the break, and that
			// holder's timecode is used as its end.
			if (chunkEndPending)
				endChunk(timecode);

			lastAudioEndTime = -1;
			keyBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			firstKeyPts = -1;
			chunkEndPts = -1;
			chunkBreakPending = false;
			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			metaDataSent = false;
			keyFrameCount = 0;
			audioFrameCount = 0;
			audioDurationAccum = 0;
			chunkEndPending = false;
			chunkReady = false;
		}

        // 初始化该chunk的起始时间戳和PTS
		if (chunkStartTimecode == -1)
		{
			// The first holder after a per-chunk reset fixes the chunk's start, for example a key
			// frame replayed after a break.
			chunkStartTimecode = timecode;
			chunkStartPts = pts;
		}

        // 根据holder的类型和其他条件来决定是否应结束当前的chunk
		boolean endChunk = false;
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			// Both audio and video codecs are resolved
			boolean closeChunk = false;
			if (type == 9)
			{
				// Every video holder restarts the audio frame count.
				audioFrameCount = 0;

				if (chunkBreakPending)
				{
					 // 如果当前chunk已经标记为需要结束，我们检查这个holder是否应该加入到一个新的chunk中。
					handlerHolderResult.addToQueue = true;
					// Once a break is pending, all video is held for the next chunk, and a key
					// frame lets the current chunk close.
					closeChunk = holder.isKey();
				}
				else if (holder.isKey())
				{
					// 如果接收到一个视频关键帧，我们检查当前chunk是否应该结束以及启动一个新的chunk。这一步是主要的逻辑，包括检查codec变化、关键帧的数量、关键帧的PTS值等。
					boolean forceBreak = false;
					MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderVideoInfo != null)
					{
						// Differing codec info forces a break, so each chunk keeps one video
						// config.
						if (chunkVideoInfo != null && !chunkVideoInfo.equals(holderVideoInfo))
							forceBreak = true;

						if (chunkVideoInfo == null)
							chunkVideoInfo = holderVideoInfo;
					}

					if (startPending)
					{
						forceBreak = true;
						startPending = false;
					}

					keyFrameCount++;

					if (firstKeyPts < 0)
					{
						firstKeyPts = pts;
						// The end is the next multiple of the target after the first key frame's
						// pts: pts 23400 with target 10000 gives 30000, so chunk ends fall on a
						// fixed grid.
						chunkEndPts = ((pts / (long) chunkDurationTarget) + 1) * (long) chunkDurationTarget;
					}

					// Break when forced, when the key count is exceeded, when pts has gone back
					// before the chunk start, or when pts reaches the grid end. The key frame is
					// queued so it opens the next chunk.
					if (forceBreak || keyFrameCount > maxChunkKeyCount || pts < chunkStartPts || pts >= chunkEndPts)
					{
						keyBreakTimecode = timecode;
						chunkBreakPending = true;
						handlerHolderResult.addToQueue = true;
					}
				}
			}
            // 如果该holder是音频holder，我们会更新音频的统计信息，如其持续时间
			else if (type == 8)
			{
				audioFrameCount++;

				long duration = 0;
				if (lastAudioEndTime >= 0)
				{
					// Gap from the previous audio end; the first audio holder after a reset adds
					// 0.
					duration = (long) (tcEnd - lastAudioEndTime);
				}

				if (duration < 0)
				{
					// A negative gap is replaced by a fixed 47.
					duration = 47;
				}

				audioDurationAccum += duration;

				// Found chunk with audio info good codec info
				if (chunkAudioInfo == null)
				{
					chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				}

				lastAudioEndTime = tcEnd;
			}

			// 100 audio holders with no video between them, plus enough audio time, end the chunk
			// without a key frame; the audio holder that triggers it is queued for the next chunk.
			if(audioFrameCount >= 100 && audioDurationAccum >= chunkDurationTarget)
			{
				endChunk = true;

				if (type == 8)
					handlerHolderResult.addToQueue = true;
			}
			else
			{
				// A pending break closes when the queue exceeds the cap, when a key frame arrives,
				// or when audio reaches the key frame's timecode, so audio up to the break stays
				// in the old chunk.
				if (chunkBreakPending && (queuedListSize > maxSaveHolderSize || closeChunk || lastAudioEndTime >= keyBreakTimecode))
				{
					endChunk = true;

					if (type == 8)
						handlerHolderResult.addToQueue = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			// Video only: the breaking key frame ends the chunk at once and is queued to start the
			// next one; every other holder is written.
			if (holder.isKey())
			{
				boolean forceBreak = false;
				MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (holderVideoInfo != null)
				{
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(holderVideoInfo))
						forceBreak = true;

					if (chunkVideoInfo == null)
						chunkVideoInfo = holderVideoInfo;
				}

				if (startPending)
				{
					forceBreak = true;
					startPending = false;
				}

				keyFrameCount++;

				if (firstKeyPts < 0)
				{
					firstKeyPts = pts;
					chunkEndPts = ((pts / (long) chunkDurationTarget) + 1) * (long) chunkDurationTarget;
				}

				if (forceBreak || keyFrameCount > maxChunkKeyCount || pts < chunkStartPts || pts >= chunkEndPts)
				{
					keyBreakTimecode = timecode;
					chunkBreakPending = true;

					endChunk = true;
					handlerHolderResult.addToQueue = true;
				}
			}
		}
		else
		{
			// Neither audio or video codecs resolved
			boolean forceBreak = false;
			// No codec id known: chunks are cut on holder end times alone.
			if (startPending)
			{
				forceBreak = true;
				startPending = false;
			}

			// 如果缓冲队列过大或者chunk时长达到目标，则切分
			if (forceBreak || queuedListSize > maxSaveHolderSize || tcEnd < chunkStartTimecode || (tcEnd - chunkStartTimecode >= chunkDurationTarget))
			{
				// The holder is still written, so it is the last one in the chunk; with start 0
				// and target 10000, a holder ending at 10020 closes it.
				endChunk = true;
			}
		}

        // 不需要放入缓冲区的holder直接写入当前chunk，必要时先开始一个新的chunk
		if (!handlerHolderResult.addToQueue)
		{
			// Chunks open lazily with the first written holder, at chunkStartTimecode.
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			if (!metaDataSent)
			{
				// Metadata and then audio and video codec info go to the writer once per chunk,
				// before its first packet.
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}

			if (holder.getType() == 8 && chunkAudioInfo == null)
			{
				chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			if (chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}

			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}

			boolean processPacket = true;
			// The writer can decline a packet type; the holder is then skipped but still counts as
			// handled.
			switch (holder.getType())
			{
				case 8:
					processPacket = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					processPacket = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					processPacket = chunkWriter.isPacketizeData();
					break;
			}

			if (processPacket)
			{
				// 写入chunk
				writeHolder(holder);
			}
		}

		if (endChunk)
		{
			// Only a started chunk needs endChunk; chunkReady alone still triggers the per-chunk
			// reset on the next holder.
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}

			chunkReady = true;
			// Flush so deferred holders replay into the new chunk.
			handlerHolderResult.flushQueue = true;
		}

		return handlerHolderResult;
	}


	/**
	 * Counters reset so the first audio and video holders of the chunk get config packets placed
	 * before them.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, timecode);
		audioConfigWritten = 0;
		videoConfigWritten = 0;
		dataPacketsWritten = 0;
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioConfigWritten = 0;
		videoConfigWritten = 0;
		dataPacketsWritten = 0;
	}

	/**
	 * Before the first video holder with codec id 7, or the first audio holder with codec id 10,
	 * in a chunk, writes a config packet rebuilt from the stored config, so each chunk carries its
	 * own decoder setup.
	 */
	private final void writeHolder(SanJosePacketHolder holder)
	{
		int type = holder.getType();

		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();

			if (type == 9 && videoConfigWritten == 0)
			{
				if (holder.getCodec() == 7)
				{
					MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderVideoInfo != null)
					{
						byte[] codecBytes = holderVideoInfo.getCodecConfig();
						if (codecBytes != null)
						{
							byte[] videoConfigBytes = new byte[codecBytes.length + 5];

							// Five-byte video tag header, matching the offset 5 used when parsing
							// config in handlePacketSorted; bytes 2 to 4 stay zero.
							videoConfigBytes[0] = 0x17;
							videoConfigBytes[1] = 0;

							System.arraycopy(codecBytes, 0, videoConfigBytes, 5, codecBytes.length);

							AMFPacket videoPacket = new AMFPacket(9, 0, videoConfigBytes.length);
							videoPacket.setAbsTimecode(timecode);
							videoPacket.addData(videoConfigBytes, 0, videoConfigBytes.length);

							SanJosePacketHolder videoConfigHolder = new SanJosePacketHolder(videoPacket, 9, 7, false, timecode);
							chunkWriter.addToChunk(videoConfigHolder);
						}
					}
				}
			}

			if (type == 8 && audioConfigWritten == 0)
			{
				if (holder.getCodec() == 10)
				{
					MediaCodecInfoAudio holderAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
					if (holderAudioInfo != null)
					{
						byte[] codecBytes = holderAudioInfo.getCodecConfig();
						if (codecBytes != null)
						{
							byte[] audioConfigBytes = new byte[codecBytes.length + 2];

							// Two-byte audio tag header, matching the offset 2 used when parsing
							// AAC config in handlePacketSorted.
							audioConfigBytes[0] = (byte) 0xAF;
							audioConfigBytes[1] = 0;

							System.arraycopy(codecBytes, 0, audioConfigBytes, 2, codecBytes.length);

							AMFPacket audioPacket = new AMFPacket(8, 0, audioConfigBytes.length);
							audioPacket.setAbsTimecode(timecode);
							audioPacket.addData(audioConfigBytes, 0, audioConfigBytes.length);

							SanJosePacketHolder audioConfigHolder = new SanJosePacketHolder(audioPacket, 8, 10, false, timecode);
							chunkWriter.addToChunk(audioConfigHolder);
						}
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}

		// Counts rise for every written holder, so only the first holder of each type per chunk
		// gets a config packet.
		if (type == 9)
			videoConfigWritten++;
		else if (type == 8)
			audioConfigWritten++;
		else
		{
			dataPacketsWritten++;
		}

	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Measured in holder timecode units from the first unresolved holder.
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
	 * Takes effect when the next first key frame of a chunk sets chunkEndPts.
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
	 * Must be set before holders are written; startChunk and the metadata and codec-info calls use
	 * it directly.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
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
	 * Also the queue size above which a pending break is forced.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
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
	 * Applies to packets handled after the change; 0 or less sends each packet straight through.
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
	 * Read on every holder, so a change affects the next break decision.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
