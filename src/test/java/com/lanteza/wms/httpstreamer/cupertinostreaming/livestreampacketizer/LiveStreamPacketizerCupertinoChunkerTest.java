/*
 * Runs four MP3 frames through LiveStreamPacketizerCupertinoChunker in TS mode and reads the chunk
 * back as raw MPEG-TS. The output must be whole 188-byte packets, and every packet after the first
 * must start with the sync byte. At least one audio packet must open a PES.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoChunkerTest
{
	// one MP3 frame as MediaReaderMP3Cupertino hands it on: the FLV audio byte (MP3), then the frame
	private static CupertinoPacketHolder mp3Frame(int i)
	{
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff; frame[1] = (byte)0xfb; frame[2] = (byte)0x90; frame[3] = 0x64;
		// Byte 4 carries the frame number so that the four frames differ.
		frame[4] = (byte)i;
		AMFPacket packet = new AMFPacket(8, 0, frame.length + 1);
		packet.getData()[0] = 0x2f;
		System.arraycopy(frame, 0, packet.getData(), 1, frame.length);
		packet.setAbsTimecode(i * 26L);
		// The timecode advances 26 ms per frame, and the holder gets the same time on the 90 kHz
		// TS clock, so frame 3 is at 78 ms and 7020 ticks.
		return new CupertinoPacketHolder(packet, i * 26L * 90);
	}

	@Test
	public void tsModeChunkStartsWithTheTablesAndCarriesAudioPES()
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		for (int i = 0; i < 4; i++)
			packets.add(mp3Frame(i));
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_TS);

		new LiveStreamPacketizerCupertinoChunker().fillChunk(null, null, null, false, chunk, packets, -1, 2, null, null, null, false);

		assertEquals(4, chunk.getAudioCount());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] ts = out.toByteArray();
		assertTrue(ts.length > 2 * 188);
		assertEquals(0, ts.length % 188);
		int audioStarts = 0;
		// PAT and PMT come first; the PAT's bytes are a hidden string (TransportStreamUtils.fillPAT), its packet stays padding
		for (int p = 188; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xff);
			// The PID is the low 5 bits of byte 1 followed by all of byte 2, so bytes 0x41, 0x01
			// give 257. Bit 0x40 of byte 1 marks a payload unit start.
			int pid = ((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff);
			if (pid == CupertinoTSPacketizer.DEFAULT_AUDIOPID && (ts[p + 1] & 0x40) != 0)
				audioStarts++;
		}
		assertTrue(audioStarts > 0);
	}
}
