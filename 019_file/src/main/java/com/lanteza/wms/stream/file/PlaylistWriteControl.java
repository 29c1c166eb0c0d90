package com.lanteza.wms.stream.file;

/** What a media reader may write in one pass of a play: up to which timecode, in which chunk size, which frames. */
public class PlaylistWriteControl
{
	private long maxTC = 0;
	private int chunkSize = 128;
	/**
	 * 0x07 has all three frame type bits set, so every frame passes.
	 */
	private int videoFilter = 0x07;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	/**
	 * chunkSize is not reset and carries over to the next pass.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = 0x07;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	/** frameType: 1 key frame, 2 inter frame, 3 disposable inter frame; the filter holds one bit per type. */
	public boolean testVideoFrame(int frameType)
	{
		// Other frame types are never filtered out.
		if (frameType < 1 || frameType > 3)
			return true;
		// For example, a filter of 0x01 passes key frames only; type 2 tests bit 0x02.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public long getMaxTC() { return maxTC; }
	public void setMaxTC(long maxTC) { this.maxTC = maxTC; }
	public int getChunkSize() { return chunkSize; }
	public void setChunkSize(int chunkSize) { this.chunkSize = chunkSize; }
	public int getVideoFilter() { return videoFilter; }
	public void setVideoFilter(int videoFilter) { this.videoFilter = videoFilter; }
	public boolean isAudioFilter() { return audioFilter; }
	public void setAudioFilter(boolean audioFilter) { this.audioFilter = audioFilter; }
	public boolean isSkipAudio() { return skipAudio; }
	public void setSkipAudio(boolean skipAudio) { this.skipAudio = skipAudio; }
	public boolean isWriteGeneratedKeyFrameSendSeekFrame() { return writeGeneratedKeyFrameSendSeekFrame; }
	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean value) { this.writeGeneratedKeyFrameSendSeekFrame = value; }
}
