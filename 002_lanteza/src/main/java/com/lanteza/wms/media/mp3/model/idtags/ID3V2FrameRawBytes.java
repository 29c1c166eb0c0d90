/*
 * Keeps a frame body exactly as read and writes the same bytes back, for frames without a
 * dedicated parser. getBodySize reports the stored length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

// Frame whose body is kept as raw bytes
public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	/**
	 * Stays null, making the body empty, until deserializeBody sees a non-empty range.
	 */
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buffer, int p_off)
	{
		int offset = 0;
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, buffer, p_off + offset, data.length);
				offset += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("", -37 - 33) + e.toString());
		}

		return offset;
	}

	/**
	 * An empty range leaves data as it was; otherwise the whole range is copied.
	 */
	@Override
	public void deserializeBody(byte[] buffer, int p_off, int p_end)
	{
		if (p_off < p_end)
		{
			int buf_len = p_end - p_off;
			data = new byte[buf_len];
			System.arraycopy(buffer, p_off, data, 0, buf_len);
		}
	}

	@Override
	public int getBodySize()
	{
		return (data == null) ? 0 : data.length;
	}

}
