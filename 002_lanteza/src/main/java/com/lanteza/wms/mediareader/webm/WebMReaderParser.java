/*
 * Decodes EBML variable length integers, walks elements by id and size, and reports tracks and
 * frames to the listener held by a WebMReaderContext. parseTracks and its helpers work on an
 * in-memory WebMRandomAccessReaderBuffer. parseFile walks a WebMRandomAccessReaderFile element by
 * element, loads the small elements it needs into such buffers and reuses the same buffer parsers.
 * Each loop reads an id and a size, handles the ids it knows, then seeks to the element's end, so
 * unknown or partly read children are skipped. parseFile carries the timecode scale, the current
 * cluster timecode and a track-number-to-type map from element to element.
 */
package com.lanteza.wms.mediareader.webm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderFile;

/**
 * Reads the track entries of a WebM (EBML) stream and reports them to the context's listener.
 */
public class WebMReaderParser
{
	/**
	 * Fields of one TrackEntry gathered while its children are read; each stays 0 or null when its
	 * element is absent, and onTrack receives them that way.
	 */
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
		// A first byte of 0 or -1 (end of data) gives -1; a truncated id also ends as -1, because
		// OR with the -1 from read() sets every bit.
		int first = buffer.read();
		if (first <= 0)
			return -1;
		// The leading zeros within the byte's eight bits, plus one, give the total length: 0x1A
		// (00011010) has 27 leading zeros as an int, so len is 4 and three more bytes follow.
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
		// The mask drops the marker bit: for bytes 0x40 0x02, len is 2, 0x40 & 0x3F is 0 and the
		// value becomes 2. An all-ones value, such as the single byte 0xFF, is the reserved
		// unknown size.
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
		// A short source leaves the rest of the array as zeros, since read copies only what
		// remains.
		byte[] data = new byte[(int) size];
		buffer.read(data, 0, data.length);
		return data;
	}

	private static long readUnsigned(WebMRandomAccessReaderBuffer buffer, long size)
	{
		// Big-endian; size 0 gives 0, and over 8 bytes only the last 8 survive the shifts.
		long value = 0;
		for(int i=0; i<size; i++)
			value = (value << 8) | buffer.read();
		return value;
	}

	private static double readFloat(WebMRandomAccessReaderBuffer buffer, long size)
	{
		long bits = readUnsigned(buffer, size);
		// Any size other than 4 is read as a double, so an empty element gives 0.0.
		return size == 4 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
	}

	private static String readString(WebMRandomAccessReaderBuffer buffer, long size)
	{
		byte[] data = readBytes(buffer, size);
		// Stops at the first zero byte, dropping any zero padding after the text.
		int len = 0;
		while(len < data.length && data[len] != 0)
			len++;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}

	private static long elementEnd(WebMRandomAccessReaderBuffer buffer, long size, long limit)
	{
		// An unknown size runs to limit; a known one is clamped to it: position 10, size 50, limit
		// 40 gives 40.
		return size < 0 ? limit : Math.min(limit, buffer.getPosition() + size);
	}

	/**
	 * Parses the elements that start in the next length bytes: a Tracks element, or track entries alone.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int length)
	{
		long startLimit = buffer.getPosition() + length;
		// Checked on each pass, so a listener that calls setStopParsing(true) stops the parse
		// after the current element.
		while(!context.isStopParsing() && buffer.getPosition() < startLimit)
		{
			long id = readId(buffer);
			long size = readSize(buffer);
			// The size isn't checked here; an unknown size makes the element run to the end of the
			// whole buffer, not to startLimit.
			if (id < 0)
				break;
			long end = elementEnd(buffer, size, buffer.length());
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
			{
				// A Tracks element is parsed again as its own list of entries, then onTracksEnd
				// follows its last onTrack.
				parseTracks(buffer, context, (int) (end - buffer.getPosition()));
				context.getParserListener().onTracksEnd();
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(buffer, context, end);
			// Seeking to the element's end keeps the walk aligned whatever the child parser read.
			buffer.seek(end);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, long limit)
	{
		WebMReaderParserNotifyBase listener = context.getParserListener();
		Track track = new Track();
		// Position of the entry's first child, passed on as the offset of onTrackVideo.
		long entryPos = buffer.getPosition();
		// The stop flag isn't checked here, so a started entry is read to its end; an unknown-size
		// child breaks the loop early.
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
				// Kept both as raw bytes and as a big-endian long; bytes beyond 8 push the first
				// ones out of the long.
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
		// Called once per entry, after any onTrackVideo or onTrackAudio from its children, even
		// when elements were missing or the loop broke early.
		listener.onTrack(track.number, track.uid, track.uidBytes, track.defaultDuration, track.name, track.codecId, track.codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer buffer, WebMReaderParserNotifyBase listener, Track track, long entryPos, long limit)
	{
		long width = 0, height = 0;
		// Indexed by the PIXELCROP_ constants; a side with no crop element stays 0.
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
		// Uses the track number read so far in the entry; a TrackNumber that comes after the Video
		// element leaves it 0 here.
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
		// No track number is passed; for an entry this call comes before its onTrack.
		listener.onTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
	}

	private static long readVint(WebMRandomAccessReaderFile file, boolean keepMarker) throws IOException
	{
		int first = file.read();
		if (first <= 0)
			return -1;
		int len = Integer.numberOfLeadingZeros(first) - 23;
		// With keepMarker the id is built as readId does; without it the marker is masked off and
		// an all-ones value gives -1, as in readSize.
		long value = keepMarker ? first : first & (0xFF >> len);
		boolean allOnes = value == (0xFF >> len);
		for(int i=1; i<len; i++)
		{
			int b = file.read();
			allOnes &= b == 0xFF;
			value = (value << 8) | b;
		}
		return !keepMarker && allOnes ? -1 : value;
	}

	private static byte[] readElement(WebMRandomAccessReaderFile file, long size) throws IOException
	{
		// file.read may return fewer bytes than asked, so it loops; at the end of the file the
		// rest of the array stays zero.
		byte[] data = new byte[(int) size];
		int pos = 0;
		while(pos < data.length)
		{
			int len = file.read(data, pos, data.length - pos);
			if (len <= 0)
				break;
			pos += len;
		}
		return data;
	}

	/**
	 * Parses a whole file: the Segment's Info (timecode scale) and Tracks (reported as parseTracks does, then onTracksEnd), and
	 * each Cluster's frames (onClusterSample), until the end of the file or the listener stops the parse.
	 */
	public static void parseFile(WebMRandomAccessReaderFile file, WebMReaderContext context) throws IOException
	{
		WebMReaderParserNotifyBase listener = context.getParserListener();
		Map<Long, Integer> trackTypes = new HashMap<Long, Integer>();
		// Nanoseconds per timecode tick; with this default a tick is one millisecond.
		long timecodeScale = 1000000;
		long clusterTimecode = 0;
		long fileLength = file.length();
		// The listener's stop flag is checked before each element.
		while(!context.isStopParsing() && file.getPosition() < fileLength)
		{
			long id = readVint(file, true);
			long size = readVint(file, false);
			if (id < 0)
				break;
			long start = file.getPosition();
			// An unknown size runs to the end of the file.
			long end = size < 0 ? fileLength : Math.min(fileLength, start + size);
			// continue skips the seek at the end of the loop, so the next pass reads the first
			// child instead of jumping over the whole Segment or Cluster.
			if (id == WebMConstants.MATROSKA_ID_SEGMENT || id == WebMConstants.MATROSKA_ID_CLUSTER)
				continue; // their children follow
			// A Cluster's Timecode becomes the base time for the blocks after it, until the next
			// one.
			if (id == WebMConstants.MATROSKA_ID_CLUSTERTIMECODE)
				clusterTimecode = readUnsigned(new WebMRandomAccessReaderBuffer(readElement(file, end - start), 0, (int) (end - start)), end - start);
			else if (id == WebMConstants.MATROSKA_ID_INFO || id == WebMConstants.MATROSKA_ID_TRACKS || id == WebMConstants.MATROSKA_ID_BLOCKGROUP)
			{
				// Info, Tracks and BlockGroup are loaded whole and parsed from memory.
				byte[] data = readElement(file, end - start);
				WebMRandomAccessReaderBuffer buffer = new WebMRandomAccessReaderBuffer(data, 0, data.length);
				if (id == WebMConstants.MATROSKA_ID_TRACKS)
				{
					parseTracks(buffer, context, data.length);
					// parseTracks left the buffer at its end, so it rewinds for a second pass that
					// only fills trackTypes; onTracksEnd comes after both.
					buffer.seek(0);
					readTrackTypes(buffer, trackTypes);
					listener.onTracksEnd();
				}
				else
				{
					// Info and BlockGroup share this child loop: Info supplies TimecodeScale, a
					// BlockGroup its Block, BlockDuration and BlockReference.
					long blockPos = -1, blockEnd = -1, duration = 0;
					// A BlockReference makes the block depend on another, so the block counts as a
					// key frame only when the group has none.
					boolean referenced = false;
					while(buffer.getPosition() < data.length)
					{
						long childId = readId(buffer);
						long childSize = readSize(buffer);
						if (childId < 0 || childSize < 0)
							break;
						long childEnd = elementEnd(buffer, childSize, data.length);
						if (childId == WebMConstants.MATROSKA_ID_TIMECODESCALE)
							timecodeScale = readUnsigned(buffer, childSize);
						else if (childId == WebMConstants.MATROSKA_ID_BLOCK)
						{
							// Only the Block's place is noted; it is read after the loop, once the
							// group's duration and references are known.
							blockPos = buffer.getPosition();
							blockEnd = childEnd;
						}
						else if (childId == WebMConstants.MATROSKA_ID_BLOCKDURATION)
							duration = readUnsigned(buffer, childSize);
						else if (childId == WebMConstants.MATROSKA_ID_BLOCKREFERENCE)
							referenced = true;
						buffer.seek(childEnd);
					}
					if (blockPos >= 0)
					{
						buffer.seek(blockPos);
						// The duration goes from ticks to ms: 40 ticks at scale 1,000,000 give 40.
						// start is where data begins in the file, so onBlock can turn buffer
						// positions into file offsets.
						onBlock(buffer, start, blockEnd, !referenced, (int) (duration * timecodeScale / 1000000), clusterTimecode, timecodeScale, trackTypes, listener);
					}
				}
			}
			else if (id == WebMConstants.MATROSKA_ID_SIMPLEBLOCK)
			{
				// Only the head of a SimpleBlock is read (a track number of up to 8 bytes, 2 time
				// bytes, flags); the frame stays in the file and is reported by place and size.
				byte[] head = readElement(file, Math.min(12, end - start));
				WebMRandomAccessReaderBuffer buffer = new WebMRandomAccessReaderBuffer(head, 0, head.length);
				// The flags byte follows the head and its 0x80 bit marks a key frame; Math.min
				// keeps the index inside a short head. A SimpleBlock has no duration, so 0 is
				// passed.
				onBlock(buffer, start, end - start, (head[Math.min(head.length - 1, (int) readHeaderLength(head))] & 0x80) != 0, 0, clusterTimecode, timecodeScale, trackTypes, listener);
			}
			// Handled elements end here too, and this seek skips any id the loop doesn't handle.
			file.seek(end);
		}
	}

	// the length of a block's head: its track number, relative time (2 bytes), and flags come after
	private static long readHeaderLength(byte[] head)
	{
		// Example: a track number byte 0x81 is 1 byte long, so this gives 3 and the flags byte
		// sits at index 3.
		return (Integer.numberOfLeadingZeros(head[0] & 0xff) - 23) + 2;
	}

	// a Block or SimpleBlock at the buffer's position (filePos: the buffer's place in the file; end: the block's end in the buffer)
	private static void onBlock(WebMRandomAccessReaderBuffer buffer, long filePos, long end, boolean keyFrame, int duration, long clusterTimecode, long timecodeScale, Map<Long, Integer> trackTypes, WebMReaderParserNotifyBase listener)
	{
		// The track number is read like a size, with its marker removed: 0x81 gives track 1.
		long trackNumber = readSize(buffer);
		// The relative time is signed 16-bit, so a block may lie before its cluster's timecode.
		short relative = (short) readUnsigned(buffer, 2);
		buffer.read(); // flags
		Integer type = trackTypes.get(trackNumber);
		// Example: cluster 1000, relative -20, scale 1,000,000 gives 980 * 1,000,000 / 1,000,000 =
		// 980 ms.
		long time = (clusterTimecode + relative) * timecodeScale / 1000000;
		// After the head the buffer sits at the frame data, so filePos plus the position is its
		// file offset and end minus the position its size; a track not in trackTypes is reported
		// by its number.
		listener.onClusterSample(type == null ? (int) trackNumber : type, time, filePos + buffer.getPosition(), (int) (end - buffer.getPosition()), keyFrame, duration);
	}

	// TrackNumber to TrackType of the track entries of a Tracks element's data
	private static void readTrackTypes(WebMRandomAccessReaderBuffer buffer, Map<Long, Integer> trackTypes)
	{
		while(buffer.getPosition() < buffer.length())
		{
			long id = readId(buffer);
			long size = readSize(buffer);
			if (id < 0 || size < 0)
				break;
			long end = elementEnd(buffer, size, buffer.length());
			if (id != WebMConstants.MATROSKA_ID_TRACKENTRY)
			{
				buffer.seek(end);
				continue;
			}
			// An entry without TrackNumber or TrackType is stored with -1 in that place.
			long number = -1, type = -1;
			while(buffer.getPosition() < end)
			{
				long childId = readId(buffer);
				long childSize = readSize(buffer);
				if (childId < 0 || childSize < 0)
					break;
				long childEnd = elementEnd(buffer, childSize, end);
				if (childId == WebMConstants.MATROSKA_ID_TRACKNUMBER)
					number = readUnsigned(buffer, childSize);
				else if (childId == WebMConstants.MATROSKA_ID_TRACKTYPE)
					type = readUnsigned(buffer, childSize);
				buffer.seek(childEnd);
			}
			// A repeated track number overwrites the type stored for it earlier.
			trackTypes.put(number, (int) type);
			buffer.seek(end);
		}
	}
}
