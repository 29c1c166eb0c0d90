/*
 * Holds video track properties and converts them to and from a versioned binary record. The record
 * holds a version byte, bitrate, width, height, duration and FourCC, then length-prefixed codec
 * private data, then from version 2 the display width and height. serialize always writes version
 * 2. deserialize also reads version 1 records and takes the display size from the coded size in
 * that case.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
    /**
     * -1 marks bitrate and dimensions that were never set; they are serialized as is.
     */
    private int bitrate = -1;
    private int width = -1;
    private int height = -1;
    private int displayWidth = -1;
    private int displayHeight = -1;
    private long trackDuration = 0;
    private String fourCC = "";
    private byte[] codecPrivateData = null;
    
    public SmoothStreamingMediaInfoVideo()
    {
    }
    
    /**
     * Always returns an object; a read failure is logged and leaves the remaining fields at their
     * defaults.
     */
    public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int length)
    {
    	SmoothStreamingMediaInfoVideo smoothStreamingMediaInfoVideo = new SmoothStreamingMediaInfoVideo();
    	
    	try
    	{
    		ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
    		DataInputStream dais = new DataInputStream(bais);

    		byte dataVersion = dais.readByte();
    		
    		smoothStreamingMediaInfoVideo.bitrate = dais.readInt();
    		smoothStreamingMediaInfoVideo.width = dais.readInt();
    		// Display size starts as the coded size, so a version 1 record, which has no display
    		// fields, ends up with width and height as its display size.
    		smoothStreamingMediaInfoVideo.displayWidth = smoothStreamingMediaInfoVideo.width;
    		smoothStreamingMediaInfoVideo.height = dais.readInt();
    		smoothStreamingMediaInfoVideo.displayHeight = smoothStreamingMediaInfoVideo.height;
    		smoothStreamingMediaInfoVideo.trackDuration = dais.readLong();
    		smoothStreamingMediaInfoVideo.fourCC = dais.readUTF();

    		// The length is a signed short, so zero or a negative value leaves codecPrivateData
    		// null.
    		short pdLength = dais.readShort();
    		if (pdLength > 0)
    		{
    			smoothStreamingMediaInfoVideo.codecPrivateData = new byte[pdLength];
    			dais.read(smoothStreamingMediaInfoVideo.codecPrivateData);
    		}
    		
    		// Only records of version 2 or later carry display width and height after the codec
    		// data.
    		if (dataVersion > 1)
    		{
    			smoothStreamingMediaInfoVideo.displayWidth = dais.readInt();
    			smoothStreamingMediaInfoVideo.displayHeight = dais.readInt();
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.concat("",5-(-44))+e.toString());
    	}
    	
    	return smoothStreamingMediaInfoVideo;
    }    
    
    /**
     * Returns null only if writing fails; a null FourCC is written as an empty string.
     */
    public byte[] serialize()
    {
    	byte[] data = null; 
    	
    	try
    	{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream daos = new DataOutputStream(baos);
    		
    		// Version 2 tells deserialize to read the trailing display size fields.
    		byte dataVersion = 2;
    		daos.writeByte(dataVersion);
    		
    		daos.writeInt(bitrate);
    		daos.writeInt(width);
    		daos.writeInt(height);
    		daos.writeLong(trackDuration);
    		daos.writeUTF(fourCC==null ? "" : fourCC);
    		if (codecPrivateData != null)
    		{
    			// Lengths must stay within 32767, since the reader takes a signed short and
    			// ignores non-positive lengths.
    			daos.writeShort((short)codecPrivateData.length);
    			daos.write(codecPrivateData);
    		}
    		else
    			daos.writeShort(0);
    		
    		// Display size goes last, matching the version check in deserialize.
    		daos.writeInt(displayWidth);
    		daos.writeInt(displayHeight);
    		
    		data = baos.toByteArray();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.endsWith(53*41, "")+e.toString());
    	}
    	
    	return data;
    }
	
	public int getVideoBitrate() {
		return bitrate;
	}
	
	public void setVideoBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public String getVideoFourCC() {
		return fourCC;
	}
	
	public void setVideoFourCC(String fourCC) {
		this.fourCC = fourCC;
	}
	
	public int getVideoWidth() {
		return width;
	}
	
	public void setVideoWidth(int width) {
		this.width = width;
	}
	
	public int getVideoHeight() {
		return height;
	}
	
	public void setVideoHeight(int height) {
		this.height = height;
	}
	
	public long getVideoTrackDuration() {
		return trackDuration;
	}
	
	public void setVideoTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}
	
	public byte[] getVideoCodecPrivateData() {
		return codecPrivateData;
	}
	
	public void setVideoCodecPrivateData(byte[] codecPrivateData) {
		this.codecPrivateData = codecPrivateData;
	}
	
	public int getDisplayWidth() {
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight() {
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
}
