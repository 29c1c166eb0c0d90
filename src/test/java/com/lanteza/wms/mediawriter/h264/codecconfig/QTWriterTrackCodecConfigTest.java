/*
 * Checks the stsd sample entries that the MP4 writer builds. An audio entry writes its fields at
 * fixed offsets and parses back into an equal object. Data entries compare by the data types added
 * to them, and a raw entry given as bytes is kept as that same array. An AAC config extracted
 * twice leaves a single config on the track.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;

import org.junit.Test;

// the stsd sample entries that the MP4 writer writes and reads back when it appends
public class QTWriterTrackCodecConfigTest
{
	private static byte[] entry(byte[] fields)
	{
		// size, type, 6 reserved bytes, data reference index, then the entry's fields
		byte[] data = new byte[QTWriterTrackCodecConfig.ENTRYHEADER_SIZE + fields.length];
		// The size word counts the whole entry, header included; for the 20 audio field bytes that
		// is 16 + 20 = 36.
		int size = data.length;
		data[0] = (byte)(size >> 24); data[1] = (byte)(size >> 16); data[2] = (byte)(size >> 8); data[3] = (byte)size;
		// Sets the low byte of the data reference index, giving index 1; the type bytes stay zero.
		data[15] = 1;
		System.arraycopy(fields, 0, data, QTWriterTrackCodecConfig.ENTRYHEADER_SIZE, fields.length);
		return data;
	}

	@Test
	public void audioEntryIsWrittenAndReadBack()
	{
		QTWriterTrackCodecConfigAudio audio = new QTWriterTrackCodecConfigAudio();
		audio.setAudioChannelCount(1);
		audio.setAudioSampleRate(44100);
		byte[] fields = audio.getBytes();
		assertEquals(20, fields.length);
		assertEquals(audio.getSize(), fields.length);
		assertEquals(1, fields[9]);			// channel count
		assertEquals(16, fields[11]);		// sample size
		// 44100 is 0xAC44, so the integer half is AC 44 and the fraction bytes 18 and 19 stay 0.
		assertEquals((byte)0xAC, fields[16]);	// 44100 as 16.16 fixed point
		assertEquals(0x44, fields[17]);
		assertEquals(0, fields[18]);

		QTWriterTrackCodecConfigAudio read = new QTWriterTrackCodecConfigAudio();
		// parse returns the bytes it consumed: the 16 header bytes plus the 20 field bytes.
		assertEquals(36, read.parse(entry(fields)));
		assertEquals(44100, read.getAudioSampleRate());
		assertEquals(1, read.getAudioChannelCount());
		assertEquals(audio, read);

		// A buffer of 30 zero bytes does not parse as an entry, and parse reports 0 bytes read.
		assertEquals(0, new QTWriterTrackCodecConfigAudio().parse(new byte[30]));
	}

	@Test
	public void dataEntriesCountPerTypeAndRawEntriesStayAsRead()
	{
		QTWriterTrackCodecConfigData data = new QTWriterTrackCodecConfigData();
		data.addDataType("typeA");
		data.addDataType("typeB");
		assertEquals(2, data.getItemCount());
		QTWriterTrackCodecConfigData other = new QTWriterTrackCodecConfigData();
		other.addDataType("typeA");
		// Equality needs the same data types: one type against two differs, and adding the second
		// type makes them equal.
		assertFalse(data.equals(other));
		other.addDataType("typeB");
		assertEquals(data, other);

		byte[] raw = entry(new byte[] { 0, 0, 0, 0 });
		QTWriterTrackCodecConfig rawConfig = new QTWriterTrackCodecConfig();
		// Bytes set directly mark the config as preformatted, so getBytes hands back that very
		// array, getSize gives its length, and it counts as one item.
		rawConfig.setBytes(raw);
		assertTrue(rawConfig.isPreFormatted());
		assertSame(raw, rawConfig.getBytes());
		assertEquals(raw.length, rawConfig.getSize());
		assertEquals(1, rawConfig.getItemCount());
	}

	// the same AAC config (AAC LC, 44.1 kHz, stereo) given twice makes one sample entry
	@Test
	public void sameAACConfigTwiceGivesOneEntry()
	{
		AMFPacket config = new AMFPacket(8, 1, 4);
		System.arraycopy(new byte[] { (byte)0xAF, 0x00, 0x12, 0x10 }, 0, config.getData(), 0, 4);
		QTWriterContextTrack track = new QTWriterContextTrack(null, QTWriterContextTrack.TRACK_AUDIO);
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, track, 0, config);
		// The second call with an identical config adds nothing to the track.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, track, 0, config);
		assertEquals(1, track.getCodecConfigs().size());
	}
}
