/*
 * Feeds hand-built 188-byte transport packets through MPEG2MPTS and records what its listener
 * hears. Each test first starts a PID handler (PAT, video or a processor object), then calls
 * processNewBuffer, which routes each packet by PID. PSI sections are checked by CRC-32, are not
 * delivered again for the same version, and may span packets. PES packets reach videoAvailable
 * with their decoded PTS. One test chains PAT to PMT to PCR PID inside the callbacks.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MPEG2MPTSTest
{
	/**
	 * Drops all logging and keeps each delivered PAT, each video PTS and the total count of video
	 * payload bytes.
	 */
	static class Listener implements IMPEG2StreamListener
	{
		List<ProgramAssociationTable> pats = new ArrayList<ProgramAssociationTable>();
		List<Long> videoPTS = new ArrayList<Long>();
		int videoBytes = 0;

		public boolean logThrottleDoLog() { return false; }
		public void logFatal(String s) { }
		public void logError(String s) { }
		public void logError(String s, Throwable t) { }
		public void logWarn(String s) { }
		public void logInfo(String s) { }
		public void logDebug(String s) { }
		public void patAvailable(ProgramAssociationTable pat) { pats.add(pat); }
		public void pmtAvailable(ProgramMapTable pmt) { }
		public void sitAvailable(SpliceInformationTable sit) { }
		public void adaptationFieldAvailable(AdaptationField af) { }
		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length, MPEG2PESPacket.PESHeader header) { }
		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length, MPEG2PESPacket.PESHeader header)
		{
			// Only calls that carry a header add a PTS.
			if (header != null)
				videoPTS.add(header.PTS);
			byte[] b = new byte[length];
			packet.payloadRead(b, 0, length);
			videoBytes += length;
		}
	}

	// 188 byte TS packet: header, payload, then 0xFF stuffing
	static byte[] tsPacket(int pid, boolean pusi, int cc, byte[] payload)
	{
		byte[] p = new byte[188];
		java.util.Arrays.fill(p, (byte)0xff);
		p[0] = 0x47;
		// 0x40 is the payload-unit-start bit; the PID's top five bits share this byte, so pid must
		// be under 0x2000.
		p[1] = (byte)((pusi ? 0x40 : 0) | (pid >> 8));
		p[2] = (byte)pid;
		// 0x10 means payload only, no adaptation field; cc must be 0 to 15 to stay in the low
		// nibble.
		p[3] = (byte)(0x10 | cc);
		// The payload may hold up to 184 bytes; the rest of the packet stays 0xFF.
		System.arraycopy(payload, 0, p, 4, payload.length);
		return p;
	}

	static byte[] concat(byte[]... parts)
	{
		int n = 0;
		for (byte[] b : parts)
			n += b.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] b : parts)
		{
			System.arraycopy(b, 0, r, n, b.length);
			n += b.length;
		}
		return r;
	}

	// pointer field + PAT section: program 1 on PMT PID 0x1000, then its CRC-32
	static final byte[] PAT = {0x00, 0x00, (byte)0xb0, 0x0d, 0x00, 0x01, (byte)0xc1, 0x00, 0x00, 0x00, 0x01, (byte)0xf0, 0x00, 0x2a, (byte)0xb1, 0x04, (byte)0xb2};
	// pointer field + PMT section of program 1: PCR PID 0x100, one H.264 stream on PID 0x100, then its CRC-32
	static final byte[] PMT = {0x00, 0x02, (byte)0xb0, 0x12, 0x00, 0x01, (byte)0xc1, 0x00, 0x00, (byte)0xe1, 0x00, (byte)0xf0, 0x00, 0x1b, (byte)0xe1, 0x00, (byte)0xf0, 0x00, 0x15, (byte)0xbd, 0x4d, 0x56};

	@Test
	public void patSectionIsAssembledAndDelivered() throws Exception
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		mpts.listen(listener);
		mpts.startStreamPAT();
		byte[] ts = tsPacket(0, true, 0, PAT);
		mpts.processNewBuffer(ts, 0, ts.length);
		assertEquals(1, listener.pats.size());
		// the same version again is not delivered twice
		byte[] ts2 = tsPacket(0, true, 1, PAT);
		mpts.processNewBuffer(ts2, 0, ts2.length);
		assertEquals(1, listener.pats.size());
	}

	// a section whose CRC-32 does not match is dropped; the same section intact is then taken
	@Test
	public void sectionWithCorruptCRCIsNotDelivered() throws Exception
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		mpts.listen(listener);
		mpts.startStreamPAT();
		byte[] bad = PAT.clone();
		// Flipping the low bit of the CRC's last byte makes the check fail.
		bad[bad.length - 1] ^= 0x01;
		byte[] ts = tsPacket(0, true, 0, bad);
		mpts.processNewBuffer(ts, 0, ts.length);
		assertEquals(0, listener.pats.size());
		ts = tsPacket(0, true, 1, PAT);
		mpts.processNewBuffer(ts, 0, ts.length);
		assertEquals(1, listener.pats.size());
	}

	// the PCR PID that the PMT names is kept, handed over as the RTP MPEG-TS depacketizer does
	@Test
	public void pcrPidOfThePMTIsKept() throws Exception
	{
		final MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(new Listener()
		{
			// Both packets arrive in one buffer, so the PMT PID must be started inside the PAT
			// callback, before the second packet is routed.
			public void patAvailable(ProgramAssociationTable pat) { mpts.startStreamPMT(pat.programs.values().iterator().next()); }
			public void pmtAvailable(ProgramMapTable pmt) { mpts.setPCRPid(pmt.PCR_PID); }
		});
		mpts.startStreamPAT();
		byte[] ts = concat(tsPacket(0, true, 0, PAT), tsPacket(0x1000, true, 0, PMT));
		mpts.processNewBuffer(ts, 0, ts.length);
		assertEquals(0x100, mpts.getPCRPid());
	}

	// a PES packet's continuity counter that skips (0 -> 7) is flagged; 15 -> 0 wraps without error
	@Test
	public void continuityCounterGapIsFlagged() throws Exception
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		mpts.listen(listener);
		// Built directly so the test can read its continuityError flag.
		MPEG2VideoPacketProcessor video = new MPEG2VideoPacketProcessor(0x100, listener);
		mpts.startStream(0x100, video);
		// Counters are 4 bits: 0 follows 15, while going from 0 to 7 skips six values.
		byte[] ts = concat(tsPacket(0x100, false, 15, new byte[]{1}), tsPacket(0x100, false, 0, new byte[]{2}));
		mpts.processNewBuffer(ts, 0, ts.length);
		assertFalse(video.continuityError);
		ts = tsPacket(0x100, false, 7, new byte[]{3});
		mpts.processNewBuffer(ts, 0, ts.length);
		assertTrue(video.continuityError);
	}

	@Test
	public void sectionSplitOverTwoPacketsIsAssembled() throws Exception
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		mpts.listen(listener);
		mpts.startStreamPAT();
		// the section starts at the end of the first packet (its pointer field skips 175 bytes) and goes on in the next
		byte[] first = new byte[184];
		// Pointer field 175 puts the section at payload byte 176, which leaves room for 8 of its
		// bytes; the other 8 of PAT's 16 section bytes come in the next packet, which has no start
		// flag.
		first[0] = (byte)175;
		System.arraycopy(PAT, 1, first, 176, 8);
		byte[] rest = java.util.Arrays.copyOfRange(PAT, 9, PAT.length);
		byte[] ts = concat(tsPacket(0, true, 0, first), tsPacket(0, false, 1, rest));
		mpts.processNewBuffer(ts, 0, ts.length);
		assertEquals(1, listener.pats.size());
	}

	@Test
	public void pesHeaderPTSAndPayloadReachTheVideoListener() throws Exception
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		mpts.listen(listener);
		mpts.startStreamVideo(0x100, 0x1b);
		long pts = 0x1_2345_6789L;
		// Start prefix, stream id 0xe0, length 0, flags for PTS only and 5 header bytes; the PTS
		// is split into 3, 15 and 15 bits, each group followed by a marker bit of 1.
		byte[] pes = {0x00, 0x00, 0x01, (byte)0xe0, 0x00, 0x00, (byte)0x80, (byte)0x80, 0x05,
			(byte)(0x21 | ((pts >> 29) & 0x0e)), (byte)(pts >> 22), (byte)(0x01 | ((pts >> 14) & 0xfe)), (byte)(pts >> 7), (byte)(0x01 | ((pts << 1) & 0xfe)),
			0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xf0};
		// The copy on PID 0x200 is ignored, since no handler was started for it.
		byte[] ts = concat(tsPacket(0x100, true, 0, pes), tsPacket(0x200, true, 0, pes));
		mpts.processNewBuffer(ts, 0, ts.length);
		assertEquals(1, listener.videoPTS.size());
		assertEquals(pts, (long)listener.videoPTS.get(0));
		// 184 payload bytes minus 9 header and 5 PTS bytes gives 170, which counts the 0xFF
		// stuffing after the six data bytes as payload.
		assertEquals(184 - 14, listener.videoBytes);
	}
}
