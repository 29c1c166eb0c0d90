/*
 * Holds a comment frame whose body is one encoding byte, a zero-terminated description, and then
 * the value filling the rest of the body with no terminator. deserializeBody recovers the value by
 * reading up to the body end. getBodySize adds the parts as 1 + serializeStringLen(description) +
 * byteStringLen(value).
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Comment frame.
 */
public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Written as the body's first byte, masked to 8 bits; deserializeBody reads it back as 0 to
	 * 255.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(JSON.concat("", -65 - 35), FLAGS_DEFAULT);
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
	public void setTextEncoding(int encoding)
	{
		this.textEncoding = encoding;
	}
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The value has no terminator, so it must be the last field; a null value writes nothing after
	 * the description.
	 */
	@Override
	public int serializeBody(byte[] data, int p_off)
	{
		int offset = 0;
		try
		{
			// Text encoding
			data[p_off + offset] = (byte) (textEncoding & 0xff);
			offset += 1;

			// description
			offset += serializeString(description, data, p_off + offset);

			if (value != null)
			{
				byte[] v_buff = value.getBytes(Base64.endsWith(878 / 249, ""));
				System.arraycopy(v_buff, 0, data, p_off + offset, v_buff.length);
				offset += v_buff.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith((41 * 55), "") + e.toString());
		}
		return offset;
	}

	/**
	 * Needs at least two body bytes. An unterminated description leaves description and value
	 * unchanged. For example, a 5-byte body of encoding, a one-byte description, a zero and two
	 * more bytes moves p_off from 1 to 3 and takes the last two bytes as value. The step of
	 * length() + 1 assumes one char per byte.
	 */
	@Override
	public void deserializeBody(byte[] buffer, int p_off, int p_end)
	{
		try
		{
			if ((p_off + 1) < p_end)
			{
				textEncoding = buffer[p_off] & 0xff;
				p_off += 1;
				String cur = deserializeString(buffer, p_off, p_end);
				if (cur != null)
				{
					description = cur;
					int desc_len = description.length();
					p_off = p_off + desc_len + 1;
					int buf_len = p_end - p_off;
					if (buf_len > 0)
					{
						value = BufferUtils.byteArrayToString(buffer, p_off, buf_len);
						p_off += buf_len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.concat("", -4 - -7) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// text encoding + 0 separator for name + content
		int bodySize = 1 + serializeStringLen(description) + byteStringLen(value);

		return bodySize;
	}
}
