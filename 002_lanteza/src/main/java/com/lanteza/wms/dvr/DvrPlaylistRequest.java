/*
 * Describes a playlist window by its start, its end and a time scale that defaults to DVR time. A
 * request counts as live whenever no positive end is set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0L;
	private long playlistEnd = 0L;

	public DvrPlaylistRequest()
	{

	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long start)
	{
		this.playlistStart = start;
	}

	public long getPlaylistStart()
	{
		return this.playlistStart;
	}

	public void setPlaylistEnd(long end)
	{
		this.playlistEnd = end;
	}

	public long getPlaylistEnd()
	{
		return this.playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale val)
	{
		this.timeScale = val;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}

	/**
	 * This is final and just negates hasSpecifiedEnd, so overriding hasSpecifiedEnd also changes
	 * which requests count as live.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		// An end of 0, the default, or -5 gives false, meaning live; an end of 1 gives true.
		return playlistEnd > 0;
	}

	@Override
	public String toString()
	{
		// The end value is printed as a number only when one has been specified.
		return String.format(JSON.concat("", -35 - -32), isLiveRequest() ? Base64.endsWith(421 / 107, "") : Base64.endsWith(23 + 63, ""),
			timeScale, playlistStart, hasSpecifiedEnd() ? ""+playlistEnd : Base64.endsWith(156 / 42, ""));
	}
}
