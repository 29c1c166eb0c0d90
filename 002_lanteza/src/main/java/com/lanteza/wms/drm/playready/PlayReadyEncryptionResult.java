package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;
import java.util.ArrayList;
import java.util.List;

/**
 * One encrypted sample: its IV, the encrypted data and, for video, the clear/encrypted subsample sizes.
 */
public class PlayReadyEncryptionResult
{
	/**
	 * Null when no IV was set; PlayReadySampleData then writes no IV for this sample.
	 */
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * Each entry is {bytesClear, bytesEncrypted}; empty for a sample without subsamples.
	 */
	private List<int[]> segments = new ArrayList<int[]>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new int[]{bytesClear, bytesEncrypted});
	}

	public List<int[]> getSegments()
	{
		return segments;
	}
}
