/*
 * Splits the body of an ID3v2 tag into frames, each kept with its identifier and, when its data
 * can be read, a body built from the frame's bytes. readFrames first undoes whole-tag
 * unsynchronisation and skips any extended header. It then walks frame headers whose layout
 * depends on the version, using syncsafe for sizes and resync for unsynchronised data.
 */
package org.farng.mp3.id3;

// Part of the project's own small ID3 reader (see org.farng.mp3.MP3File): one ID3v2 frame.

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.farng.mp3.AbstractMP3FragmentBody;

public class AbstractID3v2Frame
{
	private String identifier;
	private AbstractMP3FragmentBody body;

	public AbstractID3v2Frame(String identifier, AbstractMP3FragmentBody body)
	{
		this.identifier = identifier;
		this.body = body;
	}

	public static int syncsafe(byte[] b, int off)
	{
		// Each byte gives 7 bits, so the bytes 00 00 02 01 give 2·128 + 1 = 257.
		return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
	}

	// removes the zero byte that unsynchronisation put after each 0xff
	private static byte[] resync(byte[] data, int off, int len)
	{
		byte[] out = new byte[len];
		int n = 0;
		for (int i = off; i < off + len; i++)
		{
			out[n++] = data[i];
			// Only one zero after each 0xff is dropped: FF 00 E0 becomes FF E0, and FF 00 00
			// becomes FF 00.
			if ((data[i] & 0xff) == 0xff && i + 1 < off + len && data[i + 1] == 0)
				i++;
		}
		// The output can only shrink, so it is cut down to the n bytes actually kept.
		byte[] res = new byte[n];
		System.arraycopy(out, 0, res, 0, n);
		return res;
	}

	// the frames of an ID3v2.2/2.3/2.4 tag (tag: the bytes after the 10 byte header); compressed or
	// encrypted frames come with a null body
	public static List<AbstractID3v2Frame> readFrames(byte[] tag, int version, int flags)
	{
		List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();
		// Version 4 marks unsynchronisation per frame instead, which is handled further down.
		if (version < 4 && (flags & 0x80) != 0)
			tag = resync(tag, 0, tag.length);
		int pos = 0;
		if ((flags & 0x40) != 0 && version > 2 && tag.length >= 4)
			pos = version == 3 ? 4 + ((tag[0] & 0xff) << 24 | (tag[1] & 0xff) << 16 | (tag[2] & 0xff) << 8 | (tag[3] & 0xff)) : syncsafe(tag, 0);
		int idLen = version == 2 ? 3 : 4;
		int headLen = version == 2 ? 6 : 10;
		// A zero byte where an identifier would start is padding and ends the walk, as does a
		// header that no longer fits.
		while (pos >= 0 && pos + headLen <= tag.length && tag[pos] != 0)
		{
			String id = new String(tag, pos, idLen, StandardCharsets.ISO_8859_1);
			int size;
			if (version == 2)
				size = (tag[pos + 3] & 0xff) << 16 | (tag[pos + 4] & 0xff) << 8 | (tag[pos + 5] & 0xff);
			else if (version == 3)
				size = (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16 | (tag[pos + 6] & 0xff) << 8 | (tag[pos + 7] & 0xff);
			else
				size = syncsafe(tag, pos + 4);
			int format = version == 2 ? 0 : tag[pos + 9] & 0xff;
			int start = pos + headLen;
			// A v2.3 size with its top bit set turns negative; either case stops the walk and
			// keeps the frames found so far.
			if (size < 0 || start + size > tag.length)
				break;
			// v2.3 uses flags 0x80 for compression and 0x40 for encryption, v2.4 uses 0x08 and
			// 0x04, and v2.2 frames carry no flags.
			boolean readable = version == 2 || (version == 3 ? (format & 0xc0) == 0 : (format & 0x0c) == 0);
			AbstractMP3FragmentBody body = null;
			if (readable)
			{
				int off = start;
				int len = size;
				// The v2.4 data length indicator puts 4 bytes before the frame data, and these are
				// skipped.
				if (version == 4 && (format & 0x01) != 0 && len >= 4)
				{
					off += 4;
					len -= 4;
				}
				byte[] data;
				if (version == 4 && (format & 0x02) != 0)
					data = resync(tag, off, len);
				else
				{
					data = new byte[len];
					System.arraycopy(tag, off, data, 0, len);
				}
				body = new AbstractMP3FragmentBody(id, data);
			}
			// Unreadable frames are still listed, so their identifiers stay available.
			frames.add(new AbstractID3v2Frame(id, body));
			// For example, a v2.3 frame at 0 with size 5 holds its data at 10 to 14, so the next
			// header starts at 15.
			pos = start + size;
		}
		return frames;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public AbstractMP3FragmentBody getBody()
	{
		return body;
	}
}
