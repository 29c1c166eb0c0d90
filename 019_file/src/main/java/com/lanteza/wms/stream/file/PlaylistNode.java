package com.lanteza.wms.stream.file;

/**
 * One item of a play list: the stream name and extension, the play start, length and reset
 * that the client asked for, and the start and stop timecodes found in the file (-1 until known).
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = "";
	private String queryStr = "";
	private double playStart = 0;
	private double playLen = -1;
	/**
	 * With 1, MediaStreamFilePlay.setName clears the list before adding this item.
	 */
	private int playReset = 1;
	/**
	 * A timecode counts as found only when it is >= 0.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		// Null becomes empty, so the getters never return null for these.
		this.streamExt = streamExt == null ? "" : streamExt;
		this.queryStr = queryStr == null ? "" : queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	/** The play length asked for until the file's start and stop timecodes are known, then their distance. */
	public long getDuration()
	{
		// For example, start 2000 and stop 7000 give 5000.
		if (isStartTCValid() && isStopTCValid())
			return stopTC - startTC;
		// playLen is rounded to whole units; its default -1 gives -1.
		return Math.round(playLen);
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getStreamExt() { return streamExt; }
	public void setStreamExt(String streamExt) { this.streamExt = streamExt == null ? "" : streamExt; }
	public String getQueryStr() { return queryStr; }
	public double getPlayStart() { return playStart; }
	public double getPlayLen() { return playLen; }
	public int getPlayReset() { return playReset; }
	public long getStartTC() { return startTC; }
	public void setStartTC(long startTC) { this.startTC = startTC; }
	public long getStopTC() { return stopTC; }
	public void setStopTC(long stopTC) { this.stopTC = stopTC; }
	public boolean isSentStreamNotFound() { return sentStreamNotFound; }
	public void setSentStreamNotFound(boolean sentStreamNotFound) { this.sentStreamNotFound = sentStreamNotFound; }
}
