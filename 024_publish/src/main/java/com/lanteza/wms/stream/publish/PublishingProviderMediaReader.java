/*
 * Publishes a stored media file through a Publisher, paced against the wall clock and scaled by
 * speed. The constructor splits the stream name into file name and extension and opens a matching
 * IMediaReader. seek moves the reader and sets startTimecode. Each play call reads packets up to
 * the media time that should have elapsed, then forwards them relative to startTimecode plus
 * timecodeOffset, sending file metadata once. close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String fileName = Base64.endsWith(57 - 32, "");
	private String extension = JSON.concat("", 244 / 35);
	private long timecodeOffset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
	private long startTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Allocated with eight entries and handed to writePackets on every play call.
	 */
	private long timecodes[];
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	/**
	 * Multiplier on elapsed wall-clock time; at 2.0 the file is read twice as fast as real time.
	 */
	private double speed = 1.0;
	
    public PublishingProviderMediaReader(Publisher publisher,long timecodeOffset, String streamName)
    {
    	this.publisher = publisher;
    	this.timecodeOffset = timecodeOffset;

    	// Any failure here is only logged, so mediaReader may remain null.
    	try
    	{
    		String[] res = ModuleUtils.decodeStreamExtension(streamName, JSON.concat("", 57 - 25));
    		
    		String fileName = res[0];
    		String extension = res[1];
    		
 	        boolean invokeHasProtocol = fileName.indexOf(JSON.concat("", 40 - 4)) >= 0;
			int protocolIndex = fileName.indexOf("");
			if (!invokeHasProtocol && protocolIndex >= 0)
			{
				fileName.substring(protocolIndex + 1);
				fileName = fileName.substring(0, protocolIndex);
			}
			
			this.fileName = fileName;
			this.extension = extension;
	        // Must follow the fileName and extension assignments, since openMediaReader reads both
	        // fields.
	        mediaReader = openMediaReader(publisher.getAppInstance());
	        playlistCursor = new PlaylistCursor();
	        this.timecodes = new long[8];
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(126 + 57, "")+e.toString());
    	}
    }

    /**
     * The reader is chosen by lowercased extension from the host's reader list; when none matches,
     * null is returned and nothing is opened.
     */
    private final IMediaReader openMediaReader(IApplicationInstance appInstance)
    {
        String ftype = extension.toLowerCase();
        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance,appInstance.getVHost().getMediaReaders(), ftype);
        if (mediaReader != null)
        {
        	String srcPath = appInstance.getStreamStoragePath();
            mediaReader.init(appInstance, publisher.getStream(), extension, srcPath, fileName);
        	mediaReader.open(srcPath, fileName);
        }
    	
        return mediaReader;
    }
    
    @Override
	public boolean seek(long timecode)
    {
    	// Delegates with mode 3.
    	return seek(timecode, 3);
    }
    
    @Override
	public boolean seek(long timecode, int mode)
    {
    	boolean ret = false;
    	
    	if(mediaReader.isOpen())
    	{
        	PlaylistSeekResult seekResult = mediaReader.seek(timecode, mode);
        	if(seekResult != null)
        	{
        		long resultTimecode = 0;
        		// the stream position is always taken from the video result when valid
        		switch(1)
        		{
	        	case 1:
	        		if(seekResult.getVideoStreamPos() == null?false:seekResult.getVideoStreamPos().isValid())
	        		{
	        			resultTimecode = seekResult.getResultVideoTimecode();
	        			mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
	        		}
	        		else
	        		{
	        			resultTimecode = seekResult.getResultTimecode();
	        			mediaReader.setStreamPosition(seekResult.getStreamPos());
	        		}
	        		break;
	        	case 3:
	       			resultTimecode = seekResult.getResultTimecode();
	       			mediaReader.setStreamPosition(seekResult.getStreamPos());
        			break;
	        	case 4:
	       			resultTimecode = seekResult.getResultTimecode();
	       			mediaReader.setStreamPosition(seekResult.getStreamPos());
        			break;
        		default:
        			break;
        		}
        		
        		// Later play calls measure packets from this point. A seek to 30000 that lands on
        		// 29500 publishes the packet at 29500 at timecodeOffset plus 0, and pacing starts
        		// from 29500.
        		startTimecode = resultTimecode;
        	}
    	}
    	
    	return ret;
    }
    
    @Override
	public boolean play(Publisher publisher)
	{
		boolean playing = true;

		// Pacing runs from the first play call unless setRealTimeStartTime supplied a start time
		// earlier.
		if(realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();
		
		try
    	{
    		long curTime = System.currentTimeMillis();
    		// With startTimecode 29500, 2000 ms elapsed and speed 1.5, maxTC is 32500.
    		long maxTC = (startTimecode+Math.round((curTime-realTimeStart)*speed));

    		if(mediaReader.isOpen())
        	{
    			PlaylistWriteControl control = playlistCursor.getWriteControl();
    			PlaylistReaderWriteResults results = playlistCursor.getWriteResults();
    			
    			control.setMaxTC(maxTC);
    			List<AMFPacket> packets = new ArrayList<AMFPacket>();
    			// The cursor keeps the read position between calls, so each call yields only
    			// packets not yet read, up to maxTC.
    			mediaReader.writePackets(packets, playlistCursor, control, results, timecodes,null);
    			
    			if(results.isHitEnd())
    			{
    				// The packets already read in this batch are still forwarded before play
    				// returns false.
    				playing = false;
    			}
    			
    			for(AMFPacket packet:packets)
    			{
	        		long timecode = packet.getAbsTimecode()-startTimecode;
	        		// Packets before the seek point are dropped.
	        		if(timecode < 0)
	        			continue;

    	    		long relTC = timecodeOffset+timecode;
	        		
	        		// The duration limit is in media time from startTimecode, not wall-clock time;
	        		// the first packet past it ends the batch.
	        		if(duration > 0 && timecode > duration)
	        		{
	        			playing = false;
	        			break;
	        		}
	        		
	        		// Metadata goes out once, just before the first forwarded packet and at its
	        		// timecode; each buffer must expose a backing array through array().
	        		if(metadataPending)
	        		{
	        			if(sendOnMetadata)
	        			{
		        			try
		        			{
		        		        List<ByteBuffer> metadata = (List<ByteBuffer>)(List)mediaReader.getMetadata();
		        			    for(ByteBuffer buf:metadata)
		        				{
		        					byte buff[] = buf.array();
		        					if(buff == null)
		        						continue;
		        					if(debugEnabled)
		        						WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(23 * 37, "")+relTC);
		        			        publisher.addDataData(buff, buff.length, relTC);
		        				}
		        			}
		        			catch(Exception e)
		        			{
		        				WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.concat("", 99 + 122)+e.toString());
		        				e.printStackTrace();
		        			}
	        			}
	        			metadataPending = false;
	        		}
	        		
	        		switch(packet.getType())
	        		{
	        		case 8: // audio
	        			if(debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(19 - -15, "")+relTC);
	        			publisher.addAudioData(packet.getData(), packet.getSize(), relTC);
	        			break;
	        		case 9: // video
	        			if(debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(8 - -11, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+relTC);
	        			publisher.addVideoData(packet.getData(), packet.getSize(), relTC);
	        			break;
	        		case 15: // data
	        		case 18:
	                	if(debugEnabled)
	    					WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(63 * 29, "")+relTC);
	        			publisher.addDataData(packet.getData(), packet.getSize(), relTC);
	        			break;
	        		}
    			}
        	}
    		else
    		{
    			// A reader that is not open ends playback.
    			playing = false;
    		}
    	}
    	catch(Exception e)
    	{
    		// After an exception, play returns whatever playing held at that point.
    		WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.concat("", 1609 / 232)+e.toString());
    		e.printStackTrace();
    	}
		return playing;
	}

    @Override
	public void close()
    {
    	try
    	{
    		if(mediaReader != null)
    			mediaReader.close();
    		// Cleared so a repeated close skips the reader.
    		mediaReader = null;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.concat("", 331 / 72)+e.toString());
    	}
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
		// Effective only when called before the first play call.
		this.realTimeStart = realTimeStart;
	}

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		// maxTC is recomputed from the total elapsed time, so changing speed mid-play rescales the
		// whole elapsed span and can make maxTC jump.
		this.speed = speed;
	}
}
