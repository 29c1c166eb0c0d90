package com.lanteza.wms.request;

import java.nio.ByteBuffer;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.vhost.IVHost;

// one incoming RTMP message being assembled from its chunks
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int level = 0;

	public void addData(byte[] buffer, int offset, int len)
	{
		if (level + len > data.length)
		{
			byte[] newData = new byte[Math.max(size, level + len)];
			System.arraycopy(data, 0, newData, 0, level);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, level, len);
		level += len;
	}

	public boolean isPartial()
	{
		return level < size;
	}

	public byte[] getData()
	{
		if (data.length == level)
			return data;
		byte[] copy = new byte[level];
		System.arraycopy(data, 0, copy, 0, level);
		return copy;
	}

	// the message body parsed as AMF: commands and data in AMF0; types 17 and 15 (AMF3) start with a format byte
	public AMFDataList getMessage()
	{
		int offset = (type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA3) && level > 0 ? 1 : 0;
		AMFDataList list = new AMFDataList();
		list.deserialize(ByteBuffer.wrap(data, offset, level - offset), AMFData.createContextDeserialize());
		return list;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
