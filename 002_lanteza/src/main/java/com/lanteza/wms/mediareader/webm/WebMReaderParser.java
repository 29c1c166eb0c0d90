package com.lanteza.wms.mediareader.webm;

import java.nio.charset.StandardCharsets;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Reads the track entries of a WebM (EBML) stream and reports them to the context's listener.
 */
public class WebMReaderParser
{
	static class Track
	{
		long number = 0;
		long uid = 0;
		byte[] uidBytes = null;
		long defaultDuration = 0;
		String name = null;
		String codecId = null;
		byte[] codecPrivate = null;
	}

	// an element id, its length marker kept; -1 at the end of the data
	public static long readId(WebMRandomAccessReaderBuffer buffer)
	{
		int first = buffer.read();
		if (first <= 0)
			return -1;
		int len = Integer.numberOfLeadingZeros(first) - 23;
		long id = first;
		for(int i=1; i<len; i++)
			id = (id << 8) | buffer.read();
		return id;
	}

	// an element size, the length marker removed; -1 where the size is unknown
	public static long readSize(WebMRandomAccessReaderBuffer buffer)
	{
		int first = buffer.read();
		if (first <= 0)
			return -1;
		int len = Integer.numberOfLeadingZeros(first) - 23;
		long value = first & (0xFF >> len);
		boolean allOnes = value == (0xFF >> len);
		for(int i=1; i<len; i++)
		{
			int b = buffer.read();
			allOnes &= b == 0xFF;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	private static byte[] readBytes(WebMRandomAccessReaderBuffer buffer, long size)
	{
		byte[] data = new byte[(int) size];
		buffer.read(data, 0, data.length);
		return data;
	}

	private static long readUnsigned(WebMRandomAccessReaderBuffer buffer, long size)
	{
		long value = 0;
		for(int i=0; i<size; i++)
			value = (value << 8) | buffer.read();
		return value;
	}

	private static double readFloat(WebMRandomAccessReaderBuffer buffer, long size)
	{
		long bits = readUnsigned(buffer, size);
		return size == 4 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
	}

	private static String readString(WebMRandomAccessReaderBuffer buffer, long size)
	{
		byte[] data = readBytes(buffer, size);
		int len = 0;
		while(len < data.length && data[len] != 0)
			len++;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}

	private static long elementEnd(WebMRandomAccessReaderBuffer buffer, long size, long limit)
	{
		return size < 0 ? limit : Math.min(limit, buffer.getPosition() + size);
	}

	/**
	 * Parses the elements that start in the next length bytes: a Tracks element, or track entries alone.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int length)
	{
		long startLimit = buffer.getPosition() + length;
		while(!context.isStopParsing() && buffer.getPosition() < startLimit)
		{
			long id = readId(buffer);
			long size = readSize(buffer);
			if (id < 0)
				break;
			long end = elementEnd(buffer, size, buffer.length());
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
			{
				parseTracks(buffer, context, (int) (end - buffer.getPosition()));
				context.getParserListener().onTracksEnd();
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(buffer, context, end);
			buffer.seek(end);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, long limit)
	{
		WebMReaderParserNotifyBase listener = context.getParserListener();
		Track track = new Track();
		long entryPos = buffer.getPosition();
		while(buffer.getPosition() < limit)
		{
			long id = readId(buffer);
			long size = readSize(buffer);
			if (id < 0 || size < 0)
				break;
			long end = elementEnd(buffer, size, limit);
			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				track.number = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
			{
				track.uidBytes = readBytes(buffer, size);
				for(byte b : track.uidBytes)
					track.uid = (track.uid << 8) | (b & 0xff);
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				track.defaultDuration = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKNAME)
				track.name = readString(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				track.codecId = readString(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				track.codecPrivate = readBytes(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
				parseVideo(buffer, listener, track, entryPos, end);
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
				parseAudio(buffer, listener, end);
			buffer.seek(end);
		}
		listener.onTrack(track.number, track.uid, track.uidBytes, track.defaultDuration, track.name, track.codecId, track.codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer buffer, WebMReaderParserNotifyBase listener, Track track, long entryPos, long limit)
	{
		long width = 0, height = 0;
		long[] cropRect = new long[WebMConstants.PIXELCROP_TOTAL];
		double frameRate = 0;
		boolean interlaced = false;
		while(buffer.getPosition() < limit)
		{
			long id = readId(buffer);
			long size = readSize(buffer);
			if (id < 0 || size < 0)
				break;
			long end = elementEnd(buffer, size, limit);
			if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				width = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				height = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				frameRate = readFloat(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
				interlaced = readUnsigned(buffer, size) != 0;
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPB)
				cropRect[WebMConstants.PIXELCROP_BOTTOM] = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPT)
				cropRect[WebMConstants.PIXELCROP_TOP] = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPL)
				cropRect[WebMConstants.PIXELCROP_LEFT] = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELCROPR)
				cropRect[WebMConstants.PIXELCROP_RIGHT] = readUnsigned(buffer, size);
			buffer.seek(end);
		}
		listener.onTrackVideo(track.number, entryPos, width, height, cropRect, frameRate, interlaced);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer buffer, WebMReaderParserNotifyBase listener, long limit)
	{
		double samplingFrequency = 0, outputSamplingFrequency = 0;
		long channels = 0, bitDepth = 0;
		while(buffer.getPosition() < limit)
		{
			long id = readId(buffer);
			long size = readSize(buffer);
			if (id < 0 || size < 0)
				break;
			long end = elementEnd(buffer, size, limit);
			if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				samplingFrequency = readFloat(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				outputSamplingFrequency = readFloat(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				channels = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				bitDepth = readUnsigned(buffer, size);
			buffer.seek(end);
		}
		listener.onTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
	}
}
