/*
 * Picks the time scale for aligning a multi-bitrate set. Packet time is chosen unless some store's
 * time map has a packet timecode lower than the one before it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Packet time aligns the renditions when each one's time map runs forward in packet time; else UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		// A null list, or null entries in it, leave the choice at PACKET_TIME.
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (store != null && !arePacketTimesIncreasing(store))
					return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}

	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest == null ? null : manifest.getTimeMap();
		List<TimeMapRecord> records = timeMap == null ? null : timeMap.getTimeMap();
		// A store with no manifest, no time map or no records counts as increasing.
		if (records == null)
			return true;
		long last = Long.MIN_VALUE;
		for (TimeMapRecord record : records)
		{
			// Equal timecodes pass, so only a drop fails. For 10, 20, 20, 15 the check fails at
			// 15. The Long.MIN_VALUE start lets any first record pass.
			if (record.packetTimecode < last)
				return false;
			last = record.packetTimecode;
		}
		return true;
	}
}
