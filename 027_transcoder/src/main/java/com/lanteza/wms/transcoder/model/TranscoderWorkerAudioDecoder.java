/*
 * Decodes a live transcoding session's incoming audio with a native decoder and passes each
 * decoded frame to the session's audio encoder workers. handlePacket queues packets in the shared
 * session audio object. run pulls them off under a cycle limit and calls decodePacket for each
 * one. decodePacket learns the codec parameters from a codec-config packet or the first media
 * frame, then creates the native decoder and sets up the encoders once. It decodes a first frame
 * to learn the real sample rate and channel count, and only after that decodes frames into a ring
 * of decoder slots. Queue and counter changes happen while holding the lock taken from the session
 * audio object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Source of this audio worker, set in init; createDecoder calls setLogStop on it once the
	 * decoder is running.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	
	/**
	 * Per-session audio state shared with the rest of the transcoder: the packet queue, decoder
	 * slot counters, codec info and the lock this worker synchronizes on.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	
	/**
	 * Both stay true until decodePacket has codec info ready, so decoder and encoder setup each
	 * run once per worker.
	 */
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;
	
	/**
	 * Cleared only by createDecoder when a layer 3 MP3 stream has an unsupported sample rate,
	 * which stops every later frame decode.
	 */
	private boolean decoderEnabled = true;
	
	/**
	 * Default implementation value used for MP3 until decodePacket replaces it with the layer read
	 * from the first MP3 frame header.
	 */
	private int decoderImplementation = 3;
	/**
	 * Stays -1 until an MP3 header is parsed, and -1 fails isValidSampleRate, so an MP3 decoder
	 * cannot pass the rate check before a header has been seen.
	 */
	private int mp3SampleRate = -1;
	
	/**
	 * Counts packets rejected by isPacketValid so that only every 250th skip is logged.
	 */
	private long skippedFrameCount = 0L;
	
	/**
	 * Must be called before the worker runs; packet handling and run depend on sessionAudio and
	 * lock being set here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		this.contextStr = JSON.concat("", 17 * 3);
		// sessionAudio and its lock are read from transcodingSession only after super.init has
		// run.
		super.init(liveStreamTranscoder);
		
		sessionAudio = transcodingSession.getSessionAudio();
		// The worker locks the session audio object's lock, not a private one, so queue access
		// here and in other workers that use that lock is serialized.
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}

	/**
	 * Runs once, after the first frame is decoded, with the decoder's real channel count and
	 * sample rate. It first creates as many buffers as the session's total decoder frames, then
	 * sizes them. If either native call returns non-zero it logs and returns without allocating
	 * further.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			long nativeResult = 0L;
			
			nativeResult = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (nativeResult != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 13 * 37) + nativeResult);
				return;
			}
			
			// Buffer frame size by codec id: 1 (decoded with AC3Utils), 2 (MP3), 7 and 8 (G.711)
			// and 11 (Speex) get 2048; 10 (AAC) and any other id keep 1024.
			long frameSize = 1024L;
			
			switch (codecId)
			{
				case 1:
					frameSize = 2048L;
					break;
				case 2:
					frameSize = 2048L;
					break;
				case 7:
				case 8:
					frameSize = 2048L;
					break;
				case 10:
					frameSize = 1024L;
					break;
				case 11:
					frameSize = 2048L;
					break;
				default:
					break;
			}			
			
			nativeResult = nativeSession.audioDecoderBuffersAllocate(nativeObj, frameSize, channels, sampleRate);
			doNativeLogging();

			if (nativeResult != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-39 - 1,"") + nativeResult);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.endsWith(102 + 120,"") + e.toString());
		}
	}
	
	/**
	 * Only 32000, 44100 and 48000 pass, so the -1 start value of mp3SampleRate is rejected.
	 */
	final boolean isValidSampleRate(int sampleRate)
	{
		return (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000);
	}
	
	/**
	 * Creates the native decoder in three steps: create, apply parameters, initialize. Each step
	 * stops on the first non-zero result, leaving the decoder partly set up. Exceptions are logged
	 * and not rethrown, so decodePacket goes on as if setup succeeded.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long nativeResult = 0L;
			
			int decoderImplementationTmp = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			
			// For MP3 the implementation comes from the parsed frame header instead of the
			// transcoder setting. Layer 3 is decoded only at 32000, 44100 or 48000 Hz; for example
			// a 22050 Hz layer 3 stream logs a warning and disables decoding.
			if (codecId == 2)
			{
				decoderImplementationTmp = decoderImplementation;
				if (decoderImplementation == 3)
				{
					// check that the MP3 sample rate is supported
					if (!isValidSampleRate(mp3SampleRate))
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1144 / 203,"") +
							liveStreamTranscoder.getContextStr() +
							JSON.concat("", 899/152)+mp3SampleRate + Base64.endsWith(43 + 74,""));
						decoderEnabled = false;
						return;
					}
				}
			}
			
			nativeResult = nativeSession.audioDecoderCreate(nativeObj, codecId, decoderImplementationTmp);
			doNativeLogging();

			if (nativeResult != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 23 * 13) + nativeResult);
				return;
			}
			
			nativeResult = nativeSession.audioDecoderApplyParameters(nativeObj);
			doNativeLogging();

			if (nativeResult != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 994/209) + nativeResult);
				return;
			}
			
			nativeResult = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();

			if (nativeResult != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 56 - -48) + nativeResult);
				return;
			}

			// Builds a one-line description of the stored codec info for the info log. For codec
			// ids 10 and 2 the object type is shown as an AAC profile name; for other codecs it is
			// printed as a number.
			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
			StringBuffer codecInfoStr = new StringBuffer();
			
			if (codecInfo != null)
			{
				codecInfoStr.append(Base64.endsWith(12 + 91,"")+FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.endsWith(55 - -11,""));
				codecInfoStr.append(JSON.concat("", 1165/239)+((codecInfo.getCodecId() == 10) || (codecInfo.getCodecId() == 2)?AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"") + Base64.endsWith(744/162,""));
				codecInfoStr.append(Base64.endsWith(595/168,"")+codecInfo.getAudioSampleFrequency() + JSON.concat("", 13 * 31));
				codecInfoStr.append(Base64.endsWith(55*63,"")+codecInfo.getAudioChannels());
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+codecInfoStr.toString()+"", null, Base64.endsWith(418/95,""), "", 200, liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.endsWith(96 + 123,"") + e.toString());
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Reports work only while the worker is active; once inactive, queued packets are ignored
		// here.
		synchronized (lock)
		{
			 if (active)
				 return sessionAudio.isDecoderWorkWaiting();
			 return false;
		}
	}
	
	/**
	 * Queues the packet under the shared lock, then calls runIfNeeded while still holding it, so
	 * the queue change and the run check happen together.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}		
	
	/**
	 * Records that an encoder finished with a decoder frame slot. This can free a slot, so
	 * runIfNeeded is called again while holding the lock.
	 */
	public void markEncoderFrameDone(long frame)
	{
		synchronized (lock)
		{
			sessionAudio.markEncoderFrameDone(frame);
			runIfNeeded();
		}
	}
	
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Worker loop. Each pass pops one packet under the lock and decodes it outside the lock, so
	 * decoding does not block producers. The outer loop catches an exception, logs it and restarts
	 * the inner loop. cycleCount is not reset when that happens, so the cycle limit still applies
	 * after an error.
	 */
	public void run()
	{
		int cycleCount = 0;
		long decoderNextFrame = -1L;
		
		while (true)
		{
			try
			{
				while (true)
				{
					boolean abort = false;
					AMFPacket audioPacket = null;
					boolean decodePacket = true;
					decoderNextFrame = -1L;
					
					synchronized (lock)
					{
						// Stops when the worker is inactive, after more than maxCycleCount decoded
						// packets, when the session has no free decoder frame (negative index), or
						// when the queue is empty.
						if (!active || cycleCount > maxCycleCount)
							abort = true;
						else
						{
							decoderNextFrame = sessionAudio.getDecoderNextFrame();
							if (decoderNextFrame < 0L)
								abort = true;
							else
							{
								TranscoderAMFPacketHolder packetSourceData = sessionAudio.popPacket();
								if (packetSourceData == null)
									abort = true;
								else
								{
									audioPacket = packetSourceData.packet;
									// With a decoder filter of 255, only codec-config packets are
									// decoded; other packets are popped and dropped, and they do
									// not count toward the cycle limit.
									if (audioPacket != null && !FLVUtils.isAudioCodecConfig(audioPacket) && sessionAudio.getDecoderFilter() == 255)
										decodePacket = false;
									if (decodePacket)
										cycleCount++;
								}
							}
						}
						
						if (abort)
						{
							// isRunning is cleared and runIfNeeded called before the lock is
							// released, so packets queued after this decision still see the flag
							// already cleared.
							isRunning = false;
							runIfNeeded(); 			
							return;
						}
					}
					
					if (decodePacket)
						decodePacket(audioPacket, decoderNextFrame);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.endsWith(1515 / 223, "") + e.toString());
			}
		}
	}
	
	/**
	 * Only Speex (codec id 11) packets are checked; every other codec is treated as valid.
	 */
	private final boolean isPacketValid(int codecId, byte[] data, int offset, int size, long absTimecode)
	{
		boolean result = true;
		
		switch (codecId)
		{
			case 11:
				result = SpeexUtils.validatePacket(data, offset, size);
				break;
		}
		
		return result;
	}
	
	/**
	 * Handles one queued packet: pass-through fan-out, codec info detection, one-time decoder and
	 * encoder setup, first-frame decode, then frame decode into slot decoderNextFrame. Each native
	 * failure logs and returns, so the packet is dropped and later packets retry the steps still
	 * pending.
	 */
	private final void decodePacket(AMFPacket audioPacket, long decoderNextFrame)
	{
		try
		{
			long nativeResult = 0L;
			
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
			
			boolean decodeAndEncodePacket = true;
			
			// Only FLV audio packets (type 8) are processed; a null packet or any other type is
			// ignored.
			if (audioPacket != null && audioPacket.getType() == 8)
			{
				// handle pass through encoders...
				if (sessionAudio.getPassThroughCount() > 0)
				{
					// Pass the packet to all AudioEncoder workers that are marked as pass through. 
					int nonPassThroughEncoderCount = 0;
					// Each pass-through encoder gets the original packet. When no non-pass-through
					// encoder is left, the frame is marked sent and fully encoded right away,
					// because no decode will follow.
					for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
					{
						if (audioEncoder.isPassThrough())
							audioEncoder.addPassThroughPacket(audioPacket);
						else
							nonPassThroughEncoderCount++;
					}				
				
					// if there are no non-pass through encoders don't decode
					if (nonPassThroughEncoderCount == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
						
						decodeAndEncodePacket = false;
					}
				}
				
				// convert the audio packet to a frame
				boolean codecConfig = FLVUtils.isAudioCodecConfig(audioPacket);

				byte[] srcAudioData = audioPacket.getData();
				int audioPacketSize = audioPacket.getSize();

				// if there is data send it to the decoder 
				if (audioPacketSize > 2)
				{
					long timecode = audioPacket.getAbsTimecode();

					int audioCodecId = FLVUtils.getAudioCodec(srcAudioData[0]);

					int audioPrefixSize = 1;
					if (audioCodecId == 10)
						audioPrefixSize = 2;

					// determine the codec config record for this session
					MediaCodecInfoAudio codecInfo = null;
					boolean codecInfoReady = false;

					if (codecConfig)
					{
						// Only AAC config packets build codec info here. Any codec-config packet
						// still sets codecInfoReady, which lets setup go ahead.
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(srcAudioData, audioPrefixSize);
							if (aacFrame != null)
							{
								// Keeps the raw config bytes after the FLV prefix, for example 2
								// bytes of a 4-byte packet, as the stored codec config.
								byte[] codecConfigBuffer = new byte[audioPacket.getSize() - audioPrefixSize];
								System.arraycopy(srcAudioData, audioPrefixSize, codecConfigBuffer, 0, codecConfigBuffer.length);						
								
								// create and store the codec info object
								codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(10);

								codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfo.setAudioChannels(aacFrame.getChannels());
								codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfo.setCodecConfig(codecConfigBuffer);

								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							}
						}

						codecInfoReady = true;
					}
					else if (decoderSetupPending || encoderSetupPending)
					{
						// Without a config packet, codec info is read from the first media frame,
						// but only while a setup is still pending, so later frames are not parsed
						// again.
						switch (audioCodecId)
						{
							case 2:
							{
								// The 4-byte MP3 frame header is read starting at offset 1, after
								// the FLV header byte, so at least 5 bytes are needed; a header
								// that does not sync leaves codec info not ready.
								if (audioPacket.getSize() < 5)
									break;

								byte[] mp3HeaderBuffer = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(audioPacket.getData(), 1, mp3HeaderBuffer, 0, 4);
								
								int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBuffer, mp3HeaderData);
								if (mp3Header == 0)
									break;

								MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
								int channels = 2;
								// MP3 channel mode 3 is single channel, so mono; modes 0 to 2 are
								// stereo variants and give 2 channels.
								switch (mp3HeaderData.h_mode)
								{
									case 0:
									case 1:
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}

								// create and store the codec info object
								codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(2);

								codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfo.setAudioChannels(channels);
								codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

								// The MP3 layer and sample rate saved here are read later by
								// createDecoder for its layer 3 sample rate check.
								decoderImplementation = mp3HeaderData.h_layer;
								mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);

								codecInfoReady = true;

								break;
							}
							case 1:
							{
								// Needs at least 9 bytes before the AC3 frame parser is tried; a
								// null parse result leaves codec info not ready until a later
								// frame.
								if (audioPacket.getSize() < 9)
									break;

								byte[] srcAC3Data = audioPacket.getData();
																	
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(srcAC3Data, audioPrefixSize, audioPacket.getSize() - audioPrefixSize);
								if (ac3Frame == null)
									break;

								// create and store the codec info object                        
								codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(1);

								codecInfo.setAudioObjectType(0);

								codecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								codecInfo.setAudioChannels(ac3Frame.getChannels());
								codecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								codecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);

								codecInfoReady = true;

								break;
							}
							case 7:
							case 8:
							{
								// need to handle the sample rate for RTP streams
								int sampleRate = 8000;
								int channels = 1;
								
								String streamName = liveStreamTranscoder.getStreamName();
								if (streamName != null)
								{
									IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
									if (stream != null)
									{
										RTPStream rtpStream = stream.getRTPStream();
										if (rtpStream != null)
										{
											RTPTrack track = rtpStream.getAudioTrack();
											if (track != null)
											{
												sampleRate = track.getTimescale();
											}
										}
									}
								}
								
								// create and store the codec info object
								codecInfo = new MediaCodecInfoAudio();

								codecInfo.setCodecId(audioCodecId);
								codecInfo.setAudioObjectType(0);
								codecInfo.setAudioSamplesPerFrame(1024);
								codecInfo.setAudioChannels(channels);
								codecInfo.setAudioSampleFrequency(sampleRate);

								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);

								codecInfoReady = true;

								break;
							}
							case 11:
							{
								// create and store the codec info object
								codecInfo = new MediaCodecInfoAudio();

								codecInfo.setCodecId(audioCodecId);
								// Speex is assumed to be fixed 16000 Hz mono with 320 samples per
								// frame; nothing in the packet is parsed.
								codecInfo.setAudioObjectType(1);
								codecInfo.setAudioSamplesPerFrame(320);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);

								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);

								codecInfoReady = true;

								break;
							}
						}

					}

					if (decodeAndEncodePacket)
					{
					
						// if we know the codec info then create and initialize any codecs
						if (codecInfoReady)
						{
							// create and initialize the audio decoder
							if (decoderSetupPending)
							{
								// The decoder is created only if some encoder exists.
								// decoderSetupPending is cleared either way, unless the codec
								// config decode fails; in that case it returns first, so setup is
								// tried again on the next packet.
								if (sessionAudio.getEncoderCount() > 0)
								{	
									createDecoder(audioCodecId);
									
									if (codecConfig)
									{
										nativeResult = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, srcAudioData, audioPrefixSize, audioPacketSize - audioPrefixSize);
										doNativeLogging();
										
										if (nativeResult != 0L)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(29 * 21,"") + nativeResult);
											return;
										}
									}
								}
								decoderSetupPending = false;
							}

							if (encoderSetupPending)
							{
								for (TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoders)
								{
									 // Encoder setup happens once here; each encoder is
									 // initialized later with the decoded channel count and sample
									 // rate after the first frame.
									 audioEncoderWorker.setupEncoder();
								}
								
								encoderSetupPending = false;
							}
						}

						long firstFrameDecoded = 0L;
						
						// decode current frame
						if (!codecConfig && !decoderSetupPending && !encoderSetupPending && decoderEnabled && sessionAudio.getEncoderCount() > 0)
						{
							firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							doNativeLogging();
	
							// Until the decoder reports a first decoded frame, each packet is
							// offered as a first frame. The decoder's output sample rate and
							// channel count are known only after this succeeds.
							if (firstFrameDecoded == 0L)
							{
								nativeResult = 0L;
								if (audioCodecId == 7 || audioCodecId == 8)
								{
									// need to handle the sample rate for RTP streams
									int sampleRate = 8000;
									int channels = 1;
									
									String streamName = liveStreamTranscoder.getStreamName();
									if (streamName != null)
									{
										IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack track = rtpStream.getAudioTrack();
												if (track != null)
												{
													sampleRate = track.getTimescale();
												}
											}
										}
									}
									
									// extra data: 1 byte version, 4 bytes sample rate, 4 bytes channel count
									byte[] g711Extra = new byte[9];
									int extraOffset = 0;
									g711Extra[extraOffset++] = 1;
									BufferUtils.intToByteArray(sampleRate, g711Extra, extraOffset, 4);
									extraOffset += 4;
									BufferUtils.intToByteArray(channels, g711Extra, extraOffset, 4);
									
									nativeResult = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, g711Extra, 0L, g711Extra.length);
								}
								else
									nativeResult = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, srcAudioData, audioPrefixSize, audioPacketSize - audioPrefixSize);
								doNativeLogging();
								
								if (nativeResult != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(17 * 37,"") + nativeResult);
									return;
								}
	
								firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
	
								// If the first frame still has not decoded, this packet yields no
								// output and the next packet tries again.
								if (firstFrameDecoded == 0L)
									return;
	
								// we need to inform the decoder of the audio parameters for buffer creation...
								TranscoderLongByReference pInSampleRate = new TranscoderLongByReference();
								nativeSession.audioDecoderGetSampleRate(nativeObj, pInSampleRate);
								doNativeLogging();
								
								int inSampleRate = (int)pInSampleRate.value;
	
								TranscoderLongByReference pInChannels = new TranscoderLongByReference();
								nativeSession.audioDecoderGetChannels(nativeObj, pInChannels);
								doNativeLogging();
								
								int inChannels = (int)pInChannels.value;
								
								// initialize the audio encoder
								for (TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoders)
								{
									 audioEncoderWorker.initializeEncoder(inChannels, inSampleRate);
								}
							
								// Encoders are initialized and decoder buffers allocated only
								// after the real input rate and channels are known; both depend on
								// these values.
								allocateDecoderBuffers(audioCodecId, inChannels, inSampleRate);

								sessionAudio.setDecoderAudioInfo(inChannels, inSampleRate);
							}
							
							// decode the next audio frame
							if (firstFrameDecoded != 0L)
							{
								// send audio to decoder
								nativeResult = 0L;
								
								if (isPacketValid(audioCodecId, srcAudioData, audioPrefixSize, audioPacketSize - audioPrefixSize, timecode))
								{
									// The frame goes into ring slot decoderNextFrame modulo
									// decoderTotalFrames; for example, with 8 total frames, frame
									// 13 goes into slot 5.
									nativeResult = nativeSession.audioDecoderDecodeFrame(nativeObj, srcAudioData, audioPrefixSize, audioPacketSize - audioPrefixSize, timecode, (decoderNextFrame % decoderTotalFrames));
								}
								else
								{
									// Logs the 1st, 251st, 501st and so on skipped packet. The
									// packet is not sent to the decoder, but nativeResult stays 0,
									// so the slot is still counted as sent below.
									if (skippedFrameCount % 250 == 0)
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(55 + 98,"") + liveStreamTranscoder.getContextStr() + "" + FLVUtils.audioCodecToString(audioCodecId) + JSON.concat("", 22+46) + (skippedFrameCount + 1));
									skippedFrameCount++;
								}
								
								doNativeLogging();
	
								if (nativeResult != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(8 + 112,"") + nativeResult);
									return;
								}
								
								// Each non-pass-through encoder gets its own frame record for this
								// slot. The session counter is given the number of encoders that
								// must mark this frame done.
								synchronized (lock)
								{
									sessionAudio.incDecoderSentFrames();
								
									// add encoder frames to be processed
									int addedEncoderFrames = 0;
									for (TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoders)
									{
										if (audioEncoderWorker.isPassThrough())
											continue;
										
										addedEncoderFrames++;
										TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
										decodedFrame.decoderNextFrame = decoderNextFrame;
										audioEncoderWorker.addEncoderFrame(decodedFrame);
									}
									
									if (addedEncoderFrames > 0)
										sessionAudio.addEncoderFrameCounter(decoderNextFrame, addedEncoderFrames);
								}
							}
						}
					}
				}
			}
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(31 - 35,"") + e.toString());
			e.printStackTrace();
		}
	}		
	
}
