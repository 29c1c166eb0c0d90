/*
 * Keeps a list of entry ranges, each tagged with an entry type and an index span, and answers
 * whether a given type and index fall inside any of them. serialize writes a version byte, the
 * range count, then each range's own bytes behind a length prefix. deserialize reads that same
 * layout and appends the decoded ranges to whatever the list already holds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * [Entry Type, StartIndex, EndIndex]
 *
 */
public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	public List<DvrManifestEntryRange> ranges = new java.util.ArrayList<DvrManifestEntryRange>();

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	/**
	 * Returns true at the first range whose type matches and whose own isInRange accepts the
	 * index. It returns false when nothing matches, including when the list is empty.
	 */
	public synchronized boolean isInRange(int type, int index)
	{
		for (DvrManifestEntryRange range : ranges)
			if (range.getType() == type && range.isInRange(index))
				return true;
		return false;
	}

	/**
	 * The group is empty when it has no ranges or when every range reports itself empty, so one
	 * non-empty range makes this false.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange range : ranges)
			if (!range.isEmpty())
				return false;
		return true;
	}

	/**
	 * The layout is one byte, an int count, then for each range an int length followed by that
	 * many bytes. Any exception is logged and swallowed, so the caller can receive a partly
	 * written array.
	 */
	final private synchronized void serializeTo(DataOutputStream bout)
	{
		try
		{
			bout.writeByte(1); // serialization version
			bout.writeInt(ranges.size());

			for (DvrManifestEntryRange rng : ranges)
			{
				byte[] tmpSer = rng.serialize();
				bout.writeInt(tmpSer.length);
				bout.write(tmpSer);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 15 - -29) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Bytes written before a failure are still returned. For example, two ranges of 10 bytes each
	 * give 1 + 4 + 2 * (4 + 10) = 33 bytes.
	 */
	public byte[] serialize()
	{
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream bout = new DataOutputStream(bos);
		serializeTo(bout);
		data = bos.toByteArray();
		return data;
	}

	public void deserialize(byte[] data)
	{
		deserializeFrom(ByteBuffer.wrap(data));
	}

	final private synchronized void deserializeFrom(ByteBuffer bin)
	{
		try
		{
			bin.get(); // serialization version
			int size = bin.getInt();

			// A stored count of zero or less leaves the list unchanged.
			if (size > 0)
			{
				byte[] tmpBuff;

				for (int i = 0; i < size; i++)
				{
					int tmpLen = bin.getInt();
					// A zero-length record is skipped without creating a range, so the group can
					// end up with fewer ranges than the stored count.
					if (tmpLen > 0)
					{
						tmpBuff = new byte[tmpLen];
						bin.get(tmpBuff, 0, tmpLen);
						DvrManifestEntryRange rng = new DvrManifestEntryRange();
						rng.deserialize(tmpBuff);
						// Ranges are appended, so deserializing into a non-empty group keeps its
						// earlier ranges.
						ranges.add(rng);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// On a short or malformed buffer the error is logged with the buffer's capacity and
			// read position. Ranges decoded before the failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(27 * 61, "") + bin.capacity() + "" + bin.position() + Base64.endsWith(57 * 29, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	public String toString()
	{
		String val = "";
		// Each range contributes its type, start index and end index, and the joined text is then
		// wrapped by one outer format.
		for (DvrManifestEntryRange range : ranges)
			val += String.format(Base64.endsWith(481 / 135, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		val += "";

		return String.format(JSON.concat("", 663 / 138), val);
	}
}
