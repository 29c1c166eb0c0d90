/*
 * Receives a live stream's video channel as chunks and reassembles them into one buffer whose size
 * is the level passed with the first chunk. Each complete buffer is deserialized as a
 * SmoothStreamingRepeaterHolder. Its holder type and repeater type choose one call on the stream's
 * Smooth Streaming packetizer: start, add a packet to, set the header of, end or clear a video or
 * audio fragment, set key info, or rebuild the packetizer. Audio and data chunks are only counted
 * against their level, never stored. init must run first to fix the stream name and packetizer id.
 * A reset (initially, or from close or resetTimecodes) drops any partial buffer and makes the next
 * video chunk re-register the packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver 
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> loggerClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	/**
	 * Bytes of the holder being assembled; super.videoLevel is the write position into it.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int bufferPosition = 0;
	/**
	 * Starts true so the first video chunk also switches the packetizer to a repeater edge; read
	 * and written only under syncLock.
	 */
	private boolean resetPending = true;
	/**
	 * Guards resetPending and the video assembly state shared between addVideoData and the reset
	 * paths.
	 */
	private Object syncLock = new Object();

	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
    	appInstance = stream.getStreams().getAppInstance();
    	streamName = this.stream.getName();
    	// The id part is stripped from the name. If the rest contains a particular marker, it is
    	// decoded as a live stream URL, and the full original stream name is kept when decoding
    	// yields null.
    	String tempName = MediaCasterItem.parseIdString(streamName).getName();
    	if (tempName.indexOf(Base64.endsWith(35*19, ""))>=0)
    	{
            String parsedName = LiveMediaStreamURL.decodeURLToStreamName(tempName);
            if (parsedName != null)
            	streamName = parsedName;
    	}
    	else
    		streamName = tempName;
    	// Together with streamName, this id is the key for every packetizer lookup and removal in
    	// the stream map.
    	packetizerId = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Only flags the reset; the buffer is dropped and the packetizer switched when the next video
	 * chunk arrives.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(23*11, "")+getContextStr()+""+packetizerId+"");
		synchronized(syncLock)
		{
			resetPending = true;
		}
	}
	
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(-55-(-14), "")+getContextStr()+""+packetizerId+"");
		// The packetizer is removed before the reset is flagged, so a later video chunk fetches it
		// anew and marks it as an edge.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Remove and re-fetch with the true flag happen under the map's packetizer lock, so other
	 * holders of that lock see them as one step.
	 */
	private final void switchToRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(44+71,"")+getContextStr()+""+packetizerId+"");
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			// switch to repeater edge packetizer
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still expected before the current unit of size level completes, e.g. level 100 with 40
	 * counted gives 60.
	 */
	public int getAudioMissing(int level)
	{
		return level - super.audioLevel;
	}

	public int getDataMissing(int level)
	{
		return level - super.dataLevel;
	}

	public int getVideoMissing(int level)
	{
		return level - super.videoLevel;
	}
	
    /**
     * Audio bytes are discarded and only the count advances, wrapping to zero at level, e.g. level
     * 50: chunks of 30 then 20 reach 50 and reset to 0.
     */
    public void addAudioData(byte[] data, int offset, int length, int level, long delta)
    {
    	super.audioLevel += length;
		if (super.audioLevel >= level)
			super.audioLevel = 0;    	
    }

    /**
     * Same counting as audio, for the data channel.
     */
    public void addDataData(byte[] data, int offset, int length, int level, long delta)
    {
    	super.dataLevel += length;
		if (super.dataLevel >= level)
			super.dataLevel = 0;    	
    }

    // video data carries a serialized repeater holder, collected until it is complete
	public void addVideoData(byte[] data, int offset, int length, int level, long delta)
	{
	  // videoFragment is set only when a holder's last chunk arrives; decoding it and the edge
	  // switch run after syncLock is released.
	  byte[] videoFragment=null;
	  boolean switchToEdge=false;
	  
      synchronized(syncLock)
      {
      	// A pending reset discards any partial holder, so chunks from before the reset never mix
      	// with later ones.
      	if (resetPending)
      	{
    	  switchToEdge=true;
 		  videoBuffer = null;
 		  bufferPosition = 0;
		  resetPending = false;
		}
      
      	if (videoBuffer == null)
      	{
      		// The first chunk fixes the buffer size at its level; later chunks are copied into
      		// this same buffer.
      		videoBuffer = new byte[level];
      		super.videoLevel = 0;
      	}
      	
		try
		{
			// A failed copy is logged, but the position still advances by length below.
			System.arraycopy(data, offset, videoBuffer, super.videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("",577/119)+getContextStr()+""+packetizerId+JSON.concat("",3+2)+e.toString());
		}
      	
      	super.videoLevel += length;
		// Once the position reaches level, e.g. 300 after chunks of 100, 100 and 100, the buffer
		// is handed off and the next chunk starts a new one.
		if (super.videoLevel >= level)
		{
			videoFragment = videoBuffer;
			super.videoLevel = 0;
			videoBuffer = null;
		}
      }

///////////////// switch the stream to edge outside the lock
      if(switchToEdge==true)
    	switchToRepeaterEdge();
      
      // Stays -1 unless a holder is decoded, and that is the value the failure log reports.
      int itemType = -1;

      try
      {
	      if (videoFragment != null)
	      {
	  		MediaStreamMap streams = stream.getStreams();
	  		ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
	  		// With no packetizer, or one that is not Smooth Streaming, the assembled fragment is
	  		// dropped.
	  		if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
	  		{
	  			LiveStreamPacketizerSmoothStreaming repeaterStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;
	  			repeaterStreamPacketizer.touch(System.currentTimeMillis());

		  		SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(videoFragment, 0, videoFragment.length);
		  		// A null holder is ignored.
		  		if (holder != null)
		  		{
		  			itemType = holder.getRepeaterType();
		  			// Repeater type 100 is a control message: when its text matches one particular
		  			// string, the packetizer is replaced by a fresh repeater edge, as in
		  			// switchToRepeaterEdge.
		  			if (itemType == 100)
		  			{
		  				if (holder.getRepeaterMessage().equals(Base64.endsWith(43*13, "")))
		  				{
			  				synchronized(streams.getLiveStreamPacketizerLock())
			  				{
			  		  			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			  		  			ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			  		  			newPacketizer.setRepeaterEdge(true);
			  		  			LiveStreamPacketizerSmoothStreaming newRepeaterStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)newPacketizer;	  							  			
			  				}
		  				}
		  			}
		  			else if (itemType == 6)
		  			{
		  				// Type 6 is handled before the holder type is checked, so it applies to
		  				// audio and video holders alike.
		  				repeaterStreamPacketizer.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
		  			}
		  			else if (holder.getType() == 9)
		  			{
		  				// For holders of type 9 the repeater type picks the video step: 1 start, 2
		  				// add packet, 3 header with video media info, 4 end, 5 clear; other values
		  				// are logged.
		  				switch(itemType)
		  				{
		  				case 1:
		  					repeaterStreamPacketizer.startFragmentVideo(holder.getStartTime());
		  					break;
		  				case 2:
		  						  				  	repeaterStreamPacketizer.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
		  					break;
		  				case 3:
		  						  					repeaterStreamPacketizer.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
		  					break;
		  				case 4:
		  						  					repeaterStreamPacketizer.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
		  					break;
		  				case 5:
		  					repeaterStreamPacketizer.clearFragmentVideo();
		  					break;
		  				default:
		  					WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(18,"")+itemType+""+getContextStr()+""+packetizerId+"");
		  					break;
		  				}		  				
		  			}
		  			else if (holder.getType() == 8)
		  			{
		  				// Holders of type 8 use the same numbering for audio fragments.
		  				switch(itemType)
		  				{
		  				case 1:
		  					repeaterStreamPacketizer.startFragmentAudio(holder.getStartTime());
		  					break;
		  				case 2:
		  					repeaterStreamPacketizer.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
		  					break;
		  				case 3:
		  					repeaterStreamPacketizer.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
		  					break;
		  				case 4:
		  					repeaterStreamPacketizer.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
		  					break;
		  				case 5:
		  					repeaterStreamPacketizer.clearFragmentAudio();
		  					break;
		  				default:
		  					WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("",3*43)+itemType+""+getContextStr()+""+packetizerId+"");
		  					break;
		  				}		  				
		  			}
		  		}
	  		}
	      }
      }
      catch(Exception e)
      {
		// Any packetizer failure loses this fragment only; assembly state is already cleared, so
		// the next chunk starts fresh.
		WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("",11*7)+itemType+""+getContextStr()+""+packetizerId+Base64.endsWith(447/92, ""), e);
      }
	}
}
