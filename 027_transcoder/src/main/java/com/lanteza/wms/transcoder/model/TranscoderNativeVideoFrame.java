/*
 * Holds a picture as plain public fields with getters and setters. No method checks that stride,
 * frameStartOffset, width and height fit the bytes array. isGood is the only logic: it accepts any
 * non-null buffer with positive width and height, whatever the buffer's length.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A picture that the native transcoder session fills or reads (frame grabs, overlays):
 * its bytes, fourcc, stride and size, and where it is drawn (dst*).
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	/**
	 * timecode has a getter but no setter, so writers assign the public field directly.
	 */
	public long timecode = 0;

	/** true when the frame holds a picture */
	public boolean isGood()
	{
		// Example: a 1280x720 frame with bytes set is good, while a width of 0 or a null buffer is
		// not. The buffer length is never compared with the size.
		return bytes != null && width > 0 && height > 0;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
