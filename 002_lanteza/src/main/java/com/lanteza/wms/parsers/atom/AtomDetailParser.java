package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

/**
 * Reads the fields of the fragment atoms (mfhd, tfhd, trun, sdtp) and of the uuid atoms
 * that MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter write. The data of a uuid atom
 * starts with its guid, as long as the writer's guid constant.
 */
public class AtomDetailParser
{
	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		byte[] samples = new byte[data.length - 4];
		System.arraycopy(data, 4, samples, 0, samples.length);
		return new SdtpData(data[0], samples);
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for(int i=0; i<count; i++)
		{
			int duration = 0, size = 0, sampleFlags = 0, ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	// {guid}{version}{flags}{start time}{duration}
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.DURATION_GUID_BYTES.length + 4;
		return new UUIDDurationData(BufferUtils.byteArrayToLong(data, pos + 8, 8), BufferUtils.byteArrayToLong(data, pos, 8));
	}

	// {guid}{version}{flags}{count:1}{start time, duration}...
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.READ_AHEAD_GUID_BYTES.length + 4;
		int count = data[pos++] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for(int i=0; i<count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	// {guid}{version}{flags}{type:2}{codec:4}{codec info size:2}{codec info}
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = DvrChunkCreator.CODEC_INFO_GUID_BYTES.length + 4;
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		int codec = BufferUtils.byteArrayToInt(data, pos + 2, 4);
		int size = BufferUtils.byteArrayToInt(data, pos + 6, 2);
		IMediaCodecInfo codecInfo = null;
		if (size > 0)
		{
			codecInfo = type == IVHost.CONTENTTYPE_VIDEO ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos + 8, size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	// {guid}{version}{flags}{dvr start}{utc start}{packet start}{packet start 90}{duration}{bitrate}{drm size}{drm data}
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES.length;
		int version = data[pos] & 0xff;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos + 4, 8);
		long realStart = BufferUtils.byteArrayToLong(data, pos + 12, 8);
		long packetStart = BufferUtils.byteArrayToLong(data, pos + 20, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos + 28, 8);
		int duration = BufferUtils.byteArrayToInt(data, pos + 36, 4);
		int bitrate = BufferUtils.byteArrayToInt(data, pos + 40, 4);
		DvrEncryptionInfoHolder encrypts = null;
		pos += 44;
		if (data.length >= pos + 4)
		{
			int drmLen = BufferUtils.byteArrayToInt(data, pos, 4);
			if (drmLen > 0 && data.length >= pos + 4 + drmLen)
			{
				byte[] drmData = new byte[drmLen];
				System.arraycopy(data, pos + 4, drmData, 0, drmLen);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(drmData);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	// {guid}{version}{flags}{packet size:4}{packet data}
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES.length + 4;
		byte[] metadata = new byte[BufferUtils.byteArrayToInt(data, pos, 4)];
		System.arraycopy(data, pos + 4, metadata, 0, metadata.length);
		return new UUIDMetadataData(metadata);
	}

	// {guid}{version}{flags}[{algorithm id:3}{iv size:1}{key id:16}]{count:4}{sample data}
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.PLAYREADY_GUID_BYTES.length;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		int recordSize = 8;
		if ((flags & 0x01) != 0)
		{
			recordSize = data[pos + 3] & 0xff;
			pos += 4 + 16;
		}
		int recordCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		byte[] records = new byte[data.length - pos];
		System.arraycopy(data, pos, records, 0, records.length);
		return new UUIDPlayReadyData(version, flags, recordCount, recordSize, pos, records);
	}
}
