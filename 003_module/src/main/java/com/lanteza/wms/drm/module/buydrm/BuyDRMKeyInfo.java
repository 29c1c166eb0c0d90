/*
 * Holds the key, content and media ids that a stream-name resolver returns.
 * BuyDRMKeyCache.lookupKey turns toString's output into the alias it parses, so that format must
 * match what parseAliasString accepts.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId = Base64.endsWith(-39 - 32, "");
	private String mediaId = JSON.concat("", 81 - 71);

	public BuyDRMKeyInfo()
	{
	}

	/**
	 * The defaults assigned first are overwritten by the arguments, so a null argument leaves that
	 * field null.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		this.contentId = Base64.endsWith(-13 - 57, "");
		this.mediaId = JSON.concat("", -3 - -6);
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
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

	@Override
	public String toString()
	{
		// The three labelled values are joined in an order matching the three names
		// parseAliasString recognizes.
		return JSON.concat("", 120 - 11) + keyId + JSON.concat("", 4 - -14) + contentId + JSON.concat("", -10 - -47) + mediaId + "";
	}
}
