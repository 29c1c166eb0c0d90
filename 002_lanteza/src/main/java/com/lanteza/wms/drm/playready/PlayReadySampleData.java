/*
 * Builds a fragment's per-sample encryption entries as big-endian bytes. add appends one sample's
 * record to a pending buffer, and flush moves that buffer into a PacketFragment and adds its
 * length to size. getFragments and getSize flush first, so both include every add made before
 * them.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of one fragment: per sample its IV and, where there are subsamples,
 * their count and clear/encrypted sizes, as the fragment writer stores them.
 */
public class PlayReadySampleData
{
	private byte[] keyId = null;
	private int algorithmId = 1;
	private int ivLen = 8;
	private boolean subSamples = false;
	private int count = 0;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int size = 0;

	/**
	 * Writes the IV, then, if there are segments, a 2-byte count and per segment a 2-byte clear
	 * and 4-byte encrypted size; an 8-byte IV with one segment gives 8+2+2+4 = 16 bytes. ivLen
	 * follows the last IV, subSamples never resets, and count grows even for a sample with
	 * neither.
	 */
	public void add(PlayReadyEncryptionResult result)
	{
		byte[] iv = result.getIv();
		if (iv != null)
		{
			ivLen = iv.length;
			pending.write(iv, 0, iv.length);
		}
		List<int[]> segments = result.getSegments();
		if (!segments.isEmpty())
		{
			subSamples = true;
			writeInt(segments.size(), 2);
			for (int[] segment : segments)
			{
				writeInt(segment[0], 2);
				writeInt(segment[1], 4);
			}
		}
		count++;
	}

	/**
	 * Writes the low len bytes, most significant first: 300 with len 2 gives 0x01 then 0x2C, and
	 * higher bits are dropped.
	 */
	private void writeInt(int value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			pending.write((value >> (i * 8)) & 0xff);
	}

	public void flush()
	{
		// An empty buffer adds no fragment, so repeated getter calls add nothing.
		if (pending.size() <= 0)
			return;
		byte[] data = pending.toByteArray();
		fragments.add(new PacketFragment(data, 0, data.length));
		size += data.length;
		pending.reset();
	}

	public List<PacketFragment> getFragments()
	{
		flush();
		return fragments;
	}

	public int getSize()
	{
		flush();
		return size;
	}

	public int getCount()
	{
		return count;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}
}
