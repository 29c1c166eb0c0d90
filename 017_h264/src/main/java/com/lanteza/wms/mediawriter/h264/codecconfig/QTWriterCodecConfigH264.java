/*
 * Holds the raw H.264 decoder configuration record for a video track and keeps the video width and
 * height in step with it. A record comes either from a stream's video config packet through
 * extractH264CodecInfoFromStream or from sample-entry bytes through parse. Both call
 * setH264CodecConfig, which decodes the record with H264Utils.decodeAVCC and copies the dimensions
 * into the video base class.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	private byte[] h264CodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	
    static private String configBoxType = Base64.endsWith(459 / 75, "");

	private final H264CodecConfigInfo getH264CodecConfigInfo()
    {
    	return h264CodecConfigInfo;
    }
	    
    public byte[] getH264CodecConfig()
    {
    	return h264CodecConfig;
    }
       
    public void setH264CodecConfig(byte[] codecConfig)
    {
    	// When decoding yields null, the width and height set earlier stay as they were.
    	this.h264CodecConfig = codecConfig;
    	if (codecConfig != null)
    		this.h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfig);
    	else
    		this.h264CodecConfigInfo = null;
    	
		if (h264CodecConfigInfo != null)
		{
			setVideoWidth(h264CodecConfigInfo.width);
			setVideoHeight(h264CodecConfigInfo.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(JSON.concat("", -18 - -15) + h264CodecConfigInfo.toString());
		}
    }

    public int getH264CodecConfigLength()
    {
    	return h264CodecConfig != null ? h264CodecConfig.length : 0;
    }

	public static void extractH264CodecInfoFromStream(IMediaStream stream,QTWriterContextTrack trackCtx,long timecode)
	{
		extractH264CodecInfoFromStream(stream, trackCtx, timecode, null);
	}
    
	/**
	 * Falls back to the stream's video config packet at timecode when no packet is passed;
	 * exceptions are logged with the track's output path and nothing is added.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream,QTWriterContextTrack trackCtx,long timecode, AMFPacket codecConfigPacket)
	{
		try
		{
			AMFPacket packet = codecConfigPacket;
			if(packet==null)
				packet = stream.getVideoCodecConfigPacket(timecode);
	    	
			if (packet != null && packet.getSize() >= 5)
	    	{
	    		byte[] videoData = packet.getData();
	    		// Skips the first five payload bytes: a 20-byte packet gives a 15-byte record, and
	    		// a 5-byte packet gives an empty one.
	    		byte[] codecConfig = new byte[videoData.length-5];
	    		System.arraycopy(videoData, 5, codecConfig,0,codecConfig.length);
	    		
	    		QTWriterCodecConfigH264 codecConfigH264 = new QTWriterCodecConfigH264();
	    		codecConfigH264.setH264CodecConfig(codecConfig);
	    		trackCtx.addCodecConfig(codecConfigH264,true);
	    		trackCtx.setSampleType(0);
	    		
	    		// The decoded info is read back after registration only to log it.
	    		H264CodecConfigInfo info = codecConfigH264.getH264CodecConfigInfo();
	    		if (info != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.endsWith(12 - -11, "") + info.toString());
				}
	    	}    	
	    }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(-22 - -63, "")+trackCtx.getContext().getOutPath()+Base64.endsWith(656 / 94, "")+e.toString());
		}
	}

	@Override
	public boolean equals(Object codecConfig)
	{
		if (codecConfig instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
			if (Arrays.equals(this.h264CodecConfig,codecConfigH264.h264CodecConfig))
				return super.equals(codecConfig);
		}
		return false;
	}
	
	@Override
	public int parse(byte[] srcData)
	{
		int ptr = 0;
		// Parsing happens only when the four bytes at offset getSize() plus 20 match the expected
		// box type; otherwise 0 is returned. After the video base parse, a box size is read and
		// the 8-byte size/type header is skipped.
		if (BufferUtils.byteArrayToString(srcData, super.getSize()+20,4).equals(JSON.concat("", 60 - 43)))
		{
			ptr = super.parse(srcData);
			if (ptr > 0)
			{
				int size = BufferUtils.byteArrayToInt(srcData, ptr);
				ptr += 8;

				// Rejects a size below the header length or one whose body would run past the
				// buffer; for size 40, the 32 bytes after the header become the record.
				if (size < 8 || size - 8 > srcData.length - ptr)
					return 0;

				byte[] codecConfig = new byte[size-8];
				System.arraycopy(srcData, ptr, codecConfig,0,size-8);
				setH264CodecConfig(codecConfig);
				ptr += size - 8;
			}			
		}
		return ptr;
	}

}
