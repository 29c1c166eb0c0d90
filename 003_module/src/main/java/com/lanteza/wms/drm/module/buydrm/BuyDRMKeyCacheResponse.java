/*
 * Carries the outcome of BuyDRMKeyCache.lookupKey: a status code, a detail string, and, on
 * success, the PlayReady key info plus the resolved content and media ids.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;

	/**
	 * Stays STATUS_UNKNOWN when lookupKey returns early for missing map-file configuration or an
	 * unparseable alias.
	 */
	private int status = STATUS_UNKNOWN;
	private String statusStr = JSON.concat("", 44 + 106);
	/**
	 * Set only on STATUS_SUCCESS paths, either from a cache entry or from a fresh key response.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return this.keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getStatusStr()
	{
		return this.statusStr;
	}

	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}

	public String getContentId()
	{
		return this.contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return this.mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

}
