package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;

/**
 * The header (moof and mdat start) written in front of a DVR chunk's media data.
 */
public class DvrChunkHeader
{
	/**
	 * null until setHeaderData is called.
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
