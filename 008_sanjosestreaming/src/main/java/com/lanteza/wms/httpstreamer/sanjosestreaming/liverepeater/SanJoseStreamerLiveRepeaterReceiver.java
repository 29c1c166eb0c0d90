/*
 * Reassembles serialized repeater items that arrive as video data and replays them into a local
 * San Jose packetizer marked as repeater edge. addVideoData copies each piece into a buffer of
 * maxOffset bytes; when the buffer is full it is deserialized and dispatched by repeater type to
 * chunk start, chunk data, chunk end, stream reset, codec info, metadata or repeater message
 * handling. resetTimecodes and close only set a pending flag under the lock, and the next video
 * data drops any partial buffer and recreates the packetizer. Audio and data input only advance
 * their level counters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> receiverClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Starts true so the first video data always recreates the packetizer.
	 */
	private boolean resetPending = true;
	/**
	 * Guards resetPending, videoBuffer, chunkCount and the video level across the reset and input
	 * paths.
	 */
	private Object lock = new Object();		
  	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		
		appInstance = stream.getStreams().getAppInstance();
       	streamName = this.stream.getName();
       	String streamNameSrc = MediaCasterItem.parseIdString(streamName).getName();
       	// A source name containing the marker string is decoded from its URL form; if decoding
       	// returns null, streamName keeps the full name from the stream rather than the parsed one.
       	if (streamNameSrc.indexOf(Base64.endsWith(-24, "")) >= 0)
    	{
    		String tmpStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamNameSrc);
    		if (tmpStreamName != null)
    			streamName = tmpStreamName;
    	}
    	else
    	{
    		streamName = streamNameSrc;
    	}
		packetizerName = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;    
	}
	
	/**
	 * Only flags the reset; the buffer is cleared and the packetizer rebuilt on the next video
	 * data.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.endsWith(50, "")+getContextStr()+"" + packetizerName + "");
		synchronized(lock)
		{
			resetPending = true;
		}
	}

    public void close()
    {   	
    	super.close();
    	WMSLoggerFactory.getLogger(receiverClass).info(JSON.concat("",663)+getContextStr()+""+packetizerName+"");
        // Removes this stream's packetizer, then flags a reset so any later video data starts
        // clean.
        stream.getStreams().removeLiveStreamPacketizer(streamName,packetizerName);
        internalResetStream();
    }
    
    public void resetTimecodes()
    {
		super.resetTimecodes();
		internalResetStream();
    }

	private final void recreatePacketizer()
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.endsWith(4, "")+getContextStr()+"" + packetizerName + "");
		// Removal and re-creation run under the packetizer lock, so another thread taking that
		// lock never sees the name between the two steps.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
			packetizer.setRepeaterEdge(true);
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////
    // Raw data input
    ///////////////////////////////////////////////////////////////////////////

    public int getAudioMissing(int maxLength)
    {
		// Example: maxLength 100 with a level of 30 returns 70.
		int dif = maxLength - super.audioLevel;
		return dif;
    }

    public int getDataMissing(int maxLength)
    {
		int dif = maxLength - super.dataLevel;
		return dif;
    }

    public int getVideoMissing(int maxLength)
    {
		int dif = maxLength - super.videoLevel;
		return dif;
    }

    public void addAudioData(byte inaudioData[], int offset, int inaudioLen, int maxOffset, long timecode)
    {
        // The level wraps to zero once it reaches maxOffset; the audio bytes themselves are not
        // kept.
        super.audioLevel += inaudioLen;
        if (super.audioLevel >= maxOffset)
                super.audioLevel = 0;
    }

    public void addDataData(byte indataData[], int offset, int indataLen, int maxOffset, long timecode)
    {
		super.dataLevel += indataLen;
		if (super.dataLevel >= maxOffset)
			super.dataLevel = 0;
    }

    public void addVideoData(byte invideoData[], int offset, int invideoLen, int maxOffset, long timecode)
    {
    	// Each serialized item arrives in pieces and maxOffset is its full size. Example:
    	// maxOffset 500 with pieces of 200, 200 and 100 gives levels 200, 400 and 500, and the
    	// last piece resets the level to 0 and hands the buffer off.
    	boolean newStream = false;
    	byte copyBuffer[] = null;

    	synchronized (lock)
    	{
	    	if (resetPending)
	    	{
	    		newStream = true;
	    		videoBuffer = null;
	    		chunkCount = 0;
	    		resetPending = false;
	    	}
	    	
	    	if (videoBuffer == null)
	    	{
	    		videoBuffer = new byte[maxOffset];
	            super.videoLevel = 0;
	    	}
	    	
			try
			{
				// A failed copy is logged, but the level still advances by invideoLen.
				System.arraycopy(invideoData, offset, videoBuffer, super.videoLevel, invideoLen);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(JSON.concat("",-7)+getContextStr()+""+packetizerName+JSON.concat("",26)+e.toString());
			}

	    	super.videoLevel += invideoLen;
	    	
	    	if (super.videoLevel >= maxOffset)
	    	{
	    		super.videoLevel = 0;
		    	// The full buffer is handed off and cleared under the lock, so deserializing and
		    	// dispatch run outside it.
		    	copyBuffer = videoBuffer;
		    	videoBuffer = null;
	    	}
    	}
    	
    	// Re-creation happens outside the lock and before any dispatch, so an item completed in
    	// the same call goes to the new packetizer.
    	if (newStream)
    		recreatePacketizer();

		int serviceId = -1;

    	try
    	{
			if (copyBuffer != null)
			{
				MediaStreamMap streams=stream.getStreams();
    			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
    			
    			if (packetizer != null && packetizer instanceof LiveStreamPacketizerSanJose)
    			{
    				LiveStreamPacketizerSanJose digLayerPack = (LiveStreamPacketizerSanJose)packetizer;
    				// Marks the packetizer as active with the current time for every completed
    				// item.
    				digLayerPack.touch(System.currentTimeMillis());
    				SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(copyBuffer, 0, copyBuffer.length);

    				if (repeaterHolder != null)
    				{
    		    		serviceId = repeaterHolder.getRepeaterType();
    		    		switch (serviceId)
    		    		{
    		    			case 1: // start chunk
    				    		digLayerPack.startChunkTS(repeaterHolder.getChunkId(),
    				    				true,
    				    				repeaterHolder.getStreamMode(),
    				    				repeaterHolder.getVideoCodec(),
    				    				repeaterHolder.getAudioCodec(),
    				    				repeaterHolder.getTimecode(),
    				    				repeaterHolder.getEncUrl(),
    				    				repeaterHolder.getEncRepeaterBytes());    		    				
    		    				break;
    		    				
    		    			case 3: // chunk data
    		    				chunkCount++;
    		    				digLayerPack.addToChunkTS(repeaterHolder.getHolder());
    		    				break;
    		    				
    		    			case 2: // end chunk
    		    				chunkCount = 0;
    		    				digLayerPack.endChunkTS(repeaterHolder.getTimecode());
    		    				break;    		    		    			
    		    				
    		    			case 4: // reset stream
    				    		digLayerPack.resetStream();
    				    		break;
    		    		
    		    			case 5: // video codec info
    		    				digLayerPack.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
    		    				break;
    		    				
    		    			case 6: // audio codec info
    		    				digLayerPack.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
    		    				break;
    		    		
    		    			case 7: // metadata
    			    			chunkCount++;
    	    		    		digLayerPack.setMetaData(repeaterHolder.getHolder());
    		    				break;    				
    		    				
    		    			case 100: // repeater message
    		    				String messageId = repeaterHolder.getRepeaterMessage();
    		    				// Only one message id has an effect; it rebuilds the packetizer
    		    				// the same way recreatePacketizer does.
    		    				if (messageId.equals(JSON.concat("", 2135)))
    		    				{
    			    				synchronized(streams.getLiveStreamPacketizerLock())
    			    				{
    			    				    stream.getStreams().removeLiveStreamPacketizer(streamName,packetizerName);
    			    				    ILiveStreamPacketizer packetizerNew = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
    			    				    packetizerNew.setRepeaterEdge(true);
    			    					
    			    					LiveStreamPacketizerSanJose digLayerPackNew = (LiveStreamPacketizerSanJose)packetizerNew;
    			    				}
    		    				}
    		    				break;
    		    				
    		    			default:
    	    		    		// Unknown repeater types are logged and otherwise ignored.
    	    		    		WMSLoggerFactory.getLogger(receiverClass).error(JSON.concat("",3)+serviceId+""+getContextStr()+""+packetizerName+"");
    		    		}
    				}
    			}
			}
    	}
    	catch (Exception e)
    	{
    		// Failures while dispatching are logged with the repeater type, which is still -1 if
    		// deserializing never set it.
    		WMSLoggerFactory.getLogger(receiverClass).error(Base64.endsWith(-50, "")+serviceId+""+getContextStr()+""+packetizerName+JSON.concat("",4), e);
    	}
    }
}
