package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{	
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord()
	{
		recordReceiver = new RecordReceiver(this);
	}
	
	@Override
	public void init(MediaStreamMap streams, int streamId, WMSProperties savedProperties)
    {
        super.init(streams, streamId, savedProperties);
       
        //versioning flag passed on to the RecordReceiver
        boolean versionFile = getProperties().getPropertyBoolean(Base64.valueOf("k{m3(--\u0002,*\"", 101 - 40), false);
        
        //whether recording waits for a video key frame
        boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(FileChunk.lastIndexOf(980 / 201, "v`ehzm]jeyH`bG{wqz]ra_hzqx"), false);
         
        recordReceiver.setVersionFile(versionFile);
        recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
        recordReceiver.init();        
    }
	
	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}
	
	public void resetNoLookup()
	{
	}
	
	@Override
	public void reset()
	{
	}
	
	public void addVideoData(byte[] buf, int floatTS, int size)
	{
		long videoTCLast = 0;
		int videoSizeLast = 0;
		
		synchronized(lock)
		{
			videoTCLast = videoTC;
			videoSizeLast = videoSize;
		}
		
		recordReceiver.addVideoData(buf, floatTS, size, videoSizeLast, videoTCLast);		
	}
	
	public void addDataData(byte[] buf, int floatTS, int size)
	{
		long dataTCLast = 0;
		int dataSizeLast = 0;
		
		synchronized(lock)
		{
			dataTCLast = dataTC;
			dataSizeLast = dataSize;
		}
		
		recordReceiver.addDataData(buf, floatTS, size, dataSizeLast, dataTCLast);		
	}
	
	public void addAudioData(byte[] buf, int floatTS, int size)
	{
		long audioTCLast = 0;
		int audioSizeLast = 0;
		
		synchronized(lock)
		{
			audioTCLast = audioTC;
			audioSizeLast = audioSize;
		}
		
		recordReceiver.addAudioData(buf, floatTS, size, audioSizeLast, audioTCLast);		
	}
	
    public int getAudioMissing()
    {
		int audioSizeLast = 0;

		synchronized(lock)
    	{
			audioSizeLast = audioSize;
    	}

		return recordReceiver.getAudioMissing(audioSizeLast);
    }

    public int getVideoMissing()
    {
		int videoSizeLast = 0;
		
		synchronized(lock)
    	{
    		videoSizeLast = videoSize;
    	}

		return recordReceiver.getVideoMissing(videoSizeLast);
    }

    public int getDataMissing()
    {
		int dataSizeLast = 0;
		
		synchronized(lock)
    	{
    		dataSizeLast = dataSize;
    	}

		return recordReceiver.getDataMissing(dataSizeLast);
    }
	

    public void trim()
    {
    }
	
    public boolean play()
    {
    	return false;
    }
    
	public void publish()
	{
    	recordReceiver.publish();
    	super.reset();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if(!isPlay())
			recordReceiver.updateLoggingValues();
	}
	
	@Override
	public double length()
	{
		if(isPlay())
		{
			return super.length();
		}
		else
		{	
			return recordReceiver.length();
		}
	}

	@Override
	public long size()
	{
		if(isPlay())
		{
			return super.size();
		}
		else
		{	
			return recordReceiver.size();
		}
	}
	
	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}
	
	public void stopPublishing()
	{
		recordReceiver.stopPublishing();		
	}

	public void setVersionFile(boolean toggle)
	{
		recordReceiver.setVersionFile(toggle);
	}
	
	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}	

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}	
	
	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}		
	
	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();		
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}
		
	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}
	

}
