/*
 * Builds HTTP streaming chunks from an MP4-style file. It walks the inherited sample cursor, reads
 * each sample's bytes from videoFileStream and wraps them as AMFPacket objects in chunk.packets.
 * fillChunk handles mixed chunks, bounded either by video sample or by time for audio-only reads,
 * while fillChunkAudio and fillChunkVideo fill single-track chunks from chunk.startSample. Each
 * fill method runs in the same order: optionally open a VOD transcoder context, read or queue
 * sample reads, flush queued reads, decrypt PlayReady samples, pass the packets to the transcoder,
 * then stop the transcoder context. AAC and MP3 timecode smoothing keeps its state in instance
 * fields across calls, and the extractCodecInfo methods fill codec descriptors from the track's
 * sample table atoms.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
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
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> selfClass = MediaReaderH264HTTPBase.class;
	private static final Object staticInit = Base64.endsWith(98 - 37, "");
	/**
	 * Boolean indicating if the audio track is PlayReady encrypted
	 */
	protected boolean isPlayReadyEncryptedAudio = false;
	/**
	 * Boolean indicating if the video track is PlayReady encrypted
	 */
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Boolean indicating if a missing PlayReady key should still be reported in the log
	 */
	protected boolean playReadyReportKeyMissing = true;
	/**
	 * Optimize file reads for better performance
	 */
	protected boolean optimizeFileReads = false;
	/**
	 * Buffer size to be used when performing optimized access to video files.
	 */
	protected int optimizeFileReadsBufferSize = 48 * 1024;
	/**
	 * Debug AAC packet timecodes
	 */
	protected boolean debugAACTimecodes = false;
	/**
	 * AAC Audio sample rate (samples per second)
	 */
	protected int aacAudioSampleRate = -1;
	/**
	 * AAC Audio sample count (number of samples per packet)
	 */
	protected int aacAudioSampleCount = -1;

	/**
	 * Debug MP3 packet timecodes
	 */
	protected boolean debugMP3Timecodes = false;

	/**
	 * MP3 Audio sample rate (samples per second)
	 */
	protected int mp3AudioSampleRate = -1;
	/**
	 * MP3 Audio sample count (number of samples per packet)
	 */
	protected int mp3AudioSampleCount = -1;
	/**
	 * MP3 object type
	 */
	protected int mp3AudioObjectType = -1;
	/**
	 * MP3 header buffer
	 */
	protected byte[] mp3HeaderBuf = null;
	/**
	 * MP3 header data
	 */
	protected MP3HeaderData mp3HeaderData = null;
	/**
	 * AAC last sample rate
	 */
	protected long lastAACSampleRate = -1;
	/**
	 * AAC last timecode
	 */
	protected long lastAACTimecode = -1;
	/**
	 * MP3 last sample rate
	 */
	protected long lastMP3SampleRate = -1;
	/**
	 * MP3 last timecode
	 */
	protected long lastMP3Timecode = -1;

	/**
	 * Set once the first video codec config decodes in fillChunk; after that, later configs no
	 * longer update nalUnitLen.
	 */
	private boolean avccParsed = false;
	/**
	 * Length-prefix size of NAL units, taken from the decoded avcC config; stays at 4 until one
	 * decodes.
	 */
	protected int nalUnitLen = 4;

	/**
	 * PlayReady decrypt stream
	 */
	protected void decryptPlayReady2(List<MediaReaderH264Packet> videoDataPackets)
	{
		// Tracks are looked up by the inherited trackIndexAudio and trackIndexVideo; when either
		// is null, packets of that type are left as read.
		QTAtommoov moovAtom = container.getMoovAtom();

		QTAtomtrak audioAtomtrak = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomtrak videoAtomtrak = moovAtom.getVideoTrack(trackIndexVideo);

		MediaReaderEncInfo encInfo = getEncInfo();

        PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyDecryptorKey();
        
		// Decryption needs encryption method 1 and a decryptor key. Otherwise the warning is
		// logged only once per reader, because playReadyReportKeyMissing is cleared, and no packet
		// is touched.
		if (encInfo.getEncMethod() != 1 || keyInfo == null)
		{
			if (playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn(Base64.endsWith(865 / 144, "") + stream.getContextStr() + JSON.concat("", 49 * 5));
			playReadyReportKeyMissing = false;
			return;
		}

		// One decryptor is initialised with the key and reused for every packet; each sample is
		// restarted with its own IV through startDecrypt and stopDecrypt.
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor(); 
		encryptor.initDecrypt(keyInfo);
		
		Iterator<MediaReaderH264Packet> iter = videoDataPackets.iterator();
		while(iter.hasNext())
		{
			MediaReaderH264Packet mediaReaderPacket = iter.next();
			int packetType = mediaReaderPacket.getPacketType();
			long timecode = mediaReaderPacket.getSample();
			// Negative sample numbers are skipped, since getSample() is the value used below to
			// look up the per-sample IV.
			if (timecode < 0)
				continue;
	
			AMFPacket videoDataPacket = mediaReaderPacket.getPacket();
			if(videoDataPacket == null)
				continue;
			
			byte[] videoDataPktData = videoDataPacket.getData();
			int videoDataPktDataOffset = mediaReaderPacket.getDataOffset();
			// Only the bytes after the packet's header offset are decrypted, in place; e.g. a
			// packet with offset 2 and 302 bytes of data decrypts 300 bytes.
			int dataSize = videoDataPktData.length - videoDataPktDataOffset;
	
			// Type 8 packets are matched to the audio track and type 9 packets to the video track;
			// any other type passes through unchanged.
			if (packetType == 8)
			{
				if (isPlayReadyEncryptedAudio && audioAtomtrak != null)
				{
					PlayReadySampleInfo playReadySampleInfo = audioAtomtrak.getPlayReadySampleInfo(metaFileStream, timecode);
	
					// A sample with no sample info or no IV is left as it is.
					if (playReadySampleInfo == null || playReadySampleInfo.iv == null)
						continue;
	
					encryptor.startDecrypt(playReadySampleInfo.iv);
					
					encryptor.decryptChunk(videoDataPktData, videoDataPktDataOffset, dataSize,playReadySampleInfo.subSample);
					
					encryptor.stopDecrypt();
				}
			}
			else if (packetType == 9)
			{
				if (isPlayReadyEncryptedVideo && videoAtomtrak != null)
				{
					PlayReadySampleInfo playReadySampleInfo = videoAtomtrak.getPlayReadySampleInfo(metaFileStream, timecode);
	
					if (playReadySampleInfo == null || playReadySampleInfo.iv == null)
						continue;
	
					encryptor.startDecrypt(playReadySampleInfo.iv);
					
					encryptor.decryptChunk(videoDataPktData, videoDataPktDataOffset, dataSize,playReadySampleInfo.subSample);
					
					encryptor.stopDecrypt();
				}
			}
		}		
		
	}

	/**
	 * Refreshes the session's activity time with the wall clock. The fill loops call it on every
	 * sample, so a long chunk read keeps the session current. A null session is ignored.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}

	/**
	 * Rewrites timecodeAlt of MP3 packets (type 8, codec 2) so that consecutive frames advance by
	 * exactly one frame's sample count when the decoded MP3 rate differs from audioSampleRate, the
	 * track timescale. fillChunk calls it after the chunk is complete. The rate, frame size and
	 * object type are detected from the first usable packet and cached in fields.
	 */
	protected void updateMP3Timecodes2(List<MediaReaderH264Packet> videoDataPackets, long audioSampleRate)
	{
		Iterator<MediaReaderH264Packet> iter = videoDataPackets.iterator();
		while(iter.hasNext())
		{
			MediaReaderH264Packet mediaReaderPacket = iter.next();
			AMFPacket videoDataPacket = mediaReaderPacket.getPacket();
			// A packet needs at least 5 bytes: one header byte plus the 4-byte frame header copied
			// below.
			if (videoDataPacket.getType() != 8 || mediaReaderPacket.getCodec() != 2 || videoDataPacket.getSize() < 5)
				continue;
			
			// Header detection repeats until one packet yields a sync header; after that the
			// detected values stay fixed for this reader.
			if (mp3AudioSampleRate < 0)
			{
				if (mp3HeaderBuf == null)
				{
					mp3HeaderBuf = new byte[4];
					mp3HeaderData = new MP3HeaderData();
				}

				// Skips the first byte, which fillChunk filled from getFirstByte, and copies the
				// frame header that follows it.
				System.arraycopy(videoDataPacket.getData(), 1, mp3HeaderBuf, 0, 4);
				int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
					mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
					mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
					mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
				}
			}
			
			long timecode = mediaReaderPacket.getTimecode();
			long rtptc = mediaReaderPacket.getTimecodeAlt();
			
			// Smoothing applies only when a rate was decoded and it differs from the track
			// timescale; otherwise rtptc is written back unchanged.
			if (mp3AudioSampleRate > 0 && audioSampleRate != mp3AudioSampleRate)
			{
				// check to see if the sample rate has changed
				if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3AudioSampleRate)
				{
					// lastMP3Timecode counts samples at lastMP3SampleRate. Example at 44100 Hz
					// with 1152 samples per frame: 44100 + 1152 = 45252 samples, which rounds to
					// 1026 ms, so a packet stamped 1026 ms has an offset of 0.
					long expectedTimecode = lastMP3Timecode + mp3AudioSampleCount;
					long expectedTimecode2 = Math.round((expectedTimecode * 1000.0) / lastMP3SampleRate);
					int expectedOffset = (int) Math.abs(expectedTimecode2 - timecode);
					if (debugMP3Timecodes)
						System.out.println(Base64.endsWith(7 + 95, "") + expectedOffset + Base64.endsWith(1036 / 205, "") + expectedTimecode2 + ""
								+ timecode + "" + lastMP3SampleRate + "" + audioSampleRate);
					// A drift of at most 1 ms keeps the sample-exact count. Continuing the
					// example, rtptc becomes round(45252 × 90000 / 44100) = 92351 on a 90 kHz
					// clock. A larger drift rebases the count on the packet's millisecond time and
					// leaves rtptc as read.
					if (expectedOffset <= 1)
					{
						// within an expected error range
						rtptc = Math.round((expectedTimecode * 90000L) / (double) (lastMP3SampleRate));
						lastMP3Timecode = expectedTimecode;
					}
					else
					{
						// rebase on passed time code
						lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
						if (debugMP3Timecodes)
							System.out.println(JSON.concat("", 353 / 64) + lastMP3Timecode);
					}

				}
				else
				{
					// start out at the realtime timecode
					lastMP3SampleRate = mp3AudioSampleRate;
					// The first packet, or a packet after a rate change, only seeds the sample
					// count from the packet time and does not change rtptc; e.g. 1000 ms at 44100
					// Hz gives 44100.
					lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
				}
			}
			
			// Each packet that passed the filter gets timecodeAlt written, whether it was
			// corrected or not.
			mediaReaderPacket.setTimecodeAlt(rtptc); 
		}
	}
	
	/**
	 * Fills chunk.packets for a mixed chunk. With chunk.sampleVideoStart >= 0 it reads from that
	 * video sample until the sample or time stop. With a negative start and includeAudio set, it
	 * reads audio and data by time only; otherwise it adds no packets. Read exceptions are logged,
	 * and an opened transcoder context is stopped either way.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext chunkContext = null;
		// A transcoder context opens only when the chunk has a positive bitrate and the session
		// has both a VOD session and a destination for that bitrate. The destination is keyed by
		// the bitrate as a string, e.g. "800000".
		if (chunk.bitrate > 0)
		{
			transcoderVODSession = httpSession.getTranscoderVODSession();
			if (transcoderVODSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderVODIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if(transcoderVODIndex != null)
				{
					transcoderVODDestination = transcoderVODIndex.getTranscoderVODDestination();
					if (transcoderVODDestination != null)
					{
						try
						{
							chunkContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, chunk);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(955 / 232, "")+ex.toString()); 
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		IRandomAccessReadOptimizer videoFileStreamOptimizer = null;
		
		// With optimizeFileReads set, audio and video reads are queued on an optimizer created for
		// this call over videoFileStream instead of seeking per sample; data-track reads still go
		// straight to the stream.
		if(optimizeFileReads)
		{
			videoFileStreamOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			videoFileStreamOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			videoFileStreamOptimizer.setContextStr(JSON.concat("", 9 - 10) + stream.getContextStr());
		}
	
		List<MediaReaderH264Packet> videoDataPackets = chunk.packets;
		
		try
		{
			long timecodeStart = chunk.timecodeStart;
			// timecodeStop is used only when sampleVideoStop is -2; e.g. a start of 20000 ms and a
			// duration of 10000 ms stop once the next sample is past 30000 ms.
			long timecodeStop = chunk.timecodeStart + chunk.timecodeDuration;
	
			long videoSampleStart = chunk.sampleVideoStart;
			long videoSampleStop = chunk.sampleVideoStop;
	
			if (videoSampleStart >= 0)
			{			
				// synchronize audio/video/data positions
				if(cursor.getVideoSample() != videoSampleStart)
				{
					// positioning has changed
					long videoSampleStop2 = -1;
					
					// start reading a few samples before the requested one and skip forward to it afterwards
					if(videoSampleStart>10)
					{
						// For a start of 250, reading begins at 240 and 250 is kept as the target;
						// starts of 10 or less are read from directly.
						videoSampleStop2 = videoSampleStart;
						videoSampleStart-=10;
					}
													
					// Audio and data start samples are found by converting the video start's time
					// in milliseconds into each track's timecode and then its sample.
					long videoTimecode = cursor.videoSampleToTimecode(videoSampleStart);
					long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
					
					long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
					long audioSampleStart = cursor.audioTimecodeToSample(audioTimecode);
	
					long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
					long dataSampleStart = cursor.dataTimecodeToSample(dataTimecode);
					
					// A negative data sample means there is no data position; the loop also sets
					// it to -1 when the data track ends before the video start time.
					if (dataSampleStart >= 0)
					{
						// advance the data sample (at most 10 steps) until it reaches the video start time
						for (int c = 0; c < 10; c++)
						{
							long sampleTimecode = cursor.dataSampleToTimecode(dataSampleStart);							
							if (cursor.dataTimecodeToTimeMillis(sampleTimecode) >= videoTimeMillis)
								break;
							if (!cursor.getDataSampleValid(dataSampleStart + 1))				
							{
								dataSampleStart = -1;
								break;
							}
							dataSampleStart++;
						}
					
					}
					touch(httpSession);
					
					
					long audioSampleStartTimecode = cursor.audioSampleToTimecode(audioSampleStart);
					long audioTimeMillisStart = cursor.audioTimecodeToTimeMillis(audioSampleStartTimecode);
					
					// An audio sample starting at a positive time no later than the video time is
					// replaced by the one after it, when that one exists; an audio sample at time
					// 0 is kept.
					if (audioTimeMillisStart > 0 && audioTimeMillisStart <= videoTimeMillis)
					{
						if(cursor.getAudioSampleValid(audioSampleStart + 1))
						{
							audioSampleStart++;
							audioSampleStartTimecode = cursor.audioSampleToTimecode(audioSampleStart);
						}

					}
					
					// The three samples become the cursor position; the at-end flags are then
					// cleared so that an earlier end state does not stop the loops below.
					H264StreamPosition streamPosition = new H264StreamPosition(audioSampleStart, videoSampleStart, dataSampleStart); 
					setStreamPosition(streamPosition);
	
					cursor.resetVideoAtEnd();
					cursor.resetAudioAtEnd();
					
					// Moves through every interleaved sample and discards it, until a video sample
					// reaches the original target or the file ends; e.g. from 240 it stops on
					// video sample 250.
					if (videoSampleStop2 > 0)
					{
						// bump the start forward to the requested video sample
						do
						{
							cursor.moveNextSample();
							if (cursor.isAtEnd())
								break;
		
							long sampleNum = cursor.getVideoSample();
		
							if (cursor.getCurrentType() == 9)
							{
								if (sampleNum >= videoSampleStop2)
									break;
							}
		
						}
						while (true);
					}
				}
	
		
				// set when MP3 audio packets were read so their timecodes get updated
				boolean doCaptionDataCheck = false;
				
				// stream data using supplied parameters
				cursor.getAudioSample();
				
				// cttsMS lives outside the loop and only video samples update it; audio headers
				// are at most 2 bytes, so audio never writes it.
				int cttsMS = 0;
				long nextSampleNum;
				
				// These hold the last sample description seen per track. A codec config packet is
				// therefore emitted at the chunk's first sample and again whenever the description
				// changes.
				long lastAudioSamplePtr = -1;
				long lastVideoSamplePtr = -1;
	
				// Audio track timescale; it is compared with the decoded AAC rate below and passed
				// to updateMP3Timecodes2.
				long timeScale = cursor.getAudioTimescale();
				
				do
				{
					int type = cursor.getCurrentType();
					long timeMillis = cursor.getTimeMillis();
	
					// timeSL is the sample time on a 90000-per-second clock and is stored in each
					// packet next to the millisecond time.
					long timeSL = cursor.getTimeScaled(90000);
					long sampleNum = cursor.getSample();
					
					// getSampleDesc() gives the current sample's description index for whichever
					// track it belongs to; the video branch compares this same value, whatever the
					// variable's name.
					long audioSamplePtr = cursor.getSampleDesc();
	
					// include audio
					AMFPacket sampleP = null;
					
					touch(httpSession);
	
					int codec = -1;
					// firstByte is the length of the header written before the sample bytes: 1 by
					// default, 2 for codec-10 audio and 5 for included video.
					int firstByte = 1;
					switch (type)
					{
						case 8:
						{
							if(chunk.includeAudio)
							{
								codec = audioCodec;
								
								// For codec 10, the config from getAudioCodecConfig becomes a
								// packet and is also decoded as AAC config, giving the sample rate
								// and frame size used for smoothing.
								if (audioCodec == 10)
								{								
									if(lastAudioSamplePtr != audioSamplePtr)
									{
										byte[] codecConfig = getAudioCodecConfig(audioSamplePtr);
										if (codecConfig != null)
										{
											// The config packet holds a header byte, a second
											// byte, then the config bytes from offset 2. It is
											// built with the true flag and the current sample's
											// timeSL.
											sampleP = new AMFPacket(8, 0, 2+codecConfig.length);
											sampleP.setAbsTimecode(timeMillis);
											MediaReaderH264Packet audioDataPacket = new MediaReaderH264Packet(sampleP, timeSL, codec, 2, true);
											videoDataPackets.add(audioDataPacket);
		
											byte[] data = sampleP.getData();
											data[0] = (byte) 0xAF;
											System.arraycopy(codecConfig, 0, data, 2, codecConfig.length);
											
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if(aacFrame != null)
											{
												aacAudioSampleRate = aacFrame.getSampleRate();
												aacAudioSampleCount = aacFrame.getSampleCount();
											}
										}
										lastAudioSamplePtr = audioSamplePtr;
									}
									
									firstByte++;
									
									// validate AAC samples rates here
									if(aacAudioSampleRate > 0 && timeScale != aacAudioSampleRate)
									{
										// check to see if the sample rate has changed
										if(lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
										{
											// Same sample-count smoothing as updateMP3Timecodes2,
											// done inline. E.g. at 44100 Hz with 1024 samples per
											// frame, a seed of 44100 at 1000 ms gives an expected
											// 45124 samples ≈ 1023 ms; a packet at 1023 ms then
											// gets timeSL = round(45124 × 90000 / 44100) = 92090.
											long expectedTimecode = lastAACTimecode + aacAudioSampleCount;		
											long expectedTimecodeMS = Math.round((expectedTimecode * 1000.0) / lastAACSampleRate);
											int expectedOffset = (int)Math.abs(expectedTimecodeMS - timeMillis);
											if(debugAACTimecodes)
												System.out.println(JSON.concat("", -31 - 8) +expectedOffset+ JSON.concat("", 488 / 77) + expectedTimecodeMS + "" + timeMillis + "" + lastAACSampleRate);
											// Only a drift of 1 ms or less keeps the smoothed
											// value; larger offsets reseed the count from the
											// packet time without changing timeSL.
											if(expectedOffset<=1)
											{
												// within an expected error range
												timeSL = Math.round((expectedTimecode * 90000L) / (double)(lastAACSampleRate));
												lastAACTimecode = expectedTimecode;
												
											}
											else
											{
												// rebase on passed time code
												lastAACTimecode = Math.round((timeMillis*lastAACSampleRate)/1000.0);
												if(debugAACTimecodes)
													System.out.println(Base64.endsWith(91 + 80, "")+ lastAACTimecode);
											}
										}
										else
										{
											// start out at the realtime timecode
											lastAACSampleRate = aacAudioSampleRate;
											// The lastAAC fields are instance state, so smoothing
											// carries on across consecutive chunk calls on this
											// reader.
											lastAACTimecode = Math.round((timeMillis*lastAACSampleRate)/1000.0);
										}
									}
								}
							}
							break;
						}
						case 9:
						{
							if(chunk.includeVideo)
							{
								codec = videoCodec;
								// Video compares against lastVideoSamplePtr. Its config packet has
								// a 5-byte header, starting with the 0x17 byte, and the avcC bytes
								// follow from offset 5.
								if (lastVideoSamplePtr != audioSamplePtr)
								{
									byte[] codecConfig = getVideoCodecConfig(audioSamplePtr);
									if (codecConfig != null)
									{
										sampleP = new AMFPacket(9, 0, 5+codecConfig.length);
										sampleP.setAbsTimecode(timeMillis);
										MediaReaderH264Packet videoDataPacket = new MediaReaderH264Packet(sampleP, timeSL, codec, 5, true);
										videoDataPackets.add(videoDataPacket);
		
										byte[] data = sampleP.getData();
										data[0] = 0x17;
										System.arraycopy(codecConfig, 0, data, 5, codecConfig.length);
										
										// Only the first config that decodes sets nalUnitLen.
										// Decode errors are swallowed, so a bad config does not
										// abort the chunk.
										if(!avccParsed)
										{
											try
											{
												H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(sampleP.getData(), 5);
												if(h264Info != null)
												{
													nalUnitLen = h264Info.nalUnitLen;
													avccParsed = true;
												}
											}
											catch(Exception e) {}
										}
									}
									lastVideoSamplePtr = audioSamplePtr;
								}
								firstByte += 4; // 32 bit header
								// The composition offset in milliseconds goes into bytes 2 to 4 of
								// this sample's header.
								cttsMS = cursor.getCTTSMillis();
							}
							break;
						}
						
					}
	
					// Types 8, 9 and 18 follow the chunk's include flags; any other type, such as
					// 15, is included.
					boolean includePacket = true;
					switch (type)
					{
						case 8:
						{
							includePacket = chunk.includeAudio;
							break;
						}
						case 9:
						{
							includePacket = chunk.includeVideo;
							break;
						}
						case 18:
						{
							includePacket = chunk.includeData;
							break;
						}
					}
					
					if(includePacket)
					{
						long posFileLoc = cursor.getFileLoc();
						// A sample with size 0 produces no packet.
						int dataLen = (int) cursor.getSize();
						if (dataLen > 0)
						{
							boolean dataRead = false;
							
							// Data samples (types 18 and 15) are read straight from
							// videoFileStream, bypassing the optimizer, and converted by
							// dataDataToAMFHandler; when it returns null the raw bytes are used. A
							// short read drops the sample.
							if(type == 18 || type == 15)
							{
								byte[] buf = new byte[dataLen];
								int readBytes = 0;
								// videoFileStream is shared, so the seek and the read stay under
								// one lock; otherwise another thread could move the position
								// between them.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(posFileLoc);
									readBytes = videoFileStream.read(buf, 0, dataLen);
								}
								if (dataLen == readBytes)
								{
									QTAtomtrak dataAtomtrak = container.getMoovAtom().getDataTrack(trackIndexData);
									byte[] amfData = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataAtomtrak, buf, 0, buf.length);
									if(amfData != null)
										buf = amfData;
									sampleP = new AMFPacket(type, 0, buf.length);
									sampleP.setAbsTimecode(timeMillis);
									sampleP.setDataBuffer(buf);
									dataRead = true;
								}
							}
							else
							{
								// normal read for Video & Audio packets
								sampleP = new AMFPacket(type, 0, dataLen + firstByte);
								sampleP.setAbsTimecode(timeMillis);
								byte[] data = sampleP.getData();
								data[0] = getFirstByte(cursor);
								if (firstByte > 1)
								{
									data[1] = 1; // NALU
								}
								if (firstByte > 2)
								{
									// The composition offset is written as 24-bit big-endian: 80
									// gives 0x00 0x00 0x50, and -40 gives 0xFF 0xFF 0xD8 in two's
									// complement.
									data[2] = (byte) ((cttsMS >> 16) & 0xff);
									data[3] = (byte) ((cttsMS >> 8) & 0xff);
									data[4] = (byte) (cttsMS & 0xff);
								}
								
								if(videoFileStreamOptimizer != null)
								{
									// The optimizer fills data from offset firstByte when
									// flushReads runs, so the packet is added now and counted as
									// read.
									videoFileStreamOptimizer.addRequest(posFileLoc, dataLen, data, firstByte);
									dataRead = true;
								}
								else
								{
									synchronized (videoFileStream)
									{
										videoFileStream.seek(posFileLoc);
										int readBytes = videoFileStream.read(data, firstByte, dataLen);
										dataRead = dataLen == readBytes;
									}
								}
							}
							
							if(dataRead)
							{
								if (type == 8 && audioCodec == 2)
									doCaptionDataCheck = true;
								
								// Normal samples record sampleNum and the description index,
								// unlike the config packets added above.
								MediaReaderH264Packet videoDataPacket = new MediaReaderH264Packet(sampleP, timeSL, codec, firstByte, sampleNum, audioSamplePtr);
								videoDataPackets.add(videoDataPacket);
							}
						}
					}
				
					cursor.moveNextSample();
					
					if (cursor.isAtEnd())
						break;
				
					// The stop test looks at the sample the cursor has moved to, so the sample
					// just read is kept. -2 selects the time test, a value >= 0 stops before that
					// video sample, and any other negative value reads to the end of the file.
					nextSampleNum = cursor.getVideoSample();
					// done when the timecode passes the stop or the video sample reaches the stop
					if (
					    (
						  ((videoSampleStop==-2) && (cursor.getTimeMillis() > timecodeStop))
						    || ((videoSampleStop>=0) && (cursor.getCurrentType()==9) && (nextSampleNum>=videoSampleStop))
	                    )
					)
						break;
				}
				while (true);
			
				// Queued reads complete here, before decryption, transcoding and caption insertion
				// use the packet bytes.
				if(videoFileStreamOptimizer != null)
					videoFileStreamOptimizer.flushReads();
				
				// Both tracks are candidates here, since a mixed chunk holds both packet types.
				if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
					decryptPlayReady2(videoDataPackets);
				
				if(transcoderVODDestination != null)
				{
					try
					{
						transcoderVODSession.fillChunkTranscode(chunkContext, videoDataPackets);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(232 / 35, "")+ex.toString()); 
						ex.printStackTrace();
					}
				}
				
				// The insertCaptions in this class does nothing; an override can add caption
				// packets to the finished list.
				if (captionsEnabled)
					insertCaptions(videoDataPackets, chunk);
				
				// MP3 smoothing runs last, after transcoding, and only rewrites timecodeAlt.
				if (doCaptionDataCheck)
					updateMP3Timecodes2(videoDataPackets, timeScale);
			}
			else if (chunk.includeAudio)
			{
				// Audio-only branch: a cursor at its end is rewound to sample 0 on every track
				// before its time is checked.
				if (cursor.isAtEnd())
				{
					cursor.setDataSample(0);
					cursor.setAudioSample(0);
					cursor.setVideoSample(0);
				}
				
				long time = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
				long time2 = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
				
				// The audio sample is repositioned by time only when the cursor lies before
				// timecodeStart or at least half a target duration past it; e.g. a start of 20000
				// ms with a 10000 ms target keeps positions from 20000 up to 24999 ms.
				if (time < timecodeStart || time >= timecodeStart+chunk.chunkDurationTarget/2)
				{
					long timecode = cursor.audioTimeMillisToTimecode(timecodeStart);
					long audioSample = cursor.audioTimecodeToSample(timecode);
						
					cursor.setAudioSample(audioSample);
				}
		
				touch(httpSession);
	
				int cttsMS = 0;
	
				long lastAudioSamplePtr = -1;
				do
				{
					int type = cursor.getCurrentType();
					long timeMillis = cursor.getTimeMillis();
	
					long timeSL = cursor.getTimeScaled(90000);
					long sampleNum = cursor.getSample();
					long audioSamplePtr = cursor.getSampleDesc();
	
	
					boolean handled = false;
					// include audio
					AMFPacket sampleP = null;
	
					touch(httpSession);
					
					int codec = -1;
					int firstByte = 1;
				
					if (type == 8)
					{
						handled = true;
						codec = audioCodec;
						
						if (audioCodec == 10)
						{
							if(lastAudioSamplePtr != audioSamplePtr)
							{
								byte[] codecConfig = getAudioCodecConfig(audioSamplePtr);
								if (codecConfig != null)
								{
									sampleP = new AMFPacket(8, 0, 2+codecConfig.length);
									sampleP.setAbsTimecode(timeMillis);
									MediaReaderH264Packet videoDataPacket = new MediaReaderH264Packet(sampleP, timeSL, codec, 2, true);
									videoDataPackets.add(videoDataPacket);
	
									byte[] data = sampleP.getData();
									data[0] = (byte) 0xAF;
									System.arraycopy(codecConfig, 0, data, 2, codecConfig.length);
								}
								
								lastAudioSamplePtr = audioSamplePtr;
							}
							
							firstByte++;
						}
						
					}
					else if (type == 18 || type == 15)
					{
						// Data samples are read unless they are the onMetadataSample; a negative
						// onMetadataSample disables this skip. Video samples are never handled in
						// this branch.
						if(onMetadataSample<0 || sampleNum!=onMetadataSample)
							handled = true;
					}
	
					if (handled)
					{
						boolean dataRead = false;
						long posFileLoc = cursor.getFileLoc();
						int dataLen = (int) cursor.getSize();
						if (dataLen > 0)
						{
							if(type == 18 || type == 15)
							{
								byte[] buf = new byte[dataLen];
								int readBytes = 0;
								synchronized(videoFileStream)
								{
									videoFileStream.seek(posFileLoc);
									readBytes = videoFileStream.read(buf, 0, dataLen);
								}
								if (dataLen == readBytes)
								{
									QTAtomtrak dataAtomtrak = container.getMoovAtom().getDataTrack(trackIndexData);
									byte[] amfData = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataAtomtrak, buf, 0, buf.length);
									if(amfData != null)
										buf = amfData;
									sampleP = new AMFPacket(type, 0, buf.length);
									sampleP.setAbsTimecode(timeMillis);
									sampleP.setDataBuffer(buf);
									dataRead = true;
								}
							}
							else
							{
								sampleP = new AMFPacket(type, 0, dataLen + firstByte);
								sampleP.setAbsTimecode(timeMillis);
								
								byte[] data = sampleP.getData();
								data[0] = getFirstByte(cursor);
								if (firstByte > 1)
									data[1] = 1; // NALU
								if (firstByte > 2)
								{
									data[2] = (byte) ((cttsMS >> 16) & 0xff);
									data[3] = (byte) ((cttsMS >> 8) & 0xff);
									data[4] = (byte) (cttsMS & 0xff);
								}

								if(videoFileStreamOptimizer != null)
								{
									videoFileStreamOptimizer.addRequest(posFileLoc, dataLen, data, firstByte);
									dataRead = true;
								}
								else
								{
									synchronized(videoFileStream)
									{
										videoFileStream.seek(posFileLoc);
										int readBytes = videoFileStream.read(data, firstByte, dataLen);
										dataRead = dataLen == readBytes;
									}
								}
							}
							
							if (dataRead)
							{
								MediaReaderH264Packet videoDataPacket = new MediaReaderH264Packet(sampleP, timeSL, codec, firstByte, sampleNum, audioSamplePtr);
								videoDataPackets.add(videoDataPacket);
							}
						}
					}
	
					cursor.moveNextSample();
	
					if (cursor.isAtEnd())
						break;
				
					// done when the timecode reaches the stop
					if (cursor.getTimeMillis() >= timecodeStop)
						break;
				}
				while (true);
				
				if(videoFileStreamOptimizer != null)
					videoFileStreamOptimizer.flushReads();
				
				// Only audio is decrypted here, matching the packet types this branch reads.
				if (isPlayReadyEncryptedAudio)
					decryptPlayReady2(videoDataPackets);
				
				if(transcoderVODDestination != null)
				{
					try
					{
						transcoderVODSession.fillChunkTranscode(chunkContext, videoDataPackets);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(1098 / 166, "")+ex.toString()); 
						ex.printStackTrace();
					}
				}
				
				
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(112 - 105, "") + e.toString());
			e.printStackTrace();
		}
				

			
		// fillChunkStop runs whenever a destination was found, even after a read failure caught
		// above, so the context opened at the start is closed.
		if(transcoderVODDestination!=null)
		{
			try
			{
				transcoderVODSession.fillChunkStop(chunkContext);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.concat("", 38 - -31)+ex.toString()); 
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Fills chunk.packets with audio samples only, starting at chunk.startSample. It stops at
	 * chunk.endSample (-1 for none), at a timeSL past chunk.endTimecode when that is positive, or
	 * at the end of the audio track. Transcoder and optimizer setup match fillChunk.
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext chunkContext = null;
		if (chunk.bitrate > 0)
		{
			transcoderVODSession = httpSession.getTranscoderVODSession();
			if (transcoderVODSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderVODIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if(transcoderVODIndex != null)
				{
					transcoderVODDestination = transcoderVODIndex.getTranscoderVODDestination();
					if (transcoderVODDestination != null)
					{
						try
						{
							chunkContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, chunk);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(96 - 68, "")+ex.toString()); 
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		IRandomAccessReadOptimizer videoFileStreamOptimizer = null;
		
		if(optimizeFileReads)
		{
			videoFileStreamOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			videoFileStreamOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			videoFileStreamOptimizer.setContextStr(Base64.endsWith(-8 - -36, "") + stream.getContextStr());
		}

		List<MediaReaderH264Packet> videoDataPackets = chunk.packets;
		
		try
		{
			// The current stream position is updated in place: audio is set to startSample and
			// video to the sample at the same millisecond time, then the position is applied with
			// setStreamPosition.
			H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
			
			streamPosition.setAudioSample(chunk.startSample);
			
			// stream data using supplied parameters
			long audioTimecode = cursor.audioSampleToTimecode(chunk.startSample);
			long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
			long videoTimecode = cursor.videoTimeMillisToTimecode(audioTimeMillis);
			long videoSample = cursor.videoTimecodeToSample(videoTimecode);
			
			long timeScale = cursor.getAudioTimescale();
			
			long audioSampleNum;
			
			streamPosition.setVideoSample(videoSample);
			
			setStreamPosition(streamPosition);
			
			long lastAudioSamplePtr = -1;
			do
			{
				int type = cursor.getCurrentType();
				// getSample() is read only while the audio end has not been reached. The endSample
				// test applies only to type 8 samples; other types pass the check and are skipped
				// below.
				audioSampleNum = cursor.isAtAudioEnd() ? -1 : cursor.getSample();
				// end check
				if(audioSampleNum<0 || (type == 8 && (chunk.endSample!=-1 && audioSampleNum>=chunk.endSample)))
					break;

				long timeMillis = cursor.getTimeMillis();
				long audioSamplePtr = cursor.getSampleDesc();

				touch(httpSession);
				
				int firstByte = 1;
			
				if (type == 8)
				{
					int codec = audioCodec;
					
					if (audioCodec == 10)
					{
						// Here the codec config only feeds AAC rate detection; unlike in
						// fillChunk, no config packet is added to the chunk.
						if(lastAudioSamplePtr != audioSamplePtr)
						{
							byte[] codecConfig = getAudioCodecConfig(audioSamplePtr);
							if (codecConfig != null)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
								if(aacFrame!=null)
								{
									aacAudioSampleRate = aacFrame.getSampleRate();
									aacAudioSampleCount = aacFrame.getSampleCount();	
								}
							}
							
							lastAudioSamplePtr = audioSamplePtr;
						}
					}
					
					audioTimecode = cursor.audioSampleToTimecode(audioSampleNum);
					// timeSL comes from the audio timecode through audioTimecodeToTimeSL, not from
					// the 90000 clock used in fillChunk.
					long timeSL = cursor.audioTimecodeToTimeSL(audioTimecode);
					
					if (audioCodec == 10)
					{
						firstByte++;
						
						// validate AAC samples rates here
						if(aacAudioSampleRate > 0 && timeScale != aacAudioSampleRate)
						{
							// check to see if the sample rate has changed
							if(lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
							{
								// The smoothed time is in units of 1/10,000,000 s, with integer
								// division: 45124 samples at 44100 Hz give 45124 × 10000000 /
								// 44100 = 10232199.
								long expectedTimecode = lastAACTimecode + aacAudioSampleCount;
								long expectedTimecodeMS = Math.round((expectedTimecode * 1000.0) / lastAACSampleRate);
								int expectedOffset = (int)Math.abs(expectedTimecodeMS - timeMillis);
								if(debugAACTimecodes)
									System.out.println(JSON.concat("", 1017 / 248) +expectedOffset+ JSON.concat("", 14 - -5) + expectedTimecodeMS + "" + timeMillis + "" + lastAACSampleRate);
								if(expectedOffset<=1)
								{
									// within an expected error range
									timeSL = expectedTimecode * 10000000L / lastAACSampleRate;
									lastAACTimecode = expectedTimecode;
									
								}
								else
								{
									// rebase on passed time code
									lastAACTimecode = Math.round((timeMillis*lastAACSampleRate)/1000.0);
									if(debugAACTimecodes)
										System.out.println(Base64.endsWith(45 - -8, "")+ lastAACTimecode);
								}
							}
							else
							{
								// start out at the realtime timecode
								lastAACSampleRate = aacAudioSampleRate;
								lastAACTimecode = Math.round((timeMillis*lastAACSampleRate)/1000.0);
							}
						}			
					}
					
					// end check here
					if(chunk.endTimecode>0 && timeSL>chunk.endTimecode)
						break;
					
					// A sample that reaches this point passed the endTimecode test, which compares
					// against the smoothed timeSL; a value of 0 or less disables that test. Its
					// bytes are read behind a 1- or 2-byte header.
					long posFileLoc = cursor.getFileLoc();
					int dataLen = (int) cursor.getSize();
					AMFPacket sampleP = null;
					byte[] data = null;
					
					if (dataLen > 0)
					{
						// normal read for Audio packets
						sampleP = new AMFPacket(type, 0, dataLen + firstByte);
						sampleP.setAbsTimecode(timeMillis);
	
						data = sampleP.getData();
						data[0] = getFirstByte(cursor);
						if (firstByte > 1)
							data[1] = 1; // NALU

						if(videoFileStreamOptimizer != null)
							videoFileStreamOptimizer.addRequest(posFileLoc, dataLen, data, firstByte);
						else
						{
							int readBytes;
							synchronized(videoFileStream)
							{
								videoFileStream.seek(posFileLoc);
								readBytes = videoFileStream.read(data, firstByte, dataLen);
							}
							// Only the direct read is checked here; a short read discards the
							// sample.
							if (readBytes != dataLen)
								data = null;
						}
					}
		
					if (data != null)
					{
						MediaReaderH264Packet videoDataPacket = new MediaReaderH264Packet(sampleP, timeSL, codec, firstByte, audioSampleNum, audioSamplePtr);

						videoDataPackets.add(videoDataPacket);
					}
				}
				
				cursor.moveNextSample();
				
				if (cursor.isAtEnd())
					break;
			}while (true);
	
		
			if(videoFileStreamOptimizer != null)
				videoFileStreamOptimizer.flushReads();
			
			if (isPlayReadyEncryptedAudio)
				decryptPlayReady2(videoDataPackets);
			
			
			if(transcoderVODDestination != null)
			{
				try
				{
					transcoderVODSession.fillChunkTranscode(chunkContext, videoDataPackets);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(60 - 33, "")+ex.toString()); 
					ex.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(1079 / 254, "")+ e.toString());
		
		}
		
		if(transcoderVODDestination!=null)
		{
			try
			{
				transcoderVODSession.fillChunkStop(chunkContext);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.concat("", 48 - 2)+ex.toString()); 
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Video-only counterpart of fillChunkAudio. It starts at chunk.startSample on the video track,
	 * aligns audio by time, and reads type 9 samples until chunk.endSample, a timeSL past
	 * chunk.endTimecode, or the end of the video track.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext chunkContext = null;
		if (chunk.bitrate > 0)
		{
			transcoderVODSession = httpSession.getTranscoderVODSession();
			if (transcoderVODSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderVODIndex = httpSession.getTranscoderVODIndex(chunk.bitrate+"");
				if(transcoderVODIndex != null)
				{
					transcoderVODDestination = transcoderVODIndex.getTranscoderVODDestination();
					if (transcoderVODDestination != null)
					{
						try
						{
							chunkContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, chunk);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.concat("", 17 * 11)+ex.toString()); 
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		IRandomAccessReadOptimizer videoFileStreamOptimizer = null;
		
		if(optimizeFileReads)
		{
			videoFileStreamOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			videoFileStreamOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			videoFileStreamOptimizer.setContextStr(Base64.endsWith(31 + 33, "") + stream.getContextStr());
		}

		List<MediaReaderH264Packet> videoDataPackets = chunk.packets;
		
		try
		{
			H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
			
			streamPosition.setVideoSample(chunk.startSample);
			
			// stream data using supplied parameters
			long videoTimecode = cursor.videoSampleToTimecode(chunk.startSample);
			long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
			long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
			long audioSample = cursor.audioTimecodeToSample(audioTimecode);
			
			streamPosition.setAudioSample(audioSample);
			
			setStreamPosition(streamPosition);
					

			int cttsMS = 0;

			long videoSampleNum;
			
			long lastVideoSamplePtr = -1;
			AMFPacket sampleP = null;
			do
			{
				int type = cursor.getCurrentType();
				
				// A negative sample number, including the video-end case, ends the loop before
				// anything is read.
				videoSampleNum = cursor.isAtVideoEnd() ? -1 : cursor.getSample();
				// end check
				if(videoSampleNum<0)
					break;
				
				touch(httpSession);

				long videoSamplePtr = cursor.getSampleDesc();
				
		
				if(type == 9 && (chunk.endSample!=-1 && videoSampleNum>=chunk.endSample))
					break;
				
				long timeMillis = cursor.getTimeMillis();


				boolean handled = false;

				int codec = -1;
				int firstByte = 1;
			
				if (type == 9)
				{
					handled = true;
					codec = videoCodec;

					// Only codec 7 video gets the 5-byte header: a header byte, a 1, then the
					// 24-bit composition offset. Other codecs get 1 byte.
					if (videoCodec == 7)
						firstByte += 4;
					
					// videoTimecode, reassigned here from the sample's track timecode, is both the
					// value tested against endTimecode and the time stored in the packet.
					long videoTimeMS = cursor.videoSampleToTimecode(videoSampleNum);
					long videoTimecodeMS = cursor.videoTimecodeToTimeMillis(videoTimeMS);
					videoTimecode = cursor.videoTimecodeToTimeSL(videoTimeMS);
					boolean keyFrame = cursor.isKeyFrame();
					cttsMS = cursor.getCTTSMillis();
							
					if(chunk.endTimecode>0 && videoTimecode>chunk.endTimecode)
						break;	
				}

				if (handled)
				{
					boolean dataRead = false;
					long posFileLoc = cursor.getFileLoc();
					int dataLen = (int) cursor.getSize();
					
					if (dataLen > 0)
					{
						// normal read for Video packets
						sampleP = new AMFPacket(type, 0, dataLen + firstByte);
						sampleP.setAbsTimecode(timeMillis);
	
						byte[] data = sampleP.getData();

						if(videoFileStreamOptimizer != null)
						{
							videoFileStreamOptimizer.addRequest(posFileLoc, dataLen, data, firstByte);
							dataRead = true;
						}
						else
						{
							synchronized(videoFileStream)
							{
								videoFileStream.seek(posFileLoc);
								
								if (dataLen == videoFileStream.read(data, firstByte, dataLen))
									dataRead = true;
							}
						}

		
						// Unlike fillChunk, the header bytes are written only once the read has
						// succeeded or been queued.
						if (dataRead)
						{
							data[0] = getFirstByte(cursor);
							if (firstByte > 1)
								data[1] = 1; // NALU
							if (firstByte > 2)
							{
								data[2] = (byte) ((cttsMS >> 16) & 0xff);
								data[3] = (byte) ((cttsMS >> 8) & 0xff);
								data[4] = (byte) (cttsMS & 0xff);
							}
							
							
							MediaReaderH264Packet videoDataPacket = new MediaReaderH264Packet(sampleP, videoTimecode, codec, firstByte, videoSampleNum, videoSamplePtr);
	
							videoDataPackets.add(videoDataPacket);
						}
					}
				}
				
				cursor.moveNextSample();
				
				if (cursor.isAtEnd())
					break;
			}while (true);
	
		
			if(videoFileStreamOptimizer != null)
				videoFileStreamOptimizer.flushReads();
			
			if (isPlayReadyEncryptedVideo)
				decryptPlayReady2(videoDataPackets);
			
			if(transcoderVODDestination != null)
			{
				try
				{
					transcoderVODSession.fillChunkTranscode(chunkContext, videoDataPackets);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(JSON.concat("", 3 * 59)+ex.toString()); 
					ex.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(44 - 7, "")+ e.toString());
		}
		
		if(transcoderVODDestination!=null)
		{
			try
			{
				transcoderVODSession.fillChunkStop(chunkContext);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).error(Base64.endsWith(-24 - -54, "")+ex.toString()); 
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Caption hook that fillChunk calls when captionsEnabled is set; it adds nothing in this
	 * class.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> videoDataPackets, MediaReaderH264Chunk chunk)
	{
		
	}
	
	/**
	 * Timed-text setup hook; it has no behavior in this class.
	 */
	protected void initTimedTextOnOpen()
	{
		
	}
	
	/**
	 * Fills videoInfo only when the track's sample table has avcC data, setting codec id 7 plus
	 * profile, level, frame and display sizes and frame rate. A null track or missing avcC leaves
	 * videoInfo untouched.
	 */
	protected void extractCodecInfoVideo(QTAtomtrak videoTrack, MediaCodecInfoVideo videoInfo)
	{
		QTAtomstbl stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
		if (stblAtom != null)
		{
			AVCCData avccData = stblAtom.getAVCCData();
			if(avccData != null)
			{
				videoInfo.setCodecId(7);
				videoInfo.setVideoLevel(avccData.getAvcLevel());
				videoInfo.setVideoProfile(avccData.getAvcProfile());
				videoInfo.setVideoWidth(stblAtom.getFrameWidth());
				videoInfo.setVideoHeight(stblAtom.getFrameHeight());
				videoInfo.setDisplayWidth(stblAtom.getDisplayWidth());
				videoInfo.setDisplayHeight(stblAtom.getDisplayHeight());
				videoInfo.setFrameRate(stblAtom.getFrameRate());
				
				byte[] codecConfig = avccData.getAvccBytes();
				if(codecConfig != null)
					videoInfo.setCodecConfig(codecConfig);
			}
		}
	}
	
	/**
	 * Fills audioInfo from the track's sample table; it does nothing for a null track or a missing
	 * table.
	 */
	protected void extractCodecInfoAudio(QTAtomtrak audioTrack, MediaCodecInfoAudio audioInfo)
	{
		QTAtomstbl stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
		if (stblAtom != null)
		{
			audioInfo.setCodecId(audioCodec);
			audioInfo.setAudioChannels(stblAtom.getAudioChannels());
			// Defaults come from the track: the media timescale as frequency and 1024 samples per
			// frame. Codec-specific data that decodes replaces them below.
			audioInfo.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
			audioInfo.setAudioSamplesPerFrame(1024); // default value
			
			if (audioCodec == 2)
			{
				audioInfo.setAudioObjectType(34); // layer 3
			}
			else
			{
				audioInfo.setAudioObjectType(2);	// default to object type 2
			}
			
			if (audioCodec == 10)
			{
				// For codec 10, the esds spec data becomes the codec config, and its decoded AAC
				// fields override object type, frame size, channels and rate.
				ESDSData esdsData = stblAtom.getESDSData();

				if(esdsData!=null)								
				{
					byte[] specData = esdsData.getSpecData();
					
					if (specData != null)
					{
						
						audioInfo.setCodecConfig(specData);
						
						if (audioCodec == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(specData, 0);
							if (aacFrame != null)
							{
								audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount()); 
								audioInfo.setAudioChannels(aacFrame.getChannels());
								audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							}
						}
					}
				}
			}
			else if (audioCodec == 1)
			{
				byte[] specData = null;
				boolean isEnhanced = false;
				
				// Codec 1 looks for dac3 data first and falls back to dec3, passing isEnhanced so
				// AC3Utils knows which of the two boxes it received.
				specData = stblAtom.getDAC3Data();
				if (specData == null)
				{
					isEnhanced = true;
					specData = stblAtom.getDEC3Data();
				}
				
				if (specData != null)
				{
					AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(specData, 0, specData.length, isEnhanced);
					
					if (ac3Frame != null)
					{
						byte[] codecConfig = AC3Utils.boxToCodecConfig(specData, isEnhanced);
						// Frame size is fixed at 256 × 6 = 1536 samples; channels, rate and the
						// derived config change only when the box parses.
						int samplesPerFrame = 256 * 6;
						audioInfo.setAudioSamplesPerFrame(samplesPerFrame);
						audioInfo.setAudioChannels(ac3Frame.getChannels());
						
						audioInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
						
						audioInfo.setCodecConfig(codecConfig);
					}
				}
			}			
		}
	}

}
