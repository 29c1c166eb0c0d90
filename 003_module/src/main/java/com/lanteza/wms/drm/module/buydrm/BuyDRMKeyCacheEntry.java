/*
 * Plain holder that pairs a PlayReady key info with the content id and media id it belongs to and
 * a timecode; each field starts unset, as null or -1.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheEntry
{
	/**
	 * Package-private with only a setter here; -1 until setTimecode is called.
	 */
	long timecode = -1;
	private PlayReadyKeyInfo keyInfo = null;
	private String contentId = null;
	private String mediaId = null;

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
