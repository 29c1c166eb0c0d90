package com.lanteza.wms.stream;

/**
 * Settings of fast play (fast forward or rewind): speed multiplier, frames per second sent, direction
 * and the timecode it starts from.
 */
public class FastPlaySettings
{
	/**
	 * Defaults describe normal forward play: multiplier 1.0 and direction 1; fps stays 0.0 until
	 * set.
	 */
	private double multiplier = 1.0;
	private double fps = 0.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	/**
	 * No setter checks its value; a zero or negative multiplier or fps is stored as given.
	 */
	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public double getFps()
	{
		return fps;
	}

	public void setFps(double fps)
	{
		this.fps = fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
