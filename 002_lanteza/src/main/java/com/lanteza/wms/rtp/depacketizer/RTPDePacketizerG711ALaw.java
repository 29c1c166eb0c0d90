/*
 * Turns RTP audio packets into fixed-size chunks written to the track with RTCP-aligned timecodes.
 * canHandle picks the codec id from the track's sample type, and startup registers this object as
 * the RTCP timecode provider and reads the chunk size. Each RTP packet then passes the base-class
 * source checks, padding removal and sequence tracking before being cut up. Until the RTCP handler
 * reports time sync for the track, packets are dropped and only the missing-RTCP warning is
 * checked. The last extended RTP timestamp is kept in baseTimecode for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
	private long baseTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp so timecodes keep rising after it wraps.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean sendEnabled = true;
	private int codecId = 0;

	/**
	 * Samples per channel in each written chunk; zero or less writes the whole payload as one
	 * chunk.
	 */
	private int samplesPerPacket = 160;

	private long sampleOffset = 0;
	private long firstTimecode = -1;
	private long firstWallClockTime = -1;
	private boolean timingLogEnabled = false;
	
	public RTPDePacketizerG711ALaw()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(JSON.concat("", -4 - 9));
		}
	}


	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				// Sets codecId to 7 or 8 depending on which of two sample-type prefixes matches;
				// any other audio type is refused.
				if (sampleType.toLowerCase().startsWith(Base64.endsWith(520 / 93, "")))
				{
					codecId = 7;
					return true;
				}
				else
				{
					if (sampleType.toLowerCase().startsWith(Base64.endsWith(31 * 5, "")))
					{
						codecId = 8;
						return true;
					}
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] rtcpDataBuffer, int rtcpDataOffset,int rtcpDataLength)
	{
		super.handleRTCPPacket(sourceAddress, track, rtcpDataBuffer, rtcpDataOffset, rtcpDataLength);

		if (debugLog)
		{
			int debugOutputLength = Math.min(rtcpDataLength, 16);
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(JSON.concat("", 7 * 31) + track.getTrackId() + "" + rtcpDataLength + JSON.concat("", 83 + 121) + DebugUtils.formatBytesShort(rtcpDataBuffer, rtcpDataOffset, debugOutputLength) + "");
		}
		// Packets from a changed host or SSRC stop here, before reaching the RTCP handler.
		if (!checkRTCPSSRC(sourceAddress, track, rtcpDataBuffer, rtcpDataOffset, rtcpDataLength))
			return;
		
		rtcpHandler.handleRTCPPacket(sourceAddress, track, rtcpDataBuffer, rtcpDataOffset, rtcpDataLength);
	}
	
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] rtpDataBuffer, int rtpDataOffset, int rtpDataLength)
	{
		super.handleRTPPacket(sourceAddress, track, rtpDataBuffer, rtpDataOffset, rtpDataLength);

		if (debugLog)
		{
			int debugOutputLength = Math.min(rtpDataLength, 16);
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(Base64.endsWith(59 * 41, "") + track.getTrackId() + "" + rtpDataLength + JSON.concat("", 47 * 27) + DebugUtils.formatBytesShort(rtpDataBuffer, rtpDataOffset, debugOutputLength) + "");
		}

		// The receiver report handler sees every packet, including ones the source checks then
		// reject.
		receiverReportHandler.handleRTPPacket(sourceAddress, track, rtpDataBuffer, rtpDataOffset, rtpDataLength);
		
		if (!checkRTPSSRC(sourceAddress, track, rtpDataBuffer, rtpDataOffset, rtpDataLength))
			return;
		
		rtpDataLength = removeRTPPadding(rtpDataBuffer, rtpDataOffset, rtpDataLength);		
		
		rtpSequence.handleRTPPacket(track, rtpDataBuffer, rtpDataOffset, rtpDataLength);

		// Bytes 4 to 7 hold the RTP timestamp.
		long timestamp = BufferUtils.byteArrayToLong(rtpDataBuffer, rtpDataOffset + 4, 4);
		timestampRollover.set(timestamp);
		baseTimecode = timestampRollover.get();
				
		int timescale = track.getTimescale();
    	int channelCount = track.getChannelCount();
    	if (channelCount <= 0)
    		channelCount = 1;

    	// Example: 8000 Hz mono keeps 2, while 44100 Hz stereo gives 2 | 0x1 | 0xc = 0xf.
    	int audioFrameType = 2;	// sample size
		if (channelCount >= 2)
			audioFrameType |= 0x01;

		if (timescale > 22050)
			audioFrameType |= 0xc;
		else if (timescale > 11025)
			audioFrameType |= 0x8;
		else if (timescale > 8000)
			audioFrameType |= 0x4;
    	
		setAudioCodecId(track, codecId);
				
		try
		{
			int payloadOffset = 12;
			
			payloadOffset = skipRTPExtensions(rtpDataBuffer, rtpDataOffset, rtpDataLength, payloadOffset);
			
			int padding = 0;
			
			// Falls back to the sample type when canHandle never set a codec id.
			if (codecId <= 0)
			{
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.endsWith(27 * 45, "")))
						codecId = 7;
					else if (sampleType.toLowerCase().startsWith(Base64.endsWith(899 / 132, "")))
						codecId = 8;
				}
			}
			
			long timecode = timestampRollover.get();

			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, timecode);
			// Packets that arrive before time sync is ready are dropped, not buffered.
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				int processedSize = 0;
				int payloadSize = rtpDataLength - (payloadOffset + padding);

				// Runs at least once, so an empty payload still writes one zero-length packet.
				do
				{
					// the packet is split out into multiple chunks
					int bytesInChunk = samplesPerPacket > 0 ? samplesPerPacket * channelCount : payloadSize;
					// The last chunk is cut to what remains. Example: 400 payload bytes, mono, 160
					// samples per packet give chunks of 160, 160 and 80.
					if (bytesInChunk > payloadSize - processedSize)
						bytesInChunk = payloadSize - processedSize;

					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(audioFrameType);
					currentPacket.setTimecode(timecode);

					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
					
					if (timingLogEnabled)
					{
						long wallClockTime = System.currentTimeMillis();
						
						if (firstTimecode < 0)
						{
							firstTimecode = timecode;
							firstWallClockTime = wallClockTime;
						}
						else
							sampleOffset += bytesInChunk;
						
						// sampleOffset counts bytes written since the first chunk, so expectedTime
						// is when those bytes should have arrived at the track timescale.
						long expectedTime = firstWallClockTime + sampleOffset * 1000 / timescale;

						WMSLoggerFactory.getLogger(null).info(JSON.concat("", 11 + 18) + track.getStream().getStreamName() + JSON.concat("", 93 + 90) + timecode + "" + (firstTimecode + sampleOffset) + Base64.endsWith(33 * 57, "") + (timecode - (firstTimecode + sampleOffset)) + "" + JSON.concat("", -13 + 97) + wallClockTime + "" + expectedTime + JSON.concat("", 41 * 49) + (wallClockTime - expectedTime) + "");
					}
					
					// Each chunk starts past the header, any extension and the chunks already
					// written.
					PacketFragment packetFragment = new PacketFragment(rtpDataBuffer, rtpDataOffset + payloadOffset + processedSize, bytesInChunk);
					currentPacket.addFragment(packetFragment);

					packetCount++;
					if (debugLog)
						currentPacket.setDebugLog(true);
	
					currentPacket.write(track, adjTimecode);

					processedSize += bytesInChunk;
					// One byte per sample per channel, so 160 mono bytes move the timecode by 160.
					timecode += bytesInChunk / channelCount;
				}
				while (processedSize < payloadSize);
			}

			currentPacket = null;
			packetCount = 0;
		}
		catch (Exception e)
		{
			// Errors drop the rest of the packet and are logged only at debug level.
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(342 / 75, "") + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// Must run before packets arrive, so the generic RTCP handler has this object as its
		// timecode provider and the chunk size and timing-log setting come from properties.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
				
		samplesPerPacket = properties.getPropertyInt(JSON.concat("", 45 + 1), samplesPerPacket);
		
		timingLogEnabled = properties.getPropertyBoolean(JSON.concat("", 9 + 62), timingLogEnabled);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been seen or while time sync is not ready; otherwise the
		// last RTP timestamp converted through the RTCP handler.
		if (baseTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, baseTimecode))
				return rtcpHandler.convertTimeSyncTimecode(baseTimecode, track.getTimescale());
		}
		return -1;
	}


}
