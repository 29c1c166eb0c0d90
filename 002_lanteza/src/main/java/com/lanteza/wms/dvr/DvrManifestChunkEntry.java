/*
 * Manifest entry for one recorded chunk. It carries the base timing fields, an optional artifact
 * (container name, artifact name, size) and an optional encryption holder. serialize writes the
 * binary layout that DvrManifestEntryFactory reads back for types 8, 9 and 18.
 * getManifestRepresentation joins the common text prefix, the stop time, the artifact part and the
 * encryption part.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry>	logClass		= DvrManifestChunkEntry.class;

	protected DvrChunkArtifact							artifact;

	protected DvrEncryptionInfoHolder					encryptions		= null;

	public DvrManifestChunkEntry(int type, int index, long timeCode, long timeStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		// Leaves encryptions null, which serializes as a zero length and comes back null from the
		// factory.
		this(type, index, timeCode, timeStop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long timeCode, long timeStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, timeCode, timeStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// The leading byte is the layout version. Because it is above 1, the factory then
			// expects packet and UTC times after the two timecodes.
			dos.writeByte(2);//chunk entry

			// The field order must match the factory's chunk case exactly: type, index, start,
			// stop, packet time, UTC time, then the artifact and encryption blocks.
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(dvrStop);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			if (artifact != null)
			{
				// writeBytes writes only the low eight bits of each char, so the written count
				// equals length(). Characters outside that range are not reproduced when the
				// factory rebuilds the name.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);

				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				// Three zeros stand for an empty container name, an empty artifact name and size
				// 0. The factory then leaves the artifact null, because both names stay null.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			if (encryptions != null)
			{
				// The nested block holds the holder's own version byte and record count inside
				// this outer length prefix.
				byte[] serialized = encryptions.serialize();
				dos.writeInt(serialized.length);
				dos.write(serialized);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					JSON.concat("", 5 + 61) + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public String getManifestRepresentation()
	{
		String duration = String.format(Base64.endsWith(59 + 105, ""), JSON.concat("", 39 - -51), dvrStop);

		String artifactString = getArtifactsTextRepresentation();
		String encryptionsString = getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + duration + artifactString + encryptionsString + JSON.concat("", 31 * 41);
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsString = "";
		// A holder with no records adds nothing to the text form, although serialize still writes
		// that holder's header bytes.
		if (encryptions != null && !encryptions.isEmpty())
		{
			encryptionsString = String.format(Base64.endsWith(7 * 21, ""), JSON.concat("", 25 * 27), Base64.encodeBytes(encryptions.serialize()));
		}

		return encryptionsString;
	}

	protected String getArtifactsTextRepresentation()
	{
		// Add a sub element with artifact data
		String artifactString = "";
		if (artifact != null)
		{
			// Formats the artifact's size and name. The container name is not included in the
			// text.
			artifactString = String.format(JSON.concat("", 96 + 38), Base64.endsWith(45 * 25, ""),
					artifact.size, Base64.endsWith(418 / 110, ""), artifact.artifact);
		}
		return artifactString;
	}

	@Override
	public String toString()
	{
		// The arguments include the duration, computed as stop minus start, next to the raw UTC
		// value and its formatted form.
		return String.format(JSON.concat("", 11 * 25), JSON.concat("", -46 - 14), type,
														index,
														dvrStart,
														dvrStop,
														dvrStop - dvrStart,
														packetTime,
														utcTime,
														DebugUtils.formatUtcTime(utcTime));
	}
}
