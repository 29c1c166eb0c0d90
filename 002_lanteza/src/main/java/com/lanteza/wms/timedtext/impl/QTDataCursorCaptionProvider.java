/*
 * Presents the captions of one language rendition as a media-track cursor. The sample count is the
 * rendition's caption count, and the timescale is fixed at 1000, so timecodes are in milliseconds.
 * Sample-to-time, sample-to-size and time-to-sample lookups are delegated to the rendition. A
 * single Cursor object holds the current position: moveToSample, moveNextSample and movePrevSample
 * change its sample, and updateCursor then refreshes its timecode and size. Keyframe,
 * composition-offset and file-location queries return fixed neutral values, because caption
 * samples have none. close zeroes the timescale and the sample count.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	private ITimedTextProviderAMF provider;

	/**
	 * Current position. updateCursor always sets fileLoc, sampleDesc, isKeyFrame and ctts to fixed
	 * values, so only sample, timecode and sampleSize vary.
	 */
	class Cursor
	{
		public long sample;
		public long timecode;
		public long fileLoc;
		public boolean isKeyFrame;

		public long sampleDesc;
		public long sampleSize;
		public int ctts;

		public Cursor()
		{
			sample = 0;
			timecode = 0;
			fileLoc = 0;
			isKeyFrame = false;
			sampleDesc = 0;
		}

		public String toString()
		{
			return Base64.endsWith(3 * 25, "") + sample + JSON.concat("", 110 + 42) + timecode + Base64.endsWith(18 - -30, "") + fileLoc + Base64.endsWith(43 * 3, "") + isKeyFrame;
		}
	}
	
	private String languageId = "";
	private TimedTextLanguageRenditionAMF rendition = null;
	
	/**
	 * 1000 units per second, so timecode 1500 is 1.5 s: getTimeMillis returns 1500 and getTimeSL
	 * returns 1500 * 10000000 / 1000 = 15000000.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	
	Cursor cursor = new Cursor();
	
	public QTDataCursorCaptionProvider(String languageId, ITimedTextProviderAMF provider)
	{
		this.provider = provider;
		this.languageId = languageId;
		loadRendition();
		// Starts at sample 0; if the rendition has no captions, the move fails and the cursor
		// keeps its zeroed defaults.
		moveToSample(0);
	}
	
	private final void loadRendition()
	{
		if(provider != null)
		{
			rendition = provider.getLanguageRenditionAMF(languageId);
			if(rendition!=null)
			{
				sampleCount = rendition.getNumberCaptions();
			}
		}
	}

	/**
	 * Sums the size of every caption in the rendition; returns 0 with no rendition.
	 */
	public long getTotalTrackSize()
	{
		long size = 0;
		
		if(rendition != null)
		{
			int trackLength = rendition.getNumberCaptions();
			for(int i=0;i<trackLength;i++)
			{
				size += rendition.sampleToSize(i);
			}
		}
		
		return size;
	}
	
	public int getCTTS()
	{
		return cursor.ctts;
	}

	/**
	 * The difference between the rounded times with and without ctts; since updateCursor always
	 * sets ctts to 0, the result is 0.
	 */
	public int getCTTSMillis()
	{
		long timecode2 = Math.round((cursor.timecode * 1000.0) / timescale);
		long timecode1 = Math.round(((cursor.timecode + cursor.ctts) * 1000.0) / timescale);
		return (int) (timecode1 - timecode2);
	}

	public long getTimeMillis()
	{
		return Math.round((cursor.timecode * 1000.0) / timescale);
	}

	/**
	 * Uses integer division and truncates, while getTimeScaled and timecodeToTimeSL() round.
	 */
	public long getTimeSL()
	{
		return (cursor.timecode * 10000000L) / timescale;
	}

	/**
	 * With scale 90000 and timecode 1500: 1500 * 90000 / 1000 = 135000.
	 */
	public long getTimeScaled(int scale)
	{
		return Math.round((cursor.timecode * scale) / (double) timescale);
	}

	public long timeMillisToTimecode(long timecode)
	{
		return Math.round((((double) timecode * timescale) / 1000.0));
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode * 1000.0) / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		return (timecode * 10000000L) / timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public int getKeyFrameCount()
	{
		return 0;
	}

	public long getKeyFrameSample(int frameNum)
	{
		return -1;
	}

	public long findKeySample(long sample, int requestedCursorType)
	{
		return sample;
	}

	public int sampleToCTTS(long sample)
	{
		return 0;
	}

	public long sampleToTimecode(long sample)
	{
		long timecode = 0;
		// Negative samples, or no rendition, map to timecode 0.
		if(sample >= 0 && rendition != null)
		{
			timecode = rendition.sampleToTimecode(sample);
		}
		return timecode;
	}

	public long sampleToSize(int sample)
	{
		long size = 0;
		if(sample >= 0 && rendition != null)
		{
			size = rendition.sampleToSize(sample);
		}
		return size;
	}

	public long timecodeToSample(long timecode)
	{
		long offset = 0;
		// A timecode of 0 or less maps to sample 0 without asking the rendition.
		if(timecode > 0L && rendition != null)
		{
			offset = rendition.timecodeToSample(timecode);
		}
		return offset;
	}

	public long getAudioTime()
	{
		// timecode * 32000 / timescale, so 1500 gives 48000.
		return (cursor.timecode * 8000L * 4L) / timescale;
	}

	public long get90HzTime()
	{
		return Math.round((cursor.timecode * 90000.0) / timescale);
	}

	public double getSeekPoint()
	{
		return cursor.timecode / (double) timescale;
	}

	public long getFileLoc()
	{
		return -1;
	}

	public long getSample()
	{
		return cursor.sample;
	}

	/**
	 * Stored one-based; updateCursor sets it to -1, so this returns 0.
	 */
	public long getSampleDesc()
	{
		if (cursor.sampleDesc >= 1)
			return cursor.sampleDesc - 1;
		return 0;
	}

	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	public long getSize()
	{
		return cursor.sampleSize;
	}

	/**
	 * Reads the sample from the argument and writes the results to this.cursor; every call shown
	 * passes this.cursor itself. The sample is cast to int for the size lookup.
	 */
	private final void updateCursor(Cursor cursor)
	{
		this.cursor.timecode = sampleToTimecode(cursor.sample);
		this.cursor.fileLoc = 0;
		this.cursor.sampleSize = sampleToSize((int) cursor.sample);
		this.cursor.sampleDesc = -1;
		this.cursor.isKeyFrame = false;
		this.cursor.ctts = 0;
	}
	
	public void setCursorType(int cursorType)
	{
		
	}

	public boolean isSampleValid(long sample)
	{
		return (sample >= 0 && sample < sampleCount);
	}

	/**
	 * An out-of-range sample leaves the cursor unchanged and returns false.
	 */
	public boolean moveToSample(long sample)
	{
		boolean validSample = false;
		if (sample >= 0 && sample < sampleCount)
		{
			cursor.sample = sample;
			updateCursor(cursor);
			validSample = true;
		}
		return validSample;
	}

	public boolean movePrevSample()
	{
		boolean end = false;
		if (cursor.sample <= 0)
		{
			end = true;
		}
		else
		{
			cursor.sample--;
			updateCursor(cursor);
		}
		return !end;
	}

	/**
	 * With sampleCount 3, the cursor stops at sample 2; with sampleCount 0 the bound is -1, so any
	 * move reports the end.
	 */
	public boolean moveNextSample()
	{
		boolean end = false;
		if (cursor.sample >= sampleCount - 1)
		{
			end = true;
		}
		else
		{
			cursor.sample++;
			updateCursor(cursor);
		}
		return !end;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long[] getKeyFrameTimecodes()
	{
		return null;
	}

	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}

	public long getTimescale()
	{
		return timescale;
	}

	/**
	 * With sampleCount set to 0, isSampleValid and moveToSample reject every sample afterwards.
	 */
	public void close()
	{
		timescale = 0;
		sampleCount = 0;
	}

	public int getTrackBiterate(long index)
	{
		return 0;
	}
}
