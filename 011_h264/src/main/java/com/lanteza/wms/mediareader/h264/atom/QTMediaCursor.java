/*
 * The constructor builds flat arrays of timecode, size, file location and sample description for
 * every sample, so later lookups are array reads or binary searches. The current position starts
 * at 0 and moves only through moveToSample, which refuses numbers outside 0 to sampleCount - 1.
 * Every time conversion uses the track's timescale. close only zeroes the count, after which every
 * sample is invalid.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.Arrays;

// walks the samples of one MP4 track through its sample tables (stts, stsz, stsc, stco/co64, stss, ctts)
public class QTMediaCursor implements IQTMediaCursor
{
	/**
	 * Kept at 1000 when the media atom gives no positive timescale.
	 */
	private long timescale = 1000;
	private int sampleCount = 0;
	private long[] timecodes = new long[0];
	private int[] sizes = new int[0];
	private long[] fileLocs = new long[0];
	private int[] sampleDescs = new int[0];
	/**
	 * Both stay null when the table is absent: a null ctts makes every offset 0, and a null
	 * keySamples makes every sample a key frame.
	 */
	private int[] ctts = null;
	private long[] keySamples = null;
	private int cursorType = 0;
	private long sample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return;
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl == null || stbl.getTimeToSample() == null)
			return;

		IFastIntBuffer stts = stbl.getTimeToSample();
		int count = 0;
		// The count is the sum of the stts run counts, capped by the stsz entry count when that
		// table exists; runs of 3 and 2 with 4 sizes give 4 samples.
		for (int i = 0; i < stts.getEntryCount(); i++)
			count += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
		IFastIntBuffer stsz = stbl.getSampleSizes();
		if (stsz != null)
			count = Math.min(count, stsz.getEntryCount());
		sampleCount = count;
		timecodes = new long[count];
		sizes = new int[count];
		fileLocs = new long[count];
		sampleDescs = new int[count];

		long timecode = 0;
		int s = 0;
		// Timecodes are running sums of durations starting at 0: rows {2, 100} and {1, 50} give 0,
		// 100 and 200.
		for (int i = 0; i < stts.getEntryCount() && s < count; i++)
		{
			int duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			for (int j = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT); j > 0 && s < count; j--, s++)
			{
				timecodes[s] = timecode;
				timecode += duration;
			}
		}
		for (s = 0; s < count; s++)
			sizes[s] = stsz == null ? (int)stbl.getSampleSize() : stsz.get(s, 0);

		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();
		// Without stsc or chunk offsets, every file location and description stays 0.
		if (stsc != null && chunkOffsets != null)
		{
			int entry = 0;
			s = 0;
			for (int chunk = 1; chunk <= chunkOffsets.getEntryCount() && s < count; chunk++)
			{
				// Moves to the last stsc row whose first chunk is at or before this chunk, taking
				// the rows as sorted.
				while (entry + 1 < stsc.getEntryCount() && stsc.get(entry + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) <= chunk)
					entry++;
				long fileLoc = chunkOffsets.get(chunk - 1);
				for (int j = stsc.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK); j > 0 && s < count; j--, s++)
				{
					fileLocs[s] = fileLoc;
					sampleDescs[s] = stsc.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
					// Samples in a chunk lie back to back: a chunk at 1000 with sizes 10 and 20
					// puts its samples at 1000 and 1010.
					fileLoc += sizes[s];
				}
			}
		}

		IFastIntBuffer cttsTable = stbl.getCttsValues();
		if (cttsTable != null)
		{
			ctts = new int[count];
			s = 0;
			// Expands the ctts runs into one offset per sample; samples past the end of the table
			// keep 0.
			for (int i = 0; i < cttsTable.getEntryCount() && s < count; i++)
				for (int j = cttsTable.get(i, QTAtomstbl.CTTS_COUNT); j > 0 && s < count; j--, s++)
					ctts[s] = cttsTable.get(i, QTAtomstbl.CTTS_DURATION);
		}

		// no sync sample table means every sample is a key frame; the table counts samples from 1
		IFastLongBuffer stss = stbl.getSyncSamples();
		if (stss != null)
		{
			keySamples = new long[stss.getEntryCount()];
			for (int i = 0; i < keySamples.length; i++)
				keySamples[i] = stss.get(i) - 1;
		}
	}

	public long getTotalTrackSize()
	{
		long size = 0;
		for (int i = 0; i < sampleCount; i++)
			size += sizes[i];
		return size;
	}

	public int getCTTS()
	{
		return sampleToCTTS(sample);
	}

	public int getCTTSMillis()
	{
		long timecode = sampleToTimecode(sample);
		// Converts both the start and the start plus the offset, then subtracts, so rounding
		// matches getTimeMillis; at timescale 90000 an offset of 3000 gives 33.
		return (int)(timecodeToTimeMillis(timecode + getCTTS()) - timecodeToTimeMillis(timecode));
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(sampleToTimecode(sample));
	}

	public long getTimeSL()
	{
		return timecodeToTimeSL(sampleToTimecode(sample));
	}

	public long getTimeScaled(int scale)
	{
		return Math.round((sampleToTimecode(sample) * (double)scale) / timescale);
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		// Rounds to the nearest tick: 1500 ms at timescale 44100 gives 66150.
		return Math.round((timeMillis * (double)timescale) / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode * 1000.0) / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		// Truncates instead of rounding: timecode 1 at timescale 3 gives 3333333.
		return (timecode * 10000000L) / timescale;
	}

	public int getKeyFrameCount()
	{
		// Without a sync table every sample counts as a key frame, so frame n is sample n.
		return keySamples == null ? sampleCount : keySamples.length;
	}

	public long getKeyFrameSample(int frameNum)
	{
		if (frameNum < 0 || frameNum >= getKeyFrameCount())
			return -1;
		return keySamples == null ? frameNum : keySamples[frameNum];
	}

	// the key frame at or before the sample (type 1), the nearest one (2) or the one at or after it (3)
	public long findKeySample(long sample, int requestedCursorType)
	{
		if (keySamples == null || keySamples.length == 0)
			return sample;
		int index = Arrays.binarySearch(keySamples, sample);
		if (index >= 0)
			return keySamples[index];
		// On a miss, -index - 1 is the insertion point, clamped to the array. With keys 0, 30 and
		// 60 and sample 40, after is 60 and before is 30; type 2 returns 30 because 10 is less
		// than 20, and a tie also goes to before. A sample past the last key gets the last key
		// under any type.
		int after = Math.min(-index - 1, keySamples.length - 1);
		int before = Math.max(0, -index - 2);
		if (requestedCursorType == 3)
			return keySamples[after];
		if (requestedCursorType == 2 && Math.abs(keySamples[after] - sample) < Math.abs(sample - keySamples[before]))
			return keySamples[after];
		return keySamples[before];
	}

	public int sampleToCTTS(long sample)
	{
		// Out-of-range samples give 0 instead of throwing, as in sampleToTimecode and
		// sampleToSize.
		if (ctts == null || !isSampleValid(sample))
			return 0;
		return ctts[(int)sample];
	}

	public long sampleToTimecode(long sample)
	{
		if (!isSampleValid(sample))
			return 0;
		return timecodes[(int)sample];
	}

	public long sampleToSize(int sample)
	{
		if (!isSampleValid(sample))
			return 0;
		return sizes[sample];
	}

	// the last sample that starts at or before the timecode
	public long timecodeToSample(long timecode)
	{
		if (sampleCount == 0)
			return 0;
		// On a miss, -index - 2 is the sample before the insertion point: timecodes 0, 100 and 200
		// with 150 give 1, and values before 0 clamp to 0. The loop then steps back to the
		// earliest of several equal timecodes.
		int index = Arrays.binarySearch(timecodes, 0, sampleCount, timecode);
		if (index < 0)
			index = Math.max(0, -index - 2);
		while (index > 0 && timecodes[index - 1] == timecode)
			index--;
		return index;
	}

	public long getFileLoc()
	{
		// -1 marks a position outside the track, as after close.
		return isSampleValid(sample) ? fileLocs[(int)sample] : -1;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		// Stored indices count from 1 and are returned counting from 0; an invalid sample or a
		// stored value below 1 gives 0.
		if (isSampleValid(sample) && sampleDescs[(int)sample] >= 1)
			return sampleDescs[(int)sample] - 1;
		return 0;
	}

	public boolean isKeyFrame()
	{
		if (keySamples == null)
			return true;
		return Arrays.binarySearch(keySamples, sample) >= 0;
	}

	public long getSize()
	{
		return sampleToSize((int)sample);
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public boolean moveToSample(long sample)
	{
		if (!isSampleValid(sample))
			return false;
		this.sample = sample;
		return true;
	}

	public boolean movePrevSample()
	{
		return moveToSample(sample - 1);
	}

	public boolean moveNextSample()
	{
		return moveToSample(sample + 1);
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void close()
	{
		// Only the count is reset; isSampleValid then rejects every sample, so lookups return
		// their empty values.
		sampleCount = 0;
	}
}
