/*
 * Records which pieces of rendition metadata are still unknown for a stream name group; the
 * members' checkRediness sets these flags.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing=false;
	protected boolean videoCodecIdMissing=false;
	protected boolean audioCodecIdMissing=false;
	protected boolean sizeMissing=false;

	public TranscoderStreamNameGroupRediness()
	{

	}

	/**
	 * Puts a label text before each of the four flags.
	 */
	public String toString()
	{
		return JSON.concat("", 1260 / 189)+bitrateMissing+Base64.endsWith(100 - 29, "")+videoCodecIdMissing+JSON.concat("", 555 / 99)+audioCodecIdMissing+Base64.endsWith(1187 / 215, "")+sizeMissing;
	}

	final boolean isComplete()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	final boolean hasBitrate()
	{
		return !bitrateMissing;
	}
}
