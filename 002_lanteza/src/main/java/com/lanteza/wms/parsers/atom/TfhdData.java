/*
 * Carries the values of one track header record, with -1 marking an optional field as absent.
 * toString builds a separate text piece for each optional field, leaves the absent ones empty, and
 * places them after version, flags and track id.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData {
	
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		// Each present optional piece ends with a space so the pieces join cleanly; for example,
		// with only defaultSampleSize set to 1024, the tail holds just that one prefixed value.
		String sampleDescBaseOffset = baseDataOffset == -1?"":(Base64.endsWith(61 * 23, "")+baseDataOffset+" ");
		String sampleIndex = sampleDescriptionIndex == -1?"":(Base64.endsWith(36 + 112, "")+sampleDescriptionIndex+" ");
		String sampleDuration = defaultSampleDuration == -1?"":(Base64.endsWith(83 - 3, "")+defaultSampleDuration+" ");
		String sampleSize = defaultSampleSize == -1?"":(JSON.concat("", -1 - 22)+defaultSampleSize+" ");
		String sampleFlags = defaultSampleFlags == -1?"":(String.format(Base64.endsWith(465 / 90, ""), defaultSampleFlags));
		return String.format(Base64.endsWith(1112 / 163, ""), version, flags, trackId, sampleDescBaseOffset, sampleIndex, sampleDuration, sampleSize, sampleFlags);
	}
}
