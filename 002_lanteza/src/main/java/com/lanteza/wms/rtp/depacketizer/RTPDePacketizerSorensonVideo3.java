/*
 * Handles RTP video tracks whose sample type matches a fixed prefix. RTCP packets pass an SSRC
 * check and then go to rtcpHandler. RTP packets update receiver reports, the sequence and the
 * timestamp, and set the track's video codec id to 2. The code then prints header bytes and reads
 * the first payload bits. startup registers this object as the timecode provider, and
 * getAdjTimecode maps the latest timestamp through RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * -1 until the first accepted RTP packet, and getAdjTimecode returns -1 while it is.
	 */
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext,depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 9*27));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Audio tracks and tracks without a sample type are rejected before the prefix test.
		if (!track.isVideo())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;
		if (sampleType.toLowerCase().startsWith(Base64.endsWith(796/202, "")))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTCPPacket(address, track, buf, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(91-14, "") + track.getTrackId() + "" + length + Base64.endsWith(5*27, "") + DebugUtils.formatBytesShort(buf, offset, len) + "");
		}
		
		if (!checkRTCPSSRC(address, track, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buf, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTPPacket(address, track, buf, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 45*63) + track.getTrackId() + "" + length + JSON.concat("", -29-(-30)) + DebugUtils.formatBytesShort(buf, offset, len) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, buf, offset, length);

		if (!checkRTPSSRC(address, track, buf, offset, length))
			return;

		// The padding-stripped length is used for every later read, including the BitReader limit.
		length = removeRTPPadding(buf, offset, length);

		//read sequence numbers
		sequence.handleRTPPacket(track, buf, offset, length);

		//read timestamp
		long ts = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		// The timestamp comes from bytes 4 to 7 of the RTP header; adjTimecode holds the latest
		// value.
		timestamp.set(ts);
		adjTimecode = timestamp.get();
		
		track.getTimescale();
		setVideoCodecId(track,2);
		try
		{
			System.out.println(DebugUtils.formatBytes(buf, offset, Math.min(length, 128)));
			System.out.println(JSON.concat("", 19*41) + timestamp.get() + Base64.endsWith(643/92, "") + length + Base64.endsWith(4+34, "") + sequence.longValue());
			int pos = 0;
			// pos counts from offset and starts after the 12-byte fixed header.
			pos = skipRTPExtensions(buf, offset, length, 12);
			
			// The reader stops at offset+length, and skipping (offset+pos)<<3 bits moves it to the
			// payload start; for example offset 0 and pos 12 skip 96 bits.
			BitReader bitReader = new BitReader(buf, offset+length);
			bitReader.skip((offset+pos+0)<<3);
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
		
		}
		catch (Exception e)
		{
			// Exceptions from short buffers are logged, and sequence and timestamp state keep the
			// values already set.
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1542/230) + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet or before sync is ready.
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
		return -1;
	}
}
