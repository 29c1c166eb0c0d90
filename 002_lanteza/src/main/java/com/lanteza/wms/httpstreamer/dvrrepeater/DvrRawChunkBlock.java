/*
 * Holds one DVR chunk tagged with a type and an index, and its binary form: a leading byte, then
 * index, type and length ints, then the chunk's serialized bytes, with length 0 standing for no
 * chunk bytes. serialize writes nothing when index or type is negative or the chunk is null.
 * deserialize reads the same layout and leaves chunk unchanged when the length is zero.
 * DvrRawChunksHolder stores these blobs as length-prefixed entries.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	/**
	 * -1 means unset; serialize refuses to write the block until both index and type are
	 * non-negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream stream)
	{
		try
		{
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 16 + 121) + index + JSON.concat("", -30 - 27) + type + Base64.endsWith(74 - 24, "") + chunk);
				return;
			}
			stream.writeByte(1);
			stream.writeInt(index);
			stream.writeInt(type);

			// The chunk is always serialized with the false flag.
			byte[] blob = chunk.serialize(false);
			if (blob != null && blob.length > 0)
			{
				stream.writeInt(blob.length);
				stream.write(blob);
			} else
			{
				stream.writeInt(0);
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 76 + 40) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever was written, which for an incomplete block is an empty array.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteOutputStream);

		serialize(outputStream);

		return byteOutputStream.toByteArray();
	}

	public void deserialize(byte[] blob)
	{
		deserialize(ByteBuffer.wrap(blob));
	}

	public void deserialize(ByteBuffer buf)
	{
		byte[] blob;

		try
		{
			// The leading byte is skipped, not checked.
			buf.get();
			index = buf.getInt();
			type = buf.getInt();

			int len = buf.getInt();
			if (len > 0)
			{
				// A corrupt length fails here before any allocation; the exception is caught below
				// and logged, leaving index and type already overwritten from this buffer.
				if (len > buf.remaining())
					throw new BufferUnderflowException();
				blob = new byte[len];
				buf.get(blob, 0, blob.length);

				chunk = new DvrChunk();
				chunk.deserialize(blob);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 91 - 73) + buf.capacity() + "" + buf.position() + Base64.endsWith(14 + 28, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(29 * 45, ""), index, type, chunk);
	}

}
