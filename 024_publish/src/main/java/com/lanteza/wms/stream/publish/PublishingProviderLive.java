/*
 * Republishes a live stream that is already in the application through a Publisher, re-basing each
 * packet's timecode so that output starts near zero plus timecodeOffset. The constructor records
 * the newest buffered packet so that play forwards only packets that arrive later. play is called
 * repeatedly: on the first call it may rewind to an earlier key frame, and on each call it
 * forwards packets whose sequence numbers are newer than lastSeq. sendPacket turns each packet
 * into Publisher audio, video or data calls. Before the first audio and the first video packet it
 * emits metadata and codec configuration once, driven by the pending flags shared across calls.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long timecodeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet handed to sendPacket; play forwards only packets newer
	 * than this.
	 */
	private long lastSeq = -1;
	/**
	 * Base timecode subtracted from every packet in sendPacket; packets older than it are dropped.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives; audio and data packets are
	 * never gated.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;
	private boolean sendMetadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of video walked back from the newest packet when looking for a key frame to
	 * start on.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * How far the chosen start key frame lagged the newest packet; later plays hold back that much
	 * video to keep the same lag.
	 */
	private long previousKeyFrameOffset = 0;
	private boolean stopIfStreamMissing = true;
	
    public PublishingProviderLive(Publisher publisher,long timecodeOffset, String streamName)
    {
    	this.timecodeOffset = timecodeOffset;
    	this.streamName = streamName;
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		// If the stream is missing or empty, lastSeq and lastTimecode stay -1 and debugEnabled
		// stays false.
		if(stream == null)
			return;
		
		List<AMFPacket> packets = stream.getPlayPackets();
		if(packets.size() == 0)
			return;
		
		// Starting after the newest buffered packet means only later arrivals are sent, unless the
		// first play rewinds.
		AMFPacket lastPacket = packets.get(packets.size()-1);				
		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
    }
	
    @Override
	public void close()
    {
    	;
    }
	
    @Override
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long curTime = System.currentTimeMillis();
		
		// The duration limit is measured in wall-clock time from the first play call; with
		// duration 60000, play returns false once 60 s have passed.
		if(startTime < 0)
			startTime = curTime;
		
		if(duration > 0 && (curTime-startTime) >= duration)
		{
			playing = false;
			return playing;
		}
		
		IMediaStream stream = streams.getStream(streamName);
		if(stream == null)
		{
			// With stopIfStreamMissing false, play keeps returning true while the stream is
			// absent, so publishing waits for it.
			if(stopIfStreamMissing)
				playing = false;
			return playing;
		}
		
		List<AMFPacket> packets = stream.getPlayPackets();
		if(packets.size() == 0)
			return playing;
		
		if(realTimeStart < 0)
		{
			realTimeStart = curTime;
		}

		if(firstPlay)
		{
			AMFPacket firstPacket = packets.get(packets.size()-1);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			if(startOnPreviousKeyFrame)
			{
				long bufferSize = 0;
				long lastTimecodeFound = -1;
				// Walks backward over video packets only, summing the gaps between neighbours;
				// with 33 ms frames, a 4100 ms window reaches about 124 frames back.
				for(int i = packets.size()-1;i>=0;i--)
				{
					AMFPacket packet = packets.get(i);
					// 9 = video packet
					if(packet == null || packet.getType() != 9)
						continue;
					
					long timecode = packet.getAbsTimecode();
					
					if(lastTimecodeFound>= 0)
					{
						long timecodeDiff = lastTimecodeFound-timecode;
						
						if(timecodeDiff < 0)
							timecodeDiff = 0;
						
						// treat large gaps as a single frame at 30fps
						if(timecodeDiff > 1500)
							timecodeDiff = 1000/30;
						
						bufferSize += timecodeDiff;
						
						if(bufferSize >= startOnPreviousBufferTime)
							break;
					}
					lastTimecodeFound = timecode;
					
					if(FLVUtils.isVideoKeyFrame(packet))
					{
						// The first key frame met inside the window becomes the start. The forward
						// loop then measures the video time after it, using the same gap rules; a
						// key frame followed by 2000 ms of normal frames gives an offset of 2000.
						firstPacket = packet;
						// Cleared so the separate key-frame send below is skipped; the main loop
						// sends this key frame because lastSeq is set just before it.
						lastKeyFrame = null;
						
						long keyFrameTimecode = packet.getAbsTimecode();
						lastTimecodeFound = timecode;
						long actualTimecode = timecode;

						for(int j = i+1;j<packets.size();j++)
						{
							packet = packets.get(j);
							if(packet == null || packet.getType() != 9)
								continue;
							
							timecode = packet.getAbsTimecode();
							
							long timecodeDiff = timecode-lastTimecodeFound;
							
							if(timecodeDiff < 0)
								timecodeDiff = 0;

							if(timecodeDiff > 1500)
								timecodeDiff = 1000/30;
							
							actualTimecode += timecodeDiff;
							lastTimecodeFound = timecode;
						}

						previousKeyFrameOffset = actualTimecode-keyFrameTimecode;
						break;
					}
				}
			}
			
			if(firstPacket != null)
			{
				// Seq minus one makes the start packet itself count as new, and its timecode
				// becomes relative zero.
				lastSeq = firstPacket.getSeq()-1;
				lastTimecode = firstPacket.getAbsTimecode();				
			}
			if(lastKeyFrame != null)
			{
				// Without a rewind, an empty audio packet and then the stream's last key frame are
				// sent, both at relative zero, so output opens on a decodable frame.
				sendPacket(stream, publisher, null, lastTimecode);
				sendPacket(stream, publisher, lastKeyFrame, lastTimecode);
			}
			firstPlay = false;
		}
		
		AMFPacket lastPacket = packets.get(packets.size()-1);
		if(lastPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(17 * 35, "")+packets.size()+""+lastPacket.getSeq()+""+lastSeq);
			// Assumes the list holds consecutive sequence numbers ending at the newest packet.
			// With size 100, newest seq 505 and lastSeq 500, start is 95. A negative start means
			// packets were lost, so sending restarts at index 0 and waits for a key frame.
			int start = (int)(packets.size() - (lastPacket.getSeq()-lastSeq));
			if(start < 0)
			{
				waitingForKeyFrame = true;
				start = 0;
			}
			
			int end = packets.size();
			
			// hold back the most recent packets to keep the previous key frame offset
			if(previousKeyFrameOffset > 0)
			{
				long bufferSize = 0;
				long lastTimecodeFound = -1;
				end = packets.size();
				for(int i = packets.size()-1;i>=0;i--)
				{
					AMFPacket packet = packets.get(i);
					if(packet == null || packet.getType() != 9)
						continue;
					
					long timecode = packet.getAbsTimecode();
					if(lastTimecodeFound>= 0)
					{
						long timecodeDiff = lastTimecodeFound-timecode;
						if(timecodeDiff < 0)
							timecodeDiff = 0;
						
						if(timecodeDiff > 1500)
							timecodeDiff = 1000/30;
						
						bufferSize += timecodeDiff;
						// end moves to just past the oldest video packet still within
						// previousKeyFrameOffset of the newest. Newer packets stay unsent, and
						// lastSeq leaves them for later calls.
						if(bufferSize >= previousKeyFrameOffset-1)
							break;
						end = i + 1;
					}
					lastTimecodeFound = timecode;
				}
			}
			
			for(int i = start;i<end;i++)
			{
				AMFPacket packet = packets.get(i);

				if(waitingForKeyFrame && packet.getType() == 9)
				{
					if(!FLVUtils.isVideoKeyFrame(packet))
						continue;					
					waitingForKeyFrame = false;
				}

				sendPacket(stream, publisher, packet,-1);
				lastSeq = packet.getSeq();
			}
		}
		
		
		return playing;
	}

	/**
	 * A non-negative absTimecode overrides the packet's own timecode, and a null packet sends an
	 * empty audio packet. With lastTimecode 10000, a packet at 10500 and timecodeOffset 2000, the
	 * relative timecode is 2500.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long absTimecode)
	{
		long timecode = absTimecode;
		if(timecode < 0)
			timecode = packet.getAbsTimecode();
		
		long relTimecode = timecode - lastTimecode ;
		if(relTimecode < 0)
			return;

		relTimecode += timecodeOffset;

		// Metadata is resolved once, at the first packet that passes the timecode check; the main
		// loop passes -1 as absTimecode to onStreamStart.
		if(sendMetadataPending)
		{
			if(sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if(metaDataProvider != null)
					{
						List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metadataPackets, absTimecode);
						for(AMFPacket metadataPacket:metadataPackets)
						{
							if(metadataPacket == null || metadataPacket.getSize() <=0)
								continue;
							
							byte[] buff = metadataPacket.getData();
							if(buff == null)
								continue;
							
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.concat("", 1000 / 223)+relTimecode);
							publisher.addDataData(buff, buff.length, relTimecode);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.endsWith(63 * 51, "")+e.toString());
					e.printStackTrace();
				}
			}
			
			sendMetadataPending = false;
		}
		
		if(packet == null)
		{
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(57 * 21, "")+relTimecode+JSON.concat("", 17 + 20));
			publisher.addAudioData(new byte[0], 0, relTimecode);
			return;
		}
		
		long seq = packet.getSeq();
		
		switch(packet.getType())
		{
		case 8: // audio
			
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(51 - -48, "")+relTimecode+""+seq);
			// Sends the audio codec configuration matching this packet's time once, just ahead of
			// the first audio packet and at the same relative timecode.
			if(sendAudioConfig)
			{
				AMFPacket audioPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
				if(audioPacket != null)
					publisher.addAudioData(audioPacket.getData(), audioPacket.getSize(), relTimecode);
				
				sendAudioConfig = false;
			}
			publisher.addAudioData(packet.getData(), packet.getSize(), relTimecode);
			break;
		case 9: // video
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(47 - 15, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+relTimecode+""+seq);
			if(sendVideoConfig)
			{
				AMFPacket videoPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
				if(videoPacket != null)
					publisher.addVideoData(videoPacket.getData(), videoPacket.getSize(), relTimecode);
				
				sendVideoConfig = false;
			}
			publisher.addVideoData(packet.getData(), packet.getSize(), relTimecode);
			break;
		case 15: // data
		case 18:
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(-25 - 39, "")+relTimecode+""+seq);
			publisher.addDataData(packet.getData(), packet.getSize(), relTimecode);
			break;
		}
	}

    /**
     * Seeking is not supported on a live source; both overloads return false.
     */
    @Override
	public boolean seek(long timecode)
    {
    	return false;
    }

    @Override
	public boolean seek(long timecode, int mode)
    {
    	return false;
    }
    
    @Override
	public long getDuration()
	{
		return duration;
	}
	
    @Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
    
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * Takes effect only if set before the first play call, because the rewind runs only then.
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
