/*
 * Builds an MP4 timed-text track in memory, atom by atom, around a 14-byte temp file that holds
 * one tx3g sample. The track goes to VODCaptionProviderMP4_3GPP through a MediaReaderH264 whose
 * container is preset. The provider indexes the track, reading the sample bytes from the file that
 * a proxy stream names, and the test expects one caption "HI" in the undefined-language rendition.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class VODCaptionProviderMP4_3GPPTest
{
	/**
	 * Packs the values as big-endian ints into a FastIntDirect; entrySize is the bytes per table
	 * entry, so 8 makes each entry two ints and 4 makes it one.
	 */
	private static FastIntDirect ints(int entrySize, int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			b.putInt(v);
		FastIntDirect buf = new FastIntDirect();
		buf.setEntrySize(entrySize);
		buf.setDataSize(4);
		buf.setData(b.array());
		return buf;
	}

	// a tx3g track in language "qqq" (no registered code) whose one sample is the text length, "HI" and an empty style box;
	// QTUtils can't read a box header here (hidden charset name), so the track is handed over as the parser stores it
	@Test
	public void unregisteredLanguageTrackGivesItsTextWithoutStyleBoxes() throws Exception
	{
		File file = File.createTempFile("tx3g", ".mp4");
		file.deleteOnExit();
		// A two-byte text length of 2, the text, then a 10-byte box (4 size, 4 type, 2 more): 2 +
		// 2 + 10 = 14 bytes, the sample size set below.
		Files.write(file.toPath(), new byte[]{0, 2, 'H', 'I', 0, 0, 0, 10, 's', 't', 'y', 'l', 0, 0});

		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 8, 8);
		stbl.addDataType(MediaReaderH264.H264_DATATYPE_3GPP);
		// One entry: one sample lasting 1000 ticks.
		stbl.setTimeToSample(ints(8, 1, 1000));
		stbl.setSampleSizes(ints(4, 14));
		// One entry of three ints: from chunk 1, one sample per chunk, sample description 1.
		stbl.setSampleToChunk(ints(12, 1, 1, 1));
		FastLongDirect offsets = new FastLongDirect();
		offsets.setEntrySize(4);
		offsets.setDataSize(4);
		// Four zero bytes give one 32-bit chunk offset of 0, so the chunk starts at the file's
		// first byte.
		offsets.setData(new byte[4]);
		stbl.setChunkOffsets(offsets);
		QTAtomminf minf = new QTAtomminf("minf", 0, 8, 8);
		minf.setMinfType(QTAtommoov.MINFTYPES_DATA[0]);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 8, 8);
		mdia.setTimescale(1000);
		mdia.setDuration(3000);
		// Three 5-bit letters, each stored as its character minus 0x60: 17 + 0x60 is 'q'.
		mdia.setLanguage((17 << 10) | (17 << 5) | 17);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 8, 8);
		trak.setTkhdAtom(new QTAtomtkhd("tkhd", 0, 8, 8));
		trak.setMdiaAtom(mdia);
		final QTMediaContainer media = new QTMediaContainer("file", 0, 8, 8);
		media.setMoovAtom(new QTAtommoov("moov", 0, 8, 8));
		media.getMoovAtom().addTrak(trak);
		// The instance initializer sets the inherited container field, so the reader needs no file
		// parse.
		MediaReaderH264 reader = new MediaReaderH264()
		{
			{
				container = media;
			}
		};
		// Only getStreamFileForRead answers, with the temp file; every other method returns null.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class},
			(p, m, a) -> m.getName().equals("getStreamFileForRead") ? file : null);

		VODCaptionProviderMP4_3GPP provider = new VODCaptionProviderMP4_3GPP();
		provider.init("mp4", new VODTimedTextProviderItem("mp4", "mp4", VODCaptionProviderMP4_3GPP.class.getName()), reader,
			new TimedTextMediaReaderContext(reader, DirectRandomAccessReader.class.getName(), null, file.getParent(), file.getName(), "mp4", stream, null));
		provider.captionCharSet = StandardCharsets.UTF_8.name(); // its default and property name are hidden strings
		provider.indexTimedText();

		TimedTextLanguageRendition rendition = provider.getLanguageRendition(provider.undefinedLanguageId);
		assertEquals(1, rendition.getNumberCaptions());
		assertEquals("HI", rendition.getTimedText().get(0).getText());
	}
}
