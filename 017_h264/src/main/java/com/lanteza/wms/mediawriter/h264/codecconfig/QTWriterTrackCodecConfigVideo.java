/*
 * Represents the video part of a sample entry, adding 66 bytes after the fields of
 * QTWriterTrackCodecConfig. buildBytes writes and parse reads the same sequence: vendor, temporal
 * and spatial quality, 2-byte width and height, 16.16 resolutions, a reserved int, frame count, a
 * length-prefixed encoder name in a fixed 32-byte slot, depth and color table id. The H.264
 * subclass calls parse first and continues reading at the offset it returns.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig 
{
	public static String ENCODER_NAME = JSON.concat("", 4 + 28);
	/**
	 * Sum of the fields below: 4+4+4+2+2+4+4+4+2 for the numeric fields, 1 length byte plus 31
	 * name bytes, and 2+2 for depth and color table id, 66 in all.
	 */
	private static int videoExtraSize = 66;
	private int videoHeight = -1;
	private int videoWidth = -1;

	private int vendorName = 0;
	private int temporalQuality = 0;
	private int spatialQuality = 0;
	/**
	 * 72 in the upper 16 bits, that is 72.0 as a 16.16 fixed-point value (0x00480000).
	 */
	private int horizontalRes = (72<<16);
	private int verticalRes = (72<<16);
	private short frameCount = 1;
	/**
	 * 0x18 is 24.
	 */
	private short depth = 0x18;
	private short colorTableId = -1;
	private String encoderName = ENCODER_NAME;
	private int reservedField = 0;
	private byte extraData[] = null;
	

	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVendorName() {
		return vendorName;
	}
	public void setVendorName(int vendorName) {
		this.vendorName = vendorName;
	}
	public int getTemporalQuality() {
		return temporalQuality;
	}
	public void setTemporalQuality(int temporalQuality) {
		this.temporalQuality = temporalQuality;
	}
	public int getSpatialQuality() {
		return spatialQuality;
	}
	public void setSpatialQuality(int spatialQuality) {
		this.spatialQuality = spatialQuality;
	}
	public int getHorizontalRes() {
		return horizontalRes;
	}
	public void setHorizontalRes(int horizontalRes) {
		this.horizontalRes = horizontalRes;
	}
	public int getVerticalRes() {
		return verticalRes;
	}
	public void setVerticalRes(int verticalRes) {
		this.verticalRes = verticalRes;
	}
	public short getFrameCount() {
		return frameCount;
	}
	public void setFrameCount(short frameCount) {
		this.frameCount = frameCount;
	}
	public short getDepth() {
		return depth;
	}
	public void setDepth(short depth) {
		this.depth = depth;
	}
	public short getColorTableId() {
		return colorTableId;
	}
	public void setColorTableId(short colorTableId) {
		this.colorTableId = colorTableId;
	}

	@Override
	public byte[] getBytes()
	{
		// A pre-formatted base hands back its stored bytes unchanged; otherwise the entry is
		// rebuilt from the fields.
		return super.isPreFormatted() ? super.getBytes() : buildBytes();
	}
	@Override
	public int getSize()
	{
		// buildBytes sizes its buffer from this, and the H.264 subclass uses it to find the offset
		// of its box type.
		return super.getSize() + videoExtraSize; 
	}
	
	@Override
	public boolean equals(Object codecConfig)
	{
		// Compares each field except extraData, then defers to the base class for its own fields.
		if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo codecConfigVideo = (QTWriterTrackCodecConfigVideo)codecConfig;
			if (
				this.videoHeight == codecConfigVideo.videoHeight &&
				this.videoWidth == codecConfigVideo.videoWidth &&
				this.vendorName == codecConfigVideo.vendorName &&
				this.temporalQuality == codecConfigVideo.temporalQuality &&
				this.spatialQuality == codecConfigVideo.spatialQuality &&
				this.horizontalRes == codecConfigVideo.horizontalRes &&
				this.verticalRes == codecConfigVideo.verticalRes &&
				this.frameCount == codecConfigVideo.frameCount &&
				this.depth == codecConfigVideo.depth &&
				this.colorTableId == codecConfigVideo.colorTableId &&
				this.reservedField == codecConfigVideo.reservedField &&
				this.encoderName.equals(codecConfigVideo.encoderName)
				)
				return super.equals(codecConfig);
		}
		return false;
	}
	
	@Override
	public int parse(byte[] srcData) 
	{
		// A base result of 0 means failure and is passed on unchanged. Otherwise the fields are
		// read in the order buildBytes writes them, and the offset past colorTableId is returned.
		int ptr = super.parse(srcData);
		if (ptr > 0)
		{
			this.vendorName = BufferUtils.byteArrayToInt(srcData, ptr);
			ptr += 4;

			this.temporalQuality = BufferUtils.byteArrayToInt(srcData, ptr);
			ptr += 4;

			this.spatialQuality = BufferUtils.byteArrayToInt(srcData, ptr);
			ptr += 4;
			
			// Width and height are read as 2-byte values into int fields.
			this.videoWidth = BufferUtils.byteArrayToShort(srcData, ptr);
			ptr += 2;

			this.videoHeight = BufferUtils.byteArrayToShort(srcData, ptr);
			ptr += 2;
			
			this.horizontalRes = BufferUtils.byteArrayToInt(srcData, ptr);
			ptr += 4;

			this.verticalRes = BufferUtils.byteArrayToInt(srcData, ptr);
			ptr += 4;

			this.reservedField = BufferUtils.byteArrayToInt(srcData, ptr);
			ptr += 4;
			
			this.frameCount = (short)BufferUtils.byteArrayToShort(srcData, ptr);
			ptr += 2;

			// The length byte says how many name bytes to read, but the offset always moves by 31
			// so the following fields stay aligned whatever the name length.
			byte encoderNameSize = srcData[ptr];
			ptr ++;
			this.encoderName = BufferUtils.byteArrayToString(srcData, ptr, encoderNameSize);
			ptr += 31;
	
			this.depth = (short)BufferUtils.byteArrayToShort(srcData, ptr);
			ptr += 2;

			this.colorTableId = (short)BufferUtils.byteArrayToShort(srcData, ptr);
			ptr += 2;
		}
		return ptr;
	}
	
	private final byte[] buildBytes()
	{
		// Copies the base bytes first, then appends the fields. The new array starts zero-filled,
		// so the padding after the encoder name stays zero.
		byte[] data = new byte[this.getSize()];
		int ptr = 0;
		System.arraycopy(super.getBytes(), 0, data, ptr, super.getSize());
		ptr += super.getSize();

		BufferUtils.intToByteArray(vendorName, data, ptr, 4);
		ptr += 4;

		BufferUtils.intToByteArray(temporalQuality, data, ptr, 4);
		ptr += 4;
		
		BufferUtils.intToByteArray(spatialQuality, data, ptr, 4);
		ptr += 4;

		BufferUtils.intToByteArray(this.videoWidth, data, ptr, 2);
		ptr += 2;
		
		BufferUtils.intToByteArray(this.videoHeight, data, ptr, 2);
		ptr += 2;

		BufferUtils.intToByteArray(horizontalRes, data, ptr, 4);
		ptr += 4;

		BufferUtils.intToByteArray(verticalRes, data, ptr, 4);
		ptr += 4;
		
		// The reserved int is written as 0 here, not taken from reservedField.
		BufferUtils.intToByteArray(0, data, ptr, 4);
		ptr += 4;
		
		BufferUtils.intToByteArray(this.frameCount, data, ptr, 2);
		ptr += 2;

		data[ptr++] = (byte) encoderName.length();
		System.arraycopy(encoderName.getBytes(), 0, data, ptr, encoderName.length());
		ptr += 31;

		BufferUtils.intToByteArray(depth, data, ptr, 2);
		ptr += 2;
		
		// The color table id slot is written as -1 whatever colorTableId holds; -1 is also that
		// field's default.
		BufferUtils.intToByteArray(-1, data, ptr, 2);
		return data;
	}

}
