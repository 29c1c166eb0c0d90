/*
 * Turns a live stream of FLV-style audio, video and data packets into Smooth Streaming fragments,
 * handing each finished fragment and its MP4 fragment header to the owning
 * LiveStreamPacketizerSmoothStreaming. Packets enter through handlePacket, are optionally
 * reordered by a LiveReceiverPacketSorter, and handlePacketSorted routes them by type: codec
 * config packets fill the audio and video media info, and media frames are timestamped in
 * 1/10,000,000-second ticks and collected into pending fragments. When a fragment boundary is
 * reached, the closed fragment is queued, and the build*FragmentHeaders methods emit headers for
 * queued fragments once enough later fragments exist to fill the read-ahead tables. init must run
 * before startStream, because clearPendingState calls back into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds per-stream packetizing state; the packetizer drives it through init, startStream,
 * resetStream and handlePacket, and receives fragments back through its start/end/add/set
 * callbacks.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Codec config parts from the last AVC sequence header, or from the stream's stored config
	 * packet; video frames are only packetized once this is non-null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame taken from the AAC, MP3 or AC-3 config; -1 until known, and
	 * sample-accurate audio timestamps are only computed when it is positive.
	 */
	protected int audioSamplesPerFrame = -1;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragments still receiving frames; null between a boundary and the next accepted packet of
	 * that track.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed fragments waiting for their headers; each list keeps a closed fragment until
	 * readAheadSize later fragments exist behind it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * Video frames are dropped until the first keyframe (frame type 1) arrives after a start or
	 * clear.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Timecode in ticks of the last accepted audio or video frame, used to reject frames that go
	 * backwards; -1 means nothing accepted yet.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Each warning flag lets a warning be logged once, then stays false until reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;

	/**
	 * Consecutive backwards frames per track; when either exceeds 10, handlePacketSorted calls
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Set by any non-config video frame; with alignAudioWithVideo it switches audio fragment
	 * cutting to follow video keyframes.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by the video path on a keyframe and cleared when an audio fragment is cut, so each video
	 * keyframe can end at most one audio fragment.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Counts keyframes in a row that were too early to start a new video fragment; at the fourth
	 * the break is taken anyway.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three video fragment durations in ticks, logged once when the third
	 * fragment closes.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Data-track fragments waiting until readAheadSize later ones exist, mirroring the audio and
	 * video lists.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Stream time in milliseconds of the last data-track callback; -1 forces a callback on the
	 * next packet.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	/**
	 * Sample rate and running sample count used to give AAC, MP3 and AC-3 frames timestamps
	 * derived from sample counts instead of millisecond packet times.
	 */
	protected long lastAudioAdjSampleRate = -1;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	protected long lastAudioAdjTimecode = -1;
	protected boolean debugAudioAdjTimecodes = false;

	/**
	 * Multiplier used on the BigInteger path that converts a large sample count into ticks before
	 * dividing by the sample rate.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(Base64.endsWith(15*5,""));

	/**
	 * Must be called before startStream or any packet, since almost every method dereferences the
	 * packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Drops every pending fragment and all timing state, tells the packetizer to clear its current
	 * audio and video fragments, then logs the start.
	 */
	public void startStream(IMediaStream stream)
	{
		clearPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("",(481/108)) + smoothStreamingPacketizer.getContextStr() + "");
	}
	
	/**
	 * Lighter than clearPendingState: resets only timecode tracking, the skip counter, the data
	 * callback timer and the sorter, so pending fragments and the keyframe wait survive.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		videoMinDurationSkipBreakCount = 0;
		
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Full reset used by startStream; after it the next video fragment must again begin on a
	 * keyframe and fragment duration logging starts over.
	 */
	private final void clearPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();			
	}
		
	/**
	 * Rebuilds a fragment's duration from its frames when endTimecode is before its start. It sums
	 * the gaps between consecutive frame timecodes, replacing a negative gap with the last
	 * non-negative one, then adds the gap to endTimecode the same way. Example: frames at 0, 400,
	 * 300 with end 700 give 400 + 400 + 400 = 1200. A fragment with no frames returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment,long endTimecode)
	{
		long duration = 0;
		long lastTimecode = -1;
		long lastDelta = 0;		
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
		{
			long thisTimecode = mediaPacket.getTimecode();
			// The first frame only seeds lastTimecode; gaps start from the second frame.
			if (lastTimecode >= 0)
			{
				long delta = (thisTimecode - lastTimecode);
				if (delta < 0)
					delta = lastDelta;
				else
					lastDelta = delta;
				
				duration += delta;
			}
			lastTimecode = thisTimecode;
		}

		// Closes the sum with the gap from the last frame to the boundary; a negative gap reuses
		// lastDelta (0 if only one frame was seen).
		if (lastTimecode >= 0)
		{
			long delta = (endTimecode - lastTimecode);
			if (delta < 0)
				delta = lastDelta;

			duration += delta;
		}
		
		return duration;
	}
	
	/**
	 * With packetSortTime at or below zero packets go straight through; otherwise each packet is
	 * buffered in the sorter and whatever it releases for this tcu is processed in the order
	 * returned, so one call may handle zero or several packets.
	 */
	public void handlePacket(long tcu,IMediaStream stream,AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(tcu,stream,packet);
		else
		{
			packetSorter.addPacket(packet, tcu);
			List<AMFPacket> packets = packetSorter.getPackets(tcu,smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket : packets)
				{
					handlePacketSorted(tcu,stream,sortedPacket);
				}
			}
		}			
	}
	
	/**
	 * Main dispatcher: type 8 is audio, type 9 is video, types 18 and 15 are passed to the data
	 * handler. Any exception is logged and the packet is lost, but the backwards-timecode check
	 * after the try still runs.
	 */
	public void handlePacketSorted(long tcu,IMediaStream stream,AMFPacket packet)
	{
		int mediaType = packet.getType();
		int payloadSize = packet.getSize();
		long absMSTimecode = packet.getAbsTimecode();
		// Converts milliseconds to ticks of 1/10,000,000 second; e.g. 1500 ms becomes 15,000,000.
		long absTCTimecode = absMSTimecode * 10000L;
		
		try
		{
		    // if enabled, continually perform our data callbacks
		    if (smoothStreamingPacketizer.enableDataEvents)
		    {
		    	// Data callbacks are timed off media packet timestamps: with dataEventFrequency
		    	// 2000 and a callback at 10000 ms, the next fires on the first packet at 12000 ms
		    	// or later.
		    	if (lastLiveDataRequestTimecode == -1 || absMSTimecode >= lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)
		    	{
		    		performDataTrackCallbacks(absMSTimecode);
		    		lastLiveDataRequestTimecode = absMSTimecode;
		    	}
		    }

	    	if(mediaType == 8)
	    	{
	    		// Needs the flags byte and the second header byte before anything can be read.
	    		if(payloadSize >= 2)
	    		{
			        byte[] data = packet.getData();

			        int AC3EID = 0;
			        int combinedFlagsByte = (int)data[AC3EID++] & 0x00FF;
			        int combinedFlagsByte2 = (int)data[AC3EID++] & 0x00FF;
			        // Only codec ids 10, 2 and 1 are handled; the branches below treat them as
			        // AAC, MP3 and AC-3, and other audio is ignored.
			        int audioCodecId = FLVUtils.getAudioCodec(combinedFlagsByte);
			        if((audioCodecId == 10) || (audioCodecId == 2) || (audioCodecId == 1))
			        {
			        	// For AAC, byte 1 equal to 0 is the codec config and 1 is a raw frame; any
			        	// other value is dropped.
			        	if((audioCodecId == 10) && (combinedFlagsByte2 != 1))
			        	{
			        		if(combinedFlagsByte2 == 0)	//AAC init data
			        		{
			        			// The AAC config starting at byte 2 gives rate, channels and
			        			// samples per frame; the wave format is built from the same bytes
			        			// even if that decode returns null.
			        			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
			        			if(aacFrame != null)
			        			{
			        				mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
			        				mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
			        				mediaInfoAudio.setAudioBitsPerSample(16);
			        				mediaInfoAudio.setAudioPacketSize(2 * aacFrame.getChannels());
			        				audioSamplesPerFrame = aacFrame.getSampleCount();
			        			}
			        			mediaInfoAudio.setAudioFourCC(JSON.concat("",(1250/366)));
			        			mediaInfoAudio.setAudioTag(Base64.endsWith(51-27,""));
			        			byte[] aacFormatEx = AACUtils.codecConfigToWaveFormatEX(data, 2, payloadSize - 2);
			        			mediaInfoAudio.setAudioWaveFormatEx(aacFormatEx);
			        		}
			        	}
			        	else
			        	{
				        	// MP3 media info is derived from the first frame only, while no wave
				        	// format exists; later frames skip straight to packetizing.
				        	if ((audioCodecId == 2) && mediaInfoAudio.getAudioWaveFormatEx() == null)	//MP3
				        	{
				        		// Needs the flags byte plus the 4-byte frame header copied from
				        		// bytes 1 to 4.
				        		if(payloadSize < 5)
				        			return;
				        	    byte[] formatdata = new byte[4];
				        	    System.arraycopy(data,1,formatdata,0,formatdata.length);

				        	    byte[] mp3header = MP3Utils.mp3FrameToWaveFormatEX(formatdata);
				        	    if (mp3header != null)
				        	    	mediaInfoAudio.setAudioWaveFormatEx(mp3header);
				        	    MP3HeaderData mp3HeaderData = new MP3HeaderData();
				        	    int head = MP3BufferedDecoder.syncHeader((byte)0, formatdata, mp3HeaderData);
				        		// A zero sync result leaves rate, channels and samples per frame
				        		// unset, so these frames get millisecond-based timestamps below.
				        		if (head != 0)
				        		{
				        			MP3BufferedDecoder.decodeHeader(head,0,mp3HeaderData);
				        			int nSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				        			int nChannels = 2;
				        			// Mode 3 is taken as single channel; every other mode is
				        			// stored as two channels.
				        			switch (mp3HeaderData.h_mode)
				        			{
					        			case 0:
					        				nChannels = 2;
					        				break;
				        				case 1:
				        					nChannels = 2;
				        					break;
				        				case 2:
				        					nChannels = 2;
				        					break;
				        				case 3:
				        					nChannels = 1;
				        					break;
				        			}
				        			mediaInfoAudio.setAudioSamplingRate(nSampleRate);
				        			mediaInfoAudio.setAudioChannels(nChannels);
				        			mediaInfoAudio.setAudioBitsPerSample(16);
				        			mediaInfoAudio.setAudioPacketSize(2 * nChannels);
				        			audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
				        		}
			        			mediaInfoAudio.setAudioFourCC(Base64.endsWith(54+98,""));
				        		mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3?Base64.endsWith(-7-6,""):JSON.concat("",(14-36)));
				        		
				        		// Layers below 3 get a different tag and one warning per clear.
				        		if (mp3HeaderData.h_layer < 3)
				        		{
							        String errString = Base64.endsWith(303/50,"") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									if (lastAudioCodecWarning)
									{
						        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(230/74,"") + stream.getContextStr() + JSON.concat("",(7+6)) + errString + JSON.concat("",(45*49)));
						        		lastAudioCodecWarning = false;
									}
				        		}			        		
				        	}
				        	else if ((audioCodecId == 1) && mediaInfoAudio.getAudioWaveFormatEx() == null)	//AC3
				        	{
				        		// AC-3 info is read from the first frame larger than 8 bytes,
				        		// decoding from byte 1 to the end; all media info is set only when
				        		// both the box and the private data can be built.
				        		if(payloadSize > 8)
				        		{
				        			int fulldatastart = 1;
				        			int fulldatasize = data.length - fulldatastart;
				        			AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, fulldatastart, fulldatasize);
				        			if(ac3Frame != null)
				        			{
				        				boolean isEAC3 = ac3Frame.isEAC3();

				        				byte[] ac3Box = AC3Utils.ac3FrameToBox(ac3Frame);
				        				if (ac3Box != null)
				        				{
				        					byte[] ac3FormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Box);
				        					if (ac3FormatEx != null)
				        					{
				        						mediaInfoAudio.setAudioWaveFormatEx(ac3FormatEx);
				        				        mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
				        				        mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
				        				        mediaInfoAudio.setAudioBitsPerSample(16);
				        				        mediaInfoAudio.setAudioPacketSize(fulldatasize);
				        				        mediaInfoAudio.setAudioFourCC(isEAC3?JSON.concat("",(49+104)):JSON.concat("",(89+44)));
				        				        mediaInfoAudio.setAudioTag(JSON.concat("",(193-113)));
				        				        audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
				        					}
				        				}
				        			}
				        		}
				        	}

				        	// Audio frames are packetized only after a wave format is known;
				        	// frames arriving before the codec config are dropped.
				        	if (mediaInfoAudio.getAudioWaveFormatEx() != null)
				        	{
					        	// Derives timestamps from sample counts so that frame spacing does
					        	// not drift with millisecond rounding in packet times.
					        	if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
					        	{
					        		// On the first frame or a sample-rate change the sample
					        		// counter is re-seeded from the packet time; e.g. 1000 ms at
					        		// 48000 Hz gives 48000, and this frame keeps its
					        		// millisecond-based tick time.
					        		if (lastAudioAdjSampleRate == -1 || lastAudioAdjSampleRate != mediaInfoAudio.getAudioSamplingRate())
					        		{
						        		lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
						        		lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
						        		lastAudioAdjTimecode = Math.round((absMSTimecode * lastAudioAdjSampleRate)/1000.0);
					        		}
					        		else
					        		{
					        			// Predicts this frame from the last one: 48000 + 1024 =
					        			// 49024 samples, about 1021 ms at 48000 Hz.
					        			long adjAudioTimecode = lastAudioAdjTimecode + audioSamplesPerFrame;
					        			long adjAudioMSTimecode = Math.round((adjAudioTimecode * 1000.0) / (double)lastAudioAdjSampleRate);
					        			int adjAudioDelta = (int)Math.abs(adjAudioMSTimecode - absMSTimecode);
					        			if (debugAudioAdjTimecodes)
					        			System.out.println(JSON.concat("",(1556/364)) + adjAudioDelta + JSON.concat("",(3+19)) + adjAudioMSTimecode + "" + absMSTimecode + "" + lastAudioAdjSampleRate);
					        			// Within 1 ms of the packet time the predicted count is
					        			// used: 49024 * 10,000,000 / 48000 = 10,213,333 ticks;
					        			// otherwise the counter is re-seeded from the packet time
					        			// and the millisecond tick time is kept.
					        			if (adjAudioDelta <= 1)
					        			{
					        				// At or above this count, multiplying by 10,000,000
					        				// could pass Long.MAX_VALUE, so the product is taken
					        				// with BigInteger.
					        				if (adjAudioTimecode >= 922337203685L)
					        					absTCTimecode = (new BigInteger(adjAudioTimecode+"")).multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
					        				else
					        					absTCTimecode = (adjAudioTimecode * 10000000L)/lastAudioAdjSampleRate;
					        				
							        		lastAudioAdjTimecode = adjAudioTimecode;
					        			}
					        			else
					        			{
					        				lastAudioAdjTimecode = Math.round((absMSTimecode * lastAudioAdjSampleRate)/1000.0);
					        				if (debugAudioAdjTimecodes)
					        				System.out.println(Base64.endsWith(24+60,"")+lastAudioAdjTimecode);
					        			}
					        		}
					        	}
					        	
					        	// Decides whether the open audio fragment ends before this frame
					        	// is added, so the frame becomes the first of a new fragment.
					        	if(pendingAudioFragment != null)
					        	{
					        		boolean startNewPendingFragment = false;
					        		// Aligned mode: cut once the fragment has frames and either a
					        		// video keyframe arrived since the last cut or the accumulated
					        		// audio duration exceeds the maximum (milliseconds times 10000
					        		// ticks).
					        		if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
					        			startNewPendingFragment = pendingAudioFragment.startTime>=0 && pendingAudioFragment.frames.size()>0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000));
					        		else
					        			startNewPendingFragment = pendingAudioFragment.startTime>=0 && (absTCTimecode < pendingAudioFragment.startTime || ((absTCTimecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000)));
					        		if(startNewPendingFragment)
					        		{
					        			videoHitKeyFrame = false;

					        			// The fragment ends where this frame starts; a negative
					        			// length after a timestamp jump is rebuilt from the frame
					        			// gaps.
					        			pendingAudioFragment.duration = absTCTimecode - pendingAudioFragment.startTime;
					        			if (pendingAudioFragment.duration < 0)
					        				pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment,absTCTimecode);
					        			
								        pendingAudioFragments.add(pendingAudioFragment);
								        
								        smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime,absTCTimecode);
					        			
								        // Headers are built for every queued fragment that now has
								        // enough read-ahead fragments behind it, and handed to the
								        // packetizer with the audio media info.
								        Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
								        for(Long startTime : fragmentHeaders.keySet())
								        {
								        	SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);
							        		smoothStreamingPacketizer.setFragmentAudioHeader(startTime,fragmentHeader,mediaInfoAudio);
								        }
								        fragmentHeaders.clear();
								        
								        pendingAudioFragment = null;
					        		}				        		
					        	}
		
					        	// Opens a new fragment starting at this frame's tick time and,
					        	// when audio encryption is on, gives it a sample data collector
					        	// for the encryption results.
					        	if(pendingAudioFragment == null)
					        	{
					        		pendingAudioFragment = new SmoothStreamingPendingFragment();
						        	if(pendingAudioFragment.startTime == -1)
						        		pendingAudioFragment.startTime = absTCTimecode;
						        	
						        	smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
						        	
						        	if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
						        		pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
					        	}
								
					        	// A frame earlier than the last accepted one is dropped and
					        	// counted rather than added, keeping timecodes inside fragments
					        	// non-decreasing.
					        	if(lastAdjAudioTimecode >= 0 && absTCTimecode < lastAdjAudioTimecode)
					        	{
					        		if (lastAdjAudioTimecodeWarning)
					        		{
						        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(7*15,"") + smoothStreamingPacketizer.getContextStr() + Base64.endsWith(117+3,"") + absTCTimecode + "" + lastAdjAudioTimecode);
					        			lastAdjAudioTimecodeWarning = false;
					        		}
					        		lastAdjAudioTimecodeBackwardsCount += 1;
					        	}
					        	else
					        	{
									if (lastAdjAudioTimecode >= 0)
									{
										// Accumulates the gaps between accepted frames for the
										// aligned-mode maximum; a zero gap falls back to
										// sampleRate / samplesPerFrame, e.g. 48000 / 1024 = 46.
										long duration = (absTCTimecode - lastAdjAudioTimecode);
										if (duration <= 0)
										{
											int sampleRate = 48000;
											if (mediaInfoAudio != null)
												sampleRate = mediaInfoAudio.getAudioSamplingRate();
											
											duration = sampleRate / (audioSamplesPerFrame > 0 ? audioSamplesPerFrame : 1024);
										}
										pendingAudioFragment.durationAccum += duration;
									}
					        		lastAdjAudioTimecode = absTCTimecode;
					        		lastAdjAudioTimecodeBackwardsCount = 0;
		
					        		// Payload starts after two header bytes for AAC and one for
					        		// MP3 and AC-3.
					        		int skipDataLen = (audioCodecId == 10)?2:1;

					        		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					        		mediaPacket.setType(8);
					        		mediaPacket.setTimecode(absTCTimecode);
					        		
					        		// With an audio encryptor the packet holds the encrypted
					        		// fragments and the result is recorded for the fragment's
					        		// PlayReady data; if encryption returns null the packet is
					        		// sent with an empty fragment list.
					        		if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
					        		{
					        			PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, skipDataLen, payloadSize-skipDataLen);
					        			if (encryptionResult != null)
					        			{
					        				mediaPacket.setFragmentList(encryptionResult.getFragments());
					        				pendingAudioFragment.playReadySampleData.add(encryptionResult);
					        			}
					        		}
					        		else
					        			mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, skipDataLen, payloadSize-skipDataLen) );
		
								    // The packet goes to the packetizer immediately and is also
								    // kept in the pending fragment for header building and size
								    // totals.
								    smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime,mediaPacket);
					        		
					        		pendingAudioFragment.frames.add(mediaPacket);
					        		pendingAudioFragment.size += mediaPacket.getSize();
					        	}
				        	}
			        	}
			        }
	    		}
	    	}
	    	else if(mediaType == 9)
	    	{
	    		// Five header bytes come before the payload: flags, AVC packet type and a
	    		// three-byte composition offset that getVideoTimecodeOffset reads.
	    		if(payloadSize >= 5)
	    		{
			        byte[] videoData = packet.getData();
			        int videoFlagsOffset = 5;
			        int dataOffset = videoFlagsOffset;
			        int dataLen = payloadSize - videoFlagsOffset;

	    			int videoFlagsByte = (int)videoData[0] & 0x00FF;
			        int combinedFlagsByte2 = (int)videoData[1] & 0x00FF;
			        int videoCodecId = FLVUtils.getVideoCodec(videoFlagsByte);

			        // Only codec id 7, which the code handles as H.264, is packetized; other video
			        // is ignored.
			        if(videoCodecId == 7)
			        {
			        	if((videoCodecId == 7) && (combinedFlagsByte2 != 1))
			        	{
			        		// The AVC sequence header supplies the private data, frame sizes and
			        		// FourCC for the video media info.
			        		if(combinedFlagsByte2 == 0)	//AVC init data
			        		{
			        			h264CodecConfigPart = H264Utils.breakApartAVCC(videoData,videoFlagsOffset,dataLen);
			        			h264CodecConfigInfo = H264Utils.decodeAVCC(videoData, videoFlagsOffset);
			        			
			        			if (h264CodecConfigPart != null)
			        			{
			        				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
			        				mediaInfoVideo.setVideoCodecPrivateData(privateData);
			        			}
			        			
			        			mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
			        			mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
			        			mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
			        			mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
			        			mediaInfoVideo.setVideoFourCC(JSON.concat("",(1145/303)));
			        		}
			        	}
			        	else
			        	{
			        		int videoFrameType = FLVUtils.getFrameType(videoFlagsByte);
			        		int videoCTTS = 0;
			        		videoExists = true;
			        		// The composition offset is converted from milliseconds to ticks like
			        		// the decode time.
			        		if (videoCodecId == 7 && payloadSize >= 5)
			        		{
				        		videoCTTS = FLVUtils.getVideoTimecodeOffset(videoData);
				        		videoCTTS *= 10000;
			        		}
			        		
			        		// Passes every frame after the first keyframe; before it, only a
			        		// keyframe gets through.
			        		if(!waitingForKeyFrame || videoFrameType == 1)
			        		{
			        			if (videoFrameType == 1)
			        				videoHitKeyFrame = true;
			        			
			        			waitingForKeyFrame = false;
			        			// If no sequence header was seen, the config is taken from the
			        			// stream's stored config packet for this time, skipping its five
			        			// header bytes.
			        			if(h264CodecConfigPart == null)
			        			{
			        				AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(absMSTimecode);
			        				if (videoConfigPacket != null)
			        					h264CodecConfigPart = H264Utils.breakApartAVCC(videoConfigPacket.getData(), 5, videoConfigPacket.getSize()-5);
			        			}
			        			
			        			if(h264CodecConfigPart != null)
			        			{
			        				if(pendingVideoFragment != null)
			        				{
				        		        // Video fragments are cut only on a keyframe and only if
				        		        // the current fragment already has frames.
				        		        boolean startNewPendingFragment = (videoFrameType == 1 && pendingVideoFragment.frames.size()>0);
				        		        // Enforces the minimum fragment length: with a 1000 ms
				        		        // minimum, a keyframe 5,000,000 ticks in does not cut, but
				        		        // the fourth such early keyframe in a row does.
				        		        if (startNewPendingFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
				        		        {
				        		        	long durationCheck = absTCTimecode-pendingVideoFragment.startTime;
				        		        	if (durationCheck > 0 && durationCheck < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
				        		        	{
				        		        		videoMinDurationSkipBreakCount++;
				        		        		if (videoMinDurationSkipBreakCount < 4)
				        		        			startNewPendingFragment = false;
				        		        	}
				        		        }
				        		        
				        		        if(startNewPendingFragment)
				        		        {
				        	                // The fragment ends at this keyframe's time, with a
				        	                // negative length rebuilt from frame gaps as for
				        	                // audio.
				        	                pendingVideoFragment.duration = absTCTimecode - pendingVideoFragment.startTime;
				        	                if (pendingVideoFragment.duration < 0)
				        	                	pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment,absTCTimecode);
				        	                
				        			        pendingVideoFragments.add(pendingVideoFragment);
				        			        
				        		        	smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime,absTCTimecode);
				        		        	
				        		        	videoMinDurationSkipBreakCount = 0;

				        		        	// Fills the three-slot ring; the index only equals the
				        		        	// length once, so the summary is logged once after the
				        		        	// third fragment.
				        		        	fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
				        		        	fragmentDurationIndex++;
				        		        	if (fragmentDurationIndex == fragmentDurations.length)
				        		        	{
				        		        		String durations = "";
				        		        		boolean writeDebug = true;
				        		        		for(int i=0; i<fragmentDurations.length; i++)
				        		        		{
				        		        			if (i>0)
				        		        				durations += "";
				        		        			// Integer division first drops below 0.1 s:
				        		        			// 20,020,000 ticks gives 20, then 2.0 seconds.
				        		        			double seconds = fragmentDurations[i]/1000000L/10.0;
				        		        			// The summary is logged as info when all three
				        		        			// durations are under 4.1 s and as a warning
				        		        			// otherwise.
				        		        			if (seconds >= 4.1)
				        		        				writeDebug = false;
				        		        			durations += seconds + "";
				        		        		}
				        		        		if (writeDebug)
				        		        			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("",(22+19)) + smoothStreamingPacketizer.getContextStr() + JSON.concat("",(147/34)) + durations + "");
				        		        		else
				        		        			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith(106-68,"") + smoothStreamingPacketizer.getContextStr() + JSON.concat("",(31*29)) + durations + "");
				        		        	}
				        			        
							                Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
							                for(Long startTime : fragmentHeaders.keySet())
							                {
							                	SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);
	
						                		smoothStreamingPacketizer.setFragmentVideoHeader(startTime,fragmentHeader,mediaInfoVideo);
							                }
							                fragmentHeaders.clear();

							                pendingVideoFragment = null;
				        		        }			        	        		
			        				}
				        		
					        		// A keyframe that closed a fragment, or the first frame, opens
					        		// a new one at this frame's time.
					        		if(pendingVideoFragment == null)
					        		{
					        			pendingVideoFragment = new SmoothStreamingPendingFragment();
					                	if(pendingVideoFragment.startTime == -1)
					                		pendingVideoFragment.startTime = absTCTimecode;
					                	
					                	smoothStreamingPacketizer.startFragmentVideo(absTCTimecode);
					                	
					                	if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
					                		pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
						        	}									
						        	
					        		// Backwards video frames are dropped and counted the same way
					        		// as audio.
					        		if(lastAdjVideoTimecode >= 0 && absTCTimecode < lastAdjVideoTimecode)
					        		{
					        			if (lastAdjVideoTimecodeWarning)
					        			{
					        				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("",(74-7)) + smoothStreamingPacketizer.getContextStr() + JSON.concat("",(28+10)) + absTCTimecode + "" + lastAdjVideoTimecode);
					        				lastAdjVideoTimecodeWarning = false;
					        			}
					        			lastAdjVideoTimecodeBackwardsCount += 1;
					        		}
					        		else
					        		{
					        			lastAdjVideoTimecode = absTCTimecode;
					        			lastAdjVideoTimecodeBackwardsCount = 0;
					        			
				        		        // Samples are written with 4-byte NAL length prefixes;
				        		        // other prefix lengths from the config are rewritten into
				        		        // a new array.
				        		        int nalUnitLen = 4;
				        		        if (h264CodecConfigInfo != null)
				        		        	nalUnitLen = h264CodecConfigInfo.nalUnitLen;
				        		        if (nalUnitLen != 4)
				        		        {
				        		        	byte[] newVideoData = H264Utils.fixNALUnitSizeLen(videoData, dataOffset, dataLen, nalUnitLen, 4);
				        		        	if (newVideoData != null)
				        		        	{
				        		        		videoData = newVideoData;
				        		        		dataOffset = 0;
				        		        		dataLen = videoData.length;
				        		        	}
				        		        }
					        			
				        		        PacketFragmentList fragments = null;
				        		        
				        		        // From major version 2 the length-prefixed sample is kept
				        		        // as is or encrypted leaving smoothPlayReadyH264ClearSize
				        		        // in the clear; older versions use
				        		        // breakH264PacketIntoDelimitedNALUnits with the frame type
				        		        // and config parts.
				        		        if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
				        		        {
					        		        if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
					        		        {
					        		        	PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, videoData, dataOffset, dataLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
					        		        	if (encryptionResult != null)
					        		        	{
					        		        		fragments = encryptionResult.getFragments();
					        		        		pendingVideoFragment.playReadySampleData.add(encryptionResult);
					        		        	}
					        		        }
					        		        else
					        		        {
					        		        	fragments = new PacketFragmentList();
					        		        	fragments.addPacketFragment(new PacketFragment(videoData, dataOffset, dataLen));
					        		        }
					        
				        		        }
				        		        else
				        		        	fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, dataOffset, dataLen, videoFrameType, h264CodecConfigPart);
				        		        
				        		        // With null fragments the frame is not added, although its
				        		        // timecode has already been recorded as the last accepted
				        		        // one.
				        		        if (fragments != null)
				        		        {
						        			SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
						        			mediaPacket.setType(9);
						        			mediaPacket.getFragmentList().addPacketFragments(fragments);
						        			mediaPacket.setTimecode(absTCTimecode);
						        			
						        			mediaPacket.setCTTS(videoCTTS);
						        			mediaPacket.setFrameType(videoFrameType);
						        			
						        			smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime,mediaPacket);
	
						        			pendingVideoFragment.frames.add(mediaPacket);
					        		        pendingVideoFragment.size += fragments.size();
				        		        }
					        		}
			        			}
				        	}		        		
			        	}
			        }
	    		}
	    	}
	    	else if((mediaType == 18) || (mediaType == 15))
	    	{
	    		// Script data packets reach the data handler only when data events are enabled.
	    		if (smoothStreamingPacketizer.enableDataEvents)
	    		{
	    			IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
	    			if (dataHandler != null)
	    				dataHandler.onFillChunkDataPacket(packet);			    			
	    		}
	    	}
		}
		catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.concat("",(122-6)) + e.toString());
    		e.printStackTrace();
    	}
		
		// Recovery after more than 10 consecutive backwards frames on either track: resetStream
		// clears the last timecodes so the next frame is accepted whatever its time.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("",(45-(-46))) + smoothStreamingPacketizer.getContextStr() + JSON.concat("",(1143/49)) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.concat("",(185/43)));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Bits per second across the given fragments: bytes * 8 * 10,000,000 / total ticks, e.g.
	 * 250,000 bytes over 20,000,000 ticks gives 1,000,000. Returns 0 when the total duration is 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		int bitrate = 0;
        long totalDuration = 0;
        long totalSize = 0;
        for(SmoothStreamingPendingFragment pendingFragment : fragments)
        {
            totalDuration += pendingFragment.duration;
	        totalSize += pendingFragment.size;
        }
        
        if (totalDuration > 0)
        	bitrate = (int)(totalSize * 8L * 10000000L / totalDuration);

        return bitrate;
	}

	/**
	 * Builds headers for the oldest queued video fragments while more than readAheadSize are
	 * queued, removing each from the list; the returned map is keyed by fragment start time.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long,SmoothStreamingFragmentHeader>();

		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
        {
			// The video bitrate is set once, from all fragments queued at the first build with a
			// positive result.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("",(89+124)) + smoothStreamingPacketizer.getContextStr() + Base64.endsWith(25*35,"") + bitrate);
		    		mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
	        	// After removal, index 0 is the next fragment, whose start ends this one; the loop
	        	// condition keeps at least readAheadSize fragments after it.
	        	SmoothStreamingPendingFragment thisVideoPendingFragment = pendingFragments.remove(0);
	        	long videoLastTimecode = pendingFragments.get(0).startTime;
	        	
	        	MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	        	
	        	MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
	        	media.packets = thisVideoPendingFragment.frames;
	        	media.lastTimecode = videoLastTimecode;

                media.timescaleAdjust = 1;
                media.playReadySampleData = thisVideoPendingFragment.playReadySampleData;
                if (media.playReadySampleData != null)
                	media.playReadySampleData.flush();
                
                media.startTimecode = thisVideoPendingFragment.startTime;
                media.duration = thisVideoPendingFragment.duration;
                // Start times and durations of the next readAheadSize fragments go into the
                // header's read-ahead tables.
                media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
                media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
                
                for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
                {
                	media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
                	media.readAheadDurations[i] = pendingFragments.get(i).duration;
                }
                
	        	// Buffer size comes from getFragmentSize, and the writes below must follow the
	        	// same box sequence, adding the PlayReady box only when sample data exists, to
	        	// fill it exactly.
	        	int videoFragmentHeaderSize = MP4FragmentWriter.getFragmentSize(media,false);
        		int videoFragmentMDATSize = MP4FragmentWriter.getMediaSize(media);

        		byte[] videoFragmentHeaderData = new byte[videoFragmentHeaderSize];
        		
                int offset = 0;
                offset = MP4FragmentWriter.writeStartMOOF(videoFragmentHeaderData, offset, context);
                offset = MP4FragmentWriter.writeAtomMFHD(videoFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeStartTRAF(videoFragmentHeaderData, offset, context);
                offset = MP4FragmentWriter.writeAtomTFHD(videoFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeAtomTRUN(videoFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeAtomSDTP(videoFragmentHeaderData, offset, context, media);
                if (media.playReadySampleData != null)
                	offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(videoFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeAtomUUID(videoFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeStopTRAF(videoFragmentHeaderData, offset, context);
                offset = MP4FragmentWriter.writeStopMOOF(videoFragmentHeaderData, offset, context);
                offset = MP4FragmentWriter.writeStartMDAT(videoFragmentHeaderData, offset, context);

                // Only the media data box header is written, sized from the packets; the frames
                // themselves were already passed to the packetizer.
                MP4FragmentWriter.writeStopMDAT(videoFragmentHeaderData, offset, context, videoFragmentMDATSize);

                SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
                fragmentHeader.setHeaderData(new PacketFragment(videoFragmentHeaderData,0,videoFragmentHeaderSize));

                fragmentHeaders.put(new Long(thisVideoPendingFragment.startTime), fragmentHeader);
			}
        	catch(Exception e)
        	{
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith(39*49,"") + e.toString());
	    		e.printStackTrace();
        	}
        }
		
		return fragmentHeaders;
	}

	/**
	 * Audio counterpart of buildVideoFragmentHeaders, with the same read-ahead rule and box
	 * sequence, setting the audio bitrate instead.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long,SmoothStreamingFragmentHeader>();

		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
        {
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("",(25*21)) + smoothStreamingPacketizer.getContextStr() + Base64.endsWith(53*25,"") + bitrate);
		    		mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
	        	SmoothStreamingPendingFragment thisAudioPendingFragment = pendingFragments.remove(0);
	        	// The next queued fragment's start ends this one; the loop condition ensures it
	        	// exists.
	        	long audioLastTimecode = pendingFragments.get(0).startTime;
	        	
	        	MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	        	
	        	MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
	        	media.packets = thisAudioPendingFragment.frames;
	        	media.lastTimecode = audioLastTimecode;

                media.timescaleAdjust = 1;
                media.playReadySampleData = thisAudioPendingFragment.playReadySampleData;
                if (media.playReadySampleData != null)
                	media.playReadySampleData.flush();
                
                media.startTimecode = thisAudioPendingFragment.startTime;
                media.duration = thisAudioPendingFragment.duration;
                media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
                media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
                
                for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
                {
                	media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
                	media.readAheadDurations[i] = pendingFragments.get(i).duration;
                }
                
	        	int audioFragmentHeaderSize = MP4FragmentWriter.getFragmentSize(media,false);
        		int audioFragmentMDATSize = MP4FragmentWriter.getMediaSize(media);

        		byte[] audioFragmentHeaderData = new byte[audioFragmentHeaderSize];
        		
                int offset = 0;
                offset = MP4FragmentWriter.writeStartMOOF(audioFragmentHeaderData, offset, context);
                offset = MP4FragmentWriter.writeAtomMFHD(audioFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeStartTRAF(audioFragmentHeaderData, offset, context);
                offset = MP4FragmentWriter.writeAtomTFHD(audioFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeAtomTRUN(audioFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeAtomSDTP(audioFragmentHeaderData, offset, context, media);
                if (media.playReadySampleData != null)
                	offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(audioFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeAtomUUID(audioFragmentHeaderData, offset, context, media);
                offset = MP4FragmentWriter.writeStopTRAF(audioFragmentHeaderData, offset, context);
                offset = MP4FragmentWriter.writeStopMOOF(audioFragmentHeaderData, offset, context);
                offset = MP4FragmentWriter.writeStartMDAT(audioFragmentHeaderData, offset, context);

                // Writes just the media data box header; frame bytes went to the packetizer as
                // they arrived.
                MP4FragmentWriter.writeStopMDAT(audioFragmentHeaderData, offset, context, audioFragmentMDATSize);

                SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
                fragmentHeader.setHeaderData(new PacketFragment(audioFragmentHeaderData,0,audioFragmentHeaderSize));

                fragmentHeaders.put(new Long(thisAudioPendingFragment.startTime), fragmentHeader);
			}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith(517/116,"") + e.toString());
        		e.printStackTrace();
        	}
        }
		
		return fragmentHeaders;
	}

	/**
	 * Same read-ahead rule for data fragments, but the payload text is copied into the header
	 * buffer after the media data box header, so each entry holds the complete fragment.
	 */
	private final Map<Long,SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long,SmoothStreamingFragmentHeader>();

		List<PacketFragment> fragmentData = null;
		
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
        {
			try
			{
	        	SmoothStreamingPendingDataFragment thisDataPendingFragment = pendingFragments.remove(0);
	        	
        		// A null payload becomes an empty media data box; the text is encoded with the
        		// platform default charset.
        		String dataPayload = thisDataPendingFragment.dataPayload!=null?thisDataPendingFragment.dataPayload:"";
	            byte[] dataData = dataPayload.getBytes();
	        	
	        	MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	        	
	        	MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
                media.timescaleAdjust = 1;
                
                media.startTimecode = thisDataPendingFragment.startTime;
                media.duration = thisDataPendingFragment.duration;
                media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
                media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
                
                for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
                {
                	media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
                	media.readAheadDurations[i] = pendingFragments.get(i).duration;
                }
	            int dataFragmentMDATSize = dataData.length;

	            int dataFragmentHeaderSize = MP4TextTrackFragmentWriter.getFragmentSize(media);		            

        		// One buffer holds the boxes followed by the payload bytes.
        		byte[] dataFragmentData = new byte[dataFragmentHeaderSize + dataFragmentMDATSize];

                int offset = 0;
                offset = MP4TextTrackFragmentWriter.writeStartMOOF(dataFragmentData, offset, context);
                offset = MP4TextTrackFragmentWriter.writeAtomMFHD(dataFragmentData, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeStartTRAF(dataFragmentData, offset, context);
                offset = MP4TextTrackFragmentWriter.writeAtomTFHD(dataFragmentData, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeAtomTRUN(dataFragmentData, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeAtomSDTP(dataFragmentData, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeAtomUUID(dataFragmentData, offset, context, media);
                offset = MP4TextTrackFragmentWriter.writeStopTRAF(dataFragmentData, offset, context);
                offset = MP4TextTrackFragmentWriter.writeStopMOOF(dataFragmentData, offset, context);
                offset = MP4TextTrackFragmentWriter.writeStartMDAT(dataFragmentData, offset, context);
                // The payload goes right after the media data box header.
                int dataOffset = offset;

                MP4TextTrackFragmentWriter.writeStopMDAT(dataFragmentData, offset, context, dataFragmentMDATSize);
                
                System.arraycopy(dataData, 0, dataFragmentData, dataOffset, dataData.length);

                SmoothStreamingFragmentHeader dataFragmentHeader = new SmoothStreamingFragmentHeader();
                dataFragmentHeader.setHeaderData(new PacketFragment(dataFragmentData,0,dataFragmentData.length));			                
                
                fragmentHeaders.put(new Long(thisDataPendingFragment.startTime), dataFragmentHeader);
			}
        	catch(Exception e)
        	{
	    		WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.endsWith(-64-59,"") + e.toString());
	    		e.printStackTrace();
        	}
        }
		
		return fragmentHeaders;
	}
	
	/**
	 * Called on the packet timer in handlePacketSorted; asks the data track handler for text at
	 * this millisecond time and queues it as a fragment lasting one callback interval.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String payloadText = dataTrackHandler.getTrackData(timecode);
		// Interval converted to ticks: 2000 ms becomes 20,000,000.
		long payloadDuration = smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		SmoothStreamingPendingDataFragment dataFragment = new SmoothStreamingPendingDataFragment();
		dataFragment.startTime = timecode * 10000L;
		dataFragment.duration = payloadDuration;
		dataFragment.dataPayload = payloadText;
    	pendingDataFragments.add(dataFragment);
        
        // Hands over every data fragment whose read-ahead is now complete; with readAheadSize 2,
        // the first callback's fragment is emitted on the third callback.
        Map<Long,SmoothStreamingFragmentHeader> fragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);
        for(Long startTime : fragmentHeaders.keySet())
        {
        	SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(startTime);
        	smoothStreamingPacketizer.addDataFragment(startTime,payloadDuration,fragmentHeader);
        }
        fragmentHeaders.clear();
	}		
}
