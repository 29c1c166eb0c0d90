/*
 * Keeps an ordered list of DvrRawChunkBlocks and its binary form: a leading byte, a block count,
 * then one length-prefixed blob per block from DvrRawChunkBlock.serialize. The list methods
 * synchronize on the holder, but getBlockList hands out the live list itself. deserialize appends
 * to the current list rather than replacing it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	private List<DvrRawChunkBlock> blocks;

	public DvrRawChunksHolder()
	{
		blocks = new ArrayList<DvrRawChunkBlock>();
	}

	public synchronized void addChunk(DvrRawChunkBlock chunkBlock)
	{
		blocks.add(chunkBlock);
	}

	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> blocksIn)
	{
		blocks = blocksIn;
	}

	/**
	 * Also covers a null list stored through setBlockList.
	 */
	public synchronized int getNumberChunks()
	{
		return (blocks == null) ? 0 : blocks.size();
	}

	public synchronized void serialize(DataOutputStream stream)
	{
		try
		{
			// A null or empty list still writes a valid header with count 0, plus a warning, so a
			// reader always finds a count.
			if (blocks != null && !blocks.isEmpty())
			{
				stream.writeByte(1);
				stream.writeInt(blocks.size());
				for (DvrRawChunkBlock block : blocks)
				{
					// An incomplete block serializes to nothing and is written with length 0 but
					// still counted; for example, blocks with lengths 50, 0 and 50 write count 3,
					// and deserialize reads back only 2.
					byte[] blob = block.serialize();
					if (blob != null && blob.length > 0)
					{
						stream.writeInt(blob.length);
						stream.write(blob);
					} else
					{
						stream.writeInt(0);
					}
				}
			} else
			{
				stream.writeByte(1);
				stream.writeInt(0);

				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(57 * 13, "") + blocks);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(166 / 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		DataOutputStream stream = null;

		stream = new DataOutputStream(byteOutputStream);

		serialize(stream);

		return byteOutputStream.toByteArray();
	}

	public void deserialize(byte[] blob)
	{
		deserialize(ByteBuffer.wrap(blob));
	}

	/**
	 * Not synchronized itself, but each block is added through the synchronized addChunk; if a
	 * length is corrupt, the blocks read before it stay in the list.
	 */
	public void deserialize(ByteBuffer buf)
	{
		try
		{
			buf.get();
			int nblocks = buf.getInt();
			// A count of zero or below adds nothing.
			if (nblocks > 0)
			{
				for (int i = 0; i < nblocks; i++)
				{
					int blocklen = buf.getInt();
					if (blocklen > 0)
					{
						if (blocklen > buf.remaining())
							throw new BufferUnderflowException();
						byte[] blob = new byte[blocklen];
						buf.get(blob, 0, blob.length);

						DvrRawChunkBlock block = new DvrRawChunkBlock();

						block.deserialize(blob);
						addChunk(block);

					}
				}
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-2 - 2, "") + buf.capacity() + "" + buf.position() + Base64.endsWith(23 * 61, "") + e.toString());
			e.printStackTrace();
		}
	}
}
