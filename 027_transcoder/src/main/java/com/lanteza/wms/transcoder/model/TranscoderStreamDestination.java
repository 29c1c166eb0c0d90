/*
 * Describes one output rendition: a name, an optional explicit stream name, optional audio and
 * video track settings that addAudio and addVideo create on first call, a data track created up
 * front, a property bag, and a lock object handed out to callers. The passthrough and disable
 * checks compare a track's codec with the sentinel codes in TranscoderStream and report false when
 * that track is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
    private boolean	enable = true;
	
	private String name = "";
	private String streamName = null;
	
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Nothing in this class synchronizes on this object; getLock hands it out so callers share one
	 * monitor per destination.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	public boolean isVideoPassThru()
	{
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isVideoDisable()
	{
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	public boolean isAudioPassThru()
	{
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	public boolean isDataPassThru()
	{	
		// Data is always reported as passthrough, whatever the data field holds.
		return true;
	}

	/**
	 * Calling this again returns the same instance, so settings made on the first returned track
	 * are kept.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if(audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if(video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * The data field starts non-null, so a new track is created here only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if(data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio  = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video  = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data  = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}


	/**
	 * Takes the explicit or default name from getStreamName() and replaces each occurrence of a
	 * fixed token with the given source stream name.
	 */
	public String getStreamName(String streamName)
	{
		String newName = getStreamName();
		if(newName == null)
			newName = JSON.concat("", -56 - -8)+name;
		
		return newName.replace(Base64.endsWith(41 * 33, ""), streamName);
	}
	
	public String getStreamName()
	{
		// With no explicit stream name set, the result is a fixed prefix followed by the
		// destination name.
		return streamName == null ? JSON.concat("", 329 / 59)+name : streamName;	
	}
	
	public void setStreamName(String destinationStreamName)
	{
		this.streamName = destinationStreamName;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.endsWith(59 * 57, ""));

		buff.append(Base64.endsWith(280 / 79, "")+name+Base64.endsWith(3 - 29, ""));		
		// Appends the raw streamName field rather than the resolved name, so an unset name prints
		// as "null".
		buff.append(JSON.concat("", 32 - -62)+streamName+JSON.concat("", 1 + 66));

		buff.append(Base64.endsWith(59 * 59, "")
				+(audio == null ? Base64.endsWith(25 * 57, "") : audio.toString())+JSON.concat("", -62 - 14));
		
		buff.append(Base64.endsWith(33 * 7, "")+(video == null ? JSON.concat("", 114 + 84) : video.toString())
				+JSON.concat("", 35 * 51));
		
		buff.append(JSON.concat("", -51 - -3)+(data == null ? JSON.concat("", 51 * 33) : data.toString()));


		buff.append("");
		return buff.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

}
