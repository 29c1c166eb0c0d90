/*
 * Holds the IV and clear/encrypted size pairs for one sample. For example, an 8-byte IV with 3
 * subsamples gives 8 + 2 + 3 × 6 = 28 bytes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

public class MPEGDashSampleAuxiliaryData
{
	public class MPEGDashSubSample
	{
		public int clearDataSize;
		public int encryptedDataSize;
	}

	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	public int getSize()
	{
		// iv must be set first, or this throws.
		return iv.length + 2 + subSamples.size() * 6;
	}

}
