/*
 * Holds the codec setup for one media track: raw H.264 and AAC configuration bytes, the video size
 * and audio rate and channels taken from them, or a ready-made byte block to be used as is.
 * Setting H.264 or AAC configuration decodes it and overwrites the matching size or audio fields,
 * and an MP3 frame header can fill the audio fields instead. The plain setters also overwrite
 * those fields, so whichever call runs last wins. itemCount follows whichever of addDataType,
 * setBytes or setItemCount ran most recently.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] preFormattedBytes = null;
	private List<String> dataTypes = new ArrayList<String>();
	/**
	 * Width and height stay -1 until set directly or read from decoded H.264 configuration.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	/**
	 * Defaults to two channels until AAC configuration, an MP3 header or the setter changes it.
	 */
	private int audioChannelCount = 2;
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		// Keeps itemCount equal to the number of data types, replacing any count set earlier.
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so changes by the caller cannot alter the stored list or get it out of
		// step with itemCount.
		List<String> retlist = new ArrayList<String>();
		retlist.addAll(dataTypes);
		return retlist;
	}
		
	public boolean isPreFormatted()
	{
		return (preFormattedBytes != null);
	}
	
	public byte[] getBytes()
	{
		return preFormattedBytes;
	}
	
	// Counts the length-prefixed entries (4-byte big-endian size) in the buffer
	private final int countEntries(byte[] bytes)
	{
		int index = 0;
		int rowCount = 0;
		do
		{
			// A trailing piece shorter than four bytes is not counted.
			if(index + 4 <= bytes.length)
			{
				int itemlen = (int)BufferUtils.byteArrayToLong(bytes,index,4);
				index+=itemlen;
				rowCount++;
				if(index >= bytes.length)
					break;
			}
			else
			{
				break;
			}
		}
		while(true);
		
		return rowCount;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.preFormattedBytes = bytes;
		// A null buffer leaves itemCount at its previous value.
		if(this.preFormattedBytes != null)
		{
			itemCount = countEntries(bytes); 
		}
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] bytes)
	{
		this.h264CodecConfig = bytes;
		if(h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		// If decoding returns null, width and height keep their previous values.
		if(h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.lastIndexOf(34 + 91, "") + h264CodecConfigInfo.toString());
			
		}
	}
	
	public void setAACCodecConfig(byte[] bytes)
	{
		this.aacCodecConfig = bytes;
		if(aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig,0);
		else
			aacFrame = null;
		// If decoding returns null, the audio fields keep their previous values.
		if(aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.valueOf("", 2 + 57) + aacFrame.toString());
		}
	}

	public void extractAudioDataFromMP3Frame(byte[] mp3Bytes)
	{
		try
		{
			MP3HeaderData header = new MP3HeaderData();
			
			// A zero result means no header was found, and then the audio fields are not changed.
			int headerBits = MP3BufferedDecoder.syncHeader((byte)0, mp3Bytes, header);
			if(headerBits != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerBits, 0, header);
				// MP3 channel mode 3 is single channel; every other mode is counted as two
				// channels.
				audioChannelCount = header.h_mode == 3 ? 1:2;
				audioSampleRate = MP3BufferedDecoder.frequency(header);
				
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.valueOf("", 1201 / 223) + audioChannelCount + Base64.valueOf("", 365 / 85) + audioSampleRate);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.lastIndexOf(247 / 57, "") + e.toString());
			e.printStackTrace();
			
		}
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}
	
	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int value)
	{
		 videoHeight = value;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int value)
	{
		 videoWidth = value;
	}
	
	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}
	
	public void setAudioSampleRate(int value)
	{
		 audioSampleRate = value;
	}
	
	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}
	
	public void setAudioChannelCount(int value)
	{
		 audioChannelCount = value;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}
	
	public void setItemCount(int value)
	{
		 itemCount = value;
	}
	
}
