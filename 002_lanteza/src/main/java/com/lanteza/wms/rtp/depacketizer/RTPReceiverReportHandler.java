/*
 * handleRTPPacket updates counts and jitter for each packet. fillInRTCP turns them into a report
 * block and moves the interval base, so each call's fraction lost covers only packets since the
 * previous call. Both methods share these fields under the object lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// Receiver side statistics of one RTP source, written as the report block of an RTCP receiver report (RFC 3550 6.4.1, A.3, A.8)
public class RTPReceiverReportHandler
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Overwritten by every packet, so the latest packet's SSRC is reported.
	 */
	private long ssrc = -1;
	/**
	 * Extended sequence number of the first packet, or -1 until one arrives.
	 */
	private long baseSequence = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	/**
	 * Long.MIN_VALUE means no earlier transit yet, so the first packet adds no jitter.
	 */
	private long lastTransit = Long.MIN_VALUE;
	private long startTime = System.nanoTime();

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (length < 12)
			return;
		ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);
		sequence.handleRTPPacket(track, buffer, offset, length);
		if (baseSequence < 0)
			baseSequence = sequence.longValue();
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Time since construction in the track's clock units: nanoseconds to microseconds,
			// times the timescale, divided by a million. For example, 2 s at 90000 gives 180000.
			long arrival = (System.nanoTime() - startTime) / 1000L * timescale / 1000000L;
			long transit = arrival - BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				// Running estimate with gain 1/16. For example, jitter 0 and a difference of 160
				// give 10.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	// fills the 24 byte report block at offset; lastSR is the LSR value taken from the last sender report or -1
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSR)
	{
		// No block is produced before the first packet.
		if (received == 0)
			return false;
		long extMax = sequence.longValue();
		long expected = extMax - baseSequence + 1;
		long lost = expected - received;
		long expectedInterval = expected - expectedPrior;
		long lostInterval = expectedInterval - (received - receivedPrior);
		expectedPrior = expected;
		receivedPrior = received;
		// Fraction lost in units of 1/256 over the interval. For example, 100 expected and 10 lost
		// give 25. Duplicates that make the loss zero or negative give 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);
		// The cumulative loss is clamped to a signed 24 bit range, and then its low 24 bits are
		// written.
		lost = Math.max(-0x800000, Math.min(0x7fffff, lost));

		BufferUtils.longToByteArray(ssrc, buffer, offset, 4);
		buffer[offset + 4] = (byte)fraction;
		BufferUtils.longToByteArray(lost & 0xffffff, buffer, offset + 5, 3);
		BufferUtils.longToByteArray(extMax & 0xffffffffL, buffer, offset + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xffffffffL, buffer, offset + 12, 4);
		BufferUtils.longToByteArray(lastSR < 0 ? 0 : lastSR & 0xffffffffL, buffer, offset + 16, 4);
		// The delay since the last sender report is always written as 0.
		BufferUtils.longToByteArray(0, buffer, offset + 20, 4);
		return true;
	}
}
