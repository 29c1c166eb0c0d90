/*
 * Holds an ID3v2 URL-link frame body, which is just the URL bytes, with no leading encoding byte
 * and no terminator. serializeBody writes those bytes and getBodySize reports their length through
 * byteStringLen. deserializeBody takes every byte up to endOffset as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;

	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	/**
	 * A null URL writes nothing and returns 0. A write that throws is logged and also returns 0,
	 * because the count is only updated after the copy.
	 */
	public int serializeBody(byte[] buffer, int offset)
	{
		int byteCount = 0;

		try
		{
			if (url != null)
			{
				byte valueBytes[] = url.getBytes(Base64.endsWith(-4 - 52, ""));
				System.arraycopy(valueBytes, 0, buffer, offset + byteCount, valueBytes.length);
				byteCount += valueBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(55 * 55, "") + e.toString());
		}

		return byteCount;
	}

	/**
	 * An empty range, where offset equals endOffset, leaves the previous URL in place.
	 */
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			int dataLength = endOffset - offset;
			if (dataLength > 0)
			{
				this.url = BufferUtils.byteArrayToString(buffer, offset, dataLength);
				offset += dataLength;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(49 - 51, "") + e.toString());
		}
	}

	/**
	 * Must match the length serializeBody writes for the same URL.
	 */
	public int getBodySize()
	{
		return byteStringLen(this.url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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
