package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of an indexed file: its start and end timecode (100ns units; end -1 when unknown)
 * and, for video, its first key frame sample and the key frame sample that ends it (-1: the end)
 */
public class SmoothStreamerIndexBaseFrag
{
	/**
	 * In MediaReaderH264Smooth this timecode is also the fragment's key in its table.
	 */
	public long timecode = 0;
	public long endTimecode = -1;
	public long startSample = 0;
	public long endSample = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode, long startSample, long endSample)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
		this.startSample = startSample;
		this.endSample = endSample;
	}
}
