/*
 * Builds and parses the MPEG-4 elementary stream descriptor data for an AAC audio track. A codec
 * config comes either from a stream's audio config packet through extractAACCodecInfoFromStream,
 * or from existing sample-entry bytes through parse and parseESDS. Both routes end in
 * setAACCodecConfig, which decodes the raw AAC config and copies its channel count and sample rate
 * into the audio base class. getESDSData then writes the descriptor chain from the stored fields
 * and the raw config.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Fixed part of the descriptor data without the decoder-specific info: 4 version bytes, 2
	 * tag/length bytes, 2 ES id bytes and 1 priority byte, 2 tag/length bytes plus 13
	 * decoder-config bytes, and 3 bytes for the tag 0x06 descriptor, 27 in all.
	 */
	private static int esdsBaseSize = 27;
	
	private int esdsVersion = 0;
	private String codecTag = Base64.endsWith(31 * 39, "");
	private byte[] codecConfig = null;
	private AACFrame aacCodecConfigInfo = null;
	private short esId = 0;
	private byte streamPriority = 0;
	/**
	 * These defaults, like audioObjectType below, are the only values parseESDS accepts (0x40,
	 * 0x15 and 0x02), so data written by a fresh instance passes those checks when read back.
	 */
	private byte objectType = 0x40;
	private byte streamType = 0x15; 
	private int bufferSizeDB = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private byte audioObjectType = 0x2;
	
	public QTWriterCodecConfigAAC()
	{
		super();
	}
	
	public AACFrame getAACCodecConfigInfo()
	{
		return aacCodecConfigInfo;
	}
	
	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}
	
	public void setAACCodecConfig(byte[] codecConfig)
	{
		// Keeps the raw bytes and decodes them from offset 0; when decoding gives null, the
		// channel count and sample rate set earlier stay unchanged.
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			this.aacCodecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig,0);
		else
			this.aacCodecConfigInfo = null;
		
		if (aacCodecConfigInfo != null)
		{
			super.setAudioChannelCount(aacCodecConfigInfo.getChannels());
			super.setAudioSampleRate(aacCodecConfigInfo.getSampleRate());
		
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.concat("", 37 * 23) + aacCodecConfigInfo.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream,QTWriterContextTrack trackCtx,long timecode)
	{
		extractAACCodecInfoFromStream(stream, trackCtx, timecode, null);
	}

	/**
	 * Uses the given packet, or asks the stream for the audio config packet at timecode when none
	 * is given. Any exception is logged with the track's output path, and the track is left
	 * without a new config.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream,QTWriterContextTrack trackCtx,long timecode, AMFPacket codecConfigPacket)
	{
		try
		{
			AMFPacket packet = codecConfigPacket;
			if(packet==null)
				packet = stream.getAudioCodecConfigPacket(timecode);
	    	
			if (packet != null && packet.getSize() >= 4)
	    	{
	    		byte[] audioData = packet.getData();
	    		// Drops the first two payload bytes, so a 6-byte packet gives a 4-byte AAC config.
	    		byte[] codecConfig = new byte[audioData.length-2];
	    		System.arraycopy(audioData, 2, codecConfig,0,codecConfig.length);
	    		
	    		QTWriterCodecConfigAAC codecConfigAAC = new QTWriterCodecConfigAAC();
	    		codecConfigAAC.setAACCodecConfig(codecConfig);
	    		trackCtx.addCodecConfig(codecConfigAAC,true);
	    		trackCtx.setSampleType(1);
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(52 - 9, "")+codecConfigAAC.getAudioSampleRate()+Base64.endsWith(1136 / 166, "")+codecConfigAAC.getAudioChannelCount());
	    	}    	
	    }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(21 + 25, "")+trackCtx.getContext().getOutPath()+JSON.concat("", -14 - -13)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills a buffer sized exactly as esdsBaseSize plus the decoder-specific info, writing the
	 * esId argument rather than the esId field. With a 2-byte AAC config the buffer is 27 + 4 = 31
	 * bytes, the ES descriptor length is 31 - 6 = 25 and the decoder-config length is 13 + 4 = 17.
	 */
	public byte[] getESDSData(int esId)
	{
		int size = esdsBaseSize + getDecoderSpecificInfoSize();
		int ptr = 0;
		byte[] esdsBoxData = new byte[size];
		BufferUtils.intToByteArray(esdsVersion,esdsBoxData,ptr,4);
		ptr += 4;
		
		esdsBoxData[ptr++] = 0x03;				// tag type
		// Counts everything after the 4 version bytes and this tag/length pair.
		esdsBoxData[ptr++] = (byte)(size-6);	// ESDS chunk length

		BufferUtils.intToByteArray(esId,esdsBoxData,ptr,2);
		ptr += 2;

		esdsBoxData[ptr++] = streamPriority;
		esdsBoxData[ptr++] = 0x04;				// tag type
		// 13 covers object type, stream type, the 3-byte buffer size and two 4-byte bitrates; the
		// tag 0x05 block is added when present.
		esdsBoxData[ptr++] = (byte)(13 + getDecoderSpecificInfoSize()) ;	// chunk length
		esdsBoxData[ptr++] = objectType;
		esdsBoxData[ptr++] = streamType;
		
		BufferUtils.intToByteArray(bufferSizeDB,esdsBoxData,ptr,3);
		ptr += 3;

		BufferUtils.intToByteArray(maxBitrate,esdsBoxData,ptr,4);
		ptr += 4;

		BufferUtils.intToByteArray(avgBitrate,esdsBoxData,ptr,4);
		ptr += 4;

		// Without a raw config the tag 0x05 block is left out, matching the size computed above.
		if(getDecoderSpecificInfoSize()!=0)
		{
			esdsBoxData[ptr++] = 0x05;	// tag type
			esdsBoxData[ptr++] = (byte)codecConfig.length;
			System.arraycopy(codecConfig,0,esdsBoxData,ptr,codecConfig.length);
			ptr += codecConfig.length;
		}

		esdsBoxData[ptr++] = 0x06;				// tag type
		esdsBoxData[ptr++] = 0x01;				// chunk length
		esdsBoxData[ptr++] = audioObjectType;

		return esdsBoxData;		
	}

	@Override
	public boolean equals(Object codecConfig)
	{
		if (codecConfig instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC codecConfigAAC = (QTWriterCodecConfigAAC)codecConfig;
			if (this.aacCodecConfigInfo.equals(codecConfigAAC.aacCodecConfigInfo) && Arrays.equals(this.codecConfig,codecConfigAAC.codecConfig))
				return super.equals(codecConfig);
		}
		return false;
	}
	
	/**
	 * Continues after the bytes read by the audio base parse: a 4-byte size, a 4-byte tag that
	 * must match the expected constant, 4 version bytes, then the descriptor chain. Returns the
	 * offset just past the data, or 0 when the base parse, the tag or any descriptor check fails.
	 */
	@Override
	public int parse(byte[] srcData)
	{
		int ptr = super.parse(srcData);
		if (ptr > 0)
		{
			int size = BufferUtils.byteArrayToInt(srcData, ptr);
			ptr += 4;
			
			String codecTag = BufferUtils.byteArrayToString(srcData, ptr,4);
			ptr += 4;
			if (codecTag.equals(Base64.endsWith(553 / 81, "")))
			{
				this.esdsVersion = BufferUtils.byteArrayToInt(srcData, ptr);
				ptr += 4;
				ptr = parseESDS(srcData, ptr);
			}
			else
			{
				ptr = 0;
			}
		}			
		return ptr;
	}

	// Private functions
	private final int getDecoderSpecificInfoSize()
	{
		// Two extra bytes for the 0x05 tag and its length byte; 0 when there is no raw config.
		return codecConfig != null ? codecConfig.length + 2 : 0;
	}
	
	/**
	 * Reads the chain in the order getESDSData writes it and returns 0 on a wrong tag, an object
	 * type other than 0x40, a stream type other than 0x15, a config length outside the buffer, or
	 * a closing descriptor other than tag 0x06, length 1, value 0x02. The length bytes of the 0x03
	 * and 0x04 descriptors are read but not checked.
	 */
	private final int parseESDS(byte[] buf,int ptr)
	{
		int esDescrTag = buf[ptr++];
		int descrLen = buf[ptr++];
		if(esDescrTag != 0x03)
			return 0;

		esId = (short)BufferUtils.byteArrayToShort(buf, ptr);
		ptr += 2;

		streamPriority = buf[ptr++];

		int decoderConfigDescrTag = buf[ptr++];
		int decoderConfigDescrLen = buf[ptr++];
		
		objectType = buf[ptr++];
		streamType = buf[ptr++];

		if ( decoderConfigDescrTag != 0x04 || objectType !=  0x40 || streamType != 0x15)
			return 0;

		bufferSizeDB = BufferUtils.byteArrayToInt(buf, ptr, 3);
		ptr += 3;

		maxBitrate = BufferUtils.byteArrayToInt(buf, ptr);
		ptr += 4;

		avgBitrate = BufferUtils.byteArrayToInt(buf, ptr);
		ptr += 4;

		int decoderSpecificInfoTag = buf[ptr++];
		int decoderSpecificInfoLen = buf[ptr++];
		if (decoderSpecificInfoTag != 0x05)
			return 0;

		if (decoderSpecificInfoLen < 0 || decoderSpecificInfoLen > buf.length - ptr)
			return 0;

		byte[] audioConfig = new byte[decoderSpecificInfoLen];
		System.arraycopy(buf, ptr, audioConfig, 0, decoderSpecificInfoLen);
		// Decoding the config here replaces the channel count and sample rate read by the base
		// parse whenever the decode succeeds.
		setAACCodecConfig(audioConfig);
		ptr += decoderSpecificInfoLen;

		int profileSLConfigDescrTag = buf[ptr++];
		int profileSLConfigDescrLen = buf[ptr++];

		audioObjectType = buf[ptr++];

		if ( profileSLConfigDescrTag!= 0x06  ||  profileSLConfigDescrLen != 0x01  ||  audioObjectType != 0x02 )
			return 0;
		
		return ptr;
	}
}
