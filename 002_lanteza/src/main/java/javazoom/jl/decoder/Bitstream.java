/*
 * The constructor measures the leading and trailing tags once and leaves the reader at the first
 * audio byte. Each readFrame call then continues from the reader's current position, so rewind is
 * needed to start over. Header parsing is handed to MP3BufferedDecoder. frame_bytes is a reused
 * buffer that only grows, so only its first framesize bytes belong to the current frame.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

// reads MPEG audio frames one by one from a random access reader, past an ID3v2 tag at the start
// and up to an ID3v1 tag at the end (the project's own, replacing jlayer's stream based class)
public class Bitstream
{
	public int framesize = -1;
	public byte[] frame_bytes = new byte[0];

	private IRandomAccessReader reader;
	private long headerPos = 0;
	private int tailSize = 0;
	private byte[] headerBytes = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		byte[] buf = new byte[10];
		reader.seek(0);
		if (readFully(buf, 10) && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3')
		{
			// An ID3v2 size is four 7-bit bytes counting the tag body, plus the 10-byte tag
			// header. For example, size bytes 0, 0, 2, 1 give 10 + 257 = 267.
			headerPos = 10 + (((buf[6] & 0x7f) << 21) | ((buf[7] & 0x7f) << 14) | ((buf[8] & 0x7f) << 7) | (buf[9] & 0x7f));
			// Flag bit 0x10 marks a 10-byte footer that follows the tag.
			if ((buf[5] & 0x10) != 0)
				headerPos += 10;
		}
		long length = reader.length();
		// The 128-byte ID3v1 tag is looked for only when it cannot overlap the leading tag.
		if (length >= headerPos + 128)
		{
			reader.seek(length - 128);
			if (readFully(buf, 3) && buf[0] == 'T' && buf[1] == 'A' && buf[2] == 'G')
				tailSize = 128;
		}
		reader.seek(headerPos);
	}

	private boolean readFully(byte[] buf, int len)
	{
		int pos = 0;
		while (pos < len)
		{
			int n = reader.read(buf, pos, len - pos);
			if (n <= 0)
				return false;
			pos += n;
		}
		return true;
	}

	public long header_pos()
	{
		return headerPos;
	}

	public int tail_size()
	{
		return tailSize;
	}

	public void rewind()
	{
		reader.seek(headerPos);
	}

	// finds the next frame header, reads the frame into frame_bytes (framesize bytes after the header); null at the end
	public Header readFrame()
	{
		long end = reader.length() - tailSize;
		long pos = reader.getFilePointer();
		// pos is the offset of headerBytes[0]. If fewer than four bytes remain before the tail,
		// there are no more frames.
		if (pos + 4 > end || !readFully(headerBytes, 4))
			return null;
		Header header = new Header();
		while (true)
		{
			int sync = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header);
			if (sync != 0)
			{
				MP3BufferedDecoder.decodeHeader(sync, 0, header);
				int size = MP3BufferedDecoder.calculateFrameSize(header);
				// A frame counts only when its whole body fits before the tail. Free-format or
				// invalid headers give a size of 0, so the scan continues.
				if (size > 0 && pos + 4 + size <= end)
				{
					header.syncHeader = sync;
					framesize = size;
					if (frame_bytes.length < size)
						frame_bytes = new byte[size];
					if (!readFully(frame_bytes, size))
						return null;
					// Only a frame that starts exactly at the first audio byte is checked for a
					// Xing or VBRI header.
					if (pos == headerPos)
						readVBRHeader(header);
					return header;
				}
			}
			// No frame starts here, so the four-byte window slides forward one byte, which needs
			// the byte at pos + 4 to lie before the end.
			if (pos + 5 > end)
				return null;
			System.arraycopy(headerBytes, 1, headerBytes, 0, 3);
			if (reader.read(headerBytes, 3, 1) <= 0)
				return null;
			pos++;
		}
	}

	private void readVBRHeader(Header header)
	{
		boolean mono = header.h_mode == Header.SINGLE_CHANNEL;
		// Offsets count from after the four header bytes. The side-information length runs from 32
		// for MPEG-1 stereo down to 9 for MPEG-2/2.5 mono, plus 2 when a CRC is present
		// (protection bit 0).
		int xing = (header.h_version == Header.MPEG1 ? (mono ? 17 : 32) : (mono ? 9 : 17)) + (header.h_protection_bit == 0 ? 2 : 0);
		if (matches(xing, "Xing"))
		{
			header.vbr = true;
			// The Xing flags end at tag + 7, and their low bit says a frame count follows at tag +
			// 8.
			if ((frame_bytes[xing + 7] & 0x01) != 0 && xing + 12 <= framesize)
				header.vbrFrames = readInt(xing + 8);
		}
		else if (matches(32, "VBRI") && 32 + 18 <= framesize)
		{
			header.vbr = true;
			header.vbrFrames = readInt(32 + 14);
		}
	}

	private boolean matches(int offset, String tag)
	{
		if (offset + 8 > framesize)
			return false;
		for (int i = 0; i < 4; i++)
			if (frame_bytes[offset + i] != tag.charAt(i))
				return false;
		return true;
	}

	private int readInt(int offset)
	{
		return ((frame_bytes[offset] & 0xff) << 24) | ((frame_bytes[offset + 1] & 0xff) << 16) | ((frame_bytes[offset + 2] & 0xff) << 8) | (frame_bytes[offset + 3] & 0xff);
	}

	public void closeFrame()
	{
	}

	public void close()
	{
	}
}
