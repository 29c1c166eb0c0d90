/*
 * Republishes a live stream from the application's stream map through a Publisher, driven by
 * repeated calls to play. The constructor records the sequence number and timecode of the newest
 * packet so replay begins at the live edge. The first play call that finds packets picks the
 * starting point: either the newest packet plus the last key frame, or, with
 * startOnPreviousKeyFrame, a key frame found by walking back through recent video. Each later call
 * sends the packets newer than lastSeq, skipping video until a key frame arrives, and sendPacket
 * rebases every timecode against baseTimecode plus offset. Metadata and codec config packets go
 * out once, ahead of the first media data.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long offset = 0;
	private String streamName = null;
	private boolean initialPending = true;
	/**
	 * Sequence number of the last packet handed on, -1 until known; play compares the newest
	 * packet's sequence with it to find what is new.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode that maps to output time zero (before offset); sendPacket drops anything
	 * older than it.
	 */
	private long baseTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, video packets other than key frames are skipped; it is set again whenever the
	 * packet list no longer reaches back to lastSeq.
	 */
	private boolean awaitingKeyFrame = true;
	
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	/**
	 * Limit in wall-clock milliseconds measured from the first play call; 0 means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * How far back, in summed video timecode milliseconds, the start search may look for a key
	 * frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * How far, in summed video milliseconds, the chosen start key frame sat behind the newest
	 * video packet; play keeps the output that far behind live.
	 */
	private long keyFrameLeadTime = 0;
	
	public PublishingProviderLive(Publisher publisher, long offset, String streamName)
	{
		this.offset = offset;
		this.streamName = streamName;
		
		// If the stream is missing or empty, lastSeq and baseTimecode stay -1 and play fixes the
		// start later.
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		
		if (playPackets.size() == 0)
			return;
		
		AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
		
		lastSeq = lastPacket.getSeq();
		baseTimecode = lastPacket.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	
	}
	
	public void close()
	{
	}
	
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		
		long curTime = System.currentTimeMillis();
		// startTime is fixed on the first call, so duration counts from then. Example: duration
		// 10000, first call at 1000, a call at 11000 gives 10000 >= 10000 and stops.
		if (startTime < 0)
			startTime = curTime;
		if (duration>0 && curTime - startTime >= duration)
		{
			playing = false;
			return playing;
		}
		
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
		{
			return playing;
		}
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		
		if (playPackets.size() == 0)
			return playing;
		
		if (realTimeStartTime < 0)
			realTimeStartTime = curTime;
		
		
		// Runs once, on the first call that sees packets.
		if (initialPending)
		{
			// Slot 0 sets the starting sequence and base timecode; slot 1 is a key frame sent at
			// once at the base timecode.
			AMFPacket initialPackets[] = new AMFPacket[2];
			initialPackets[0] = playPackets.get(playPackets.size()-1);
			initialPackets[1] = stream.getLastKeyFrame();
			
			if (startOnPreviousKeyFrame)
			{
				// walk back through the video packets looking for a key frame within the buffer time
				long fillBuffertime = -1;
				long highestTime = 0;
				// Walks back over video packets (type 9), adding the gap between neighbours;
				// negative gaps count as 0 and gaps over 1500 ms as 33, so a timecode jump cannot
				// end the search early. With 33 ms frames and 4100 ms that is about 124 frames.
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					AMFPacket playPacket = playPackets.get(i);
					if (playPacket == null)
						continue;
					if (playPacket.getType() != 9)
						continue;
					long time = playPacket.getAbsTimecode();
					if (fillBuffertime >= 0)
					{
						long duration = fillBuffertime - time;
						if (duration < 0)
							duration = 0;
						if (duration > 1500)
							duration = 33;
						highestTime += duration;
						if (highestTime >= startOnPreviousBufferTime)
							break;
					}
					fillBuffertime = time;
					// A key frame within range becomes the start; slot 1 is cleared because the
					// normal send loop will deliver this frame itself.
					if (FLVUtils.isVideoKeyFrame(playPacket))
					{
						initialPackets[0] = playPacket;
						initialPackets[1] = null;
						
						long keyFrameTime = playPacket.getAbsTimecode();
						long previousTime = keyFrameTime;
						long endTime = keyFrameTime;
						// Sums the gaps forward to the newest video packet with the same clamping
						// to get the key frame's lead time.
						for(int j=i+1;j<playPackets.size();j++)
						{
							playPacket = playPackets.get(j);
							if (playPacket == null)
								continue;
							if (playPacket.getType() != 9)
								continue;
							time = playPacket.getAbsTimecode();
							long delta = time - previousTime;
							if (delta < 0)
								delta = 0;
							if (delta > 1500)
								delta = 33;
							previousTime = time;
							endTime += delta;
						}
						
						keyFrameLeadTime = endTime - keyFrameTime;
						break;
					}
				}
			}
			
			if (initialPackets[0] != null)
			{
				// One less than the start packet's sequence, so the send loop below treats that
				// packet as unsent and sends it too.
				lastSeq = initialPackets[0].getSeq() - 1;
				baseTimecode = initialPackets[0].getAbsTimecode();
			}
			
			if (initialPackets[1] != null)
			{
				// The null packet makes sendPacket emit metadata and an empty audio packet at the
				// base timecode before the key frame.
				sendPacket(stream, publisher, null, baseTimecode);
				sendPacket(stream, publisher, initialPackets[1], baseTimecode);
			}
			
			initialPending = false;
		}
		
		AMFPacket playPacket = playPackets.get(playPackets.size()-1);
		if (playPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.valueOf("", 7 * 43)+playPackets.size()+""+playPacket.getSeq()+""+lastSeq);
				
			// Counts back from the end by the sequence gap, which relies on consecutive sequence
			// numbers. Example: 50 packets, newest seq 1000, lastSeq 990 gives index 40, so
			// indices 40 to 49 go out. A negative result means packets were lost, so sending
			// restarts at 0 and waits for a key frame.
			int startIndex = (int)(playPackets.size() - (playPacket.getSeq() - lastSeq));
			if (startIndex < 0)
			{
				startIndex = 0;
				awaitingKeyFrame = true;
			}
			
			int endIndex = playPackets.size();
			long fillBuffertime = -1;
			long highestTime = 0;

			// Walking back from the newest video packet, endIndex moves to just after each packet
			// while the summed gap stays under keyFrameLeadTime - 1; packets past endIndex stay
			// unsent and, since lastSeq does not pass them, are picked up by a later call.
			if (keyFrameLeadTime > 0)
			{
				// hold back the newest packets so the stream stays behind live by the key frame lead time
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					playPacket = playPackets.get(i);
					if (playPacket == null)
						continue;
					if (playPacket.getType() != 9)
						continue;
					long time = playPacket.getAbsTimecode();
					if (fillBuffertime >= 0)
					{
						long duration = fillBuffertime - time;
						if (duration < 0)
							duration = 0;
						if (duration > 1500)
							duration = 33;
						highestTime += duration;
						if (highestTime >= keyFrameLeadTime - 1)
							break;
						endIndex = i + 1;
					}
					fillBuffertime = time;
				}
			
			}
			
			for(int i=startIndex;i<endIndex;i++)
			{
				playPacket = playPackets.get(i);
				
				// Only video is filtered while waiting; audio and data packets still go out.
				if (awaitingKeyFrame && playPacket.getType() == 9)
				{
					if (!FLVUtils.isVideoKeyFrame(playPacket))
						continue;
					awaitingKeyFrame = false;
				}
				
				sendPacket(stream, publisher, playPacket, -1);
				lastSeq = playPacket.getSeq();
			}
		}
		
		return playing;
	}
	
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket playPacket, long absTimecode)
	{
		// An absTimecode of -1 means use the packet's own timecode; otherwise the given value is
		// used, as for the initial key frame and the null packet.
		long videoTimecode = 0;
		if (absTimecode < 0)
			videoTimecode = playPacket.getAbsTimecode();
		else
			videoTimecode = absTimecode;
				
		// Example: baseTimecode 5000, packet 5400, offset 200 gives 600.
		long sendTimecode = videoTimecode - baseTimecode;
		if (sendTimecode < 0)
			return; //Could produce negative timecodes
		
		sendTimecode += offset;
		
		// Metadata is sent once, at the first packet whose timecode passes the check above, and
		// only when the inherited sendOnMetadata flag is set.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
					if (metadataProvider != null)
					{
						List<AMFPacket> metadataList = new ArrayList<AMFPacket>();
						// Receives absTimecode as passed in, which is -1 for packets from the main
						// send loop.
						metadataProvider.onStreamStart(metadataList, absTimecode);
						Iterator<AMFPacket> mi = metadataList.iterator();
						while (mi.hasNext())
						{
							AMFPacket metaData = mi.next();
							if (metaData != null && metaData.getSize() > 0)
							{
								byte data[] = metaData.getData();
								if (data != null)
								{
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.valueOf("", 23 * 3)+sendTimecode);
									publisher.addDataData(data, data.length, sendTimecode);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.lastIndexOf(41 + 89, "")+e.toString());
					e.printStackTrace();
				}
			}
			// Cleared even when sending failed, so metadata is not tried again.
			metadataPending = false;
		}
		
		if (playPacket == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.valueOf("", 23 + 65)+sendTimecode+FileChunk.lastIndexOf(524 / 89, ""));
			// A null packet becomes a zero-length audio packet.
			publisher.addAudioData(new byte[0], 0, sendTimecode);
		}
		else
		{
		
			// Types 9 (video), 8 (audio), and 15 and 18 (data) are forwarded; any other type is
			// dropped.
			switch (playPacket.getType())
			{
				case 9:
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.valueOf("", 523 / 105)+(FLVUtils.isVideoKeyFrame(playPacket)?"":"")+""+sendTimecode+""+playPacket.getSeq());
					// The video codec config for this packet's timecode goes out once, just before
					// the first video packet and with the same timecode; the flag clears even if
					// none is found.
					if (sendVideoConfig)
					{
						AMFPacket configPacket = stream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
						if (configPacket != null)
							publisher.addVideoData(configPacket.getData(), configPacket.getSize(), sendTimecode);
						sendVideoConfig = false;
					}
					publisher.addVideoData(playPacket.getData(), playPacket.getSize(), sendTimecode);
					break;
				}
				case 8:
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.valueOf("", 6 + 108)+sendTimecode+""+playPacket.getSeq());
					// Audio codec config follows the same once-only rule as video.
					if (sendAudioConfig)
					{
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
						if (configPacket != null)
							publisher.addAudioData(configPacket.getData(), configPacket.getSize(), sendTimecode);
						sendAudioConfig = false;
					}
					publisher.addAudioData(playPacket.getData(), playPacket.getSize(), sendTimecode);	
					break;
				}
				case 15:
				case 18:
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.lastIndexOf(-51 - 34, "")+sendTimecode+""+playPacket.getSeq());
					publisher.addDataData(playPacket.getData(), playPacket.getSize(), sendTimecode);
					break;
				}
			}
		}
	}
	
	/**
	 * Seeking is not supported; both overloads return false.
	 */
	public boolean seek(long time)
	{
		return false;
	}
	
	public boolean seek(long time, int flags)
	{
		return false;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long time)
	{
		realTimeStartTime = time;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnKeyFrameBufferTime)
	{
		this.startOnPreviousBufferTime = startOnKeyFrameBufferTime;
	}
}
