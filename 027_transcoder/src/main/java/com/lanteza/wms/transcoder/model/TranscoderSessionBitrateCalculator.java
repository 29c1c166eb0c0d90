/*
 * Estimates audio and video bitrates of an incoming stream from the packets it sees. handlePacket
 * routes each media packet to a per-type CalculatorValues accumulator and each metadata packet to
 * inspectOnMetaData, whose declared data rates take precedence over measured ones. Measuring ends,
 * by clearing calculating, once both declared rates are known or the wall-clock time since the
 * first packet exceeds bitrateCalculatorDuration.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	/**
	 * Accumulates bytes and elapsed timecode for one track; a packet's size is added only when the
	 * next packet arrives, using the timecode gap as that packet's duration.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30 ;
		int maxDuration = 1000; 
		String propertyPrefix = "";
		
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long timecode = packet.getAbsTimecode();
			int size = packet.getSize();
			if (firstTimecode < 0)
			{
				firstTimecode = timecode;
			}
			else
			{
				// Gaps that run backwards or exceed maxDuration are replaced by defaultDuration;
				// with the defaults a 1500 ms jump counts as 30 ms.
				long delta = timecode - lastTimecode;
				if (delta < 0)
					delta = defaultDuration;
				else if (delta > maxDuration)
					delta = defaultDuration;
				totalDuration += delta;
				totalBytes += lastSize;
			}
			
			lastTimecode = timecode;
			lastSize = size;
		} 
	
		/**
		 * Turns bytes over milliseconds into bits per second, e.g. 3750 bytes over 1000 ms gives
		 * 8*3750*1000/1000 = 30000; returns 0 until some duration has been counted.
		 */
		public long getBitrate()
		{
			if (totalDuration > 0)
				return 8*totalBytes * 1000 / totalDuration;
				
			return 0;
		}
	}
	
	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
	
	/**
	 * Reads optional overrides for the window length and the per-track default and maximum gaps
	 * from the transcoder's properties, keeping the field values when a property is absent, then
	 * copies them into both accumulators.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		WMSProperties wmsProperties = liveStreamTranscoder.getProperties();
		bitrateCalculatorDuration = wmsProperties.getPropertyInt(Base64.endsWith(30 - -16, ""), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = wmsProperties.getPropertyInt(Base64.endsWith(-64 - 17, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = wmsProperties.getPropertyInt(Base64.endsWith(12 - -26, ""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = wmsProperties.getPropertyInt(JSON.concat("", 587 / 117), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = wmsProperties.getPropertyInt(JSON.concat("", -39 - -45), bitrateCalculatorMaxVideoDuration);
		String propertyPrefix = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.propertyPrefix = propertyPrefix + JSON.concat("", 57 * 13);
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.propertyPrefix = propertyPrefix + Base64.endsWith(49 - -48, "");
	}
	
	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
		OnMetadataBasic metadata = FLVUtils.getOnMetadataData(packet);
		if (metadata != null)
		{
			if (metadata.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// The metadata rate is scaled by 1024, so a declared 128 becomes 131072.
				audioDataRate = (int) (metadata.audiodatarate * 1024);
			}
			if (metadata.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int) (metadata.videodatarate * 1024);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Wall-clock time, not packet timecodes, bounds the measuring window, so it starts with
		// the first call of any packet type.
		long curTimecode = System.currentTimeMillis();
		if (startTimecode < 0)
		{
			startTimecode = curTimecode;
		}
		
		switch (packet.getType())
		{
			case 9: // video
				// Codec configuration packets carry no media samples and are kept out of the byte
				// and duration totals.
				if (!FLVUtils.isVideoCodecConfig(packet))
					videoValues.handlePacket(stream, packet);
				break;
			case 8: // audio
				if (!FLVUtils.isAudioCodecConfig(packet))
					audioValues.handlePacket(stream, packet);
				break;
			case 18: // metadata
				inspectOnMetaData(stream, packet);
				break;
			default:
				break;
		}	
		
		// Once false, calculating stays false unless setCalculating resets it; later packets still
		// keep updating the totals.
		if ((haveAudioDataRate && haveVideoDataRate) || (curTimecode - startTimecode > bitrateCalculatorDuration))
		{
			calculating = false;
		}
	}
	
	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	/**
	 * A declared metadata rate wins over the measured estimate.
	 */
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return videoDataRate;
		return videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		return audioValues.getBitrate();
	}

}
