/*
 * Manifest entry of type 0 that carries a raw data payload and an optional chunk artifact
 * reference. serialize writes a fixed version-2 binary layout to the caller's stream.
 * getManifestRepresentation builds a text line from the parent's common prefix, the stop time, the
 * artifact text and the encoded data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact;
	protected byte[] data;

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	/**
	 * start is passed for both time arguments of the parent constructor.
	 */
	public DvrManifestOnMetadataEntry(int index, long start, long packetTimecode, long utcTimecode, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, index, start, start, packetTimecode, utcTimecode);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream bout)
	{
		try
		{
			// After the version byte come type, index, three longs (DVR start, packet time, UTC
			// time), the artifact fields and a length-prefixed data block.
			bout.writeByte(2); // serialization version

			bout.writeInt(type);
			bout.writeInt(index);
			bout.writeLong(dvrStart);
			bout.writeLong(packetTime);
			bout.writeLong(utcTime);

			if (artifact != null)
			{
				// writeBytes keeps only the low byte of each char, so the char count written as
				// the length matches the number of bytes that follow.
				bout.writeInt(artifact.container.length());
				bout.writeBytes(artifact.container);
				bout.writeInt(artifact.artifact.length());
				bout.writeBytes(artifact.artifact);
				bout.writeInt(artifact.size);
			}
			else
			{
				// Without an artifact, three zero ints take the place of the two string lengths
				// and the size, so later fields keep the same order.
				bout.writeInt(0);
				bout.writeInt(0);
				bout.writeInt(0);
			}
			
			// Null and empty data are both written as length 0, so a reader cannot tell them
			// apart.
			if (data != null && data.length > 0)
			{
				bout.writeInt(data.length);
				bout.write(data);
			}
			else
			{
				bout.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Write errors are logged and swallowed, which can leave a partly written entry on the
			// stream.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(49 * 9, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String dvrTimeStr = String.format(JSON.concat("", 81 + 6), JSON.concat("", 283 / 52), dvrStop);
		String artifactsRep = getArtifactsTextRepresentation();
		String dataRep = String.format(JSON.concat("", 91 + 96), JSON.concat("", 47 * 41), encodeBytes(data));
		
		return getCommonInitialTextRepString() + dvrTimeStr + artifactsRep + dataRep + Base64.endsWith(9 * 13, "");
	}
	
	/**
	 * Returns an empty string when there is no artifact, so the manifest line leaves that part
	 * out.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String rep = "";
		
		if (artifact != null)
			rep = String.format(Base64.endsWith(37 * 53, ""), JSON.concat("", 18 + 83), artifact.size,
				JSON.concat("", 15 * 53), artifact.artifact);
		return rep;
	}

	@Override
	public String toString()
	{
		// data must be non-null here, because its length is read directly.
		return String.format(JSON.concat("", 145 / 31),
			Base64.endsWith(9 * 47, ""), type, index, dvrStart, artifact, data.length);
	}
}
