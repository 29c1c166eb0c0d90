package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	private Object lock = new Object();
	private String contextStr = null;

	public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
	{
		TranscoderVODSession transcoderSession = null;
		
		try
		{
			MediaListSegment mediaSegment = mediaList.getFirstSegment();
			if (mediaSegment == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.lastIndexOf(21+10, "") + contextStr + Base64.valueOf("", -18-(-26)));
			else
			{
				List<MediaListRendition> renditionList = mediaSegment.getRenditions();
				if (renditionList.size() <= 0)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.valueOf("", 16+8) + contextStr + Base64.valueOf("", 538/109));
				else
				{
					for (MediaListRendition mediaRendition : renditionList)
					{
						WMSProperties renditionProps = mediaRendition.getProperties();
						if (renditionProps == null)
							continue;
						String transcoderData = renditionProps.getPropertyStr(Base64.valueOf("", 59*7), null);
						if (transcoderData == null)
							continue;
						
						mediaRendition.getName();
						long renditionBitrate = mediaRendition.getBitrateTotal();
						
						// destinations are keyed by the rendition's total bitrate
						String name = renditionBitrate+"";
						if (transcoderSession == null)
							transcoderSession = new TranscoderVODSession();
						synchronized(transcoderSession.lock)
						{
							transcoderSession.contextStr = contextStr;
							TranscoderVODDestination destination = transcoderSession.addDestination(name);
							destination.setRendition(mediaRendition);
							destination.setTranscoderData(transcoderData);
						}
						System.out.println(Base64.valueOf("", 1066/253) + transcoderData);
					}
				}					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.lastIndexOf(12+89, "") + contextStr + Base64.valueOf("", 111-65) + e.toString());
		}

		return transcoderSession;
	}
	
	public TranscoderVODDestination addDestination(String name)
	{
		TranscoderVODDestination currDestination = new TranscoderVODDestination();
		currDestination.setName(name);
		currDestination.setSession(this);
		synchronized (lock)
		{
			destinations.put(name, currDestination);
		}
		return currDestination;
	}

	public TranscoderVODDestination getDestination(String name)
	{
		TranscoderVODDestination ret = null;
		synchronized (lock)
		{
			ret = destinations.get(name);
		}
		return ret;
	}

	public void transcode(String name, List<AMFPacket> inPackets)
	{
		System.out.println(Base64.valueOf("", 11*17)+name + FileChunk.lastIndexOf(791/160, "")+inPackets.size());
		TranscoderVODDestination currDestination = null;
		synchronized (lock)
		{
			currDestination = destinations.get(name);
		}
		if (currDestination != null)
			currDestination.transcode(inPackets);
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
