/*
 * Depacketizes an audio RTP track whose sample type starts with a fixed prefix, turning each RTP
 * payload into one audio packet timed through the RTCP handler. startup wires a generic SDES event
 * handler into the RTCP handler. RTCP packets are checked by SSRC and passed on. RTP packets have
 * their padding and extensions stripped and their 32-bit timestamps unwrapped, and are written
 * only once time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timecode = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacket = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem ddi)
	{
		super.init(rtpContext, ddi);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(28 + 29, ""));
		}
	}

	/**
	 * Accepts only audio tracks, and the prefix check ignores case.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(839 / 137, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int dataOffset, int length)
	{
		super.handleRTCPPacket(socketAddress, track, data, dataOffset, length);
		
		if (debugLog)
		{
			int plen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 11 * 5) + track.getTrackId() + "" + length + Base64.endsWith(20 - -2, "") + DebugUtils.formatBytesShort(data, dataOffset, plen) + "");
		}
		
		if (!checkRTCPSSRC(socketAddress, track, data, dataOffset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, track, data, dataOffset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int dataOffset, int length)
	{
		super.handleRTPPacket(socketAddress, track, data, dataOffset, length);

		if (debugLog)
		{
			int plen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1636 / 253, "") + track.getTrackId() + "" + length + JSON.concat("", 651 / 97) + DebugUtils.formatBytesShort(data, dataOffset, plen) + "");
		}
		
		// Receiver-report statistics see every packet, before the SSRC check drops foreign ones.
		receiverReportHandler.handleRTPPacket(socketAddress, track, data, dataOffset, length);

		if (!checkRTPSSRC(socketAddress, track, data, dataOffset, length))
			return;
		
		length = removeRTPPadding(data, dataOffset, length);
		
		sequence.handleRTPPacket(track, data, dataOffset, length);
		
		long rtpTimecode = BufferUtils.byteArrayToLong(data, dataOffset + 4, 4);
		// The rollover counter unwraps the 32-bit RTP timestamp so the timecode keeps increasing
		// past 2^32; lastTimecode feeds getAdjTimecode.
		this.timecode.set(rtpTimecode);
		this.lastTimecode = this.timecode.get();
		
		int clockRate = track.getTimescale();
		int channels = track.getChannelCount();

		setAudioCodecId(track, 0);

		try
		{
			int fragOffset = skipRTPExtensions(data, dataOffset, length, 12);
			int payloadSize = 0;
			
			// currentPacket is cleared after each write or drop, so each RTP payload normally
			// starts a fresh packet.
			if (this.currentPacket == null)
			{
				this.currentPacket = new RTPPacket();
				this.currentPacket.setType(8);
				this.currentPacket.setCodec(0);
				// The format byte is 0x02 plus one per extra channel, then rate bits 0xC above
				// 22050 Hz, 0x8 above 11025 Hz or 0x4 above 8000 Hz. For example, 44100 Hz stereo
				// gives 0x03|0xC = 0x0F, and 8000 Hz mono stays 0x02.
				int mediaConfig = 0x02 + (channels-1);
				if (clockRate > 22050)
					mediaConfig = (byte) (mediaConfig | 0xC);
				else if (clockRate > 11025)
					mediaConfig = (byte) (mediaConfig | 0x8);
				else if (clockRate > 8000)
					mediaConfig = (byte) (mediaConfig | 0x4);
				
				System.out.println(Base64.endsWith(115 - 86, "") + clockRate + "" + channels + "" + Integer.toHexString(mediaConfig&0xff));
				
				this.currentPacket.setFrameType(mediaConfig);

				this.currentPacket.setTimecode(this.timecode.get());
			}
			
			// The payload starts after the 12-byte RTP header and any header extension.
			PacketFragment fragment = new PacketFragment(data, dataOffset + fragOffset + payloadSize, length - (fragOffset+payloadSize));
			this.currentPacket.addFragment(fragment);

			this.fragmentCount++;
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, this.currentPacket.getTimecode());
			// Packets that arrive before sync is ready are dropped rather than queued; only the
			// missing-RTCP warning check runs.
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(this.timecode.get(), clockRate);
				if (debugLog)
					this.currentPacket.setDebugLog(true);
				this.currentPacket.write(track, timecode);
			}

			this.currentPacket = null;
			this.fragmentCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(41 + 50, "") + e.toString());
		}
	}

	/**
	 * Registers the SDES handler so SDES items parsed from RTCP reach the stream, then hands this
	 * depacketizer and rtcpHandler to the app-instance setup.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler); 
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns the last RTP timestamp in stream ms, or -1 before any RTP packet has arrived or
	 * while sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}
}
