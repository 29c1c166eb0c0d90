/*
 * Merges up to three per-track QTMediaCursor objects into one time-ordered walk: each step picks
 * the track whose current sample is earliest and passes position and sample queries to that
 * track's cursor. Each track has an at-end flag, true when the track is absent or empty or has run
 * out, and a track with its flag set takes no part in the choice. The walk is over when all three
 * flags are set. Positions can be saved and restored as a H264CursorPosition, and close releases
 * the cursors and ends the walk.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

// walks the video (type 9), audio (8) and data (0x12) samples of an MP4 file in time order
public class H264Cursor
{
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 0x12;

	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;

	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;
	protected boolean vAtEnd = true;
	protected boolean aAtEnd = true;
	protected boolean dAtEnd = true;
	/**
	 * Passed unchanged to every track cursor that newCursor creates.
	 */
	protected int cursorType = 0x2;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, 0x2);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.videoTrackAtom = videoTrack;
		this.audioTrackAtom = audioTrack;
		this.dataTrackAtom = dataTrack;
		this.cursorType = cursorType;
		initVideoCursor();
		initAudioCursor();
		initDataCursor();
	}

	private IQTMediaCursor newCursor(QTAtomtrak trak)
	{
		if (trak == null)
			return null;
		IQTMediaCursor trackCursor = new QTMediaCursor(trak);
		trackCursor.setCursorType(cursorType);
		return trackCursor;
	}

	protected void initVideoCursor()
	{
		vCursor = newCursor(videoTrackAtom);
		// A missing or empty track starts at its end, so getCurrentType never picks it.
		vAtEnd = vCursor == null || vCursor.getSampleCount() <= 0;
	}

	protected void initAudioCursor()
	{
		aCursor = newCursor(audioTrackAtom);
		aAtEnd = aCursor == null || aCursor.getSampleCount() <= 0;
	}

	protected void initDataCursor()
	{
		dCursor = newCursor(dataTrackAtom);
		dAtEnd = dCursor == null || dCursor.getSampleCount() <= 0;
	}

	// the track whose sample comes next: the earliest one, data before video before audio at the same time
	public int getCurrentType()
	{
		int type = 0;
		long time = Long.MAX_VALUE;
		if (!dAtEnd && dCursor.getTimeMillis() < time)
		{
			type = TYPE_DATA;
			time = dCursor.getTimeMillis();
		}
		if (!vAtEnd && vCursor.getTimeMillis() < time)
		{
			type = TYPE_VIDEO;
			time = vCursor.getTimeMillis();
		}
		// Comparisons are strict, so an equal time keeps the type found first. With data at 1000,
		// video at 1000 and audio at 999 ms, audio comes next; with all three at 1000, data does.
		// When every track is at its end the result is 0.
		if (!aAtEnd && aCursor.getTimeMillis() < time)
			type = TYPE_AUDIO;
		return type;
	}

	protected IQTMediaCursor getCurrentCursor()
	{
		switch (getCurrentType())
		{
			case TYPE_VIDEO:
				return vCursor;
			case TYPE_AUDIO:
				return aCursor;
			case TYPE_DATA:
				return dCursor;
		}
		// There is no cursor when getCurrentType returns 0, that is, when all tracks are at their
		// end.
		return null;
	}

	public boolean moveNextSample()
	{
		// Only the chosen track's cursor moves, and its flag becomes true when that cursor's
		// moveNextSample returns false. The other tracks keep their place, and the result is false
		// once all three have ended.
		switch (getCurrentType())
		{
			case TYPE_VIDEO:
				vAtEnd = !vCursor.moveNextSample();
				break;
			case TYPE_AUDIO:
				aAtEnd = !aCursor.moveNextSample();
				break;
			case TYPE_DATA:
				dAtEnd = !dCursor.moveNextSample();
				break;
		}
		return !isAtEnd();
	}

	public boolean movePrevSample()
	{
		// Steps back only the track that is currently earliest and leaves every at-end flag
		// unchanged, so an ended track stays out of the choice.
		IQTMediaCursor current = getCurrentCursor();
		return current != null && current.movePrevSample();
	}

	public boolean isAtEnd()
	{
		return vAtEnd && aAtEnd && dAtEnd;
	}

	public boolean isAtVideoEnd()
	{
		return vAtEnd;
	}

	public boolean isAtAudioEnd()
	{
		return aAtEnd;
	}

	public boolean isAtDataEnd()
	{
		return dAtEnd;
	}

	public void resetVideoAtEnd()
	{
		// Recomputes the flag from whether the cursor's current sample is valid, which lets a
		// track marked as ended rejoin the walk.
		vAtEnd = vCursor == null || !vCursor.isSampleValid(vCursor.getSample());
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = aCursor == null || !aCursor.isSampleValid(aCursor.getSample());
	}

	public void resetDataAtEnd()
	{
		dAtEnd = dCursor == null || !dCursor.isSampleValid(dCursor.getSample());
	}

	public void setDataAtEnd()
	{
		// Forces the data track out of the choice until resetDataAtEnd recomputes its flag.
		dAtEnd = true;
	}

	public long getTimeMillis()
	{
		// These accessors report on the track chosen by getCurrentType. When no track remains they
		// fall back to 0, or to -1 for sample numbers and file locations.
		IQTMediaCursor current = getCurrentCursor();
		return current == null ? 0 : current.getTimeMillis();
	}

	public long getTimeScaled(int scale)
	{
		IQTMediaCursor current = getCurrentCursor();
		return current == null ? 0 : current.getTimeScaled(scale);
	}

	public long getSample()
	{
		IQTMediaCursor current = getCurrentCursor();
		return current == null ? -1 : current.getSample();
	}

	public long getSize()
	{
		IQTMediaCursor current = getCurrentCursor();
		return current == null ? 0 : current.getSize();
	}

	public long getFileLoc()
	{
		IQTMediaCursor current = getCurrentCursor();
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor current = getCurrentCursor();
		return current == null ? 0 : current.getSampleDesc();
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor current = getCurrentCursor();
		return current == null ? 0 : current.getCTTSMillis();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor current = getCurrentCursor();
		return current != null && current.isKeyFrame();
	}

	public boolean containsVideo()
	{
		// The answer comes from the cursor's sample count, not the at-end flag, so a track that
		// has run out still reports that it contains samples.
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	/**
	 * The per-track methods below query one track's cursor directly, whatever its at-end flag
	 * says, and return 0 or -1 when that track is absent.
	 */
	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		// A seek that the cursor cannot make marks the track as ended.
		vAtEnd = vCursor == null || !vCursor.moveToSample(sample);
	}

	public void setAudioSample(long sample)
	{
		aAtEnd = aCursor == null || !aCursor.moveToSample(sample);
	}

	public void setDataSample(long sample)
	{
		dAtEnd = dCursor == null || !dCursor.moveToSample(sample);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int frameNum)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(frameNum);
	}

	public long videoFindKeySample(long sample, int requestedCursorType)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, requestedCursorType);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Records each track's sample number and at-end flag; an absent track is stored as sample
		// -1 with its flag set.
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = getVideoSample();
		position.audioSample = getAudioSample();
		position.dataSample = getDataSample();
		position.videoAtEnd = vAtEnd;
		position.audioAtEnd = aAtEnd;
		position.dataAtEnd = dAtEnd;
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		setVideoSample(position.videoSample);
		setAudioSample(position.audioSample);
		setDataSample(position.dataSample);
		// The saved flags are ORed in after the seeks, so a track that had ended stays ended even
		// if its seek succeeds, and a failed seek still ends a track saved as running. For
		// example, a saved video sample 120 with videoAtEnd true moves the video cursor to 120 but
		// keeps it out of the walk.
		vAtEnd |= position.videoAtEnd;
		aAtEnd |= position.audioAtEnd;
		dAtEnd |= position.dataAtEnd;
	}

	public void close()
	{
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		// With every flag set, getCurrentType returns 0, so the merged accessors fall back to
		// their defaults after close.
		vAtEnd = aAtEnd = dAtEnd = true;
	}
}
