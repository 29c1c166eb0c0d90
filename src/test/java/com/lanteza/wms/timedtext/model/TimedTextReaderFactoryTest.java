package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;
import com.lanteza.wms.timedtext.webvtt.TimedTextReaderWebVTT;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimedTextReaderFactoryTest
{
	/**
	 * A fresh temporary folder for each test, deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;

	/**
	 * Every call makes a new folder and points dir at it, so call this before open().
	 */
	private IApplicationInstance appInstance() throws Exception
	{
		dir = folder.newFolder();
		Files.write(new File(dir, "movie.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "movie.vtt").toPath(), "WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nHi <b>there</b>\n".getBytes(StandardCharsets.UTF_8));
		IApplicationInstance appInstance = new Application("vod", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		// The factory looks up caption files in the stream storage directory, which is the folder
		// holding movie.srt and movie.vtt.
		appInstance.setStreamStorageDir(dir.getAbsolutePath());
		return appInstance;
	}

	/**
	 * Builds a reader item for the given class and extension, and has the factory find
	 * dir/movie.<ext>.
	 */
	private ITimedTextReader open(IApplicationInstance appInstance, Class<?> readerClass, String type, String ext)
	{
		MediaReaderItem item = new MediaReaderItem(type, readerClass.getName());
		item.setFileExtension(ext);
		// the readers take their file reader class under a hidden name, which reads ""
		item.getProperties().setProperty("", DirectRandomAccessReader.class.getName());
		// getTimedText() is only filled once open() has run, so open() is called here before
		// returning.
		ITimedTextReader reader = TimedTextReaderFactory.getInstance(appInstance, item, dir.getAbsolutePath(), "movie", type);
		reader.open();
		return reader;
	}

	@Test
	public void captionFilesBesideTheMediaAreReadBySRTAndWebVTTReaders() throws Exception
	{
		IApplicationInstance appInstance = appInstance();
		// caption character set; the undefined language id is read under the same hidden name ""
		appInstance.getTimedTextProperties().setProperty("", "UTF-8");

		ITimedTextReader srt = open(appInstance, TimedTextReaderSRT.class, "srt", "srt");
		assertEquals(new File(dir, "movie.srt").getAbsolutePath(), srt.getPath());
		// the cue marker is hidden (reads ""), so a block's first line stands as its timing: "1" is 1 s, no end
		List<TimedTextEntry> entries = srt.getTimedText().getLanguageRendition("UTF-8").getTimedText();
		// The blank line after "world" ends the first block, and the end of the file ends the
		// second.
		assertEquals(2, entries.size());
		assertEquals(1000, entries.get(0).getStartTime());
		assertEquals(-1, entries.get(0).getEndTime());
		// The timing line stays in the text, and the block's remaining lines are joined with "\n".
		assertEquals("00:00:01,000 --> 00:00:02,500\nHello\nworld", entries.get(0).getText());
		// The second block's first line, "2", gives 2000 ms.
		assertEquals(2000, entries.get(1).getStartTime());
		assertEquals("00:00:03,000 --> 00:00:04,000\nBye", entries.get(1).getText());

		// every WebVTT line starts with the hidden block marker (""), so each one is skipped
		ITimedTextReader vtt = open(appInstance, TimedTextReaderWebVTT.class, "webvtt", "vtt");
		assertEquals(new File(dir, "movie.vtt").getAbsolutePath(), vtt.getPath());
		// The file is found and opened, but it yields no captions.
		assertEquals(0, vtt.getTimedText().getLanguageRendition("UTF-8").getNumberCaptions());
	}

	@Test
	public void withoutACaptionCharacterSetNothingIsRead() throws Exception
	{
		// the default character set is hidden (""), which no decoder takes
		ITimedTextReader srt = open(appInstance(), TimedTextReaderSRT.class, "srt", "srt");
		// When the character set can't decode the file, getTimedText() is null rather than empty.
		assertNull(srt.getTimedText());
	}
}
