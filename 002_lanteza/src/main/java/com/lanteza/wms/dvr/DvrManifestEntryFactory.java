/*
 * Rebuilds manifest entries from the binary layout their serialize methods write. It reads a
 * version byte and a type, then dispatches: types 8, 9 and 18 become chunk entries, 998 a time-map
 * entry, 0 a metadata entry and 999 a codec entry. A version above 1 adds packet and UTC times
 * after the start (and, for 998, an int time code first). An unknown type, or any exception such
 * as a truncated buffer, yields null, so callers must check the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		try
		{
			DvrManifestEntry entry = null;
			// Zero defaults mean version-1 data produces entries with packet and UTC times of 0.
			long startTimecode = 0;
			long stopTimecode = 0;
			long packetStartTime = 0;
			long utcStartTime = 0;
			
			String containerName = null;
			String artifactName = null;
			int artifactSize = 0;

			MediaCodecInfoVideo videoCodec = null;
			MediaCodecInfoAudio audioCodec = null;
			TimeMapRecord timeMap = null;
			
			int index = 0;
			int timeCode = 0;
			// The version decides whether the extra timing fields are present. The chunk and codec
			// entries shown write 2.
			byte version = bb.get();
			int type = bb.getInt();
			
			switch (type)
			{
				// These three types share one layout, and each keeps its type value in the chunk
				// entry it creates.
				case 8:
				case 9:
				case 18:
				{
					index = bb.getInt();

					startTimecode = bb.getLong();
					stopTimecode = bb.getLong(); 
					
					
					if (version > 1)
					{
						packetStartTime = bb.getLong();
						utcStartTime = bb.getLong();
					}	
					
					// artifacts
					int length = bb.getInt();
					// A zero length leaves the name null rather than empty.
					if (length > 0)
					{
						byte[] arr = new byte[length];
						bb.get(arr, 0, length);
						// Builds the string with the platform default charset.
						containerName = new String(arr);
					}
					
					length = bb.getInt();
					if (length > 0)
					{
						byte[] arr = new byte[length];
						bb.get(arr, 0, length);
						artifactName = new String(arr);
					}
					
					artifactSize = bb.getInt();
				
					DvrChunkArtifact artifact = null;
					
					// An artifact is built only when both names are present. A null artifact
					// written as zeros therefore comes back null, and any size read on its own is
					// dropped.
					if (containerName != null && artifactName != null)
						artifact = new DvrChunkArtifact(containerName, artifactName, artifactSize);
					
					DvrEncryptionInfoHolder encryptions = null;
					
					length = bb.getInt();
					if (length > 0)
					{
						byte[] arr = new byte[length];
						bb.get(arr, 0, length);
						encryptions = new DvrEncryptionInfoHolder();
						// The holder logs its own parse failures instead of throwing, so the entry
						// is still built, possibly with fewer encryption records.
						encryptions.deserialize(arr);
					}

					entry = new DvrManifestChunkEntry(type, index, startTimecode, stopTimecode, packetStartTime, utcStartTime, artifact, encryptions);
					break;
				}
				
				case 998:
					index = bb.getInt();
					startTimecode = bb.getLong();

					if (version > 1)
					{
						// Only in version 2 and later does this case read an int time code before
						// the packet and UTC times. Version-1 data leaves it at 0.
						timeCode = bb.getInt();
						packetStartTime = bb.getLong();
						utcStartTime = bb.getLong();
					}
					
					// Declared here without braces, so the variable stays in scope for the later
					// cases 0 and 999, which only assign it. Wrapping this case in braces would
					// stop those cases from compiling.
					int length = bb.getInt();
					if (length > 0)
					{
						byte[] arr = new byte[length];
						bb.get(arr, 0, length);
						timeMap = new TimeMapRecord();
						timeMap.deserialize(arr, 0, length);
					}					
					
					entry = new DvrManifestTimeMapEntry(index, timeCode, startTimecode, packetStartTime, utcStartTime, timeMap);
					break;
				
				case 0:
					index = bb.getInt();
					startTimecode = bb.getLong();
					
					if (version > 1)
					{
						packetStartTime = bb.getLong();
						utcStartTime = bb.getLong();
					}
					
					// artifacts
					length = bb.getInt();
					if (length > 0)
					{
						byte[] arr = new byte[length];
						bb.get(arr, 0, length);
						containerName = new String(arr);
					}
					
					length = bb.getInt();
					if (length > 0)
					{
						byte[] arr = new byte[length];
						bb.get(arr, 0, length);
						artifactName = new String(arr);
					}
					
					artifactSize = bb.getInt();
					
					DvrChunkArtifact metadataArtifact = null;
					
					if (containerName != null && artifactName != null)
						metadataArtifact = new DvrChunkArtifact(containerName, artifactName, artifactSize);
					
					// an entry without metadata yields null
					int metadataLength = bb.getInt();
					if (metadataLength > 0)
					{
						byte[] metadata = new byte[metadataLength];
						bb.get(metadata, 0, metadataLength);
						// The metadata bytes are passed on raw. The metadata artifact is used only
						// when metadata is present.
						entry = new DvrManifestOnMetadataEntry(index, startTimecode, packetStartTime, utcStartTime, metadataArtifact, metadata);
					}					

					break;

				case 999:
					index = bb.getInt();
					startTimecode = bb.getLong();
					
					if (version > 1)
					{
						packetStartTime = bb.getLong();
						utcStartTime = bb.getLong();
					}
					
					// Video is read before audio, matching the order DvrManifestCodecEntry writes
					// them.
					length = bb.getInt();
					if (length > 0)
					{
						byte[] arr = new byte[length];
						bb.get(arr, 0, length);

						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(arr, 0, length);					
					}
				
					length = bb.getInt();
					if (length > 0)
					{
						byte[] arr = new byte[length];
						bb.get(arr, 0, length);

						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(arr, 0, length);
					}					
					
					entry = new DvrManifestCodecEntry(index, startTimecode, packetStartTime, utcStartTime, audioCodec, videoCodec);
					break;
				default:
					// An unknown type returns at once without logging and leaves the rest of the
					// buffer unread.
					return null;	
			}
			return entry;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(13 + 74, "") + e.toString());
			e.printStackTrace();
		}
		// Reached only after an exception has been logged.
		return null;
	}

}
