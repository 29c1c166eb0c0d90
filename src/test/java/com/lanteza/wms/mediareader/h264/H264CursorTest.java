/*
 * Builds track atoms straight from big-endian sample tables and walks them with H264Cursor. The
 * walk checks that video and audio samples come out in time order, each with its type, millisecond
 * time and file offset. Afterwards it checks the end of the walk, the key frame count and the
 * lookups from time to sample.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// QTUtils can't read a box header here (its charset name is a hidden string), so the tables are
// handed over as the stbl parser stores them: the big-endian table bytes of stts, stsz, stsc, stco, stss
public class H264CursorTest
{
	/**
	 * Packs each value as 4 big-endian bytes, in the layout the table readers expect.
	 */
	private static byte[] table(int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	/**
	 * entrySize is the bytes in one table row and dataSize the bytes in each value. An stts row is
	 * 8 bytes (count and delta), an stsz row is 4, and an stsc row is 12.
	 */
	private static FastIntDirect ints(int entrySize, int dataSize, byte[] data)
	{
		FastIntDirect buf = new FastIntDirect();
		buf.setEntrySize(entrySize);
		buf.setDataSize(dataSize);
		buf.setData(data);
		return buf;
	}

	private static QTAtomtrak track(long timescale, int[] stts, int[] sizes, int[] stsc, int[] stco, int[] stss)
	{
		// The stbl sits under minf, mdia and trak in turn. The timescale goes on mdia, and at 1000
		// one tick is one millisecond.
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 8, 8);
		stbl.setTimeToSample(ints(8, 4, table(stts)));
		stbl.setSampleSizes(ints(4, 4, table(sizes)));
		stbl.setSampleToChunk(ints(12, 4, table(stsc)));
		FastLongDirect offsets = new FastLongDirect();
		offsets.setEntrySize(4);
		offsets.setDataSize(4);
		offsets.setData(table(stco));
		stbl.setChunkOffsets(offsets);
		// Without an stss table, no sync sample table is set on the track.
		if (stss != null)
		{
			FastLongDirect sync = new FastLongDirect();
			sync.setEntrySize(4);
			sync.setDataSize(4);
			sync.setData(table(stss));
			stbl.setSyncSamples(sync);
		}
		QTAtomminf minf = new QTAtomminf("minf", 0, 8, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 8, 8);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 8, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	@Test
	public void walksVideoAndAudioInTimeOrderAtTheirFileOffsets()
	{
		// video: 3 samples of 40 ms in one chunk at 1000, key frame 1; audio: 4 samples of 23 ms, 2 a chunk at 2000 and 3000
		QTAtomtrak video = track(1000, new int[]{3, 40}, new int[]{100, 50, 60}, new int[]{1, 3, 1}, new int[]{1000}, new int[]{1});
		QTAtomtrak audio = track(1000, new int[]{4, 23}, new int[]{10, 10, 10, 10}, new int[]{1, 2, 1}, new int[]{2000, 3000}, null);
		H264Cursor cursor = new H264Cursor(video, audio, null);

		long[] got = new long[7 * 3];
		for (int i = 0; i < 7; i++)
		{
			// Type 9 marks a video sample and 8 an audio sample.
			got[i * 3] = cursor.getCurrentType();
			got[i * 3 + 1] = cursor.getTimeMillis();
			got[i * 3 + 2] = cursor.getFileLoc();
			cursor.moveNextSample();
		}
		// Traced: video at 0 and 1000 comes before audio at 0 and 2000. Then audio at 23 and 2010,
		// video at 40 and 1100 (1000+100), audio at 46 and 3000 (its second chunk), audio at 69
		// and 3010, and video at 80 and 1150 (1100+50).
		assertArrayEquals(new long[]{9, 0, 1000, 8, 0, 2000, 8, 23, 2010, 9, 40, 1100, 8, 46, 3000, 8, 69, 3010, 9, 80, 1150}, got);
		// After the seven samples the cursor is at its end, and a further move returns false.
		assertFalse(cursor.moveNextSample() || !cursor.isAtEnd());
		assertEquals(1, cursor.getVideoKeyFrameCount());
		// With sample 1 as the only sync sample, the key sample found is index 0.
		assertEquals(0, cursor.videoFindKeySample(2, 1));
		// 50 ms falls in the third audio sample (46 to 69 ms), which is index 2.
		assertEquals(2, cursor.audioTimecodeToSample(50));
	}
}
