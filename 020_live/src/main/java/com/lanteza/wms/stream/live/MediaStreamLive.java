/*
 * Implements a live media stream that hands receiving, buffering, timecode tracking and codec
 * config storage to one LiveReceiver. init wires the receiver to this stream, applies latency and
 * packets-per-second limits from the stream properties, and installs it as the metadata provider.
 * The add*Data and get*Missing methods read the base class's per-track timecode and size under its
 * lock, then call the receiver after releasing it. The publish lifecycle hooks are empty, and
 * shutdown and close stop the receiver before the base class.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
    protected LiveReceiver liveReceiver = new LiveReceiver();
	
    public void init(MediaStreamMap streams, int streamid, WMSProperties scopeProperties)
    {
    	// The base init must run first so that getProperties returns this stream's properties.
    	super.init(streams, streamid, scopeProperties);
    	
    	liveReceiver.init(this);
    	
    	// When the property is absent, latency defaults to 8000 and packets per second to 200.
    	int latency = getProperties().getPropertyInt(Base64.valueOf("", 33 * 43), 8000);
    	liveReceiver.setMaximumLiveLatency(latency);
    	int maxpackets = getProperties().getPropertyInt(FileChunk.lastIndexOf(327 / 71, ""), 200);
    	liveReceiver.setMaximumPacketsPerSecond(maxpackets);
    	
    	// Tags the receiver with this stream's id.
    	liveReceiver.setSrc(streamid);	
    	
    	// The receiver becomes the source of this stream's metadata.
    	setMetaDataProvider(liveReceiver);
    }
    
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
    /**
     * The current size is copied under lock so the receiver works from one consistent value
     * without holding the stream lock during its call.
     */
    public int getVideoMissing()
    {
    	int size = 0;
    	synchronized (lock)
		{
    		size = videoSize;
		}
    	return liveReceiver.getVideoMissing(size);
    }

    public int getDataMissing()
    {
    	int size = 0;
    	synchronized (lock)
		{
    		size = dataSize;
		}
    	return liveReceiver.getDataMissing(size);
    }

    public int getAudioMissing()
    {
     	int size = 0;
    	synchronized (lock)
		{
    		size = audioSize;
		}
     	return liveReceiver.getAudioMissing(size); 	
    }

	/**
	 * The timecode and size are read together under lock so both belong to the same pending
	 * packet; the receiver is called after the lock is released.
	 */
	public void addVideoData(byte[] buffer, int ioffset, int isize)
	{
		long timecode = 0;
		int bufferSize = 0;
    	synchronized (lock)
		{
    		timecode = videoTC;
    		bufferSize = videoSize;
		}
		liveReceiver.addVideoData(buffer, ioffset, isize, bufferSize, timecode);
	}

	public void addDataData(byte[] buffer, int ioffset, int isize)
	{
		long timecode = 0;
		int bufferSize = 0;
    	synchronized (lock)
		{
    		timecode = dataTC;
    		bufferSize = dataSize;
		}
		liveReceiver.addDataData(buffer, ioffset, isize, bufferSize, timecode);
	}

	public void addAudioData(byte[] buffer, int ioffset, int isize)
	{
		long timecode = 0;
		int bufferSize = 0;
    	synchronized (lock)
		{
    		timecode = audioTC;
    		bufferSize = audioSize;
		}
		liveReceiver.addAudioData(buffer, ioffset, isize, bufferSize, timecode);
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
	
	/**
	 * The receiver is shut down before the base stream's own shutdown.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * Receiver logging values are refreshed only for published streams, not play streams; the RTP
	 * session is refreshed when the stream and its session both exist.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			liveReceiver.updateLoggingValues();
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
			{
				rtpSession.updateLoggingValues();
			}
		}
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
	 * The transcoder runner calls this lookup with a packet's timecode to find a config to send
	 * before the first AAC packet.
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
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String httpIdent)
	{
		return liveReceiver.getLiveStreamPacketizer(httpIdent);
	}

	/**
	 * @see com.lanteza.wms.stream.live.LiveReceiver#getVideoCodecId()
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	/**
	 * @see com.lanteza.wms.stream.live.LiveReceiver#getAudioCodecId()
	 */
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	/**
	 * @see com.lanteza.wms.stream.live.LiveReceiver#setVideoCodecId(int)
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	/**
	 * @see com.lanteza.wms.stream.live.LiveReceiver#setAudioCodecId(int)
	 */
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	/**
	 * Readiness is decided by the receiver from the two flags passed in.
	 */
	public boolean isPublishStreamReady(boolean videoOK, boolean audioOK)
	{
		return liveReceiver.isPublishStreamReady(videoOK, audioOK);
	}

}
