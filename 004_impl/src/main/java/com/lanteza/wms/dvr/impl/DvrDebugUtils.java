package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import java.util.List;

import org.apache.log4j.Level;

/**
 * Writes the packet holders of one chunk to a logger at a given log4j level, in the order video,
 * audio, data, with each line prefixed by its track and duration.
 */
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String prefix, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// Example: prefix "chunk" with videoDuration 2000 logs "chunk video duration:2000 "
		// followed by the holder's string form.
		logPacketHolder(logger, level, prefix + " video duration:" + videoDuration + " ", videoHolder);
		logPacketHolder(logger, level, prefix + " audio duration:" + audioDuration + " ", audioHolder);
		logPacketHolder(logger, level, prefix + " data duration:" + dataDuration + " ", dataHolder);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		// A null holder logs nothing, so logChunk may be given null for any of the three tracks.
		if (holder == null)
			return;
		logger.log(level, prefix + holder);
		List<DvrPacketHolder> holders = holder.getHolders();
		// Members of a group go on separate lines, indented by two extra spaces; a holder that is
		// not a group, or a null member list, logs only the holder's own line.
		if (holder.isGroup() && holders != null)
		{
			for (DvrPacketHolder packetHolder : holders)
				logger.log(level, prefix + "  " + packetHolder);
		}
	}
}
