/*
 * Callers add one duration, size and composition offset for each sample, plus chunk rows and chunk
 * file offsets, as fragments are parsed. flush then writes these lists as big-endian 32-bit tables
 * into an stbl. The lists are never cleared, so each flush writes all the data gathered so far.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

// the samples of one track gathered over all movie fragments (moof/traf/trun), turned into sample tables by flush()
public class QTFragmentTrakData
{
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sizes = new ArrayList<Integer>();
	private List<Integer> ctts = new ArrayList<Integer>();
	/**
	 * A sorted set merges duplicate sample numbers and writes them in ascending order, which the
	 * binary searches in QTMediaCursor need.
	 */
	private TreeSet<Long> syncSamples = new TreeSet<Long>();
	/**
	 * Each entry is {samples in chunk, sample description index}, one per chunk in the order
	 * added.
	 */
	private List<int[]> chunks = new ArrayList<int[]>();
	private List<Long> chunkFileOffsets = new ArrayList<Long>();

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sizes.add(size);
	}

	public void addCTTS(int offset)
	{
		ctts.add(offset);
	}

	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		// An index of 0 or less becomes 1; for example, addChunk(5, 0) stores {5, 1}.
		chunks.add(new int[]{sampleCount, sampleDescIndex > 0 ? sampleDescIndex : 1});
	}

	public void addChunkFileOffset(long fileOffset)
	{
		chunkFileOffsets.add(fileOffset);
	}

	/**
	 * Keeps only the low 32 bits, so a 64-bit co64 offset takes two calls.
	 */
	private static void writeInt(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 24) & 0xff);
		out.write((int)(value >> 16) & 0xff);
		out.write((int)(value >> 8) & 0xff);
		out.write((int)value & 0xff);
	}

	private static IFastIntBuffer intTable(ByteArrayOutputStream out, int entrySize)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(4);
		buffer.setData(out.toByteArray());
		return buffer;
	}

	// writes the gathered samples into the track's sample table, in the layout of stts, stsz, stss, stsc, co64 and ctts
	public void flush(QTAtomstbl stbl)
	{
		// durations must hold at least count entries, or the stts loop throws.
		int count = sizes.size();
		if (stbl == null || count == 0)
			return;

		ByteArrayOutputStream stts = new ByteArrayOutputStream();
		// Run-length encodes durations into {count, duration} rows: durations 10, 10, 10, 20 give
		// {3, 10} and {1, 20}.
		int run = 0;
		for (int i = 0; i < count; i++)
		{
			run++;
			if (i + 1 == count || !durations.get(i + 1).equals(durations.get(i)))
			{
				writeInt(stts, run);
				writeInt(stts, durations.get(i));
				run = 0;
			}
		}
		stbl.setTimeToSample(intTable(stts, 8));

		ByteArrayOutputStream stsz = new ByteArrayOutputStream();
		for (int size : sizes)
			writeInt(stsz, size);
		stbl.setSampleSizes(intTable(stsz, 4));
		// A shared size of 0 makes readers take each size from the table.
		stbl.setSampleSize(0);
		stbl.setSampleCount(count);

		ByteArrayOutputStream stsc = new ByteArrayOutputStream();
		for (int i = 0; i < chunks.size(); i++)
		{
			// Each chunk gets its own row, and chunk numbers start at 1.
			writeInt(stsc, i + 1);
			writeInt(stsc, chunks.get(i)[0]);
			writeInt(stsc, chunks.get(i)[1]);
		}
		stbl.setSampleToChunk(intTable(stsc, 12));

		ByteArrayOutputStream co64 = new ByteArrayOutputStream();
		for (long offset : chunkFileOffsets)
		{
			// Writes the high word, then the low word, so offsets past 4 GiB survive.
			writeInt(co64, offset >>> 32);
			writeInt(co64, offset);
		}
		IFastLongBuffer chunkOffsets = new FastLongDirect();
		chunkOffsets.setEntrySize(8);
		chunkOffsets.setDataSize(8);
		chunkOffsets.setData(co64.toByteArray());
		stbl.setChunkOffsets(chunkOffsets);

		if (syncSamples.size() > 0)
		{
			ByteArrayOutputStream stss = new ByteArrayOutputStream();
			for (long sample : syncSamples)
				writeInt(stss, sample + 1);
			IFastLongBuffer sync = new FastLongDirect();
			sync.setEntrySize(4);
			sync.setDataSize(4);
			sync.setData(stss.toByteArray());
			stbl.setSyncSamples(sync);
		}

		// A ctts table is written only if some offset is non-zero, as one {1, offset} row per
		// sample with no merging of runs.
		boolean hasCTTS = false;
		for (int offset : ctts)
			hasCTTS |= offset != 0;
		if (hasCTTS)
		{
			ByteArrayOutputStream cttsTable = new ByteArrayOutputStream();
			for (int offset : ctts)
			{
				writeInt(cttsTable, 1);
				writeInt(cttsTable, offset);
			}
			stbl.setCttsValues(intTable(cttsTable, 8));
		}
	}
}
