/*
 * Three time scales, as IDvrTimeMap.toDvr and containsTime take them.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME, PACKET_TIME, UTC_TIME
	}
}
