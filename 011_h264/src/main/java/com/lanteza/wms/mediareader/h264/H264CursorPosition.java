package com.lanteza.wms.mediareader.h264;

// where an H264Cursor stands: the sample of each track and which tracks have ended
public class H264CursorPosition
{
	long videoSample = 0;
	long audioSample = 0;
	long dataSample = 0;
	/**
	 * A new position counts every track as ended.
	 */
	boolean videoAtEnd = true;
	boolean audioAtEnd = true;
	boolean dataAtEnd = true;
}
