/*
 * Holds a system id and extra data as byte arrays, stored by assignment, and gives the id as text.
 */
package com.lanteza.wms.drm.playready;

/**
 * The protection system header of a PlayReady protected file.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * Null gives null. Each byte becomes two lowercase hex digits, with & 0xff keeping it in
	 * 0..255, and a dash goes before bytes 4, 6, 8 and 10; a 16-byte id gives 36 characters
	 * grouped 8-4-4-4-12.
	 */
	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02x", systemId[i] & 0xff));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
