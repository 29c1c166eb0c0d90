/*
 * Holds the changing state of one playing playlist, which both the player and the media reader
 * read and change. reset() clears the reader's state for the current item but keeps timecodes and
 * seek state. enterReader, setInterruptPlay and leaveReader bracket one reader pass, so an
 * interrupt only counts while a pass is running. The per-type timecode setters only ever push
 * lastTC forward. The write control and results objects are created once and handed out live,
 * never replaced.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state of a playlist between the player and its media reader: where the play
 * started and stands (timecodes of each packet type), pending seeks, which timecodes go out
 * absolute, the codec configs already sent, and the write control and results of a pass.
 */
public class PlaylistCursor
{
	private PlaylistNode node = null;

	/**
	 * Owned for the cursor's whole life; callers change this instance in place through
	 * getWriteControl.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Reset at the start of each pass by enterReader, so it only holds that pass's results.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * True only between enterReader and leaveReader, and it decides whether setInterruptPlay has
	 * any effect.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;
	private boolean seeking = false;

	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean lastAudioWasZero = false;

	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;

	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	private long startTC = 0;
	private long endTC = -1;
	private long startTCOffset = 0;
	private long realStartTC = 0;
	private long realStartTime = 0;

	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 means no forced video timecode; reset puts it back to -1.
	 */
	private long forceVideoTC = -1;

	private int seekType = 0;
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 1;
	private int seekVideoTarget = 1;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private int lastSendBufferTime = 0;
	private long sendSeqCount = 0;

	/**
	 * -1 means no sample description has been chosen; reset and resetSampleDesc put both back to
	 * -1.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * The configs sent last; while null, the next compare reports a change.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * Unlike the counts in writeResults, these run on across passes and are only zeroed by reset
	 * or resetPacketCounts.
	 */
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	/** Clears what a reader wrote of the current item; the play settings and the item stay. */
	public void reset()
	{
		writeControl.reset();
		writeResults.reset();
		waitForKeyFrame = false;
		forceVideoTC = -1;
		seekStartStreamPos = null;
		resetSampleDesc();
		// Dropping the last configs makes the next compareAndSet calls return false, so the item's
		// codec configs are sent again.
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		videoCanPFrame = true;
		videoCanDFrame = true;
		resetPacketCounts();
	}

	/** A pass of the reader begins: its results start empty. */
	public void enterReader()
	{
		inReader = true;
		// Results start empty, so the counts read after the pass belong to that pass alone.
		writeResults.reset();
	}

	/** The pass has ended: an interrupt asked for during it is spent. */
	public void leaveReader()
	{
		inReader = false;
		// Clearing the flag here keeps an interrupt raised during one pass from stopping the next
		// one.
		breakLoop = false;
	}

	/** Stops a reader pass that is running; with none running there is nothing to stop. */
	public void setInterruptPlay()
	{
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	/** The timecode as it goes out: in fast play scaled by the play speed from the fast play start. */
	public long calcTCAdj(long timecode)
	{
		FastPlaySettings fastPlay = fastPlaySettings;
		// With no fast play, or a multiplier of zero or less, the timecode passes through
		// unchanged.
		if (fastPlay == null || fastPlay.getMultiplier() <= 0)
			return timecode;
		long fastStartTC = fastPlay.getStartTC();
		// For example, with start 1000, multiplier 4 and timecode 9000 the result is 1000 + 8000/4
		// = 3000; because of the absolute value, a timecode before the start, such as 0, also maps
		// forward, to 1250.
		return fastStartTC + Math.round(Math.abs(timecode - fastStartTC) / fastPlay.getMultiplier());
	}

	/** The last timecode written as it went out (see calcTCAdj). */
	public long getLastTCAdj()
	{
		// In fast play, the lastVideoFastTC counter stands for the last timecode instead of
		// lastTC.
		if (fastPlaySettings != null)
			return lastVideoFastTC;
		return lastTC;
	}

	/** Returns true when the config is the one sent last (nothing to send); else keeps it and returns false. */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Compares contents, not references; a null config never matches, because a null
		// lastAudioCodecConfig fails the first test.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		// Keeps the caller's array itself, so changing that array afterwards changes what later
		// calls compare against.
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	/**
	 * Same rule as the audio check, applied to its own video slot.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount() { audioPacketCount++; }
	public void incVideoPacketCount() { videoPacketCount++; }
	public void incDataPacketCount() { dataPacketCount++; }

	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public List<Integer> getSeekTypes()
	{
		// Returns the live list, not a copy, so a caller's changes show up here.
		return seekTypes;
	}

	/** The last timecode of any packet type written; setting it directly also rebases it. */
	public long getLastTC() { return lastTC; }
	/**
	 * Unlike the per-type setters, this can move lastTC backwards.
	 */
	public void setLastTC(long lastTC) { this.lastTC = lastTC; }

	private void advanceLastTC(long timecode)
	{
		// Only moves forward: with lastTC at 5000, setLastVideoTC(4000) leaves it at 5000, while
		// setLastAudioTC(6000) raises it to 6000.
		if (timecode > lastTC)
			lastTC = timecode;
	}

	public long getLastAudioTC() { return lastAudioTC; }
	public void setLastAudioTC(long lastAudioTC) { this.lastAudioTC = lastAudioTC; advanceLastTC(lastAudioTC); }
	public long getLastVideoTC() { return lastVideoTC; }
	public void setLastVideoTC(long lastVideoTC) { this.lastVideoTC = lastVideoTC; advanceLastTC(lastVideoTC); }
	public long getLastBroadcastTC() { return lastBroadcastTC; }
	public void setLastBroadcastTC(long lastBroadcastTC) { this.lastBroadcastTC = lastBroadcastTC; advanceLastTC(lastBroadcastTC); }
	public long getLastVideoFastTC() { return lastVideoFastTC; }
	/**
	 * Leaves lastTC alone; getLastTCAdj reads this value instead while fast play is set.
	 */
	public void setLastVideoFastTC(long lastVideoFastTC) { this.lastVideoFastTC = lastVideoFastTC; }
	public void incLastVideoFastTC(long delta) { this.lastVideoFastTC += delta; }
	public long getForceVideoTC() { return forceVideoTC; }
	public void setForceVideoTC(long forceVideoTC) { this.forceVideoTC = forceVideoTC; }

	public PlaylistWriteControl getWriteControl() { return writeControl; }
	public PlaylistReaderWriteResults getWriteResults() { return writeResults; }
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) { this.fastPlaySettings = fastPlaySettings; }

	public PlaylistNode getNode() { return node; }
	public void setNode(PlaylistNode node) { this.node = node; }

	public void setSeeking(boolean seeking) { this.seeking = seeking; }
	public boolean isFirstStream() { return firstStream; }
	public void setFirstStream(boolean firstStream) { this.firstStream = firstStream; }
	public boolean isPlaylistReset() { return playlistReset; }
	public void setPlaylistReset(boolean playlistReset) { this.playlistReset = playlistReset; }
	public boolean isStartPlaying() { return startPlaying; }
	public void setStartPlaying(boolean startPlaying) { this.startPlaying = startPlaying; }
	public boolean isFillBuffer() { return fillBuffer; }
	public void setFillBuffer(boolean fillBuffer) { this.fillBuffer = fillBuffer; }
	public boolean isDelayedFillBuffer() { return delayedFillBuffer; }
	public void setDelayedFillBuffer(boolean delayedFillBuffer) { this.delayedFillBuffer = delayedFillBuffer; }
	public boolean isWaitForKeyFrame() { return waitForKeyFrame; }
	public void setWaitForKeyFrame(boolean waitForKeyFrame) { this.waitForKeyFrame = waitForKeyFrame; }
	public void setLastAudioWasZero(boolean lastAudioWasZero) { this.lastAudioWasZero = lastAudioWasZero; }

	public boolean isSendAbsAudioTC() { return sendAbsAudioTC; }
	public void setSendAbsAudioTC(boolean sendAbsAudioTC) { this.sendAbsAudioTC = sendAbsAudioTC; }
	public boolean isSendAbsVideoTC() { return sendAbsVideoTC; }
	public void setSendAbsVideoTC(boolean sendAbsVideoTC) { this.sendAbsVideoTC = sendAbsVideoTC; }
	public boolean isSendAbsBroadcastTC() { return sendAbsBroadcastTC; }
	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC) { this.sendAbsBroadcastTC = sendAbsBroadcastTC; }
	public void setVideoCanPFrame(boolean videoCanPFrame) { this.videoCanPFrame = videoCanPFrame; }
	public void setVideoCanDFrame(boolean videoCanDFrame) { this.videoCanDFrame = videoCanDFrame; }

	public long getStartTC() { return startTC; }
	public void setStartTC(long startTC) { this.startTC = startTC; }
	public long getEndTC() { return endTC; }
	public void setEndTC(long endTC) { this.endTC = endTC; }
	public long getStartTCOffset() { return startTCOffset; }
	public void setStartTCOffset(long startTCOffset) { this.startTCOffset = startTCOffset; }
	public void setRealStartTC(long realStartTC) { this.realStartTC = realStartTC; }
	public long getRealStartTime() { return realStartTime; }
	public void setRealStartTime(long realStartTime) { this.realStartTime = realStartTime; }

	public int getSeekType() { return seekType; }
	public void setSeekType(int seekType) { this.seekType = seekType; }
	public int getSeekTarget() { return seekTarget; }
	public void setSeekTarget(int seekTarget) { this.seekTarget = seekTarget; }
	public int getSeekVideoTarget() { return seekVideoTarget; }
	public void setSeekVideoTarget(int seekVideoTarget) { this.seekVideoTarget = seekVideoTarget; }
	public long getSeekReqLocation() { return seekReqLocation; }
	public void setSeekReqLocation(long seekReqLocation) { this.seekReqLocation = seekReqLocation; }
	public long getSeekResLocation() { return seekResLocation; }
	public void setSeekResLocation(long seekResLocation) { this.seekResLocation = seekResLocation; }
	public IMediaReaderStreamPosition getSeekVideoStreamPos() { return seekVideoStreamPos; }
	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos) { this.seekVideoStreamPos = seekVideoStreamPos; }
	public IMediaReaderStreamPosition getSeekStartStreamPos() { return seekStartStreamPos; }
	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos) { this.seekStartStreamPos = seekStartStreamPos; }

	public int getLastSendBufferTime() { return lastSendBufferTime; }
	public void setLastSendBufferTime(int lastSendBufferTime) { this.lastSendBufferTime = lastSendBufferTime; }
	public long getSendSeqCount() { return sendSeqCount; }
	public void setSendSeqCount(long sendSeqCount) { this.sendSeqCount = sendSeqCount; }
	public void incSendSeqCount() { sendSeqCount++; }

	public long getAudioSampleDesc() { return audioSampleDesc; }
	public void setAudioSampleDesc(long audioSampleDesc) { this.audioSampleDesc = audioSampleDesc; }
	public long getVideoSampleDesc() { return videoSampleDesc; }
	public void setVideoSampleDesc(long videoSampleDesc) { this.videoSampleDesc = videoSampleDesc; }
	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig) { this.lastAudioCodecConfig = lastAudioCodecConfig; }
	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig) { this.lastVideoCodecConfig = lastVideoCodecConfig; }
}
