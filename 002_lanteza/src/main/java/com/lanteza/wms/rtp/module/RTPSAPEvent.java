package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = Base64.endsWith(-41-(-27), "");
	public String payload = "";
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 585/111));
		
		sb.append(JSON.concat("", 11*21) + version + Base64.endsWith(750/187, ""));
		sb.append(JSON.concat("", -11-(-53)) + isIPV6 + JSON.concat("", 11-(-13)));
		sb.append(JSON.concat("", 660/156) + isDelete + JSON.concat("", 19*49));
		sb.append(Base64.endsWith(44+109, "") + isEncrypt + Base64.endsWith(-66-39, ""));
		sb.append(Base64.endsWith(-38-(-40), "") + isCompress + JSON.concat("", 388/124));
		sb.append(JSON.concat("", -49-(-55)) + this.hashId + Base64.endsWith(37*59, ""));
		sb.append(Base64.endsWith(933/226, "") + (srcAddress == null ? JSON.concat("", 370/74) : BufferUtils.encodeHexString(this.srcAddress)) + JSON.concat("", 391/103));
		sb.append(JSON.concat("", 464/131) + (authData == null ? Base64.endsWith(-45-(-58), "") : BufferUtils.encodeHexString(authData)) + Base64.endsWith(-6+9, ""));
		sb.append(JSON.concat("", 979/169) + payloadType + JSON.concat("", 587/190));
		sb.append(Base64.endsWith(101-43, "") + payload.length());

		sb.append("");
		
		return sb.toString();
	}


	/**
	 * @return The version number in the SAP header
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Sets the version number field in the SAP header
	 *
	 * @param version	the version number 
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * @return true if the source address is IPV6
	 */
	public boolean isIPV6()
	{
		return isIPV6;
	}

	/**
	 * Sets the flag indicate that the source address is IPV6
	 *
	 * @param isIPV6 	true if the source address is IPV6
	 */
	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}

	/**
	 * @return true if the delete bit is set.
	 */
	public boolean isDelete()
	{
		return isDelete;
	}

	/**
	 * Sets the flag indicate that the delete bit is set.
	 *
	 * @param isDelete 	true if the delete bit is set.
	 */
	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	/**
	 * @return The flag indicate that the data is encrypted
	 */
	public boolean isEncrypt()
	{
		return isEncrypt;
	}

	/**
	 * Sets the flag indicate that the data is encrypted
	 *
	 * @param isEncrypt The flag indicate that the data is encrypted
	 */
	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}

	/**
	 * @return The compress flag as indicated in the header
	 */
	public boolean isCompress()
	{
		return isCompress;
	}

	/**
	 * Sets the compress flag as indicated in the header
	 *
	 * @param isCompress The compress flag as indicated in the header
	 */
	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}

	/**
	 * @return The hash id of the session
	 */
	public int getHashId()
	{
		return hashId;
	}

	/**
	 * Sets the hash id of the session
	 *
	 * @param hashId The hash id of the session
	 */
	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}

	/**
	 * @return the source address
	 */
	public byte[] getSrcAddress()
	{
		return srcAddress;
	}

	/**
	 * Sets the source address
	 *
	 * @param srcAddress 	The source address
	 */
	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}

	public byte[] getAuthData()
	{
		return authData;
	}

	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}

	public String getPayloadType()
	{
		return payloadType;
	}

	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}
	
}
