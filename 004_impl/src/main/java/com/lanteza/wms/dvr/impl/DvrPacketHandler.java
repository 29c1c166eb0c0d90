package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Chunks out audio, video and data packets from a stream and hands them to an IDvrPacketWriter.
 * Queues up packet holders until enough information exists to know which codecs the stream uses
 * and how the keyframes line up with the audio.
 * 
 * Packet types follow FLV: 8 audio, 9 video, 18 data.
 */
public class DvrPacketHandler
{


	
	
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	private static boolean debug = false;
	
	
	// user configurable properties
	private int			audioGroupCount								= 3;																							
	private int			waitForCodecTime							= 8000;										// how long to wait for the published codecs
	
	private int			chunkDurationMinimum						= 1500;										// keep at least this much time per chunk
	
	private int			chunkTargetDuration							= 2000;							// chunking time when there is no valid video codec
	
	private int			maxSaveHolderSize							= 500;											// flush out chunk packets if reach this number of held PacketHolders
	private int			packetDurationMaximum						= 5000;											// drop packets whose relative timecode is greater than this
	private int			maxChunkKeyCount							= 50;											// limit for # of keys in a chunk
	
	private boolean		chunkBreakOnPts		= true;							// apply the video composition offset when checking chunk duration
	
	private boolean		debugAACTimecodes							= false;									// print AAC timecode corrections
	private boolean		debugMP3Timecodes							= false;									// print MP3 timecode corrections
	
	private boolean resetPending = false;
	
	
	private boolean			videoStartPending							= true;
	private long			lastAudioTimecode							= -1L;
	private long			lastVideoTimecode							= -1L;
	private long			lastDataTimecode							= -1L;
	
	// the time of the last video or audio packet received
	private long audioDataTimecode = -1L;
	private long videoDataTimecode = -1L;
	
	private AACFrame aacConfigFrame = null;
	private int aacSampleRate = -1;
	private long aacSampleTimecode = -1;
	
	private int mp3SampleRate = -1;
	private long mp3SampleTimecode = -1;
	
	private DvrPacketHolder audioHolder = null;
	
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean chunkingDecided = false;
	private long firstTimecode = -1;
	
	
	
	
	private int chunkMode = 1;
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	
	
	
	
	
	private boolean debugRawPackets				= false;									// log all packets received
	
	private int debugRawPacketLimit = 200; // 0 - no limit
	private int debugRawPacketCount = 0;
	
	private boolean debugTossedHolders = false;	// log holders dropped from the pending queue
	
	
	private int						packetSortTime			= 0;

	
	private byte[] mp3Bytes = null;
	private MP3HeaderData mp3Header = null;
	
	
	
	
	private MediaCodecInfoAudio		audioCodecConfigInfo	= null;
	private boolean					chunkAudioInfoSentFlag	= false;
	private MediaCodecInfoVideo		videoCodecConfigInfo	= null;
	private boolean					chunkVideoInfoSentFlag	= false;
	
	private long					chunkAudioTimecode		= -1L;
	private long					chunkAudioEnd			= -1L;
	private long					keyChunkTimecode		= -1L;
	private boolean					keyChunkStarted			= false;
	private long					chunkStartTimecode		= -1L;
	private long					chunkStartUtcTimecode	= -1L;
	private long					keyCount				= 0L;
	private boolean					chunkOpen				= false;
	private boolean					chunkEndPending			= false;
	private IDvrPacketWriter		chunkWriter				= null;
	private String					streamName				= null;

	private int						audioDroppedCount		= 0;
	private int						videoDroppedCount		= 0;
	private boolean					audioWarned				= true;
	private boolean					videoWarned				= true;

	// codec info for the current chunk
	private MediaCodecInfoAudio		chunkAudioInfo			= null;
	private MediaCodecInfoVideo		chunkVideoInfo			= null;
	
	private AMFPacket videoConfigPacket = null;
	
	
	
	
	
	// metadata is sent once after each stream start or reset
	private boolean metadataSent = false;
	private AMFPacket audioMetadataPacket;	
	
	
	
	// which of audio, video or data will we actually support - configured via initCapabilities
	private boolean audioEnabled = true;
	private boolean videoEnabled = true;
	private boolean dataEnabled = true;
	
	// optionally sort incoming packets by timecode, and only process them after a given time period
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	
	public DvrPacketHandler()
	{
	
		
	}




	public void initCapabilities(boolean audioEnabled,boolean videoEnabled,boolean dataEnabled)
	{
		this.audioEnabled = audioEnabled;
		this.videoEnabled = videoEnabled;
		this.dataEnabled = dataEnabled;
		if (canRecordVideo())
		{
			videoStartPending = true;
		}
		else
		{
			videoStartPending = false;
		}
	}
	
	

	// start new stream
	public void startStream(IMediaStream stream)
	{
		resetState();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("", 12 + 112) + describeStream(stream) + "");
	}

	public void resetStream(IMediaStream stream)
	{
		resetState();
		this.resetPending = true;
	}

	
	private final void resetState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioWarned = true;
		videoWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		audioDataTimecode = -1;
		videoDataTimecode = -1;
		videoStartPending = canRecordVideo();
		this.metadataSent = false;
		
		this.pendingHolders.clear();
		this.packetSorter = new LiveReceiverPacketSorter(); // clear sort map
	}
	
	
	
	

	private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String srcString = String.format(FileChunk.lastIndexOf(-54 - 59, ""), describeStream(stream));
		long timecode = packet.getAbsTimecode();
		
		int packetType = packet.getType();
		if (packetType == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 124 - 16), srcString, timecode, 
					(isKey?Base64.valueOf("", 184 / 35):Base64.valueOf("", 3 + 122)),  (isCodecConfig?FileChunk.lastIndexOf(39 + 43, ""):FileChunk.lastIndexOf(1417 / 235, "&'()*")), codecId, packet));
		}
		else if (packetType == 8)
		{
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(48 + 5, ""), srcString, timecode, 
					(isCodecConfig?FileChunk.lastIndexOf(33 * 17, ""):Base64.valueOf("bcdef", -18 - 12)),  codecId, packet));
			
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(569 / 154, ""), srcString, timecode, packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 59 * 35), timecode, srcString, timecode, packet));
		}
	}
	
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	

	// entry point, where each packet is called
	public void handlePacket(IMediaStream stream,DvrAMFPacket packet)
	{

				
		// raw packet logging
		if (this.debugRawPackets && (debugRawPacketLimit == 0 || this.debugRawPacketCount < this.debugRawPacketLimit))
		{
			this.debugRawPacketCount++;
			logPacket(stream, packet);
		}
		
		
		// sort incoming packets and return them after a time
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List<DvrAMFPacket> outputPackets = packetSorter.getPackets(currentTime,packetSortTime);
			int count = outputPackets.size();
			if (count > 0)
			{
				for(int i=0;i<count;i++)
				{
					handlePacketSorted(stream, outputPackets.get(i));
				}
			}
		}

	}


	// processes a packet after sorting
	public void handlePacketSorted(IMediaStream stream,DvrAMFPacket packet)
	{
		
		try
		{
		
			int		type		= packet.getType();
			if (shouldIgnorePacket(packet, type))
			{
				return;
			}
			
			long	timecode	= packet.getAbsTimecode();
			long	convertedTimecode	= (timecode * 90L);
	
			
			
			int size = packet.getSize();
			if (size > 0)
			{
				boolean videoConfig = false;
				boolean audioConfig = false;
	
				boolean videoKey = false;
				boolean process = true;
				if (type == 18)
				{
						
					try
					{
						byte[] packetData = packet.getData();
						if (packetData != null && packetData.length > 0)
						{
							int offset = 0;
							if (packetData[0] == 0) // skip leading AMF3 marker byte
								offset = 1;
		
							AMFDataList dataList = new AMFDataList(packetData,offset,packetData.length-offset);
							if (dataList.size() > 1)
							{
								// 2 is the AMF string type
								if (dataList.get(0).getType() == 2)
								{
	
									String handlerName = dataList.getString(0);
									if (handlerName.equals(FileChunk.lastIndexOf(77 + 30, "")))
									{
										// drop the leading handler name
										dataList.remove(0);
									}
									
									if (dataList.size() > 1)
									{
										if (dataList.get(0).getType() == 2)
										{
											String nextName = dataList.getString(0);
											if (nextName.equalsIgnoreCase(FileChunk.lastIndexOf(533 / 151, "")))
											{		
												this.audioMetadataPacket = packet;
											}
										}
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 27 * 21) + e.toString());
					}
					
				}
				
				
				
				
				
				
				
				if (!chunkingDecided)
				{
					// check if we have an unpublished video or audio codec
					if (videoCodecId == -1)
					{
						if (canRecordVideo())
						{
							int publishedVideoCodecId = stream.getPublishVideoCodecId();
							if (publishedVideoCodecId != -1)
							{
								this.videoCodecId = publishedVideoCodecId;
								
								WMSLoggerFactory.getLogger(logClass).info(FileChunk.lastIndexOf(115 + 55, "") + describeStream(stream) + FileChunk.lastIndexOf(41 * 19, "") + 
										FLVUtils.videoCodecToString(publishedVideoCodecId) + Base64.valueOf("", 1149 / 221) + isValidVideoCodec(publishedVideoCodecId));
							}
						}
					}
					
					if (audioCodecId == -1)
					{
						if (canRecordAudio())
						{
							int publishedAudioCodecId = stream.getPublishAudioCodecId();
							if (publishedAudioCodecId != -1)
							{
								this.audioCodecId = publishedAudioCodecId;
								WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("", 75 + 124) + describeStream(stream) + Base64.valueOf("", 57 - -43) + 
										FLVUtils.audioCodecToString(publishedAudioCodecId) + Base64.valueOf("", 32 + 118) + isValidAudioCodec(publishedAudioCodecId));
							}
						}
						
					}
	
				}
				
				
				
				
				int videoCodecId = -1;
				int audioCodecId = -1;
				
				
				if (type == 9)
				{
					// force start only on a video key frame
					videoConfig = FLVUtils.isVideoCodecConfig(packet);
					videoKey = FLVUtils.isVideoKeyFrame(packet);
					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
					
	
					
					// if we are a config, setup the info for the chunks here - don't return as it needs to go into the queue as well
					if (videoConfig && videoCodecId == 7)
					{
						H264CodecConfigInfo h264Info = (packet.getSize() > 5?H264Utils.decodeAVCC(packet.getData(),5):null);
						if (h264Info != null)
						{
							byte[] videoConfigBytes = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, videoConfigBytes, 0, videoConfigBytes.length);
							// grab our config info now for the chunks
							videoCodecConfigInfo = new MediaCodecInfoVideo();
							videoCodecConfigInfo.setCodecId(7);
							videoCodecConfigInfo.setVideoLevel(h264Info.levelIDC);
							videoCodecConfigInfo.setVideoProfile(h264Info.profileIDC);
							videoCodecConfigInfo.setVideoWidth(h264Info.width);
							videoCodecConfigInfo.setVideoHeight(h264Info.height);
							videoCodecConfigInfo.setDisplayWidth(h264Info.displayWidth);
							videoCodecConfigInfo.setDisplayHeight(h264Info.displayHeight);
	
							videoCodecConfigInfo.setFrameRate(h264Info.frameRate);
							
							videoCodecConfigInfo.setCodecConfig(videoConfigBytes);
						}
						
						
					}
					
					if (videoStartPending)
	
					{
						if (videoKey)
						{
							videoStartPending = false;
						}
						else
						{
							process = false;
						
							// for video start pending, we do want to temporarily store video config AMFPackets we find, but nothing else
								// store the config packet to be added to the chunk when it starts
								if (videoConfig)
								{
									this.videoConfigPacket = packet;
								}
						}
					}
					
	
				}
				else if (type == 8)
				{
					// extract the AudioFrames we need to grab rate/samples/channels
					audioConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					
					if (audioConfig)
					{
						if (audioCodecId == 10)
						{
							aacConfigFrame = (packet.getSize() >= 4?AACUtils.decodeAACCodecConfig(packet.getData(),2):null);
		
							if (aacConfigFrame != null)
							{
		
								byte[] audioConfigBytes = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, audioConfigBytes, 0, audioConfigBytes.length);
								
								// grab our config info now for the chunks
		
								audioCodecConfigInfo = new MediaCodecInfoAudio();
								audioCodecConfigInfo.setCodecId(10);
								audioCodecConfigInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
								audioCodecConfigInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
								audioCodecConfigInfo.setAudioChannels(aacConfigFrame.getChannels());
								audioCodecConfigInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
								audioCodecConfigInfo.setCodecConfig(audioConfigBytes);
							}
						}
					}
					else if (audioCodecId == 0x02 && audioCodecConfigInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte[] bytes = new byte[4];
							MP3HeaderData hd = new MP3HeaderData();
							
							
							System.arraycopy(packet.getData(), 1, bytes, 0, 4);
							
							int header = MP3BufferedDecoder.syncHeader((byte)0, bytes, hd);
							if (header !=0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, hd);
								
								int audioChannels = 2;
								
								switch(hd.h_mode)
								{
									case 0:
										audioChannels = 2;
										break;
									case 1:
										audioChannels = 2;
										break;
									case 2:
										audioChannels = 2;
										break;
									case 3:
										audioChannels = 1;
										break;
								}
								
								audioCodecConfigInfo = new MediaCodecInfoAudio();
								audioCodecConfigInfo.setCodecId(2);
								audioCodecConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
								audioCodecConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
								audioCodecConfigInfo.setAudioChannels(audioChannels);
								audioCodecConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
								audioCodecConfigInfo.setCodecConfig(bytes);
								
							}
						}
					}
				}
				else if (type != 18)
					process = false;
				
				if (process)
				{
					if (type == 9)
					{
						boolean ignorePacket = false;
						// drop packets whose timecode goes backwards
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							// flag warning once and provide stats on frames tossed
							if (this.videoWarned)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 1205 / 216) + describeStream(stream) +
										FileChunk.lastIndexOf(62 + 92, "") + timecode + "" + lastVideoTimecode);
								this.videoWarned = false;
							}
							videoDroppedCount++;
							ignorePacket = true;
						}
						else if (!videoConfig && packet.getTimecode() > this.packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.lastIndexOf(49 * 63, "") +
										describeStream(stream) + Base64.valueOf("", 59 - -9) + packet);
							ignorePacket = true;
						}
						
						
						if (!ignorePacket)
						{
							lastVideoTimecode = timecode;
							if (!videoConfig)
								videoDataTimecode = lastVideoTimecode;
		
							// reset videoDropped
							videoDroppedCount = 0;

							if (process)
							{
								sendMetadataOnce(stream, timecode);

								if (!videoConfig)
								{
		
									DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 9, videoCodecId, videoConfig, timecode, convertedTimecode);
									packetHolder.setUtcTimecode(packet.getUtcTime());
									packetHolder.setKey(videoKey);
									
									packetHolder.setCodecInfo(videoCodecConfigInfo);
									handleHolder(packetHolder);
								}
							}
						}
					}
					else if (type == 8)
					{
						boolean ignorePacket = false;
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							// flag warning once and provide stats on frames tossed
							if (this.audioWarned)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.lastIndexOf(59 * 61, "") + describeStream(stream) +
										Base64.valueOf("", -37 - 1) + timecode + FileChunk.lastIndexOf(43 * 31, "") + this.lastAudioTimecode);
								this.audioWarned = false;
							}
							audioDroppedCount++;
							ignorePacket = true;
						}
						else if (!audioConfig && packet.getTimecode() > this.packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 7 * 27) + describeStream(stream) +
										FileChunk.lastIndexOf(29 * 13, "") + packet);
							ignorePacket = true;
						}
						
						if (!ignorePacket)
						{
						
							lastAudioTimecode = timecode;
							if (!audioConfig)
								audioDataTimecode = lastAudioTimecode;		
		
							// reset audioDropped
							audioDroppedCount = 0;
		
							// correct timecodes of MP3/AAC
							
							if (size >= 5 && audioCodecId == 2)
							{
								if (mp3Bytes == null)
								{
									mp3Bytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3Bytes, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Bytes, mp3Header);
								
								if (header !=0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
			
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
			
									int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
			
									// if sample rate is same as previous, 
									if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
									{
										long calcSampleTimecode = mp3SampleTimecode + samplesPerFrame;
										long testTimecode = Math.round(((double) calcSampleTimecode * 1000) / mp3SampleRate);
										int delta = (int) Math.abs(testTimecode - timecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.valueOf("", -115 + 119) + delta + FileChunk.lastIndexOf(123 + 32, "") + testTimecode + "" + timecode + "" + (mp3SampleRate));
			
										// if the calculated sample timecode is within (1)ms of the expected timecode
										if (delta <= 1)
										{
											// use the high water for our pts/dts
											convertedTimecode = Math.round(((double)(calcSampleTimecode * 90000L))/(double)mp3SampleRate);
											mp3SampleTimecode = calcSampleTimecode;
										}
										else
										{
											// reinitialize the start point for our samples here
											mp3SampleTimecode = Math.round(((double) timecode * mp3SampleRate) / 1000d);
											if (debugMP3Timecodes)
												System.out.println(Base64.valueOf("", -43 - -52) + mp3SampleTimecode);
											
										}
									}											
									// we've encountered a new sample rate or not yet initialized
									else
									{
										// anchor off our clocks, and set the start point for our samples
										mp3SampleRate = sampleRate;
										mp3SampleTimecode = Math.round(((double) timecode * mp3SampleRate) / 1000d);
									}
								}
							}
							
							
							
							// correct for rounding of aac sample rate
							else if (!audioConfig && audioCodecId == 10 && aacConfigFrame != null)
							{
								if (aacSampleRate != -1 && aacSampleRate == aacConfigFrame.getSampleRate())
								{
			
									long calcSampleTimecode = aacSampleTimecode + aacConfigFrame.getSampleCount();
									long testTimecode = Math.round(((double) calcSampleTimecode * 1000) / aacSampleRate);
									
									int delta = (int) Math.abs(testTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.valueOf("", 33 * 31) + delta + FileChunk.lastIndexOf(-108 + 126, "") + testTimecode + "" + timecode + "" + (aacSampleRate));
			
									if (delta <= 1)
									{
										convertedTimecode = Math.round(((double)calcSampleTimecode * 90000)/(double)aacSampleRate);
										aacSampleTimecode = calcSampleTimecode;
									}
									else
									{
										// reinitialize the start point for our samples here
										aacSampleTimecode = Math.round(((double) timecode * aacSampleRate) / 1000d);
										if (debugAACTimecodes)
											System.out.println(Base64.valueOf("", 69 + 103) + aacSampleTimecode);
									}
								
								}
								else
								{
									// anchor off our clocks, and set the start point for our samples
									aacSampleRate = aacConfigFrame.getSampleRate();
									aacSampleTimecode = Math.round(((double) timecode * aacSampleRate) / 1000d);
								}
							}
		
		
							
							if (process)
							{
								sendMetadataOnce(stream, timecode);
													
								// audio frames are grouped into holders of audioGroupCount frames
								if (audioHolder == null)
								{
									audioHolder = new DvrPacketHolder(null, 8, audioCodecId, false, timecode, convertedTimecode);
									audioHolder.setCodecInfo(audioCodecConfigInfo);
									audioHolder.setUtcTimecode(packet.getUtcTime());
								}
			
								// holder for this audio frame
								DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodecId, audioConfig, timecode, convertedTimecode);
								holder.setCodecInfo(audioCodecConfigInfo);
								holder.setUtcTimecode(packet.getUtcTime());
		
								if (!audioConfig)
									audioHolder.addHolder(holder);
								if (audioHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioHolder);
									audioHolder = null;
								}
							}
						}
					}
					else if (type == 18)
					{
						// drop data packets whose timecode goes backwards
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							
							sendMetadataOnce(stream,timecode);
							
		
							if (process)
							{
								if (!videoConfig)
								{
									DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 18, -1, videoConfig, timecode, convertedTimecode);
									packetHolder.setKey(videoKey);
									packetHolder.setUtcTimecode(packet.getUtcTime());
									handleHolder(packetHolder);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 42 - 52) + e.toString());
			e.printStackTrace();
		}
	
	
		// too many dropped packets: reset the stream
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.lastIndexOf(100 + 118, "") + describeStream(stream) + FileChunk.lastIndexOf(5 * 27, "") + 
					audioDroppedCount + "" + videoDroppedCount + FileChunk.lastIndexOf(31 * 47, ""));
	
			audioDroppedCount = 0;
			videoDroppedCount = 0;
	
			resetStream(stream);
		}
	}

	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8)
		{
			if (!canRecordAudio())
			{
				return true;
			}
		}
		else if (type == 9)
		{
			if (!canRecordVideo())
			{
				return true;
			}
		}
		else if (type == 18)
		{
			if (!canRecordData())
			{
				return true;
			}
		}
		return false;
	}




	private final void sendMetadataOnce(IMediaStream stream,long timecode)
	{
		if (!this.metadataSent)
		{
			AMFPacket metadataPacket = null;
			if (this.audioMetadataPacket != null)
			{
				metadataPacket = this.audioMetadataPacket; 
			}
			else
			{
				metadataPacket = getStreamMetadata(stream,timecode);
			}
			
			if (metadataPacket != null)
			{	
				sendMetadata(timecode,metadataPacket);
			}
			
			this.metadataSent = true;
		}
	}
	
	
	
	private final AMFPacket getStreamMetadata(IMediaStream stream,long currentTimecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(packetList, currentTimecode);
		if (packetList.size() <=0)
			return null;
		
		return packetList.get(0);
	}
		
		
	


	class HandlerHolderResult
	{
		boolean accepted = false; // should the holder just being sent in be accepted
		boolean	flush    = false; // is it now going to be written its chunk decisions
		
		public String toString()
		{
			return FileChunk.lastIndexOf(1189 / 173, "") + accepted + FileChunk.lastIndexOf(734 / 142, "") + flush;
		}
		
		
	}
	
	
	// main entry point for handling packet holders
	
	public void handleHolder(DvrPacketHolder packetHolder)
	{
		try
		{
			
			// decides whether or not to keep an unpublished holder in the list, flush some holders when we have enough info about the stream
			HandlerHolderResult result = handleHolderInternal(packetHolder,this.pendingHolders.size());
			
			if (result.accepted)
			{
				this.pendingHolders.add(packetHolder);
			}
	
			DvrPacketHolder lastPacketHolder = null;
			
			if (result.flush)
			{
				while(!this.pendingHolders.isEmpty())
				{
					DvrPacketHolder holder = this.pendingHolders.remove(0);
					
					HandlerHolderResult result2 = handleHolderInternal(holder,0);
					if (result2.accepted)
					{
						// if the first holder in the queue is accepted again, stick it back into the queue and start waiting for more data
						if (holder != lastPacketHolder)
						{
							this.pendingHolders.add(0, holder);
						}
						// indicate that we are stuck and are dumping things out
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 110 - 23) + holder);
							
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(Base64.valueOf("", 491 / 74));
								
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holder);
								logger.warn(FileChunk.lastIndexOf(1409 / 252, ""));
								Iterator<DvrPacketHolder> ih = this.pendingHolders.iterator();
								while(ih.hasNext())
								{
									DvrPacketHolder h = ih.next();
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", h);
								}
							}
						}
					}
					lastPacketHolder = holder;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -36 + 50) + e.toString());
			e.printStackTrace();
		}
	
	
	}
	
	// determine if a codec is usable for chunking or not
	// only supports H264 video and MP3 or AAC audio
	
	public boolean isValidVideoCodec(int codecId)
	{
		return (codecId == 7);
	}
	
	
	public boolean isValidAudioCodec(int codecId)
	{
		return (codecId == 10 || codecId == 2);
	}


	// does work of investigating chunk mode and determine if or not to flag this as a chunk change
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder,int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		
		long timecode = packetHolder.getPacketTimecode();
		long utcTimecode = packetHolder.getUtcTimecode();
		long ptsTimecode = packetHolder.getPacketTimecode();
		
		int holderType = packetHolder.getType();
		int codecId = packetHolder.getCodec();

		long codecOffset = 0;
		
		// apply any video timecode offset to our chunk timecode
		if (holderType == 9)
		{
			if (packetHolder.getPacket() != null)
			{
				codecOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
			}
		}
		if (chunkBreakOnPts)
			ptsTimecode += codecOffset;
		
		long packetEnd = timecode + packetHolder.getDuration();
		if (!chunkingDecided)
		{
			boolean haveCodecsForChoice = false;
			if (holderType == 18)
			{
				// if we are starting out with a data packet queue it up regardless
				result.accepted = true;
				haveCodecsForChoice = true;
			}		
			else
			{
				// get our first timecode for go/no-go checks
				if (firstTimecode == -1)
				{
					firstTimecode = timecode;
				}
			
			
				if (
						(canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1) ||
						(canRecordAudio() && !canRecordVideo() && audioCodecId != -1) ||
						(!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
				)
				{
					chunkingDecided = true;
					result.accepted = true;
					result.flush = true;
					haveCodecsForChoice = true;
				}
				else
				{	
					if (pendingHolderCount > maxSaveHolderSize || (timecode - firstTimecode > waitForCodecTime))
					{
						// waited too long for the codecs, decide the chunking now
						chunkingDecided = true;
						result.accepted = true;
	
						result.flush = true;
						haveCodecsForChoice = true;
					}
					else
					{
						// keep holding holders till its the right time to make a chunking decision
						result.accepted = true;
						haveCodecsForChoice = true;
					}
				}
			}
			
			if (haveCodecsForChoice)
			{
				if (chunkingDecided) // compensate for missing audio or video by changing chunk mode for writer
				{
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						this.chunkMode = 2;
						return result;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						this.chunkMode = 3;
						return result;
					}
				}
				
				return result;
			}
		}
		
		
		if (holderType == 8)
		{
			if (!isValidAudioCodec(codecId))
			{
				return result;
			}
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(codecId))
				return result;
			
			// video is not chunked in MP3 audio-only mode
			if (this.chunkMode == 2)
			{
				logger.warn(FileChunk.lastIndexOf(109 + 106, ""));
				return result;
			}
		}
		
		
		
	
		
		
		// close the chunk that was flagged to end on the previous holder
		if (this.chunkEndPending)
		{
			if (debug)
				logger.info(String.format(Base64.valueOf("", 338 / 83), timecode, this.chunkAudioTimecode));
	
			endChunk(timecode, this.chunkAudioEnd);
			
			this.chunkAudioTimecode = -1L;
			this.chunkAudioEnd = -1L;
			this.keyChunkTimecode = -1L;
			this.chunkStartTimecode = -1L;
			this.chunkStartUtcTimecode = -1L;
			this.keyChunkStarted = false;
			
			
			// reset chunk values
			this.chunkAudioInfo = null;
			this.chunkAudioInfoSentFlag = false;
			this.chunkVideoInfo = null;
			this.chunkVideoInfoSentFlag = false;
	
			this.keyCount = 0L;
	
			this.chunkEndPending = false;
		}
	
		// set our start timecode to wherever we are
		if (this.chunkStartTimecode == -1L)
		{
			this.chunkStartTimecode = timecode;
		}
	
		if (this.chunkStartUtcTimecode == -1L)
		{
			this.chunkStartUtcTimecode = utcTimecode;
		}
	
		
		
		
		
		
		boolean chunkMe = false;
	
		if (isValidVideoCodec(this.videoCodecId) && isValidAudioCodec(this.audioCodecId))
		{
			
			boolean forceKeyBreak = false;
	
			if (holderType == 9)
			{
				// if a key chunk has started, add every incoming video/audio packet to the chunk
				if (this.keyChunkStarted)
				{
					result.accepted = true;
					if (packetHolder.isKey())
						forceKeyBreak = true;
						
				}
				else // setup a breaking point
				{
					if (packetHolder.isKey())
					{
						boolean forceBreak = false;
	
						// a change in video codec info forces a chunk break
						MediaCodecInfoVideo vi = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if (vi != null)
						{
							if (this.chunkVideoInfo != null && !this.chunkVideoInfo.equals(vi))
							{
								forceBreak = true;
							}
							if (this.chunkVideoInfo == null)
							{
								this.chunkVideoInfo = vi;
							}
						}
						
						
						if (this.resetPending)
						{
							forceBreak = true;
							this.resetPending = false;
						}
						this.keyCount++;
						
						if ((this.keyCount > 1L) && 
								(
										forceBreak || 
										(this.keyCount > this.maxChunkKeyCount) || 
										(timecode < chunkStartTimecode) || // timecode went backwards
										exceedsMinimumDuration(ptsTimecode)
								)
								)
						{
							this.keyChunkTimecode = timecode;
	
							this.keyChunkStarted = true;
							result.accepted = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				if (this.chunkAudioInfo == null)
				{
					this.chunkAudioInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				}
				this.chunkAudioEnd = packetEnd;
				this.chunkAudioTimecode = timecode;
			}		
			if (this.keyChunkStarted && 
					(
							this.chunkAudioEnd > this.keyChunkTimecode || // audio has passed video, put it in same segment with break if necessary
							pendingHolderCount > maxSaveHolderSize || // safety output
							forceKeyBreak // another key frame while the break is pending
					)
				)
			{
				chunkMe = true;

				// the audio holder that triggers the break goes into the next chunk
				if (holderType == 8)
					result.accepted = true;
			}
		}
		else if (isValidVideoCodec(this.videoCodecId))
		{
			if (packetHolder.isKey())
			{
				boolean forceBreak = false;
	
				MediaCodecInfoVideo vi = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (vi != null)
				{
					if (this.chunkVideoInfo != null && !this.chunkVideoInfo.equals(vi))
					{
						forceBreak = true;
					}
					if (this.chunkVideoInfo == null)
					{
						this.chunkVideoInfo = vi;
					}
				}
				
				
				if (this.resetPending)
				{
					forceBreak = true;
					this.resetPending = false;
				}
				this.keyCount++;
				
				
				if (forceBreak || (pendingHolderCount > this.maxSaveHolderSize) || (this.keyCount > this.maxChunkKeyCount) ||
						(timecode < chunkStartTimecode) || // timecode went backwards
						exceedsMinimumDuration(ptsTimecode))
				{
					this.keyChunkTimecode = timecode;
	
					this.keyChunkStarted = true;
					chunkMe = true;
					result.accepted = true;
				}
			}
		}
		else
		{
			
			boolean forceBreak = false;
	
			if (this.resetPending)
			{
				forceBreak = true;
				this.resetPending = false;
			}
	
			if (forceBreak || (pendingHolderCount > this.maxSaveHolderSize) ||
					timecode < chunkStartTimecode || exceedsTargetDuration(timecode))
			{
				chunkMe = true;
				result.accepted = true;
			}
		}
	
		if (!result.accepted)
		{
			if (!chunkOpen)
			{
				if (debug)
					logger.info(Base64.valueOf("", 95 - 25) + this.streamName + FileChunk.lastIndexOf(29 - 21, "") + chunkStartTimecode + FileChunk.lastIndexOf(136 / 42, "") + chunkStartUtcTimecode);
	
				startChunk(chunkStartTimecode,chunkStartUtcTimecode);
				chunkOpen = true;
			}
	
			// set our chunks codec data if we have some
			if (packetHolder.getType() == 8 && this.chunkAudioInfo == null)
			{
				this.chunkAudioInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			}
	
			if (this.chunkAudioInfo != null && !this.chunkAudioInfoSentFlag)
			{
				chunkWriter.setCodecInfoAudio(this.chunkAudioInfo);
				this.chunkAudioInfoSentFlag = true;
			}
			if (this.chunkVideoInfo != null && !this.chunkVideoInfoSentFlag)
			{
				chunkWriter.setCodecInfoVideo(this.chunkVideoInfo);
				this.chunkVideoInfoSentFlag = true;
			}
	
			
			// only add packet types the writer records
			boolean acceptPacket = true;
			switch(packetHolder.getType())
			{
				case 8:
					if(!chunkWriter.canRecordAudio())
						acceptPacket = false;
					break;
				case 9:
					if(!chunkWriter.canRecordVideo())
						acceptPacket = false;
					break;
				case 18:
					if(!chunkWriter.canRecordData())
						acceptPacket = false;
					break;
			}
			
			if (acceptPacket)
				addToChunk(packetHolder);
		}
		if (chunkMe)
		{
			if (chunkOpen)
			{
				this.chunkEndPending = true;
				chunkOpen = false;
			}
	
	
			result.flush = true;
		}
		
		return result;
	}



	private final boolean exceedsMinimumDuration(long timecode)
	{
		if ((timecode - this.chunkStartTimecode) > this.chunkDurationMinimum)
		{
			return true;
		}
		return false;
	}

	private final boolean exceedsTargetDuration(long timecode)
	{
		if ((timecode - this.chunkStartTimecode) > this.chunkTargetDuration)
		{
			return true;
		}
		return false;
	}
	
	private final void sendMetadata(long sendTime,AMFPacket packet)
	{
		if (packet != null)
		{
			this.metadataSent = true;
			chunkWriter.sendOnMetadata(sendTime,packet);
		}
	}
	
	
	
	private final void startChunk(long timecode,long utcTimecode)
	{
		chunkWriter.startChunk(this.chunkMode,videoCodecId,audioCodecId,timecode, utcTimecode);
	}
	
	private final void endChunk(long timecode,long convertedTimecode)
	{
		chunkWriter.endChunk(timecode, convertedTimecode);
	}
	
	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	


	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}



	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}


	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	
	
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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




	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	public void setDebugRawPackets(boolean debugRawPackets,int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}


	
	
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}




	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}




	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}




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




	public boolean canRecordAudio()
	{
		return this.audioEnabled;
	}




	public boolean canRecordVideo()
	{
		return this.videoEnabled;
	}

	public boolean canRecordData()
	{
		return this.dataEnabled;
	}




	public int getPacketSortTime()
	{
		return packetSortTime;
	}




	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}




	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}




	public void setChunkBreakOnPTS(boolean chunkBreakOnPts)
	{
		this.chunkBreakOnPts = chunkBreakOnPts;
	}


}
