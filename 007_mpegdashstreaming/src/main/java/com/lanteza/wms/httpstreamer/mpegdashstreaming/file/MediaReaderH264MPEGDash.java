/*
 * Turns an H.264/AAC MP4 file, opened through the inherited reader, into MPEG-DASH output in two
 * phases. indexFile reads track metadata from the moov atom to fill the content item's codec,
 * bitrate, size and timescale fields. It then cuts the timeline into numbered chunk items, at
 * video keyframes when there are any and at fixed intervals otherwise. fillChunkFromFile takes one
 * chunk item with a requested chunk index and type, gets its packets through the inherited
 * fillChunk, converts timestamps to track timescales and can encrypt samples. It writes an init
 * segment for chunk index -1 and a media segment otherwise into the vouched chunk's fragment list.
 * Configuration is read on the first indexFile call, audio timestamp smoothing state carries
 * across fillChunkFromFile calls, and both phases run under the inherited lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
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
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader state such as container, cursor, lock, codec ids, stream, duration and length is
 * inherited; this class adds DASH indexing and segment writing on top of it.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Milliseconds subtracted from chunkDurationTarget when deciding to cut a chunk, so a keyframe
	 * slightly before the target still closes it.
	 */
	private int chunkDurationSlack = 150; 
	/**
	 * Desired chunk length in milliseconds; with the default slack of 150, a video chunk closes at
	 * the first keyframe at least 9850 ms after its start, and files without keyframes are cut
	 * into exact 10000 ms pieces.
	 */
	private int chunkDurationTarget = 10000;
    private int playStartTolerance = 500;	// start search for playStart keyframe at different offset if the underneath is off by more than this value
 	/**
 	 * Starts true and is cleared after the first loadProperties call, so configuration is read
 	 * once per reader instance, even when the application context was null on that call.
 	 */
 	private boolean propertiesLoaded = true;
	
	public void open(String stream, String streamPrefix)
	{
	    // The cursor type is set before delegating, so it is already in place while the base open
	    // runs.
	    setCursorType(0);
		super.open(stream, streamPrefix);
	}

	/**
	 * Each setting is read first from the application properties and then from the HTTP streamer
	 * properties, each lookup using the current value as its default, so the HTTP streamer value
	 * wins when both are set and the field default stands when neither is.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem chunkData)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext httpctx = chunkData.getIndex().getApplicationContext();
			// Without an application context every default stays, and the flag is still cleared
			// below, so later calls do not retry.
			if (httpctx != null)
			{
		    	WMSProperties props = httpctx.getProperties();
		    	WMSProperties httpProps = httpctx.getAppInstance().getHTTPStreamerProperties();
		    	chunkDurationSlack = props.getPropertyInt(JSON.concat("", 3 * 39), chunkDurationSlack);
		    	chunkDurationSlack = httpProps.getPropertyInt(Base64.endsWith(1195 / 174, ""), chunkDurationSlack);
                playStartTolerance = httpProps.getPropertyInt(JSON.concat("", 44 - -35), playStartTolerance);
	    		
		    	chunkDurationTarget = props.getPropertyInt(JSON.concat("", 74 + 9), chunkDurationTarget);
		    	chunkDurationTarget = httpProps.getPropertyInt(JSON.concat("", 47 * 15), chunkDurationTarget);

		    	// optimizeFileReads and its buffer size are inherited fields; the four boolean
		    	// lookups under two keys apply the same later-wins order.
		    	optimizeFileReads = props.getPropertyBoolean(Base64.endsWith(573 / 106, ""), optimizeFileReads);
		    	optimizeFileReads = httpProps.getPropertyBoolean(Base64.endsWith(19 - -59, ""), optimizeFileReads);
		    	optimizeFileReads = props.getPropertyBoolean(Base64.endsWith(61 * 29, ""), optimizeFileReads);
		    	optimizeFileReads = httpProps.getPropertyBoolean(JSON.concat("", 26 + 52), optimizeFileReads);

		    	optimizeFileReadsBufferSize = props.getPropertyInt(JSON.concat("", 603 / 102), optimizeFileReadsBufferSize);
		    	optimizeFileReadsBufferSize = httpProps.getPropertyInt(JSON.concat("", -56 - -3), optimizeFileReadsBufferSize);
		    }
	    	propertiesLoaded = false;
		}		
	}
	
	/**
	 * Enables console tracing of each keyframe and each chunk boundary while indexing.
	 */
	boolean debugIndex = false;
	/**
	 * Fills contentItem's metadata and chunk list from the open file; any exception is logged and
	 * leaves the item partly filled.
	 */
	public void indexFile(HTTPStreamerMPEGDashIndexItem contentItem)
	{
		loadProperties(contentItem);
		
		synchronized(lock)
		{
			try
			{
				// The track indexes pick which audio and video track of the moov atom are used;
				// either track may be null, which skips its block below.
				QTAtommoov moovParent = container.getMoovAtom();
				QTAtomtrak audioTrack = moovParent.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak videoTrack = moovParent.getVideoTrack(this.trackIndexVideo);

				// These defaults stay when a track or its sample table is missing; the -1 sizes,
				// level and profile reach contentItem only if they become positive.
				int bitrateAudio = 0;
				int bitrateVideo = 0;
				int frameWidth = -1;
				int frameHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				String mimeType = JSON.concat("", -56 - 57);
                long timescaleAudio = 0;
				long timescaleVideo = 0;
				// Stays 48.0 unless a video track with AVCC data replaces it with samples per
				// second.
				double videoFrameRate = 48.0;
				
				if (audioTrack != null)
				{
					// Reported sample rate stays 48000 unless the AAC codec config below is
					// decoded.
					long sampleRate = 48000;
                    timescaleAudio = audioTrack.getMdiaAtom().getTimescale();
                    // Duration in seconds: track duration ticks divided by the media timescale.
                    double audioDuration = ((double)audioTrack.getMdiaAtom().getDuration() / timescaleAudio);
					
					long trackSize = cursor.audioGetTotalTrackSize();
					if (audioDuration >= 0) 
					{
						// Average bitrate in bits per second from total track bytes, for example
						// 1,200,000 bytes over 100 s gives 96,000.
						double fbitrate = ((double)trackSize * 8.0)/ audioDuration;
						bitrateAudio = (int)Math.round(fbitrate);
						contentItem.setBitrateAudio(bitrateAudio);
					}
					
		    		contentItem.setAudioLang(audioTrack.getLanguageStr());
		    		// Records whether the audio track carries PlayReady sample info, on an
		    		// inherited field.
		    		isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
		    		
					QTAtomstbl stblAudio = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if (stblAudio != null)
					{
                        MediaCodecInfoAudio ai = contentItem.getCodecInfoAudio();
                        ai.setCodecId(audioCodec);
                        ai.setAudioChannels(stblAudio.getAudioChannels());
                        // Frequency starts as the media timescale and frames as 1024 samples; a
                        // decoded AAC config below overrides both.
                        ai.setAudioSampleFrequency((int)timescaleAudio);
                        ai.setAudioSamplesPerFrame(1024);

                        // FLV audio codec 2 (MP3) gets MPEG-4 object type 34, every other codec
                        // gets 2 (AAC LC) until the decoded config refines it.
                        if (audioCodec == 2)
	                	{
	                		ai.setAudioObjectType(34);
	                	}
	                	else
	                	{
	                		ai.setAudioObjectType(2);
	                	}
	
                        ESDSData esdsData = stblAudio.getESDSData();
                        if (esdsData != null)
                        {
                            byte[] specData = esdsData.getSpecData();
                            if (specData != null)
                            {
                                ai.setCodecConfig(specData);
                                // Only FLV codec 10 (AAC) is decoded; the decoded frame supplies
                                // profile, samples per frame, channels and the real sample rate,
                                // which also replaces the timescale-based frequency.
                                if (audioCodec == 10)
                                {
                                    AACFrame aacFrame = AACUtils.decodeAACCodecConfig(specData, 0);
                                    if (aacFrame != null)
                                    {
                                        ai.setAudioObjectType(aacFrame.getProfileObjectType());
                                        ai.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                                        ai.setAudioChannels(aacFrame.getChannels());
                                        sampleRate = aacFrame.getSampleRate();
                                        ai.setAudioSampleFrequency((int)sampleRate);
                                    }
                                }
                            }
                        }

                        // The DASH codecs string is built here only for the log line.
                        String aicodecstr = MPEGDashUtils.codecInfoAudioToCodecsStr(ai, 1);
	
                        WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.endsWith(37 * 43, "")+stream.getContextStr()+JSON.concat("", 3 * 9)+aicodecstr+Base64.endsWith(309 / 47, "")+FLVUtils.audioCodecToString(ai.getCodecId())+Base64.endsWith(43 * 21, "")+ai.toString());
                    }

					// timescaleAudio is the media timescale while sampleRate may come from the AAC
					// config, so the two values can differ.
					contentItem.setTimescaleAudio(timescaleAudio);
		    		contentItem.setSampleRate((int) sampleRate);
				}
				
				if (videoTrack != null)
				{
					QTAtomstbl stblVideo = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

                    // Same seconds and bitrate calculation as for audio, on the video track.
                    timescaleVideo = videoTrack.getMdiaAtom().getTimescale();
                    double videoDuration = ((double)videoTrack.getMdiaAtom().getDuration() / timescaleVideo);
					long trackSize = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0) 
					{
						double fbitrate = ((double)trackSize * 8.0)/ videoDuration;
						bitrateVideo = (int)Math.round(fbitrate);
						contentItem.setBitrateVideo(bitrateVideo);
					}
		    		isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
		    		
		    		if (stblVideo != null)
					{
						// Frame and display sizes come from the sample description and reach
						// contentItem only when positive.
						frameWidth = stblVideo.getFrameWidth();
						frameHeight = stblVideo.getFrameHeight();
						displayWidth = stblVideo.getDisplayWidth();
						displayHeight = stblVideo.getDisplayHeight();
						AVCCData avccData = stblVideo.getAVCCData();
						// Video codec info is filled only when an AVCC record exists; without it
						// profile, level, frame rate and codec config stay unset.
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();

                            MediaCodecInfoVideo vi = contentItem.getCodecInfoVideo();
                            vi.setCodecId(videoCodec);
                            vi.setVideoLevel(avccData.getAvcLevel());
                            vi.setVideoProfile(avccData.getAvcProfile());
                            vi.setVideoWidth(frameWidth);
                            vi.setVideoHeight(frameHeight);
                            vi.setDisplayWidth(displayWidth);
                            vi.setDisplayHeight(displayHeight);
                            vi.setFrameRate(stblVideo.getFrameRate());

							// Samples per second of track duration, for example 3000 samples over
							// 100 s gives 30.0; it replaces the sample table rate only when
							// positive.
							videoFrameRate = (double)stblVideo.getSampleCount() / (double)videoDuration;	
		                    if (videoFrameRate > 0) 
		                    {
		                    	vi.setFrameRate(videoFrameRate);
		                    }
		                    
		                    byte[] avccBytes = avccData.getAvccBytes();
		                    if (avccBytes != null)
		                    {
		                    	vi.setCodecConfig(avccBytes);
		                    }
		                    
	                        String vicodecstr = MPEGDashUtils.codecInfoVideoToCodecsStr(vi, 1);
		                    WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.concat("", 16 - -61)+stream.getContextStr()+Base64.endsWith(596 / 179, "")+vicodecstr+Base64.endsWith(1 - -55, "")+vi.toString());                   
		                    
						}
					}
					// Video timescale is always reported as 90000, matching the fixed timescale
					// fillChunkFromFile uses for video timestamps, not the file's media timescale.
					contentItem.setTimescaleVideo(90000L);
					contentItem.setFrameRate(videoFrameRate);
				}
				else
				{
					// Without a video track the mime type is replaced, with one value for codec 2
					// and another for every other audio codec.
					if (audioCodec == 2)
					{
						mimeType = Base64.endsWith(33 - 17, "");
					}
					else
					{
						mimeType = JSON.concat("", 59 * 47);
					}
				}
				
				// duration is in milliseconds, as the chunk stop times below and the division by
				// 1000 for the file info show.
				contentItem.setDuration(duration);
	    		// Both bitrates are the sum of the audio and video averages; a missing track
	    		// contributes 0.
	    		contentItem.setCalculatedBitrate(bitrateAudio + bitrateVideo);
	    		contentItem.setBitrate(bitrateAudio + bitrateVideo);
				if (frameWidth > 0) contentItem.setWidth(frameWidth);
				if (frameHeight > 0) contentItem.setHeight(frameHeight);
				if (displayWidth > 0) contentItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0) contentItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0) contentItem.setAvcLevel(avcLevel);
				if (avcProfile > 0) contentItem.setAvcProfile(avcProfile);
				contentItem.setMimeType(mimeType);

				// playStart and playDuration are milliseconds bounding the indexed range; 0 or
				// less means from the file start and to its end.
				long playStart = contentItem.getPlayStart();
                long playDuration = contentItem.getPlayDuration();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				
				// Keyframe-based chunking; a file with no video keyframes takes the fixed-interval
				// path further down.
				if (videoKeyFrameCount > 0)
				{
					// hasEdgeKeyFrames turns true at the first keyframe not before playStart,
					// ending the playStart search; lastChunkItem is cleared only when playDuration
					// ends the loop early.
					boolean hasEdgeKeyFrames = false;
					boolean lastChunkItem = true;
					long chunkStartSample = 0;
					long chunkStartTimecode = 0;
                    long edgeStartSample = 0;
					long edgeStartTimecode = 0;
					int index = 0;
					long timecodeDuration = 0;
					
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						long sample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped and take no part in chunking.
						if (sample < 0)
							continue;
						
						long timecode = cursor.videoSampleToTimecode(sample);
						long timems = cursor.videoTimecodeToTimeMillis(timecode);
						
                        // With playStart 5000 and tolerance 500, keyframes at 4000 and 6000 start
                        // the first chunk at 4000 since 6000 is 1000 ms off; a keyframe at 5200
                        // would be used itself. Earlier keyframes are only remembered as the
                        // fallback edge.
                        if (!hasEdgeKeyFrames && playStart > 0)
                        {
                            if (timems < playStart)
                            {
                                edgeStartSample = sample;
                                edgeStartTimecode = timems;
                                continue;
                            }

                            // use the first keyframe after playStart only if it is close enough, otherwise the one before it
                            if (Math.abs(timems - playStart) < playStartTolerance)
                            {
                                chunkStartTimecode = timems;
                                chunkStartSample = sample;
                            }
                            else
                            {
                                chunkStartTimecode = edgeStartTimecode;
                                chunkStartSample = edgeStartSample;
                            }
                        }

                        hasEdgeKeyFrames = true;
 
                        // Once a keyframe reaches playStart+playDuration one final item is emitted
                        // from the current chunk start, stopped at that bound or the file
                        // duration, with last sample -2; with playStart 0, playDuration 25000 and
                        // keyframes every 2 s, the keyframe at 26000 emits 20000 to 25000.
                        if (playDuration > 0 && timems >= playStart+playDuration)
                        {
                            HTTPStreamerMPEGDashIndexItemH264 chunkItem = new HTTPStreamerMPEGDashIndexItemH264();
                            index++;
                            chunkItem.setIndex(index);
                            chunkItem.setStartTimecode(chunkStartTimecode);
                            chunkItem.setStopTimecode(Math.min(playStart+playDuration, duration));
                            chunkItem.setStartVideoSample(chunkStartSample);
                            chunkItem.setLastVideoSample(-2);
                            contentItem.addIndexItem(chunkItem);
                            lastChunkItem = false;
                            break;
                        }

						// Debug trace of each keyframe time and its index.
						if (this.debugIndex)	System.out.println(Base64.endsWith(711 / 235, "")+timems+JSON.concat("", 209 / 44)+i+JSON.concat("", 43 * 27));

						// check if we should stop adding to this chunk item
						
						if (timems - chunkStartTimecode >= (chunkDurationTarget - chunkDurationSlack))
						{
							HTTPStreamerMPEGDashIndexItemH264 chunkItem = new HTTPStreamerMPEGDashIndexItemH264();
							index++;
							chunkItem.setIndex(index);
							chunkItem.setStartTimecode(chunkStartTimecode);
							chunkItem.setStopTimecode(timems);
							chunkItem.setStartVideoSample(chunkStartSample);
							// The closing keyframe is stored as the item's last video sample while
							// also starting the next item, so consecutive items share that
							// boundary sample.
							chunkItem.setLastVideoSample(sample);
							contentItem.addIndexItem(chunkItem);
							if (this.debugIndex)
							{
								long chunkDuration = (timems - chunkStartTimecode);
								timecodeDuration += chunkDuration;
				        		System.out.println(Base64.endsWith(76 + 9, "") + index + JSON.concat("", 44 + 30) + chunkStartTimecode + JSON.concat("", 19 * 63) + timems + Base64.endsWith(3 * 19, "") + chunkDuration + JSON.concat("", -11 - 40) + chunkStartSample + Base64.endsWith(30 - -54, "") + sample);
							}

							// The next chunk starts on the closing keyframe, so each keyframe
							// chunk begins on a keyframe with no gap between items.
							chunkStartTimecode = timems;
							chunkStartSample = sample;
						}
					}
					
					// The trailing item runs from the last cut to the file end, or to
					// playStart+playDuration when earlier, and last sample -1 marks end of video.
					if (lastChunkItem && (videoKeyFrameCount > 0))
					{
						HTTPStreamerMPEGDashIndexItemH264 chunkItem = new HTTPStreamerMPEGDashIndexItemH264();
						index++;
						chunkItem.setIndex(index);
						chunkItem.setStartTimecode(chunkStartTimecode);
						if (playDuration > 0)
						{
							chunkItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						}
						else
						{
							chunkItem.setStopTimecode(duration);
						}
						chunkItem.setStartVideoSample(chunkStartSample);
						chunkItem.setLastVideoSample(-1);	// end of video
						contentItem.addIndexItem(chunkItem);

						if (this.debugIndex)
						{
							// In debug mode the summed chunk durations are printed next to the
							// file duration to check the cuts cover it.
							long chunkDuration = (duration - chunkStartTimecode);
							timecodeDuration += chunkDuration;
			        		System.out.println(Base64.endsWith(3 * 49, "") + index + JSON.concat("", 47 * 33) + chunkStartTimecode + Base64.endsWith(37 + 107, "") + duration + JSON.concat("", -49 - -1) + chunkDuration + Base64.endsWith(48 - -5, "") + chunkStartSample + JSON.concat("", 25 * 15));
						}
					}
					
					if (this.debugIndex)
					{
						System.out.println(JSON.concat("", 108 - 46)+duration+JSON.concat("", 53 - 10)+timecodeDuration);			
					}
				}
				else
				{
					// Fixed-interval cutting: with duration 25000 and target 10000 the items are 0
					// to 10000, 10000 to 20000 and 20000 to 25000, starting at playStart when
					// positive.
					long startTimecode = 0;
					if (playStart>0)
						startTimecode = playStart;
					
	                int index = 0;
					long maxTimecode = duration;

					if (playDuration > 0)
					{
						maxTimecode = Math.min(duration, playStart+playDuration);
					}
					
					while(true)
					{
						long tcdur = chunkDurationTarget;
						// The last piece is clipped to maxTimecode; tcdur of 0 or less, as when
						// playStart is at or past the end, adds no item.
						if ((startTimecode+tcdur) > maxTimecode)
						{
							tcdur = maxTimecode - startTimecode;
						}
						
						if (tcdur <= 0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 chunkItem = new HTTPStreamerMPEGDashIndexItemH264();
						index++;
						chunkItem.setIndex(index);
						chunkItem.setStartTimecode((long)startTimecode);
						chunkItem.setStopTimecode((long)(startTimecode+tcdur));
						// Sample numbers -1 mark items that are not bounded by keyframes.
						chunkItem.setStartVideoSample(-1);
						chunkItem.setLastVideoSample(-1);
						contentItem.addIndexItem(chunkItem);
						startTimecode += tcdur;
						
						if (startTimecode >= maxTimecode)
							break;
					}
				}
				
				// With a session attached, the stream's length and duration in seconds are
				// registered under its stream name.
				IHTTPStreamerSession httpStreamerSession = contentItem.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(contentItem.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(contentItem.getStreamName(), fileInfo);						
				}

			}
			catch (Exception e)
			{
				// Failures are logged only; items already added to contentItem stay there.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.endsWith(-13 - -50, "") + e.toString());
			}
		}
	}
	
    /**
     * Entry point for one segment request; transcodeUrl stays null, so this always runs
     * fillChunkFromFile with the same arguments.
     */
    public void fillChunk(HTTPStreamerMPEGDashIndexItem contentItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk vouchedChunk, IMPEGDashEncryptor encryptor)
    {
        String transcodeUrl = null;
        if (contentItem.getIndex() == null);
        
        if (transcodeUrl != null)
        {
            fillChunkTranscode(contentItem, chunkItem, vouchedChunk, encryptor);
        }
        else
        {
            fillChunkFromFile(contentItem, chunkItem, vouchedChunk, encryptor);
        }
    }
    
    public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem contentItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk vouchedChunk, IMPEGDashEncryptor encryptor)
	{
    }
    
    /**
     * AAC config decoded on the last fillChunkFromFile call; it is replaced only when the content
     * item has config bytes, otherwise the previous one stays.
     */
    private AACFrame audioCodecConfig = null;
    /**
     * Sample rate the accumulator was seeded with; -1 until the first AAC frame, and any change of
     * rate reseeds the accumulator.
     */
    private int cachedSampleRate = -1;
    /**
     * Running audio position in samples, carried between packets and across calls, so consecutive
     * chunks keep counting from the same position.
     */
    private long audioSampleTimeAccum = -1;
    /**
     * Enables console tracing of the audio timestamp drift checks.
     */
    private boolean debugAudio = false;
    
    /**
     * Builds one DASH segment for chunkItem into vouchedChunk's fragment list: chunk index -1
     * yields an init segment, any other index a moof plus mdat media segment; failures are logged
     * and can leave the fragment list partly filled.
     */
    public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem contentItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk vouchedChunk, IMPEGDashEncryptor encryptor)
	{
    	synchronized(lock)
		{
			try
			{
				MediaCodecInfoAudio ai = contentItem.codecInfoAudio;
                MediaCodecInfoVideo vi = contentItem.codecInfoVideo;

                // Index items are numbered from 1, so the request whose chunk index equals the
                // item count is the final segment and gets one extra compatible brand.
                boolean isLastChunk = contentItem.items.size() == vouchedChunk.getChunkIndex();
				
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerMPEGDashIndex chunkIndex = contentItem.getIndex();
				if (chunkIndex != null)
					httpSession = chunkIndex.getHttpStreamerSession();
				
				// Start and stop are milliseconds; start and stop samples come from the index,
				// where -1 and -2 mark end of video and a playDuration cut.
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				chunk.timecodeStart = chunk.startTimecode = chunkItem.getStartTimecode();
				chunk.timecodeDuration = chunkItem.getStopTimecode() - chunk.timecodeStart;
				chunk.sampleVideoStart = chunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264)chunkItem).getStartVideoSample();
				chunk.sampleVideoStop = chunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264)chunkItem).getLastVideoSample();
				chunk.chunkDurationTarget = chunkDurationTarget;
				
				chunk.startTimecode = chunk.timecodeStart;				// what timecode to start the collection of packets
				chunk.endTimecode = chunkItem.getStopTimecode();			// what timecode to stop collecting packets
				chunk.startSample = chunk.sampleVideoStart;
				chunk.endSample = chunk.sampleVideoStop;
				
				long chunkIndexNumber = vouchedChunk.getChunkIndex();
				int chunkType = vouchedChunk.getChunkType();
				
				// chunk type 0: audio and video, 1: video only, 2: audio only
				switch(chunkType)
				{
					case 0:
						chunk.includeVideo = true;
						chunk.includeAudio = true;
						break;
					case 1:
						chunk.includeVideo = true;
						chunk.includeAudio = false;
						break;
					case 2:
						chunk.includeVideo = false;
						chunk.includeAudio = true;
						break;
				}
				
				chunk.includeData = false;

				// After this inherited call the chunk's packets list is converted sample by sample
				// below.
				fillChunk(httpSession, chunk);
				
				HTTPStreamerPendingFragment pvf = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment paf = new HTTPStreamerPendingFragment();
				// The last timestamp seen per track and the most recent positive step between
				// consecutive timestamps; the step later extends the final duration by about one
				// frame.
				long videoTimecode = -1;
				long videoTimecodeDiffMax = -1;
				long audioTimecode = -1;
				long audioTimecodeDiffMax = -1;
               	// Video uses a fixed 90000 timescale; the audio timescale becomes the codec sample
               	// frequency when audio info exists.
               	long audioTrackTimescale = 90000;
               	long videoTrackTimescale = 90000;
               	long timescale = 90000;
			
				int audioPacketCount = 0;
				int videoPacketCount = 0;
				int keyFrameCount = 0;
				
				if (ai != null)
				{
					audioTrackTimescale = ai.getAudioSampleFrequency();
					
					byte[] audioCodecConfigBytes = ai.getCodecConfig();
					if (audioCodecConfigBytes != null)
					{
						// Decoded again on each call so the rate comparison below sees the current
						// content item's config.
						audioCodecConfig = AACUtils.decodeAACCodecConfig(audioCodecConfigBytes, 0);
					}
				}
				
				// One auxiliary record per encrypted sample, in packet order, handed to each
				// track's writer for its encryption atoms.
				List<MPEGDashSampleAuxiliaryData> videoSamplesAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
				List<MPEGDashSampleAuxiliaryData> audioSamplesAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
				
				for (int i=0; i<chunk.packets.size(); i++)
				{
					MediaReaderH264Packet p = (MediaReaderH264Packet) chunk.packets.get(i);
                    int packetType = p.getPacketType();
                    AMFPacket amfPacket = p.getPacket();
                    int packetSize = amfPacket.getSize();
                    byte[] data = amfPacket.getData();
                    long timecode = amfPacket.getAbsTimecode();
                    
                    // Timestamp conversion from milliseconds: a packet at 2000 ms gives vts and vt
                    // of 180000 and, at 48000 Hz, ats of 96000.
                    long vts = (timecode * timescale / 1000L);
                    long ats = (timecode * audioTrackTimescale / 1000L);
                    long vt = (timecode * videoTrackTimescale / 1000L);
                    
                    // AAC frames get smoothed timestamps: while each frame lands where the
                    // previous one plus its sample count predicts, ats follows the exact sample
                    // count instead of the rounded packet time.
                    if (packetType == 8)
                    {
                    	int codec = FLVUtils.getAudioCodec(amfPacket);
                    	if (codec == 10)
                    	{
                    		if (!FLVUtils.isAudioCodecConfig(amfPacket))
                    		{
                    			if (audioCodecConfig != null)
                    			{
                    				// The first frame, or a change of sample rate, seeds the
                    				// accumulator from vts rather than continuing it.
                    				if (cachedSampleRate == -1 || cachedSampleRate != audioCodecConfig.getSampleRate())
                    				{
                    					cachedSampleRate = audioCodecConfig.getSampleRate();
                    					audioSampleTimeAccum = Math.round(vts * cachedSampleRate / 1000.0);
                    				}
                    				else
                    				{
                    					// Predicts this frame's position: with 48000 Hz and 1024
                    					// samples, an accumulator of 48000 predicts 49024 ticks
                    					// and an expected time of 1021 after rounding.
                    					long expectedTicks = audioSampleTimeAccum + (long) audioCodecConfig.getSampleCount();
	                    				long expectedTime = Math.round(expectedTicks * 1000.0/ (double)cachedSampleRate);
	                    				int tsdiff = (int)Math.abs(expectedTime - vts);
	                    				if (debugAudio)
	                    				{
                    						System.out.println(Base64.endsWith(60 - -48, "")+tsdiff+Base64.endsWith(60 - -55, "")+expectedTime+""+vts+""+cachedSampleRate);
	                    				}
	                    				
	                    				// Within 1 of vts, ats is taken from the predicted ticks,
	                    				// for example 49024 at a 48000 track timescale, and the
	                    				// accumulator advances; otherwise it is reseeded and the
	                    				// rounded ats stays.
	                    				if (tsdiff <= 1)
	                    				{
			                    			ats = Math.round((expectedTicks*audioTrackTimescale)/(double)cachedSampleRate);			                    			
			                    			audioSampleTimeAccum = expectedTicks;
	                    				}
	                    				else
	                    				{
	                    					audioSampleTimeAccum = Math.round(vts * cachedSampleRate / 1000.0);
		                    				if (debugAudio)	System.out.println(Base64.endsWith(-25 - 10, "")+audioSampleTimeAccum);
	                    				}
                    				}
                    			}
                    		}
                    	}
                    }
					
                    if (packetType == 9)
					{
						// Video is skipped for audio-only chunks; the audio accumulator above
						// still advances for audio packets in video-only chunks because its update
						// comes before the audio filter.
						if (chunkType != 0 && chunkType != 1)
							continue;
						
                        // Codec config packets are not written as samples; the AVCC reaches the
                        // init segment from the content item instead.
                        if (FLVUtils.isVideoCodecConfig(amfPacket)) 
                        {
                        }
                        else
                        {
                            // The sample payload starts after the 5-byte FLV AVC header of
                            // frame/codec byte, packet type and composition time.
                            int pos = 5;
                            int len = packetSize - pos;
                            
                            // Composition offset converted from milliseconds to 90 kHz ticks, for
                            // example 40 ms becomes 3600.
                            int timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket) * (int)timescale / 1000;
                            int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
                            
                            PacketFragmentList fragmentList = new PacketFragmentList();
                            
                            if (encryptor != null)
                            {
                            	// With encryption, len becomes the full packet size so it can be
                            	// compared with encryptOffset, which starts at the same 5-byte
                            	// payload offset.
                            	len += 5;
                            	
                            	MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
                            	sampleAuxData.iv = encryptor.startEncryption();
                            	
                            	MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = null;
                            	int encryptOffset = 5;
                            	// Walks the payload as 4-byte length-prefixed NAL units, producing
                            	// one subsample per unit and fragments that interleave clear and
                            	// encrypted bytes.
                            	while (true)
                            	{
                            		subSample = sampleAuxData.new MPEGDashSubSample();
                            		// Stops exactly at the end or when fewer than 4 bytes remain;
                            		// the subsample created just before is then not recorded.
                            		if (encryptOffset == len || encryptOffset+4 > len)
                            			break;
                            		
									int naluLen = BufferUtils.byteArrayToInt(data, encryptOffset, 4);
									int naluType = 0;
									// A zero length or a unit running past the payload ends the
									// walk with the remaining bytes recorded as one clear
									// subsample.
									if (naluLen > 0 && encryptOffset+naluLen+4 <= len)
									{
										// The low 5 bits of the first byte after the length prefix
										// are the H.264 NAL unit type.
										naluType = data[encryptOffset+4] & 0x1F;	// nalu type
									}
									else
									{
										subSample.clearDataSize = len - encryptOffset;
										subSample.encryptedDataSize = 0;
										sampleAuxData.subSamples.add(subSample);
										encryptOffset += subSample.clearDataSize;
										break;
									}

									switch (naluType)
                                	{
	                                	// Slice units (types 1 and 5) are encrypted except a clear
	                                	// head that leaves a whole number of blocks; with block
	                                	// size 16 and naluLen 1000, 1004 % 16 = 12 bytes stay
	                                	// clear and 992 are encrypted.
	                                	case 1:
	                                	case 5:
	                                		subSample.clearDataSize = ((naluLen+4) % encryptor.getBlockSize());
		                            		// A clear head under 5 bytes would expose less than
		                            		// the length prefix and NAL header, so a block is
		                            		// added; naluLen 1020 gives 0 + 16 clear and 1008
		                            		// encrypted.
		                            		if (subSample.clearDataSize < 5)
		                            		{
		                            			subSample.clearDataSize += encryptor.getBlockSize();
		                            		}
		                            		fragmentList.addPacketFragment(new PacketFragment(data, encryptOffset, subSample.clearDataSize));
		                            		encryptOffset += subSample.clearDataSize;
		                            		subSample.encryptedDataSize = naluLen + 4 - subSample.clearDataSize;
		                            		byte[] encryptedData = encryptor.encryptData(data, encryptOffset, subSample.encryptedDataSize);
		                            		fragmentList.addPacketFragment(new PacketFragment(encryptedData,0,subSample.encryptedDataSize));
		                            		encryptOffset += subSample.encryptedDataSize;
		                            		break;
	                                	default:
	                                		// Other NAL types, such as parameter sets or SEI, stay
	                                		// entirely clear.
	                                		subSample.clearDataSize = naluLen + 4;
	                                		subSample.encryptedDataSize = 0;
		                            		fragmentList.addPacketFragment(new PacketFragment(data, encryptOffset, subSample.clearDataSize));
		                            		encryptOffset += subSample.clearDataSize;
	                                		break;
                                	}
									
									sampleAuxData.subSamples.add(subSample);
                            	}
                            	
                            	// One auxiliary record per video sample, kept in the same order as
                            	// the frames added to pvf.
                            	videoSamplesAuxData.add(sampleAuxData);
                            }
                            else
                            {
                            	// Unencrypted, the whole payload after the header becomes one
                            	// fragment.
                            	fragmentList.addPacketFragment(new PacketFragment(data, pos, len));
                            }
                            
                        	MP4MediaPacket mp4Packet = new MP4MediaPacket();
                        	mp4Packet.setType(9);
                        	mp4Packet.getFragmentList().addPacketFragments(fragmentList);
                        	mp4Packet.setTimecode(vt);
                        	mp4Packet.setCTTS(timecodeOffset);
                        	mp4Packet.setFrameType(frameType);
                        	
                        	// FLV frame type 1 is a keyframe; the count is only logged for init
                        	// segments.
                        	if (frameType == 1)
                        		keyFrameCount++;

                        	pvf.frames.add(mp4Packet);
                        	
                        	// pvf.size becomes the track's mediaSize, which places each track's
                        	// bytes inside mdat.
                        	pvf.size += fragmentList.size();
                        	
                        	if (pvf.startTime == -1)
                        	{
                				pvf.startTime = vt;
                			}

                        	// Only forward steps are recorded, so a timestamp that goes backwards
                        	// leaves the last positive step in place.
                        	if (videoTimecode >= 0)
                        	{
                        		if (vt > videoTimecode)
                        		{
                        			videoTimecodeDiffMax = vt - videoTimecode;
                        		}
                        	}
                			
                			videoTimecode = vt;
                        	videoPacketCount++;
                        }
					}
					else
					if (packetType == 8)
                    {
                    	// Audio is skipped for video-only chunks.
                    	if (chunkType != 0 && chunkType != 2)
							continue;
						
                    	// skip the audio codec config
                        if (FLVUtils.isAudioCodecConfig(amfPacket))
                            continue;    

                        // The AAC payload starts after the 2-byte FLV audio header.
                        int pos = 2;
                        int len = packetSize - pos;
                        
                    	MP4MediaPacket mp4Packet = new MP4MediaPacket();
                    	mp4Packet.setType(8);
                    	mp4Packet.setTimecode(ats);
                    	mp4Packet.setFrameType(0);
                        
                        // Audio samples are encrypted whole with no subsamples; only when
                        // encryptData returns bytes are they written and an auxiliary record
                        // added.
                        if (encryptor != null)
                        {
                        	MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
                        	sampleAuxData.iv = encryptor.startEncryption();
                        
                        	byte[] encryptedData = encryptor.encryptData(data, pos, len);
                        	if (encryptedData != null)
                        	{
                        		data = encryptedData;
                        		pos = 0;
                        		len = data.length;
                            	audioSamplesAuxData.add(sampleAuxData);
                        	}
                        		
                        }
                        
                    	mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(data,pos,len));

                    	paf.frames.add(mp4Packet);
                    	// Running audio payload size, later the audio track's mediaSize.
                    	paf.size += mp4Packet.getSize();
                    	                    	
                    	if (paf.startTime == -1)
                    	{
                    		paf.startTime = ats;
                    	}
                    	
                    	if (audioTimecode >= 0)
                    	{
                    		if (ats > audioTimecode)
                    		{
                    			audioTimecodeDiffMax = ats - audioTimecode;
                    		}
                    	}
                    	
                    	audioTimecode = ats;
                    	audioPacketCount++;
                    }
				}
				
				// Track ids are handed out in creation order here, then reassigned per chunk type
				// below.
				int trackId = 1;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia am = null;
				MP4FragmentWriterMedia vm = null;
				
				if (chunkType == 0 || chunkType == 1)
				{
					// Adding the last step makes the duration cover the final frame: timestamps 0,
					// 3000 and 6000 give step 3000 and duration 9000.
					if (videoTimecodeDiffMax >= 0)
						videoTimecode += videoTimecodeDiffMax;
					
					pvf.duration = videoTimecode - pvf.startTime;

					// create a segment writer to append the frames
					vm = new MP4FragmentWriterMedia();
					vm.sampleAuxData = videoSamplesAuxData;
					vm.packets = pvf.frames;
					vm.writeUUID = false;
					vm.timescaleAdjust = 1;
					vm.timescale = timescale;
					vm.sequenceNumber = (int) chunkIndexNumber;
					vm.playReadySampleData = null;
					// Both timescales are 90000, so this keeps pvf.duration unchanged.
					vm.duration = (pvf.duration * timescale / videoTrackTimescale);
					vm.trunFlags = 2821;
					vm.startTimecode = pvf.startTime;
					vm.lastTimecode = videoTimecode;
					vm.trackId = trackId++;
					vm.trackType = 9;
					vm.trackCodec = 7;
					vm.trackTimescale = videoTrackTimescale;
					vm.trackDuration = pvf.duration;
					vm.trackWidth = 0;
					vm.trackHeight = 0;
					vm.trackAVCCBytes = null;
					vm.mediaSize = pvf.size;
					vm.encInfo = chunkItem.getEncInfo(); 
					if (vi != null)
					{
						byte[] avccBytes = vi.getCodecConfig();
						if (avccBytes != null)
						{
                            // The AVCC is split into SPS and PPS parts and rebuilt with the
                            // original profile-level bytes; the track width and height come from
                            // the rebuilt record's display size.
                            H264CodecConfigParts cParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
	                        if (cParts != null)
	                        {
		                        RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
		        					configInfo.sps = cParts.sps;
                                configInfo.ppss = new ArrayList<byte[]>();
		        					configInfo.ppss.addAll(cParts.ppss);

                                byte[] fixedCodecConfigBytes = H264Utils.codecConfigInfoToAVCC(configInfo, cParts.profileLevel);
		        				if (fixedCodecConfigBytes != null)
		        				{
		        					// If any step returns null, trackAVCCBytes stays null and the
		        					// width and height stay 0.
		        					vm.trackAVCCBytes = fixedCodecConfigBytes;
		        				    H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(vm.trackAVCCBytes);
	        				        if (h264Info != null)
	        				        {
			        					vm.trackWidth = h264Info.getDisplayWidth();
			        					vm.trackHeight = h264Info.getDisplayHeight();										
	        				        }
		        				}
	                        }
						}
					}
				}
				
				if (chunkType == 0 || chunkType == 2)
				{
					if (audioTimecodeDiffMax >= 0)
						audioTimecode += audioTimecodeDiffMax;
					
					// Audio duration in audio ticks, extended by the last step the same way as
					// video.
					paf.duration = audioTimecode - paf.startTime;
					
					am = new MP4FragmentWriterMedia();
					am.sampleAuxData = audioSamplesAuxData;
					am.packets = paf.frames;
					am.writeUUID = false;
					am.timescaleAdjust = 1;
					am.timescale = timescale;
					am.sequenceNumber = (int) chunkIndexNumber;
					am.playReadySampleData = null;
					// Converted to 90 kHz: 10 s at 48000 Hz is 480000 ticks and becomes 900000.
					am.duration = (paf.duration * timescale / audioTrackTimescale);
					am.trunFlags = 769;
					am.startTimecode = paf.startTime;
					am.lastTimecode = audioTimecode;
					am.trackId = trackId++;
					am.trackType = 8;
					am.trackCodec = 10;
					am.trackTimescale = audioTrackTimescale;
					am.trackDuration = paf.duration;
					am.trackWidth = 0;
					am.trackHeight = 0;
					am.trackAVCCBytes = null;
					am.tfhdFlags = 32;
					am.tfhdDefaultSampleFlags = 0;
					am.mediaSize = paf.size;
					am.encInfo = chunkItem.getEncInfo(); 
					if (ai != null)
					{
						// Channel count, sample rate and AAC config bytes for the audio sample
						// description come from the content item's audio info.
						am.trackAudioChannelCount = ai.getAudioChannels();
						am.trackAudioSampleRate = ai.getAudioSampleFrequency();
				        byte[] aucci = ai.getCodecConfig();
						if (aucci != null)
						{
							am.trackAACConfigBytes = aucci;
						}
					}
				}

				// chunk index -1 is the init segment
				if (chunkIndexNumber == -1L)
				{
	                // Init segments use per-track brand and handler strings; audio-only init
	                // segments replace the second compatible brand below.
	                if (am != null)
	                {
		    			am.majorBrand = Base64.endsWith(53 * 47, "");
			    			
		    			am.compatibleBrands = new String[4];
		    			am.compatibleBrands[0] = Base64.endsWith(26 - 47, "");
		    			am.compatibleBrands[1] = JSON.concat("", 1393 / 243);
		    			am.compatibleBrands[2] = Base64.endsWith(27 * 33, "");
		    			am.compatibleBrands[3] = Base64.endsWith(14 + 51, "");
		    			
	    				am.componentName = JSON.concat("", 422 / 106);
	                }
	                
	                if (vm != null)
	                {
		    			vm.majorBrand = Base64.endsWith(930 / 219, "");
	
		    			vm.compatibleBrands = new String[4];
		    			vm.compatibleBrands[0] = JSON.concat("", 37 * 31);
		    			vm.compatibleBrands[1] = Base64.endsWith(1319 / 204, "");
		    			vm.compatibleBrands[2] = Base64.endsWith(113 - 12, "");
		    			vm.compatibleBrands[3] = Base64.endsWith(89 + 64, "");
	    				vm.componentName = Base64.endsWith(-24 - 38, "");
	                }
	                
	                // The init segment is one buffer sized in advance by getDashInitFileSize;
	                // every write returns the next offset and the start/stop pairs must nest in
	                // this order to fill that size.
	                int segmentHeaderSize = 0;
					PacketFragmentList initList = vouchedChunk.getFragments();
					List<MP4FragmentWriterMedia> trackList = new ArrayList<MP4FragmentWriterMedia>();
					int trackCount = 0;
					String debugTrackTypeStr = "";
					
	                switch(chunkType)
	                {
	                	case 0:
	                		segmentHeaderSize = MP4FragmentWriter.getDashInitFileSize(am,vm);
	    			
	                		// With both tracks, audio is track 1 and video track 2, yet video is
	                		// listed first, so its trex and trak are written first.
	                		if (vm != null && am != null)
	                		{
		    					vm.trackId = 2;	// second track since audio is the first
		    					am.trackId = 1;
		    					// trackCount is one more than the number of tracks and is passed
		    					// to the mvhd writer.
		    					trackCount = 3;
		    					
			    				trackList.add(vm);
			    				trackList.add(am);
	                		}
	                		else
	                		if (vm != null)
	                		{
	    						vm.trackId = 1;
	    						trackCount = 2;
	    						
	    						trackList.add(vm);
	                		}
	                		else
	                		if (am != null)
	                		{
	    						am.trackId = 1;
	    						trackCount = 2;
	                			
	    						trackList.add(am);
	                		}

	                		debugTrackTypeStr = JSON.concat("", 1010 / 208);
	                		break;
	                	case 1:
	                		if (vm != null)
	                		{
		                		segmentHeaderSize = MP4FragmentWriter.getDashInitFileSize(null, vm);
								vm.trackId = 1;
								trackCount = 2;
								trackList.add(vm);
	                		}
	                		debugTrackTypeStr = JSON.concat("", 47 + 76);
	                		break;
	                	case 2:
	                		if (am != null)
	                		{
		                		segmentHeaderSize = MP4FragmentWriter.getDashInitFileSize(am,null);
		    					am.compatibleBrands[1] = JSON.concat("", 69 + 52);
		    					am.trackId = 1;
		    					trackCount = 2;
		    					
			    				trackList.add(am);
	                		}
	                		debugTrackTypeStr = JSON.concat("", 910 / 182);
	                		break;
	                }

					// With no media writer nothing is added to the fragment list and only an error
					// is logged.
					if (vm == null && am == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.concat("", 6 + 38));						
					}
					else
					{
						byte[] header = new byte[segmentHeaderSize];
	
						int offset = 0;
						// ftyp and mvhd take their values from the video writer when there is one,
						// else from audio.
						offset = MP4FragmentWriter.writeAtomFTYP(header, offset, context, vm != null ? vm : am);
						offset = MP4FragmentWriter.writeStartMOOV(header, offset, context);
						offset = MP4FragmentWriter.writeAtomMVHD(header, offset, context, vm != null ? vm : am, trackCount);
						
						// A pssh atom is written only when the chunk item carries encryption info.
						if (chunkItem.getEncInfo() != null)
							offset = MP4FragmentWriter.writeAtomPSSH(header, offset, context, chunkItem.getEncInfo());
						
						offset = MP4FragmentWriter.writeAtomIODS(header, offset, context, am, vm);
						offset = MP4FragmentWriter.writeStartMVEX(header, offset, context);
						// One trex per track inside mvex, then one full trak per track below, both
						// in trackList order.
						for(MP4FragmentWriterMedia tp : trackList)
						{
							offset = MP4FragmentWriter.writeAtomTREX(header, offset, context, tp);
						}
						offset = MP4FragmentWriter.writeStopMVEX(header, offset, context);
						
						for(MP4FragmentWriterMedia tp : trackList)
						{
								offset = MP4FragmentWriter.writeStartTRAK(header, offset, context);
								offset = MP4FragmentWriter.writeAtomTKHD(header, offset, context, tp);
								offset = MP4FragmentWriter.writeStartMDIA(header, offset, context);
								offset = MP4FragmentWriter.writeAtomMDHD(header, offset, context, tp);
								offset = MP4FragmentWriter.writeAtomHDLR(header, offset, context, tp);
								
		                		offset = MP4FragmentWriter.writeStartMINF(header, offset, context);
		                		offset = MP4FragmentWriter.writeAtomVMHDSMHD(header, offset, context, tp);
		            			offset = MP4FragmentWriter.writeStartDINF(header, offset, context);
		            			offset = MP4FragmentWriter.writeAtomDREF(header, offset, context, tp);
		            			offset = MP4FragmentWriter.writeStopDINF(header, offset, context);
		            			offset = MP4FragmentWriter.writeStartSTBL(header, offset, context);
		            			offset = MP4FragmentWriter.writeAtomSTSD(header, offset, context, tp);
		            			offset = MP4FragmentWriter.writeAtomSTSZEmpty(header, offset, context, tp);
		            			offset = MP4FragmentWriter.writeAtomSTSCEmpty(header, offset, context, tp);
		            			offset = MP4FragmentWriter.writeAtomSTTSEmpty(header, offset, context, tp);
		            			offset = MP4FragmentWriter.writeAtomSTCOEmpty(header, offset, context, tp);
		            			offset = MP4FragmentWriter.writeStopSTBL(header, offset, context);
		                		offset = MP4FragmentWriter.writeStopMINF(header, offset, context);
		                		offset = MP4FragmentWriter.writeStopMDIA(header, offset, context);
		                		
		                		offset = MP4FragmentWriter.writeStopTRAK(header, offset, context);							
						}
						offset = MP4FragmentWriter.writeStopMOOV(header, offset, context);
						// The finished header is the init segment's only fragment.
						initList.addPacketFragment(new PacketFragment(header,0,header.length));
						
						// Video duration converted back to milliseconds for the log line only:
						// 900000 ticks give 10000.
						long duration = pvf.duration > 0 ? (pvf.duration * 1000L / timescale) : pvf.duration;
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.endsWith(63 * 55, "")+stream.getContextStr()+Base64.endsWith(39 * 5, "")+debugTrackTypeStr+JSON.concat("", 1177 / 203)+chunkIndexNumber+JSON.concat("", 82 + 105)+audioPacketCount+""+videoPacketCount+""+keyFrameCount+Base64.endsWith(21 * 15, "")+duration);
					}
				}
				else
				{
	                // Media segments use per-track brands, with a third compatible brand added for
	                // the final segment.
	                if (am != null)
	                {
		    			am.majorBrand = JSON.concat("", 55 - 9);
	
		                if (isLastChunk)
		                {
			    			am.compatibleBrands = new String[3];
			    			am.compatibleBrands[0] = JSON.concat("", 43 * 3);
			    			am.compatibleBrands[1] = JSON.concat("", 41 * 57);
			    			am.compatibleBrands[2] = JSON.concat("", 1014 / 195);
		                }
		                else
		                {
			    			am.compatibleBrands = new String[2];
			    			am.compatibleBrands[0] = JSON.concat("", 43 * 3);
			    			am.compatibleBrands[1] = JSON.concat("", 41 * 57);
		                }
	                }
	                
	                if (vm != null)
	                {
		    			vm.majorBrand = JSON.concat("", 72 - 30);
		    			
		                if (isLastChunk)
		                {
			    			vm.compatibleBrands = new String[3];
			    			vm.compatibleBrands[0] = Base64.endsWith(47 * 7, "");
			    			vm.compatibleBrands[1] = JSON.concat("", -47 - -17);
			    			vm.compatibleBrands[2] = JSON.concat("", 9 * 23);
		                }
		                else
		                {
			    			vm.compatibleBrands = new String[2];
			    			vm.compatibleBrands[0] = Base64.endsWith(47 * 7, "");
			    			vm.compatibleBrands[1] = JSON.concat("", -47 - -17);
		                }
	                }
	                
	                MP4FragmentWriterMedia videoMedia = null;
	                MP4FragmentWriterMedia audioMedia = null;
					PacketFragmentList segList = vouchedChunk.getFragments();
					
					List<MP4FragmentWriterMedia> trackList = new ArrayList<MP4FragmentWriterMedia>();
				
	                switch(chunkType)
	                {
	                	case 0:
	                		videoMedia = vm;
		                	audioMedia = am;
	                		if (vm != null && am != null)
	                		{
		    					vm.trackId = 2;	// second track since audio is the first
		    					am.trackId = 1;
		    					
		    					trackList.add(vm);
		    					trackList.add(am);
	                		}
	                		else
	                		if (vm != null)
	                		{
	    						vm.trackId = 1;
	    						
	    						trackList.add(vm);
	                		}
	                		else
	                		if (am != null)
	                		{
	    						am.trackId = 1;
	                			
	    						trackList.add(am);
	                		}
	                		break;
	                	case 1:
	                		videoMedia = vm;
		                	audioMedia = null;
	                		if (vm != null)
	                		{
								vm.trackId = 1;
	                			
								trackList.add(vm);
	                		}
		                	break;
	                	case 2:
	                		videoMedia = null;
		                	audioMedia = am;
	                		if (am != null)
	                		{
								am.trackId = 1;
	                			
								trackList.add(am);
	                		}
	                		break;
	                }
	                
					if (videoMedia == null && audioMedia == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.concat("", 123 - 106));						
					}
					else
					{
						// The buffer holds styp and sidx plus the moof header and the mdat start;
						// sample bytes are appended as separate fragments.
						int segmentHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(audioMedia,videoMedia);
						int fullSegmentHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMedia,videoMedia);
		                
		                byte[] segmentHeader = new byte[segmentHeaderSize + fullSegmentHeaderSize];
		                
						int offset = 0;
						offset = MP4FragmentWriter.writeAtomSTYP(segmentHeader, offset, context, audioMedia,videoMedia);
						// sidx is given the moof-plus-mdat-header size so it can describe the
						// referenced segment.
						offset = MP4FragmentWriter.writeAtomSIDX(segmentHeader, offset, context, audioMedia,videoMedia,fullSegmentHeaderSize);
				
		    			// Sample data offsets count from the moof start; each track's data sits
		    			// after the header and after every earlier track's mediaSize.
		    			long dataOffset = fullSegmentHeaderSize;
		    			
			    		offset = MP4FragmentWriter.writeStartMOOF(segmentHeader, offset, context);
			    		offset = MP4FragmentWriter.writeAtomMFHD(segmentHeader, offset, context, videoMedia != null ? videoMedia : audioMedia);
			    		
		            	for(MP4FragmentWriterMedia tp : trackList)
		            	{
							offset = MP4FragmentWriter.writeStartTRAF(segmentHeader, offset, context);
							offset = MP4FragmentWriter.writeAtomTFHD(segmentHeader, offset, context, tp);
							offset = MP4FragmentWriter.writeAtomTFDT(segmentHeader, offset, context, tp);
							offset = MP4FragmentWriter.writeAtomTRUNDASH(segmentHeader, offset, context, tp, dataOffset);
							
							if (tp.writeUUID)
								offset = MP4FragmentWriter.writeAtomUUID(segmentHeader, offset, context, tp);

							if(tp.playReadySampleData != null)
								offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(segmentHeader, offset, context, tp);
							
							if (tp.encInfo != null)
							{
								// saiz, saio and senc are written only for encrypted tracks, from
								// the auxiliary records gathered above.
								offset = MP4FragmentWriter.writeAtomSAIZ(segmentHeader, offset, context, tp);
								offset = MP4FragmentWriter.writeAtomSAIO(segmentHeader, offset, context, tp);
								offset = MP4FragmentWriter.writeAtomSENC(segmentHeader, offset, context, tp);
							}
							offset = MP4FragmentWriter.writeStopTRAF(segmentHeader, offset, context);
							
							// Advancing by mediaSize points the next track's trun at bytes after
							// this track's data in mdat.
							dataOffset += tp.mediaSize;
		            	}

		            	offset = MP4FragmentWriter.writeStopMOOF(segmentHeader, offset, context);
		            	offset = MP4FragmentWriter.writeStartMDAT(segmentHeader, offset, context);

		            	// Header first, then every packet fragment in trackList order, the same
		            	// order the data offsets assume.
		            	segList.addPacketFragment(new PacketFragment(segmentHeader,0,segmentHeader.length));
		            	for(MP4FragmentWriterMedia tp : trackList)
		            	{
		        			int pcount = tp.packets.size();
		        			for (int i1 = 0; i1 < pcount; i1++)
		        			{
		        				IMP4MediaPacket mp4Packet = (IMP4MediaPacket) tp.packets.get(i1);
		        				List<IPacketFragment> frags = (List<IPacketFragment>) (List) mp4Packet.getFragmentList().getFragments();
		        				for(IPacketFragment frag : frags)
		        				{
		        					segList.addPacketFragment(new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen()));
		        					// offset counts every payload byte so writeStopMDAT is given
		        					// the position where the mdat data ends.
		        					offset += frag.getLen();
		        				}
		        			}
		            	}
						MP4FragmentWriter.writeStopMDAT(segmentHeader, offset, context);
					}
				}
				
				// Chunk duration is in milliseconds, from the index item's stop minus start.
				vouchedChunk.setDuration(chunk.timecodeDuration);
			}
			catch (Exception e)
			{
				// Failures are logged with a stack trace; fragments already added to the vouched
				// chunk stay there.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.concat("", 33 * 53) + e.toString());
				e.printStackTrace();
			}
		}
	}

}
