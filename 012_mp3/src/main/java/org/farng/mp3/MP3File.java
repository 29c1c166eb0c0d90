package org.farng.mp3;

// The project's own small ID3 reader (no served package has these classes): reads the ID3v2 tag at
// the start of an MP3 file and the ID3v1 trailer at its end through the project's IRandomAccessReader.
// Only the members that MediaReaderMP3 calls.

import java.util.List;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

import com.lanteza.io.IRandomAccessReader;

public class MP3File
{
	private List<AbstractID3v2Frame> id3v2Frames = null;
	private AbstractID3v1 id3v1 = null;

	// writable: kept for the callers' form; this reader never writes
	public MP3File(IRandomAccessReader reader, boolean writable)
	{
		long length = reader.length();
		byte[] head = new byte[10];
		reader.seek(0);
		// The header is "ID3", a major version from 2 to 4, a revision, a flags byte and a
		// four-byte syncsafe size.
		if (readFully(reader, head) && head[0] == 'I' && head[1] == 'D' && head[2] == '3' && head[3] >= 2 && head[3] <= 4)
		{
			int size = AbstractID3v2Frame.syncsafe(head, 6);
			// The size excludes the 10-byte header and is capped at the bytes left in the file, so
			// a bad size never asks for more.
			byte[] tag = new byte[(int)Math.max(0, Math.min(size, length - 10))];
			// A short read leaves the file without an ID3v2 tag.
			if (readFully(reader, tag))
				id3v2Frames = AbstractID3v2Frame.readFrames(tag, head[3], head[5]);
		}
		// An ID3v1 tag is the last 128 bytes of the file and starts with "TAG".
		if (length >= 128)
		{
			byte[] trailer = new byte[128];
			reader.seek(length - 128);
			if (readFully(reader, trailer) && trailer[0] == 'T' && trailer[1] == 'A' && trailer[2] == 'G')
				id3v1 = new AbstractID3v1(trailer);
		}
	}

	private static boolean readFully(IRandomAccessReader reader, byte[] buf)
	{
		int pos = 0;
		while (pos < buf.length)
		{
			int n = reader.read(buf, pos, buf.length - pos);
			// A read of 0 or less counts as failure, so the loop always ends.
			if (n <= 0)
				return false;
			pos += n;
		}
		return true;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Frames != null;
	}

	// the tag's frames in file order
	public List<AbstractID3v2Frame> getID3v2Tag()
	{
		return id3v2Frames;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1 != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1;
	}
}
