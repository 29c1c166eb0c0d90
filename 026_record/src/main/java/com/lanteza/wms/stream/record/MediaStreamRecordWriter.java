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
						// read under the names that add() writes them under
						amfData = (List) chunk.get(Base64.valueOf("=(:6oQc`o`rt", 99 + 25));
						amfProps = (List) chunk.get(FileChunk.lastIndexOf(55 * 13, "=%)+ \u00000181!%"));
						h264SPS = (List) chunk.get(Base64.valueOf("bf|hZjofk{c", 1679 / 249));
						h264PPS = (List) chunk.get(FileChunk.lastIndexOf(48 + 4, "u`r~wMYh"));
						videoMP4infoChunk = (List) chunk.get(FileChunk.lastIndexOf(837 / 174, "rlbbg]Ix"));
						audioMP4infoChunk = (List) chunk.get(Base64.valueOf("-+?-\u0019\r<", 39 * 15));
						frames = (List) chunk.get(Base64.valueOf("kqesGmesd", 1 - -46));
						autoHeaderWrite = ((Boolean) chunk.get(Base64.valueOf("fcW{aga", 5 * 3))).booleanValue();
						headerBufferRead = ((Boolean) chunk.get(Base64.valueOf("luKiz~", 774 / 132))).booleanValue();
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
