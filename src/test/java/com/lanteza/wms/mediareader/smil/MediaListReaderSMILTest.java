/*
 * Writes a one-line SMIL file with a single video source and opens it through MediaListReaderSMIL.
 * The stream proxy returns the file for reading, and the application instance proxy answers only
 * with defaults. The test checks that the reader opens, that the list is named after the file, and
 * that it holds no segments.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public class MediaListReaderSMILTest
{
	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> type, String method, Object answer)
	{
		// Works like a single-answer map: only the named method returns the answer, primitives get
		// their default and everything else gets null.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> m.getName().equals(method) ? answer
			: m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);
	}

	// the file is read through the configured reader and parsed; the stream XPath is a hidden string
	// (blank), so its compile fails, the error is logged and the list keeps no rendition
	@Test
	public void readsSMILFileIntoNamedListThatHiddenXPathLeavesEmpty() throws Exception
	{
		File file = File.createTempFile("smiltest", ".smil");
		file.deleteOnExit();
		// One switch holds one 500000 bps video source.
		Files.write(file.toPath(), Collections.singletonList("<smil><body><switch><video src=\"a.mp4\" system-bitrate=\"500000\"/></switch></body></smil>"));
		IMediaStream stream = stub(IMediaStream.class, "getStreamFileForRead", file);

		MediaListReaderSMIL reader = new MediaListReaderSMIL();
		MediaReaderItem item = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		item.setFileExtension("smil");
		reader.setMediaReaderItem(item);
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName(); // its default is a hidden string
		// No method has an empty name, so every call on this application instance returns a
		// default or null.
		reader.init(stub(IApplicationInstance.class, "", null), stream, "smil", file.getParent(), file.getName(), null);
		// open is passed the directory, while init already received the file name.
		reader.open(file.getParent(), "smil");

		assertTrue(reader.isOpen());
		// The list name comes out as the file name, not the directory passed to open.
		assertEquals(file.getName(), reader.getMediaList().getName());
		assertEquals(0, reader.getMediaList().getSegments().size());
		// The reader is closed only when every assertion before it passes.
		reader.close();
	}
}
