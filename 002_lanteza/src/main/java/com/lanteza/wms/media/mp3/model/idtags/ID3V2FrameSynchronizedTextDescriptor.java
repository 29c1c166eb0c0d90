/*
 * Pairs one text value with its timecode. Both are set in the constructor and only read
 * afterwards.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode;
	private String value;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
