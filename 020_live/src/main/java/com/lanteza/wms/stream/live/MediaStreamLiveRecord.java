/*
 * Recording stream that also acts as a live source. Each incoming chunk first goes through the
 * inherited recording path and is then forwarded to a LiveReceiver that this class creates itself,
 * with size and timecode snapshotted under the inherited lock. The receiver is also registered as
 * the recorder's metadata provider, and live queries, flush and codec-config calls go straight to
 * it. Data packets reach the receiver every time but are recorded only while recordDataPackets is
 * true. Reset, trim and lifecycle calls act on both the recorder and the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{	
	/**
	 * Created when the object is built, so init can configure it straight away.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Starts as true; init replaces it with the configured value and keeps true when the property
	 * is missing.
	 */
	protected boolean recordDataPackets = true;
	
	@Override
    public void init(MediaStreamMap streams, int streamid, WMSProperties properties)
    {
    	super.init(streams, streamid, properties);
    	liveReceiver.init(this);
    	// The property key is built at runtime; the latency limit defaults to 8000 when unset.
    	int publishVHDeviation = getProperties().getPropertyInt(Base64.valueOf("", 771 / 156), 8000);
    	liveReceiver.setMaximumLiveLatency(publishVHDeviation);    
    	// The packet-rate limit comes from a second runtime-built key and defaults to 200.
    	int maxPacketsPerSecond = getProperties().getPropertyInt(FileChunk.lastIndexOf(17 * 43, ""), 200);
    	liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
    	liveReceiver.setSrc(streamid);
    	// The receiver also serves as the metadata source for the recording.
    	setMetaDataProvider(liveReceiver);
    	
    	recordDataPackets = getProperties().getPropertyBoolean(FileChunk.lastIndexOf(94 + 123, ""), recordDataPackets);
    	
    }

    @Override
    public void addVideoData(byte[] pbuf, int offset, int size)
    {
    	// Recording happens first, and the snapshot below is taken afterwards, so the receiver
    	// sees any change the recorder makes to videoTC or videoSize.
    	super.addVideoData(pbuf, offset, size);

		long videoTC = 0;
    	int videoSize = 0;

    	// Timecode and size are copied together under the lock, and the receiver is then called
    	// without holding it.
    	synchronized(lock)
    	{
    		videoTC = this.videoTC;
    		videoSize = this.videoSize;
    	}

		liveReceiver.addVideoData(pbuf, offset, size, videoSize, videoTC);
    }

    @Override
    public void addDataData(byte[] pbuf, int offset, int size)
    {
    	// data packets are always passed to the live receiver, but only recorded when enabled
    	if(recordDataPackets)
    		super.addDataData(pbuf, offset, size);

    	long dataTC = 0;
    	int dataSize = 0;

    	// The snapshot is taken whether or not the packet was recorded.
    	synchronized(lock)
    	{
    		dataTC = this.dataTC;
    		dataSize = this.dataSize;
    	}

        liveReceiver.addDataData(pbuf, offset, size, dataSize, dataTC);
    }

    @Override
    public void addAudioData(byte[] pbuf, int offset, int size)
    {
    	// Same record-then-forward order as video.
    	super.addAudioData(pbuf, offset, size);

    	long audioTC = 0;
    	int audioSize = 0;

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

    @Override
    public void shutdown()
    {
		// The receiver shuts down first, then the recording stream.
		liveReceiver.shutdown();
		super.shutdown();
    }

    @Override
    public void close()
    {
		// Close runs in the reverse of the shutdown order: the recording side closes before the
		// receiver.
		super.close();
		liveReceiver.close();
    }
    
    @Override
    public void trim()
    {
    	// Both sides are trimmed, the recorded state first and then the receiver.
    	super.trim();
		liveReceiver.trim();
    }

	@Override
	public void updateLoggingValues() 
	{
		super.updateLoggingValues();
		
    	// Receiver logging values are refreshed only for non-play streams.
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
    
    public void resetTimecodes()
    {
    	// The recording state is reset together with the receiver's timecodes, so the two restart
    	// together.
    	super.resetRecord();
    	liveReceiver.resetTimecodes();
    }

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

    /**
     * Flush reaches only the receiver, not the recording path.
     */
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
	 * The receiver decides readiness; the flags choose whether video and audio are included.
	 */
	public boolean isPublishStreamReady(boolean inclVideo, boolean inclAudio)
	{
		return liveReceiver.isPublishStreamReady(inclVideo, inclAudio);
	}	
	
}
