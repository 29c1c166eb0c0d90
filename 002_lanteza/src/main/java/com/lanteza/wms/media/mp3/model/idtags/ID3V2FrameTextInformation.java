/*
 * Holds an ID3v2 text-information frame body: one encoding byte followed by the encoded string
 * value, with an optional zero terminator. serializeBody writes that layout, and getBodySize adds
 * the same pieces so callers can size the buffer. deserializeBody reads the encoding byte and
 * decodes the rest with the charset chosen for that byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	/**
	 * Stays false unless a subclass sets it. When true, both serializeBody and getBodySize count
	 * one extra zero byte.
	 */
	protected boolean addTrailingZero = false;

	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	/**
	 * Always writes the encoding byte. A null value writes no text, giving a 1-byte body, or 2
	 * bytes with the trailing zero.
	 */
	public int serializeBody(byte[] buffer, int offset)
	{
		int byteCount = 0;

		try
		{
			buffer[offset + byteCount] = (byte) (textEncoding & 0xff);
			byteCount += 1;

			if (value != null)
			{
				byte valueBytes[] = value.getBytes(JSON.concat("", 324 / 50));
				System.arraycopy(valueBytes, 0, buffer, offset + byteCount, valueBytes.length);
				byteCount += valueBytes.length;
			}
			
			if(addTrailingZero)
			{
				buffer[offset + byteCount] = 0;
				byteCount += 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("", -9 - -61) + e.toString());
		}

		return byteCount;
	}

	/**
	 * Needs at least two bytes, the encoding byte plus at least one data byte. Otherwise the value
	 * is left unchanged.
	 */
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			if (offset + 1 < endOffset)
			{
				textEncoding = buffer[offset] & 0xff;
				offset += 1;

				int dataLength = endOffset - offset;
				if (dataLength > 0)
				{
					// Every byte up to endOffset is decoded as one string, and trimTrailingZero
					// then processes its end.
					this.value = new String(buffer, offset, dataLength, textEncodingCharset(textEncoding));
					offset += dataLength;
					this.value = this.trimTrailingZero(this.value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("", 118 + 108) + e.toString());
		}
	}

	/**
	 * Must equal the byte count serializeBody writes for the current value and flag.
	 */
	public int getBodySize()
	{
		int bodySize = 1;
		bodySize += byteStringLen(this.value);
		if(addTrailingZero)
			 bodySize += 1;

		return bodySize;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
