package com.lanteza.wms.stream.live;

/** A pending switch of a live player to another stream name, and the state of the switch (LivePlayer.switchName, playAll). */
public class LivePlayerSwitch
{
	private String name = null;
	private String queryStr = null;
	private int playerTransition = 0;

	/**
	 * Progress of the switch. The player writes these while the switch runs. Each starts at -1, 0
	 * or false until the player sets it.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String queryStr, int playerTransition)
	{
		this.name = name;
		this.queryStr = queryStr;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
