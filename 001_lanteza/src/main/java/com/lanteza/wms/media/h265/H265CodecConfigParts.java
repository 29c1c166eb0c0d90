/*
 * Collects parameter set NAL units in three lists kept in insertion order, with duplicates and
 * nulls stored as given. The getters return the live lists, so changes a caller makes to them
 * alter this object.
 */
package com.lanteza.wms.media.h265;

import java.util.ArrayList;
import java.util.List;

// the parameter set NAL units (VPS, SPS, PPS) taken out of an HEVCDecoderConfigurationRecord
public class H265CodecConfigParts
{
	private List<byte[]> vpsList = new ArrayList<byte[]>();
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();

	public void addVPS(byte[] vps)
	{
		vpsList.add(vps);
	}

	public void addSPS(byte[] sps)
	{
		spsList.add(sps);
	}

	public void addPPS(byte[] pps)
	{
		ppsList.add(pps);
	}

	public List<byte[]> getVPSList()
	{
		return vpsList;
	}

	public List<byte[]> getSPSList()
	{
		return spsList;
	}

	public List<byte[]> getPPSList()
	{
		return ppsList;
	}
}
