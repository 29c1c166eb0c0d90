/*
 * Holds the packets of one H.264 chunk with its timecode range, sample range, target duration,
 * bitrate and media flags.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long startTimecode = 0;
	/**
	 * endTimecode, endSample and bitrate start at -1; the include flags start true.
	 */
	public long endTimecode = -1;
	public long chunkDurationTarget = 0;
	public long sampleVideoStart = 0;
	public long sampleVideoStop = 0;
	public long startSample = 0;
	public long endSample = -1;
	public int bitrate = -1;
	public boolean includeAudio = true;
	public boolean includeVideo = true;
	public boolean includeData = true;
}
