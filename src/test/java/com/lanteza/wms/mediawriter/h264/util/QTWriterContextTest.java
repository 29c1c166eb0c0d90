/*
 * Drives the MP4 writer's context the way a recording fills it. An AAC sequence header becomes an
 * audio codec config with its rate, channel count and esds bytes. Three H.264 samples added to the
 * video track and then flushed land as one chunk of payload bytes in the output file. They also
 * fill stsz, stss, stco and stts with the counts asserted here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the MP4 recording's sample tables and sample entries, as MediaWriterH264 fills them
public class QTWriterContextTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void samplesGoIntoChunksAndTables() throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		try (RandomAccessFile out = new RandomAccessFile(new File(tmp.getRoot(), "rec.mp4"), "rw");
			RandomAccessFile tmpOut = new RandomAccessFile(new File(tmp.getRoot(), "rec.tmp"), "rw"))
		{
			context.setTmpOut(tmpOut);

			// AAC LC, 44.1 kHz, stereo: the codec config packet as it comes in the stream
			AMFPacket config = new AMFPacket();
			config.setType(8);
			// FLV audio body: 0xAF marks AAC, the 0 marks a sequence header, and then come the two
			// config bytes 0x12 0x10.
			config.setDataBuffer(ByteBuffer.wrap(new byte[] { (byte)0xAF, 0, 0x12, 0x10 }));
			QTWriterContextTrack audio = context.getAudioTrack();
			QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, audio, 0, config);
			assertEquals(1, audio.getCodecConfigCount());
			QTWriterCodecConfigAAC aac = (QTWriterCodecConfigAAC)audio.getCodecConfigs().get(0);
			assertEquals(44100, aac.getAudioSampleRate());
			assertEquals(2, aac.getAudioChannelCount());
			byte[] esds = aac.getESDSData(1);
			assertEquals(31, esds.length);
			assertEquals(0x05, esds[24]);		// decoder specific info: the 2 config bytes
			assertEquals(0x12, esds[26]);
			assertEquals(0x10, esds[27]);

			QTWriterContextTrack video = context.getVideoTrack();
			// FLV video bodies: 0x17 is an AVC key frame and 0x27 an inter frame, 1 means NAL
			// units, then three composition time bytes, then the payload from offset 5 (4 bytes in
			// the key frame, 2 in each inter frame).
			byte[] key = { 0x17, 1, 0, 0, 0, 1, 2, 3, 4 };
			byte[] inter = { 0x27, 1, 0, 0, 0, 5, 6 };
			// After the array come the payload offset 5, the payload length, the key flag and the
			// timecode, in steps of 3000.
			video.addPacket(out, key, 5, 4, true, 0);
			video.addPacket(out, inter, 5, 2, false, 3000);
			video.addPacket(out, inter, 5, 2, false, 6000);
			// Flushing writes the pending chunk, holding 4 + 2 + 2 = 8 payload bytes.
			context.flush(out, true);

			assertEquals(8, out.length());		// the samples' payloads, one chunk
			assertEquals(3, video.getSTSZ().getItemCount());
			// The sizes 4, 2 and 2 differ, so stsz keeps a size for each sample.
			assertFalse(video.getSTSZ().isAllSameSize());
			// Only the key frame is a sync sample.
			assertEquals(1, video.getSTSS().getItemCount());
			assertEquals(1, video.getSTCO().getItemCount());
			byte[] stts = video.getSTTS().getBlock(0);	// one run: 3 samples of 3000
			assertEquals(3, BufferUtils.byteArrayToInt(stts, 0));
			assertEquals(3000, BufferUtils.byteArrayToInt(stts, 4));
			// 3 samples of 3000 each give 9000; the last sample is given the same delta as the
			// others in the run.
			assertEquals(9000, video.getDuration());
		}
	}
}
