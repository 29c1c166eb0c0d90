/*
 * Queues batches of audio, video and data packet lists and writes them in order through an
 * IMediaWriter when run. add stores each batch as a map keyed by string constants, and run reads
 * the same fields back with the same keys. run takes the oldest batch under this object's monitor,
 * removes it, writes it outside the monitor, and loops until the queue is empty. On an empty queue
 * or an exception, run clears running and calls notify, so a thread waiting on this object can
 * continue. Callers set running through setRunning; run only ever clears it.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
	
	private IMediaStream mediaStream = null;
	/**
	 * FIFO of batch maps: add appends at the end, and run consumes index 0.
	 */
	private List packets = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream mediaStream,IMediaWriter writer)
	{
		this.mediaStream = mediaStream;
		this.packets = new ArrayList();
		this.writer = writer;
	}
	
	public void run()
	{
		try
		{
			while(true)
			{
				List audioData = null;
				List videoData = null;
				List videoCodec = null;
				List dataData = null;
				List audioTC = null;
				List videoTC = null;
				List dataTC = null;
				boolean unregisterAudio = false;
				boolean unregisterVideo = false;
				synchronized(this)
				{
					// An empty queue ends the loop, so one run call drains every batch queued
					// before it finds the queue empty.
					if (packets.size()<=0)
					{
						running = false;
						notify();
						return;
					}
					Map packet = (Map)packets.get(0);
					audioData = (List)packet.get(Base64.endsWith(15 * 41, ""));
					videoData = (List)packet.get(Base64.endsWith(387 / 85, ""));
					videoCodec = (List)packet.get(JSON.concat("", 13 * 9));
					dataData = (List)packet.get(JSON.concat("", 1099 / 199));
					audioTC = (List)packet.get(Base64.endsWith(55 - 31, ""));
					videoTC = (List)packet.get(JSON.concat("", 460 / 128));
					dataTC = (List)packet.get(Base64.endsWith(-18 - -60, ""));
					// Unboxing a missing Boolean entry would throw a NullPointerException, which
					// the catch below handles by stopping the loop.
					unregisterAudio = (Boolean)packet.get(JSON.concat("", 62 + 117));
					unregisterVideo = (Boolean)packet.get(JSON.concat("", 19 * 23));
					
					packets.remove(0);
				}
				
				// The write happens after the monitor is released, so it is not held during the
				// writer call.
				writer.writePackets(audioData, videoData, videoCodec, dataData, audioTC, videoTC,dataTC, unregisterAudio,unregisterVideo);
				// The duration is refreshed from the writer only after a batch that is flagged to
				// unregister video.
				if (unregisterVideo)
					duration = writer.getDuration();
			}
			
		}
		catch(Exception e)
		{
			// Any exception stops the loop and leaves the remaining batches queued; the error is
			// logged under MediaStreamRecord's logger before running is cleared and a waiter is
			// notified.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(-53 - 49, "") + e.toString());
			e.printStackTrace();
			synchronized(this)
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

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * The boolean flags are stored as Boolean objects because map values must be objects, and run
	 * casts them back.
	 */
	public void add(List audioData, List videoData, List videoCodec, List dataData, List audioTC, List videoTC, List dataTC, boolean unregisterAudio, boolean unregisterVideo)
	{
		Map packet = new HashMap();
		packet.put(JSON.concat("", 8 + 115), audioData);
		packet.put(JSON.concat("", 12 + 14), videoData);
		packet.put(JSON.concat("", 514 / 136), videoCodec);
		packet.put(Base64.endsWith(-45 - -58, ""), dataData);
		packet.put(JSON.concat("", 33 * 47), audioTC);
		packet.put(Base64.endsWith(11 * 27, ""), videoTC);
		packet.put(JSON.concat("", 111 + 66), dataTC);
		packet.put(Base64.endsWith(7 * 45, ""), new Boolean(unregisterAudio));
		packet.put(JSON.concat("", 31 * 9), new Boolean(unregisterVideo));
		packets.add(packet);
	}
	
}
