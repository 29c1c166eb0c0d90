/*
 * Collects output as a list of blocks. write copies into owned blocks of blockSize bytes, while a
 * reference write appends the caller's array as an unowned block. count tracks the total across
 * blocks. toByteArray and getBuffers walk the list in order, encrypt covers the bytes added since
 * its last call, and reset clears everything.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.request.IRTMPEncrypt;

// a byte output stream kept as a list of blocks: copies go into growing blocks, references are kept as they are
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private static class Block
	{
		byte[] buf;
		int off;
		int len;
		/**
		 * False for a referenced caller array, which write never appends into and encrypt copies
		 * before changing.
		 */
		boolean owned;

		Block(byte[] buf, int off, int len, boolean owned)
		{
			this.buf = buf;
			this.off = off;
			this.len = len;
			this.owned = owned;
		}
	}

	private List<Block> blocks = new ArrayList<Block>();
	private int blockSize = 4096;
	/**
	 * Number of bytes from the start that are already encrypted; encrypt begins after them.
	 */
	private int encrypted = 0;
	protected int count = 0;
	protected int currPos = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = Math.max(blockSize, 16);
	}

	public void write(int b)
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			Block last = blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
			// A new owned block starts when the last one is full or is a reference, so caller
			// arrays are never written into.
			if (last == null || !last.owned || last.len >= last.buf.length)
			{
				last = new Block(new byte[Math.max(blockSize, 16)], 0, 0, true);
				blocks.add(last);
			}
			int n = Math.min(len, last.buf.length - last.len);
			System.arraycopy(b, off, last.buf, last.len, n);
			last.len += n;
			off += n;
			len -= n;
			count += n;
		}
	}

	public void write(byte[] b, int off, int len, boolean reference)
	{
		if (!reference)
		{
			write(b, off, len);
			return;
		}
		if (len <= 0)
			return;
		blocks.add(new Block(b, off, len, false));
		count += len;
	}

	// writes len bytes that start at stream position pos, putting padbyte in front of each padLength-byte stretch after the first
	public int write(byte[] b, int off, int len, int pos, byte padbyte, int padLength)
	{
		if (padLength <= 0)
		{
			write(b, off, len);
			return len;
		}
		int written = 0;
		// Room left in the current stretch. At pos 130 with padLength 128 this is 126, and since
		// that first stretch is partial, no pad byte precedes it.
		int writeLen = padLength - (pos % padLength);
		int boff = 0;
		while (len > 0)
		{
			// At pos 0 no pad is written, so the first stretch of the stream has none.
			if (writeLen == padLength && pos > 0)
			{
				write(new byte[] {padbyte}, 0, 1);
				written++;
			}
			int n = Math.min(writeLen, len);
			write(b, off + boff, n);
			boff += n;
			pos += n;
			len -= n;
			written += n;
			writeLen = padLength;
		}
		return written;
	}

	public int size()
	{
		return count;
	}

	public void reset()
	{
		blocks.clear();
		count = 0;
		currPos = 0;
		encrypted = 0;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[count];
		int pos = 0;
		for (Block block : blocks)
		{
			System.arraycopy(block.buf, block.off, data, pos, block.len);
			pos += block.len;
		}
		return data;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		for (Block block : blocks)
			list.add(ByteBuffer.wrap(block.buf, block.off, block.len));
		return list;
	}

	// encrypts in place the bytes written since the last call; referenced arrays are copied first
	public void encrypt(IRTMPEncrypt encrypt, boolean all)
	{
		int pos = 0;
		for (Block block : blocks)
		{
			// How far into this block encryption must begin; blocks lying wholly before encrypted
			// give start >= len and are skipped.
			int start = Math.max(encrypted - pos, 0);
			if (start < block.len)
			{
				if (!block.owned)
				{
					byte[] copy = new byte[block.len];
					System.arraycopy(block.buf, block.off, copy, 0, block.len);
					block.buf = copy;
					block.off = 0;
					block.owned = true;
				}
				encrypt.encrypt(block.buf, block.off + start, block.len - start);
			}
			pos += block.len;
		}
		encrypted = count;
	}
}
