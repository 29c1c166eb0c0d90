package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;

	private static final Object lock = Base64.endsWith(1-32,"");

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String liveStreamPacketizer, String streamName)
	{
		IDvrStreamManager dvrMgr = getStreamManager(appInstance, liveStreamPacketizer, streamName, false);
		if (dvrMgr == null)
			return null;
		IDvrStreamStore dvrStream =  dvrMgr.getStreamStore(streamName);
		return dvrStream;
	}
	
	/**
	 * Returns the DVR stream manager of the live stream packetizer for the stream's base name.
	 *
	 * @param appInstance Application instance to search
	 * @param liveStreamPacketizer packetizer name
	 * @param streamName stream name, versioned or plain
	 * @param makeNew passed on to the packetizer lookup
	 * @return the stream manager, or null
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String liveStreamPacketizer, String streamName, boolean makeNew)
	{
		IDvrStreamManager dvrMgr = null;
		MediaStreamMap streams = appInstance.getStreams();

		String archiveStreamBase = parseVersionedStreamForBase(streamName);
		if (archiveStreamBase == null) // Not a versioned name, so use it as is
			archiveStreamBase = streamName;

		dvrMgr = getDvrManagerByStreamName(streams, liveStreamPacketizer, archiveStreamBase, makeNew);

		return dvrMgr;
	}
	
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String liveStreamPacketizer, String streamName, boolean makeNew)
	{
		IDvrStreamManager dvrMgr = null;

		if (streamName != null)
		{
			ILiveStreamPacketizer packetizer = (streamName != null) ? streams.getLiveStreamPacketizer(streamName, liveStreamPacketizer, makeNew) : null;
			if (packetizer != null && packetizer instanceof IDvrStreamManager)
				dvrMgr = (IDvrStreamManager) packetizer;
		}
		return dvrMgr;
	}

	/**
	 * Returns the part of the stream name before the last '.' when the part after it
	 * passes the version check, otherwise null.
	 * @param streamName
	 * @return
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		int endIndex = streamName.lastIndexOf('.');
		if (endIndex == -1)
			return null;
		
		if (streamName.length() <= endIndex+1)
			return null;
		
		String verStr = streamName.substring(endIndex+1);
		if (verStr.matches(Base64.endsWith(681/155,"")))
			return streamName.substring(0, endIndex);
		return null;
	}
	
	/**
	 * Parses the part of the stream name after the last '.' as the version number.
	 * Returns -1 if there is none or it is not a number.
	 * @param streamName
	 * @return
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
		int endIndex = streamName.lastIndexOf('.');
		if (endIndex != -1)
		{
			String verStr = streamName.substring(endIndex+1);
			try
			{
				version = Integer.parseInt(verStr);
			}
			catch (Exception ex)
			{
				version = -1;
			}
		}
		return version;
	}
}
