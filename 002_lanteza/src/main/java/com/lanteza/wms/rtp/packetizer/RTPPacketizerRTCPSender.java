/*
 * sendRTCP keeps the time of its last report and builds a new 28 byte report only after interval
 * milliseconds have passed. createSenderReport is static and packs the header, NTP wall clock
 * time, RTP timestamp and counts, most significant byte first.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// Sends an RTCP sender report (RFC 3550 6.4.1) for the packetizer's track before the first packet and then every interval
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int RTCP_SR = 200;
	/**
	 * Seconds from 1900 to 1970, used to turn Unix seconds into NTP seconds.
	 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	private int interval = 5000;
	/**
	 * -1 means no report has been sent yet, so the first call always sends.
	 */
	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		if (lastSendTime >= 0 && now - lastSendTime < interval)
			return 0;
		lastSendTime = now;
		// The timecode in milliseconds is scaled to the track's clock. For example, 2000 ms at
		// 90000 gives 180000.
		byte[] report = createSenderReport(track.getSSRC(), now, timecode * track.getTimescale() / 1000, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		return track.sendRCTPMessage(out, report, 0, report.length);
	}

	public static byte[] createSenderReport(long ssrc, long wallClockTime, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] report = new byte[28];
		// Version 2, no padding and zero report blocks.
		report[0] = (byte)0x80;
		report[1] = (byte)RTCP_SR;
		// The length field counts 32 bit words minus one, so 6 means 28 bytes.
		BufferUtils.longToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(ssrc, report, 4, 4);
		BufferUtils.longToByteArray(wallClockTime / 1000 + NTP_EPOCH_OFFSET, report, 8, 4);
		// Milliseconds become a 32 bit binary fraction of a second. For example, 500 ms gives
		// 0x80000000.
		BufferUtils.longToByteArray(((wallClockTime % 1000) << 32) / 1000, report, 12, 4);
		// Counts and timestamp keep only their low 32 bits and wrap past that.
		BufferUtils.longToByteArray(rtpTimestamp & 0xffffffffL, report, 16, 4);
		BufferUtils.longToByteArray(packetCount & 0xffffffffL, report, 20, 4);
		BufferUtils.longToByteArray(octetCount & 0xffffffffL, report, 24, 4);
		return report;
	}
}
