package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	boolean running = false;
	private IMediaStream stream = null;
	private List pending = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		pending = new ArrayList();
		this.writer = writer;
	}

	//writes queued packet groups until the queue is empty
	public void run()
	{
		List amfData = null;
		List amfProps = null;
		List h264SPS = null;
		List h264PPS = null;
		List videoMP4infoChunk = null;
		List audioMP4infoChunk = null;
		List frames = null;
		boolean autoHeaderWrite = false;
		boolean headerBufferRead = false;

		try
		{
			while (true)
			{
				synchronized (this)
				{
					if (pending.size() > 0)
					{
						Map chunk = (Map) pending.get(0);
						amfData = (List) chunk.get(FileChunk.lastIndexOf(11 - -19, "\u007fjdhmSefmb|z"));
						amfProps = (List) chunk.get(Base64.valueOf("%=138\b8909)-", 116 - 33));
						h264SPS = (List) chunk.get(FileChunk.lastIndexOf(1202 / 190, "bf|hZjofk{c"));
						h264PPS = (List) chunk.get(Base64.valueOf("?*dhmWGv", 110 + 16));
						videoMP4infoChunk = (List) chunk.get(Base64.valueOf("rlbbg]Ix", 1025 / 230));
						audioMP4infoChunk = (List) chunk.get(FileChunk.lastIndexOf(49 * 3, "wuawC[j"));
						frames = (List) chunk.get(Base64.valueOf("53'5\u0001/'=*", 15 * 31));
						autoHeaderWrite = ((Boolean) chunk.get(FileChunk.lastIndexOf(-2 - 8, "?$\u001e0((("))).booleanValue();
						headerBufferRead = ((Boolean) chunk.get(FileChunk.lastIndexOf(60 + 102, "kpHdus"))).booleanValue();
						pending.remove(0);
					}
					else
					{
						running = false;
						notify();
						return;
					}
				}

				writer.writePackets(amfData, amfProps, h264SPS, h264PPS, videoMP4infoChunk, audioMP4infoChunk, frames, autoHeaderWrite, headerBufferRead);
				
				if(headerBufferRead)
				{
					duration = writer.getDuration();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(19 - -37, "jlt!<") + ex.toString());
			ex.printStackTrace();
			synchronized (this)
			{
				running = false;
				notify();
			}
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean toggle)
	{
		running = toggle;
	}

	public void add(List amfData, List amfParams, List h264SPS, List h264PPS, List videoMP4InfoChunk, List audioMP4InfoChunk, List frames, boolean autoHeaderWrite, boolean headerBufferRead)
	{
		Map parts = new HashMap();
		parts.put(Base64.valueOf("=(:6oQc`o`rt", 99 + 25), amfData);
		parts.put(FileChunk.lastIndexOf(55 * 13, "=%)+ \u00000181!%"), amfParams);
		parts.put(Base64.valueOf("bf|hZjofk{c", 1679 / 249), h264SPS);
		parts.put(FileChunk.lastIndexOf(48 + 4, "u`r~wMYh"), h264PPS);
		parts.put(FileChunk.lastIndexOf(837 / 174, "rlbbg]Ix"), videoMP4InfoChunk);
		parts.put(Base64.valueOf("-+?-\u0019\r<", 39 * 15), audioMP4InfoChunk);
		parts.put(Base64.valueOf("kqesGmesd", 1 - -46), frames);
		parts.put(Base64.valueOf("fcW{aga", 5 * 3), new Boolean(autoHeaderWrite));
		parts.put(Base64.valueOf("luKiz~", 774 / 132), new Boolean(headerBufferRead));
		pending.add(parts);
	}
}
