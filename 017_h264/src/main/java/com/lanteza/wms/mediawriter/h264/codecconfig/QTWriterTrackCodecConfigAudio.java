/*
 * Extends the base sample entry with the sound description fields, written after the base version
 * and revision bytes and read back after them by parse. getBytes and parse keep the same order and
 * widths: 4 bytes for the vendor, four 2 byte fields, then a 4 byte rate. Equality and the hash
 * also take in these fields.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

// the sound fields of an audio sample entry: vendor, channel count, sample size,
// compression id, packet size and the sample rate (16.16 fixed point)
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	/**
	 * Byte count of the sound fields: 4 + 4·2 + 4 = 16.
	 */
	private static int audioExtraSize = 16;

	private int vendorName = 0;
	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int compressionId = 0;
	private int packetSize = 0;
	private int audioSampleRate = 0;

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	@Override
	public byte[] getBytes()
	{
		// A pre-formatted entry is returned as it was read, without the fields held here.
		if (super.isPreFormatted())
			return super.getBytes();

		// The 4 base bytes plus the 16 here make 20.
		byte[] data = new byte[this.getSize()];
		int ptr = 0;
		System.arraycopy(super.getBytes(), 0, data, ptr, super.getSize());
		ptr += super.getSize();

		BufferUtils.intToByteArray(vendorName, data, ptr, 4);
		ptr += 4;
		BufferUtils.intToByteArray(audioChannelCount, data, ptr, 2);
		ptr += 2;
		BufferUtils.intToByteArray(audioSampleSize, data, ptr, 2);
		ptr += 2;
		BufferUtils.intToByteArray(compressionId, data, ptr, 2);
		ptr += 2;
		BufferUtils.intToByteArray(packetSize, data, ptr, 2);
		ptr += 2;
		// The integer rate goes into the high 16 bits, so 44100 is written as 0xAC440000.
		BufferUtils.longToByteArray(((long)audioSampleRate) << 16, data, ptr, 4);
		return data;
	}

	@Override
	public int getSize()
	{
		return super.getSize() + audioExtraSize;
	}

	@Override
	public int parse(byte[] srcData)
	{
		// The base returns 20 (16 header bytes plus version and revision) or 0, and a 0 passes
		// straight through.
		int ptr = super.parse(srcData);
		if (ptr > 0)
		{
			// Needs 36 bytes; a shorter entry returns 0 even though the base fields have already
			// been stored.
			if (srcData.length < ptr + audioExtraSize)
				return 0;

			this.vendorName = BufferUtils.byteArrayToInt(srcData, ptr);
			ptr += 4;
			// The counts are masked so they read unsigned, while compressionId and packetSize stay
			// signed shorts.
			this.audioChannelCount = BufferUtils.byteArrayToShort(srcData, ptr) & 0xffff;
			ptr += 2;
			this.audioSampleSize = BufferUtils.byteArrayToShort(srcData, ptr) & 0xffff;
			ptr += 2;
			this.compressionId = BufferUtils.byteArrayToShort(srcData, ptr);
			ptr += 2;
			this.packetSize = BufferUtils.byteArrayToShort(srcData, ptr);
			ptr += 2;
			// Keeps only the integer part of the 16.16 value: 0xAC440000 reads back as 44100.
			this.audioSampleRate = (int)(BufferUtils.byteArrayToLong(srcData, ptr, 4) >>> 16);
			ptr += 4;
		}
		return ptr;
	}

	@Override
	public boolean equals(Object codecConfig)
	{
		if (codecConfig instanceof QTWriterTrackCodecConfigAudio)
		{
			QTWriterTrackCodecConfigAudio other = (QTWriterTrackCodecConfigAudio)codecConfig;
			if (this.audioChannelCount == other.audioChannelCount &&
				this.audioSampleRate == other.audioSampleRate &&
				this.audioSampleSize == other.audioSampleSize &&
				this.vendorName == other.vendorName &&
				this.compressionId == other.compressionId &&
				this.packetSize == other.packetSize)
				return super.equals(codecConfig);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + audioSampleRate * 31 + audioChannelCount;
	}
}
