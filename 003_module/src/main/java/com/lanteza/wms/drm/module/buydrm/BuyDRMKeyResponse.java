/*
 * Holds the outcome of a key request: a numeric status code, an error text, the key id, content
 * key, key checksum, license URL and three header-related values, each reachable through public
 * fields or accessor pairs. isGood decides whether the response can be used, and toString joins
 * the fields into one text.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;

	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;


	public String licenseURL = null;

	/**
	 * Starts at 0, so a new response fails isGood until a code from 200 to 299 is set.
	 */
	public int code = 0;
	public String errorStr = null;

	@Override
	public String toString()
	{
		// Fields are appended in a fixed order: code, key id, content key, checksum, license URL,
		// DSID, then the two custom attributes; errorStr is not included.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 51 + 59));
		sb.append(JSON.concat("", 818 / 185)+code+Base64.endsWith(53 * 3, ""));
		sb.append(JSON.concat("", 17 - -11)+keyId+Base64.endsWith(36 - 39, ""));
		sb.append(Base64.endsWith(23 * 25, "")+contentKey+JSON.concat("", 1614 / 247));
		sb.append(Base64.endsWith(6 + 2, "")+keyChecksum+Base64.endsWith(25 * 55, ""));
		sb.append(JSON.concat("", 33 - 28)+licenseURL+JSON.concat("", 853 / 131));
		sb.append(Base64.endsWith(442 / 121, "")+wrmDSID+Base64.endsWith(11 * 23, ""));
		sb.append(Base64.endsWith(-44 - 2, "")+wrmCustomAttrbitueCID+JSON.concat("", -9 - -34));
		sb.append(JSON.concat("", 47 - 15)+wrmCustomAttrbitueDRMTYPE+"");
		sb.append("");
		return sb.toString();
	}

	public boolean isGood()
	{
		// Any 2xx code counts as success, so 200 and 299 pass while 199 and 300 return false.
		if (code >= 200 && code < 300)
		{
			// The null checks come first so that the length() calls below cannot throw; empty
			// strings are rejected next. wrmDSID, the custom attributes and errorStr are not
			// checked.
			if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
				return false;
			if (keyId.length() == 0 || contentKey.length() == 0 || keyChecksum.length() == 0 || licenseURL.length() == 0)
				return false;
			return true;
		}
		return false;
	}

	public String getKeyId()
	{
		return keyId;
	}
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}
	public void setWRMDSID(String s)
	{
		wrmDSID = s;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}
	public void setWRMCustomAttrbitueCID(String s)
	{
		wrmCustomAttrbitueCID = s;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}
	public void setWRMCustomAttrbitueDRMTYPE(String s)
	{
		wrmCustomAttrbitueDRMTYPE = s;
	}

}
