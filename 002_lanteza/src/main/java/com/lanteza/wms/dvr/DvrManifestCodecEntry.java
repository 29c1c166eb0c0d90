/*
 * Manifest entry that records the audio and video codec configuration in force from a given time.
 * Its type is fixed at 999 and its stop equals its start, so its duration is 0. serialize writes
 * each codec as a length-prefixed block that the factory's 999 case reads back. The text form
 * Base64-encodes each codec's serialized bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry>	logClass	= DvrManifestCodecEntry.class;
	private MediaCodecInfoVideo							videoCodec	= null;
	private MediaCodecInfoAudio							audioCodec	= null;

	public DvrManifestCodecEntry(int index, long timeCode, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the type the factory's codec case matches. Passing timeCode as both start and
		// stop makes getDuration return 0.
		super(999, index, timeCode, timeCode, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2);
			
			dos.writeInt(type);
			dos.writeInt(index);
			// No stop time is written, matching the factory's codec case, which reads only the
			// start and rebuilds stop from it.
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			// Video is written before audio, and the factory reads them in that order. The
			// constructor takes audio first, so argument order and wire order differ.
			if (videoCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// The buffer is sized by getSerializeSize and written whole after the codec fills
				// it from offset 0.
				byte[] buf = new byte[videoCodec.getSerializeSize()];
				videoCodec.serialize(buf, 0);
				dos.writeInt(buf.length);
				dos.write(buf);
			}

			if (audioCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				byte[] buf = new byte[audioCodec.getSerializeSize()];
				audioCodec.serialize(buf, 0);
				dos.writeInt(buf.length);
				dos.write(buf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 124 - 75) + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public String getManifestRepresentation()
	{
		// encodeBytes turns a missing codec into an empty string rather than the text "null".
		String codecsInfo = String.format(Base64.endsWith(64 + 41, ""),
														Base64.endsWith(7 - 59, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()),
														Base64.endsWith(1246 / 225, ""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + codecsInfo + JSON.concat("", 95 + 44);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(11 + 80, ""), Base64.endsWith(80 - 78, ""), type,
													  index,
													  dvrStart,
													  dvrStop,
													  videoCodec,
													  audioCodec);
	}
}
