/*
 * Turns an MP4 (QuickTime atom) H.264/audio file into HLS-style transport chunks. indexFile reads
 * settings once, then, under the shared base-class lock, records track bitrates, codec info and
 * duration, and splits the file into index items. It cuts at video key frames, or into
 * fixed-length audio-only items when there are no key frames. fillChunk later reads one item's
 * packets through the base class and hands them to a lazily built chunker configured from the
 * loaded fields, so loadProperties must run before the first fillChunk. When captions are enabled,
 * indexFile picks one WebVTT or CEA-608 provider, and insertCaptions writes CEA-608 commands into
 * video SEI messages.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Per-file reader for the Cupertino streamer: index building and chunk filling share the
 * base-class cursor and container, so both hold lock while using them.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino {
	
	private static final Class<MediaReaderH264Cupertino> loggerClass = MediaReaderH264Cupertino.class;
	private static final Object warningArgument = JSON.concat("", 59 - -52);

	/**
	 * Milliseconds of early cut allowed: a video chunk closes at the first key frame at least
	 * chunkDurationTarget minus this after its start, so with the defaults at 9500 ms or later.
	 */
	private int chunkDurationSlack = 500;
	/**
	 * Target chunk length in milliseconds. It is used for key-frame cutting, as the fixed length
	 * of audio-only chunks, and is copied into each chunk passed to the base fillChunk.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * Milliseconds within which a key frame after the requested play start is close enough to
	 * start there instead of backing up to the previous key frame.
	 */
	private int playStartTolerance = 500;
	private int audioGroupCount = 3;
	/**
	 * Built on first use by getChunker and reused for every later chunk of this reader.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * Cleared after the first loadProperties call even when no application context exists, so
	 * settings are read at most once and defaults then stay.
	 */
	private boolean propertiesPending = true;
	private boolean enableTimecodeLogging = true;
	private boolean enableAudioLogging = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;

	protected String captionsDelegateClass = JSON.concat("", 165 / 34);
	/**
	 * Upper bound on CEA-608 commands written into one frame's SEI. The count is ORed into a byte
	 * whose top two bits are flags, and the cc_count field of that byte is five bits wide, so 31
	 * is the largest count it holds.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Key of the provider chosen in initTimedTextDelegates; insertCaptions passes it back to that
	 * provider when asking for caption data.
	 */
	private String captionLanguageID = null;
	
	private ITimedTextProviderCEA608 cea608Provider = null;
	private String captionsTrackName = null;
	private ITimedTextProviderWebVTT webVTTProvider = null;
	/**
	 * When set, existing CEA-608 captions are removed from every video frame's SEI even if no new
	 * captions arrive for the chunk.
	 */
	private boolean stripExistingCEA608 = false;
	private boolean useWebVTTCaptions = false;
	
	/**
	 * Transport stream PIDs handed to the chunker; they can be overridden only from the
	 * application properties.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;

	@Override
	public void open(String mediaPath, String mediaName) {
		// Cursor type 0 is selected before the base class opens the file.
		setCursorType(0);
		super.open(mediaPath, mediaName);
	}

	/**
	 * Each setting is looked up under several keys in sequence, each lookup passing the current
	 * value as its default. A later key that is present therefore overrides an earlier one, and a
	 * setting absent everywhere keeps its field initializer. Application properties are mixed with
	 * HTTP streamer properties, and the caption settings with timed-text properties.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex cdnIndex) {
		if (propertiesPending) {
			IHTTPStreamerApplicationContext appCtx = cdnIndex.getApplicationContext();
			if (appCtx != null) {
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer) {
					// Only the Cupertino streamer context carries these two flags; with any other
					// context they keep their defaults.
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
				}
				
				WMSProperties props = appCtx.getProperties();
				WMSProperties httpStreamerProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				WMSProperties timedTextProps = appCtx.getAppInstance().getTimedTextProperties();
				
				chunkDurationSlack = props.getPropertyInt(Base64.endsWith(4 - -4, ""), chunkDurationSlack);
				chunkDurationSlack = httpStreamerProps.getPropertyInt(Base64.endsWith(66 + 57, ""), chunkDurationSlack);
				chunkDurationSlack = props.getPropertyInt(JSON.concat("", 764 / 180), chunkDurationSlack);
				chunkDurationSlack = httpStreamerProps.getPropertyInt(Base64.endsWith(-39 - 19, ""), chunkDurationSlack);

				playStartTolerance = props.getPropertyInt(Base64.endsWith(33 * 35, ""), playStartTolerance);
				playStartTolerance = httpStreamerProps.getPropertyInt(JSON.concat("", 118 / 32), playStartTolerance);

				chunkDurationTarget = props.getPropertyInt(Base64.endsWith(111 + 81, ""), chunkDurationTarget);
				chunkDurationTarget = httpStreamerProps.getPropertyInt(Base64.endsWith(12 - 46, ""), chunkDurationTarget);
				chunkDurationTarget = props.getPropertyInt(JSON.concat("", -51 - -12), chunkDurationTarget);
				chunkDurationTarget = httpStreamerProps.getPropertyInt(Base64.endsWith(1219 / 189, ""), chunkDurationTarget);

				audioGroupCount = props.getPropertyInt(Base64.endsWith(1 - -8, ""), audioGroupCount);
				audioGroupCount = httpStreamerProps.getPropertyInt(JSON.concat("", -49 + 108), audioGroupCount);
				audioGroupCount = props.getPropertyInt(JSON.concat("", 54 - 14), audioGroupCount);
				audioGroupCount = httpStreamerProps.getPropertyInt(JSON.concat("", 82 + 125), audioGroupCount);

				forceH264BaselineProfile = props.getPropertyBoolean(JSON.concat("", 93 + 6), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(JSON.concat("", 922 / 135), forceH264BaselineProfile);
				forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.endsWith(25 * 19, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.endsWith(239 / 57, ""), forceH264BaselineProfile);

				// These debug and file-read fields belong to the base class; loading them here
				// makes the base reads obey the same property sources.
				debugAACTimecodes = props.getPropertyBoolean(JSON.concat("", 519 / 86), debugAACTimecodes);
				debugAACTimecodes = httpStreamerProps.getPropertyBoolean(Base64.endsWith(33 * 59, ""), debugAACTimecodes);

				debugMP3Timecodes = props.getPropertyBoolean(Base64.endsWith(53 + 107, ""), debugMP3Timecodes);
				debugMP3Timecodes = httpStreamerProps.getPropertyBoolean(JSON.concat("", 37 - 15), debugMP3Timecodes);

				optimizeFileReads = props.getPropertyBoolean(Base64.endsWith(106 - 61, ""), optimizeFileReads);
				optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.concat("", -63 - -61), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(JSON.concat("", 15 * 63), optimizeFileReads);
				optimizeFileReads = httpStreamerProps.getPropertyBoolean(Base64.endsWith(978 / 182, ""), optimizeFileReads);

				optimizeFileReadsBufferSize = props.getPropertyInt(Base64.endsWith(29 * 25, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(JSON.concat("", 37 * 3), optimizeFileReadsBufferSize);
				
				// Forcing every stream to mode 1 is read only from the application properties.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.concat("", 272 / 52), packetizeAllStreamsAsTS);
				
				captionsEnabled = props.getPropertyBoolean(JSON.concat("", 260 / 85), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.concat("", 27 * 25), captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(Base64.endsWith(113 + 24, ""), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.endsWith(8 + 18, ""), captionsEnabled);

				captionsDelegateClass = props.getPropertyStr(JSON.concat("", 32 - -9), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(JSON.concat("", 182 / 31), captionsDelegateClass);

				stripExistingCEA608 = props.getPropertyBoolean(Base64.endsWith(39 * 39, ""), stripExistingCEA608);
				stripExistingCEA608 = timedTextProps.getPropertyBoolean(JSON.concat("", 60 + 36), stripExistingCEA608);
				
				useWebVTTCaptions = props.getPropertyBoolean(Base64.endsWith(3 * 3, ""), useWebVTTCaptions);
				useWebVTTCaptions = timedTextProps.getPropertyBoolean(Base64.endsWith(-45 - -44, ""), useWebVTTCaptions);
				
				addTSOffset = props.getPropertyBoolean(Base64.endsWith(-21 - -37, ""), addTSOffset);
				
				captionMaxCommandsPerFrame = timedTextProps.getPropertyInt(Base64.endsWith(556 / 121, ""), captionMaxCommandsPerFrame);

				// The three PID values have no HTTP streamer fallback, unlike most settings above.
				videoPID = props.getPropertyInt(Base64.endsWith(46 + 104, ""), videoPID);
				audioPID = props.getPropertyInt(JSON.concat("", 1452 / 215), audioPID);
				dataPID = props.getPropertyInt(Base64.endsWith(13 * 49, ""), dataPID);
			}
			propertiesPending = false;
		}
	}
	
	/**
	 * Runs its body only when captions are enabled and no delegate exists yet, so repeated
	 * indexing reuses the first delegate. If the factory returns null, it logs a warning and
	 * leaves both providers null, which makes insertCaptions a no-op. indexTimedText must run
	 * before determineCaptionLanguages asks for providers.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest) {
		
		if(captionsEnabled && captionsDelegate == null) {
			Map<String, IVODTimedTextProvider> providers = null;
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(
					this,
					new TimedTextMediaReaderContext(
							this,
							randomAccessReaderClass,
							appInstance, 
							basePath,
							mediaName,
							mediaExtension,
							stream,
							captionRequest),
							captionsDelegateClass);
			if (captionsDelegate != null) {
				captionsDelegate.indexTimedText();
			} else {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 59 * 23), warningArgument, captionsDelegateClass));
				return ;
			}
			
			// use a WebVTT or a CEA-608 provider
			Class<?> providerClass = ITimedTextProviderWebVTT.class;
			// The useWebVTTCaptions property decides which provider interface is accepted; the
			// other provider field stays null.
			if (!useWebVTTCaptions)
				providerClass = ITimedTextProviderCEA608.class;
			
			providers = captionsDelegate.determineCaptionLanguages(captionRequest, providerClass);
			
			// grab the first provider of the wanted type
			IVODTimedTextProvider provider = null;
			// Providers are tried in the map's iteration order, and the first that implements the
			// wanted interface is kept together with its key. If none match, no provider is set
			// and captions are skipped.
			if (providers != null && !providers.isEmpty()) {
				Iterator<String> it = providers.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					IVODTimedTextProvider p = providers.get(key);
					if (providerClass.isInstance(p)) {
						provider = p;
						captionLanguageID = key; 
						break;
					}
				}
			}
			if (provider != null) {
				if (useWebVTTCaptions) {
					webVTTProvider = (ITimedTextProviderWebVTT)provider;
				} else {
					cea608Provider = (ITimedTextProviderCEA608)provider;
				}
			}
		}
	}
	
	public String getCaptionLanguageID() {
		return captionLanguageID;
	}
	
	/**
	 * Loads settings, then under lock records audio/video bitrate and codec info, sets the index
	 * duration in seconds, and adds index items numbered from 0. Any exception is logged and not
	 * rethrown, so items added before it remain in the index. Caption setup runs afterwards,
	 * outside the lock.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex cdnIndex) {
		loadProperties(cdnIndex);
		
		synchronized (lock) {
			try {
				cdnIndex.setAudioCodec(audioCodec);
				
				QTAtommoov moovAtom = container.getMoovAtom();
				
				long durationAudio = 0;
				double durationAudioSec = 0; 
				long durationVideo = 0;
				double durationVideoSec = 0; 
				
				QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				if (audioTrak != null) {
					long timeScale = audioTrak.getMdiaAtom().getTimescale();
					durationAudio = audioTrak.getMdiaAtom().getDuration();
					// Track duration in seconds is media duration over timescale: 2,646,000 units
					// at 44,100 per second gives 60 s. The bitrate is then bytes times 8 over
					// seconds, so 1,200,000 bytes gives 160,000 bits per second.
					double trackDurationSec = (double) durationAudio / (double) timeScale;
					long totalSize = cursor.audioGetTotalTrackSize();	
					int ldRate = 0;
					if (trackDurationSec >= 0) {
						// calculate as bits per second 
						ldRate = (int) Math.round((totalSize * 8) / (double) trackDurationSec);
						cdnIndex.setAudioBitrate(ldRate);
						durationAudioSec = trackDurationSec;
					}
					
					// Whether the track carries PlayReady sample info is stored in a base-class
					// field.
					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();

					QTAtomstbl stbl = null;
					if (audioTrak == null)
						stbl = null;
					else
						stbl = audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if (stbl != null) {
						MediaCodecInfoAudio mcia = cdnIndex.getCodecInfoAudio();
						extractCodecInfoAudio(audioTrak, mcia);
						String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(mcia, 1);
						// Two log messages are used depending on whether the audio exceeds two
						// channels or 48,000 Hz; both carry the stream context, codecs string,
						// codec name and full codec info.
						if (mcia.getAudioChannels() > 2 || mcia.getAudioSampleFrequency() > 48000) {
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									Base64.endsWith(57 * 3, "") +
									stream.getContextStr() + Base64.endsWith(21 * 17, "") +
									codecsStr + Base64.endsWith(35 * 39, "") +
									FLVUtils.audioCodecToString(mcia.getCodecId()) +
									Base64.endsWith(21 + 114, "") +
									mcia.toString()
									);
						}
						else {
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									JSON.concat("", 41 * 41) +
									stream.getContextStr() + Base64.endsWith(45 * 55, "") +
									codecsStr + JSON.concat("", 112 + 53) +
									FLVUtils.audioCodecToString(mcia.getCodecId()) +
									JSON.concat("", 451 / 127) +
									mcia.toString()
									);
						}
					}
				}
				
				QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
				if (videoTrak != null) {
					long timeScale = videoTrak.getMdiaAtom().getTimescale();
					durationVideo = videoTrak.getMdiaAtom().getDuration();
					double trackDurationSec = (double) durationVideo / (double) timeScale;
					long totalSize = cursor.videoGetTotalTrackSize();	
					int ldRate = 0;
					if (trackDurationSec >= 0) {
						// calculate as bits per second 
						ldRate = (int) Math.round((totalSize * 8) / (double) trackDurationSec);
						cdnIndex.setVideoBitrate(ldRate);
						durationVideoSec = trackDurationSec;
					}
					
					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();

					QTAtomstbl stbl = null;
					if (videoTrak == null)
						stbl = null;
					else
						stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if (stbl != null) {
						// Video codec info is filled and logged only when the sample table holds
						// AVC configuration data.
						if (stbl.getAVCCData() != null) {
							MediaCodecInfoVideo mciv = cdnIndex.getCodecInfoVideo();
							extractCodecInfoVideo(videoTrak, mciv);
							String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mciv, 1);
							// The message is chosen by whether profile_idc exceeds 77 (Main) or
							// level_idc exceeds 31 (level 3.1).
							if (mciv.getVideoProfile() > 0x4D || mciv.getVideoLevel() > 0x1F) {
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
										JSON.concat("", 13 + 97) +
										stream.getContextStr() + JSON.concat("", 12 - 52) +
										codecsStr + JSON.concat("", 17 * 9) +
										mciv.toString()
										);
							}
							else {
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
										JSON.concat("", 212 / 40) +
										stream.getContextStr() + Base64.endsWith(40 - 21, "") +
										codecsStr + Base64.endsWith(-58 - -44, "") +
										mciv.toString()
										);
							}
						}
					}
				}
				
				// The index duration is the longer of the two tracks, in seconds; a missing track
				// contributes 0.
				cdnIndex.setDuration(Math.max(durationAudioSec, durationVideoSec));

				// requested play range
				long playStart = cdnIndex.getPlayStart();
				long playDuration = cdnIndex.getPlayDuration();

				// during index process calculate each chunk
				
				// get video key frame count
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				
				long timecode = 0;
				int indexItemID = 0;
				if (keyFrameCount > 0) {
					
					// Start and StartTimecode hold the first key-frame sample and its millisecond
					// time for the chunk being built; they stay 0 when no play start is requested.
					long Start = 0;
					long StartTimecode = 0;
					
					// last key frame before the play start
					long prevStart = 0;
					long prevStartTimecode = 0;
					
					boolean startFound = false;
					
					// use video to initiate chunks
					boolean completeChunks = true;
					
					int k = 0;
					
					while (k < keyFrameCount) {
						
						long sampleIDVideo = cursor.getVideoKeyFrameSample(k);

						if (sampleIDVideo >= 0) {
							timecode = cursor.videoSampleToTimecode(sampleIDVideo);
							long timeMS = cursor.videoTimecodeToTimeMillis(timecode);
							
							// Key frames before playStart are remembered and skipped. At the first
							// one not before it, the chunk starts there if it is within
							// playStartTolerance, otherwise at the last earlier key frame. Example
							// with playStart 12000: key frames at 10000 and 12300 start at 12300;
							// key frames at 10000 and 14000 start at 10000.
							if (!startFound && playStart > 0) {
								if (timeMS < playStart) {
									prevStartTimecode = timeMS;
									prevStart = sampleIDVideo;
									k++;
									continue;
								}
								else if (Math.abs(timeMS - playStart) < playStartTolerance) {
									StartTimecode = timeMS;
									Start = sampleIDVideo;
									
								}
								else {
									StartTimecode = prevStartTimecode;
									Start = prevStart;
								}
							}
							
							// after initial startTime has been found this flag will be set
							startFound = true;
							
							// Once a key frame reaches the end of the requested range, one last
							// item runs to that end, capped at the file duration in milliseconds.
							// It is marked with last sample -2, and the trailing item below is
							// suppressed.
							if (playDuration > 0 && timeMS >= playStart + playDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 chunkIndexItem = new HTTPStreamerCupertinoIndexItemH264();
								chunkIndexItem.setIndex(indexItemID);
								indexItemID++;
								chunkIndexItem.setStartTimecode(StartTimecode);
								chunkIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								chunkIndexItem.setStartVideoSample(Start);
								chunkIndexItem.setLastVideoSample(-2);
								
								cdnIndex.addIndexItem(chunkIndexItem);
								
								completeChunks = false;
								break;
							}
							
							// Cuts at this key frame, which also opens the next chunk. With target
							// 10000 and slack 500, key frames at 0, 4000, 8000 and 9600 give an
							// item from 0 to 9600, and the next chunk starts at sample 9600's
							// frame.
							if (timeMS - StartTimecode >= (chunkDurationTarget - chunkDurationSlack)) {
								HTTPStreamerCupertinoIndexItemH264 chunkIndexItem = new HTTPStreamerCupertinoIndexItemH264();
								chunkIndexItem.setIndex(indexItemID);
								indexItemID++;
								chunkIndexItem.setStartTimecode(StartTimecode);
								chunkIndexItem.setStopTimecode(timeMS);
								chunkIndexItem.setStartVideoSample(Start);
								chunkIndexItem.setLastVideoSample(sampleIDVideo);
								
								cdnIndex.addIndexItem(chunkIndexItem);

								StartTimecode = timeMS;
								Start = sampleIDVideo;
							}
						}
						
						k++;
						
						
					}
					
					// The remainder after the last cut becomes a final item ending at the file
					// duration or at the range end, with last sample -1.
					if (completeChunks == true && keyFrameCount > 0) {
						HTTPStreamerCupertinoIndexItemH264 chunkIndexItem = new HTTPStreamerCupertinoIndexItemH264();
						chunkIndexItem.setIndex(indexItemID);
						indexItemID++;
						chunkIndexItem.setStartTimecode(StartTimecode);
						if (playDuration > 0)
							chunkIndexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							chunkIndexItem.setStopTimecode(duration);
						chunkIndexItem.setStartVideoSample(Start);
						chunkIndexItem.setLastVideoSample(-1);
						
						cdnIndex.addIndexItem(chunkIndexItem);
					}
				}
				else {
					// Without key frames, the stream mode comes from the audio codec: 1 gives 4, 2
					// gives 2, and 10 or any other value gives 3. packetizeAllStreamsAsTS
					// overrides all of these with 1.
					int mode = 3;
					switch (audioCodec)
					{
					case 1:
						mode = 4;
						break;
					case 2:
						mode = 2;
						break;
					case 10:
						mode = 3;
						break;
					}
					
					if (packetizeAllStreamsAsTS)
						mode = 1;
					
					cdnIndex.setStreamMode(mode);
					
					// Fixed-length items cover the play range. A 25000 ms file with no range gives
					// 0–10000, 10000–20000 and 20000–25000. playStart 3000 with duration 12000
					// caps the end at 15000, giving 3000–13000 and 13000–15000. A zero duration
					// produces no items.
					long start = 0;
					
					if (playStart > 0)
						start = playStart;
					
					// use specified chunk duration
					long streamDuration = duration; 
					int indexItemId = 0;
					
					if (playDuration > 0)
						streamDuration = Math.min(duration, playStart + playDuration); 
					
					do {
						long chunkDuration = chunkDurationTarget;
						
						if (start + chunkDuration > streamDuration) {
							chunkDuration = streamDuration - start;
						}
						if (chunkDuration <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 chunkIndexItem = new HTTPStreamerCupertinoIndexItemH264();
						chunkIndexItem.setIndex(indexItemId);
						indexItemId++;
						chunkIndexItem.setStartTimecode(start);
						chunkIndexItem.setStopTimecode(start + chunkDuration);
						// Negative video samples mark audio-only items; fillChunk checks this to
						// take its audio-only path.
						chunkIndexItem.setStartVideoSample(-1);
						chunkIndexItem.setLastVideoSample(-1);
						
						cdnIndex.addIndexItem(chunkIndexItem);
						
						start += chunkDuration; 			
						
					} while (start < streamDuration);
				}
				
				// save source file information in the session
				IHTTPStreamerSession httpSession = cdnIndex.getHttpStreamerSession();
				if (httpSession != null) {
					// File size and duration in seconds are stored in the session under the stream
					// name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cdnIndex.getStreamName(), length, (double) duration / 1000.);
					httpSession.putFileInfo(cdnIndex.getStreamName(), fileInfo);
				}
				
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(
						Base64.endsWith(351 / 73, "") +
						e.toString()
						);
			}
		}
		
		// The caption request is stored in the base-class field before the delegates are built
		// from it. Only the WebVTT provider is handed to the index; a CEA-608 provider stays here
		// for insertCaptions.
		if(captionsEnabled) {
			captionRequest = cdnIndex.getCaptionRequest();
			initTimedTextDelegates(cdnIndex.getCaptionRequest());
			if (useWebVTTCaptions) {
				cdnIndex.setWebVTTCaptionProvider(webVTTProvider);
			}
		}
	}

	/**
	 * Settings are copied into the chunker only at creation, so changing onChunkStartResetCounter
	 * or other fields after the first chunk does not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker() {
		if (chunker == null) {
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS); 
			chunker.setAddTSOffset(addTSOffset);
			
			chunker.setVideoPID(videoPID);
			chunker.setAudioPID(audioPID);
			chunker.setDataPID(dataPID);
			
			if (forceH264BaselineProfile) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
						JSON.concat("", 375 / 65) +
						appInstance.getContextStr() + "" + mediaName +
						JSON.concat("", 31 * 23)
						);
			}
		}
		return chunker;
	}

	/**
	 * Builds a base-class chunk from the index item's time span and video sample bounds, and lets
	 * the base fillChunk read its packets. Each packet is wrapped with its alternate timecode, and
	 * the list goes to the chunker together with the caller's ID3 frames and encryptor. Errors are
	 * logged and swallowed, so chunk may be left partly filled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex cdnIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, 
			boolean skipVideo, long bitrate, ID3Frames audioFrame, ID3Frames videoID3Frame, ICupertinoEncryptor encryptor, boolean isHLSENcPartialEncryption) {
		
		synchronized (lock) {
			try {
				LiveStreamPacketizerCupertinoChunker packetizer = getChunker();
				
				IHTTPStreamerSession session = cdnIndex.getHttpStreamerSession();
				
				MediaReaderH264Chunk mp4chunk = new MediaReaderH264Chunk();
				
				mp4chunk.timecodeStart = indexItem.getStartTimecode();
				mp4chunk.timecodeDuration = indexItem.getStopTimecode() - mp4chunk.timecodeStart;

				mp4chunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				mp4chunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();

				if(skipVideo)
					mp4chunk.includeVideo = false;
				
				mp4chunk.chunkDurationTarget = chunkDurationTarget;
				mp4chunk.bitrate = (int) bitrate;

				fillChunk(session, mp4chunk);
				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				
				for (MediaReaderH264Packet pkt : mp4chunk.packets) {
					packetList.add(new CupertinoPacketHolder(pkt.getPacket(), pkt.getTimecodeAlt()));
				}
				chunk.setStartTimecode(mp4chunk.timecodeStart);
				chunk.setDuration(mp4chunk.timecodeDuration);
				// Audio-only path: taken when video is skipped or the item has no start video
				// sample (items from the fixed-length branch). It uses the same codec-to-mode
				// mapping as indexFile and passes -1 in place of the video codec.
				if (skipVideo || mp4chunk.sampleVideoStart < 0) {
					int mode = 3;
					switch (audioCodec)
					{
					case 1:
						mode = 4;
						break;
					case 2:
						mode = 2;
						break;
					case 10:
						mode = 3;
						break;
					}
					
					if (packetizeAllStreamsAsTS)
						mode = 1;
					
					chunk.setStreamMode(mode);

					packetizer.fillChunk(appCtx, cdnIndex, indexItem, skipVideo, chunk, packetList, -1, audioCodec, audioFrame, videoID3Frame, encryptor, isHLSENcPartialEncryption);
				}
				else {
					
					packetizer.fillChunk(appCtx, cdnIndex, indexItem, skipVideo, chunk, packetList, videoCodec, audioCodec, audioFrame, videoID3Frame, encryptor, isHLSENcPartialEncryption);
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.endsWith(63 * 41, "")+e.toString());
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect only if set before getChunker first builds the chunker.
	 */
	public void setOnChunkStartResetCounter(boolean value) {
		onChunkStartResetCounter = value;
	}

	/**
	 * Fetches the CEA-608 captions for the chunk's time span, moves the last one early enough to
	 * fit, and walks the packets in order. Each caption-capable H.264 frame carries up to
	 * captionMaxCommandsPerFrame commands of the current caption. A caption becomes current at the
	 * first such frame whose absolute timecode reaches its key, and only one caption is in
	 * progress at a time.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk) {
		// nothing to do without a caption delegate
		if (captionsDelegate == null)
			return;
		
		// nothing to do without a CEA-608 provider
		if (cea608Provider == null)
			return;
		
		long startTime = chunk.timecodeStart;
		long stopTime = chunk.timecodeStart + chunk.timecodeDuration;
		// extract captions
		TreeMap<Long, TimedTextCEA608> capTreeMap = new TreeMap<Long, TimedTextCEA608>();
		TimedTextCEA608Set cea608Set = cea608Provider.getCEA608Data(captionLanguageID, startTime, stopTime);
		// copy captions into our working tree
		if (cea608Set != null) {
			capTreeMap.putAll(cea608Set.getCEA608TimedText());
		}
		// no need to process the packets - just return
		if (stripExistingCEA608 == false && capTreeMap.isEmpty())
			return;

		alignCaptionsToPackets(packets, captionMaxCommandsPerFrame, capTreeMap);

		TimedTextCEA608 timedText = null;
		
		int commandsSentCount = 0;
		
		for (MediaReaderH264Packet rtPacket : packets) {
			
			if (stripExistingCEA608 == false) {
				// Without stripping, the walk ends once every caption has been fully sent.
				if (timedText == null && capTreeMap.isEmpty()) {
					break;
				}
			}
			
			AMFPacket packet = rtPacket.getPacket();
			if (packet == null)
				continue;

			if (packet.getSize() < 2)
				continue;

			int dataType = packet.getType();
            int packetType = packet.getSecondByte();

			// Only H.264 video tags (FLV type 9, codec 7) that are not AVC sequence headers
			// (packet type 0) are examined.
			if (dataType == 9 && videoCodec == 7 && packetType != 0) {
				
				int frameType = getVideoFrameType(packet);
				H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
				if (messages == null)
					continue;
				
				if (stripExistingCEA608)
					CEA608SEIMessageUtils.removeCEA608Captions(messages);
				
				// Frames of type 3 (FLV disposable inter frames) get existing captions stripped
				// but never receive new commands.
				if (frameType != 3) {
					long packetTimecode = packet.getAbsTimecode();
					// Example: a caption keyed at 1000 with 70 commands starts on the first frame
					// at or after 1000 and is sent as 31, 31 and 8 commands over three frames. A
					// caption keyed at 1040 waits until those are done, even if its time has
					// passed.
					if (timedText == null && capTreeMap.size() > 0) {
						Long entryKey = capTreeMap.firstKey();
						if (packetTimecode >= entryKey) { // packet is at or beyond our current position
							timedText = capTreeMap.remove(entryKey);
							commandsSentCount = 0;
						}
					}
					// send at most captionMaxCommandsPerFrame commands per frame
					if (timedText != null) {
						int commandsToSend = timedText.getCEA608Commands().length - commandsSentCount;
						if (commandsToSend > captionMaxCommandsPerFrame) {
							commandsToSend = captionMaxCommandsPerFrame;
						}
						byte[] sei = buildCEA608SeiPayload(timedText.getCEA608Commands(), commandsSentCount, commandsToSend); 
						if (sei != null) {
							commandsSentCount += commandsToSend;
							messages.setModified(true);
							// SEI payload type 4 is user_data_registered_itu_t_t35, which carries
							// the caption bytes.
							messages.addMessage(new H264SEIMessage(4, sei, 0, sei.length));
						}
						if (commandsSentCount >= timedText.getCEA608Commands().length) {
							commandsSentCount = 0;
							timedText = null;
						}
					}
				}
				
				// this writes directly into the packet
				if (messages.isModified())
					messages.injectSEIMessages(packet, nalUnitLen);
				
			}
		}
	}
	
	// modifies capTreeMap
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int captionMaxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> capTreeMap) {
		if (capTreeMap.isEmpty())
			return;	
		
		// move the last caption early enough that all of its commands fit before the chunk ends
		Long lastEntryKey = capTreeMap.lastKey();
		TimedTextCEA608 lastEntry = capTreeMap.get(lastEntryKey);
		int numberOfFramesRequired = (int) Math.ceil(1D * lastEntry.getCEA608Commands().length / captionMaxCommandsPerFrame);
		long adjustedKey = lastEntryKey;
		for (int i = packets.size(); --i >= 0;) {
			AMFPacket packet = packets.get(i).getPacket();
			if (packet.getSize() >= 2) {
				int dataType = packet.getType();
	            int packetType = packet.getSecondByte();
	            
				if (packet != null && dataType == 9 && videoCodec == 7 && packetType != 0) {
					int frameType = getVideoFrameType(packet);
					// count frames that can carry captions
					if (frameType != 3) {
						numberOfFramesRequired--;
					}
				}
			}
			// once we have all of our frames we can stop
			if (numberOfFramesRequired == 0) {
				adjustedKey = packet.getAbsTimecode();
				break;
			}
		}
		
		if (adjustedKey < lastEntryKey) {
			// Keys are gathered from the inclusive range first and removed from capTreeMap
			// afterwards.
			Iterator<Long> si = ((Set<Long>) (Set) TreeMapUtils.subMapCopy(capTreeMap, adjustedKey, true, lastEntryKey, true).keySet()).iterator();
			while (si.hasNext()) {
				capTreeMap.remove(si.next());
			}
			capTreeMap.put(adjustedKey, lastEntry);
		}
	}
	
	/**
	 * Starts from the FLV tag's frame type. For inter frames (2) it reads the H.264 data after the
	 * 5-byte FLV AVC header to refine the type, so callers can tell which frames may carry
	 * captions.
	 */
	private final int getVideoFrameType(AMFPacket packet) {
		int frameType = FLVUtils.getVideoFrameType(packet);
		int dataOffset = 5;
		// for inter frames read the frame type from the NAL data
		if (frameType == 2 && packet.getSize() > dataOffset) {
			byte[] data = packet.getData();
			frameType = H264Utils.extractFrameType(data, dataOffset, data.length - dataOffset, nalUnitLen);
		}
		return frameType;
	}
	
	/**
	 * Layout: SEI start code, then 3, then the flags byte 0xC0 ORed with the command count, then
	 * an 0xFF em_data byte. Each command follows as 0xFC (cc_valid set, field-1 type) plus its
	 * high and low bytes with parity applied, and a final 0xFF closes the payload. Thirty-one
	 * commands take start code length + 3 + 93 + 1 bytes. Callers keep initialOffset +
	 * commandsToSend within the command array.
	 */
	private final byte[] buildCEA608SeiPayload(CEA608Command[] cea608Commands, int initialOffset, int commandsToSend) {
		int offset = 0;
		byte[] sei = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + commandsToSend * 3 + 1];
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, sei, offset, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offset += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		sei[offset++] = 3;	// cc_data()
		sei[offset++] = (byte)(0xC0 | (commandsToSend)); // flags and command count
		sei[offset++] = ~0;	// em_data = 11111111

		for (int x = 0; x < commandsToSend; x++) {
			sei[offset++] = (byte) 0xFC;
			sei[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)((cea608Commands[initialOffset + x].command >> 8) & 0xFF));
			sei[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608Commands[initialOffset + x].command & 0xFF));
		}
		sei[offset++] = ~0;
		
		return sei;
	}
}
