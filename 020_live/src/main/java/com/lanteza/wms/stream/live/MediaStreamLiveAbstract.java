/*
 * Base for live streams that hands almost all live-publish work to an ILiveReceiver held in
 * liveReceiver. Incoming audio, video and data chunks go to the receiver together with the
 * stream's current size and timecode, which are read under the inherited lock. Timecode, flush,
 * codec-config and packet queries are answered by the receiver. A subclass must assign
 * liveReceiver before init runs, because init configures it at once and most other methods use it.
 * Shutdown and close release the receiver before the inherited stream state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{	
	/**
	 * Null here; the concrete subclass must supply the receiver instance before init is called.
	 */
	protected ILiveReceiver liveReceiver = null;
    
	@Override
    public void init(MediaStreamMap streams, int streamid, WMSProperties properties)
    {
    	// The inherited init runs before the receiver reads its configuration through
    	// getProperties().
    	super.init(streams, streamid, properties);
    	liveReceiver.init(this);
    	// The property key is built at runtime; when the property is absent the latency limit
    	// defaults to 8000.
    	int publishVHDeviation = getProperties().getPropertyInt(Base64.valueOf("", 43 * 11), 8000);
    	liveReceiver.setMaximumLiveLatency(publishVHDeviation);    
    	// Same lookup pattern for the packet-rate limit, which defaults to 200 when unset.
    	int maxPacketsPerSecond = getProperties().getPropertyInt(Base64.valueOf("", 22 - -47), 200);
    	liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
    	// The stream id is passed to the receiver as its source.
    	liveReceiver.setSrc(streamid);
    }
    
    /**
     * Empty hooks that subclasses may override to react when publishing starts and stops.
     */
    public void startPublishing() {}
    public void stopPublishing() {}


    public int getVideoMissing()
    {
    	int videoSize = 0;
    	// The size is read under the inherited lock so the receiver gets a consistent value, while
    	// the receiver call itself runs outside the lock.
    	synchronized(lock)
    	{
    		videoSize = this.videoSize;
        }
    	
    	// The receiver works out the missing amount from the snapshotted video size.
    	return liveReceiver.getVideoMissing(videoSize);
    }

    public int getDataMissing()
    {
    	int dataSize = 0;
    	synchronized(lock)
    	{
    		dataSize = this.dataSize;
    	}
    	
        return liveReceiver.getDataMissing(dataSize);
    }

    public int getAudioMissing()
    {
    	int audioSize = 0;
    	synchronized(lock)
    	{
    		audioSize = this.audioSize;
        }
    	
        return liveReceiver.getAudioMissing(audioSize);
    }

    public void addVideoData(byte[] pbuf, int offset, int size)
    {
    	long videoTC = 0;
    	int videoSize = 0;
    	// Timecode and size are copied inside one lock so they describe the same moment; the
    	// receiver is called only after the lock is released, so its work never holds the stream
    	// lock.
    	synchronized(lock)
    	{
    		videoTC = this.videoTC;
    		videoSize = this.videoSize;
    	}    	

		liveReceiver.addVideoData(pbuf, offset, size, videoSize, videoTC);
    }

    public void addDataData(byte[] pbuf, int offset, int size)
    {
    	long dataTC = 0;
    	int dataSize = 0;
    	// Same snapshot-then-forward pattern as addVideoData, here for data packets.
    	synchronized(lock)
    	{
    		dataTC = this.dataTC;
    		dataSize = this.dataSize;
    	}
 
    	liveReceiver.addDataData(pbuf, offset, size, dataSize, dataTC);
    }

    public void addAudioData(byte[] pbuf, int offset, int size)
    {
    	long audioTC = 0;
    	int audioSize = 0;
    	// Same snapshot-then-forward pattern for audio packets.
    	synchronized(lock)
    	{
    		audioTC = this.audioTC;
    		audioSize = this.audioSize;
    	}
    	
    	liveReceiver.addAudioData(pbuf, offset, size, audioSize, audioTC);
    }
    
    public long getMaxTimecode()
    {
		return liveReceiver.getMaxTimecode();
    }

    public int getPacketCount()
    {
    	return liveReceiver.getPacketCount();
    }

    public AMFPacket getLastPacket()
    {
		return liveReceiver.getLastPacket();
    }
    
    public AMFPacket getLastKeyFrame()
    {
		return liveReceiver.getLastKeyFrame();
    }
    
    public List<AMFPacket> getPlayPackets()
    {
		return liveReceiver.getPlayPackets();
    }

    public void trim()
    {
		liveReceiver.trim();
    }

    public void publish()
    {
    }

    @Override
    public void shutdown()
    {
		// The receiver shuts down before the inherited stream state is torn down.
		liveReceiver.shutdown();
		super.shutdown();
    }

    @Override
    public void close()
    {
		// The receiver closes first and the stream second; MediaStreamLiveRecord uses the opposite
		// order.
		liveReceiver.close();
		super.close();
    }

    public void resetTimecodes()
    {
    	liveReceiver.resetTimecodes();
    }

	@Override
	public void updateLoggingValues() 
	{
		super.updateLoggingValues();
		
    	// Receiver logging values are refreshed only for publishing streams; play streams skip
    	// them.
    	if(!isPlay())
    		liveReceiver.updateLoggingValues();
	}

    public long getTimecodeOffset()
    {
    	return liveReceiver.getTimecodeOffset();
    }
    
    public long getLastReceivedAudioTC()
    {
    	return liveReceiver.getLastReceivedAudioTC();
    }
    
    public long getLastReceivedVideoTC()
    {
    	return liveReceiver.getLastReceivedVideoTC();
    }
    
    public long getLastReceivedDataTC()
    {
    	return liveReceiver.getLastReceivedDataTC();
    }
    
    public long getLastSentAudioTC()
    {
    	return liveReceiver.getLastSentAudioTC();
    }
    
    public long getLastSentVideoTC()
    {
    	return liveReceiver.getLastSentVideoTC();
    }    
    
    public long getLastSentDataTC()
    {
    	return liveReceiver.getLastSentDataTC();
    }
 
    public long getLastFlushAudioTC()
    {
    	return liveReceiver.getLastFlushAudioTC();
    }
    
    public long getLastFlushVideoTC()
    {
    	return liveReceiver.getLastFlushVideoTC();
    }

    public long getLastFlushDataTC()
    {
    	return liveReceiver.getLastFlushDataTC();
    }
    
    public long getLastFlushTimecode()
    {
    	return liveReceiver.getLastFlushTimecode();
    }
    
    public long getLastFlushRTTimecode()
    {
    	return liveReceiver.getLastFlushRTTimecode();
    }
    
    public long getLastFlushTime()
    {
    	return liveReceiver.getLastFlushTime();
    }
    
    public long getLastPacketTC()
    {
    	return liveReceiver.getLastPacketTC();
    }
    
    public long getFirstPacketTC()
    {
    	return liveReceiver.getFirstPacketTC();
    }

	/**
	 * Codec configuration packets are stored and looked up by timecode entirely inside the
	 * receiver.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
    	return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
    	return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
    	liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
    	liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}
    
    public void flush()
    {
    	liveReceiver.flush();
    }
    
    public void startAudioPacket()
    {
    	liveReceiver.startAudioPacket();
    }
    
    public void startVideoPacket()
    {
    	liveReceiver.startVideoPacket();
    }
    
    public void startDataPacket()
    {
    	liveReceiver.startDataPacket();
    }
    
    public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
	  	return liveReceiver.getLiveStreamPacketizer(name);
	}
    
	/**
	 * Publish codec ids are kept in the receiver; these getters and setters map the
	 * Publish-prefixed names onto it.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
   
	/**
	 * Readiness is decided by the receiver; the two flags choose whether video and audio take part
	 * in the check.
	 */
	public boolean isPublishStreamReady(boolean inclVideo, boolean inclAudio)
	{
		return liveReceiver.isPublishStreamReady(inclVideo, inclAudio);
	}
}
