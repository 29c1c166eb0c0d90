package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

/**
 * The moof box and mdat box header of one fragment
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until set. The repeater serializer reads its buffer, offset and length directly.
	 */
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
