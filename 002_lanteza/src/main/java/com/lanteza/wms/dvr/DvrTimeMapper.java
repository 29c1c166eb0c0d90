package com.lanteza.wms.dvr;

/**
 * Maps packet timecodes of a recording to DVR time: after setMapping(dvrTime, packetTime)
 * a packet time t lies at dvrTime + (t - packetTime).
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no mapping yet; getDvrTime(long) then returns -1.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Sets where the next mapping starts and clears the packet time until setMapping.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			return -1;
		// Mapping (10000, 2000) puts packet time 2500 at DVR time 10500.
		return dvrTime + (packetTime - this.packetTime);
	}
}
